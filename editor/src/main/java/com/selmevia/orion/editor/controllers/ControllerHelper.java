/*
 * Parses an editor request's path info into a collection id, entity part, record id, version and
 * file extension, and feeds these into Spring models and job tasks. The path parsers all start
 * from getPath and call one another (getPart uses getCollectionIdString and getId), so each call
 * re-reads the request. getCollectionId and getUser also write to the HTTP session through
 * SessionManager: the current collection, the authenticated user, and cached sort and thumbnail
 * field lists that later calls reuse. Permission checks read the current Shiro subject, which
 * getUser may log in from an Authc header.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.jobs.GenericTask;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.web.MessageManager;
import com.selmevia.orion.editor.web.SessionManager;
import com.selmevia.orion.editor.web.WebMessageManager;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.mgt.LunaWebSecurityManager;
import com.selmevia.security.permission.PermissionManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.web.servlet.ModelAndView;

public class ControllerHelper {

    private static final Logger logger = Logger.getLogger(ControllerHelper.class);

    /**
     * Editor service that supplies schemas, collections, record and media field lists and the
     * media repository; every model and task method reads through it.
     */
    private final Editor inscribe;

    public ControllerHelper(Editor inscribe) {
        this.inscribe = inscribe;
    }

    /**
     * Each constant carries its query-string key in qs, and toString returns that key, so
     * params.ID.toString() is "id". populateModelFromQS walks all constants, so a new constant is
     * copied into the model as soon as a request parameter with its key is present.
     */
    public enum params {
        FINDFIELD("ff"), REPVAL("rv"), FINDVAL("fv"), PATH("path"), PART("part"), TYPE("type"), FIELDS("flds"), EXT("ext"), START("start"),
        SIZE("size"), SRCHRSP("searchResponse"), SCHEMA("schema"), SORT("sort"), ID("id"), COLLECTION("collection"), COLLECTIONS("collections"),
        CALLBACK("callback"), TITLE("title"), VERSIONS("versions"), RECORD("record"), LUNA_COLLECTION_ID("lunaCollectionId"), QUERY("q"), PREFIX("prefix"), BATCHID("batchid"),ACTION("action") , MEDIA("media")
    ,FIELDS_FOR_SORT("fieldsForSort"),FIELDS_FOR_THUMBNAIL("fieldsForThumbnail"),USER_SORT_FIELDS("userSortFlds"),USER_THUMBNAIL_FIELDS("userThumbnailFlds");

        public String qs;

        params(String key) {
            this.qs = key;
        }

        @Override
        public String toString() {
            return this.qs;
        }

    }

    /**
     * Fills the model from the path first (collection id, part, id, entity type) and then from
     * request parameters. Because the parameter loop runs last, a request parameter named "id",
     * "part" or "type" replaces the path-derived value in the model.
     */
    public void populateModelFromQS(HttpServletRequest request, ModelAndView mv) {
        String collectionId = getCollectionIdString(request);
        mv.addObject(params.LUNA_COLLECTION_ID.toString(), collectionId);

        String part = getPart(request);
        String id = getId(request);
        // The part is kept only when it differs from the id, or is "new". Example: "/c~1/5/5"
        // gives part "5" and id "5", so no part is added; "/c~1/new/new" gives part "new", which
        // is added.
        if(StringUtils.isNotEmpty(part) && (!part.equals(id) || part.equals("new"))){
            mv.addObject(params.PART.toString(), part);
        }
        mv.addObject(params.ID.toString(), id);

        // Any exception from the schema or template lookup is only logged at info level; the model
        // then has no type entry unless a "type" request parameter supplies one.
        try {
            Schema schema = inscribe.getSchema(collectionId);
            Template.entityType entityType = schema.getTemplate().getEntityType(part);
            // An unknown or empty part maps to Record.
            if (entityType == null) {
                entityType = Template.entityType.Record;
            }
            mv.addObject(params.TYPE.toString(), entityType.toString());
        } catch (Exception e) {
        	logger.info(e);
        }

        for (params param : params.values()) {
            addVal(request, mv, param.toString());
        }
    }

    /**
     * Only non-empty values are copied, so an empty parameter never replaces a value set earlier.
     */
    private void addVal(HttpServletRequest request, ModelAndView mv, String key){
        if (StringUtils.isNotEmpty(request.getParameter(key))) {
            mv.addObject(key, request.getParameter(key));
        }
    }

    /*
    * get path from the pathinfo
    * */
    protected String getPath(HttpServletRequest request) {
        // A single trailing slash is dropped, so "/c~1/5/" and "/c~1/5" parse the same.
        String path = request.getPathInfo();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /*
    * get id from the path
    * */
    protected String getId(HttpServletRequest request) {
        // The id is the last path segment up to its first comma; without a comma the whole
        // segment, extension included, is returned. Example: "/c~1/5,3.xml" gives "5", while
        // "/c~1/5.xml" gives "5.xml".
        String id = null;
        String idPart = getPath(request).substring(getPath(request).lastIndexOf("/") + 1);
        if (idPart.indexOf(",") != -1) {
            id = idPart.substring(0, idPart.indexOf(","));
        } else {
            id = idPart;
        }
        return id;

    }

    /**
     * The version is the text after the first comma of the last segment, up to the first dot if
     * there is one. Example: "5,3.xml" and "5,3" both give 3; no comma, or a non-number such as
     * "5,x", gives -1.
     */
    protected int getVersion(HttpServletRequest request) {
        int version = -1;
        String idPart = getPath(request).substring(getPath(request).lastIndexOf("/") + 1);
        if (idPart.indexOf(",") != -1) {
            try {
                int extIndex = idPart.indexOf(".");
                if (extIndex != -1) {
                    version = Integer.parseInt(idPart.substring(idPart.indexOf(",") + 1, extIndex));
                } else {
                    version = Integer.parseInt(idPart.substring(idPart.indexOf(",") + 1));
                }
            } catch (Exception ignored) {
            }

        }
        return version;
    }

    /**
     * Returns the path text between the collection segment and the last "/id". Example:
     * "/c~1/person/5" gives "person"; "/c~1/5", where "/5" directly follows the collection and
     * occurs once, gives "". When the substring range is invalid the stack trace is printed and
     * null is returned.
     */
    protected String getPart(HttpServletRequest request) {
        String part = "";
        String path = getPath(request);
        String lunaCollectionId = getCollectionIdString(request);
        String id = getId(request);
        if (path.indexOf(lunaCollectionId) + lunaCollectionId.length() == path.indexOf("/" + id) &&
                path.indexOf("/" + id) == path.lastIndexOf("/" + id)) {
            return part;
        } else {
            try {
                part = (String) path.subSequence(path.indexOf(lunaCollectionId) + lunaCollectionId.length() + 1, path.lastIndexOf("/" + id));
                return part;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The collection id is the first path segment containing "~", or null when none does. If that
     * segment ends with the resolved extension name, everything from its last dot is removed, so
     * "/c~1.xml" gives "c~1".
     */
    protected String getCollectionIdString(HttpServletRequest request) {
        String collectionId = null;
        String path = getPath(request);
        String[] parts = path.split("/");
        for (String part : parts) {
            if (part.contains("~")) {
                collectionId = part;
                break;
            }
        }
        if(collectionId != null && collectionId.endsWith(getFileExtension(request))){
             return collectionId.substring(0, collectionId.lastIndexOf("."));
        }
        return collectionId;
    }

    /**
     * Returns an id only when it is among the collection ids SessionManager holds in context; as a
     * side effect it records that id as the session's current collection, or sets it to null
     * otherwise, so callers change session state just by resolving the collection.
     */
    protected LunaCollectionId getCollectionId(HttpServletRequest request) {
        String idString = getCollectionIdString(request);
        if(StringUtils.isNotEmpty(idString)){
            List<String> collectionIdsInContext = SessionManager.getCollectionIdsInContext(request);
            if(collectionIdsInContext != null && collectionIdsInContext.contains(idString)){
                SessionManager.setCurrentCollection(request, idString);
                return new LunaCollectionId(idString);
            }
        }
        SessionManager.setCurrentCollection(request, null);
        return null;
    }

    protected String getFileExtension(HttpServletRequest request) {
        return getFileExtension(request.getPathInfo());
    }

    /**
     * The extension is the text after the last dot anywhere in the path info, looked up by exact
     * name in BaseXMLDoc.types; an unknown name, no dot or a null path all yield "xml".
     */
    protected String getFileExtension(String pathInfo) {
        if(pathInfo != null && pathInfo.indexOf(".") != -1){
            String ext = pathInfo.substring(pathInfo.lastIndexOf(".") + 1);
            BaseXMLDoc.types type = BaseXMLDoc.types.xml;
            try{
                type = BaseXMLDoc.types.valueOf(ext);
            }
            catch (Exception ignored){

            }
            return type.name();
        }
        return "xml";
    }

    /**
     * Rebuilds the request path below the host: context path, servlet path, then path info.
     */
    public String getAbsolutePath(HttpServletRequest request) {
        return request.getContextPath() + request.getServletPath() + request.getPathInfo();
    }


    /**
     * Fills a task with collection, user, schema, type and entity name; getUser may log in from
     * the Authc header, and schema lookup exceptions propagate to the caller.
     */
    public void populateTask(HttpServletRequest request, GenericTask task) throws Exception {
        LunaCollectionId lunaCollectionId = getCollectionId(request);
        task.setLunaCollectionId(lunaCollectionId);
        task.setUser(getUser(request));
        // The schema is looked up by the path's collection id string even when the collection is
        // not in the session context, but it is only stored on Record tasks.
        Schema schema = inscribe.getSchema(getCollectionIdString(request));
        // Only a valid collection gets the Record type and the schema; any other collection, or
        // one not held in the session context (null id), is treated as Media.
        if(lunaCollectionId != null && lunaCollectionId.isValidCollection()){
            task.setType(Template.entityType.Record);
            task.setSchema(schema);
        } else {
            task.setType(Template.entityType.Media);
        }
        task.setInscribe(inscribe);
        String entityName = getPart(request);
        // getPart returns "" rather than null for a path without a part. Only a path with an
        // entity part switches to Independent; otherwise the Record or Media type set above stays.
        if(StringUtils.isNotEmpty(entityName)){
            task.setEntityName(entityName);
            task.setType(Template.entityType.Independent);
        }
    }

    /**
     * Resolves the user in three steps: the user cached in the session, then the principal of the
     * current Shiro subject, then a login from the Authc header. A found user is cached in the
     * session, so later calls stop at the first step.
     */
    public User getUser(HttpServletRequest request) {
        Authenticable authenticableObj = SessionManager.getAuthenticatedEntity(request);
        if (authenticableObj != null)
            return (User) authenticableObj;

        User user = null;
        Subject subject = SecurityUtils.getSubject();
        Object name = subject.getPrincipal();
        if(name == null){
            // Fall back to credentials sent base64-encoded as "user:pass"
            // in the "Authc" header; the client ip address is taken from the request.
            String authcStr = request.getHeader("Authc");
            if(StringUtils.isNotEmpty(authcStr)){
                byte[] authcBytes = Base64.decodeBase64(authcStr.getBytes());
                authcStr = new String(authcBytes, StandardCharsets.UTF_8);
                // The split stops after two pieces, so a password may hold colons: "user1:a:b"
                // gives user "user1" and password "a:b".
                String[] authArray = StringUtils.split(authcStr, ":", 2);
                if(authArray != null && authArray.length > 1){
                    IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(authArray[0], authArray[1]);
                    token.setIpAddress(request.getRemoteAddr());
                    // Shiro's login throws on rejected credentials, so a wrong Authc header ends
                    // getUser with an exception instead of a null result.
                    subject.login(token);
                    name = subject.getPrincipal();
                }
            }
        }
        if (name != null) {
            // The user record comes from the installed security manager, looked up by the
            // principal's string form.
            LunaWebSecurityManager manager = (LunaWebSecurityManager) SecurityUtils.getSecurityManager();
            user = manager.getUser(name.toString());
            if (user != null) {
                setSession(request, user);
            }
        }
        return user;
    }

    /**
     * A null user is ignored, so this never clears the session entry.
     */
    public void setSession(HttpServletRequest request, User user){
        if(user != null)
            SessionManager.setAuthenticatedEntity(request, user);
    }

    /**
     * Puts sort and thumbnail field choices into the model and caches them in the session per
     * collection. Valid collections take them from the collection and its schema; other
     * collections are treated as media and take them from the repository. Without a collection id
     * it only seeds session defaults and adds nothing to the model.
     */
    public void populateModelForUserSettings(HttpServletRequest request, ModelAndView mv) {

        Collection collection = null;
        LunaCollectionId lunaCollectionId = getCollectionId(request);
        if(lunaCollectionId != null) {
            // Added even when null; replaced below once defaults are loaded.
            List<String> sortFields = SessionManager.getUserSortFields(request,lunaCollectionId);
            mv.addObject(params.USER_SORT_FIELDS.toString(), sortFields);

            List<String> userThumbnailFields = SessionManager.getUserThumbnailFields(request,lunaCollectionId);

            if (lunaCollectionId.isValidCollection()) {
                // Sort fields load from the collection only once per session; later calls reuse
                // the cached list.
                if (sortFields == null ) {
                    collection = inscribe.getCollectionById(lunaCollectionId);
                    sortFields = collection.getSortFields();
                    SessionManager.setUserSortFields(request, lunaCollectionId,sortFields);
                    mv.addObject(params.USER_SORT_FIELDS.toString(), sortFields);
                }

                try {
                    Schema collectionSchema = inscribe.getSchema(lunaCollectionId);
                    Collection lunaCollection = CollectionService.getCollectionById(lunaCollectionId);

                    if(userThumbnailFields == null) {
                        //if user is has not set thumb fields, then show 4 user specific fields in the selected collection
                        //if there user specific fields are more than 4 then show only first four.
                        userThumbnailFields = lunaCollection.getThumbFields();
                    }
                    // Example: six thumb fields a to f become a copy holding a, b, c, d; shorter
                    // or null lists pass through unchanged.
                    userThumbnailFields = (userThumbnailFields != null && userThumbnailFields.size() >= 4)
                            ? new ArrayList<>(userThumbnailFields.subList(0, 4)) : userThumbnailFields;

                    Map<String, String> thisRecordFieldList = inscribe.getRecordFields(collectionSchema, null, true);
                    // The filename entry joins the schema's record fields so it can be chosen for
                    // both sorting and thumbnails.
                    thisRecordFieldList.put(MediaVo.INDEX_FIELD.FILENAME.toString(), WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE,request));
                    if (thisRecordFieldList != null && !thisRecordFieldList.isEmpty()) {
                        mv.addObject(params.FIELDS_FOR_SORT.toString(), thisRecordFieldList);
                        mv.addObject(params.FIELDS_FOR_THUMBNAIL.toString(), thisRecordFieldList);
                    }


                    Template template = collectionSchema.getTemplate();
                    // Entities of type Independent become authorityMap, keyed by entity name with
                    // the template's display name as value; the map is added only when at least
                    // one exists.
                    java.util.Collection<String> authorities = template.getEntitiesByType(Template.entityType.Independent);
                    if (CollectionUtils.isNotEmpty(authorities)) {
                        Map<String, String> authorityMap = new HashMap<String, String>();
                        for (String aName : authorities) {
                            authorityMap.put(aName, template.getEntityDisplayName(aName));
                        }
                        mv.addObject("authorityMap", authorityMap);

                    }
                } catch (Exception e) {
                    // Failures here are only logged; the thumbnail fields chosen so far are still
                    // stored below.
                    logger.error("Error while setting user settings", e);
                }
            } else {
                //If the user has not set thumb fields, then show the first 4 media fields in the selected collection
                //followed by the filename.
                if(userThumbnailFields == null) {
                    userThumbnailFields = getIMIUserThumbnailFields(lunaCollectionId);

                    //keep at most 4 fields, then append the filename.
                    userThumbnailFields = (userThumbnailFields.size() > 4) ?
                            new ArrayList<>(userThumbnailFields.subList(0, 4)) : userThumbnailFields;

                    // Example: six media fields a to f give a, b, c, d and then the filename, so
                    // this default holds at most 5 entries.
                    userThumbnailFields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
                }

                // Field options for media collections come from getIMIThumbnailFields plus the
                // filename label, offered for both sorting and thumbnails.
                Map<String, String> thisMediaFieldList = getIMIThumbnailFields(lunaCollectionId);
                thisMediaFieldList.put(MediaVo.INDEX_FIELD.FILENAME.toString(), WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE,request));
                mv.addObject(params.FIELDS_FOR_SORT.toString(), thisMediaFieldList);
                mv.addObject(params.FIELDS_FOR_THUMBNAIL.toString(), thisMediaFieldList);
            }

            // Only a non-empty list is stored; an empty one leaves both session and model without
            // thumbnail fields.
            if(CollectionUtils.isNotEmpty(userThumbnailFields)) {
                SessionManager.setUserThumbnailFields(request, lunaCollectionId, userThumbnailFields);
                mv.addObject(ControllerHelper.params.USER_THUMBNAIL_FIELDS.toString(), userThumbnailFields);
            }


            Subject subject = SecurityUtils.getSubject();
            // getUser may log in from the Authc header here as well.
            User user = getUser(request);
            String owner = "";
            if ((lunaCollectionId != null) && lunaCollectionId.isValidCollection()) {
                owner = inscribe.getCollectionOwner(lunaCollectionId.toString());
            }
            // Only the owner of a valid collection or a super-admin gets showRestrictionOption;
            // media collections never do.
            if (user != null && user.getUsername() != null) {
                if (lunaCollectionId.isValidCollection()) {
                    if (user.getUsername().equals(owner) ||
                            (subject != null && (subject.hasRole(com.selmevia.security.permission.PermissionManager.getRoleSuperAdmin())))) {
                        mv.addObject("showRestrictionOption", true);
                    }
                }
            }
        } else {
            //If the collection Id is null then add the thumbnail fields to the request context if it doesn't exit already
            List<String> userCollectionIds = SessionManager.getCollectionIdsInContext(request);
            if(userCollectionIds != null){
                // Each collection id without cached thumbnail fields gets the same defaults as
                // above: at most 4 collection thumb fields for a valid collection, otherwise at
                // most 4 media fields plus the filename.
                for(String collIdString : userCollectionIds){
                    LunaCollectionId userCollId = new LunaCollectionId(collIdString);
                    List<String> userThumbnailFields = SessionManager.getUserThumbnailFields(request,userCollId);
                    if(userThumbnailFields == null) {
                        if (userCollId.isValidCollection()) {
                            try {
                                if (userThumbnailFields == null) {
                                    userThumbnailFields = CollectionService.getCollectionById(userCollId).getThumbFields();
                                    userThumbnailFields = userThumbnailFields.size() > 4 ? new ArrayList<>(userThumbnailFields.subList(0,4)) : userThumbnailFields;
                                }
                            }catch(Exception e){
                                // A failing collection lookup leaves the list null, so nothing is
                                // stored for that id.
                                logger.error("Error while setting user settings", e);
                            }
                        } else {
                            userThumbnailFields = getIMIUserThumbnailFields(userCollId);

                            userThumbnailFields = userThumbnailFields.size() > 4 ? new ArrayList<>(userThumbnailFields.subList(0,4)) : userThumbnailFields;
                            userThumbnailFields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
                        }
                        if(CollectionUtils.isNotEmpty(userThumbnailFields)) {
                            SessionManager.setUserThumbnailFields(request, userCollId, userThumbnailFields);
                        }
                    }
                }
            }

        }
    }
    public static String createRedirectBase(HttpServletRequest request,
                                            HttpServletResponse response, String redirectUrl, boolean sslEnabled) {
        StringBuilder returnUrl = new StringBuilder();
        if (sslEnabled) {
            returnUrl.append("https://");
        } else {
            returnUrl.append("http://");
        }
        returnUrl.append(request.getServerName());
        if (!sslEnabled && !request.isSecure() && request.getLocalPort() != 80) {
            returnUrl.append(":").append(request.getLocalPort());
        }
        returnUrl.append(redirectUrl);
        return returnUrl.toString();
    }

    /**
     * Adds export limits only for a collection in the session context. maxAllowedExpRes is then
     * always present, possibly -1; the two export flags appear only when true, so views must read
     * a missing flag as false.
     */
    public void populateModelForPermissions(HttpServletRequest request, ModelAndView mv) {

        SecurityUtils.getSubject();

        LunaCollectionId lunaCollectionId = getCollectionId(request);
        if(lunaCollectionId == null){
            return;
        }
        mv.addObject("maxAllowedExpRes", getMaxAllowedExpRes(lunaCollectionId.toString()));
        if (isJp2kExportAllowed(lunaCollectionId.toString())) {
            mv.addObject("jp2kExportAllowed", true);
        }
        if (isSourceExportAllowed(lunaCollectionId.toString())) {
            mv.addObject("sourceExportAllowed", true);
        }

    }

    /**
     * A null repository result becomes an empty list, so callers can use size and add without a
     * null check.
     */
    private List<String> getIMIUserThumbnailFields(LunaCollectionId lunaCollectionId) {
        List<String> userThumbnailFields = inscribe.getRepository().getMediaFields(lunaCollectionId);
        if(userThumbnailFields == null){
            userThumbnailFields = new ArrayList<>();
        }
        return userThumbnailFields;
    }

    /**
     * Builds an ordered map: repository media fields first, each mapped to itself, then the
     * collection's media fields. When repository fields exist, a collection entry is skipped if
     * its value, not its key, is already one of them. Example: defaults [title] and {t1=title,
     * t2=date} give {title=title, t2=date}.
     */
    private Map<String, String> getIMIThumbnailFields(LunaCollectionId lunaCollectionId){
        Map<String, String> thumbnailFields = new LinkedHashMap<>();
        List<String> defaultFields = inscribe.getRepository().getMediaFields(lunaCollectionId);
        if(!CollectionUtils.isEmpty(defaultFields)){
            for(String field :defaultFields){
                thumbnailFields.put(field,field);
            }
        }
        Map<String, String> userMediaFieldList = inscribe.getCollectionMediaFields(lunaCollectionId);
        if (userMediaFieldList != null) {
            if(CollectionUtils.isEmpty(defaultFields)){
                thumbnailFields.putAll(userMediaFieldList);
            } else {
                for(Map.Entry<String,String> field : userMediaFieldList.entrySet()) {
                    if(!defaultFields.contains(field.getValue())) {
                        thumbnailFields.put(field.getKey(), field.getValue());
                    }
                }
            }
        }
        return thumbnailFields;
    }

    /**
     * Checks the maxexportres_ permission from level 8 down to 0 and returns the first level
     * granted, so the highest wins; -1 means none. Each permission string is the constant's string
     * form, the level, a colon and the collection id. Example: a subject granted levels 3 and 5
     * gets 5.
     */
    public static int getMaxAllowedExpRes(String collectionId) {
        Subject subject = SecurityUtils.getSubject();
        if (subject.isPermitted(PermissionManager.Permissions.maxexportres_.toString() + "8:" + collectionId)) {
            return 8;
        } else if (subject.isPermitted(PermissionManager.Permissions.maxexportres_.toString() + "7:" + collectionId)) {
            return 7;
        } else if (subject.isPermitted(PermissionManager.Permissions.maxexportres_.toString() + "6:" + collectionId)) {
            return 6;
        } else if (subject.isPermitted(PermissionManager.Permissions.maxexportres_.toString() + "5:" + collectionId)) {
            return 5;
        } else if (subject.isPermitted(PermissionManager.Permissions.maxexportres_.toString() + "4:" + collectionId)) {
            return 4;
        } else if (subject.isPermitted(PermissionManager.Permissions.maxexportres_.toString() + "3:" + collectionId)) {
            return 3;
        } else if (subject.isPermitted(PermissionManager.Permissions.maxexportres_.toString() + "2:" + collectionId)) {
            return 2;
        } else if (subject.isPermitted(PermissionManager.Permissions.maxexportres_.toString() + "1:" + collectionId)) {
            return 1;
        } else if (subject.isPermitted(PermissionManager.Permissions.maxexportres_.toString() + "0:" + collectionId)) {
            return 0;
        }
        return -1;
    }

    /**
     * Granted when the subject holds the library editor JP2K export permission followed by ":" and
     * the collection id.
     */
    public static boolean isJp2kExportAllowed(String collectionId) {
        Subject subject = SecurityUtils.getSubject();
        return subject.isPermitted(PermissionManager.getLibraryEditorJp2kExport() + ":" + collectionId);
    }

    /**
     * Same scheme as the JP2K check, using the source export permission.
     */
    public static boolean isSourceExportAllowed(String collectionId) {
        Subject subject = SecurityUtils.getSubject();
        return subject.isPermitted(PermissionManager.getLibraryEditorSourceExport() + ":" + collectionId);
    }
}
