/*
 * Serves the role-permission admin pages and endpoints: it lists roles as editable form rows,
 * saves or deletes one role, seeds a new collection with a preset set of roles, and purges every
 * role tied to a collection. Roles are exchanged as RoleProperties objects, which WebAdminUtils
 * converts to and from RolePermission rows. Role names follow the pattern collection id, colon,
 * role. Each write path then keeps the credential-role and credential-collection-map records in
 * step and clears the cached authorization data, so permission changes take effect without waiting
 * for the cache to expire.
 */
package com.talrabex.webadmin.control;

import com.talrabex.webadmin.domain.Credential;
import com.talrabex.webadmin.domain.CredentialCollectionMap;
import com.talrabex.webadmin.domain.CredentialRole;
import com.talrabex.webadmin.domain.FormFieldProperties;
import com.talrabex.webadmin.domain.MediaCollection;
import com.talrabex.webadmin.domain.RolePermission;
import com.talrabex.webadmin.domain.RoleProperties;
import com.talrabex.webadmin.domain.User;
import com.talrabex.webadmin.service.CredentialCollectionMapService;
import com.talrabex.webadmin.service.CredentialRoleService;
import com.talrabex.webadmin.service.CredentialService;
import com.talrabex.webadmin.service.MediaCollectionService;
import com.talrabex.webadmin.service.RolePermissionService;
import com.talrabex.webadmin.service.UserService;
import com.talrabex.webadmin.util.LunaSecurityUtils;
import com.talrabex.webadmin.util.WebAdminUtils;
import com.talrabex.webadmin.view.JsonView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * Implements MessageSourceAware, so the container calls setMessageSource before requests arrive;
 * every label built in getFormProperties depends on it.
 */
@Controller
public class RolePropertiesController implements MessageSourceAware {
	
	/**
	 * The services are filled by the autowired setters below and stay null until injection has
	 * run.
	 */
	private CredentialService credentialService = null;
	private MediaCollectionService mediaCollectionService = null;
	private RolePermissionService rolePermissionService = null;
	private CredentialRoleService credentialRoleService = null;
	private CredentialCollectionMapService credentialCollectionMapService = null;
	private UserService userService = null;
	
	private MessageSource messageSource;

	/**
	 * Parses the XML collection description posted to the profile-creation endpoints.
	 */
	private Jaxb2Marshaller jaxb2Marshaller = null;
	
	/**
	 * Template roles for a newly created collection, keyed by name. createProfiles overwrites
	 * their collection id, collection name and role name on every call, so these shared objects
	 * hold whatever the last call wrote.
	 */
	private final Map<String, RoleProperties> defaultProfiles;
	/**
	 * Same shape as defaultProfiles; used by the restricted creation endpoint instead.
	 */
	private final Map<String, RoleProperties> restrictedProfiles;

	/**
	 * Used both as the default of the pgs request parameter and as the maxPageSize model value.
	 */
	private static final int RESULT_SIZE = 10000;
	
	private static final Logger logger = LoggerFactory.getLogger(RolePropertiesController.class);

	/**
	 * Both profile maps come from beans chosen by qualifier. The constructor neither copies nor
	 * checks them, and a null map only fails later inside createProfiles.
	 */
	public RolePropertiesController(@Qualifier("defaultProfiles") Map<String, RoleProperties> defaultProfiles, @Qualifier("restrictedProfiles") Map<String, RoleProperties> restrictedProfiles) {
		this.defaultProfiles = defaultProfiles;
		this.restrictedProfiles = restrictedProfiles;
	}
	
	/**
	 * Builds the role list page from three full service listings. It turns each stored permission
	 * set into a RoleProperties row and adds the form definition.
	 */
	@RequestMapping(value="/roleproperties", method=RequestMethod.GET)
	public ModelAndView listRolePermissions(@RequestParam(value="os", required=false, defaultValue="0") int offset, @RequestParam(value="pgs", required=false, defaultValue= "" + RESULT_SIZE) int pageSize) {
		ModelAndView mv = new ModelAndView("roleProperties");
		
		logger.info("listRolePermissions");

		// The credential and collection lists feed the page's selection controls alongside the
		// role rows.
		List<Credential> credentials = credentialService.listCredentials();
		List<MediaCollection> mcs = mediaCollectionService.listMediaCollections();
		List<RolePermission> rolePermissions = rolePermissionService.listRolePermissions();
		List<RoleProperties> roleProperties = WebAdminUtils.constructRolePropertiesList(rolePermissions, mcs);
		
		// An explicit Iterator is used because rows are removed while looping; removing through a
		// for-each loop would throw ConcurrentModificationException.
		Iterator<RoleProperties> i = roleProperties.iterator();
		while (i.hasNext()) {
			RoleProperties rp = i.next();
			
            // set ADD/EDIT Combined values
        	if(rp.isEditorEntityCreate() && rp.isEditorEntityEdit()) {
        		// The form shows create and edit as one checkbox, so it is ticked only when both
        		// underlying flags are true. With create true and edit false it stays unticked.
        		// The flag is only ever set here, never cleared.
        		rp.setEditorEntityAddEditCombined(true);
        	}
        	if(rp.isEditorMediaCreate() && rp.isEditorMediaEdit()) {
        		rp.setEditorMediaAddEditCombined(true);
        	}
        	if(rp.isEditorAuthorityCreate() && rp.isEditorAuthorityEdit()) {
        		rp.setEditorAuthorityAddEditCombined(true);
        	}
        	if(rp.isEditorSourceCreate() && rp.isEditorSourceEdit()) {
        		rp.setEditorSourceAddEditCombined(true);
        	}
			
			// Drops rows whose role name has no colon, since only collection-scoped names are
			// listed. For example, "C1:EDITOR" is kept and "ADMIN" is removed. A null role name
			// also has no colon, so that row is removed too.
			if (!StringUtils.contains(rp.getRoleName(), ":")) {
				i.remove();
			}
		}
		
		// The offset from the os parameter is passed through to the view unchanged. The page size
		// offered is always RESULT_SIZE.
		mv.addObject("offset", offset);
		mv.addObject("maxPageSize", RESULT_SIZE);
		mv.addObject("credentialList", credentials);
		mv.addObject("mediaCollectionList", mcs);
		mv.addObject("rolePropertiesList", roleProperties);
    	// The form definition is rebuilt on every request, so labels and the collection choices
    	// reflect the current message source and collections.
    	mv.addObject("formFields", this.getFormProperties());

		return mv;
	}

    /**
     * Builds the ordered field list that the view renders as the role editor. The array order is
     * the on-screen order, and rowClassName values group rows into sections.
     */
    private FormFieldProperties[] getFormProperties() {
		// Insertion order is kept, so the select lists values from 8 down to 0, then "-1" shown as
		// "none". Only the export list has that extra option.
		LinkedHashMap<String, String> expResList = new LinkedHashMap<String, String>();
		expResList.put("8", "8");
		expResList.put("7", "7");
		expResList.put("6", "6");
		expResList.put("5", "5");
		expResList.put("4", "4");
		expResList.put("3", "3");
		expResList.put("2", "2");
		expResList.put("1", "1");
		expResList.put("0", "0");
		expResList.put("-1", "none");
		
		LinkedHashMap<String, String> viewResList = new LinkedHashMap<String, String>();
		viewResList.put("8", "8");
		viewResList.put("7", "7");
		viewResList.put("6", "6");
		viewResList.put("5", "5");
		viewResList.put("4", "4");
		viewResList.put("3", "3");
		viewResList.put("2", "2");
		viewResList.put("1", "1");
		viewResList.put("0", "0");
		
		// Queries collections again, separately from listRolePermissions, so this method can also
		// work on its own.
		List<MediaCollection> mcs = mediaCollectionService.listMediaCollections();
		LinkedHashMap<String, String> collectionList = new LinkedHashMap<String, String>();
		// A null listing still leaves the select with one choice, the independent-media entry
		// added below.
		if(mcs != null) {
			for(MediaCollection mc : mcs) {
				collectionList.put(mc.getId(), mc.getCollectionName());
			}
		}
		// Added last so it appears at the bottom of the select. addRoleProperties checks for this
		// exact key to strip record and authority permissions.
		collectionList.put("DEFAULT~0~0", "Independent Media Items");
		
		// These sub-arrays are wrapped below in fields of type "array", which groups each trio of
		// checkboxes under a single row.
		FormFieldProperties[] mediaSettings = {
			new FormFieldProperties("editorMediaView","editorMediaView",messageSource.getMessage("form.field.roleProperties.editorMediaView", null, Locale.getDefault()),"checkbox","true"),
			new FormFieldProperties("editorMediaAddEditCombined","editorMediaAddEditCombined",messageSource.getMessage("form.field.roleProperties.editorMediaAddEditCombined", null, Locale.getDefault()),"checkbox","true"),
			new FormFieldProperties("editorMediaDelete","editorMediaDelete",messageSource.getMessage("form.field.roleProperties.editorMediaDelete", null, Locale.getDefault()),"checkbox","true")
		};
		
		FormFieldProperties[] entitySettings = {
			new FormFieldProperties("editorEntityRead","editorEntityRead",messageSource.getMessage("form.field.roleProperties.editorEntityRead", null, Locale.getDefault()),"checkbox","true"),
			new FormFieldProperties("editorEntityAddEditCombined","editorEntityAddEditCombined",messageSource.getMessage("form.field.roleProperties.editorEntityAddEditCombined", null, Locale.getDefault()),"checkbox","true"),
			new FormFieldProperties("editorEntityDelete","editorEntityDelete",messageSource.getMessage("form.field.roleProperties.editorEntityDelete", null, Locale.getDefault()),"checkbox","true")
		};
		
		FormFieldProperties[] authoritySettings = {
			new FormFieldProperties("editorAuthorityRead","editorAuthorityRead",messageSource.getMessage("form.field.roleProperties.editorAuthorityRead", null, Locale.getDefault()),"checkbox","true"),
			new FormFieldProperties("editorAuthorityAddEditCombined","editorAuthorityAddEditCombined",messageSource.getMessage("form.field.roleProperties.editorAuthorityAddEditCombined", null, Locale.getDefault()),"checkbox","true"),
			new FormFieldProperties("editorAuthorityDelete","editorAuthorityDelete",messageSource.getMessage("form.field.roleProperties.editorAuthorityDelete", null, Locale.getDefault()),"checkbox","true")
		};
		
		FormFieldProperties[] srcSupplSettings = {
			new FormFieldProperties("editorSourceRead","editorSourceRead",messageSource.getMessage("form.field.roleProperties.editorSourceRead", null, Locale.getDefault()),"checkbox","true"),
			new FormFieldProperties("editorSourceAddEditCombined","editorSourceAddEditCombined",messageSource.getMessage("form.field.roleProperties.editorSourceAddEditCombined", null, Locale.getDefault()),"checkbox","true"),
			new FormFieldProperties("editorSourceDelete","editorSourceDelete",messageSource.getMessage("form.field.roleProperties.editorSourceDelete", null, Locale.getDefault()),"checkbox","true")
		};
		
		// Labels are resolved with the server's default locale, not the request's. A missing key
		// makes getMessage throw NoSuchMessageException because no default text is given.
		FormFieldProperties exportFfp = new FormFieldProperties("maxExportResolution","maxExportResolution",messageSource.getMessage("form.field.roleProperties.maxExportResolution", null, Locale.getDefault()),"select","true",expResList);
		exportFfp.setTitle(messageSource.getMessage("form.field.roleProperties.maxExportResolution.title", null, Locale.getDefault()));

		// Header and subheader rows have an empty first argument, unlike the input fields, which
		// repeat their field name there.
		FormFieldProperties lunaLibrarySettingsFfp = new FormFieldProperties("","lunaLibrarySettings",messageSource.getMessage("form.field.roleProperties.lunaLibrarySettings", null, Locale.getDefault()),"formHeader","false");
		lunaLibrarySettingsFfp.setRowClassName("lunaLibrarySettingsGroup");
		FormFieldProperties recordSettingsFfp = new FormFieldProperties("","recordSettings",messageSource.getMessage("form.field.roleProperties.recordSettings", null, Locale.getDefault()),"subHeader","false");
		FormFieldProperties editorEntitySettingsFfp = new FormFieldProperties("editorEntitySettings","editorEntitySettings","", "array", "true", null, entitySettings);	
		FormFieldProperties editorEntityCommitFfp = new FormFieldProperties("editorEntityCommit","editorEntityCommit",messageSource.getMessage("form.field.roleProperties.editorEntityCommit", null, Locale.getDefault()),"checkbox","false");
		FormFieldProperties editorEntityEnableFfp = new FormFieldProperties("editorEntityEnable","editorEntityEnable",messageSource.getMessage("form.field.roleProperties.editorEntityEnable", null, Locale.getDefault()),"checkbox","true");
		FormFieldProperties editorEntityExportFfp = new FormFieldProperties("editorEntityExport","editorEntityExport",messageSource.getMessage("form.field.roleProperties.editorEntityExport", null, Locale.getDefault()),"checkbox","true");
		// Rows that share a rowClassName form one section, so a new field for a section needs the
		// same class name to show up in it.
		recordSettingsFfp.setRowClassName("recordSettingsGroup");
		editorEntitySettingsFfp.setRowClassName("recordSettingsGroup");
		editorEntityCommitFfp.setRowClassName("recordSettingsGroup");
		editorEntityEnableFfp.setRowClassName("recordSettingsGroup");
		editorEntityExportFfp.setRowClassName("recordSettingsGroup");
		FormFieldProperties mediaSettingsFfp = new FormFieldProperties("", "mediaItemSettings", messageSource.getMessage("form.field.roleProperties.mediaItemSettings", null, Locale.getDefault()), "subHeader", "false");
		FormFieldProperties editorMediaSettingsFfp = new FormFieldProperties("editorMediaSettings", "editorMediaSettings", "", "array", "true", null, mediaSettings);		
		FormFieldProperties editorMediaEnableFfp = new FormFieldProperties("editorMediaEnable", "editorMediaEnable", messageSource.getMessage("form.field.roleProperties.editorMediaEnable", null, Locale.getDefault()), "checkbox", "true");
		FormFieldProperties editorMediaCommitFfp = new FormFieldProperties("editorMediaCommit", "editorMediaCommit", messageSource.getMessage("form.field.roleProperties.editorMediaCommit", null, Locale.getDefault()), "checkbox", "false");
		mediaSettingsFfp.setRowClassName("mediaSettingsGroup");
		editorMediaSettingsFfp.setRowClassName("mediaSettingsGroup");
		editorMediaEnableFfp.setRowClassName("mediaSettingsGroup");
		editorMediaCommitFfp.setRowClassName("mediaSettingsGroup");
		
		FormFieldProperties authoritySettingsFfp = new FormFieldProperties("","authoritySettings",messageSource.getMessage("form.field.roleProperties.authoritySettings", null, Locale.getDefault()),"subHeader","false");
		FormFieldProperties editorAuthoritySettingsFfp = new FormFieldProperties("editorAuthoritySettings", "editorAuthoritySettings", "", "array", "true", null, authoritySettings);		
		authoritySettingsFfp.setRowClassName("authoritySettingsGroup");
		editorAuthoritySettingsFfp.setRowClassName("authoritySettingsGroup");	

		// Uses a message key from the credential form for its label, so that key must exist in the
		// message source too.
		FormFieldProperties collectionIdFfp = new FormFieldProperties("collectionId","collectionId",messageSource.getMessage("form.field.credential.crCollectionSelection", null, Locale.getDefault()),"select","false",collectionList);		
		FormFieldProperties roleFfp = new FormFieldProperties("role","role",messageSource.getMessage("form.field.roleProperties.role", null, Locale.getDefault()),"text","false");		
		collectionIdFfp.setRowClassName("collectionRoleGroup");
		roleFfp.setRowClassName("collectionRoleGroup");
		
		FormFieldProperties collectionManagerFfp = new FormFieldProperties("", "collectionManagerSettings", messageSource.getMessage("form.field.roleProperties.collectionManagerSettings", null, Locale.getDefault()), "formHeader", "false");
		FormFieldProperties editColFfp = new FormFieldProperties("editCollection", "editCollection", messageSource.getMessage("form.field.roleProperties.editCollection", null, Locale.getDefault()), "checkbox", "false");
		collectionManagerFfp.setRowClassName("collectionManagerGroup");
		editColFfp.setRowClassName("collectionManagerGroup");		

		FormFieldProperties srcSupplSettingsFfp = new FormFieldProperties("srcSupplSettings","srcSupplSettings",messageSource.getMessage("form.field.roleProperties.srcSupplSettings", null, Locale.getDefault()),"formHeader","false");
		FormFieldProperties editorSrcSupplSettingsFfp = new FormFieldProperties("editorSrcSupplSettings","editorSrcSupplSettings","","array","true",null,srcSupplSettings);		
		
		// Reordering entries here reorders the form. The headers rely on the fields that follow
		// them, so each field must stay after its section header.
		FormFieldProperties ffp[] = {
			collectionIdFfp,
			roleFfp,
			new FormFieldProperties("","lunaLibraryViewerSettings",messageSource.getMessage("form.field.roleProperties.lunaLibraryViewerSettings", null, Locale.getDefault()),"formHeader","false"),
			exportFfp,
			new FormFieldProperties("","lunaLibraryExportSettings",messageSource.getMessage("form.field.roleProperties.lunaLibraryExportSettings", null, Locale.getDefault()),"formHeader","false"),
			new FormFieldProperties("editorJp2kExport","editorJp2kExport",messageSource.getMessage("form.field.roleProperties.exportJp2k", null, Locale.getDefault()),"checkbox","true"),
			new FormFieldProperties("editorSourceExport","editorSourceExport",messageSource.getMessage("form.field.roleProperties.exportSource", null, Locale.getDefault()),"checkbox","true"),
			collectionManagerFfp,
			editColFfp,
			new FormFieldProperties("","lunaViewerSettings",messageSource.getMessage("form.field.roleProperties.lunaViewerSettings", null, Locale.getDefault()),"formHeader","false"),
			new FormFieldProperties("collectionLevelAnnotations","collectionLevelAnnotations",messageSource.getMessage("form.field.roleProperties.collectionLevelAnnotations", null, Locale.getDefault()),"checkbox","true"),
			new FormFieldProperties("maxViewableResolution","maxViewableResolution",messageSource.getMessage("form.field.roleProperties.maxViewableResolution", null, Locale.getDefault()),"select","true",viewResList),
			lunaLibrarySettingsFfp,
			recordSettingsFfp,
			editorEntitySettingsFfp,
			editorEntityCommitFfp,
			editorEntityEnableFfp,
			editorEntityExportFfp,
			mediaSettingsFfp,
			editorMediaSettingsFfp,
			editorMediaEnableFfp,
			editorMediaCommitFfp,
			authoritySettingsFfp,
			editorAuthoritySettingsFfp,
			srcSupplSettingsFfp,
			editorSrcSupplSettingsFfp,
			new FormFieldProperties("roleName", "roleName", messageSource.getMessage("form.field.roleProperties.roleName", null, Locale.getDefault()), "hidden", "false")
		};
		// A new array is returned on each call, so callers never share field objects.
		return ffp;
    }
	
	/**
	 * Creates the preset roles for a newly announced collection from a multipart POST. The
	 * collection arrives as XML in the mediaCollection parameter, and the requesting user arrives
	 * in username. The method is synchronized because it writes collection data into the shared
	 * profile objects before persisting them, and two concurrent calls would otherwise mix their
	 * values.
	 */
	@SuppressWarnings("unchecked")
	private synchronized ResponseEntity<Object> createProfiles(HttpServletRequest request, HttpServletResponse response, Map<String, RoleProperties> profiles) {
		HttpHeaders responseHeaders = new HttpHeaders();
		ResponseEntity<Object> responseEntity = null;
		
		// The cast requires a multipart request. It sits outside the try block, so a non-multipart
		// request raises ClassCastException instead of producing the failed status.
		MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
		Map<String, String[]> paramMap = multipartRequest.getParameterMap();
		// Only the first value of each parameter is used. A missing parameter makes get return
		// null and fails before the try block.
		String sUsername = paramMap.get("username")[0];
		String sMediaCollection = paramMap.get("mediaCollection")[0];
		Source source = new StreamSource(new StringReader(sMediaCollection));
		
		com.selmevia.insight.core.domain.MediaCollection mediaCollection = null; 
		// A user who is not found is allowed. It only means the ADMIN role is not assigned to
		// anyone.
		User user = userService.getUser(sUsername);
		
		try {
			// The unmarshalled object comes from a separate domain package, not the webadmin
			// MediaCollection imported above.
			mediaCollection = (com.selmevia.insight.core.domain.MediaCollection) jaxb2Marshaller.unmarshal(source);
			
			String lcid = mediaCollection.getId();
			//TODO: Should check media collection exists, or trust schema validation...

			//Check for entries in RolePermission matching this Collection...
			List<RolePermission> rolePermissions = rolePermissionService.getRolePermissionsByCollectionId(lcid);
			// Any existing permission row for this collection counts as already set up. The call
			// then reports created without writing anything, which makes repeated announcements
			// harmless.
			if(rolePermissions != null && rolePermissions.size() > 0) {
				responseHeaders.set("LunaStatus", "created");
				responseEntity = new ResponseEntity<Object>("", responseHeaders, HttpStatus.CREATED);
			} else {
				// Thrown on purpose so the catch below reports the failed status instead of
				// writing partial data.
				if(profiles == null || mediaCollection == null || mediaCollection.getCollectionId() == null) {
					throw new NullPointerException("Media Collection or Default Profiles is null.");
				}
				
	        	Iterator<Map.Entry<String, RoleProperties>> entries = profiles.entrySet().iterator();
	        	while (entries.hasNext()) {
	        		Map.Entry<String, RoleProperties> entry = entries.next();
	        		RoleProperties rp = entry.getValue();
	        		
	        		rp.setCollectionId(mediaCollection.getId());
					rp.setCollectionName(mediaCollection.getCollectionName());
					// For example, collection id "C1" and role "EDITOR" give the stored name
					// "C1:EDITOR", the colon form that the listing page keeps.
					rp.setRoleName(lcid + ":" + rp.getRole());

					logger.info("Adding role: " + rp.getRoleName());
			
					// If it is the "DEFAULT" role, we need to make sure we update any previous default roles in the collection...
					if(rp.isDefaultRole()) {
						// Runs before the new permissions are added, so the previous default role
						// in the collection is updated first and the new one is not touched by
						// that update.
						rolePermissionService.updateDefaultRoleByCollectionId(rp.getCollectionId());
					}
					rolePermissionService.addAllRolePermissions(WebAdminUtils.constructRolePermissionList(rp));
					// Matching is case-insensitive, so "admin" and "Admin" profiles are also
					// assigned to the requesting user's credential.
					if (rp.getRole().equalsIgnoreCase("ADMIN") && user != null) {
						assignRoleToCredential(user.getCredentialsId(), lcid, rp);
					}
	        	}
	        	
	        	// Both the already-present path and this path send the same created status, so a
	        	// caller cannot tell them apart.
	        	responseHeaders.set("LunaStatus", "created");
				responseEntity = new ResponseEntity<Object>("", responseHeaders, HttpStatus.CREATED);
	        	
			}
		} catch (Exception e) {
			// Any exception thrown inside the try block ends up here. The caller gets the failed
			// status header with HTTP 420 METHOD_FAILURE. Rows written before the exception are
			// not removed by this method.
			responseHeaders.set("LunaStatus", "failed");
			responseEntity = new ResponseEntity<Object>("", responseHeaders, HttpStatus.METHOD_FAILURE);
			e.printStackTrace();
		}
		
		return responseEntity;
	}
	
	/**
	 * Seeds a new collection with the default profile set.
	 */
	@RequestMapping(value="/default/roleproperties", method=RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> createDefaultRoleProperties(HttpServletRequest request, HttpServletResponse response) {
		return createProfiles(request, response, this.defaultProfiles);
	}

	/**
	 * Seeds a new collection with the restricted profile set.
	 */
	@RequestMapping(value="/restricted/roleproperties", method=RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> createRestrictedRoleProperties(HttpServletRequest request, HttpServletResponse response) {
		return createProfiles(request, response, this.restrictedProfiles);
	}
	
	/**
	 * Saves one role from the editor form by replacing its permission rows as a whole. It then
	 * refreshes the collection maps of every credential holding the role.
	 */
	@RequestMapping(value="/roleproperties", method=RequestMethod.POST)
	public ModelAndView addRoleProperties(@Valid @ModelAttribute("roleProperties") RoleProperties roleProperties, BindingResult result) {
		// Only field errors are listed as "field message". Object-level errors are skipped, so a
		// failure with only global errors shows an empty list.
		if (result.hasErrors()) {
			ModelAndView mv = new ModelAndView("error");
			List<String> errorMsgs = new ArrayList<String>();
			for (ObjectError oe : result.getAllErrors()) {
				if (oe instanceof FieldError) {
					errorMsgs.add(((FieldError)oe).getField() + " " + ((FieldError)oe).getDefaultMessage());
				}
			}
			mv.addObject("errorMsgs", errorMsgs);
			mv.addObject("returnUrl", "/webadmin/roleproperties");
			return mv;
        }

		// set ADD/EDIT Combined values
    	if(roleProperties.isEditorEntityAddEditCombined()) {
    		// This reverses the split done when listing: a ticked combined box sets both create
    		// and edit. An unticked box leaves both flags as the form bound them.
    		roleProperties.setEditorEntityCreate(true);
    		roleProperties.setEditorEntityEdit(true);
    	}
    	if(roleProperties.isEditorMediaAddEditCombined()) {
    		roleProperties.setEditorMediaCreate(true);
    		roleProperties.setEditorMediaEdit(true);
    	}
    	if(roleProperties.isEditorAuthorityAddEditCombined()) {
    		roleProperties.setEditorAuthorityCreate(true);
    		roleProperties.setEditorAuthorityEdit(true);
    	}
    	if(roleProperties.isEditorSourceAddEditCombined()) {
    		roleProperties.setEditorSourceCreate(true);
    		roleProperties.setEditorSourceEdit(true);
    	}

        if(StringUtils.isEmpty(roleProperties.getRoleName())) {
        	// Covers new roles, where the hidden roleName field is empty. For example, collection
        	// "C1" and role "VIEWER" become "C1:VIEWER".
        	roleProperties.setRoleName(roleProperties.getCollectionId() + ":" + roleProperties.getRole());	
        }
		
    	// Independent media items ("DEFAULT~0~0" from the html) get no record or authority permissions
    	if(roleProperties.getCollectionId().equals("DEFAULT~0~0")) {
    		// Runs after the combined flags are expanded, so a ticked combined box cannot bring
    		// back record or authority rights for independent media. Media and source flags are
    		// left as submitted.
    		roleProperties.setEditorEntityCreate(false);
    		roleProperties.setEditorEntityDelete(false);
    		roleProperties.setEditorEntityEdit(false);
    		roleProperties.setEditorEntityEnable(false);
    		roleProperties.setEditorEntityExport(false);
    		roleProperties.setEditorEntityRead(false);
    		
    		roleProperties.setEditorAuthorityCreate(false);
    		roleProperties.setEditorAuthorityDelete(false);
    		roleProperties.setEditorAuthorityEdit(false);
    		roleProperties.setEditorAuthorityRead(false);
    	}

		// delete existing role then add permissions again
		rolePermissionService.deleteRolePermissionByRoleName(roleProperties.getRoleName());

		// If this is the "DEFAULT" role, we need to make sure we update any previous default roles in the collection...
		if(roleProperties.isDefaultRole()) {
			// The update runs between the delete and the add, so it only affects roles still
			// stored for the collection.
			rolePermissionService.updateDefaultRoleByCollectionId(roleProperties.getCollectionId());
		}
		
		// All flags are final at this point, because the permission rows are built from them now.
		rolePermissionService.addAllRolePermissions(WebAdminUtils.constructRolePermissionList(roleProperties));

		// update the collection maps of the credentials holding this role
    	List<CredentialRole> crs = credentialRoleService.getCredentialRolesByRoleName(roleProperties.getRoleName());
    	// Each holder's map is rebuilt with the holder's own credential id and collection id,
    	// together with the new role settings.
    	if(crs != null) {
	    	for(CredentialRole cr : crs) {
	    		credentialCollectionMapService.updateCredentialCollectionMap(cr.getCredentialsId(), cr.getCollectionId(), roleProperties);
	    	}
    	}
		
		// A failure to clear the cache is only logged. The save still counts, but holders may keep
		// their old rights until the cache expires.
		try {
			LunaSecurityUtils.clearAllCachedAuthorizationInfo();
		} catch (Exception e) {
			logger.debug("Error in clearing security cache!");
			e.printStackTrace();
		}

		// Redirects after the POST, so reloading the list page does not submit the form again.
		return new ModelAndView("redirect:/roleproperties");
	}
	
	// Deletes the role and its assignments to credentials
	@RequestMapping(value="/roleproperties", method=RequestMethod.DELETE)
	public Object deleteRoleProperties(@ModelAttribute("roleProperties") RoleProperties roleProperties, HttpServletRequest request, HttpServletResponse response) {
		// Removes the credential assignments first, then the permission rows, both matched by the
		// bound roleName. The response body is an empty JSON render.
		logger.info("deleteRoleProperties");
		
		credentialRoleService.deleteCredentialRolesByRoleName(roleProperties.getRoleName());
		rolePermissionService.deleteRolePermissionByRoleName(roleProperties.getRoleName());

		try {
			LunaSecurityUtils.clearAllCachedAuthorizationInfo();
		} catch (Exception e) {
			logger.debug("Error in clearing security cache!");
			e.printStackTrace();
		}

		return JsonView.Render("", request, response);
	}

	//DELETE on Collection.
	@RequestMapping(value="/collection/all/roleproperties/{lcid}", method=RequestMethod.DELETE)
	public ResponseEntity<String> deleteCollectionRoleProperties(@PathVariable("lcid") String lcid, HttpServletRequest request, HttpServletResponse response) {
		// Removes every permission, credential-role and credential-collection-map entry for the
		// collection given in the path. It always answers 200 with a success status header.
		HttpHeaders responseHeaders = new HttpHeaders();
		ResponseEntity<String> responseEntity = null;
		
		// Loads both full tables into memory before deleting anything, then filters by collection
		// id on the client side.
		List<CredentialRole> credentialRoles = credentialRoleService.listCredentialRoles();
		List<CredentialCollectionMap> ccMaps = credentialCollectionMapService.listCredentialCollectionMaps();
		
		//Lets clean up RolePermission table, whether or not a credential holds the roles
		rolePermissionService.deleteRolePermissionByCollectionId(lcid);

		//Lets clean up CredentialRole table
		Iterator<CredentialRole> iterCr = credentialRoles.iterator();
		while(iterCr.hasNext()) {
			CredentialRole cr = iterCr.next();
			// Credential roles with no collection id are skipped, not matched.
			if(cr.getCollectionId() != null && cr.getCollectionId().equals(lcid)) {
				//Remove and Delete.
				credentialRoleService.deleteCredentialRole(cr);
				// Removing the item from the local list only keeps the in-memory copy in step; the
				// delete call above performs the actual removal.
				iterCr.remove();
			}
		}
		
		//Lets clean up CredentialCollectionMap table
		Iterator<CredentialCollectionMap> iterCcmap = ccMaps.iterator();
		while(iterCcmap.hasNext()) {
			CredentialCollectionMap ccMap = iterCcmap.next();
			// Unlike the credential-role loop, this assumes every map entry has a collection id; a
			// null one would throw NullPointerException.
			if(ccMap.getCollectionId().equals(lcid)) {
				//Remove and Delete.
				credentialCollectionMapService.deleteCredentialCollectionMap(ccMap);
				iterCcmap.remove();
			}
		} 

		try {
			LunaSecurityUtils.clearAllCachedAuthorizationInfo();
		} catch (Exception e) {
			logger.debug("Error in clearing security cache!");
			e.printStackTrace();
		}
		
		// Success is reported even if nothing matched the collection id.
		responseHeaders.set("LunaStatus", "success");
		responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.OK);
		
		return responseEntity;
	}
	
	/**
	 * Setter injection; each service stays null until the container calls its setter.
	 */
	@Autowired
	public void setCredentialService(CredentialService credentialService) {
		this.credentialService = credentialService;
	}

	@Autowired
	public void setMediaCollectionService(MediaCollectionService mediaCollectionService) {
		this.mediaCollectionService = mediaCollectionService;
	}

	@Autowired
	public void setRolePermissionService(RolePermissionService rolePermissionService) {
		this.rolePermissionService = rolePermissionService;
	}

	@Autowired
	public void setCredentialRoleService(CredentialRoleService credentialRoleService) {
		this.credentialRoleService = credentialRoleService;
	}

	@Autowired
	public void setCredentialCollectionMapService(CredentialCollectionMapService credentialCollectionMapService) {
		this.credentialCollectionMapService = credentialCollectionMapService;
	}

	@Autowired
	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}
	
	/**
	 * The qualifier picks the marshaller bean configured for the collection XML that
	 * createProfiles reads.
	 */
	@Autowired
	@Qualifier("lunaJaxbMarshaller")
	public void setJaxb2Marshaller(Jaxb2Marshaller marshaller) {
		this.jaxb2Marshaller = marshaller;
	}
	
	/**
	 * this attaches a newly created role for this new collection.
	 */
	private void assignRoleToCredential(int credentialsId, String collectionId, RoleProperties rp) {
		// Called only by createProfiles, once for each ADMIN profile. The role name must already
		// be set on rp, because it is stored as given.
		logger.debug("Assign Role: " + rp.getRoleName() + " to Credential: " + credentialsId);
		
		// add new entry to CredentialRole table
		CredentialRole newCr = new CredentialRole();
		// Only the credential and role name are set; no collection id is set on the new
		// CredentialRole here.
		newCr.setCredentialsId(credentialsId);
		newCr.setRoleName(rp.getRoleName());
		// The credential-role row is added before the collection map is updated.
		credentialRoleService.addCredentialRole(newCr);
		
		// add new collection map to CredentialCollectionMap
		credentialCollectionMapService.updateCredentialCollectionMap(credentialsId, collectionId, rp);	
		
		// Clears the cache on every assignment, so one createProfiles call may clear it more than
		// once.
		try {
			LunaSecurityUtils.clearAllCachedAuthorizationInfo();
		} catch (Exception e) {
			logger.debug("Error in clearing security cache!");
			e.printStackTrace();
		}
	}
}
