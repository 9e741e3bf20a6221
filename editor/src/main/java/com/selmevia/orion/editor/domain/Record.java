/*
 * Wraps a dom4j record document and reads and edits it in place: header attributes on the root,
 * single-valued header elements, repeated value elements and the name/value pairs under fields.
 * One constructor adopts an existing document together with its template. The other builds a fresh
 * skeleton that has no template until setTemplate is called. Only getFieldsDisplayMap uses the
 * template, to turn field names into display names. Every other method works on the document
 * alone, so all edits land directly in the document returned by getDocument.
 */
package com.selmevia.orion.editor.domain;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A record or authority record document:
 * <pre>
 * &lt;record id="" type="Record|Independent" entity="" collection=""&gt;
 *   &lt;batchId/&gt; &lt;status/&gt; &lt;owner/&gt; &lt;created/&gt; &lt;modified/&gt;
 *   &lt;fields&gt;&lt;field name=""&gt;value&lt;/field&gt;...&lt;/fields&gt;
 *   &lt;mediaId/&gt;* (linked media)  &lt;relatedEntity/&gt;* (authority ids of linked authorities)
 * </pre>
 */
public class Record {

    private final Document document;
    /**
     * Not final, so setTemplate can attach or replace it later; while it is null,
     * getFieldsDisplayMap keys its output by raw field names.
     */
    private Template template;

    public Record(Document document, Template template) {
        this.document = document;
        this.template = template;
    }

    /**
     * Builds the minimal tree the other methods rely on, in particular the empty fields element
     * that getFieldValues and addFieldValue dereference; status starts as "0" and the template
     * stays null.
     */
    public Record(String id, Template.entityType type, String entityName, String collectionId, long batchId) {
        document = DocumentHelper.createDocument();
        Element root = document.addElement("record");
        root.addAttribute("id", id).addAttribute("type", type.name()).addAttribute("entity", entityName)
                .addAttribute("collection", collectionId);
        root.addElement("batchId").setText(String.valueOf(batchId));
        root.addElement("status").setText("0");
        root.addElement("fields");
    }

    private Element root() {
        return document.getRootElement();
    }

    public Document getDocument() {
        return document;
    }

    public void setTemplate(Template template) {
        this.template = template;
    }

    public String getId() {
        return root().attributeValue("id");
    }

    public Template.entityType getType() {
        // valueOf throws when the type attribute is missing or is not exactly one of the
        // entityType constant names.
        return Template.entityType.valueOf(root().attributeValue("type"));
    }

    public String getEntityName() {
        return root().attributeValue("entity");
    }


    public String getText(String element) {
        return root().elementText(element);
    }

    /** Sets a single-valued header element (status, owner, created, modified). */
    public void setText(String element, String value) {
        // Reuses the first element of that name or appends a new one to the root; a null value is
        // stored as an empty string, so the element always exists afterwards.
        Element e = root().element(element);
        (e == null ? root().addElement(element) : e).setText(value == null ? "" : value);
    }

    public List<String> getValues(String element) {
        List<String> values = new ArrayList<>();
        for (Element e : root().elements(element)) {
            values.add(e.getText());
        }
        return values;
    }

    /** Adds a repeated element (batchId, mediaId, relatedEntity) unless the value is there already. */
    public boolean addValue(String element, String value) {
        // Duplicates are found by exact text comparison over all current values, so adding "7"
        // twice leaves one element and returns false the second time.
        if (getValues(element).contains(value)) {
            return false;
        }
        root().addElement(element).setText(value);
        return true;
    }

    public boolean removeValue(String element, String value) {
        // Removes only the first element whose text equals the value and reports whether one was
        // found.
        for (Element e : root().elements(element)) {
            if (e.getText().equals(value)) {
                root().remove(e);
                return true;
            }
        }
        return false;
    }

    /** Field name to its values, in document order. */
    public LinkedHashMap<String, List<String>> getFieldValues() {
        LinkedHashMap<String, List<String>> values = new LinkedHashMap<>();
        // Needs a fields element under the root; field elements that share a name collect into one
        // list, so fields a=x, b=y, a=z give {a=[x, z], b=[y]} in first-seen order.
        for (Element f : root().element("fields").elements("field")) {
            values.computeIfAbsent(f.attributeValue("name"), k -> new ArrayList<>()).add(f.getText());
        }
        return values;
    }

    public void addFieldValue(String field, String value) {
        // Appends without checking existing values, which is how a field gains several values.
        root().element("fields").addElement("field").addAttribute("name", field).setText(value);
    }

    /** The field values keyed by the fields' display names; a field with several values gives an array. */
    public JsonElement getFieldsDisplayMap() {
        // Without a template an empty map is used, so every key below falls back to the raw field
        // name.
        Map<String, String> display = template == null ? new LinkedHashMap<>() : template.getFields(getEntityName());
        JsonObject map = new JsonObject();
        for (Map.Entry<String, List<String>> field : getFieldValues().entrySet()) {
            String key = display.getOrDefault(field.getKey(), field.getKey());
            // Lists built above are never empty, so anything but one value becomes an array; if
            // two fields share a display name, the later one replaces the earlier in the JSON
            // object.
            if (field.getValue().size() == 1) {
                map.add(key, new JsonPrimitive(field.getValue().get(0)));
            } else {
                JsonArray values = new JsonArray();
                field.getValue().forEach(values::add);
                map.add(key, values);
            }
        }
        return map;
    }
}
