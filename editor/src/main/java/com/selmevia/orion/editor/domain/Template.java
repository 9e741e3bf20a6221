/*
 * Reads a template document that describes a collection's entities and their fields, and answers
 * lookups by entity name, entity type and field name. Every lookup goes through entities(), which
 * takes the first entities element anywhere in the document, and entity(), which returns the first
 * entity whose trimmed name matches. Field maps keep template order in LinkedHashMaps, and display
 * names fall back to field names. toJSON turns the entity list into a JSON array for the template
 * editor. Nothing here changes the document.
 */
package com.selmevia.orion.editor.domain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * A template: the entities of a collection (a record entity, authority entities) and their fields.
 * <pre>
 * &lt;template&gt;&lt;description/&gt;&lt;creator/&gt;&lt;createdDate/&gt;&lt;modifiedBy/&gt;
 *   &lt;entities&gt;&lt;entity&gt;&lt;name/&gt;&lt;display_name/&gt;&lt;type&gt;Record|Independent&lt;/type&gt;
 *     &lt;fields&gt;&lt;field&gt;&lt;name/&gt;&lt;display_name/&gt;&lt;authority&gt;entity name, optional&lt;/authority&gt;&lt;/field&gt;...
 * </pre>
 * Field names are unique across the template.
 */
public class Template {

    /**
     * Constant names must match the type text in the template exactly, since getEntityType parses
     * that text with valueOf.
     */
    public enum entityType {
        Record, Media, Independent, InscribeMedia
    }

    private final String name;
    private final Document document;

    public Template(String name, Document document) {
        this.name = name;
        this.document = document;
    }

    public String getName() {
        return name;
    }

    public Document getDocument() {
        return document;
    }

    private List<Element> entities() {
        // The XPath matches an entities element at any depth; a document without one yields an
        // empty list instead of null.
        Element entities = (Element) document.selectSingleNode("//entities");
        return entities == null ? new ArrayList<>() : entities.elements("entity");
    }

    private Element entity(String entityName) {
        for (Element e : entities()) {
            // Every entity needs a name child, because equals is called on its trimmed text; if
            // names repeat, the first match wins.
            if (e.elementTextTrim("name").equals(entityName)) {
                return e;
            }
        }
        return null;
    }

    /** The type of the named entity, or null when the template has no such entity. */
    public entityType getEntityType(String entityName) {
        Element e = entity(entityName);
        // Throws IllegalArgumentException when the type text is not an entityType constant.
        return e == null ? null : entityType.valueOf(e.elementTextTrim("type"));
    }

    public List<String> getEntitiesByType(entityType type) {
        List<String> names = new ArrayList<>();
        for (Element e : entities()) {
            // Calling equals on the constant's name means an entity without a type element is
            // skipped rather than causing a failure.
            if (type.name().equals(e.elementTextTrim("type"))) {
                names.add(e.elementTextTrim("name"));
            }
        }
        return names;
    }

    /** The first entity of the given type, or null. */
    public String getEntityName(entityType type) {
        List<String> names = getEntitiesByType(type);
        return names.isEmpty() ? null : names.get(0);
    }

    public String getEntityDisplayName(String entityName) {
        Element e = entity(entityName);
        return e == null ? null : e.elementTextTrim("display_name");
    }

    /** Field name to display name, for one entity. */
    public LinkedHashMap<String, String> getFields(String entityName) {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        Element e = entity(entityName);
        if (e != null && e.element("fields") != null) {
            for (Element f : e.element("fields").elements("field")) {
                String display = f.elementTextTrim("display_name");
                // An absent or blank display_name falls back to the field name, so a field named
                // title with no display name maps title to title; a repeated field name keeps its
                // first position but takes the last display name.
                fields.put(f.elementTextTrim("name"), display == null || display.isEmpty() ? f.elementTextTrim("name") : display);
            }
        }
        return fields;
    }

    /** The fields of every entity, in template order. */
    public List<String> getFieldList() {
        List<String> fields = new ArrayList<>();
        for (Element e : entities()) {
            // Each entity is looked up again by its name through getFields, which returns the
            // first entity of that name.
            fields.addAll(getFields(e.elementTextTrim("name")).keySet());
        }
        return fields;
    }

    /** The authority entity a field refers to, or null. */
    public String getFieldAuthority(String entityName, String field) {
        Element e = entity(entityName);
        if (e != null && e.element("fields") != null) {
            for (Element f : e.element("fields").elements("field")) {
                if (field.equals(f.elementTextTrim("name"))) {
                    String authority = f.elementTextTrim("authority");
                    // An empty authority element counts as no authority.
                    return authority == null || authority.isEmpty() ? null : authority;
                }
            }
        }
        return null;
    }

    /** The entities as a JSON array, the form the template editor sends back. */
    public String toJSON() {
        JSONArray array = new JSONArray();
        for (Element e : entities()) {
            array.add(toJson(e));
        }
        return array.toString();
    }

    private static Object toJson(Element element) {
        // This check comes before the leaf case, so an empty fields element becomes an empty array
        // rather than an empty string.
        if ("fields".equals(element.getName())) {
            JSONArray array = new JSONArray();
            for (Element child : element.elements()) {
                array.add(toJson(child));
            }
            return array;
        }
        if (element.elements().isEmpty()) {
            return element.getTextTrim();
        }
        // Attributes are ignored, and children with the same name overwrite each other, the last
        // one winning; an entity with name, display_name, type and one field becomes
        // {"name":…,"display_name":…,"type":…,"fields":[{"name":…,"display_name":…}]}.
        Map<String, Object> map = new LinkedHashMap<>();
        for (Element child : element.elements()) {
            map.put(child.getName(), toJson(child));
        }
        return JSONObject.fromObject(map);
    }
}
