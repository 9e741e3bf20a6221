package com.selmevia.inscribe.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.oauth.OAuthConsumer;

/** The registered OAuth consumers (developer apps), rows of the OAuthConsumer table. */
public class OAuthConsumerService {

    private static final String COLUMNS =
            "consumerId, consumerName, consumerKey, consumerSecret, callbackURL, description, createdTimeStamp, userId";

    public List<OAuthConsumer> getOAuthConsumers() throws SQLException {
        return query("SELECT " + COLUMNS + " FROM OAuthConsumer ORDER BY consumerId", null);
    }

    public List<OAuthConsumer> getOAuthConsumersByUserId(int userId) throws SQLException {
        return query("SELECT " + COLUMNS + " FROM OAuthConsumer WHERE userId = ? ORDER BY consumerId", userId);
    }

    public OAuthConsumer getOAuthConsumer(String consumerKey) throws SQLException {
        List<OAuthConsumer> found = query("SELECT " + COLUMNS + " FROM OAuthConsumer WHERE consumerKey = ?", consumerKey);
        return found.isEmpty() ? null : found.get(0);
    }

    public void createOAuthConsumer(OAuthConsumer c) throws SQLException {
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement("INSERT INTO OAuthConsumer"
                + " (consumerName, consumerKey, consumerSecret, callbackURL, description, createdTimeStamp, userId)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, c.getConsumerName());
            ps.setString(2, c.getConsumerKey());
            ps.setString(3, c.getConsumerSecret());
            ps.setString(4, c.getCallbackURL());
            ps.setString(5, c.getDescription());
            ps.setObject(6, c.getCreatedTimeStamp());
            ps.setObject(7, c.getUserId());
            ps.executeUpdate();
        }
    }

    private List<OAuthConsumer> query(String sql, Object parameter) throws SQLException {
        List<OAuthConsumer> consumers = new ArrayList<OAuthConsumer>();
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            if (parameter != null) {
                ps.setObject(1, parameter);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    consumers.add(new OAuthConsumer(rs.getString("callbackURL"), rs.getString("consumerName"),
                            rs.getString("consumerKey"), rs.getString("consumerSecret"), null,
                            rs.getInt("consumerId"), rs.getString("description"),
                            (Long) rs.getObject("createdTimeStamp", Long.class),
                            (Integer) rs.getObject("userId", Integer.class)));
                }
            }
        }
        return consumers;
    }

    private Connection getConnection() throws SQLException {
        // TODO: the editor's connection source (E1)
        throw new SQLException("no connection");
    }
}
