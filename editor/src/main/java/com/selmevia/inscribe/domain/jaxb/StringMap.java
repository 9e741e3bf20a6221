/*
 * Carries a string-to-string map under a single stringMap root for XML output.
 */
package com.selmevia.inscribe.domain.jaxb;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "stringMap")
public class StringMap {

    /**
     * Starts as an empty LinkedHashMap so entries keep insertion order. The constructor and the
     * setter replace it with the caller's map, which may be null.
     */
    private Map<String, String> fieldMap = new LinkedHashMap<>();

    public StringMap() {
    }

    public StringMap(Map<String, String> fieldMap) {
        this.fieldMap = fieldMap;
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(Map<String, String> fieldMap) {
        this.fieldMap = fieldMap;
    }
}
