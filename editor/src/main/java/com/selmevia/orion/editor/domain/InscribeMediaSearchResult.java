/*
 * JAXB-mapped page of search results with the overall hit count. Each media is marshalled as an
 * inscribeMedia element, straight from the fields.
 */
package com.selmevia.orion.editor.domain;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One page of media found by a search, and how many were found in all.
 */
@XmlRootElement(name = "inscribeMediaSearchResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class InscribeMediaSearchResult {

    /**
     * Counts every match, not only the ones in mediaList.
     */
    private int totalResults;

    @XmlElement(name = "inscribeMedia")
    private List<InscribeMedia> mediaList = new ArrayList<>();

    public int getTotalResults() {
        return totalResults;
    }

    public void setTotalResults(int totalResults) {
        this.totalResults = totalResults;
    }

    /**
     * Answers the list itself, so callers fill the page by adding to it. There is no setter.
     */
    public List<InscribeMedia> getMediaList() {
        return mediaList;
    }
}
