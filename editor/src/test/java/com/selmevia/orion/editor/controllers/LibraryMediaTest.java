/*
 * Drives the library calls under /editor/e/library. A user makes a batch with createBatch and
 * uploads media through myMediaUpload, as JSON or as a serialized JSONObject. The user then lists,
 * counts, reads, edits and deletes that media, while another user is refused each time. Media made
 * by an upload are removed through the Editor bean after the test, before the batch rows. A third
 * test fills PUBLISH_LOG directly and pages it through activities.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.orion.editor.EditorTestBase;
import com.selmevia.orion.editor.domain.service.Editor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The library "my media" calls, activities and schema (LibraryMediaController), called from this machine. */
public class LibraryMediaTest extends EditorTestBase {

    static MockHttpServletResponse call(MockHttpServletRequestBuilder b, String... params) throws Exception {
        // params are name and value pairs; the response comes back whatever its status, so each
        // test asserts the status itself. No Authc header is sent unless the builder already has
        // one.
        for (int i = 0; i < params.length; i += 2) {
            b.param(params[i], params[i + 1]);
        }
        return mvc.perform(b.contextPath(CONTEXT).servletPath("/e")).andReturn().getResponse();
    }

    static String lib(String call) {
        return CONTEXT + "/e/library/" + call;
    }

    static Object readObject(byte[] bytes) throws Exception {
        // Java deserialization of a response body; createBatch and the octet-stream upload reply
        // with serialized objects.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        }
    }

    static byte[] serialize(Object o) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream os = new ObjectOutputStream(out)) {
            os.writeObject(o);
        }
        return out.toByteArray();
    }

    long createLibraryBatch(String user) throws Exception {
        // createBatch is a GET with the user's Authc header and user id; its serialized reply
        // becomes a JSONObject holding batchId and collectionId.
        JSONObject reply = JSONObject.fromObject(readObject(call(get(lib("createBatch")).header("Authc",
                authc(user, PASSWORD)), "userId", String.valueOf(userId(user))).getContentAsByteArray()));
        long batchId = reply.getLong("batchId");
        // Registered before the collection check, so the batch is removed even when that assertion
        // fails.
        afterTest(() -> deleteBatchRows(batchId));
        assertEquals(Collection.DEFAULT_LCID.toString(), reply.getString("collectionId"));
        return batchId;
    }

    /** An upload of one media a file name, each with the camera "Camera-" + its file name in its metadata. */
    JSONObject payload(int userId, long batchId, String... fileNames) {
        // userId and batchId go as strings, and metadata as a JSON string, not an object:
        // payload(7, 42, "a.jpg") gives clientDir "/client/42", filepath "/client/42/Size0/a.jpg"
        // and a camera of "Camera-a.jpg".
        String dir = "/client/" + batchId;
        JSONArray mediaResults = new JSONArray();
        for (String fileName : fileNames) {
            JSONObject resolution = new JSONObject().element("filepath", dir + "/Size0/" + fileName)
                    .element("fileName", fileName).element("format", 1).element("width", 96).element("height", 64)
                    .element("size", 0);
            mediaResults.element(new JSONObject().element("fileName", fileName).element("srcFilepath", dir)
                    .element("mediaType", "1").element("mediaResolutions", new JSONArray().element(resolution))
                    .element("metadata", new JSONObject().element("camera", "Camera-" + fileName).toString()));
        }
        return new JSONObject().element("userId", String.valueOf(userId)).element("batchId", String.valueOf(batchId))
                .element("clientDir", dir).element("mediaResults", mediaResults);
    }

    JSONObject details(String user, String mediaId) throws Exception {
        // With loadFully true; the reply is a JSON array, and its first element is taken.
        return JSONArray.fromObject(call(get(lib("getMyMediaDetails")).header("Authc", authc(user, PASSWORD)),
                "mediaId", mediaId, "userId", String.valueOf(userId(user)), "loadFully", "true").getContentAsString())
                .getJSONObject(0);
    }

    void removeMediaAfterTest(String mediaId) {
        // Deletes through the Editor bean and then commits the index, so neither the stored media
        // nor its index entry outlives the test; checked exceptions are wrapped because a Runnable
        // cannot throw them.
        afterTest(() -> {
            try {
                root.getBean(Editor.class).deleteMedia(Collection.DEFAULT_LCID, mediaId, null);
                root.getBean(Editor.class).commitIndex();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    int total(String user) throws Exception {
        // Reads the total field that getMyMediaCount returns for the user's own id.
        return JSONObject.fromObject(call(get(lib("getMyMediaCount")).header("Authc", authc(user, PASSWORD)),
                "userId", String.valueOf(userId(user))).getContentAsString()).getInt("total");
    }

    @Test
    public void uploadedMediaIsFoundCountedEditedAndDeletedByItsOwnerOnly() throws Exception {
        String owner = createUser(null, true, null);
        String other = createUser(null, true, null);
        int ownerId = userId(owner);
        // With no Authc header and a non-numeric userId, the call is answered 400.
        assertEquals(400, call(get(lib("createBatch")), "userId", "x1").getStatus());
        long batchId = createLibraryBatch(owner);

        JSONObject upload = payload(ownerId, batchId, "first.jpg", "second.png");
        // Only the first media gets a metadataSummary, which is itself a JSON string.
        upload.getJSONArray("mediaResults").getJSONObject(0).element("metadataSummary", "{\"lens\":\"L5\"}");
        MockHttpServletResponse up = call(post(lib("myMediaUpload")).header("Authc", authc(owner, PASSWORD))
                .contentType("application/json").content(upload.toString()));
        assertEquals(200, up.getStatus());
        JSONArray created = JSONArray.fromObject(up.getContentAsString());
        // Ids are read by position, in the order of mediaResults.
        String mediaId = created.getJSONObject(0).getString("mediaId");
        String secondId = created.getJSONObject(1).getString("mediaId");
        // Registered as soon as the ids are known and after the batch's cleanup, so these run
        // before it.
        removeMediaAfterTest(mediaId);
        removeMediaAfterTest(secondId);
        assertEquals("first.jpg", created.getJSONObject(0).getString("filename"));

        assertEquals(2, total(owner));
        JSONArray mine = JSONArray.fromObject(call(get(lib("getMyMedia")).header("Authc", authc(owner, PASSWORD)),
                "userId", String.valueOf(ownerId), "mediaId", mediaId).getContentAsString());
        assertEquals(mediaId, mine.getJSONObject(0).getString("mediaId"));
        // each media keeps its own metadata and summary
        assertEquals("Camera-first.jpg", details(owner, mediaId).getJSONObject("metadata").getString("camera"));
        assertEquals("L5", details(owner, mediaId).getJSONObject("metadataSummary").getString("lens"));
        assertEquals("Camera-second.png", details(owner, secondId).getJSONObject("metadata").getString("camera"));

        // another user may not list, count, read, make a batch or upload as, or touch the owner; bad ids are refused; the owner edits it
        String[] otherAsOwner = {"userId", String.valueOf(ownerId), "mediaId", mediaId};
        assertEquals(403, call(get(lib("getMyMedia")).header("Authc", authc(other, PASSWORD)), otherAsOwner)
                .getStatus());
        assertEquals(403, call(get(lib("getMyMediaDetails")).header("Authc", authc(other, PASSWORD)), otherAsOwner)
                .getStatus());
        assertEquals(403, call(get(lib("getMyMediaCount")).header("Authc", authc(other, PASSWORD)), otherAsOwner)
                .getStatus());
        assertEquals(403, call(get(lib("createBatch")).header("Authc", authc(other, PASSWORD)), otherAsOwner)
                .getStatus());
        assertEquals(403, call(post(lib("myMediaUpload")).header("Authc", authc(other, PASSWORD))
                .contentType("application/json").content(payload(ownerId, batchId, "third.jpg").toString())).getStatus());
        // The other user, sending their own id, still may not edit the owner's media; the next
        // call, which claims the owner's id, is refused too.
        String[] otherEdit = {"userId", String.valueOf(userId(other)), "mediaId0", mediaId, "title0", "Theirs"};
        assertEquals(403, call(post(lib("editMyMedia")).header("Authc", authc(other, PASSWORD)), otherEdit)
                .getStatus());
        assertEquals(403, call(post(lib("editMyMedia")).header("Authc", authc(other, PASSWORD)), "userId",
                String.valueOf(ownerId), "mediaId0", mediaId, "title0", "Theirs").getStatus());
        // A media id that is not the owner's, here prefixed with "m", gets 400 rather than 403.
        assertEquals(400, call(post(lib("editMyMedia")).header("Authc", authc(owner, PASSWORD)), "userId",
                String.valueOf(ownerId), "mediaId0", "m" + mediaId).getStatus());
        // The 0 suffix ties title0 and description0 to mediaId0.
        assertEquals(200, call(post(lib("editMyMedia")).header("Authc", authc(owner, PASSWORD)), "userId",
                String.valueOf(ownerId), "mediaId0", mediaId, "title0", "Mine", "description0", "Edited")
                .getStatus());
        assertEquals("Mine", details(owner, mediaId).getString("title"));

        assertEquals(403, call(post(lib("deleteMyMedia")).header("Authc", authc(other, PASSWORD)), "userId",
                String.valueOf(userId(other)), "mediaId", mediaId).getStatus());
        // The refused delete left both media in place.
        assertEquals(2, total(owner));
        assertEquals(200, call(post(lib("deleteMyMedia")).header("Authc", authc(owner, PASSWORD)), "userId",
                String.valueOf(ownerId), "mediaId", mediaId).getStatus());
        assertEquals(1, total(owner));
    }

    @Test
    public void serializedUploadAdmitsOnlyJsonLibPayloads() throws Exception {
        String owner = createUser(null, true, null);
        int ownerId = userId(owner);
        long batchId = createLibraryBatch(owner);
        // The octet-stream body is a serialized JSONObject, and the reply comes back as a
        // serialized JSONArray.
        MockHttpServletResponse up = call(post(lib("myMediaUpload")).header("Authc", authc(owner, PASSWORD))
                .contentType("application/octet-stream").content(serialize(payload(ownerId, batchId, "legacy.jpg"))));
        assertEquals(200, up.getStatus());
        JSONArray created = (JSONArray) readObject(up.getContentAsByteArray());
        removeMediaAfterTest(created.getJSONObject(0).getString("mediaId"));
        assertEquals(1, total(owner));

        // A serialized object of another class, here a Date, is answered 400; this call also
        // carries no Authc header.
        assertEquals(400, call(post(lib("myMediaUpload")).contentType("application/octet-stream")
                .content(serialize(new java.util.Date()))).getStatus());
    }

    @Test
    public void activitiesArePagedWithTotalHeader() throws Exception {
        // A unique collection id keeps these rows apart from all others; the cleanup is registered
        // before the inserts, so a partial insert is removed too.
        String cid = unique("act~");
        afterTest(() -> jdbc.update("DELETE FROM PUBLISH_LOG WHERE collectionId = ?", cid));
        for (int i = 0; i < 3; i++) {
            // Row e0 is "failed" and e1 and e2 are "done", so a "done" filter matches two rows.
            jdbc.update("INSERT INTO PUBLISH_LOG (collectionId, entityId, status, message, created) VALUES (?, ?, ?, ?, ?)",
                    cid, "e" + i, i == 0 ? "failed" : "done", "m" + i, System.currentTimeMillis());
        }
        MockHttpServletResponse page = call(get(lib("activities")), "collectionId", cid, "status", "done",
                "pageNo", "0", "pageSize", "10");
        assertEquals("2", page.getHeader("Total"));
        JSONArray rows = JSONArray.fromObject(page.getContentAsString());
        // Newest first: e2 heads the page.
        assertEquals("e2", rows.getJSONObject(0).getString("entityId"));
        int lastId = rows.getJSONObject(0).getInt("id");
        // With lastId set to e2's id and no status filter, the rows after it are e1 and e0, hence
        // two.
        rows = JSONArray.fromObject(call(get(lib("activities")), "collectionId", cid, "lastId",
                String.valueOf(lastId), "pageSize", "10").getContentAsString());
        assertEquals(2, rows.size());
        // An empty collection id gives an empty body.
        assertTrue(call(get(lib("schema")), "collectionId", "").getContentAsString().isEmpty());
    }
}
