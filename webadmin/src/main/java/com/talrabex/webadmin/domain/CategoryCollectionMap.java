/*
 * Links a category id to a collection id with a sequence number, as an entity on the
 * CATEGORYCOLLECTIONMAP table whose key is the pair of the two ids. equals and hashCode also use
 * only that pair, so two links that differ only in collectionSequence count as the same.
 */
package com.talrabex.webadmin.domain;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "CATEGORYCOLLECTIONMAP")
@Embeddable
public class CategoryCollectionMap implements Serializable   {
    private static final long serialVersionUID = -4887352840874148080L;
    private Integer categoryId;
    private String collectionId;
    private Integer collectionSequence;

    public CategoryCollectionMap() {
    }

    public CategoryCollectionMap(Integer categoryId, String collectionId, Integer collectionSequence) {
        this.categoryId = categoryId;
        this.collectionId = collectionId;
        this.collectionSequence = collectionSequence;
    }
    @Id
    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }
     @Id
    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public Integer getCollectionSequence() {
        return collectionSequence;
    }

    public void setCollectionSequence(Integer collectionSequence) {
        this.collectionSequence = collectionSequence;
    }
    @Override
    public String toString(){
        // Prints the link as category:collection:sequence, for example "3:abc:1".
        return categoryId+":"+collectionId+":"+collectionSequence;
    }   
    
      @Override
    public boolean equals(Object instance) {
        if (instance == null) {
            return false;
        }
        if (!(instance instanceof CategoryCollectionMap)) {
            return false;
        }
        CategoryCollectionMap other = (CategoryCollectionMap) instance;
        // Precondition: this object's collectionId and categoryId must be non-null, because equals
        // is called on them. Null ids on the other object simply fail the match.
        if ((!getCollectionId().equals(other.getCollectionId())) || (!getCategoryId().equals(other.getCategoryId()))) {
            return false;
        }
        return true;

    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Adds the hashes of both ids to 7 * 47 = 329. If either id is null, the result is just
        // 329.
        hash = 47 * hash + ((getCollectionId() == null || getCategoryId() == null)  ? 0 : this.getCollectionId().hashCode() + this.getCategoryId().hashCode());
        return hash;
    }
}
