/*
 * Describes a form field for the pages; constructors chain from the options-and-children form down
 * to the five-value base, each adding one more optional part. The five base values are final,
 * message, options and children come only from a constructor, and title and rowClassName are set
 * afterwards.
 */
package com.talrabex.webadmin.domain;

import java.util.Map;

/**
 * One field of a page form as the controllers describe it: an entry with an empty name is a label
 * (or header) for the field with the same id. The pages show fields whose flag is "true" in their
 * multi-row (batch) forms as well.
 */
public class FormFieldProperties {

    private final String name;
    private final String id;
    private final String label;
    private final String type;
    private final String flag;
    private String message;
    /**
     * Keyed by any type, each value being the text shown for that option; null when the field has
     * no options.
     */
    private Map<?, String> options;
    /**
     * Null unless the seven-argument constructor was used.
     */
    private FormFieldProperties[] children;
    private String title;
    private String rowClassName;

    public FormFieldProperties(String name, String id, String label, String type, String flag) {
        this.name = name;
        this.id = id;
        this.label = label;
        this.type = type;
        this.flag = flag;
    }

    /**
     * This and the Map overload below differ only in the sixth parameter type, so a literal null
     * there is ambiguous and must be cast.
     */
    public FormFieldProperties(String name, String id, String label, String type, String flag, String message) {
        this(name, id, label, type, flag);
        this.message = message;
    }

    /** A select or checkbox with its options, value to shown text. */
    public FormFieldProperties(String name, String id, String label, String type, String flag, Map<?, String> options) {
        this(name, id, label, type, flag);
        this.options = options;
    }

    /** A row holding other fields. */
    public FormFieldProperties(String name, String id, String label, String type, String flag, Map<?, String> options,
                               FormFieldProperties[] children) {
        this(name, id, label, type, flag, options);
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public String getFlag() {
        return flag;
    }

    public String getMessage() {
        return message;
    }

    public Map<?, String> getOptions() {
        return options;
    }

    public FormFieldProperties[] getChildren() {
        return children;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRowClassName(String rowClassName) {
        this.rowClassName = rowClassName;
    }
}
