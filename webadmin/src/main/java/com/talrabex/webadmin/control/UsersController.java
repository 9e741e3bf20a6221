/*
 * Serves the user administration page and its JSON endpoints: listing users with credential names,
 * creating or updating one user, batch edits and deletes, and lookups by username, prefix or id.
 * Each handler that changes users checks the current Shiro subject's super-admin role and refuses
 * changes that would leave no super admin. It then writes through UserService and clears the Shiro
 * authorization cache and the affected users' cached authentication, so new settings apply at the
 * next check. Passwords are blanked before any user reaches a view or JSON response, and new or
 * changed passwords are digested before saving. Form-post errors come back as a redirect to
 * /webadmin/users with a URL-encoded errorMsg, which listUsers passes to the view.
 */
package com.talrabex.webadmin.control;

import com.talrabex.webadmin.domain.Credential;
import com.talrabex.webadmin.domain.FormFieldProperties;
import com.talrabex.webadmin.domain.User;
import com.talrabex.webadmin.domain.UserList;
import com.talrabex.webadmin.service.CredentialService;
import com.talrabex.webadmin.service.UserService;
import com.talrabex.webadmin.util.JsonUtils;
import com.talrabex.webadmin.util.LunaSecurityUtils;
import com.talrabex.webadmin.view.JsonView;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.security.permission.PermissionManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Gets its MessageSource through MessageSourceAware and both services through the autowired
 * setters at the end; every handler assumes all three are set before the first request.
 */
@Controller
public class UsersController implements MessageSourceAware {
	private UserService userService  = null;
	private CredentialService credentialService = null;
	private MessageSource messageSource;	
	/**
	 * Default for the pgs parameter and the value handed to the users view as maxPageSize.
	 */
	private static final int RESULT_SIZE = 10000;
	private static final Logger logger = LoggerFactory.getLogger(UsersController.class);
	  
	@RequestMapping(value = "/users", method = RequestMethod.GET)
	public ModelAndView listUsers(@RequestParam(value = "os", required = false, defaultValue = "0") int offset,
	                        @RequestParam(value = "pgs", required = false, defaultValue = RESULT_SIZE+"") int pageSize,
	                        HttpServletRequest request) {
		ModelAndView mv = new ModelAndView("users"); 
		// The full user list is loaded whatever the offset; offset is only passed on to the view.
		List<User> users = userService.listUsers();
		List<Credential> credentials =  credentialService.listCredentials();
		
		// Maps credential id to name so each user's credentialsId can be shown by name; a user
		// whose id matches no credential gets a null display name.
		LinkedHashMap<Integer, String> credNameList = new LinkedHashMap<Integer, String>();
		for(Credential cr:credentials){
			credNameList.put(cr.getId(), cr.getName());
		}
		
		for(User u: users){
			u.setCredentialDisplayName(credNameList.get(u.getCredentialsId()));
			if(!u.isSuperAdmin()){
				u.setSuperAdmin(false);
			}
		}
		//Don't supply the user's password to the client.
		users = clearPasswords(users);
		
		mv.addObject("offset",offset);
	    mv.addObject("maxPageSize",RESULT_SIZE);
	    mv.addObject("userList",users);
	    mv.addObject("credentialList", credentials);
	    mv.addObject("formFields", getFormProperties(credentials, request));
	    // Set by the redirects in addUser and editUsers; the container decodes the URL-encoded
	    // message before it reaches the view.
	    String errorMsg = request.getParameter("errorMsg");
		if (errorMsg != null) {
	    	mv.addObject("errorMsg", errorMsg);
		}
	    
	    
		return  mv;
	}
	
	/**
	 * Builds the form field descriptors for the users view in display order, with labels and hints
	 * resolved from messageSource for the request locale. The superAdmin checkbox is added only
	 * when the subject is authenticated and holds the super-admin role. Any exception, such as a
	 * missing message key, is printed and the fields built so far are returned, so the form can
	 * come back partial.
	 */
	private List<FormFieldProperties> getFormProperties(List<Credential> credentialList, HttpServletRequest request){
		LinkedHashMap<String,String>	pageSize = new LinkedHashMap<String,String>();
		pageSize.put("50", "50");
		pageSize.put("100", "100");
		pageSize.put("250", "250");
		
		LinkedHashMap<String,String>	thumbnailSize = new LinkedHashMap<String,String>();
		thumbnailSize.put("0", "0");
		thumbnailSize.put("1", "1");
		thumbnailSize.put("2", "2");
		
		LinkedHashMap<String,String>	minimalClientSide = new LinkedHashMap<String,String>();
		minimalClientSide.put("true", "true");
		minimalClientSide.put("false", "false");
		
		LinkedHashMap<String,String>	enabled = new LinkedHashMap<String,String>();
		enabled.put("true", "true");
		enabled.put("false", "false");
		
		LinkedHashMap<String,String>	superadmin = new LinkedHashMap<String,String>();
		superadmin.put("true", "true");
		superadmin.put("false", "false");
			
		
		LinkedHashMap<String,String>	credList = new LinkedHashMap<String,String>();
		for(Credential cr:credentialList){
			// Option value is the id string and the label is id-dash-name, so credential 4 named
			// Staff becomes 4 -> 4-Staff.
			credList.put(cr.getId().toString(), cr.getId().toString()+"-"+cr.getName());
		}
		
		
		List<FormFieldProperties>  ffp = new ArrayList<FormFieldProperties>();
		
		try {
			Subject subject = SecurityUtils.getSubject();
			ffp.add(new FormFieldProperties("id","id",messageSource.getMessage("form.field.users.userid",null,request.getLocale()) ,"hidden", "false", ""));
			ffp.add(new FormFieldProperties("username","username",messageSource.getMessage("form.field.users.username",null,request.getLocale()) ,"text", "false", messageSource.getMessage("field.message.users.username",null,request.getLocale())));
			ffp.add(new FormFieldProperties("password","password",messageSource.getMessage("form.field.users.password",null,request.getLocale()) ,"password", "false", messageSource.getMessage("field.message.users.password",null,request.getLocale())));
			ffp.add(new FormFieldProperties("","credentialsIdSetting",messageSource.getMessage("form.field.users.credentialsIdSetting",null,request.getLocale()) ,"", "false"));
			ffp.add(new FormFieldProperties("credentialsId","credentialsId", "","select", "true", credList));
			ffp.add(new FormFieldProperties("firstName","firstName",messageSource.getMessage("form.field.users.firstName",null,request.getLocale()) ,"text", "false", messageSource.getMessage("field.message.users.firstname",null,request.getLocale())));
			ffp.add(new FormFieldProperties("lastName","lastName",messageSource.getMessage("form.field.users.lastName",null,request.getLocale()) ,"text", "false", messageSource.getMessage("field.message.users.lastname",null,request.getLocale())));
			ffp.add(new FormFieldProperties("email","email",messageSource.getMessage("form.field.users.email",null,request.getLocale()) ,"text", "false", messageSource.getMessage("field.message.users.email",null,request.getLocale())));
			ffp.add(new FormFieldProperties("enabled","enabled",messageSource.getMessage("form.field.users.enabledSetting",null,request.getLocale()) ,"checkbox", "true", enabled));
			if(subject.isAuthenticated() && subject.hasRole(PermissionManager.getRoleSuperAdmin())){
				ffp.add(new FormFieldProperties("superAdmin","superAdmin",messageSource.getMessage("form.field.users.superadmin",null,request.getLocale()) ,"checkbox", "false"));
			}
			ffp.add(new FormFieldProperties("authenticatorType","authenticatorType",messageSource.getMessage("form.field.users.authenticatorType",null,request.getLocale()) ,"hidden", "false"));
			ffp.add(new FormFieldProperties("defaultPageSize","defaultPageSize","","hidden", "true"));
			ffp.add(new FormFieldProperties("defaultThumbnailSize","defaultThumbnailSize","","hidden", "true"));
			ffp.add(new FormFieldProperties("defaultGroupId","defaultGroupId","","hidden", "true"));
			ffp.add(new FormFieldProperties("defaultPresentationId","defaultPresentationId","","hidden", "true"));
			ffp.add(new FormFieldProperties("minimalClientSide","minimalClientSide","","hidden", "true"));
			ffp.add(new FormFieldProperties("domainAuthenticationRequired","domainAuthenticationRequired","","hidden", "true"));
			ffp.add(new FormFieldProperties("displayHelpfulTips","displayHelpfulTips","","hidden", "true"));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ffp;
	}
	
	@RequestMapping(value="/user", method = RequestMethod.POST)
	public ModelAndView addUser(@Valid @ModelAttribute("user") User user, BindingResult result, HttpServletRequest request, HttpServletResponse response) throws Exception{
		
		// Bean validation failures stop here; only field errors become field-plus-message lines,
		// so object-level errors are not shown.
		if(result.hasErrors()){
			ModelAndView mv = new ModelAndView("error"); 
			List<String> errorMsgs = new ArrayList<String>();
			for(ObjectError oe : result.getAllErrors()){
				if(oe instanceof FieldError){
					errorMsgs.add((((FieldError)oe).getField()+" "+((FieldError)oe).getDefaultMessage()));
				}
			}
			
			mv.addObject("errorMsgs", errorMsgs);
			mv.addObject("returnUrl", "/webadmin/users");
			return mv; 
		}	
						
		Subject subject = SecurityUtils.getSubject();

		// Trimmed first so both the duplicate lookup and the saved record use the trimmed name.
		user.setUsername(user.getUsername().trim());
		User existingUser = userService.getUser(user.getUsername());
		// A name match is a duplicate unless it is the record being edited: for a new user (null
		// id) any match fails, for an edit only a match with a different id fails.
		if((existingUser != null) &&
			(user.getId() == null || !user.getId().equals(existingUser.getId()))){
				response.sendRedirect("/webadmin/users?errorMsg="+ 
					URLEncoder.encode(
					    messageSource.getMessage("error.user.name.already.exists",null,request.getLocale()),
					"UTF-8"));
				return null;
		}
		// New users need a non-blank password; edits may leave it blank to keep the stored one.
		if((user.getId() == null)&& (StringUtils.isBlank(user.getPassword()))){
			response.sendRedirect("/webadmin/users?errorMsg="+ 
					URLEncoder.encode(
						messageSource.getMessage("error.user.password.empty",null,request.getLocale()),
					"UTF-8"));
			return null;	
		}
		//only super admins may set the password of an existing user
		if( (user.getId() != null) &&
				(StringUtils.isNotBlank(user.getPassword())) &&
				!subject.hasRole(PermissionManager.getRoleSuperAdmin())
				){
			response.sendRedirect("/webadmin/users?errorMsg="+ 
					URLEncoder.encode(
							messageSource.getMessage("error.user.password.create.not.permitted",null,request.getLocale()),
					"UTF-8"));
			return null;	
		}
		
		if(user.getCredentialsId() == null){
			user.setCredentialsId(1);
		}
		
		if(user.getEnabled() == null){
			user.setEnabled(false);
		}
		
		// Captured before the branches below replace user.password with a digest or with the
		// stored value.
		String newPassword = user.getPassword();
		if(user.getId() != null){
			//list all super admins
			List<User> superAdmins = userService.getSuperAdmins();
			// Stops a super admin from removing the flag from the only remaining super admin, e.g.
			// super admins are just id 5 and user 5 is posted with superAdmin unset; ids are
			// compared as int values, not as Integer references.
			if(
				subject.hasRole(PermissionManager.getRoleSuperAdmin()) && 
				superAdmins != null && 
				superAdmins.size() == 1 && 
				user.isSuperAdmin() == false && 
				superAdmins.get(0).getId().intValue() == user.getId().intValue()
			){
				response.sendRedirect("/webadmin/users?errorMsg="+ 
						URLEncoder.encode(
							messageSource.getMessage("error.cannot.unassign.last.super.admin",null,request.getLocale() ),
						"UTF-8"));
				return null;	
			}
			
			User oldUser = userService.getUser(user.getId());
			// Stored password value, which the edit keeps unless a different password is supplied.
			String oldPassword = oldUser.getPassword();
			//only super admins can grant other super admin permission
			
			if(!subject.hasRole(PermissionManager.getRoleSuperAdmin()) && user.isSuperAdmin() && !oldUser.isSuperAdmin()){
				//the user is trying to grant a super admin permission
				throw new Exception("Super admin permission can only be granted by super admins!");
			}
			
			// Non-super-admins cannot change the flag in either direction: it is reset to the
			// stored value, so a demotion attempt is ignored rather than rejected.
			if(!subject.hasRole(PermissionManager.getRoleSuperAdmin())){
				user.setSuperAdmin(oldUser.isSuperAdmin());
			}
			//keep the stored hash unless a different password was supplied
			if(subject.isAuthenticated() && StringUtils.isNotEmpty(newPassword) && !StringUtils.equals(oldPassword, newPassword)){
				// Hashed only when the subject is authenticated and the value differs from the
				// stored one; a blank field or a value equal to the stored hash keeps the password
				// unchanged.
				user.setPassword(PasswordEncryptUtils.digest(newPassword));
			}else{
				user.setPassword(oldPassword);
			}
		}else{
			//only super admins can grant other super admin permission
			if(!subject.hasRole(PermissionManager.getRoleSuperAdmin()) && user.isSuperAdmin()){
				//the user is trying to grant a super admin permission
				throw new Exception("Super admin permission can only be granted by super admins!");
			}	
			// New users always get a digest of the password already checked non-blank above.
			user.setPassword(PasswordEncryptUtils.digest(newPassword));
		}
		
		 
		
		// Unset preferences get fixed defaults here so none of these fields is saved as null.
		if(user.getDefaultPageSize()==null){
			user.setDefaultPageSize(0);
		}
		if(user.getDefaultThumbnailSize()==null){
			user.setDefaultThumbnailSize(1);
		}
		if(user.getDefaultGroupId()==null){
			user.setDefaultGroupId(0);
		}
		if(user.getDefaultPresentationId()==null){
			user.setDefaultPresentationId(0);
		}
		if(user.getMinimalClientSide()==null){
			user.setMinimalClientSide(true);
		}
		if(user.getDomainAuthenticationRequired()==null){
			user.setDomainAuthenticationRequired(false);
		}
		if(user.getDisplayHelpfulTips()==null || StringUtils.isBlank(user.getDisplayHelpfulTips())){
			user.setDisplayHelpfulTips("00000000000000000000000000");
		}
		if(user.getAuthenticatorType()==null){
			user.setAuthenticatorType("");
		}
		if(user.isSuperAdmin()==false){
			user.setSuperAdmin(false);
		}
		
		//If the password is not set, but we're not using domain authentication, something is obviously wrong...
		//Don't save without a valid password hash!
		if(!StringUtils.isNotEmpty(user.getPassword()) && !user.getDomainAuthenticationRequired()){
			
			//And reset the cache before failing.
			userService.initialize();
			
			//And fail.
			ModelAndView mv = new ModelAndView("error"); 
			String errorMsg = "A system error occurred when saving your changes, please try saving again. If this has already failed twice, try resetting the password at the same time.";
			List<String> errorMsgs = new ArrayList<String>();
			errorMsgs.add(errorMsg);
			mv.addObject("errorMsgs", errorMsgs);
			mv.addObject("returnUrl", "/webadmin/users");
			return mv; 
		}
		
		// The same call is reached for new users and for edits of existing ones.
		userService.addUser(user);
		
		//clear the cache so the changes take effect immediately
		try{
			// Runs only after the save; a failure is logged at debug and printed but does not undo
			// the save or change the redirect.
			LunaSecurityUtils.clearAllCachedAuthorizationInfo();
			LunaSecurityUtils.clearCachedAuthenticationInfo(user);
		}catch(Exception e){
			logger.debug("Error in clearing security cache!");
			e.printStackTrace();
		}
		
		return new ModelAndView("redirect:users");
	}
	
	/**
	 * Batch delete of user.getIds(), answered in JSON: 405 with a localized error when the subject
	 * is not a super admin or the ids cover every super admin, otherwise an empty body after the
	 * delete.
	 */
	@RequestMapping(value="/users", method = RequestMethod.DELETE)
	public Object deleteUsers(@ModelAttribute("user") User user, HttpServletRequest request, HttpServletResponse response) throws Exception{
		
		Subject subject = SecurityUtils.getSubject();
		if(!subject.hasRole(PermissionManager.getRoleSuperAdmin())){
			Map<String,Object> toReturn = new HashMap<String,Object>();
			toReturn.put("error", messageSource.getMessage("error.only.super.admin.can.delete", null, request.getLocale()));
			response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return JsonView.Render(toReturn,request,response);
		}
		
		if(this.containsAllSuperAdmins(user.getIds())){
			Map<String,Object> toReturn = new HashMap<String,Object>();
			toReturn.put("error", messageSource.getMessage("error.cannot.unassign.last.super.admin", null, request.getLocale()));
			response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return JsonView.Render(toReturn,request,response);
		}
		
		//clear cached authentication infos
		try{
			// Authentication entries are cleared before the delete because getUser has to load
			// each user to clear it; ids that return null are skipped.
			Integer[] ids = user.getIds();
			//handle the concurrent situation
			for(int i=0;i<ids.length;i++){
				User u = userService.getUser(ids[i]);
				if(u!=null){
					LunaSecurityUtils.clearCachedAuthenticationInfo(u);
				}
			}
		}catch(Exception e){
			logger.debug("Error in clearing security cache!");
			e.printStackTrace();
		}
		
		userService.batchDeleteUsers(user.getIds());
		
		//clear all authorization info cache
		try{
			LunaSecurityUtils.clearAllCachedAuthorizationInfo();
		}catch(Exception e){
			logger.debug("Error in clearing authorization cache!");
			e.printStackTrace();
		}
		return JsonView.Render("",request,response);
	}
	
	@RequestMapping(value="/users", method = RequestMethod.POST)
	public String editUsers(@ModelAttribute("user") User user, HttpServletRequest request, HttpServletResponse response) throws Exception{
		Subject subject = SecurityUtils.getSubject();
		//only super admins can grant other super admin permission
		if(!subject.hasRole(PermissionManager.getRoleSuperAdmin()) && user.isSuperAdmin()){
			//the user is trying to grant a super admin permission
			throw new Exception("Granting super admin permission is not allowed!");
		}
		
		// E.g. posting superAdmin unset for ids [3,7] when 3 and 7 are the only super admins
		// redirects with an error and edits nothing.
		if(user.isSuperAdmin() == false && containsAllSuperAdmins(user.getIds())){
			response.sendRedirect("/webadmin/users?errorMsg="+ 
							URLEncoder.encode(
							messageSource.getMessage("error.cannot.unassign.last.super.admin", null, request.getLocale()),
							"UTF-8"
					));
			return null;
		}
		
		userService.batchEditUsers(user);
		
		//clear all authorization info cache
		try{
			LunaSecurityUtils.clearAllCachedAuthorizationInfo();
			//clear cached authentication info for the concerned users
			Integer[] ids = user.getIds();
			// Users are reloaded after the edit, so the cache entries are cleared for their
			// updated records.
			for(int i=0;i<ids.length;i++){
				User u = userService.getUser(ids[i]);
				if(u!=null){
					LunaSecurityUtils.clearCachedAuthenticationInfo(u);
				}
			}
		}catch(Exception e){
			logger.debug("Error in clearing security cache!");
			e.printStackTrace();
		}
		
		return "redirect:users";
	}
	
	@RequestMapping(value="/user", method = RequestMethod.DELETE)
	public Object deleteUser(@ModelAttribute("user") User user, HttpServletRequest request, HttpServletResponse response) throws Exception{
	
		Subject subject = SecurityUtils.getSubject();
		//list all super admins
		List<User> superAdmins = userService.getSuperAdmins();
		if(superAdmins != null && 
				superAdmins.size() == 1 && 
				superAdmins.get(0).getId().intValue() == user.getId().intValue()){
			Map<String,Object> toReturn = new HashMap<String,Object>();
			toReturn.put("error", messageSource.getMessage("error.cannot.delete.last.super.admin", null, request.getLocale()));
			response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return JsonView.Render(toReturn,request,response);
		}
		
		if(!subject.hasRole(PermissionManager.getRoleSuperAdmin())){
			Map<String,Object> toReturn = new HashMap<String,Object>();
			toReturn.put("error", messageSource.getMessage("error.only.super.admin.can.delete", null, request.getLocale()));
			response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return JsonView.Render(toReturn,request,response);
		}
		
		userService.deleteUser(user);
		
		//clear caches
		try{
			LunaSecurityUtils.clearAllCachedAuthorizationInfo();
			// Uses the posted user object, not a reloaded one, because the record is already
			// deleted.
			LunaSecurityUtils.clearCachedAuthenticationInfo(user);
		}catch(Exception e){
			logger.debug("Error in clearing security cache!");
			e.printStackTrace();
		}
		
		return JsonView.Render("",request,response);
	}
	
	//get the JSON object of the user's fields
	@RequestMapping(value="/getuser", method = RequestMethod.GET)
	public @ResponseBody String getUser(@RequestParam(value="username") String username){
		// Returns null for an empty or unknown username and when serialization fails; otherwise
		// the user as a JSON object string.
		if(username == null || username.isEmpty())
			return null;
		User user = userService.getUser(username);
		if(user == null)
			return null;
		//sanitize password
		user.setPassword("");
		try {
			return JsonUtils.constructJsonObject(user).toString();
		} catch (Exception e) {
			logger.error(user.toString(), e);
			return null;
		}
	}
	
	//get a username list with the given prefix
	@RequestMapping(value="/users/find", method = RequestMethod.GET)
	public @ResponseBody String findUsers(@RequestParam(value="prefix") String prefix){
		// Returns a JSON array of usernames starting with prefix, leaving out the account named
		// SYSTEM in any letter case; an empty prefix gives an empty string rather than [].
		if(prefix == null || prefix.isEmpty())
			return "";
		List<User> users = userService.findUsers(prefix);
		JSONArray arr = new JSONArray();
		if(users != null){
			for(User u: users){
				if(!StringUtils.equalsIgnoreCase(u.getUsername(), "SYSTEM")){
					arr.put(u.getUsername());
				}
			}
		}
		
		try {
			return arr.toString();
		} catch (Exception e) {
			logger.error("Prefix: " + prefix, e);
			return "";
		}
		
	}
	
	//get the allowed upload file extensions for the given user
	@RequestMapping(value="/file/extensions/allowed", method = RequestMethod.GET)
	public @ResponseBody String getAllowedFileExtensions(@RequestParam(value="username") String username){
		// Scans every user for an exact, case-sensitive username match and returns its
		// credential's upload formats; an unknown user, an unknown credential or null formats give
		// an empty string.
		List<User> userList = userService.listUsers();
		if(userList != null && !userList.isEmpty()){
			for(User u: userList){
				if(u.getUsername().equals(username)){
					int credentialId = u.getCredentialsId();
					Credential c = credentialService.getCredential(credentialId);
					if(c!=null){
						return (c.getSupportedUploadFormats()==null)? "": c.getSupportedUploadFormats();
					}
				}
			}
		}
		return "";
	}
	
	//get the JSON object of all users
		@RequestMapping(value="/getallusers", method = RequestMethod.GET)
		public @ResponseBody UserList getAllUsers(){
			//Don't supply the user's password to the client.
			List<User> users = userService.listUsers();
			users = clearPasswords(users);
			return new UserList(users);
		}
	
	@RequestMapping(value="/getlibraryusers", method = RequestMethod.GET)
	public @ResponseBody String getLibraryUsers(@RequestParam(value="userid",required=false)  Integer[] userIds) throws Exception{
		List users = null;
		if(userIds != null && userIds.length != 0){
			users = userService.listUsers(null, null, userIds);
		}else{
			users = userService.listUsers();
		}
		
		//Don't supply the user's password to the client.
		users = clearPasswords(users);
		
		UserList list = new UserList(users);
		return new JSONObject(list).toString();
	}
	
	/**
	 * Blanks each user's password in place and returns the same list; null passes through
	 * unchanged.
	 */
	private List<User> clearPasswords(List<User> users){
		if(users == null){
			return null;
		}
		for(User u:users){
			u.setPassword("");
		}
		return users;
	}
	
	/**
	 * Returns true when every super admin's id appears in userIds, by removing matched super
	 * admins from the service's list and checking that it ends empty. E.g. with super admins 3 and
	 * 7, ids [7] leaves 3 and gives false, while ids [3,7,9] empties the list and gives true. With
	 * no super admins at all it also returns true.
	 */
	private boolean containsAllSuperAdmins(Integer[] userIds){
		List<User> superadmins = userService.getSuperAdmins();
		// if all the super admins are in the userIds, fail the edit operation
		for (Iterator<User> i = superadmins.iterator(); i.hasNext();) {
			User u = i.next();
			for (int j = 0; j<userIds.length; j++) {
				if (userIds[j].intValue() == u.getId().intValue()) {
					// Removing through the iterator avoids a ConcurrentModificationException; the
					// list returned by getSuperAdmins has to be modifiable.
					i.remove();
					break;
				}
			}
		}
		if(superadmins.isEmpty()){
			return true;
		}
		return false;
		
	}
	
    @Autowired
    public void setUserService(UserService userService) {
        this.userService = userService;
    }
    
    @Autowired
    public void setCredentialService(CredentialService credentialService) {
		this.credentialService = credentialService;	
	}
	
	/**
	 * Called by Spring through MessageSourceAware; every localized label and error message in this
	 * controller depends on it.
	 */
	public void setMessageSource(MessageSource messageSource){
		this.messageSource = messageSource; 
	}


}
