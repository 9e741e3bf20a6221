/*
 * Starts one editor for every test class in the JVM and gives subclasses helpers that drive it and
 * clean up after them. startEditor runs first. It starts SignInStandIn and points the realm's
 * web-service URLs at it, serves the webadmin war from an embedded Jetty, then builds the editor's
 * Spring context behind the shiroFilter proxy. It keeps MockMvc, JdbcTemplate, the context and its
 * marshaller in static fields. Tests then make users, tickets and batches through JDBC and
 * uploader web-service calls, and each creator pushes a cleanup onto a per-test stack that cleanUp
 * empties, newest first.
 */
package com.selmevia.orion.editor;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.orion.editor.config.EditorConfig;
import com.selmevia.standin.SignInStandIn;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.codec.binary.Hex;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.BeforeClass;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;

/**
 * The editor joined as WEB-INF/web.xml joins it (EditorConfig through ContextLoader, the shiroFilter proxy in
 * front of the dispatcher at /editor/e), with the sign-in stand-in in-process, the real webadmin war
 * (webadmin/target/webadmin.war, built first) in an embedded Jetty for the editor's user look-ups, and the real
 * MariaDB `luna`. Started once per test JVM, with its own document, index and media folders. Rows a test makes
 * through these helpers are removed after it.
 */
public abstract class EditorTestBase {

    /**
     * Context path for every request built here; the mock servlet context and uploader() both use
     * it, so request URIs must start with it.
     */
    protected static final String CONTEXT = "/editor";
    protected static final String JDBC_URL = "jdbc:mariadb://127.0.0.1:3306/luna";
    /**
     * Every user made by createUser signs in with this password; authc and ticket pair it with the
     * generated names.
     */
    protected static final String PASSWORD = "Test-pass-123";
    protected static final String UPLOADER = "LUNA_Uploader";
    /**
     * Permission names given to users: createUploader grants UPLOADER, and ticket grants
     * ADMINISTRATOR to the user that asks for tickets.
     */
    protected static final String ADMINISTRATOR = "LUNA_Administrator";

    /**
     * Static, so the first startEditor call fills them for all subclasses in this JVM; later calls
     * see mvc set and return.
     */
    protected static MockMvc mvc;
    protected static JdbcTemplate jdbc;
    protected static AnnotationConfigWebApplicationContext root;
    protected static Jaxb2Marshaller marshaller;

    /**
     * One stack per test instance; JUnit makes a new instance for each test method, so cleanups
     * never carry over between tests.
     */
    private final Deque<Runnable> cleanups = new ArrayDeque<>();
    /**
     * Made on the first ticket call of a test and reused for later tickets in that test; its rows
     * go with the test's other cleanups.
     */
    private String administrator;

    @BeforeClass
    public static synchronized void startEditor() throws Exception {
        // synchronized plus this check makes the startup run once per JVM, even though every
        // subclass's @BeforeClass calls it.
        if (mvc != null) {
            return;
        }
        // Port 0 lets the system choose a free port; getPort then gives the bound port, which the
        // URLs below use.
        SignInStandIn standIn = SignInStandIn.start(0, JDBC_URL, "root", "");
        String security = "http://localhost:" + standIn.getPort() + "/security/";
        System.setProperty("webServiceClientRealm.authenticationWebServiceURL", security + "authenticate");
        System.setProperty("webServiceClientRealm.authorizationWebServiceURL", security + "authorize");
        System.setProperty("webServiceClientRealm.userInfoWebServiceURL", security + "userinfo");
        System.setProperty("webServiceClientRealm.sslCheckURL", security + "sslcheck");
        System.setProperty("webServiceClientRealm.authorizationCacheWebServiceURL", security + "cache/authorization");
        System.setProperty("webServiceClientRealm.authenticationCacheWebServiceURL", security + "cache/authentication");
        System.setProperty("uploader.trustedCallerIps", "127.0.0.0/8,::1");
        // This JVM's own document folders and index: other test runs may use the defaults at the same time.
        String files = Files.createTempDirectory("editor-test").toString();
        // putIfAbsent keeps any value already given as a system property, so a run can still point
        // these at chosen folders.
        System.getProperties().putIfAbsent("editor.repositoryDir", files + "/repository");
        System.getProperties().putIfAbsent("editor.indexDir", files + "/index");
        System.getProperties().putIfAbsent("uploaderFileReceive.baseMediaDir", files + "/media");

        // Also bound to port 0; the real port is read from the first connector only after start,
        // below.
        Server webadmin = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext war = new WebAppContext(System.getProperty("webadmin.war", "../webadmin/target/webadmin.war"),
                "/webadmin");
        // Makes start throw if the war fails to deploy, so a missing or broken webadmin.war stops
        // setup here instead of surfacing later as failed user look-ups.
        war.setThrowUnavailableOnStartupException(true);
        // Loads SLF4J classes from the test's class path rather than from the war, so both sides
        // share one logging API.
        war.addSystemClass("org.slf4j.");
        webadmin.setHandler(war);
        webadmin.start();
        // Set only after webadmin.start, since the port is known only then, and before the editor
        // context below is created.
        System.setProperty("webadmin.url",
                "http://127.0.0.1:" + ((ServerConnector) webadmin.getConnectors()[0]).getLocalPort() + "/webadmin");

        // Resources resolve from src/main/webapp on disk through FileSystemResourceLoader,
        // relative to the module's working directory.
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.setContextPath(CONTEXT);
        root = new AnnotationConfigWebApplicationContext();
        root.register(EditorConfig.class);
        // ContextLoader refreshes the context and publishes it as the servlet context's root
        // application context, as the web.xml listener would.
        new ContextLoader(root).initWebApplicationContext(servletContext);
        // The proxy looks up the bean named shiroFilter in root; with targetFilterLifecycle true,
        // the init call below is passed on to that bean, and it must happen before the filter is
        // used.
        DelegatingFilterProxy shiroFilter = new DelegatingFilterProxy("shiroFilter", root);
        shiroFilter.setTargetFilterLifecycle(true);
        shiroFilter.init(new MockFilterConfig(servletContext, "shiroFilter"));
        // The filter runs ahead of the dispatcher for every request performed through mvc.
        mvc = MockMvcBuilders.webAppContextSetup(root).addFilters(shiroFilter).build();
        // A plain connection source, separate from the editor's own, that tests use to set up and
        // remove rows directly.
        jdbc = new JdbcTemplate(new DriverManagerDataSource(JDBC_URL, "root", ""));
        // The editor's own marshaller, so xml and fromXml read and write the same classes the
        // controllers bind.
        marshaller = root.getBean("jaxb2Marshaller", Jaxb2Marshaller.class);
    }

    @After
    public void cleanUp() {
        // Runs and removes cleanups until none are left; a cleanup that throws stops the loop and
        // fails the test in @After.
        while (!cleanups.isEmpty()) {
            cleanups.pop().run();
        }
    }

    /** Runs after the test (last registered first). */
    protected void afterTest(Runnable cleanup) {
        // push adds at the head and pop takes from the head, so when createBatch is called after
        // createUser, the batch rows go before that user's rows.
        cleanups.push(cleanup);
    }

    /**
     * Prefix plus the clock's nanoseconds mod 100000000000 in base 36, at most eight digits: a
     * remainder of 12345 gives prefix + "9ix".
     */
    protected static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime() % 100000000000L, 36);
    }

    /**
     * A user signing in with PASSWORD whose own credential grants the permission (none when null) and allows the
     * upload formats; returns its name.
     */
    protected String createUser(String permission, boolean enabled, String uploadFormats) {
        // The credential gets the same generated name, and the next line reads its id back by that
        // name.
        String name = unique("user");
        jdbc.update("INSERT INTO CREDENTIALS (name, supportedUploadFormats) VALUES (?, ?)", name, uploadFormats);
        int credential = jdbc.queryForObject("SELECT id FROM CREDENTIALS WHERE name = ?", Integer.class, name);
        if (permission != null) {
            // The permission goes on a role named after the user; with null no RolePermission row
            // is made, and the cleanup's delete then matches nothing.
            jdbc.update("INSERT INTO RolePermission (roleName, permission) VALUES (?, ?)", name, permission);
        }
        // The password is stored as PasswordEncryptUtils.digest of PASSWORD; minimalClientSide,
        // domainAuthenticationRequired and superAdmin are fixed at 1, 0 and 0.
        jdbc.update("INSERT INTO USERS (credentialsId, username, password, enabled, minimalClientSide,"
                + " domainAuthenticationRequired, superAdmin) VALUES (?, ?, ?, ?, 1, 0, 0)", credential, name,
                PasswordEncryptUtils.digest(PASSWORD), enabled ? 1 : 0);
        // Deletes in an order that keeps references valid: the USERS row that points at the
        // credential goes first, the credential last.
        afterTest(() -> {
            jdbc.update("DELETE FROM USERS WHERE username = ?", name);
            jdbc.update("DELETE FROM RolePermission WHERE roleName = ?", name);
            jdbc.update("DELETE FROM CREDENTIALS WHERE id = ?", credential);
        });
        return name;
    }

    /**
     * An enabled user with the UPLOADER permission and upload formats "jpg,tif".
     */
    protected String createUploader() {
        return createUser(UPLOADER, true, "jpg,tif");
    }

    protected static int userId(String username) {
        // Throws EmptyResultDataAccessException when no user has that name.
        return jdbc.queryForObject("SELECT id FROM USERS WHERE username = ?", Integer.class, username);
    }

    protected static String authc(String username, String password) {
        // Base64 of "user:password" in UTF-8, sent in the Authc header: authc("a", "b") gives
        // "YTpi".
        return Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** The user name encrypted as a getPrivateKey caller does: base64 of IV + AES/CBC/PKCS5Padding cipher text. */
    protected static String requestString(String username) throws Exception {
        // A fresh random IV on each call, so the same name encrypts to a different string every
        // time.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The AES key is the hex property uploader.requestKey from the editor's environment; its
        // byte length, 16, 24 or 32, picks the AES key size.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Hex.decodeHex(
                root.getEnvironment().getProperty("uploader.requestKey")), "AES"), new IvParameterSpec(iv));
        byte[] text = cipher.doFinal(username.getBytes(StandardCharsets.UTF_8));
        // The IV goes first so the receiver can read it back: a 12-byte name pads to 16 bytes of
        // cipher text, 32 bytes in all, which is 44 Base64 characters.
        byte[] all = new byte[iv.length + text.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(text, 0, all, iv.length, text.length);
        return Base64.getEncoder().encodeToString(all);
    }

    /** A request to /editor/e/uploaderwebservice/{path} from 127.0.0.1. */
    protected static MockHttpServletRequestBuilder uploader(MockHttpServletRequestBuilder builder) {
        // Setting the context and servlet paths lets MockMvc split the URI as the container would;
        // the URI must begin with /editor/e, which uploaderPath gives.
        return builder.contextPath(CONTEXT).servletPath("/e");
    }

    protected static String uploaderPath(String call) {
        return CONTEXT + "/e/uploaderwebservice/" + call;
    }

    protected ResultActions getPrivateKey(String authc, String requestString) throws Exception {
        // Posts the caller's Authc header and the encrypted requestString to getPrivateKey and
        // leaves the response unchecked.
        return mvc.perform(uploader(post(uploaderPath("getPrivateKey"))).header("Authc", authc)
                .param("requestString", requestString));
    }

    /** A ticket for the user, asked for by an administrator. */
    protected String ticket(String username) throws Exception {
        // Lazy, so a test that never asks for tickets makes no administrator.
        if (administrator == null) {
            administrator = createUser(ADMINISTRATOR, true, null);
        }
        String ticket = getPrivateKey(authc(administrator, PASSWORD), requestString(username)).andReturn()
                .getResponse().getContentAsString();
        // Any reply that is not 48 characters long, such as an error page, fails here rather than
        // in a later call that uses it.
        assertEquals(48, ticket.length());
        return ticket;
    }

    /** A GET of the call with the ticket (none when null) and parameters. */
    protected static ResultActions read(String call, String ticket, String... params) throws Exception {
        MockHttpServletRequestBuilder b = uploader(get(uploaderPath(call)));
        if (ticket != null) {
            b.param("ticket", ticket);
        }
        // params are name and value pairs in turn; an odd count throws
        // ArrayIndexOutOfBoundsException at the last name.
        for (int i = 0; i < params.length; i += 2) {
            b.param(params[i], params[i + 1]);
        }
        return mvc.perform(b);
    }

    /** A multipart/form-data POST as the uploader sends it (the ticket in the query string). */
    protected static ResultActions form(String call, String ticket, String... params) throws Exception {
        // Parts are written by hand: form("c", t, "a", "1") posts
        // "--form-boundary\r\nContent-Disposition: form-data;
        // name=\"a\"\r\n\r\n1\r\n--form-boundary--\r\n".
        String boundary = "form-boundary";
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(params[i])
                    .append("\"\r\n\r\n").append(params[i + 1]).append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        // The ticket goes in the query string, not in a part; names and values are written as
        // given, with no escaping.
        return mvc.perform(uploader(post(uploaderPath(call) + (ticket == null ? "" : "?ticket=" + ticket)))
                .contentType("multipart/form-data; boundary=" + boundary)
                .content(body.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** A new media batch of the default collection for the user; removed after the test. */
    protected long createBatch(String username) throws Exception {
        // The reply body is the new batch id as a number, and a fresh ticket for the user is
        // fetched first; the cleanup is pushed only once the id is parsed.
        long batchId = Long.parseLong(form("createMediaBatch", ticket(username), "collectionId", "DEFAULT~0~0")
                .andReturn().getResponse().getContentAsString());
        afterTest(() -> deleteBatchRows(batchId));
        return batchId;
    }

    protected static void deleteBatchRows(long batchId) {
        // Media rows are found through MEDIA_BATCH_ELEMENTS, so resolutions and media must go
        // before the element rows that link them; the batch row goes last.
        jdbc.update("DELETE FROM MEDIA_RESOLUTIONS WHERE mediaId IN"
                + " (SELECT mediaId FROM MEDIA_BATCH_ELEMENTS WHERE batchId = ?)", batchId);
        jdbc.update("DELETE FROM MEDIA WHERE mediaId IN (SELECT mediaId FROM MEDIA_BATCH_ELEMENTS WHERE batchId = ?)",
                batchId);
        jdbc.update("DELETE FROM MEDIA_BATCH_ELEMENTS WHERE batchId = ?", batchId);
        jdbc.update("DELETE FROM BATCH_RESTRICTIONS WHERE batchId = ?", batchId);
        jdbc.update("DELETE FROM FILE_IMPORT_STATUS WHERE batchId = ?", batchId);
        jdbc.update("DELETE FROM MEDIA_BATCHES WHERE batchId = ?", batchId);
    }

    protected static String xml(Object value) {
        StringWriter out = new StringWriter();
        // value must be of a class this marshaller is bound to.
        marshaller.marshal(value, new StreamResult(out));
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    protected static <T> T fromXml(ResultActions result) throws Exception {
        // Reads the whole response body as XML; because of the unchecked cast, a wrong target type
        // fails only where the caller assigns the result.
        return (T) marshaller.unmarshal(new StreamSource(new StringReader(result.andReturn().getResponse()
                .getContentAsString())));
    }
}
