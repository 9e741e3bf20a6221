package com.selmevia.orion.editor.web.aop;

import com.selmevia.inscribe.service.UploaderSecurityService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.controllers.UploaderFileReceiveController;
import com.selmevia.orion.editor.controllers.UploaderWebServiceController;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.web.SessionManager;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.http.HttpStatus;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.server.ResponseStatusException;

/**
 * This aspect validates the tickets used to gain access to the uploader controllers.  If the
 * ticket is valid, this aspect will set the user that was extracted from the ticket.
 */
@Aspect
public class UploaderTicketsAspect implements Ordered {
    private final Log logger = LogFactory.getLog(this.getClass());

    private int order = 0;

    private UploaderSecurityService uploaderSecurityService;
    private UserService userService;

    /**
     * Matches every annotated controller dispatch. For handleInternal the arguments are request,
     * response and handler, in that order; the checks below narrow it to the two uploader
     * controllers.
     */
    @Before("execution(* org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter.handleInternal(..))")
    public void beforeControllerExecution(JoinPoint jp) throws Exception {
        Object[] args = jp.getArgs();
        // A call without at least the request, response and handler arguments cannot be inspected,
        // so it passes through unchecked.
        if (args == null || args.length < 3) {
            return;
        }

        HttpServletRequest request = (HttpServletRequest) args[0];
        HttpServletResponse response = (HttpServletResponse) args[1];
        Object handler = args[2];
        if (!(handler instanceof HandlerMethod)) {
            return;
        }

        HandlerMethod hm = (HandlerMethod) handler;
        Class<?> beanType = hm.getBeanType();
        // Exact class equality: only these two bean types are checked, not subclasses of them.
        if (!(beanType.equals(UploaderWebServiceController.class) || beanType.equals(UploaderFileReceiveController.class))) {
            return;
        }

        logger.info("UploaderTicketsAspect triggered on: " + hm.getMethod().toGenericString());
        logger.debug("Args: " + Arrays.toString(args));

        // A "ticket" query or form parameter takes precedence over a "ticket" header.
        String ticket = request.getParameter("ticket");
        if (ticket == null) {
            ticket = request.getHeader("ticket");
        }

        // getPrivateKeyHandler is not protected by a ticket, so it is skipped.
        if (beanType.equals(UploaderWebServiceController.class) && "getPrivateKeyHandler".equals(hm.getMethod().getName())) {
            return;
        }

        if (!uploaderSecurityService.isTicketValid(ticket, null, request.getRemoteAddr())) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.setHeader("LunaStatus", "Invalid Ticket!");
            // The status and LunaStatus header are set before throwing so the client sees the
            // reason on the response.
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Invalid Ticket!");
        }
        User user;
        try {
            String username = uploaderSecurityService.getUsername(ticket, null, request.getRemoteAddr());
            // The ticket has been validated, but its user still has to be resolved before it becomes
            // the request entity. Any failure to do so denies access and invalidates the ticket.
            user = userService.getUser(username);
        } catch (Exception e) {
            logger.error("Resolving uploader ticket user failed", e);
            rejectUnresolvedTicketUser(response, ticket, request.getRemoteAddr(), e);
            // Never reached, because rejectUnresolvedTicketUser always throws. The return lets the
            // compiler treat user as assigned below.
            return;
        }
        if (user == null) {
            rejectUnresolvedTicketUser(response, ticket, request.getRemoteAddr(), null);
            return;
        }

        // The user is set before the ticket is removed, so a used ticket is consumed only after
        // the request is authenticated.
        SessionManager.setAuthenticatedEntity(request, user);

        // Invalidate the ticket now that it's been used.
        uploaderSecurityService.removeTicket(ticket, null, request.getRemoteAddr());
    }

    /**
     * Invalidates a ticket whose user cannot be resolved and rejects the request with 403.
     */
    private void rejectUnresolvedTicketUser(HttpServletResponse response, String ticket, String remoteIp, Exception cause)
            throws Exception {
        // The ticket is removed before throwing, so a ticket that passed validation cannot be
        // retried after its user fails to resolve.
        uploaderSecurityService.removeTicket(ticket, null, remoteIp);

        response.setHeader("LunaStatus", "Ticket user could not be resolved");
        throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Ticket user could not be resolved", cause);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Autowired
    public void setUploaderSecurityService(UploaderSecurityService uploaderSecurityService) {
        this.uploaderSecurityService = uploaderSecurityService;
    }

    @Autowired
    public void setUserService(UserService userService) {
        this.userService = userService;
    }
}
