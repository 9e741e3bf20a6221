/*
 * Serves the web admin login page and handles its submission through Shiro. A GET builds the login
 * view with localized form field definitions; a POST authenticates a username/password token
 * tagged with the client IP, stores the user in the session through SessionManager, and lets in
 * only subjects holding the administrator permission. A successful login then either renders a
 * view directly (automatic logins) or redirects to the request Shiro saved before the login, with
 * createRedirectBase building an absolute URL on the same host.
 */
package com.talrabex.webadmin.control;

import com.talrabex.webadmin.SessionManager;
import com.talrabex.webadmin.domain.FormFieldProperties;
import com.selmevia.insight.core.domain.User;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.mgt.LunaWebSecurityManager;
import com.selmevia.security.permission.PermissionManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.util.SavedRequest;
import org.apache.shiro.web.util.WebUtils;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class LoginController implements MessageSourceAware {
    protected final Log logger = LogFactory.getLog(getClass());

    /** Message source for this context, loaded from localized messages. */
    private MessageSource messageSource;

    /**
     * @return the form fields of the login page
     */
    private FormFieldProperties[] getFormProperties() {
        // Entries come in pairs: the first carries only the label text, looked up in the message
        // source under the JVM default locale rather than the request's locale; the second has an
        // empty label and a type string of text or password.
        FormFieldProperties[] ffp = { new FormFieldProperties("", "username", messageSource.getMessage(
                "form.field.login.username", null, Locale.getDefault()), "", "false"),
                new FormFieldProperties("username", "username", "", "text", "false"),
                new FormFieldProperties("", "password", messageSource.getMessage("form.field.login.password", null,
                        Locale.getDefault()), "", "false"),
                new FormFieldProperties("password", "password", "", "password", "false") };
        return ffp;
    }

    protected Object formBackingObject(HttpServletRequest request) throws Exception {
        return new Object();
    }

    protected Map<String, Object> referenceData(HttpServletRequest request) throws Exception {
        return new HashMap<String, Object>();
    }

    /**
     * Renders the login form; the "map" model entry is always an empty map, and the field
     * definitions go in separately under "formFields".
     */
    @RequestMapping(value = "/login.htm", method = RequestMethod.GET)
    public ModelAndView processRequest(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> map = new HashMap<String, Object>();
        ModelAndView mv = new ModelAndView("login", "map", map);
        mv.addObject("formFields", getFormProperties());
        // DENY forbids browsers from showing the login page inside a frame on any site.
        response.setHeader("X-Frame-Options", "DENY");
        return mv;
    }

    @RequestMapping(value = "/login.htm", method = RequestMethod.POST)
    public ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command)
            throws Exception {

        String username = request.getParameter("username");
        String password = request.getParameter("password");
        // Only the exact value "true", in any letter case, counts as an automatic login, both when
        // choosing the target URL and when choosing between view and redirect.
        String autoLogin = request.getParameter("autoLogin");

        // If "autoLogin" is set to "true", the user came from an automatic
        // login/redirection attempt.

        logger.debug("username = " + username);

        // create the login token:
        IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(username, password);
        // The client address travels with the credentials so the security layer can see where the
        // attempt came from.
        token.setIpAddress(request.getRemoteAddr());

        Subject subject = SecurityUtils.getSubject();
        try {
            subject.login(token);
            if (subject.isAuthenticated()) {

                // The cast needs the configured security manager to be a LunaWebSecurityManager;
                // otherwise the ClassCastException lands in the generic catch below and the user
                // sees "Login invalid".
                LunaWebSecurityManager manager = (LunaWebSecurityManager) org.apache.shiro.SecurityUtils
                        .getSecurityManager();

                User user = manager.getUser(username);
                SessionManager.setUsername(request, username);
                SessionManager.setAuthenticatedEntity(request, user);

                // An authenticated user without the administrator permission gets the login view
                // with an access-denied flag; the finally block still runs, so the token is
                // cleared on this early return too.
                if (!subject.isPermitted(PermissionManager.getLunaAdministrator())) {
                    ModelAndView mv = new ModelAndView("login");
                    mv.addObject("webAdminAccessDenied", true);
                    return mv;
                }
            }
            // Runs after a successful login call and the permission check, so a denied user never
            // gets this session attribute.
            request.getSession().setAttribute("USERNAME", username);
        } catch (UnknownAccountException ex) {
            // The Shiro exception message is passed to the login view as the "error" request
            // attribute.
            request.setAttribute("error", ex.getMessage());
        } catch (IncorrectCredentialsException ex) {
            request.setAttribute("error", ex.getMessage());
        } catch (Exception ex) {
            // unknown error from shiro
            request.setAttribute("error", "Login invalid");
            ex.printStackTrace();
        } finally {
            // Wipes the credentials held in the token whether login succeeded, failed or threw.
            token.clear();
        }

        // Catches every failure path above, because each catch only records an error and falls
        // through with an unauthenticated subject.
        if (!subject.isAuthenticated()) {

            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

            return new ModelAndView("login");
        }

        // when here user is authenticated

        // we need to redirect to the page they had requested.

        SavedRequest savedRequest = WebUtils.getAndClearSavedRequest(request);

        String requestUrl = "";

        if (savedRequest == null) {

            if (autoLogin != null && autoLogin.equalsIgnoreCase("true")) {
                // if they came in with an automatic login, they won't be given a saved request
                // from shiro.
                requestUrl = "users";
            } else {
                // no saved request: go to the default page
                requestUrl = "/webadmin/credential";
            }

        } else {

            // the request shiro saved before sending the user to the login page
            requestUrl = savedRequest.getRequestUrl();
        }

        // automatic logins get the view directly, others are redirected

        if (autoLogin != null && autoLogin.equalsIgnoreCase("true")) {
            return new ModelAndView(requestUrl);
        } else {
            // The saved request URL and the default path both start with a slash, which
            // createRedirectBase needs because it appends the path directly after the host or
            // port; null is returned because the redirect has already been written to the
            // response.
            response.sendRedirect(createRedirectBase(request, response, requestUrl, false));
            return null;
        }

    }

    /**
     * A tool to create an absolute URL for the same host.
     * 
     * @param request
     * @param response
     * @param redirectUrl
     * @param sslEnabled
     * @return the absolute URL
     */

    public static String createRedirectBase(HttpServletRequest request, HttpServletResponse response,
            String redirectUrl, boolean sslEnabled) {
        StringBuilder returnUrl = new StringBuilder();
        if (sslEnabled) {
            returnUrl.append("https://");
        } else {
            returnUrl.append("http://");
        }
        returnUrl.append(request.getServerName());

        // A port is added only when neither HTTPS is requested nor the current request is secure,
        // so HTTPS URLs never carry a port, even a non-standard one.
        if (!sslEnabled && !request.isSecure()) {
            if (request.getLocalPort() != 80) {
                returnUrl.append(":").append(request.getLocalPort());
            }
        }

        returnUrl.append(redirectUrl);

        return returnUrl.toString();
    }

    /**
     * Called by Spring because the class implements MessageSourceAware; getFormProperties depends
     * on this field being set first.
     */
    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }
}
