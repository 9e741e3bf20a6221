/*
 * Value object around the id string. Equality and hashing go by that string, so ids can serve as
 * map keys. XML binds the string as element text.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * A collection id of three parts, "a~b~c". The default media collection, DEFAULT~0~0, holds media
 * only; the others are record collections.
 */
@XmlRootElement(name = "lunaCollectionId")
@XmlAccessorType(XmlAccessType.FIELD)
public class LunaCollectionId implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Package-private so Collection can build DEFAULT_LCID from it.
     */
    static final String DEFAULT = "DEFAULT~0~0";

    @XmlValue
    private String value;

    public LunaCollectionId() {
    }

    public LunaCollectionId(String value) {
        this.value = value;
    }

    /** A record collection: three non-empty parts, and not the default media collection. */
    public boolean isValidCollection() {
        // For example, "a~b~c" passes, while "a~~c" fails on the empty middle part and "a~b~c~d"
        // fails on its fourth part.
        return value != null && value.matches("[^~]+~[^~]+~[^~]+") && !value.equals(DEFAULT);
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf lets null values compare without a NullPointerException; two ids with
        // null values are equal.
        return o instanceof LunaCollectionId && String.valueOf(value).equals(String.valueOf(((LunaCollectionId) o).value));
    }

    @Override
    public int hashCode() {
        return String.valueOf(value).hashCode();
    }

    @Override
    public String toString() {
        // Answers null when no value is set.
        return value;
    }
}
