/*
 * Wraps several REST results under a single restResults root. The list stays null until set.
 */
package com.selmevia.inscribe.domain.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "restResults")
public class RestResults {

    private List<RestResult> results;

    public List<RestResult> getResults() {
        return results;
    }

    public void setResults(List<RestResult> results) {
        this.results = results;
    }
}
