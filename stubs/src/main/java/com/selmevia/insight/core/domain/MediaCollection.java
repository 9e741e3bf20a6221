// Stand-in for the maker's insight core library: a media collection as exchanged in XML between the apps.
package com.selmevia.insight.core.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "mediaCollection")
public class MediaCollection implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private Integer collectionId;
    private String collectionName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(Integer collectionId) {
        this.collectionId = collectionId;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }
}
