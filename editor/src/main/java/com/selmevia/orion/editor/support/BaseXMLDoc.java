/*
 * Holds the enum naming the xml, json and html representations; it has no instances.
 */
package com.selmevia.orion.editor.support;

/**
 * Representations a stored document can be asked for by extension.
 */
public final class BaseXMLDoc {

    private BaseXMLDoc() {
    }

    public enum types {
        xml, json, html
    }
}
