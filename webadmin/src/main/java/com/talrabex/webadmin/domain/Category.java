/*
 * Holds one category as a JPA entity on the CATEGORIES table, read and written through its getters
 * because the id mapping sits on getId. Child categories and category-to-collection links are held
 * in transient lists that the persistence layer does not load or save, so a caller has to fill
 * them. toJsonObject builds a Gson tree, renames fields as the annotations say, nests the children
 * recursively under "entity", and toJson turns that tree into text. The Jackson names on the
 * getters use the same keys.
 */
package com.talrabex.webadmin.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "CATEGORIES")
public class Category implements Serializable {

    private static final long serialVersionUID = 1434612594542090613L;
    
    private Integer id;
    private Integer parentId;
    /**
     * Only Bean Validation enforces this. A name must be 1 to 50 characters, so an empty string
     * fails, while null is not rejected by this rule.
     */
    @Length(min = 1, max = 50)
    @SerializedName(value = "display_name")
    private String category;
    private String description;
    @Expose(serialize = true)
    private List<Category> children;
    @SerializedName(value = "@order")
    private Integer sortOrder;
    @Expose(serialize = false, deserialize = true)
    private List<CategoryCollectionMap> categoryCollectionMapList;

    public Category() {
    }

    public Category(String category, String description) {
        this.category = category;
        this.description = description;
    }

    @Id
    @Column(name = "id")
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @JsonProperty("display_name")
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;

    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object instance) {
        if (instance == null) {
            return false;
        }
        if (!(instance instanceof Category)) {
            return false;
        }
        Category other = (Category) instance;
        // Equality rests on id alone, not name or parent; a Category whose id is still null
        // equals only itself.
        if (getId() == null ? this != other : !getId().equals(other.getId())) {
            return false;
        }
        return true;

    }

    @Override
    public int hashCode() {
        // Uses only id, like equals. A null id gives 7 * 47 = 329, and id 5 gives 329 + 5 = 334.
        int hash = 7;
        hash = 47 * hash + ((getId() == null) ? 0 : this.id.hashCode());
        return hash;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public void setCategoryCollectionMapList(List<CategoryCollectionMap> categoryCollectionMapList) {
        this.categoryCollectionMapList = categoryCollectionMapList;
    }

    /**
     * Marked transient under property access, so the list is never loaded or saved with the row
     * and stays null until it is set.
     */
    @Transient
    public List<CategoryCollectionMap> getCategoryCollectionMapList() {
        return categoryCollectionMapList;
    }

    @Transient
    @JsonProperty("entity")
    public List<Category> getChildren() {
        return children;
    }

    public void setChildren(List<Category> children) {
        this.children = children;
    }

    @JsonProperty("@order")
    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer order) {
        this.sortOrder = order;
    }
    
     public JsonObject toJsonObject() {
        Gson gson = new Gson();
        JsonObject object = gson.toJsonTree(this).getAsJsonObject();
        // A plain Gson ignores @Expose: the mapping list is left out, and children go under
        // "entity" only.
        object.remove("categoryCollectionMapList");
        object.remove("children");
        // A default Gson drops null fields, and an empty children list adds no array either, so a
        // leaf category carries no "entity" key at all.
        if (this.children != null && children.size() > 0) {
            JsonArray arr = new JsonArray();
            for (Category c : children) {                
                // Each child is built the same way, so grandchildren nest under the child's own
                // "entity" array.
                arr.add(c.toJsonObject());
            }
            object.add("entity", arr);
        }
        return object;
    }

    public String toJson() {
        return toJsonObject().toString();

    }
     @Override
    public String toString() {
        // Gives, for example, "5:Books", or "null:Books" before an id is set.
        return getId() + ":" + getCategory();
    }

}
