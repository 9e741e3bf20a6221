/*
 * JAXB wrapper that marshals strings as repeated result elements under a resultList root.
 */
package com.selmevia.orion.editor.domain.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "resultList")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResultList {

    @XmlElement(name = "result")
    private List<String> results = new ArrayList<>();

    public List<String> getResults() {
        return results;
    }
}
