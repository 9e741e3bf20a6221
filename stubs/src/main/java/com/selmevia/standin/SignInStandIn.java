// Plain stand-in for the maker's sign-in web service (the outside server WebServiceClientRealm calls): a small HTTP
// server reading the webadmin tables (USERS, CREDENTIALS, CredentialRoles, RolePermission) in MariaDB.
package com.selmevia.standin;

import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;
import com.selmevia.security.LunaToken;
import com.selmevia.security.permission.PermissionManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Every call but /security/sslcheck must carry HTTP Basic credentials of an enabled user (the apps' system account).
 * <ul>
 * <li>POST /security/authenticate, LunaToken (username, password) → 200 LunaAuthenticationInfo; 404 unknown
 * user, 403 wrong password, 423 disabled user.</li>
 * <li>POST /security/authorize, LunaToken (username) → 200 LunaAuthorizationInfo (roles: the credential's name, its
 * CredentialRoles, "SuperAdmin" when USERS.superAdmin = 1; permissions: RolePermission rows of those roles); 404
 * unknown user.</li>
 * <li>GET /security/userinfo?username= → 200 core User; 404 unknown user.</li>
 * <li>GET /security/sslcheck → "false" (no SSL here).</li>
 * <li>DELETE /security/cache/authorization and /security/cache/authentication [?username=] → 204: the stand-in reads
 * the database on every call, so it holds no cache to clear.</li>
 * </ul>
 */
public class SignInStandIn {

    private static final String USER_BY_USERNAME = "SELECT id, credentialsId, username, password, enabled, superAdmin "
            + "FROM USERS WHERE username = ?";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String jdbcUrl;
    private final String dbUser;
    private final String dbPassword;
    private final JAXBContext jaxb;

    private SignInStandIn(int port, String jdbcUrl, String dbUser, String dbPassword) throws IOException, JAXBException {
        this.jdbcUrl = jdbcUrl;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
        jaxb = JAXBContext.newInstance(LunaToken.class, LunaAuthenticationInfo.class, LunaAuthorizationInfo.class,
                User.class);
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/security/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts the stand-in; port 0 takes a free port (see getPort()). */
    public static SignInStandIn start(int port, String jdbcUrl, String dbUser, String dbPassword)
            throws IOException, JAXBException {
        SignInStandIn standIn = new SignInStandIn(port, jdbcUrl, dbUser, dbPassword);
        standIn.server.start();
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    /** Args: port, jdbcUrl, user, password (defaults 8280, jdbc:mariadb://127.0.0.1:3306/luna, root, ""). */
    public static void main(String[] args) throws Exception {
        SignInStandIn standIn = start(Integer.parseInt(arg(args, 0, "8280")),
                arg(args, 1, "jdbc:mariadb://127.0.0.1:3306/luna"), arg(args, 2, "root"), arg(args, 3, ""));
        System.out.println("Sign-in stand-in listening on port " + standIn.getPort());
        Thread.currentThread().join();
    }

    private static String arg(String[] args, int i, String fallback) {
        return args.length > i ? args[i] : fallback;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (Connection db = DriverManager.getConnection(jdbcUrl, dbUser, dbPassword)) {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/security/sslcheck")) {
                send(ex, 200, "text/plain", "false".getBytes(StandardCharsets.UTF_8));
            } else if (!systemAccountValid(db, ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"sign-in\"");
                send(ex, 401, null, null);
            } else if (path.equals("/security/authenticate")) {
                authenticate(ex, db, (LunaToken) read(ex));
            } else if (path.equals("/security/authorize")) {
                authorize(ex, db, ((LunaToken) read(ex)).getUsername());
            } else if (path.equals("/security/userinfo")) {
                userInfo(ex, db, queryParam(ex, "username"));
            } else if (path.startsWith("/security/cache/")) {
                send(ex, 204, null, null);
            } else {
                send(ex, 404, null, null);
            }
        } catch (SQLException | JAXBException | RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private boolean systemAccountValid(Connection db, String authorization) throws SQLException {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        if (colon < 0) {
            return false;
        }
        try (PreparedStatement ps = db.prepareStatement(USER_BY_USERNAME)) {
            ps.setString(1, pair.substring(0, colon));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getBoolean("enabled")
                        && PasswordEncryptUtils.digest(pair.substring(colon + 1)).equalsIgnoreCase(rs.getString("password"));
            }
        }
    }

    private interface UserAnswer {
        void answer(ResultSet user) throws SQLException, JAXBException, IOException;
    }

    /** Answers from the user's row, or 404 when there is no user of that name. */
    private static void withUser(HttpExchange ex, Connection db, String username, UserAnswer answer)
            throws SQLException, JAXBException, IOException {
        try (PreparedStatement ps = db.prepareStatement(USER_BY_USERNAME)) {
            ps.setString(1, username);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    answer.answer(rs);
                } else {
                    send(ex, 404, null, null);
                }
            }
        }
    }

    private void authenticate(HttpExchange ex, Connection db, LunaToken token) throws SQLException, JAXBException, IOException {
        withUser(ex, db, token.getUsername(), rs -> {
            if (token.getPassword() == null
                    || !PasswordEncryptUtils.digest(token.getPassword()).equalsIgnoreCase(rs.getString("password"))) {
                send(ex, 403, null, null);
            } else if (!rs.getBoolean("enabled")) {
                send(ex, 423, null, null);
            } else {
                LunaAuthenticationInfo info = new LunaAuthenticationInfo();
                info.setUsername(rs.getString("username"));
                info.setCredentialsId(rs.getObject("credentialsId", Integer.class));
                write(ex, info);
            }
        });
    }

    private void authorize(HttpExchange ex, Connection db, String username) throws SQLException, JAXBException, IOException {
        withUser(ex, db, username, rs -> {
            Integer credentialsId = rs.getObject("credentialsId", Integer.class);
            LunaAuthorizationInfo info = new LunaAuthorizationInfo();
            List<String> roles = info.getRoles();
            roles.addAll(strings(db, "SELECT name FROM CREDENTIALS WHERE id = ?", credentialsId));
            roles.addAll(strings(db, "SELECT roleName FROM CredentialRoles WHERE credentialsId = ?", credentialsId));
            if (rs.getInt("superAdmin") == 1) {
                roles.add(PermissionManager.getRoleSuperAdmin());
            }
            if (!roles.isEmpty()) {
                String marks = String.join(",", Collections.nCopies(roles.size(), "?"));
                info.getPermissions().addAll(strings(db,
                        "SELECT DISTINCT permission FROM RolePermission WHERE roleName IN (" + marks + ")", roles.toArray()));
            }
            write(ex, info);
        });
    }

    private void userInfo(HttpExchange ex, Connection db, String username) throws SQLException, JAXBException, IOException {
        withUser(ex, db, username, rs -> {
            User user = new User();
            user.setId(rs.getInt("id"));
            user.setUsername(rs.getString("username"));
            user.setEnabled(rs.getBoolean("enabled"));
            write(ex, user);
        });
    }

    private static List<String> strings(Connection db, String sql, Object... params) throws SQLException {
        List<String> result = new ArrayList<String>();
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (rs.getString(1) != null) {
                        result.add(rs.getString(1));
                    }
                }
            }
        }
        return result;
    }

    private static String queryParam(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private Object read(HttpExchange ex) throws JAXBException {
        return jaxb.createUnmarshaller().unmarshal(ex.getRequestBody());
    }

    private void write(HttpExchange ex, Object body) throws JAXBException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        jaxb.createMarshaller().marshal(body, out);
        send(ex, 200, "application/xml;charset=UTF-8", out.toByteArray());
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
