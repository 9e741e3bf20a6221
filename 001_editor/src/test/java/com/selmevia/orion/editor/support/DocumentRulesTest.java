package com.selmevia.orion.editor.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

/** Rules the uploader's document calls rest on: query syntax, link matching, data file headers, payload classes. */
public class DocumentRulesTest {

    @Test
    public void queriesTheControllersBuildFindTheirDocuments() throws Exception {
        try (SolrRepositorySearcher s = new SolrRepositorySearcher(Files.createTempDirectory("idx"), MediaVo.keywordFields())) {
            s.index("a~b~c~~12", Map.of("_type", List.of("Media"), "_mediaId", List.of("12"), "_mediaBatchId",
                    List.of("5"), "_status", List.of("1"), "fileName", List.of("IMG_1.JPG"), "isPublic", List.of("1"),
                    "field_title", List.of("Rome at night")));
            s.index("a~b~c~~13", Map.of("_type", List.of("Media"), "_mediaId", List.of("13"), "_mediaBatchId",
                    List.of("5"), "_status", List.of("0"), "fileName", List.of("img_1.jpg")));
            s.index("a~b~c~r1~", Map.of("_type", List.of("Record"), "_mediaId", List.of("12"), "_relatedEntity",
                    List.of("a~b~c~p1")));
            assertEquals(1, s.search("_mediaBatchId:5 AND _status:1", null, null, null, 0, -1).totalNumFound());
            assertEquals(2, s.search("_mediaBatchId:5", List.of("_type:(InscribeMedia Media)"), null, List.of("_mediaId"), 0, 1)
                    .getFacetFields(1).get("_mediaId").intValue());
            assertEquals(3, s.search("_type:(Record Media)", null, null, List.of("_mediaId"), 0, -1).totalNumFound());
            assertEquals(Long.valueOf(2), s.search(null, null, null, List.of("_mediaId"), 0, -1).getFacets("_mediaId").get("12"));
            String byId = "_id:(" + SolrRepositorySearcher.escapeCollectionSeparator("a~b~c~~12") + " )";
            assertEquals("12", s.search(byId, null, null, null, 0, -1).getValue(0, "_mediaId"));
            String related = "(" + SolrRepositorySearcher.escapeCollectionSeparator("_relatedEntity:a~b~c~p1 OR _relatedEntity:a~b~c~p9") + ")";
            assertEquals(1, s.search(related, null, null, null, 0, -1).totalNumFound());
            // file names are whole, case-sensitive terms; text fields are not
            assertEquals("13", s.search("fileName:img_1.jpg", null, null, null, 0, -1).getValue(0, "_mediaId"));
            assertEquals(1, s.search("isPublic:1* AND field_title:ROME", null, null, null, 0, -1).totalNumFound());
            s.delete("a~b~c~~13");
            assertEquals(0, s.search("fileName:img_1.jpg", null, null, null, 0, -1).totalNumFound());
        }
    }

    @Test
    public void linkOptionsMatchFileNames() {
        assertTrue(EditorDocuments.matches(0, " IMG_1.jpg ", "img_1.JPG"));
        assertFalse(EditorDocuments.matches(0, "img_1", "img_1.jpg"));
        assertTrue(EditorDocuments.matches(1, "img_1", "img_1.jpg"));
        assertTrue(EditorDocuments.matches(1, "img_1.jpg", "img_1.jpg"));
        assertFalse(EditorDocuments.matches(1, "img_", "img_1.jpg"));
        assertTrue(EditorDocuments.matches(2, "ms12", "MS12_004.tif"));
        assertFalse(EditorDocuments.matches(2, "", "ms12.tif"));
        try {
            EditorDocuments.matches(3, "a", "a");
            fail("option 3 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void headerColumnsNameFieldsByNameOrDisplayName() {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("title", "Title");
        fields.put("filename", "File name");
        Map<Integer, String> columns = EditorDocuments.mapHeader(new String[] {"\uFEFFTITLE", "Notes", " file NAME "}, fields);
        assertEquals(Map.of(0, "title", 2, "filename"), columns);
    }

    @Test
    public void serializedPayloadAllowsOnlyJsonLibClasses() throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("userId", "7");
        payload.put("mediaResults", new JSONArray());
        assertEquals(payload, read(payload));
        JSONObject nested = new JSONObject();
        nested.put("x", 1);
        try {
            read(new Object[] {nested});
            fail("array read");
        } catch (InvalidClassException expected) {
        }
        try {
            read(new java.util.HashSet<>(List.of("a")));
            fail("HashSet read");
        } catch (InvalidClassException expected) {
            assertEquals("java.util.HashSet", expected.classname);
        }
    }

    private static Object read(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        try (RestrictedObjectInputStream in = new RestrictedObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()),
                RestrictedObjectInputStream.JSON_LIB_PAYLOAD_CLASSES)) {
            return in.readObject();
        }
    }
}
