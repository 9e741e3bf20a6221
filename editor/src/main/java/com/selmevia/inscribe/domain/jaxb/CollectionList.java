/*
 * Wraps a list of collections under a single collectionList root so it can be marshalled as XML.
 * The list is kept as passed, not copied, and stays null after the no-argument constructor.
 */
package com.selmevia.inscribe.domain.jaxb;

import com.selmevia.inscribe.domain.Collection;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "collectionList")
public class CollectionList {

    private List<Collection> collections;

    public CollectionList() {
    }

    public CollectionList(List<Collection> collections) {
        this.collections = collections;
    }

    public List<Collection> getCollections() {
        return collections;
    }

    public void setCollections(List<Collection> collections) {
        this.collections = collections;
    }
}
