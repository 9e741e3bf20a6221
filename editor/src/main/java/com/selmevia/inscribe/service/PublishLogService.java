/*
 * Counts and pages PUBLISH_LOG rows, filtered by collection ids and status. Each query gets its
 * WHERE clause from where(), which writes the placeholders and fills the params list in the same
 * order. The query then appends its own paging values to the end of that list, so the parameter
 * order always follows the order of the SQL.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.CcMediaBatchDao;
import com.selmevia.inscribe.domain.PublishEntity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/** The publishing activities (PUBLISH_LOG) of collections, newest first; a blank status means any. */
public class PublishLogService {

    private final CcMediaBatchDao dao = CcMediaBatchDao.getInstance();

    public int getPublishLogCount(List<String> cids, String status) throws SQLException {
        List<Object> params = new ArrayList<>();
        // COUNT(*) always answers exactly one row, so get(0) always has a row to read.
        return dao.query("SELECT COUNT(*) FROM PUBLISH_LOG" + where(cids, status, params), rs -> rs.getInt(1),
                params.toArray()).get(0);
    }

    public List<PublishEntity> getPublishLogs(List<String> cids, String status, int pageNo, int pageSize)
            throws SQLException {
        List<Object> params = new ArrayList<>();
        String sql = "SELECT * FROM PUBLISH_LOG" + where(cids, status, params) + " ORDER BY id DESC LIMIT ? OFFSET ?";
        params.add(pageSize);
        // pageNo counts from 0. For example, pageNo 2 with pageSize 20 gives OFFSET 40, which
        // returns rows 41 to 60 of the newest-first order.
        params.add(pageNo * pageSize);
        return dao.query(sql, PublishLogService::entity, params.toArray());
    }

    public List<PublishEntity> getPublishLogsBeforeLastId(List<String> cids, String status, int lastId, int pageSize)
            throws SQLException {
        List<Object> params = new ArrayList<>();
        // This is keyset paging. For example, lastId 100 with pageSize 20 answers the 20 highest
        // ids below 100, whatever rows were added since the previous page.
        String sql = "SELECT * FROM PUBLISH_LOG" + where(cids, status, params) + " AND id < ? ORDER BY id DESC LIMIT ?";
        params.add(lastId);
        params.add(pageSize);
        return dao.query(sql, PublishLogService::entity, params.toArray());
    }

    private static String where(List<String> cids, String status, List<Object> params) {
        // Starting with 1 = 1 lets every later condition, including the id bound that
        // getPublishLogsBeforeLastId appends, begin with AND even when no filter was added.
        StringBuilder sql = new StringBuilder(" WHERE 1 = 1");
        if (cids != null && !cids.isEmpty()) {
            // There is one ? per collection id, so three ids give IN (?, ?, ?). A null or empty
            // list adds no filter, and then every collection matches.
            sql.append(" AND collectionId IN (").append(String.join(", ", Collections.nCopies(cids.size(), "?")))
                    .append(")");
            params.addAll(cids);
        }
        // A null, empty or whitespace-only status adds no condition.
        if (StringUtils.isNotBlank(status)) {
            sql.append(" AND status = ?");
            params.add(status);
        }
        return sql.toString();
    }

    /**
     * Maps the columns of SELECT * to a PublishEntity, reading created as a long.
     */
    private static PublishEntity entity(ResultSet rs) throws SQLException {
        PublishEntity e = new PublishEntity();
        e.setId(rs.getInt("id"));
        e.setCollectionId(rs.getString("collectionId"));
        e.setEntityId(rs.getString("entityId"));
        e.setStatus(rs.getString("status"));
        e.setMessage(rs.getString("message"));
        e.setCreated(rs.getLong("created"));
        return e;
    }
}
