/*
 * Reworks, in place, a dom4j tree built from a template's JSON form. normalize renames anonymous
 * array items "_e" after their container and tidies text. orderElements sorts the children of each
 * entity and field into the fixed ORDER. The two list readers collect the name text of the
 * entities and of their fields. All except normalize expect the shape
 * entities/<entity>/fields/<field>, where each level has a name child.
 */
package com.selmevia.orion.editor.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Tidies the "entities" element of a template built from its JSON form, and reads its entity and
 * field names.
 */
public final class XmlUtil {

    /** Child order within an entity or a field; other children follow in their own order. */
    private static final List<String> ORDER = Arrays.asList("name", "display_name", "type", "authority", "fields");

    private XmlUtil() {
    }

    /**
     * Trims text, drops blank text nodes and names the items of a plural container by its
     * singular ("fields/_e" becomes "fields/field").
     */
    public static void normalize(Element element) {
        // The loop iterates a copy because text nodes are removed from element.content() inside
        // it.
        for (Node node : new ArrayList<>(element.content())) {
            if (node instanceof Element) {
                Element child = (Element) node;
                String parent = element.getName();
                // Items under "entities" keep "_e", because stripping one "s" would give
                // "entitie"; an item under "fields" becomes "field".
                if ("_e".equals(child.getName()) && parent.endsWith("s") && !"entities".equals(parent)) {
                    child.setName(parent.substring(0, parent.length() - 1));
                }
                normalize(child);
            } else if (node.getNodeType() == Node.TEXT_NODE) {
                if (node.getText().trim().isEmpty()) {
                    element.remove(node);
                } else {
                    node.setText(node.getText().trim());
                }
            }
        }
    }

    /** Renames the children of element named from to the name to. */
    public static void renameElements(Element element, String from, String to) {
        // Only direct children are renamed; deeper descendants with the same name keep it.
        for (Element child : element.elements(from)) {
            child.setName(to);
        }
    }

    /** Puts the children of each entity and field in the order name, display_name, type, authority, fields. */
    public static void orderElements(Element entities) {
        // Only entities and their field elements are reordered; deeper children keep their order.
        for (Element entity : entities.elements()) {
            order(entity);
            Element fields = entity.element("fields");
            if (fields != null) {
                for (Element field : fields.elements()) {
                    order(field);
                }
            }
        }
    }

    private static void order(Element element) {
        List<Element> children = new ArrayList<>(element.elements());
        // Unknown names map to ORDER.size(), which puts them after every listed name. List.sort is
        // stable, so children c, type, b, name come out as name, type, c, b.
        children.sort(Comparator.comparingInt(e -> {
            int i = ORDER.indexOf(e.getName());
            return i < 0 ? ORDER.size() : i;
        }));
        // Removing every child element and appending them again rebuilds the element order; text
        // and other non-element nodes stay in front of them.
        for (Element child : children) {
            element.remove(child);
        }
        for (Element child : children) {
            element.add(child);
        }
    }

    public static List<String> getEntityList(Element entities) {
        List<String> names = new ArrayList<>();
        for (Element entity : entities.elements()) {
            // elementTextTrim gives null for an entity without a name child, so the list can hold
            // nulls.
            names.add(entity.elementTextTrim("name"));
        }
        return names;
    }

    public static List<String> getFieldList(Element entities) {
        List<String> names = new ArrayList<>();
        for (Element entity : entities.elements()) {
            Element fields = entity.element("fields");
            if (fields != null) {
                // Field names from all entities go into one flat list in document order,
                // duplicates kept; entities without "fields" add nothing.
                for (Element field : fields.elements()) {
                    names.add(field.elementTextTrim("name"));
                }
            }
        }
        return names;
    }
}
