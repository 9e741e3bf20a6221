/*
 * A serializable, XML-bindable bean for one publish log row. It names the collection and entity
 * acted on and stores a status and a message as free text. It also stores a creation value as a
 * long. The bean has no logic, and every field keeps its Java default, 0 or null, until a setter
 * runs.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/** A row of PUBLISH_LOG: one publishing activity on an entity of a collection. */
@XmlRootElement(name = "publishEntity")
public class PublishEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String collectionId;
    private String entityId;
    /**
     * Free text; no constants for its values exist in these types.
     */
    private String status;
    private String message;
    private long created;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }
}
