/*
 * JAXB wrapper that marshals strings as repeated string elements under a stringList root.
 */
package com.selmevia.orion.editor.domain.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "stringList")
@XmlAccessorType(XmlAccessType.FIELD)
public class StringList {

    @XmlElement(name = "string")
    private List<String> strings = new ArrayList<>();

    public List<String> getStrings() {
        return strings;
    }
}
