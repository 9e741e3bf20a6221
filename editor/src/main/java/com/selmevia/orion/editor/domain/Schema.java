/*
 * Pairs a collection id with its template and renders the template document as XML tagged with
 * both. toXML adds the collectionId and name attributes to a clone of the template's document, not
 * to the template's own document. The id is written with toString, so it must not be null.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.inscribe.domain.LunaCollectionId;

import org.dom4j.Document;

/**
 * A collection's template.
 */
public class Schema {

    private final LunaCollectionId lunaCollectionId;
    private final Template template;

    public Schema(LunaCollectionId lunaCollectionId, Template template) {
        this.lunaCollectionId = lunaCollectionId;
        this.template = template;
    }

    public LunaCollectionId getLunaCollectionId() {
        return lunaCollectionId;
    }

    public Template getTemplate() {
        return template;
    }

    /** The template document, marked with the collection id and the template name. */
    public String toXML() {
        Document doc = (Document) template.getDocument().clone();
        doc.getRootElement().addAttribute("collectionId", lunaCollectionId.toString());
        doc.getRootElement().addAttribute("name", template.getName());
        return doc.asXML();
    }
}
