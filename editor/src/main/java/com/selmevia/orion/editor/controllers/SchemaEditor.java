/*
 * Spring MVC controller for the schema template editor: pages that list and show templates,
 * collection template views, JSON read and write of a template's entities, template creation and
 * deletion, and an endpoint that accepts a whole template as XML. Every action goes through the
 * injected Editor. Creation, deletion and saving happen only when the editor's repository is a
 * FileRepository; otherwise those steps are skipped without error. Shiro subject permissions gate
 * most handlers, and denied page requests are redirected to the server root or the template list.
 * setInscribe must run before any handler, because it supplies the Editor and builds
 * controllerHelper.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.repository.FileRepository;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.util.XmlUtil;
import com.selmevia.orion.editor.web.MessageManager;
import com.selmevia.orion.editor.web.WebMessageManager;
import com.selmevia.security.permission.PermissionManager;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSON;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.xml.XMLSerializer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.util.UriUtils;

@Controller
public class SchemaEditor {

    /**
     * Editor behind every handler: template listing and lookup, the collection cache, and the
     * repository used for writes. Set by setInscribe, which also builds controllerHelper from it.
     */
    protected Editor inscribe;
    /**
     * View name from the schemaEditor.view property. All page handlers render this one view and
     * differ only in the model entries they add.
     */
    protected String view;
    /**
     * Stays null until setInscribe runs; saveTemplate calls it, so that endpoint depends on
     * injection having happened.
     */
    protected ControllerHelper controllerHelper = null;

    private static final Logger log = Logger.getLogger(SchemaEditor.class);

	/**
	 * Entry point for the template pages. With no templates at all it sends the user to the full
	 * list. Otherwise a user with the template manager permission is redirected to the first
	 * non-empty name, and anyone else goes to the server root.
	 */
	@RequestMapping(value="/template/templates", method = RequestMethod.GET)
	protected ModelAndView handleTemplates(final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {

		java.util.Collection<String> templateList =inscribe.listTemplateNames();

		if (templateList.isEmpty()) {
			return new ModelAndView("redirect:/e/template/all");

		}

		Subject subject = SecurityUtils.getSubject();
		if(subject.isPermitted(PermissionManager.getLunaTemplateManager())){
			// Just get the first Template to display
			Iterator<String> it = templateList.iterator();
			// Ends as the first non-empty name in iteration order: names ["", "Books", "Maps"]
			// give Books. If every name is empty it stays empty, and the redirect targets
			// /e/template/ itself.
			String firstTemplate = "";
	        while (it.hasNext()) {
	            firstTemplate = it.next();
	            if(!firstTemplate.isEmpty()){
	            	break;
	            } else {
	            	firstTemplate = "";
	            }
	        }
			// encodePath escapes characters not allowed in a path segment, so a name like "My
			// Template" becomes My%20Template.
			return new ModelAndView("redirect:/e/template/" + UriUtils.encodePath(firstTemplate, "UTF-8"));
		} else { // route to home page
			return new ModelAndView ("redirect:http://"+request.getServerName() + 
					(request.getServerPort() == 80 ? "" : ":" + request.getServerPort()));
		}
		
	}
	
	/**
	 * Shows one template in the editor view, with the full name list for navigation. The name goes
	 * into the model as given and is not checked for existence here. Users without the template
	 * manager permission go to the server root, as in handleTemplates.
	 */
	@RequestMapping(value="/template/{templateName}", method = RequestMethod.GET)
	public ModelAndView handleTemplate(@PathVariable("templateName")String templateName, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {

		Subject subject = SecurityUtils.getSubject();
		if(!subject.isPermitted(PermissionManager.getLunaTemplateManager())){
			return new ModelAndView ("redirect:http://"+request.getServerName() + 
					(request.getServerPort() == 80 ? "" : ":" + request.getServerPort()));
		}
		
		ModelAndView m = new ModelAndView(view);
		m.addObject("templateName", templateName);
		m.addObject("templates", inscribe.listTemplateNames());

		return m;
	}
	
	/**
	 * Renders the editor view for collection templates, where each collection's id string serves
	 * as a template name. lcid only becomes the selected templateName in the model.
	 */
	@RequestMapping(value="/template/collectiontemplate/{lcid}", method = RequestMethod.GET)
	protected ModelAndView getCollectionTemplate(@PathVariable("lcid")String lcid, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {

		ModelAndView m = new ModelAndView(view);
		java.util.List<String> collectionTemplateNames = new ArrayList<String>();
		java.util.List<Collection> collectionCache = inscribe.getCollectionCache();
		// Stays null when the cache is null or empty, so the COLLECTIONS model entry is then null
		// rather than an empty list.
		java.util.List<Collection> collectionList = null;
		
		Subject subject = SecurityUtils.getSubject();
		if (collectionCache != null && !collectionCache.isEmpty()) {
			Iterator<Collection> iter = collectionCache.iterator();

			collectionList = new ArrayList<Collection>();

			while (iter.hasNext()) {
				Collection col = iter.next();
				// skip the default collection and collections the user may not edit
				if (col.getCollectionIdString().equals("DEFAULT~0~0") || !(subject.isPermitted("edit:collection:"+ col.getCollectionIdString()))){
					continue;
				} 
				// create list of template names based on collection id
				collectionTemplateNames.add(col.getCollectionIdString());
				
				// create list of collections based on collectionTemplateNames
				collectionList.add(inscribe.getCollectionById(col.getId()));
			}
		}
		
		m.addObject(ControllerHelper.params.COLLECTIONS.toString(), collectionList);
		
		m.addObject("isCollectionTemplate", "true");
		m.addObject("templateName", lcid);
		m.addObject("templates", collectionTemplateNames);

		return m;
	}

	/**
	 * Form POST that creates a template, either as a copy of sourceTemplateName or as a new one
	 * via loadTemplate, then redirects to its editor page. Without create:template the user is
	 * sent back to the template list.
	 */
	@RequestMapping(value="/template/new/creation", method = RequestMethod.POST)
	protected ModelAndView addTemplate(final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {

		Subject subject = SecurityUtils.getSubject();
		Object username = subject.getPrincipal();
		if(!subject.isPermitted("create:template")){
			return new ModelAndView("redirect:" + request.getServletPath() + "/template/templates");
		}
		
		FileRepository fr = null;

		String templateName = request.getParameter("templateName");
		// Sanitized before the existence check, so the check and the later write use the same
		// name.
		templateName = UrlUtils.sanitize(templateName);
        String sourceTemplateName = request.getParameter("sourceTemplateName");
        String templateDescription = request.getParameter("templateDescription");
        //if there is already a template with that name, send them back to the page they were on
        if( inscribe.getTemplate(templateName) != null){
            // When the name is taken, the user goes back to the source template's page if one was
            // named, else to the existing template.
            return new ModelAndView("redirect:" + request.getServletPath() + "/template/" + encode(sourceTemplateName==null?templateName:sourceTemplateName));
        }

        if (inscribe.getRepository() instanceof FileRepository) {
            fr = (FileRepository) inscribe.getRepository();
            if (sourceTemplateName != null && StringUtils.isNotBlank(sourceTemplateName)) {
            	sourceTemplateName = UrlUtils.sanitize(sourceTemplateName);
            	Template t = fr.getTemplate(sourceTemplateName);
                // Cloned so that setting the description changes only the new document and not the
                // source template's.
                Document sourceTemplateDoc = (Document) t.getDocument().clone();
                CollectionTools.setTemplateDescription(sourceTemplateDoc, templateDescription);
                fr.writeTemplate(templateName, sourceTemplateDoc);
            } else {
                //See if it exists \/
                Template t = fr.getTemplate(templateName);
                if(t != null) { //we already have *that* one, load it

                    return new ModelAndView("redirect:" + request.getServletPath() + "/template/"+encode(templateName));
                }
                // With no source, the repository builds a new template from the name, the
                // description and the current principal's string form.
                fr.loadTemplate(templateName, templateDescription, username.toString());
            }
        }

		// RedirectView with contextRelative true prefixes the context path, unlike the
		// servletPath-based redirects above.
		return new ModelAndView(new RedirectView("/e/template/"+encode(templateName), true));
	}

    /**
     * GET that deletes the named template when the caller has delete:template, then redirects to a
     * remaining template.
     */
    @RequestMapping(value="/template/delete", method = RequestMethod.GET)
    protected ModelAndView deleteTemplate(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        FileRepository fr = null;
        String templateName = request.getParameter("templateName");
        templateName = UrlUtils.sanitize(templateName);
		Subject subject = SecurityUtils.getSubject();

		if(!subject.isPermitted("delete:template")){
			return new ModelAndView("redirect:" + request.getServletPath() + "/template/templates");
		}

		java.util.Collection<String> templateNames = inscribe.listTemplateNames();
        List<String> templateList = new ArrayList<String>(templateNames);
        // nextTemplate ends as the last listed name that differs from the deleted one. For [a, b,
        // c], deleting c gives b and deleting b gives c. If only the deleted name is listed, it
        // stays empty.
        String nextTemplate = "";
        for (String tn : templateList) {
            if (!StringUtils.equals(templateName, tn)) {
                nextTemplate = tn;
            }
        }

        if (inscribe.getRepository() instanceof FileRepository) {
            fr = (FileRepository) inscribe.getRepository();
            //See if it exists \/
            Template t = fr.getTemplate(templateName);
            // A name the repository does not know is not an error; the user is just sent on to
            // nextTemplate.
            if(t == null) { //we don't have *that* one, bail
                return new ModelAndView("redirect:" + request.getServletPath() + "/template/"+encode(nextTemplate));
            }
            fr.deleteTemplate(templateName);

        }

        return new ModelAndView(new RedirectView("/e/template/"+encode(nextTemplate), true));
    }

    /**
     * Update a given template.
     */
    @SuppressWarnings("unchecked")
    @RequestMapping(value="/template/json/{templateName}", method = RequestMethod.POST)
    @ResponseBody
    protected String editTemplate(@PathVariable("templateName")String templateName, final HttpServletRequest request,
                                  final HttpServletResponse response) throws Exception {
        Subject subject = SecurityUtils.getSubject();
        Object username = subject.getPrincipal();
        // Without edit:template the status is 403, but the body still carries the unchanged stored
        // template's JSON.
        if(!subject.isPermitted("edit:template")){
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            Template t = inscribe.getTemplate(templateName);
            return t.toJSON();
        }

        templateName = UrlUtils.sanitize(templateName);
        String data = request.getParameter("value");

        // The posted value is JSON describing the entities. It is turned into XML so that the rest
        // of the method can work on dom4j elements.
        JSON json = JSONSerializer.toJSON(data);

        XMLSerializer xmlSerializer = new XMLSerializer();
        // The root element is entities and array items become _e. With type hints off, the output
        // carries no type attributes. The _e elements are renamed to entity further down.
        xmlSerializer.setRootName("entities");
        xmlSerializer.setElementName("_e");
        xmlSerializer.setTypeHintsCompatibility(false);
        xmlSerializer.setTypeHintsEnabled(false);
        String xml = xmlSerializer.write(json);

        Document updatedXml = DocumentHelper.parseText(xml);
        // Cloned to detach the entities subtree from the parsed document before it is wrapped into
        // a full template.
        Node updatedEntities = (Node) updatedXml.selectSingleNode("//descendant-or-self::entities").clone();
        Template oldTmpl = inscribe.getTemplate(templateName);
        // Creator and creation date are read from the stored template and copied onto the new
        // document. An edit therefore changes only the modifier, which is set to the current
        // principal.
        String savedCreator = CollectionTools.getCreator(oldTmpl.getDocument());
        String savedCreatedDate = CollectionTools.getCreatedDate(oldTmpl.getDocument());

        Document newTmplDoc = CollectionTools.getFullTemplateDoc((Element) updatedEntities);
        CollectionTools.setSchemaCreator(newTmplDoc, savedCreator);
        CollectionTools.setSchemaModBy(newTmplDoc, username.toString());
        CollectionTools.setSchemaCreatedDate(newTmplDoc, savedCreatedDate);

        // Order matters: normalize, rename _e to entity, then order. The uniqueness lists below
        // are read after the rename, from the entity elements.
        XmlUtil.normalize((Element) newTmplDoc.selectSingleNode("//descendant-or-self::entities"));
        XmlUtil.renameElements((Element) newTmplDoc.selectSingleNode("//descendant-or-self::entities"),"_e","entity");
        XmlUtil.orderElements((Element) newTmplDoc.selectSingleNode("//descendant-or-self::entities"));

        // check entities and fields for uniqueness
        List<String> entityList = XmlUtil.getEntityList((Element) newTmplDoc.selectSingleNode("//descendant-or-self::entities"));
        List<String> fieldList = XmlUtil.getFieldList((Element) newTmplDoc.selectSingleNode("//descendant-or-self::entities"));
        Set<String> entitySet = new HashSet<>(entityList);
        Set<String> fieldSet = new HashSet<>(fieldList);
        // A set smaller than its list means a duplicate: entries [a, b, a] give a set of 2 against
        // a list of 3. In that case nothing is written, the status is 304, and the stored template
        // is returned unchanged.
        if(entitySet.size() < entityList.size()) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            Template t = inscribe.getTemplate(templateName);
            return t.toJSON();
        }

        if(fieldSet.size() < fieldList.size()) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            Template t = inscribe.getTemplate(templateName);
            return t.toJSON();
        }

        FileRepository fr = null;

        // Only a FileRepository is written to. With any other repository the edit is dropped, but
        // the stored template is still read back and returned.
        if (inscribe.getRepository() instanceof FileRepository) {
            fr = (FileRepository) inscribe.getRepository();
            fr.writeTemplate(templateName, newTmplDoc);
        }
        Template t = inscribe.getTemplate(templateName);
        return t.toJSON();
    }

    /**
     * Lists every template name in the editor view, with no permission check; handleTemplates
     * redirects here when there are none.
     */
    @RequestMapping(value="/template/all", method = RequestMethod.GET)
    protected ModelAndView handleListAllTemplates(final HttpServletRequest request,
            final HttpServletResponse response) throws Exception {

        ModelAndView m = new ModelAndView(view);
        m.addObject("templates", inscribe.listTemplateNames());
        return m;
    }

    @RequestMapping(value="/template/json/{templateName}", method = RequestMethod.GET)
    @ResponseBody
    protected String getTemplate(@PathVariable("templateName")String templateName, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        Template t = inscribe.getTemplate(templateName);
        return t.toJSON();

    }

    /**
     * Checks a proposed new name and answers by status code: 400 with a message if it is blank,
     * 302 with a message if it is taken, 200 with no body if it starts with a non-digit, and 406
     * otherwise.
     */
    @RequestMapping(value="/template/json/existing/{templateName}", method = RequestMethod.GET)
    @ResponseBody
    protected JSONObject templateExists(@PathVariable("templateName")String templateName, final HttpServletRequest request,
            final HttpServletResponse response) throws Exception {
        Template t = inscribe.getTemplate(templateName);
        if ( (templateName == null || templateName.isEmpty())){
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            JSONObject ret = new JSONObject();
            ret.accumulate("error", WebMessageManager.getMessage(MessageManager.MessageKeys.ERROR_TEMPLATE_NAME_BLANK, request));
            return ret;

        } else if((t != null)){
            response.setStatus(HttpServletResponse.SC_FOUND);
            JSONObject ret = new JSONObject();
            ret.accumulate("error", WebMessageManager.getMessage(MessageManager.MessageKeys.ERROR_TEMPLATE_EXISTS, request));
            return ret;

        } else if(templateName.matches("\\D(.)*")){
            response.setStatus(HttpServletResponse.SC_OK);
            return null;

        } else {
            response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
            JSONObject ret = new JSONObject();
            ret.accumulate("error", WebMessageManager.getMessage(MessageManager.MessageKeys.ERROR_TEMPLATE_NAME_NUMERIC, request));
            return ret;
        }
    }

    /**
     * Creates templateName as a copy of sourceTemplateName, or as a new template if no source is
     * given. Returns true only when there is no source and the name already exists, telling the
     * caller a redirect is needed. With a repository other than FileRepository nothing is done and
     * false is returned.
     */
    protected boolean createTemplate(String sourceTemplateName, String templateName) throws Exception {
        boolean redirectRequired = false;
        templateName = UrlUtils.sanitize(templateName);


        FileRepository fr = null;

        if (inscribe.getRepository() instanceof FileRepository) {
            fr = (FileRepository) inscribe.getRepository();
            if (sourceTemplateName != null && StringUtils.isNotBlank(sourceTemplateName)) {
                sourceTemplateName = UrlUtils.sanitize(sourceTemplateName);
                Template t = fr.getTemplate(sourceTemplateName);
                // Unlike addTemplate, this hands the source document to writeTemplate without
                // cloning it and sets no description.
                Document sourceTemplateDoc = t.getDocument();
                fr.writeTemplate(templateName, sourceTemplateDoc);
            } else {
            	//See if it exists \/
				Template t = fr.getTemplate(templateName);
				if(t != null) { //we already have *that* one
                    redirectRequired =true;
				} else {
					Subject subject = SecurityUtils.getSubject();
					Object username = subject.getPrincipal();
					// An anonymous subject gets an empty creator string instead of a null
					// principal.
					fr.loadTemplate(templateName, null, (username!=null? username.toString():""));
                }
            }
        }
        return redirectRequired;
    }

    /**
     * POST of a whole template as XML. With create:template it answers 201 and
     * LibraryManagerStatus created when createTemplate(String) returns true. A false result is
     * turned into an exception, so both it and real failures end in METHOD_FAILURE with status
     * failed. Others get 401 and false.
     */
    @RequestMapping(value="/distribution/template", method = RequestMethod.POST)
    public ResponseEntity<Boolean> saveTemplate(
    		@RequestBody String templateXml,
            HttpServletRequest request) throws Exception {
    	HttpHeaders responseHeaders = new HttpHeaders();
    	ResponseEntity<Boolean> responseEntity = null;

        controllerHelper.getUser(request);

        Subject subject = SecurityUtils.getSubject();
        if(subject.isPermitted("create:template")){

        	boolean result = false;

            try
            {
    			log.debug("templateXml = "+templateXml);
    			result =  createTemplate(templateXml);
    			if (!result) {
    				throw new Exception("template not created");
    			}
            	responseHeaders.set("LibraryManagerStatus", "created");

            	responseEntity = new ResponseEntity<Boolean>(result,
            			responseHeaders, HttpStatus.CREATED);
            	log.info("template saved: template name = ");
            }catch (Exception e) {
            	result = false;
            	responseHeaders.set("LibraryManagerStatus", "failed");
            	responseEntity = new ResponseEntity<Boolean>(result,
            			responseHeaders, HttpStatus.METHOD_FAILURE);
            	e.printStackTrace();
            }
        } else{
        	responseEntity = new ResponseEntity<Boolean>(
					false, responseHeaders,
					HttpStatus.UNAUTHORIZED);


        }
        return responseEntity;

    }

    /**
     * Creates a template named after the display name of the first entity in the given template XML.
     */
    protected boolean createTemplate( String templateXml) {
        boolean result = false;

        Document doc = null;
        try {
        	// parse without resolving external entities or DTDs
        	SAXReader reader = new SAXReader();
        	reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        	doc = reader.read(new StringReader(templateXml));

        	// The template name comes from the first entity's display_name. A document without
        	// that node throws here and, through the catch, returns false.
        	Node displayNameNode = doc.selectSingleNode("//entities/entity[1]/display_name");
        	String displayName = displayNameNode.getText();
        	log.debug("displayName "+displayName);
              String templateName = UrlUtils.sanitize(displayName);
              // First makes sure a template with that name exists, creating an empty one if
              // needed, then overwrites it with the posted document. A posted template therefore
              // replaces any existing one with the same name.
              result = createTemplate(null, templateName);
              FileRepository fr = null;
              if (inscribe.getRepository() instanceof FileRepository) {
                  fr = (FileRepository) inscribe.getRepository();

                  fr.writeTemplate(templateName, doc);
                  // With a FileRepository the result is always true after the write, whatever
                  // createTemplate returned. Otherwise it stays false, because that call does
                  // nothing.
                  result = true;
              }
              inscribe.getTemplate(templateName);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Autowired
    public void setInscribe(final Editor editor) {
        this.inscribe = editor;
        controllerHelper = new ControllerHelper(inscribe);
    }

    @Value("${schemaEditor.view}")
    public void setView(final String view) {
        this.view = view;
    }

    /**
     * URLEncoder does form encoding and turns spaces into +; replacing those with %20 suits a
     * path. A literal + is already %2B and is unaffected: "a b+c" becomes a%20b%2Bc.
     */
    private String encode(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8").replace("+",
                "%20");
    }
}
