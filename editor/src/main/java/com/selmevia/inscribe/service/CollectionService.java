/*
 * Static look-ups of collection rows, each collection filled with its image server path rows.
 * Every public method goes through find, which appends a WHERE or ORDER BY clause to one shared
 * SELECT. It maps each row, then runs a second query per collection to load its SPS list. A
 * database failure is logged and becomes an empty list, so callers see null or an empty result and
 * never an SQLException.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.CcMediaBatchDao;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Sps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Look-ups of the COLLECTIONS rows with their image server paths. Unknown ids give null. */
public final class CollectionService {

    private static final Log logger = LogFactory.getLog(CollectionService.class);

    /**
     * Has no WHERE clause of its own; each clause passed to find must begin with a space because
     * it is appended directly.
     */
    private static final String SELECT = "SELECT uniqueId, collectionId, name, owner, templateName, repositoryBasePath,"
            + " spsBaseUrl, cloudStorage, sortFields, thumbFields FROM COLLECTIONS";

    private CollectionService() {
    }

    /** By the "a~b~c" id, or by the unique id when the text is a number. */
    public static Collection getCollectionByLunaCollectionId(String lunaCollectionId) {
        // Blank or null input gives null without touching the database.
        if (StringUtils.isBlank(lunaCollectionId)) {
            return null;
        }
        // isNumeric accepts digits only, so "12" goes to the unique id look-up. A digit string
        // beyond int range makes parseInt throw NumberFormatException instead of returning null.
        if (StringUtils.isNumeric(lunaCollectionId)) {
            return getCollectionByUniqueId(Integer.parseInt(lunaCollectionId));
        }
        // Only the first row is used if several share the id.
        return first(find(" WHERE collectionId = ?", lunaCollectionId));
    }

    /**
     * Goes through the text form of the id, so a numeric text is also read as a unique id.
     */
    public static Collection getCollectionById(LunaCollectionId id) {
        return id == null ? null : getCollectionByLunaCollectionId(id.toString());
    }

    public static Collection getCollectionByUniqueId(int uniqueId) {
        return first(find(" WHERE uniqueId = ?", uniqueId));
    }

    public static List<Collection> getAllCollections() {
        return find(" ORDER BY uniqueId");
    }

    /**
     * Turns an empty result, including the one find returns after a database error, into null.
     */
    private static Collection first(List<Collection> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Issues 1 + n queries for n collections. SPS rows are ordered by spsNum, then resolution, so
     * Sps matching sees them in that order.
     */
    private static List<Collection> find(String where, Object... params) {
        try {
            CcMediaBatchDao dao = CcMediaBatchDao.getInstance();
            List<Collection> collections = dao.query(SELECT + where, CollectionService::collection, params);
            for (Collection c : collections) {
                c.setSpsList(dao.query("SELECT spsNum, format, mediaType, resolution, url FROM COLLECTION_SPS"
                        + " WHERE uniqueId = ? ORDER BY spsNum, resolution", CollectionService::sps, c.getUniqueId()));
            }
            return collections;
        } catch (SQLException e) {
            logger.error("Collections could not be read", e);
            return new ArrayList<>();
        }
    }

    private static Collection collection(ResultSet rs) throws SQLException {
        Collection c = new Collection();
        c.setId(new LunaCollectionId(rs.getString("collectionId")));
        c.setUniqueId(rs.getInt("uniqueId"));
        c.setName(rs.getString("name"));
        c.setOwner(rs.getString("owner"));
        c.setTemplateName(rs.getString("templateName"));
        c.setRepositoryBasePath(rs.getString("repositoryBasePath"));
        c.setSpsBaseUrl(rs.getString("spsBaseUrl"));
        c.setCloudStorage(rs.getString("cloudStorage"));
        c.setSortFields(list(rs.getString("sortFields")));
        c.setThumbFields(list(rs.getString("thumbFields")));
        return c;
    }

    /**
     * For example, "title, date ,id" gives ["title", "date", "id"], and a null or blank value
     * gives an empty list. The result is a new ArrayList, so callers may add to it.
     */
    private static List<String> list(String commaSeparated) {
        return StringUtils.isBlank(commaSeparated) ? new ArrayList<>()
                : new ArrayList<>(Arrays.asList(StringUtils.stripAll(commaSeparated.split(","))));
    }

    private static Sps sps(ResultSet rs) throws SQLException {
        Sps s = new Sps();
        s.setSpsNum(rs.getInt("spsNum"));
        s.setFormat(rs.getString("format"));
        s.setMediaType(rs.getInt("mediaType"));
        s.setResolution(rs.getInt("resolution"));
        s.setUrl(rs.getString("url"));
        return s;
    }
}
