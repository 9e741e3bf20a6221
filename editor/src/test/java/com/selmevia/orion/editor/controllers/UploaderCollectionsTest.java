/*
 * Reads collections through the uploader service as a newly created uploader: the full list, one
 * collection by id and its name, and finally the upload file extensions stored with the user's
 * account.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.jaxb.CollectionList;
import com.selmevia.orion.editor.EditorTestBase;

import org.junit.Test;

/** The uploader reads the collections and the upload formats webadmin allows a user. */
public class UploaderCollectionsTest extends EditorTestBase {

    @Test
    public void uploaderReadsCollections() throws Exception {
        String user = createUploader();
        CollectionList list = fromXml(read("listCollections", ticket(user)).andExpect(status().isOk()));
        // The default collection comes first in the list, and its repository base path is left
        // null in the answer.
        Collection first = list.getCollections().get(0);
        assertEquals("DEFAULT~0~0", first.getCollectionIdString());
        assertTrue(first.isDefault());
        assertNull("server paths stay on the server", first.getRepositoryBasePath());

        Collection one = fromXml(read("getCollectionById", ticket(user), "collectionId", "DEFAULT~0~0"));
        assertEquals("My Media", one.getName());
        read("getCollectionName", ticket(user), "collectionId", "DEFAULT~0~0").andExpect(content().string("My Media"));
        // An unknown collection id gives an empty body, not an error status.
        read("getCollectionName", ticket(user), "collectionId", "NONE~9~9").andExpect(content().string(""));
    }

    @Test
    public void allowedFileExtensionsComeFromTheUsersCredentialInWebadmin() throws Exception {
        // The third argument of createUser stores the allowed extensions, and the call returns
        // them as the same comma-separated string.
        String user = createUser(UPLOADER, true, "jpg,png,pdf");
        read("file/extensions/allowed", ticket(user), "username", user).andExpect(content().string("jpg,png,pdf"));
    }
}
