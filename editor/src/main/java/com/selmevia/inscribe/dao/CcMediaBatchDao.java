/*
 * Reads and writes media batches and their elements over plain JDBC, opening a new DriverManager
 * connection per call unless the caller passes one in. Every query and update goes through
 * prepare, which binds parameters by position and always asks for generated keys, so update can
 * answer the new id of an insert. The singleton runs schema.sql once, inside getInstance, before
 * any caller can see the instance. Settings are loaded lazily into one static Properties shared by
 * all callers. Multi-step writes such as insertBatch, saveElement and deleteBatch take the
 * caller's connection, so all of their statements run on that one connection.
 */
package com.selmevia.inscribe.dao;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.talrabex.insight.server.SimpleDate;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * JDBC access to the editor's tables in the shared database. The connection settings (db.url,
 * db.username, db.password) come from editor.properties; system properties win. The first use runs
 * schema.sql.
 */
public class CcMediaBatchDao {

    private static final Log logger = LogFactory.getLog(CcMediaBatchDao.class);

    /**
     * batch() reads its columns by name, so every column it reads must be listed here or the
     * mapping throws SQLException. uniqueId is not selected because the caller's Collection is
     * attached instead.
     */
    private static final String BATCH_COLUMNS = "batchId, batchName, batchStatus, batchType, authorityName,"
            + " resolutionProfileId, lps, mappingFieldId, urlPrefix, userId";
    /**
     * element() reads exactly these names; a column it reads but this list lacks makes every
     * element query throw SQLException.
     */
    private static final String ELEMENT_COLUMNS = "batchElementId, batchId, parentElementId, mediaId, userId,"
            + " srcFilePath, srcFileName, elementType, elementStatus, processedTime, crc32c, googleCloudUploadTime,"
            + " googleCloudLastCheckTime, googleCloudStatus";

    /**
     * Volatile makes the double-checked read in getInstance see a fully built instance, including
     * the finished schema script, once the reference is non-null.
     */
    private static volatile CcMediaBatchDao instance;
    /**
     * Null until the first setting call loads it; it is read and written only inside the
     * synchronized setting method.
     */
    private static Properties settings;

    /** Maps the current row of a result set. */
    public interface Row<T> {
        T map(ResultSet rs) throws SQLException;
    }

    private CcMediaBatchDao() {
    }

    /**
     * Double-checked locking: the unsynchronized check keeps later calls cheap, and the second
     * check inside the lock stops two threads from both running the schema script.
     */
    public static CcMediaBatchDao getInstance() {
        if (instance == null) {
            synchronized (CcMediaBatchDao.class) {
                if (instance == null) {
                    CcMediaBatchDao dao = new CcMediaBatchDao();
                    try (Connection c = dao.getConnection()) {
                        // The script runs on a connection of its own that is closed afterwards; an
                        // SQLException becomes IllegalStateException, leaving instance null so the
                        // next call tries again.
                        ScriptUtils.executeSqlScript(c, new ClassPathResource("schema.sql"));
                    } catch (SQLException e) {
                        throw new IllegalStateException("Editor schema could not be set up", e);
                    }
                    // Assigned only after the script succeeded, so no thread can obtain an
                    // instance whose schema setup failed.
                    instance = dao;
                }
            }
        }
        return instance;
    }

    /** A value of editor.properties; a system property of the same name wins. */
    public static synchronized String setting(String key, String defaultValue) {
        // The file is read once. A missing file leaves settings empty, so defaults apply. A read
        // error is logged, not rethrown, and settings stays non-null, so the file is not read
        // again.
        if (settings == null) {
            settings = new Properties();
            try (InputStream in = CcMediaBatchDao.class.getResourceAsStream("/editor.properties")) {
                if (in != null) {
                    settings.load(in);
                }
            } catch (IOException e) {
                logger.error("editor.properties could not be read", e);
            }
        }
        // System property first, then the file, then the default. For example, with db.username
        // set to app in the file and -Ddb.username=ops on the command line, the answer is ops;
        // with neither, it is the default root.
        return System.getProperty(key, settings.getProperty(key, defaultValue));
    }

    /**
     * Each call opens a new connection that the caller must close; nothing here pools or reuses
     * connections.
     */
    public Connection getConnection() throws SQLException {
        try {
            // Registered from this class loader: another web application may have set up DriverManager first.
            Class.forName("org.mariadb.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            throw new SQLException("No JDBC driver", e);
        }
        return DriverManager.getConnection(setting("db.url", null), setting("db.username", "root"),
                setting("db.password", ""));
    }

    /**
     * Accepts null. A close failure is logged and swallowed, so this method never throws.
     */
    public void closeConnection(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                logger.warn("Closing a connection failed", e);
            }
        }
    }

    /**
     * The statement and result set are closed here, but conn stays open for the caller. No rows
     * give an empty list, never null.
     */
    public <T> List<T> query(Connection conn, String sql, Row<T> row, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
            List<T> list = new ArrayList<>();
            while (rs.next()) {
                list.add(row.map(rs));
            }
            return list;
        }
    }

    /**
     * Opens and closes its own connection around a single query.
     */
    public <T> List<T> query(String sql, Row<T> row, Object... params) throws SQLException {
        try (Connection conn = getConnection()) {
            return query(conn, sql, row, params);
        }
    }

    /** Runs an insert, update or delete; answers the generated key of an insert, else the row count. */
    public long update(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(conn, sql, params)) {
            int count = ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // The generated key is answered only when the trimmed SQL starts with INSERT in
                // any letter case and a key row exists. Otherwise the row count is answered. For
                // example, "insert into ..." creating key 42 answers 42, not 1; an UPDATE touching
                // 3 rows answers 3. Callers test "> 0" for success on this basis.
                return sql.trim().regionMatches(true, 0, "INSERT", 0, 6) && keys.next() ? keys.getLong(1) : count;
            }
        }
    }

    public long update(String sql, Object... params) throws SQLException {
        try (Connection conn = getConnection()) {
            return update(conn, sql, params);
        }
    }

    /**
     * Binds params 1-based with setObject in array order, so their number and order must match the
     * placeholders in sql. The caller owns the returned statement and must close it.
     */
    private PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /** The batch with all its elements, or null when the collection holds no batch of that id. */
    public MediaBatch getMediaBatchByBatchId(long batchId, Collection collection, Connection conn)
            throws SQLException {
        // Filtering on uniqueId means a batchId from another collection yields no row, and the
        // method answers null. The lambda attaches the caller's Collection object to the mapped
        // batch.
        List<MediaBatch> batches = query(conn, "SELECT " + BATCH_COLUMNS + " FROM MEDIA_BATCHES WHERE batchId = ?"
                + " AND uniqueId = ?", rs -> batch(rs, collection), batchId, collection.getUniqueId());
        if (batches.isEmpty()) {
            return null;
        }
        MediaBatch batch = batches.get(0);
        // Elements are filtered by batchId alone, on the same connection, because the batch row
        // has already been matched to the collection.
        batch.setBatchElements(getElements(conn, "batchId = ?", batchId));
        return batch;
    }

    /** The collection's batches (without elements) of a type and user, each when given. */
    public List<MediaBatch> getBatches(Collection collection, Integer batchType, Long userId, String authorityName)
            throws SQLException {
        // Copied into an ArrayList because List.of is immutable and each filter below appends a
        // parameter.
        List<Object> params = new ArrayList<>(List.of(collection.getUniqueId()));
        StringBuilder sql = new StringBuilder("SELECT " + BATCH_COLUMNS + " FROM MEDIA_BATCHES WHERE uniqueId = ?");
        // Each null filter is skipped, and parameters are appended in the same order as their
        // placeholders. For example, batchType 1, userId null and authorityName "x" give "uniqueId
        // = ? AND batchType = ? AND authorityName = ? ORDER BY batchId" with parameters [uniqueId,
        // 1, "x"].
        if (batchType != null) {
            sql.append(" AND batchType = ?");
            params.add(batchType);
        }
        if (userId != null) {
            sql.append(" AND userId = ?");
            params.add(userId);
        }
        if (authorityName != null) {
            sql.append(" AND authorityName = ?");
            params.add(authorityName);
        }
        // Runs on a fresh connection. The mapped batches keep the empty element list of a new
        // MediaBatch.
        return query(sql.append(" ORDER BY batchId").toString(), rs -> batch(rs, collection), params.toArray());
    }

    public long insertBatch(Connection conn, MediaBatch b) throws SQLException {
        // The insert leaves lps out; the follow-up update below always writes it. The answered key
        // becomes the batch id on b.
        long id = update(conn, "INSERT INTO MEDIA_BATCHES (uniqueId, batchName, batchStatus, batchType, authorityName,"
                + " resolutionProfileId, mappingFieldId, urlPrefix, userId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                b.getCollection().getUniqueId(), b.getBatchName(), b.getBatchStatus(), b.getBatchType(),
                b.getAuthorityName(), b.getResolutionProfileId(), b.getMappingFieldId(), b.getUrlPrefix(),
                b.getUserId());
        b.setBatchId(id);
        // Defaults are derived from the new id. For example, id 57 with no name and no lps becomes
        // "Batch 57" with lps "57". Values already set on b are written back unchanged.
        if (b.getBatchName() == null) {
            b.setBatchName("Batch " + id);
        }
        if (b.getLps() == null) {
            b.setLps(new Lps(String.valueOf(id)));
        }
        update(conn, "UPDATE MEDIA_BATCHES SET batchName = ?, lps = ? WHERE batchId = ?", b.getBatchName(),
                b.getLps().getLpsValue(), id);
        return id;
    }

    /** Updates what a caller may change of a batch: not its collection, type or owner. */
    public boolean updateBatch(Connection conn, MediaBatch b) throws SQLException {
        // Matching on both batchId and uniqueId makes a batch of another collection yield 0 rows,
        // and so false; lps, type, authority and owner are left untouched.
        return update(conn, "UPDATE MEDIA_BATCHES SET batchName = ?, batchStatus = ?, resolutionProfileId = ?,"
                + " mappingFieldId = ?, urlPrefix = ? WHERE batchId = ? AND uniqueId = ?", b.getBatchName(),
                b.getBatchStatus(), b.getResolutionProfileId(), b.getMappingFieldId(), b.getUrlPrefix(),
                b.getBatchId(), b.getCollection().getUniqueId()) > 0;
    }

    public boolean updateBatchName(Connection conn, MediaBatch b) throws SQLException {
        // Matches on batchId alone, with no collection condition; answers whether a row was
        // affected.
        return update(conn, "UPDATE MEDIA_BATCHES SET batchName = ? WHERE batchId = ?", b.getBatchName(),
                b.getBatchId()) > 0;
    }

    public boolean deleteBatch(Connection conn, Collection collection, long batchId) throws SQLException {
        // The lookup checks that the batch belongs to the collection, so a foreign or unknown id
        // answers false before anything is deleted. It also loads the elements, which are not used
        // here.
        if (getMediaBatchByBatchId(batchId, collection, conn) == null) {
            return false;
        }
        // Child rows go first and the batch row last. All statements share the caller's
        // connection; if one throws, the earlier deletes stand unless the caller rolls back.
        update(conn, "DELETE FROM MEDIA_BATCH_ELEMENTS WHERE batchId = ?", batchId);
        update(conn, "DELETE FROM BATCH_RESTRICTIONS WHERE batchId = ?", batchId);
        update(conn, "DELETE FROM FILE_IMPORT_STATUS WHERE batchId = ?", batchId);
        return update(conn, "DELETE FROM MEDIA_BATCHES WHERE batchId = ?", batchId) > 0;
    }

    public List<MediaBatchElement> getElements(Connection conn, String where, Object... params) throws SQLException {
        // where is placed into the SQL text as given, and params fill its placeholders in order.
        // For example, "batchId = ?" with 12 yields batch 12's elements ordered by batchElementId.
        return query(conn, "SELECT " + ELEMENT_COLUMNS + " FROM MEDIA_BATCH_ELEMENTS WHERE " + where
                + " ORDER BY batchElementId", CcMediaBatchDao::element, params);
    }

    /** Inserts a new element (id 0) or updates the element of that id in the batch. A new source element is its own parent. */
    public boolean saveElement(Connection conn, long batchId, MediaBatchElement e) throws SQLException {
        // A null processed time is stored as 0; element() maps 0 back to null, so the pair
        // round-trips.
        long processed = e.getProcessedTime() == null ? 0 : e.getProcessedTime().getTimeInMillis();
        if (e.getBatchElementId() > 0) {
            return update(conn, "UPDATE MEDIA_BATCH_ELEMENTS SET mediaId = ?, srcFilePath = ?, srcFileName = ?,"
                    + " elementStatus = ?, processedTime = ?, crc32c = ?, googleCloudUploadTime = ?,"
                    + " googleCloudLastCheckTime = ?, googleCloudStatus = ? WHERE batchElementId = ? AND batchId = ?",
                    e.getMediaId(), e.getSrcFilePath(), e.getSrcFileName(), e.getElementStatus(), processed,
                    e.getCrc32c(), e.getGoogleCloudUploadTime(), e.getGoogleCloudLastCheckTime(),
                    e.getGoogleCloudStatus(), e.getBatchElementId(), batchId) > 0;
        }
        // Set before the insert so the object agrees with the row it creates.
        e.setBatchId(batchId);
        e.setBatchElementId(update(conn, "INSERT INTO MEDIA_BATCH_ELEMENTS (batchId, parentElementId, mediaId, userId,"
                + " srcFilePath, srcFileName, elementType, elementStatus, processedTime, crc32c, googleCloudUploadTime,"
                + " googleCloudLastCheckTime, googleCloudStatus) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                batchId, e.getParentElementId(), e.getMediaId(), e.getUserId(), e.getSrcFilePath(),
                e.getSrcFileName(), e.getElementType(), e.getElementStatus(), processed, e.getCrc32c(),
                e.getGoogleCloudUploadTime(), e.getGoogleCloudLastCheckTime(), e.getGoogleCloudStatus()));
        // A new element without a positive parent becomes its own parent, in both the object and
        // the row. For example, a new element with key 88 gets parentElementId 88. A positive
        // parent is kept as given.
        if (e.getParentElementId() <= 0) {
            e.setParentElementId(e.getBatchElementId());
            update(conn, "UPDATE MEDIA_BATCH_ELEMENTS SET parentElementId = batchElementId WHERE batchElementId = ?",
                    e.getBatchElementId());
        }
        return true;
    }

    /**
     * The collection comes from the caller, not from the row. A SQL NULL int column reads as 0. A
     * NULL lps still yields an Lps object, holding a null value.
     */
    private static MediaBatch batch(ResultSet rs, Collection collection) throws SQLException {
        MediaBatch b = new MediaBatch();
        b.setCollection(collection);
        b.setBatchId(rs.getLong("batchId"));
        b.setBatchName(rs.getString("batchName"));
        b.setBatchStatus(rs.getInt("batchStatus"));
        b.setBatchType(rs.getInt("batchType"));
        b.setAuthorityName(rs.getString("authorityName"));
        b.setResolutionProfileId(rs.getInt("resolutionProfileId"));
        b.setLps(new Lps(rs.getString("lps")));
        b.setMappingFieldId(rs.getInt("mappingFieldId"));
        b.setUrlPrefix(rs.getString("urlPrefix"));
        b.setUserId(rs.getLong("userId"));
        return b;
    }

    private static MediaBatchElement element(ResultSet rs) throws SQLException {
        // Source path and name go through the constructor; every other column is applied with
        // setters.
        MediaBatchElement e = new MediaBatchElement(rs.getString("srcFilePath"), rs.getString("srcFileName"));
        e.setBatchElementId(rs.getLong("batchElementId"));
        e.setBatchId(rs.getLong("batchId"));
        e.setParentElementId(rs.getLong("parentElementId"));
        e.setMediaId(rs.getLong("mediaId"));
        e.setUserId(rs.getLong("userId"));
        e.setElementType(rs.getString("elementType"));
        e.setElementStatus(rs.getInt("elementStatus"));
        // 0, or SQL NULL, which getLong reads as 0, leaves processedTime unset, mirroring
        // saveElement storing null as 0.
        if (rs.getLong("processedTime") > 0) {
            SimpleDate processed = new SimpleDate();
            processed.setTimeInMillis(rs.getLong("processedTime"));
            e.setProcessedTime(processed);
        }
        e.setCrc32c(rs.getString("crc32c"));
        // Cloud times are kept as raw longs; unlike processedTime, they are not turned into dates.
        e.setGoogleCloudUploadTime(rs.getLong("googleCloudUploadTime"));
        e.setGoogleCloudLastCheckTime(rs.getLong("googleCloudLastCheckTime"));
        e.setGoogleCloudStatus(rs.getInt("googleCloudStatus"));
        return e;
    }
}
