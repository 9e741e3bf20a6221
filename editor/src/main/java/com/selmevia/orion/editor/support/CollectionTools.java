/*
 * Builds and parses the "~"-joined index ids of media, records and authority records, and creates
 * and edits the header elements of template documents. An id's collection part is written by the
 * LunaCollectionId's own string form, so parsing from the right with lastIndexOf keeps that part
 * intact. Template documents are built once by getFullTemplateDoc, and the setters and getters
 * then read or write their direct header children.
 */
package com.selmevia.orion.editor.support;

import com.selmevia.inscribe.domain.LunaCollectionId;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Index ids of media, records and authorities, and the header elements of template documents.
 * <p>
 * A media or record id is "&lt;collection id&gt;~&lt;record id&gt;~&lt;media id&gt;" (either part may be
 * empty); an authority id is "&lt;collection id&gt;~&lt;authority record id&gt;". The collection id itself
 * is "a~b~c", so in query text the '~' must be escaped (SolrRepositorySearcher.escapeCollectionSeparator).
 */
public final class CollectionTools {

    public static final String SEP = "~";

    private CollectionTools() {
    }

    public static String constructLunaMediaId(LunaCollectionId lcid, String recordId, String mediaId) {
        // A null record or media id becomes an empty part, so the field count never changes:
        // collection "a~b~c" with record "r1" and no media gives "a~b~c~r1~".
        return lcid + SEP + (recordId == null ? "" : recordId) + SEP + (mediaId == null ? "" : mediaId);
    }

    public static String constructAuthorityId(LunaCollectionId lcid, String authorityRecordId) {
        return lcid + SEP + authorityRecordId;
    }

    public static String getAuthorityId(String authorityId) {
        // Keeps only the text after the last "~", so "a~b~c~auth7" gives "auth7"; an id with no
        // "~" is returned whole.
        return authorityId.substring(authorityId.lastIndexOf(SEP) + 1);
    }

    /** A template document holding a copy of the given entities and empty header elements. */
    public static Document getFullTemplateDoc(Element entities) {
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("template");
        // Header elements are added empty and in this order, ahead of the entities.
        for (String header : new String[] {"description", "creator", "createdDate", "modifiedBy"}) {
            root.addElement(header);
        }
        // The given element is copied, so the caller's tree is left unchanged while the copy is
        // renamed and attached.
        Element copy = entities.createCopy();
        copy.setName("entities");
        root.add(copy);
        return doc;
    }

    public static void setTemplateDescription(Document template, String description) {
        setHeader(template, "description", description);
    }

    public static void setSchemaCreator(Document template, String creator) {
        setHeader(template, "creator", creator);
    }

    public static void setSchemaModBy(Document template, String user) {
        setHeader(template, "modifiedBy", user);
    }

    public static void setSchemaCreatedDate(Document template, String date) {
        setHeader(template, "createdDate", date);
    }

    public static String getCreator(Document template) {
        // dom4j gives null when the header element is absent.
        return template.getRootElement().elementText("creator");
    }

    public static String getCreatedDate(Document template) {
        return template.getRootElement().elementText("createdDate");
    }

    private static void setHeader(Document template, String name, String value) {
        Element root = template.getRootElement();
        Element header = root.element(name);
        // Templates that lack the header get it appended at the end of the root.
        if (header == null) {
            header = root.addElement(name);
        }
        // A null value is stored as empty text.
        header.setText(value == null ? "" : value);
    }
}
