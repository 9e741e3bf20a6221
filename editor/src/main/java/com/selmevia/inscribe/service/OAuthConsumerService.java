/*
 * Reads and inserts OAUTH_CONSUMERS rows as net.oauth OAuthConsumer objects through the shared
 * dao. Every query appends its own WHERE and ORDER BY to the one SELECT column list, and every row
 * goes through the consumer mapper.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.CcMediaBatchDao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import net.oauth.OAuthConsumer;

/** The registered OAuth consumers (developer apps): rows of the OAUTH_CONSUMERS table. */
public class OAuthConsumerService {

    /**
     * The string has no WHERE clause, so each caller appends its filter or ordering right after
     * it.
     */
    private static final String SELECT = "SELECT consumerId, consumerName, consumerKey, consumerSecret, callbackURL,"
            + " description, createdTimeStamp, userId FROM OAUTH_CONSUMERS";

    private final CcMediaBatchDao dao = CcMediaBatchDao.getInstance();

    public List<OAuthConsumer> getOAuthConsumers() throws SQLException {
        return dao.query(SELECT + " ORDER BY consumerId", OAuthConsumerService::consumer);
    }

    public List<OAuthConsumer> getOAuthConsumersByUserId(int userId) throws SQLException {
        return dao.query(SELECT + " WHERE userId = ? ORDER BY consumerId", OAuthConsumerService::consumer, userId);
    }

    /**
     * Answers the first row that matches the key, or null. With no ORDER BY, the database decides
     * which row comes first when several share a key.
     */
    public OAuthConsumer getOAuthConsumer(String consumerKey) throws SQLException {
        List<OAuthConsumer> found = dao.query(SELECT + " WHERE consumerKey = ?", OAuthConsumerService::consumer,
                consumerKey);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * consumerId is not written here. The mapper reads it back from the table when the row is
     * queried.
     */
    public void createOAuthConsumer(OAuthConsumer c) throws SQLException {
        dao.update("INSERT INTO OAUTH_CONSUMERS (consumerName, consumerKey, consumerSecret, callbackURL, description,"
                + " createdTimeStamp, userId) VALUES (?, ?, ?, ?, ?, ?, ?)", c.getConsumerName(), c.getConsumerKey(),
                c.getConsumerSecret(), c.getCallbackURL(), c.getDescription(), c.getCreatedTimeStamp(), c.getUserId());
    }

    /**
     * createdTimeStamp and userId are read with getObject, so a SQL null stays null instead of
     * becoming 0. The fifth constructor argument is always null.
     */
    private static OAuthConsumer consumer(ResultSet rs) throws SQLException {
        return new OAuthConsumer(rs.getString("callbackURL"), rs.getString("consumerName"),
                rs.getString("consumerKey"), rs.getString("consumerSecret"), null, rs.getInt("consumerId"),
                rs.getString("description"), rs.getObject("createdTimeStamp", Long.class),
                rs.getObject("userId", Integer.class));
    }
}
