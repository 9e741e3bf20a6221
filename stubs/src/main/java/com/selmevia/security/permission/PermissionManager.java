// Stand-in for the maker's security library: the names of the permissions and roles the apps check.
package com.selmevia.security.permission;

public class PermissionManager {

    /** Permission names used as they are (toString() is the name). */
    public enum Permissions {
        Secure, maxexportres_
    }

    public static String getLunaAdministrator() {
        return "LUNA_Administrator";
    }

    public static String getRoleSuperAdmin() {
        return "SuperAdmin";
    }

    public static String getLunaUploader() {
        return "LUNA_Uploader";
    }

    public static String getLunaTemplateManager() {
        return "LUNA_TemplateManager";
    }

    /** Checked with ":" + collection id appended. */
    public static String getLibraryEditorJp2kExport() {
        return "LibraryEditor_Jp2kExport";
    }

    /** Checked with ":" + collection id appended. */
    public static String getLibraryEditorSourceExport() {
        return "LibraryEditor_SourceExport";
    }
}
