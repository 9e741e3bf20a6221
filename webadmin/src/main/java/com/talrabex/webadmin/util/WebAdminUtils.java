/*
 * Translates between the admin forms' boolean bean properties and the permission strings stored as
 * RolePermission rows. Two ordered tables map each permission text to a property name. The
 * construct methods read those properties through Spring's BeanWrapper to build rows, and the
 * parser methods go the other way, setting properties to true. constructRolePropertiesList groups
 * a flat permission list by role, feeding each permission to permissionParser, and then labels
 * each role with its collection's name. Small helpers sort collections and map user ids to names.
 */
package com.talrabex.webadmin.util;

import com.talrabex.webadmin.domain.CredentialProperties;
import com.talrabex.webadmin.domain.CredentialRole;
import com.talrabex.webadmin.domain.MediaCollection;
import com.talrabex.webadmin.domain.RolePermission;
import com.talrabex.webadmin.domain.RoleProperties;
import com.talrabex.webadmin.domain.User;
import com.selmevia.security.permission.PermissionManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Permission strings, as stored in RolePermission and checked by Shiro (WildcardPermission):
 * <ul>
 * <li>credential-wide, under the credential's name: "create:collection", "delete:collection",
 * "create:template", "edit:template", "delete:template", PermissionManager.getLunaAdministrator(),
 * PermissionManager.Permissions.Secure (publisher access);</li>
 * <li>per collection, under the role "collectionId:role": "action:object:collectionId" (e.g.
 * "create:entity:12", "view:media:12", "edit:collection:12"), the two library exports as
 * PermissionManager's name + ":" + collectionId, and "maxexportres_N:collectionId",
 * "maxviewres_N:collectionId" for the resolutions.</li>
 * </ul>
 */
public class WebAdminUtils {

    /**
     * The export prefix is the text of PermissionManager's maxexportres_ constant. The view prefix
     * is a literal.
     */
    private static final String MAX_EXPORT_RES = PermissionManager.Permissions.maxexportres_.toString();
    private static final String MAX_VIEW_RES = "maxviewres_";

    /**
     * Maps a credential-wide permission string to a CredentialProperties property. LinkedHashMap
     * keeps the insertion order, so permission lists are built in the order the entries are
     * listed.
     */
    private static final Map<String, String> CREDENTIAL_PERMISSIONS = new LinkedHashMap<String, String>();
    /**
     * Maps a per-collection permission key, which has no collection id, to a RoleProperties
     * property.
     */
    private static final Map<String, String> ROLE_PERMISSIONS = new LinkedHashMap<String, String>();
    static {
        CREDENTIAL_PERMISSIONS.put("create:collection", "collectionCreate");
        CREDENTIAL_PERMISSIONS.put("delete:collection", "collectionDelete");
        CREDENTIAL_PERMISSIONS.put("create:template", "templateCreate");
        CREDENTIAL_PERMISSIONS.put("edit:template", "templateEdit");
        CREDENTIAL_PERMISSIONS.put("delete:template", "templateDelete");
        CREDENTIAL_PERMISSIONS.put(PermissionManager.Permissions.Secure.toString(), "publisherAccessAllowed");
        CREDENTIAL_PERMISSIONS.put(PermissionManager.getLunaAdministrator(), "lunaAdministrator");

        ROLE_PERMISSIONS.put("read:entity", "editorEntityRead");
        ROLE_PERMISSIONS.put("create:entity", "editorEntityCreate");
        ROLE_PERMISSIONS.put("edit:entity", "editorEntityEdit");
        ROLE_PERMISSIONS.put("delete:entity", "editorEntityDelete");
        ROLE_PERMISSIONS.put("commit:entity", "editorEntityCommit");
        ROLE_PERMISSIONS.put("enable:entity", "editorEntityEnable");
        ROLE_PERMISSIONS.put("export:entity", "editorEntityExport");
        ROLE_PERMISSIONS.put("view:media", "editorMediaView");
        ROLE_PERMISSIONS.put("create:media", "editorMediaCreate");
        ROLE_PERMISSIONS.put("edit:media", "editorMediaEdit");
        ROLE_PERMISSIONS.put("delete:media", "editorMediaDelete");
        ROLE_PERMISSIONS.put("commit:media", "editorMediaCommit");
        ROLE_PERMISSIONS.put("enable:media", "editorMediaEnable");
        ROLE_PERMISSIONS.put("read:authority", "editorAuthorityRead");
        ROLE_PERMISSIONS.put("create:authority", "editorAuthorityCreate");
        ROLE_PERMISSIONS.put("edit:authority", "editorAuthorityEdit");
        ROLE_PERMISSIONS.put("delete:authority", "editorAuthorityDelete");
        ROLE_PERMISSIONS.put("read:source", "editorSourceRead");
        ROLE_PERMISSIONS.put("create:source", "editorSourceCreate");
        ROLE_PERMISSIONS.put("edit:source", "editorSourceEdit");
        ROLE_PERMISSIONS.put("delete:source", "editorSourceDelete");
        ROLE_PERMISSIONS.put("edit:collection", "editCollection");
        ROLE_PERMISSIONS.put("annotate:collection", "collectionLevelAnnotations");
        ROLE_PERMISSIONS.put(PermissionManager.getLibraryEditorJp2kExport(), "editorJp2kExport");
        ROLE_PERMISSIONS.put(PermissionManager.getLibraryEditorSourceExport(), "editorSourceExport");
    }

    /**
     * Sorts in place, so the list must be modifiable. The comparison ignores case, and collections
     * with a null name come first.
     */
    public static void sortMediaCollectionByName(List<MediaCollection> mediaCollections) {
        mediaCollections.sort(Comparator.comparing(MediaCollection::getCollectionName,
                Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));
    }

    /**
     * Builds one row for each credential permission whose property is true. The row is named after
     * the credential and is never flagged as default.
     */
    public static List<RolePermission> constructCredentialPermissionList(CredentialProperties cp) {
        List<RolePermission> list = new ArrayList<RolePermission>();
        BeanWrapper bw = PropertyAccessorFactory.forBeanPropertyAccess(cp);
        for (Map.Entry<String, String> e : CREDENTIAL_PERMISSIONS.entrySet()) {
            // Each mapped property must read as a non-null Boolean, because a null would throw on
            // unboxing.
            if ((Boolean) bw.getPropertyValue(e.getValue())) {
                list.add(new RolePermission(cp.getCredentialName(), e.getKey(), false));
            }
        }
        return list;
    }

    /**
     * Only ever sets a property to true and never clears one, so the caller starts from cleared
     * properties and folds all of a credential's rows into it. Permissions that are not in the
     * table are ignored.
     */
    public static CredentialProperties credentialPermissionParser(CredentialProperties cp, RolePermission rp) {
        String property = CREDENTIAL_PERMISSIONS.get(rp.getPermission());
        if (property != null) {
            PropertyAccessorFactory.forBeanPropertyAccess(cp).setPropertyValue(property, true);
        }
        // Returns the same object that was passed in, so calls can be chained.
        return cp;
    }

    /** Fills collection id and role of each "collectionId:role" name. */
    public static void setPropertiesInCredentialRole(List<CredentialRole> credentialRoles) {
        for (CredentialRole cr : credentialRoles) {
            // The RoleProperties built here only splits the role name and is thrown away
            // afterwards.
            RoleProperties named = new RoleProperties(cr.getRoleName());
            cr.setCollectionId(named.getCollectionId());
            cr.setRole(named.getRole());
        }
    }

    /** Adds one role permission (its role name, default flag and setting) to rprops. */
    public static void permissionParser(RoleProperties rprops, RolePermission rp) {
        RoleProperties named = new RoleProperties(rp.getRoleName());
        // Every permission of a role overwrites the same name, collection id and role, so the last
        // permission wins. They agree whenever all permissions come from one role.
        rprops.setRoleName(rp.getRoleName());
        rprops.setCollectionId(named.getCollectionId());
        rprops.setRole(named.getRole());
        // The default flag is OR-ed: once any permission of the role is a default one, the flag
        // stays true.
        rprops.setDefaultRole(rprops.isDefaultRole() || rp.isDefaultRole());

        String permission = rp.getPermission();
        // The split is at the last colon, because the collection id is the final segment. For
        // example, "create:entity:12" gives the key "create:entity", which sets
        // editorEntityCreate.
        int colon = permission.lastIndexOf(':');
        if (colon < 0) {
            // A permission with no colon, such as a credential-wide "Secure", only sets the role
            // fields above.
            return;
        }
        String key = permission.substring(0, colon);
        try {
            // The resolution prefixes are checked before the table. For example, "maxviewres_6:12"
            // gives the key "maxviewres_6", so the maximum viewable resolution is 6. A key like
            // "maxviewres_x" fails parsing and is skipped.
            if (key.startsWith(MAX_EXPORT_RES)) {
                rprops.setMaxExportResolution(Integer.parseInt(key.substring(MAX_EXPORT_RES.length())));
            } else if (key.startsWith(MAX_VIEW_RES)) {
                rprops.setMaxViewableResolution(Integer.parseInt(key.substring(MAX_VIEW_RES.length())));
            } else if (ROLE_PERMISSIONS.containsKey(key)) {
                // Credential-wide texts that contain a colon, such as "edit:template", give the
                // key "edit". That key is not in the table, so they are ignored here.
                PropertyAccessorFactory.forBeanPropertyAccess(rprops).setPropertyValue(ROLE_PERMISSIONS.get(key), true);
            }
        } catch (NumberFormatException e) {
            // not a permission of this format: ignored
        }
    }

    public static List<RolePermission> constructRolePermissionList(RoleProperties rprops) {
        List<RolePermission> list = new ArrayList<RolePermission>();
        // This is the inverse of permissionParser: every row gets the suffix ":" plus the
        // collection id, and the role's default flag.
        String suffix = ":" + rprops.getCollectionId();
        BeanWrapper bw = PropertyAccessorFactory.forBeanPropertyAccess(rprops);
        for (Map.Entry<String, String> e : ROLE_PERMISSIONS.entrySet()) {
            if ((Boolean) bw.getPropertyValue(e.getValue())) {
                list.add(new RolePermission(rprops.getRoleName(), e.getKey() + suffix, rprops.isDefaultRole()));
            }
        }
        // An export resolution below zero writes no row at all. The view resolution is always
        // written.
        if (rprops.getMaxExportResolution() >= 0) {
            list.add(new RolePermission(rprops.getRoleName(), MAX_EXPORT_RES + rprops.getMaxExportResolution() + suffix,
                    rprops.isDefaultRole()));
        }
        // For example, a role with no flags set, a view resolution of 0 and a negative export
        // resolution gives only "maxviewres_0:" followed by its collection id.
        list.add(new RolePermission(rprops.getRoleName(), MAX_VIEW_RES + rprops.getMaxViewableResolution() + suffix,
                rprops.isDefaultRole()));
        return list;
    }

    public static LinkedHashMap<Integer, String> constructUserNameMap(List<User> users) {
        LinkedHashMap<Integer, String> map = new LinkedHashMap<Integer, String>();
        for (User u : users) {
            // If an id appears twice, the later username replaces the earlier one but keeps the
            // first one's position.
            map.put(u.getId(), u.getUsername());
        }
        return map;
    }

    /** One RoleProperties per role name, in the order the permissions come, named after its collection. */
    public static List<RoleProperties> constructRolePropertiesList(List<RolePermission> rolePermissions,
            List<MediaCollection> mediaCollections) {
        Map<String, RoleProperties> byRole = new LinkedHashMap<String, RoleProperties>();
        for (RolePermission rp : rolePermissions) {
            // The RoleProperties for a role is created from the role name the first time that role
            // appears, so roles keep the order of their first permission.
            RoleProperties rprops = byRole.computeIfAbsent(rp.getRoleName(), RoleProperties::new);
            permissionParser(rprops, rp);
        }
        for (RoleProperties rprops : byRole.values()) {
            // The id "DEFAULT~0~0" gets a fixed label, and a collection with the same id would
            // still replace that label below.
            if ("DEFAULT~0~0".equals(rprops.getCollectionId())) {
                rprops.setCollectionName("Independent Media Items");
            }
            // Every collection is checked for every role. If several collections match, the last
            // one's name is kept, and a role with no match keeps whatever name it already had.
            for (MediaCollection mc : mediaCollections) {
                if (mc.getId().equals(rprops.getCollectionId())) {
                    rprops.setCollectionName(mc.getCollectionName());
                }
            }
        }
        return new ArrayList<RoleProperties>(byRole.values());
    }
}
