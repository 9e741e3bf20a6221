/*
 * Holds the inputs every editor job shares. Whoever builds the job sets them through the setters,
 * and subclasses read the protected fields directly. Nothing is checked, so a field stays null
 * until its setter is called.
 */
package com.selmevia.orion.editor.jobs;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;

/**
 * What an editor job works on: the collection, user, entity and the editor itself.
 */
public class GenericTask {

    protected LunaCollectionId lunaCollectionId;
    protected User user;
    /**
     * The kind of entity the job acts on, taken from Template's entityType enum.
     */
    protected Template.entityType type;
    protected Schema schema;
    /**
     * Despite its name, this field holds the Editor instance the job works through.
     */
    protected Editor inscribe;
    /**
     * Names the entity within the type; it is kept apart from type and schema.
     */
    protected String entityName;

    public void setLunaCollectionId(LunaCollectionId lunaCollectionId) {
        this.lunaCollectionId = lunaCollectionId;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setType(Template.entityType type) {
        this.type = type;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public void setInscribe(Editor inscribe) {
        this.inscribe = inscribe;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
