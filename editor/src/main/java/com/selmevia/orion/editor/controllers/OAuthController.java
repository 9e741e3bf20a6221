/*
 * Serves the provider side of an OAuth 1.0 three-legged flow, plus pages where a signed-in user
 * registers and lists client apps. A consumer first calls request_token. The user then signs in on
 * the authorize form, and the user name and the collections they hold full entity rights on are
 * recorded on the token's accessor. The consumer then trades that token at access_token and can
 * check signed calls with ping. The consumer list is pushed into the injected provider once at
 * start-up, and each newly created app is added to it. The consumer service field is replaced by
 * several handlers, so it is shared, mutable state.
 */
package com.selmevia.orion.editor.controllers;

import com.talrabex.insight.server.SimpleDate;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.service.OAuthConsumerService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Login;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.media.MediaServiceFacade;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.oauth.LunaOAuthProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.server.OAuthServlet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class OAuthController {
	
	private static final Logger logger = Logger.getLogger(OAuthController.class);
	
	//used to generate consumer keys and secrets
	private static final SecureRandom secureRandom = new SecureRandom();
	
	protected Editor inscribe;
	/**
	 * Built in setInscribe from the injected editor, so it stays null until that setter runs.
	 */
	protected ControllerHelper controllerHelper = null;
	/**
	 * Put into the model under "title" when the authorize form is shown again after a failed
	 * sign-in.
	 */
	protected String title = "LUNA Library";
	
	/**
	 * Reassigned to a fresh service in init and in every developer-page handler, so no handler
	 * relies on an earlier instance.
	 */
	private OAuthConsumerService oAuthConsumerService = null;
	private LunaOAuthProvider lunaOAuthProvider = null;
	private UserService userService = null;
	
	/**
	 * Runs after the setter injections, so the provider field is normally set by now. Each stored
	 * consumer is copied into a map of string fields, and the whole list is handed to the provider
	 * in one call. A SQL or IO failure is only printed, and the provider then starts with no
	 * consumers loaded.
	 */
	@PostConstruct
		public void init() {
		try {
			oAuthConsumerService = new OAuthConsumerService();
			
			//load consumers
			List<OAuthConsumer> consumers = oAuthConsumerService.getOAuthConsumers();
			
			//get List of Map<String, String> of consumer details
			List<Map<String, String>> detailList = new ArrayList<Map<String, String>>();
			
			// With no provider the stored consumers are still read, but nothing is loaded.
			if (lunaOAuthProvider != null) {
			
				for(OAuthConsumer c : consumers) {
					Map<String, String> detail = new HashMap<String, String>();
					detail.put("consumerName", c.getConsumerName());
					detail.put("consumerKey", c.getConsumerKey());
					detail.put("consumerSecret", c.getConsumerSecret());
					detail.put("description", c.getDescription());
					// Id, creation time and owner are optional, so their keys are left out of the
					// map rather than stored as "null". The other fields are put in even when
					// their value is null.
					if (c.getConsumerId() != null) {
						detail.put("consumerId", String.valueOf(c.getConsumerId()));
					}
					if (c.getCreatedTimeStamp() != null) {
						detail.put("createdTimeStamp", String.valueOf(c.getCreatedTimeStamp()));
					}
					if (c.getUserId() != null) {
						detail.put("userId", String.valueOf(c.getUserId()));
					}
					detail.put("callbackUrl", c.getCallbackURL());
					detailList.add(detail);
				}
				// Called once with the full list, after every consumer has been converted.
				lunaOAuthProvider.loadConsumers(detailList);
				
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		
	}
	
	/**
	 * The accessor is found from the request token carried in the query. On an IOException the
	 * view is still returned, only without "appName".
	 */
	@RequestMapping(value = "/oauth/authorize", method = RequestMethod.GET)
	public ModelAndView showAuthorize(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		//display the authorize form for the consumer that owns the request token
		ModelAndView mv = new ModelAndView("oauth/authorize");
		OAuthMessage requestMessage = null;
		try {
			requestMessage = OAuthServlet.getMessage(request, null);
			OAuthAccessor accessor = LunaOAuthProvider.getAccessor(requestMessage);
			mv.addObject("appName", accessor.consumer.getConsumerName());
		} catch (OAuthProblemException e) {
			// an unknown or invalid request token is reported as the other OAuth calls report it
			lunaOAuthProvider.handleException(e, request, response, true);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mv;
	}

	/**
	 * Signs the user in, requires them to hold full rights on at least one collection, then
	 * authorizes the request token and redirects to the consumer. The 401 view is returned when
	 * sign-in fails and the "oauth/authorize" 401 view when no collection qualifies. The login
	 * page is shown when the user record is missing. Any other exception goes to the provider's
	 * OAuth error response.
	 */
	@RequestMapping(value = "/oauth/authorize", method = RequestMethod.POST)
	public ModelAndView handleAuthorize(Login login, Map<String, Object> model,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		
		String username = login.getUsername();
		String password = login.getPassword();

		logger.debug("username = " + username);
		
		//attempt to authenticate the user
		IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(username, password);
		
		try {
			ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder
					.currentRequestAttributes();
			String remoteAddress = requestAttributes.getRequest().getRemoteAddr();
			logger.debug("remote address = " + remoteAddress);
			// The client address travels with the credentials, so the realm can check the address
			// as well as the password.
			token.setIpAddress(remoteAddress);
			
			//set things up for Shiro
			Subject subject = SecurityUtils.getSubject();
			// Logging out first makes sure a session already signed in under another account
			// cannot satisfy the check below.
			subject.logout();
			
			// post the token using Shiro's login
			try {
				// A failed login is caught here and left for the isAuthenticated check, and its
				// message is kept as a request attribute.
				subject.login(token);
	        } catch (org.apache.shiro.authc.AuthenticationException ae) {
	        	logger.error("message: " + ae.getMessage());
	        	logger.error("cause: " + ae.getCause());
	        	request.setAttribute("error", ae.getMessage());
	        }

            // A failed sign-in shows the "authorize" view, which differs from the
            // "oauth/authorize" view used for the no-collection case below.
            if (!subject.isAuthenticated()) {
            	//authentication failed
            	response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				ModelAndView mv = new ModelAndView("authorize");
				model.put("title", this.title);
				mv.addAllObjects(model);
				return mv;
            }
            
			List<String> authorizedCollectionIds = getAuthorizedCollections(subject);
			// The list comes from getAuthorizedCollections and is never null. An empty list means
			// no collection grants all four rights.
			if (authorizedCollectionIds == null || authorizedCollectionIds.size() == 0) {
            	//authorization failed, the user cannot create, delete, edit and read any collection
            	response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				ModelAndView mv = new ModelAndView("oauth/authorize");
				model.put("title", this.title);
				mv.addAllObjects(model);
				return mv;
            }
            
			//load back the token accessor
            OAuthMessage requestMessage = OAuthServlet.getMessage(request, null);
			// The request token is read again from this POST's parameters, so the form has to send
			// it back.
			OAuthAccessor accessor = LunaOAuthProvider.getAccessor(requestMessage);

            User user = userService.getUser(username);
            
            // The user signed in but has no user record, so the login page is shown again with the
            // consumer's description and callback instead of authorizing.
            if (user == null) {
            	return sendToAuthorizePage(request, response, accessor);
            }
            
            //mark the accessor as authorized for the user and their collections
            lunaOAuthProvider.markAsAuthorized(accessor, user.getUsername(), authorizedCollectionIds);
            
			//go back to the consumer; the response is complete
            returnToConsumer(request, response, accessor);
            return null;
			
			
		} catch (UnknownAccountException ex) {
			logger.error("" + ex.getMessage());
			model.put("message", ex.getMessage());
			
		} catch (IncorrectCredentialsException ex) {
			logger.error("" + ex.getMessage());
			model.put("message", ex.getMessage());
			
		} catch (AuthenticationException ae) {
			logger.error("" + ae.getMessage());
			model.put("message", ae.getMessage());
			
		} catch (Exception e) {
			lunaOAuthProvider.handleException(e, request, response, true);
			return null;
		} finally {
			// Runs on every path, including early returns, so the token's stored credentials are
			// cleared after each attempt.
			token.clear();
		}
		// Reached only when one of the three sign-in exceptions is thrown outside the inner login
		// call. Their message is then in the model.
		return new ModelAndView("oauth/authorized");
	}
	
	/*
	Validates the consumer's request and responds with a new request token and token secret.
	 */
	@RequestMapping(value = "/oauth/request_token", method = {RequestMethod.GET, RequestMethod.POST})
	public void handleRequestToken(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		try {
			OAuthMessage requestMessage = OAuthServlet.getMessage(request, null);
			// The consumer is looked up from the key in the signed message. An unknown key or a
			// bad signature throws, and the error response is written through handleException.
			OAuthConsumer consumer = lunaOAuthProvider.getConsumer(requestMessage);
			OAuthAccessor accessor = new OAuthAccessor(consumer);
			LunaOAuthProvider.VALIDATOR.validateMessage(requestMessage, accessor);
			
			// An optional accessor secret sent by the consumer is kept on the accessor. Without
			// the parameter no property is set.
			String secret = requestMessage.getParameter("oauth_accessor_secret");
			if (secret != null) {
				accessor.setProperty("oauth_accessor_secret", secret);
			}
			
			//create a request token and a secret
			lunaOAuthProvider.generateRequestToken(accessor);
			
			//send back the response in a form
			response.setContentType("text/plain");
			OutputStream out = response.getOutputStream();
			// The body is a form-encoded pair, for example
			// oauth_token=<token>&oauth_token_secret=<secret>, sent as text/plain as OAuth 1.0
			// clients expect.
			OAuth.formEncode(
					OAuth.newList(
							new String[] {
									"oauth_token", accessor.requestToken,
									"oauth_token_secret", accessor.tokenSecret
							}), 
							out);
			out.close();
		} catch (Exception e) {
			lunaOAuthProvider.handleException(e, request, response, true);
		}
	}

	/*
	Exchanges an authorized request token for an access token and token secret.
	 */
	@RequestMapping(value = "/oauth/access_token", method = {RequestMethod.GET, RequestMethod.POST})
	public void handleAccessToken(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		try {
			OAuthMessage requestMessage = OAuthServlet.getMessage(request, null);
			OAuthAccessor accessor = LunaOAuthProvider.getAccessor(requestMessage);
			LunaOAuthProvider.VALIDATOR.validateMessage(requestMessage, accessor);
			
			//make sure token is authorized
			if (!Boolean.TRUE.equals(accessor.getProperty("authorized"))) {
				// Only Boolean.TRUE passes. A missing flag or any other value ends in a
				// permission_denied problem.
				throw new OAuthProblemException("permission_denied");
			}
			
			//generate an access token and secret for the request token
			lunaOAuthProvider.generateAccessToken(accessor);
			
			//form encode the access token
			response.setContentType("text/plain");
			OutputStream out = response.getOutputStream();
			OAuth.formEncode(OAuth.newList(
					new String[] {
							"oauth_token", accessor.accessToken,
							"oauth_token_secret", accessor.tokenSecret
					}),
					out);
			out.close();
			
		} catch (Exception e) {
			lunaOAuthProvider.handleException(e, request, response, true);
		}
	}
	
	/*
	Validates a signed request and echoes the user id, request parameters and authorized collections.
	 */
	@RequestMapping(value = "/oauth/ping", method = RequestMethod.GET)
	protected void handlePing(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		try {

			OAuthMessage requestMessage = OAuthServlet.getMessage(request, null);
			OAuthAccessor accessor = LunaOAuthProvider.getAccessor(requestMessage);
			LunaOAuthProvider.VALIDATOR.validateMessage(requestMessage, accessor);
			
			//the user id and authorized collections are stored in the accessor
            String userId = (String) accessor.getProperty("user");
            // The collections property is cast without a check. If it is absent, the loop below
            // throws, and the error goes to handleException.
            List<String> authorizedCollectionIds = (List<String>) accessor.getProperty("collections");
			
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			
			// Echoes every request parameter, the oauth_* ones included, one value per line. For
			// example, a=1&a=2 prints "a: 1" and "a: 2".
			out.println("[Your UserId:" + userId + "]");
		    // loop through each request parameter and put it on the output
		    for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
		        String[] values = parameter.getValue();
		        for (String value : values) {
		        	out.println(parameter.getKey() + ": " + value);
		        }
		    }

		    out.println("Your authorized collections:");
		    for (String cid : authorizedCollectionIds) {
		    	out.println(cid);
		    }
		    
			out.close();
		} catch (Exception e) {
			// Unlike the other OAuth endpoints, the last argument here is false.
			lunaOAuthProvider.handleException(e, request, response, false);
		}
	}

	@RequestMapping(value="/developers/create", method = RequestMethod.GET)
	public ModelAndView handleOAuthConsumer(HttpServletRequest request,
			HttpServletResponse response) {
		// Shows the empty app form, with no consumer and no error.
		return this.sendToAppCreationPage(request, response, null, null);
	}
	
	@RequestMapping(value="/developers/create", method = RequestMethod.POST)
	public ModelAndView handleOAuthConsumerCreate(HttpServletRequest request,
			HttpServletResponse response) {
		Subject subject = SecurityUtils.getSubject();
		Object username = subject.getPrincipal();
		// The signed-in principal is cast to a user name. If no user is found, the app is stored
		// with no owner id.
		User user = userService.getUser((String)username);
		
		try {
			oAuthConsumerService = new OAuthConsumerService();
			
			String appName = request.getParameter("appName");
			String description = request.getParameter("shortDescription");
			String callbackUrl = request.getParameter("callbackURL");
			
			// Key, secret and creation time start out null here and are filled in below, once the
			// name has been checked.
			OAuthConsumer oauthconsumer = new OAuthConsumer(callbackUrl, appName, null, null, null, null, description, null, user==null?null:user.getId());
			
			// A null or empty name is rejected before any database lookup.
			if (oauthconsumer.getConsumerName() == null || oauthconsumer.getConsumerName().length() == 0) {
				return sendToAppCreationPage(request, response, oauthconsumer, "You must provide an app name.");
			} else {
				//does app name already exist?
				List<OAuthConsumer> consumers = oAuthConsumerService.getOAuthConsumers();
				for (OAuthConsumer c : consumers) {
					// Names are compared ignoring case, so "Photos" is refused if "photos" already
					// exists.
					if (c.getConsumerName().equalsIgnoreCase(oauthconsumer.getConsumerName())) {
						return sendToAppCreationPage(request, response, oauthconsumer, "App name already exists.");
					}
				}
				
				//build key here
				String key = StringUtils.replace(appName, " ", "");
				// Spaces are removed, at most eight characters are kept, and five random ones are
				// added. For example, "My Photo App" becomes "MyPhotoA" plus five characters, 13
				// in all, while "Abc" becomes "Abc" plus five, eight in all.
				key = key.substring(0, (key.length() >= 8)?8:key.length()) + random(5);
				oauthconsumer.setConsumerKey(key);
				// The secret is 30 characters from the same alphabet as the key suffix.
				oauthconsumer.setConsumerSecret(random(30));
				oauthconsumer.setCallbackURL(callbackUrl);
				
				SimpleDate simpleDate = new SimpleDate();
				simpleDate.setTimeInMillis(System.currentTimeMillis());
				// The creation time is stored as the long value SimpleDate derives from the
				// current millisecond clock.
				oauthconsumer.setCreatedTimeStamp(simpleDate.getAsLong());
				
				oAuthConsumerService.createOAuthConsumer(oauthconsumer);
				
				// The stored record is read back by its new key, and that copy, not the object
				// built above, is added to the provider and shown.
				OAuthConsumer c = oAuthConsumerService.getOAuthConsumer(oauthconsumer.getConsumerKey());
				lunaOAuthProvider.addConsumer(c);
				return sendToAppCreationPage(request, response, c, null);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure while creating shows the form again with an error.
		return sendToAppCreationPage(request, response, null, "The app could not be created.");
		
	}
	
	@RequestMapping(value="/developers/apps", method = RequestMethod.GET)
	public ModelAndView getOAuthConsumersByUserId(HttpServletRequest request,
			HttpServletResponse response) {
		Subject subject = SecurityUtils.getSubject();
		Object username = subject.getPrincipal();
		User user = userService.getUser((String)username);
		
		try {
			oAuthConsumerService = new OAuthConsumerService();
			// If the principal has no user record, getId throws a NullPointerException, which is
			// not caught here.
			List<OAuthConsumer> consumers = oAuthConsumerService.getOAuthConsumersByUserId(user.getId());
			
			ModelAndView mv = new ModelAndView("developers/list");
			mv.addObject("appList", consumers);
			return mv;
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Shows an app only if it belongs to the signed-in user; a matching id owned by anyone else
	 * gives null. The page shows the key and secret, because no error is passed.
	 */
	@RequestMapping(value="/developers/app/{Id}", method = RequestMethod.GET)
	public ModelAndView getAppDescription(HttpServletRequest request,
			HttpServletResponse response, @PathVariable("Id") int id) {
		Subject subject = SecurityUtils.getSubject();
		Object username = subject.getPrincipal();
		User user = userService.getUser((String)username);
		
		try {
			oAuthConsumerService = new OAuthConsumerService();
			List<OAuthConsumer> consumers = oAuthConsumerService.getOAuthConsumersByUserId(user.getId());
			
			if (consumers == null) return null;
			
			for (OAuthConsumer c : consumers) {
				// The int path variable is boxed before equals, so it matches only when the stored
				// id equals it as the same boxed type.
				if (c.getConsumerId().equals(id)) {
					return sendToAppCreationPage(request, response, c, null);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null;	
	}
	
	/**
	 * Example: if the consumer registered a callback and the request asks for a host that differs
	 * from it, the registered callback is used. If nothing is registered, the result is "none"
	 * whatever the request asked for.
	 */
	private void returnToConsumer(HttpServletRequest request,
			HttpServletResponse response, OAuthAccessor accessor)
			throws IOException, ServletException {
		//if oauth callback is 'none' and a value has been provided in the
		//consumer creation, then we use the callback from the consumer
        //if oauth callback has value, and the value has been provided in the consumer
		//creation, then we verify the callbackUrl's scheme, host and port are the same as the consumer
		//creation's else we use the consumer creation's
        String registeredCallback = accessor.consumer.getCallbackURL();
		String callback = request.getParameter("oauth_callback");
		if ("none".equals(callback) && !StringUtils.isBlank(registeredCallback)) {
			callback = registeredCallback;
        } else if (!StringUtils.isBlank(registeredCallback) && !"none".equals(registeredCallback)) {
        	// A requested callback wins only when it passes isAllowedCallback against the
        	// registered one. A blank request falls back to the registered value.
        	if (StringUtils.isBlank(callback) || !isAllowedCallback(callback, registeredCallback)) {
        		callback = registeredCallback;
        	}
        } else {
            // Reached when the registered callback is blank, or when it is "none" and the request
            // asked for something other than "none".
            callback = "none";
        }

        //go back to consumer with oauth token
        if ("none".equals(callback)) {
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.println("You have successfully authorized '"
                    + accessor.consumer
                            .getProperty("description") + 
                    "'. Please close this browser window and click continue in the client.");
            out.close();
        } else {
            String token = accessor.requestToken;
            // The request token is added as the oauth_token query parameter, so the consumer can
            // exchange it at access_token.
            if (token != null) {
                callback = OAuth.addParameters(callback, "oauth_token", token);
            }
            // A 302 with a Location header is written by hand, and the caller returns null so no
            // view is rendered after it.
            response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
            response.setHeader("Location", callback);
        }
	}
	
	/**
	 * Allows a callback only when scheme, host and effective port match the registered one; the
	 * path is ignored. Blank or unparsable values and missing schemes or hosts all give false.
	 */
	private static boolean isAllowedCallback(String requested,
            String registered) {
		if (StringUtils.isBlank(requested) || StringUtils.isBlank(registered)) {
			return false;
		}
		
        try{
			URI requestedUri = new URI(requested);
			URI registeredUri = new URI(registered);
			
			String scheme = requestedUri.getScheme();
			String registeredScheme = registeredUri.getScheme();
			
			if ( scheme == null || registeredScheme == null )
			{
				return false;
			}
			
			// Only http and https are accepted, and the scheme must equal the registered one
			// ignoring case, so http never matches a registered https.
			if ( !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) || !scheme.equalsIgnoreCase(registeredScheme))
			{
				return false;
			}
			
			// Hosts are compared ignoring case, but exactly otherwise, so a subdomain of the
			// registered host does not match.
			if ( requestedUri.getHost() == null || registeredUri.getHost() == null || !requestedUri.getHost().equalsIgnoreCase(registeredUri.getHost()) )
			{
				return false;
			}
			
			//get HTTPS port or HTTP port
			int defaultPort = "https".equalsIgnoreCase(scheme) ? 443 : 80;
			//get requested port if set else get default port
			int requestedPort = requestedUri.getPort() == -1 ? defaultPort : requestedUri.getPort();
			//get registered port if set else get default port
			int registeredPort = registeredUri.getPort() == -1 ? defaultPort : registeredUri.getPort();
			
			// Example: an https URI with no port and an https URI with port 443 both resolve to
			// 443 and match, while ports 8080 and 80 do not.
			return requestedPort == registeredPort;
			
        } catch ( URISyntaxException e )
        {
        	return false;
        }
    }
	
	/**
	 * Fills the login view with the consumer's description, a checked callback and the request
	 * token. An empty callback becomes "none", and "none" is kept as is. A disallowed callback
	 * becomes the registered one, or "none" when that is blank.
	 */
	private ModelAndView sendToAuthorizePage(HttpServletRequest request, HttpServletResponse response,
			OAuthAccessor accessor) throws IOException, ServletException {
			
		ModelAndView mv = new ModelAndView("login");
		
		//verify callback
		String callback = request.getParameter("oauth_callback");
		if ( callback == null || callback.length() <= 0) {
			callback = "none";
		}
		else
		{
			if (!"none".equals(callback))
			{
				if (!isAllowedCallback(callback, accessor.consumer.getCallbackURL()))
				{
					//set default callback
					callback = accessor.consumer.getCallbackURL(); //get default value
					if (StringUtils.isBlank(callback)) {
						callback = "none";
					}
				}
			}
		}
		
		mv.addObject("CONS_DESC", accessor.consumer.getDescription());
		mv.addObject("CALLBACK", callback);
		mv.addObject("TOKEN", accessor.requestToken);
        return mv;
	}
	
	/**
	 * Shared by the create, error and detail pages. The key, secret and "created" flag are added
	 * only when a consumer is given and the error is null. An empty error string counts as no
	 * error for the flag, but no error message is shown for it.
	 */
	private ModelAndView sendToAppCreationPage(HttpServletRequest request, HttpServletResponse response,
			OAuthConsumer oauthconsumer, String error) {
		
		ModelAndView mv = new ModelAndView("developers/create");
		mv.addObject("formAction", "/editor/e/developers/create");
		
		if (oauthconsumer != null) {
			mv.addObject("appname", oauthconsumer.getConsumerName());
			mv.addObject("description", oauthconsumer.getDescription());
			mv.addObject("callbackUrl", oauthconsumer.getCallbackURL());
			
			if (error == null) {
				mv.addObject("created", true);
				mv.addObject("secret", oauthconsumer.getConsumerSecret());
				mv.addObject("key", oauthconsumer.getConsumerKey());
			}
		}
		
		if (error != null && error.length() > 0) {
			//display error
			mv.addObject("error", error);
		}
		
		return mv;
	}
	
	//collections for which the user may create, delete, edit and read entities
	private List<String> getAuthorizedCollections(Subject subject) {
		// The map comes from the media facade singleton and covers every media collection it
		// returns.
		List<String> collectionIds = new ArrayList<String>();
		Hashtable<String, Collection> collectionMap = MediaServiceFacade.getInstance().getAllMediaCollections();
		for (String cid : collectionMap.keySet()) {
			// All four rights are checked against the map key. For key "12" the subject needs
			// create:entity:12, delete:entity:12, edit:entity:12 and read:entity:12.
			if (subject.isPermitted("create:entity:" + cid) &&
					subject.isPermitted("delete:entity:" + cid) &&
					subject.isPermitted("edit:entity:" + cid) &&
					subject.isPermitted("read:entity:" + cid)) {
				// The stored id is the collection's own id string, not the map key that was used
				// for the permission checks.
				collectionIds.add(collectionMap.get(cid).getCollectionIdString());
			}
		}
		return collectionIds;
	}
	
	/**
	 * Builds a string of exactly length characters. Zero gives an empty string.
	 */
	private String random(int length) {
		String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXTZabcdefghiklmnopqrstuvwxyz";
		String result = "";
		for (int i=0; i<length; i++){
			// Each character is an independent uniform pick from the alphabet, made with the
			// shared SecureRandom.
			int rnum = secureRandom.nextInt(chars.length());
			result += chars.substring(rnum,rnum+1);
		}
		return result;
	}
	
    @Autowired
    @Resource(name="inscribe")
    public void setInscribe(Editor inscribe) {
        this.inscribe = inscribe;
        // A new helper is built on each injection, so it always wraps the current editor.
        controllerHelper = new ControllerHelper(inscribe);
    }
    
    /**
     * The provider must be set before init runs. Every OAuth handler calls it, the error path
     * included.
     */
    @Autowired
    public void setLunaOAuthProvider(LunaOAuthProvider lunaOAuthProvider) {
    	this.lunaOAuthProvider = lunaOAuthProvider;
    }
    
    @Autowired
    public void setUserService(UserService userService) {
    	this.userService = userService;
    }
}
