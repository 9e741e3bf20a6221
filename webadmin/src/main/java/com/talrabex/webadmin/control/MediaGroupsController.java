/*
 * Spring MVC controller for media groups: it lists them with their owners' usernames, updates a
 * group's display name and owner from a submitted form, and deletes a group by id. Listing joins
 * the media groups with the user list through a user id to username map, and also builds the owner
 * select options the edit form offers. Editing validates the bound MediaGroup, then changes only
 * the stored copy's owner and display name, and deletion clears the cached authorization data
 * afterwards. The two services and the message source are injected through the setters at the end.
 */
package com.talrabex.webadmin.control;

import com.talrabex.webadmin.domain.FormFieldProperties;
import com.talrabex.webadmin.domain.MediaGroup;
import com.talrabex.webadmin.domain.User;
import com.talrabex.webadmin.service.MediaGroupService;
import com.talrabex.webadmin.service.UserService;
import com.talrabex.webadmin.util.LunaSecurityUtils;
import com.talrabex.webadmin.util.WebAdminUtils;
import com.talrabex.webadmin.view.JsonView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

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
import org.springframework.web.servlet.ModelAndView;

/**
 * Handles mediagroup operations like listing, editing and deletion
 * 
 */
@Controller
public class MediaGroupsController implements MessageSourceAware {

    private static final Logger logger = LoggerFactory.getLogger(MediaGroupsController.class);

    protected MediaGroupService mediaGroupService = null;

    protected UserService userService = null;

    /**
     * Message source for this context, loaded from localized messages.
     */
    private MessageSource messageSource;

    private static final String VIEW_NAME = "mediaGroups";

    /**
     * Maximum number of rows per page
     */
    private static final int RESULT_SIZE = 10000;

    /**
     * Returns a processed mediaGroups view with list of mediagroups
     * 
     * @return the mediaGroups view
     */
    @RequestMapping(value = "/mediagroups", method = RequestMethod.GET)
    public ModelAndView listMediaGroups(@RequestParam(value = "os", required = false, defaultValue = "0") int offset,
            @RequestParam(value = "pgs", required = false, defaultValue = "" + RESULT_SIZE) int pageSize) {

        // Every media group is loaded in one call; offset only travels to the view, and
        // maxPageSize is always RESULT_SIZE.
        ModelAndView mv = new ModelAndView(VIEW_NAME);
        List<MediaGroup> mgs = mediaGroupService.listMediaGroups();
        // usernames are needed on the UI and hence it's pulled from user table.
        List<User> users = userService.listUsers();
        LinkedHashMap<Integer, String> usernameMap = WebAdminUtils.constructUserNameMap(users);
        if (usernameMap != null) {
            for (MediaGroup mg : mgs) {
                // A group whose user id has no entry in the map gets a null username.
                mg.setUsername(usernameMap.get(mg.getUserId()));
            }
        }

        LinkedHashMap<Integer, String> userList = new LinkedHashMap<Integer, String>();
        // Builds the owner dropdown options in the map's iteration order, labelling each one
        // "id-name"; for example, id 7 with username "root" becomes the option 7 → "7-root".
        for (Iterator<Map.Entry<Integer, String>> iterator = usernameMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Integer, String> entry = iterator.next();
            userList.put(entry.getKey(), entry.getKey() + "-" + entry.getValue());
        }

        // Field definitions for the edit form: a hidden id, a text display name, a label-only row,
        // and a select for userId filled with the options built above.
        FormFieldProperties[] ffp = {
                new FormFieldProperties("mediagroupid", "id", messageSource.getMessage(
                        "form.field.mediaGroups.mediagroupid", null, Locale.getDefault()), "hidden", "false"),
                new FormFieldProperties("displayname", "displayName", messageSource.getMessage(
                        "form.field.mediaGroups.displayname", null, Locale.getDefault()), "text", "false"),
                new FormFieldProperties("", "userIdSetting", messageSource.getMessage(
                        "form.field.mediaGroups.userId", null, Locale.getDefault()), "", "false"),
                new FormFieldProperties("userId", "userId", "", "select", "true", userList) };
        mv.addObject("offset", offset);
        mv.addObject("maxPageSize", RESULT_SIZE);
        mv.addObject("mediaGroupList", mgs);
        mv.addObject("formFields", ffp);
        mv.addObject("VIEW_NAME", VIEW_NAME);
        return mv;

    }

    /**
     * Edits/updates a mediagroup
     * Expects MediaGroup model object
     * @param mg
     * @param result
     * @return the error view or a redirect to the mediagroup list
     */
    @RequestMapping(value = "/mediagroup", method = RequestMethod.POST)
    public ModelAndView editMediaGroup(@Valid @ModelAttribute("mediagroup") MediaGroup mg, BindingResult result) {

        // Only field-level errors are turned into messages, each formatted as "field message";
        // object-level errors are left out of the list.
        if (result.hasErrors()) {
            ModelAndView mv = new ModelAndView("error");
            List<String> errorMsgs = new ArrayList<String>();
            for (ObjectError oe : result.getAllErrors()) {
                if (oe instanceof FieldError) {
                    errorMsgs.add(((FieldError) oe).getField() + " " + ((FieldError) oe).getDefaultMessage());
                }
            }
            mv.addObject("errorMsgs", errorMsgs);

            mv.addObject("returnUrl", "/webadmin/mediagroups");
            return mv;

        }

        MediaGroup existingMg = mediaGroupService.getMediaGroup(mg.getId());
        if (existingMg == null) {
            // An id that matches no stored group is ignored and the user simply returns to the
            // list.
            return new ModelAndView("redirect:/mediagroups");
        }

        User user = userService.getUser(mg.getUserId());
        // An unknown user id leaves the group unchanged, yet the response is the same redirect as
        // for a successful save.
        if (user != null) {
            existingMg.setUserId(user.getId());
            // Only the owner and display name are copied onto the stored entity, so its other
            // fields keep their stored values.
            existingMg.setDisplayName(mg.getDisplayName());
            mediaGroupService.editMediaGroup(existingMg);
        }

        return new ModelAndView("redirect:/mediagroups");
    }

    /**
     * Deletes a mediagroup entry
     * @param request
     * @param response
     * @return the JSON view
     */
    @RequestMapping(value = "/mediagroup", method = RequestMethod.DELETE)
    public ModelAndView deleteMediaGroup(HttpServletRequest request, HttpServletResponse response) {

        logger.info("Deleting media group");
        // The id comes from the raw request parameter, not from a bound model object, and
        // Integer.valueOf parses it before the lookup.
        String id = request.getParameter("id");
        MediaGroup toDelete = mediaGroupService.getMediaGroup(Integer.valueOf(id));
        mediaGroupService.deleteMediaGroup(toDelete);
        try {
            // clear cached authorization info
            LunaSecurityUtils.clearAllCachedAuthorizationInfo();
        } catch (Exception e) {
            logger.debug("Error in clearing security cache!");
            e.printStackTrace();
        }

        // The list path is handed to JsonView.Render, which builds the response for the DELETE
        // caller.
        return JsonView.Render("/webadmin/mediagroups", request, response);

    }

    @Autowired
    public void setMediaGroupService(MediaGroupService mediaGroupService) {
        this.mediaGroupService = mediaGroupService;
    }

    @Autowired
    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    @Autowired
    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

}
