/*
 * Serves the admin pages and JSON endpoints that create, edit and delete credentials and the roles
 * that tie each credential to media collections. Each handler reads or writes through the injected
 * services, then redirects to `/credential/{id}`, where `getCredential` rebuilds the page from the
 * stored rows and from two form descriptions built here. A credential's own role row carries the
 * credential's name, while collection roles are named `collectionId:role`, and the parsing in this
 * class depends on that colon. The handlers that change data call
 * `LunaSecurityUtils.clearAllCachedAuthorizationInfo` after writing, and only log a failure there.
 */
package com.talrabex.webadmin.control;

import com.talrabex.webadmin.domain.Credential;
import com.talrabex.webadmin.domain.CredentialCollectionMap;
import com.talrabex.webadmin.domain.CredentialProperties;
import com.talrabex.webadmin.domain.CredentialRole;
import com.talrabex.webadmin.domain.FormFieldProperties;
import com.talrabex.webadmin.domain.MediaCollection;
import com.talrabex.webadmin.domain.RolePermission;
import com.talrabex.webadmin.domain.RoleProperties;
import com.talrabex.webadmin.domain.SharedMediaCollection;
import com.talrabex.webadmin.service.CredentialCollectionMapService;
import com.talrabex.webadmin.service.CredentialRoleService;
import com.talrabex.webadmin.service.CredentialService;
import com.talrabex.webadmin.service.MediaCollectionService;
import com.talrabex.webadmin.service.RolePermissionService;
import com.talrabex.webadmin.util.LunaSecurityUtils;
import com.talrabex.webadmin.util.WebAdminUtils;
import com.talrabex.webadmin.view.JsonView;
import com.selmevia.security.permission.PermissionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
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
import org.springframework.web.servlet.ModelAndView;

/**
 * Spring MVC Controller class for handling credentials
 */
@Controller
public class CredentialsController implements MessageSourceAware {

	protected CredentialService credentialService = null;
	protected CredentialRoleService credentialRoleService = null;
	protected MediaCollectionService mediaCollectionService = null;
	protected RolePermissionService rolePermissionService = null;
	protected CredentialCollectionMapService credentialCollectionMapService = null;
	private static final Logger logger = LoggerFactory.getLogger(CredentialsController.class);
    /**
     * Supplies every form label. It is set by Spring through `MessageSourceAware` and read only
     * when the form descriptions are built.
     */
    private MessageSource messageSource;
    /**
     * Role profiles from the bean qualified `defaultProfiles`. `changeCredentialRole` looks them
     * up with a lower-cased role name, and `getRoleFormProperties` lists the value of each
     * profile's `getRole()`.
     */
    private final Map<String, RoleProperties> defaultProfiles;
    
    public CredentialsController(@Qualifier("defaultProfiles") Map<String, RoleProperties> defaultProfiles) {
		this.defaultProfiles = defaultProfiles;
    }
	
    /**
     * String form of the `Secure` permission, compared by `isPublisherAccessAllowed` with each
     * stored permission of a credential.
     */
    public final static String PERMISSION_SECURE = PermissionManager.Permissions.Secure.toString();

    /**
     * Describes the secondary form that assigns a role on a collection: two hidden fields, then a
     * label and select for the collection, then a label and select for the role. The role and
     * collection choices are built fresh on each call.
     */
    private FormFieldProperties[] getRoleFormProperties() {
    	// get role names from profiles
    	LinkedHashMap<String,String> roleList = new LinkedHashMap<String,String>();
    	// Key and value are both the profile's role, so two profiles with the same role give one
    	// entry, kept in the map's iteration order.
    	for(Map.Entry<String, RoleProperties> entry: defaultProfiles.entrySet()) {
    		roleList.put(entry.getValue().getRole(), entry.getValue().getRole());
    	}
    	
    	// get list of collections
    	List<MediaCollection> mcs = mediaCollectionService.listMediaCollections();
    	// A `LinkedHashMap` keeps the insertion order, so the pseudo-collection `DEFAULT~0~0` is
    	// always the first option and the named collections follow sorted by name.
    	LinkedHashMap<String,String> collectionList = new LinkedHashMap<String,String>();
    	collectionList.put("DEFAULT~0~0", "Independent Media Items");
    	
    	// The list is sorted before the loop because the `LinkedHashMap` keeps this order as the
    	// order of the select options.
    	WebAdminUtils.sortMediaCollectionByName(mcs);
    	for(MediaCollection mc: mcs) {
    		// A shared collection is offered only when at least one role permission exists for its
    		// id. Every other kind of collection is always listed.
    		if(mc instanceof SharedMediaCollection) {
    			List<RolePermission> perms = rolePermissionService.getRolePermissionsByCollectionId(mc.getId());
    			if(perms == null || perms.size() == 0) {
    				continue;
    			}
    		}
    		collectionList.put(mc.getId(), mc.getCollectionName());
    	}
    	
    	// The order of this array is the order of the form fields; `collectionId` and `role`
    	// become the request parameters of `changeCredentialRole`.
    	FormFieldProperties[] ffp =
    		{ 
    		 new FormFieldProperties("roleName", "roleName", 
				 messageSource.getMessage("form.field.credential.roleName", null, Locale.getDefault()), "hidden", "false"),
			 new FormFieldProperties("credentialsId", "credentialsId", 
					 messageSource.getMessage("form.field.credential.credentialsId", null, Locale.getDefault()), "hidden", "false"),
			 new FormFieldProperties("", "crCollectionSelection", 
					messageSource.getMessage("form.field.credential.crCollectionSelection", null, Locale.getDefault()), "", "false"),
			 new FormFieldProperties("collectionId", "collectionId", "", "select", "false",collectionList),
			 new FormFieldProperties("", "crRoleSelection", 
					messageSource.getMessage("form.field.credential.crRoleSelection", null, Locale.getDefault()), "", "false"),
		     new FormFieldProperties("role", "role", "", "select", "false", roleList)
    		};
    	
    	return ffp;
    }
    
	/**
	 * Describes the main credential form in display order: viewer settings, collection-manager
	 * settings, then publisher settings. Labels are resolved with `Locale.getDefault()`, which is
	 * the server's locale rather than the request's.
	 */
	private FormFieldProperties[] getFormProperties() {
		// The three restriction checkboxes get a separate title message as well as a display name,
		// so they are built first and placed into the array below.
		FormFieldProperties ffExportAllowed = new FormFieldProperties("exportAllowed", "exportAllowed",
				messageSource.getMessage("form.field.credential.exportAllowed.displayname", null, Locale.getDefault()), "checkbox", "true");
		ffExportAllowed.setTitle(messageSource.getMessage("form.field.credential.exportAllowed.title", null, Locale.getDefault()));
		
		FormFieldProperties ffFacetsRestricted = new FormFieldProperties("facetsRestricted", "facetsRestricted",
				messageSource.getMessage("form.field.credential.facetsRestricted.displayname", null, Locale.getDefault()), "checkbox", "true");
		ffFacetsRestricted.setTitle(messageSource.getMessage("form.field.credential.facetsRestricted.title", null, Locale.getDefault()));
		
		FormFieldProperties ffFullyRestricted = new FormFieldProperties("fullyRestricted", "fullyRestricted",
				messageSource.getMessage("form.field.credential.fullyRestricted.displayname", null, Locale.getDefault()), "checkbox", "true");
		ffFullyRestricted.setTitle(messageSource.getMessage("form.field.credential.fullyRestricted.title", null, Locale.getDefault()));
		
		FormFieldProperties[] collectionFfps = 
				{ new FormFieldProperties("collectionCreate", "collectionCreate", 
				  messageSource.getMessage("form.field.credential.collectioncreate.create", null, Locale.getDefault()), "checkbox", "true"),
				  new FormFieldProperties("collectionDelete", "collectionDelete",
              	  messageSource.getMessage("form.field.credential.collectioncreate.delete", null, Locale.getDefault()), "checkbox", "true")
				};
		
		FormFieldProperties[] templateFfps = 
				{ new FormFieldProperties("templateCreate", "templateCreate", 
				  messageSource.getMessage("form.field.credential.templatecreate.create", null, Locale.getDefault()), "checkbox", "false"), 
				  new FormFieldProperties("templateEdit", "templateEdit", 
				  messageSource.getMessage("form.field.credential.templatecreate.edit", null, Locale.getDefault()), "checkbox", "true"),
				  new FormFieldProperties("templateDelete", "templateDelete", 
				  messageSource.getMessage("form.field.credential.templatecreate.delete", null, Locale.getDefault()), "checkbox", "true")
				};
		
		
		
		FormFieldProperties[] myUploadFfps = 
				{ new FormFieldProperties("supportedUploadFormats", "supportedUploadFormats", 
				  messageSource.getMessage("form.field.credential.supportedUploadFormats", null, Locale.getDefault()), "text", "true"),
				  new FormFieldProperties("loadDefaults", "loadDefaults", 
				  messageSource.getMessage("form.field.credential.loadDefaults", null, Locale.getDefault()), "button", "true")	
				};
		
		// Groups the upload-format text field and the load-defaults button as child fields under
		// one `uploadAllowed` row.
		FormFieldProperties myUploadFfpsRow =
                new FormFieldProperties("uploadAllowed", "uploadAllowed", "", "text", "true", null, myUploadFfps);
        
        FormFieldProperties[] adminPublisherFfps = 
        		{ new FormFieldProperties("lunaAdministrator", "lunaAdministrator",
  				  messageSource.getMessage("form.field.credential.luna.administrator", null, Locale.getDefault()), "checkbox", "true"),
				  new FormFieldProperties("publisherAccessAllowed", "publisherAccessAllowed",
             	  messageSource.getMessage("form.field.credential.publisher.access.allowed", null, Locale.getDefault()), "checkbox", "true")
				};
        
        // Wraps the administrator and publisher checkboxes as children of one `adminPublisher`
        // row. Their names match the request parameters that `editCredential` reads directly.
        FormFieldProperties adminPublisherFfpsRow = 
        		new FormFieldProperties("adminPublisher", "adminPublisher", "", "text", "true", null, adminPublisherFfps);
		
		// `templates` and `collections` are `array` fields with their checkbox groups as children.
		// The checkbox names are the request parameters parsed in `editCredential`.
		FormFieldProperties[] ffp = 
		{ 
				new FormFieldProperties("", "lunaViewerSettings", 
				  messageSource.getMessage("form.field.credential.lunaViewerSettings", null, Locale.getDefault()), "formHeader", "false"),
				new FormFieldProperties("credentialid", "id",
				  messageSource.getMessage("form.field.credential.credentialid", null, Locale.getDefault()), "hidden", "false"),
				new FormFieldProperties("name", "name",
				  messageSource.getMessage("form.field.credential.name", null, Locale.getDefault()), "hidden", "false"),
				ffExportAllowed,
				ffFacetsRestricted,
				ffFullyRestricted,
				new FormFieldProperties("uploadAllowed", "uploadAllowed", 
						  messageSource.getMessage("form.field.credential.uploadAllowed", null, Locale.getDefault()), "checkbox", "true"),
				myUploadFfpsRow,
				new FormFieldProperties("", "lunaCollectionManagerSettings", 
						  messageSource.getMessage("form.field.credential.lunaCollectionManagerSettings", null, Locale.getDefault()), "formHeader", "true"),
				new FormFieldProperties("templates", "templates", 
						  messageSource.getMessage("form.field.credential.templates", null, Locale.getDefault()), "array", "true", null, templateFfps),
				new FormFieldProperties("collections", "collections", 
						  messageSource.getMessage("form.field.credential.collections", null, Locale.getDefault()), "array", "true", null, collectionFfps),			             				  
				new FormFieldProperties("", "lunaPublisherSettings", 
						  messageSource.getMessage("form.field.credential.lunaPublisherSettings", null, Locale.getDefault()), "formHeader", "true"),
			    adminPublisherFfpsRow
		};
	
		return ffp;
	}
	/**
	 * Simple mapping that redirects to the view of the first existing credential in the database
	 * @return the redirect to the credential view, or the credential view when there is none
	 */
	
	@RequestMapping(value = "/credential", method = RequestMethod.GET)
	public String home() {
		// With no credential yet the page shows only the form that adds one.
		List<Credential> creds = credentialService.listCredentials();
		// Redirects to whichever credential the service lists first. For example, the list [7, 3]
		// gives `redirect:/credential/7`.
		return creds.isEmpty() ? "credential" : "redirect:/credential/" + creds.get(0).getId();
		 
	}

	/**
	 * Returns as JSON the distinct role names defined for one collection, plus that collection's
	 * type. The pseudo-collection `DEFAULT~0~0` gets an empty type and skips the collection
	 * lookup.
	 */
	@RequestMapping(value = "/credential/get/roles", method = RequestMethod.GET)
	public Object getRolesHandler(@RequestParam final String collectionId, final HttpServletRequest request, final HttpServletResponse response) {
		final Map<String, Object> toReturn = new HashMap<String,Object>();
		// A map is used as a set, so a role listed under several permissions of the same
		// collection is returned once. Its key order is not defined.
		final Map<String, String> roles = new HashMap<String, String>();
		List<String> roleList = new ArrayList<String>();

		//get roles
		List<RolePermission> rolePermissions =  rolePermissionService.listRolePermissions();
		for ( RolePermission rp : rolePermissions) {

			// Matches role names of the form `collectionId:role`. For example, with `collectionId`
			// "c1", "c1:editor" yields "editor", while "c10:editor" is not matched because of the
			// required colon.
			if(rp.getRoleName().startsWith(collectionId + ":")) {
				try {
					// `StringUtils.split` drops empty tokens, so a name like "c1:" gives a single
					// token. Reading `token[1]` then throws, and the catch skips that permission.
					String [] token = StringUtils.split(rp.getRoleName(), ":");
					roles.put(token[1],"");
				} catch (Exception e) {
					
					continue;
				}
			}
		}

		for (String r : roles.keySet()) {
			roleList.add(r);
		}
		toReturn.put("roles",roleList);
		
		if("DEFAULT~0~0".equalsIgnoreCase(collectionId))
			toReturn.put("collectionType","");
		else {
			// For any id other than `DEFAULT~0~0`, the collection's type is taken from the media
			// collection service.
			final MediaCollection mc = mediaCollectionService.getMediaCollection(collectionId);
			toReturn.put("collectionType",mc.getCollectionType());
		}
				
		return JsonView.Render(toReturn, request, response);
	}	
	
	/**
	 * Builds the credential page. The credential list is always added, but the roles, properties
	 * and form descriptions are added only when a listed credential's id equals `Id`. An unknown
	 * id renders the page with just the list.
	 */
	@RequestMapping(value = "/credential/{Id}", method = RequestMethod.GET)
	public ModelAndView getCredential(@PathVariable("Id") Integer Id) {
		ModelAndView mv = new ModelAndView("credential");
		 
		List<Credential> creds = credentialService.listCredentials();
		mv.addObject("credentialList", creds);
		
		if(Id != null) {
			for(Credential cred : creds) {
				// `Integer.equals` compares values, so ids are matched by number, not by
				// reference.
				if(cred.getId().equals(Id)) {
					 List<CredentialRole> credRoleList = constructCredentialRoleList(cred);
					 CredentialProperties credProps = constructCredentialProperties(cred);
					 // The derived role list is set on the credential as well as added to the
					 // model under its own name.
					 cred.setCredentialRoles(credRoleList);
					 mv.addObject("credRoleList",credRoleList);
					 mv.addObject("credentialProperties",credProps);
					 mv.addObject("credential", cred);
					 mv.addObject("formFields", getFormProperties());
					 mv.addObject("secondaryFormFields", getRoleFormProperties());
					 break;
				}
			}
		}
		return mv;
	}
	
	/**
	 * Replaces one collection role of a credential with `collectionId:role` and gives the
	 * credential's collection map the matching role properties. It always redirects back to the
	 * credential page.
	 */
	@RequestMapping(value = "/credential/role/change/{credentialsId}", method = RequestMethod.POST)
	public String changeCredentialRole(@RequestParam(value = "roleName", required = true, defaultValue = "") String oldRoleName, @PathVariable("credentialsId") Integer credentialsId,
										@RequestParam(value = "role", required = true, defaultValue = "") String role, @RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId) {
		boolean isDuplicateRole = false;
		// For example, `collectionId` "c1" and `role` "Editor" give "c1:Editor". The later checks
		// compare names ignoring case.
		String newRoleName = collectionId + ":" + role;
		Credential cred  = credentialService.getCredential(credentialsId);
		List<CredentialRole> credentialRoleList = new ArrayList<CredentialRole>();
		
		credentialRoleList = credentialRoleService.getCredentialRoles(cred.getId());
		// The list is prepared by `WebAdminUtils.setPropertiesInCredentialRole` before the loop
		// below reads each role's collection id.
		WebAdminUtils.setPropertiesInCredentialRole(credentialRoleList);
		
		//case in role has not been changed
		if(oldRoleName.equalsIgnoreCase(newRoleName)) {
			return "redirect:/credential/" + credentialsId.toString();
		}
		
		// Collects the collection ids held by roles that are neither the old nor the new role. A
		// collection may hold only one role per credential, so the add below is skipped when the
		// target collection is already used.
		HashMap<String,String> collectionIdsInRole = new HashMap<String,String>();
		for(CredentialRole cr:credentialRoleList) {
			if(cr.getRoleName().equalsIgnoreCase(oldRoleName)) {
				// The old role is deleted inside this loop, before the add decision is made, so
				// the deletion takes effect whether or not a new role is added.
				credentialRoleService.deleteCredentialRole(cr);
			} else if(cr.getRoleName().equalsIgnoreCase(newRoleName)) {
				isDuplicateRole = true;
			} else {
				collectionIdsInRole.put(cr.getCollectionId(),cr.getCollectionId());
			}
		}
		
		// Check for collection id duplicates
		if(!isDuplicateRole && !collectionIdsInRole.containsKey(collectionId)) {
			//Adding new credential role
			CredentialRole newCr = new CredentialRole();
			newCr.setCredentialsId(credentialsId);
			newCr.setRoleName(newRoleName);
			credentialRoleService.addCredentialRole(newCr);
			
			// get role permission list by new Role Name
			List<RolePermission> rolePermissionList = new ArrayList<RolePermission>();
			// When permissions already exist under the new role name, they are parsed into
			// `rprops`. Otherwise, and only when no default profile exists for this role, a
			// permission list is built from `rprops` with the collection id and saved.
			rolePermissionList = rolePermissionService.getRolePermissionsByRoleName(newRoleName);
			
			RoleProperties rprops = new RoleProperties(newRoleName);
	        // The profile map is keyed by lower case, so "Editor" finds the profile stored under
	        // "editor".
	        RoleProperties defaultRoleProperties = defaultProfiles.get(role.toLowerCase());
	        
			if((rolePermissionList != null) && (rolePermissionList.size() != 0)) {
				for(RolePermission rp: rolePermissionList) {
					WebAdminUtils.permissionParser(rprops, rp);
				}
			} else if(defaultRoleProperties == null) {		
				rprops.setCollectionId(collectionId);
				List<RolePermission> newRolePermissionList = WebAdminUtils.constructRolePermissionList(rprops);
				rolePermissionService.addAllRolePermissions(newRolePermissionList);
			}
			
	        //update with one of the default profiles, or if no default, the custom role properies generated from existing role permissions
			credentialCollectionMapService.updateCredentialCollectionMap(credentialsId, collectionId, ((defaultRoleProperties != null) ? defaultRoleProperties : rprops));
			
			try {
				// Runs only when a role was added. A failure is logged at debug level with its
				// stack trace printed, and the redirect still happens.
				LunaSecurityUtils.clearAllCachedAuthorizationInfo();
			} catch (Exception e) {
				logger.debug("Error in clearing security cache!");
				e.printStackTrace();
			}
		}
		return "redirect:/credential/" + credentialsId.toString();
	}
	
	/**
	 * Removes the first role whose name matches `rolename` exactly, case included, and also its
	 * collection map entry when there is one. When nothing matches, only the cache is cleared
	 * before the redirect.
	 */
	@RequestMapping(value = "/credential/role/delete/{credentialsId}", method = RequestMethod.GET)
	public String deleteCredentialRole(@PathVariable("credentialsId") Integer credentialsId, @RequestParam(value = "rolename", required = true, defaultValue = "") String credentialRoleName) {
		Credential cred  = credentialService.getCredential(credentialsId);
		List<CredentialRole> credentialRoleList = new ArrayList<CredentialRole>();
		
		credentialRoleList = credentialRoleService.getCredentialRoles(cred.getId());
		WebAdminUtils.setPropertiesInCredentialRole(credentialRoleList);
		for (Iterator<CredentialRole> crIter = credentialRoleList.iterator(); crIter.hasNext(); ) {
		  CredentialRole cr = crIter.next();
		  if (cr.getRoleName().equals(credentialRoleName)) {
        
			//delete credential collection <--> role map before using role
			CredentialCollectionMap currentCCM = credentialCollectionMapService.getCredentialCollectionMap(cr.getCredentialsId(),cr.getCollectionId());
			if(currentCCM != null) {
				  credentialCollectionMapService.deleteCredentialCollectionMap(currentCCM);
			}

			// Removes the role from the in-memory list, which is not used after the loop ends.
			crIter.remove();			//removing role from credential roles list

			credentialRoleService.deleteCredentialRole(cr);
			break;
		  }
		}
		
		try {
			LunaSecurityUtils.clearAllCachedAuthorizationInfo();
		} catch (Exception e) {
			logger.debug("Error in clearing security cache!");
			e.printStackTrace();
		}
		
		return "redirect:/credential/" + credentialsId.toString();
	}
	
	
	
	/**
	 * Adds new credential to the system and redirects to its view
	 * @param cred the credential to add
	 * @param result
	 * @return
	 */
	
	@RequestMapping(value="/credential/new", method = RequestMethod.POST)
	public ModelAndView addCredential (@Valid @ModelAttribute("credential") Credential cred, BindingResult result) {
		logger.info("Adding credential");
		
		if(result.hasErrors()){
			ModelAndView mv = new ModelAndView("error");
			
			List<String> errorMsgs = new ArrayList<String>();
			// Only `FieldError`s are shown, each as "field message"; global object errors are left
			// out of the list.
			for (ObjectError oe :  result.getAllErrors()) {
				if(oe instanceof FieldError) {
					errorMsgs.add(((FieldError)oe).getField()+" "+((FieldError)oe).getDefaultMessage()); 
				}
			}
			mv.addObject("errorMsgs", errorMsgs);
			mv.addObject("returnUrl", "/webadmin/credential");
			return mv;
		}
		
		String credentialName = cred.getName().trim();
		
		Credential credToSave = new Credential(credentialName);
		credentialService.addCredential(credToSave);
		
		try {
			LunaSecurityUtils.clearAllCachedAuthorizationInfo();
		} catch (Exception e) {
			logger.debug("Error in clearing security cache!");
			e.printStackTrace();
		}
		
		// The lookup uses the same trimmed name that was saved, so that name must identify a
		// single credential.
		Credential newCred = credentialService.getCredentialByName(credentialName);

		// Make sure credential_roles table has the corresponding entry
		validateCredentialRoleEntry(newCred);

		return new ModelAndView("redirect:/credential/" + newCred.getId());
	}
	
	/**
	 * Deletes the credential together with the role rows and role permissions named after it. The
	 * response is a JSON-rendered URL for the client to go to next.
	 */
	@RequestMapping(value = "/credential/{Id}", method = RequestMethod.DELETE)
	public ModelAndView deleteCredential(@PathVariable("Id") Integer credentialsId, HttpServletRequest request,
			HttpServletResponse response) {
		logger.info("Deleting credential");
		
		Credential toDelete  = credentialService.getCredential(credentialsId);
		credentialService.deleteCredential(toDelete);
		// Uses the name of the credential fetched before the deletion, since it is read from the
		// object already in memory.
		credentialRoleService.deleteCredentialRolesByRoleName(toDelete.getName());
		//deleting role permissions with role name
		rolePermissionService.deleteRolePermissionByRoleName(toDelete.getName());
				
		try {
			LunaSecurityUtils.clearAllCachedAuthorizationInfo();
		} catch (Exception e) {
			logger.debug("Error in clearing security cache!");
			e.printStackTrace();
		}
		
		List<Credential> creds = credentialService.listCredentials();
		// The loop returns on its first pass, so the URL is that of the first remaining
		// credential. When no credential remains, `/webadmin/users` is returned.
		for(Credential c : creds) {
			return JsonView.Render("/webadmin/credential/" + c.getId(), request, response);
		}
		return JsonView.Render("/webadmin/users", request, response);
	}
	
	
	/**
	 * Updates the stored credential's flags from the bound form, then replaces the permissions
	 * named after it with ones built from the checkbox parameters.
	 */
	@RequestMapping(value = "/credential/edit/{Id}", method = RequestMethod.POST)
	public ModelAndView editCredential(@PathVariable("Id") Integer credentialsId, @Valid @ModelAttribute("credential") Credential cred, 
			BindingResult result, HttpServletRequest request) {
		
		if(result.hasErrors()){
			ModelAndView mv = new ModelAndView("error");
			
			List<String> errorMsgs = new ArrayList<String>();
			for (ObjectError oe :  result.getAllErrors()) {
				if(oe instanceof FieldError) {
					errorMsgs.add(((FieldError)oe).getField()+" "+((FieldError)oe).getDefaultMessage()); 
				}
			}
			mv.addObject("errorMsgs", errorMsgs);
			mv.addObject("returnUrl", "/webadmin/credential/"+credentialsId);
			return mv;
		}
		
		Credential existingCred = credentialService.getCredential(credentialsId);
		// `existingCred` is the object read from here on, so the bound `cred` only supplies the
		// flag values copied below.
		if(cred == null) {
			return new ModelAndView("redirect:/credential/" + credentialsId);
		}
		
		CredentialProperties credProps = new CredentialProperties(existingCred.getId());
		credProps.setCredentialName(existingCred.getName());
		// `Boolean.parseBoolean` gives false for a missing parameter, and an unchecked checkbox is
		// not submitted. Leaving a box unchecked therefore turns that permission off.
		credProps.setCollectionCreate(Boolean.parseBoolean(request.getParameter("collectionCreate")));
		credProps.setCollectionDelete(Boolean.parseBoolean(request.getParameter("collectionDelete")));
		credProps.setTemplateCreate(Boolean.parseBoolean(request.getParameter("templateCreate")));
		credProps.setTemplateDelete(Boolean.parseBoolean(request.getParameter("templateDelete")));
		credProps.setTemplateEdit(Boolean.parseBoolean(request.getParameter("templateEdit")));
		credProps.setPublisherAccessAllowed(Boolean.parseBoolean(request.getParameter("publisherAccessAllowed")));
		credProps.setLunaAdministrator(Boolean.parseBoolean(request.getParameter("lunaAdministrator")));
		
		existingCred.setExportAllowed(cred.getExportAllowed());
		existingCred.setPublicContentAllowed(cred.getPublicContentAllowed());
		existingCred.setSupportedUploadFormats(cred.getSupportedUploadFormats());
		existingCred.setUploadAllowed(cred.getUploadAllowed());
		existingCred.setFacetsRestricted(cred.getFacetsRestricted());
		existingCred.setFullyRestricted(cred.getFullyRestricted());
		
		// `useAsDefault` is copied only when the form sent a value, so a missing value keeps the
		// stored setting.
		if(cred.getUseAsDefault() != null) {
			existingCred.setUseAsDefault(cred.getUseAsDefault());
		}
		
		// Writes the updated existing credential through `addCredential`.
		credentialService.addCredential(existingCred);

		// Make sure credential_roles table has the corresponding entry
		validateCredentialRoleEntry(existingCred);

		// Permissions are deleted before the rebuilt list is added, so the stored set matches
		// exactly what the checkboxes submitted.
		rolePermissionService.deleteRolePermissionByRoleName(existingCred.getName());	//deleting old permissions
		List<RolePermission> rpl = WebAdminUtils.constructCredentialPermissionList(credProps);
		rolePermissionService.addAllRolePermissions(rpl);
		
		
		
		try {
			LunaSecurityUtils.clearAllCachedAuthorizationInfo();
		} catch (Exception e) {
			logger.debug("Error in clearing security cache!");
			e.printStackTrace();
		}
	
		return new ModelAndView("redirect:/credential/" + credentialsId);
	}
	
	/**
	 * Lists existing credentials as a JSON array of names and ids
	 * @return
	 */
	
	@RequestMapping(value = "/credential/list", method = RequestMethod.GET)
	public @ResponseBody
	String listCredentials() {
		// Produces, for example, `[{"name":"staff","id":3}]`. A null list gives `[]`, and a
		// credential whose entry fails to build is logged and left out.
		List<Credential> creds = credentialService.listCredentials();
		JSONArray arr = new JSONArray();
		if (creds != null) {
			for (Credential c : creds) {
				try {
					JSONObject obj = new JSONObject();
			        obj.put("name", c.getName());
			        obj.put("id", c.getId());
			        arr.put(obj);
				} catch (Exception e) {
					logger.error("Error in getting credential",e);
				}
			}
		}
		return arr.toString();
	}
	
	
	/**
	 * Returns true when any permission stored under the credential's name equals
	 * `PERMISSION_SECURE`, and false when none does.
	 */
	private boolean isPublisherAccessAllowed(Credential credential) {
		List<RolePermission> rpList = rolePermissionService.getRolePermissionsByCredentialName(credential.getName());
		for (Iterator<RolePermission> i = rpList.iterator(); i.hasNext(); ) {
			RolePermission rp = i.next();
			if (rp.getPermission().equals(PERMISSION_SECURE)) return true;
		}
		return false;
	}

	
	//Construct a list of credential roles of current credential instance
	private List<CredentialRole> constructCredentialRoleList(Credential credential) {
		// Returns the credential's collection roles with their role, collection id and collection
		// name filled in from the role name.
		List<CredentialRole> credentialRoleList = new ArrayList<CredentialRole>();
		credentialRoleList = credentialRoleService.getCredentialRoles(credential.getId());
		
		Iterator<CredentialRole> i = credentialRoleList.iterator();
		while(i.hasNext()) {
			CredentialRole cr = i.next();
			// Roles without a colon are removed, including the credential's own role named after
			// it, so the remaining names all contain a colon.
			if(!StringUtils.contains(cr.getRoleName(), ":")) i.remove();
		}
		
		for(CredentialRole cr:credentialRoleList) {
			// Splits at the first colon. For example, "c1:editor" gives role "editor" and
			// collection "c1". After the filter above, the non-colon branches of these conditions
			// are never taken.
			String roleName =  (StringUtils.contains(cr.getRoleName(), ":")) ? StringUtils.substring(cr.getRoleName(),
					StringUtils.indexOf(cr.getRoleName(), ":")+1,cr.getRoleName().length()) : cr.getRoleName();
			String collectionId = (StringUtils.contains(cr.getRoleName(), ":")) ?  StringUtils.substring(cr.getRoleName(), 0, 
					StringUtils.indexOf(cr.getRoleName(), ":")) : cr.getRoleName();
			String collectionName = "";
			
			// The collection list is fetched again for each role and searched by id. A collection
			// id that no collection matches leaves the name empty.
			List<MediaCollection> mcs = mediaCollectionService.listMediaCollections();
			for(MediaCollection mc: mcs) {
				if(StringUtils.equals(collectionId, mc.getId())) {
					collectionName = mc.getCollectionName();
					break;
				}
			}
			
			// The pseudo-collection gets a fixed name because no media collection has the id
			// `DEFAULT~0~0`.
			if(StringUtils.equals(collectionId, "DEFAULT~0~0")) {
				collectionName = "Independent Media Items";
			}
			
			cr.setRole(roleName);
			cr.setCollectionName(collectionName);
			cr.setCollectionId(collectionId);
			
			logger.info("Collection Name: " + collectionName + " Role Name: " + roleName);
		}
		
		return credentialRoleList;
	}
	
	//Construct Credential Properties from the credential's role permissions
	private CredentialProperties constructCredentialProperties(Credential cred) {
		List<RolePermission> credentialPermissionList = new ArrayList<RolePermission>();
		credentialPermissionList = rolePermissionService.getRolePermissionsByCredentialName(cred.getName());
		
		CredentialProperties cp = new CredentialProperties(cred.getId());
		for(RolePermission rp: credentialPermissionList) {
			cp = WebAdminUtils.credentialPermissionParser(cp, rp);
		}

		return cp;
	}

	// if we find case where there is no equivalent entry in the credential_roles table, we must create it
	private void validateCredentialRoleEntry(Credential cred) {
		// make sure credential_roles table has the corresponding entry
		boolean hasCredentialRoleEntry = false;
		List<CredentialRole> crs = credentialRoleService.getCredentialRoles(cred.getId());
		for(CredentialRole cr : crs) {
			if(cr.getRoleName().equals(cred.getName())) {
				hasCredentialRoleEntry = true;
				break;
			}
		}
		if (!hasCredentialRoleEntry) {
			credentialRoleService.addCredentialRole(new CredentialRole(cred.getId(), cred.getName()));
		}
	}
	
	/**
	 * Each setter stores the service Spring injects into the field that the handlers read.
	 */
	@Autowired
	public void setCredentialService(CredentialService credentialService) {
		this.credentialService = credentialService;
	}

	@Autowired
	public void setCredentialRoleService(CredentialRoleService credentialRoleService) {
		this.credentialRoleService = credentialRoleService;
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
	public void setCredentialCollectionMapService(CredentialCollectionMapService credentialCollectionMapService) {
		this.credentialCollectionMapService = credentialCollectionMapService;
	}

	@Override
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}
}
