/*
 * Builds a record collection per test and drives the uploader's calls on it: records, media,
 * links, authorities and supplementary files. fixture inserts the collection and its SPS row,
 * creates a media batch and a person authority batch, and uploads two CSV files through the
 * multipart file receiver. It then adds, saves and finalizes one media per file name and keeps
 * each media id in the media map. Every helper call sends the collection id first and a fresh
 * ticket for the fixture's user, so fixture must run before anything else. The rows, batches,
 * template and changed bean field are all restored through afterTest.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.inscribe.domain.FileImportStatus;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.jaxb.FileImportStatusList;
import com.selmevia.inscribe.domain.jaxb.ImageResFileList;
import com.selmevia.inscribe.domain.jaxb.StringMap;
import com.selmevia.orion.editor.EditorTestBase;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaRecord;
import com.selmevia.orion.editor.domain.jaxb.BatchSupplMediaList;
import com.selmevia.orion.editor.domain.jaxb.InscribeMediaList;
import com.selmevia.orion.editor.domain.jaxb.InscribeMediaRecordList;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.support.EditorDocuments;
import com.selmevia.standin.CloudStorageStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.ResultActions;

/**
 * A record collection (a template with a record and an authority entity) whose authorities and records come from
 * CSV files, and two media of its batch: the uploader's calls store, find, link, read and delete them.
 */
public class UploaderDocumentsTest extends EditorTestBase {

    /**
     * The uploader created by fixture; a ticket for this user is made for every call.
     */
    private String user;
    private String cid;
    /**
     * Id of the media batch that holds the records and media, kept as the text the create call
     * returned.
     */
    private String batch;
    /**
     * Id of the person authority batch, also kept as returned text.
     */
    private String people;
    /**
     * Media id per file name, filled by fixture for note_g.jpg and "the engine.jpg".
     */
    private final Map<String, String> media = new HashMap<>();

    /** A call of the uploader web service with the collection, a fresh ticket and the parameters. */
    private ResultActions call(boolean post, String call, String... params) throws Exception {
        // Puts collectionId and cid in front of the name/value pairs, e.g. ("mediaBatchId", "5")
        // becomes ("collectionId", cid, "mediaBatchId", "5"). post picks a form post over a GET.
        String[] all = new String[params.length + 2];
        all[0] = "collectionId";
        all[1] = cid;
        System.arraycopy(params, 0, all, 2, params.length);
        return post ? form(call, ticket(user), all) : read(call, ticket(user), all);
    }

    private String text(ResultActions result) throws Exception {
        return result.andReturn().getResponse().getContentAsString();
    }

    /** A multipart POST to the file receiver with one file, parsed by the app as the uploader's are. */
    private String upload(String call, String fileName, byte[] file, String... params) throws Exception {
        // Writes the multipart body by hand with boundary b: one part per name/value pair, then
        // the file part named file, then the closing boundary. params must hold pairs; an odd
        // count reads past the end of the array.
        StringBuilder head = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            head.append("--b\r\nContent-Disposition: form-data; name=\"").append(params[i]).append("\"\r\n\r\n")
                    .append(params[i + 1]).append("\r\n");
        }
        head.append("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(fileName)
                .append("\"\r\n\r\n");
        // Only the header text is encoded as UTF-8. The file bytes are copied unchanged between it
        // and the closing boundary, so binary content arrives as sent.
        byte[] start = head.toString().getBytes(StandardCharsets.UTF_8);
        byte[] end = "\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[start.length + file.length + end.length];
        System.arraycopy(start, 0, body, 0, start.length);
        System.arraycopy(file, 0, body, start.length, file.length);
        System.arraycopy(end, 0, body, start.length + file.length, end.length);
        // The ticket goes in the query string, and the request passes through the base class's
        // uploader setup. The response body comes back as text.
        return text(mvc.perform(uploader(post(CONTEXT + "/e/uploaderfilereceiver/" + call + "?ticket=" + ticket(user)))
                .contentType("multipart/form-data; boundary=b").content(body)));
    }

    private void fixture(String cloudStorage) throws Exception {
        // Unique collection number taken from the clock, at least 1000000 for a positive clock
        // value; cid wraps it like the other collection ids.
        int uid = 1000000 + (int) (System.nanoTime() % 900000000L);
        cid = "docs~" + uid + "~1";
        String template = unique("docs");
        // loadTemplate with a null source creates a new template under the unique name, which the
        // collection row then refers to.
        root.getBean(Editor.class).getRepository().loadTemplate(template, null, "tester");
        jdbc.update("INSERT INTO COLLECTIONS (uniqueId, collectionId, templateName, cloudStorage) VALUES (?, ?, ?, ?)",
                uid, cid, template, cloudStorage);
        // A single SPS row numbered 1; the media added below all refer to spsNum 1.
        jdbc.update("INSERT INTO COLLECTION_SPS (uniqueId, spsNum, resolution, url) VALUES (?, 1, 0, 'http://localhost/sps')", uid);
        user = createUploader();
        // Batch ids come back as plain text, are kept as strings and are parsed only for cleanup.
        batch = text(call(true, "createMediaBatch"));
        people = text(call(true, "authorityBatches", "authorityName", "person"));
        afterTest(() -> {
            deleteBatchRows(Long.parseLong(batch));
            deleteBatchRows(Long.parseLong(people));
            jdbc.update("DELETE FROM COLLECTION_SPS WHERE uniqueId = ?", uid);
            jdbc.update("DELETE FROM COLLECTIONS WHERE uniqueId = ?", uid);
            root.getBean(Editor.class).getRepository().deleteTemplate(template);
        });
        // The person CSV has two rows, and the upload answers with the number of rows stored. Its
        // Dates column ends up as the field person_dates, as authorities() checks.
        assertEquals("2", upload("file/authority/upload/" + people, "people.csv", ("person_name,Dates\n"
                + "Ada Lovelace,1815-1852\nCharles Babbage,1791-1871\n").getBytes(StandardCharsets.UTF_8),
                "collectionId", cid, "batchId", people, "authorityName", "person"));
        // The works CSV has two rows. The first names its file with an extension and the second
        // without, and the first Creator differs in letter case from the person row.
        assertEquals("2", upload("file/data/upload/" + batch, "works.csv", ("Title,filename,Creator,Notes\n"
                + "Note G,note_g.jpg,ada lovelace,x\nEngine,the engine,Charles Babbage,y\n").getBytes(StandardCharsets.UTF_8),
                "collectionId", cid, "batchId", batch, "recordAutoEnabled", "true"));
        // Each media goes through add, element update, save to editor and finalize, in that order.
        // Finalizing with element status 4 answers with the record linked to the media just added.
        for (String name : new String[] {"note_g.jpg", "the engine.jpg"}) {
            ImageResFile f = new ImageResFile();
            f.setSpsNum(1);
            f.setResFileName(name);
            f.setFormat("jpg");
            Media m = fromXml(call(true, "addMediaFilesData", "batchId", batch, "imageResFileList",
                    xml(new ImageResFileList(List.of(f)))).andExpect(status().isCreated()));
            String id = String.valueOf(m.getMediaId());
            MediaBatchElement e = new MediaBatchElement("/upload/" + name, name);
            e.setMediaId(m.getMediaId());
            e.setElementStatus(1);
            call(true, "updateMediaBatchElement", "batchId", batch, "mediaBatchElement", xml(e));
            // saveMediaToEditor answers with 1 when the save succeeds.
            assertEquals("1", text(call(true, "saveMediaToEditor", "batchId", batch, "mediaId", id,
                    "mediaAutoEnabled", "true", "refImageOption", "0")));
            e.setElementStatus(4);
            InscribeMediaRecordList finalized = fromXml(call(true, "finalizeMediaBatchElement", "batchId", batch,
                    "mediaBatchElement", xml(e)));
            assertEquals(m.getMediaId(), finalized.getRecords().get(0).getMedia().getMediaId());
            media.put(name, id);
        }
    }

    /**
     * Returns the titles of the records linked to the given media file names, sent with ]|#
     * between names, and sorts them so the order of the answer does not matter.
     */
    private List<Object> titles(String... fileNames) throws Exception {
        InscribeMediaRecordList list = fromXml(call(true, "getRecordsByMediaFilenames", "mediaBatchId", batch,
                "nameList", String.join("]|#", fileNames), "fieldList", "title"));
        return list.getRecords().stream().map(r -> r.getFieldValueMap().get("title")).sorted()
                .collect(Collectors.toList());
    }

    /**
     * Count calls are GETs on the batch and answer a number as text.
     */
    private String count(String call) throws Exception {
        return text(call(false, call, "mediaBatchId", batch));
    }

    @Test
    public void batchContents() throws Exception {
        fixture(null);
        // Both CSV rows produced records, and both files produced media.
        assertEquals("2", count("getRecordCountByBatchId"));
        assertEquals("2", count("getMediaResultCountByBatchId"));
        InscribeMediaList one = fromXml(call(false, "getMediasByBatch", "mediaBatchId", batch, "mediaFileName", "note_g.jpg"));
        assertEquals(media.get("note_g.jpg"), String.valueOf(one.getMedias().get(0).getMediaId()));
        InscribeMediaList engine = fromXml(call(false, "getMediasByBatch", "mediaBatchId", batch, "mediaFileName",
                "the engine.jpg"));
        assertEquals(media.get("the engine.jpg"), String.valueOf(engine.getMedias().get(0).getMediaId()));
        InscribeMediaRecordList records = fromXml(call(true, "getRecordsByBatch", "mediaBatchId", batch, "fieldList", "title"));
        assertEquals(List.of("Engine", "Note G"), records.getRecords().stream().map(r -> r.getFieldValueMap().get("title"))
                .sorted().collect(Collectors.toList()));
        // The import status for works.csv reports DONE with 2 records. The form helper is called
        // directly because this call takes no collection id.
        FileImportStatusList imports = fromXml(form("fileimport/status", ticket(user), "batchId", batch, "fileNames", "works.csv"));
        FileImportStatus works = imports.getFileImportStatuses().get(0);
        assertEquals(List.of(FileImportStatus.DONE, 2), List.of(works.getStatus(), works.getRecordCount()));
        // a media whose batch is gone is no other user's to read
        jdbc.update("DELETE FROM MEDIA_BATCHES WHERE batchId = ?", Long.parseLong(batch));
        // Once the batch row is deleted, a different uploader reading the media's metadata gets
        // 403.
        read("getMetadata", ticket(createUploader()), "collectionId", cid, "mediaId", media.get("note_g.jpg"))
                .andExpect(status().isForbidden());
    }

    @Test
    public void recordsAndLinks() throws Exception {
        fixture(null);
        for (String option : new String[] {"0", "1"}) {   // "the engine" is "the engine.jpg" without its extension
            // The numOfLinks header equals the option: 0 links under option 0 and 1 link under
            // option 1.
            call(true, "links", "filename", "the engine.jpg", "linkField", "filename", "batchId", batch, "linkOption", option)
                    .andExpect(header().string("numOfLinks", option));
        }
        // Auto-linking with option 0 and an empty field answers 201, after which each media file
        // has its record with a title.
        call(true, "doAutoLinking", "autoLinkOption", "0", "autoLinkField", "", "batchId", batch)
                .andExpect(status().isCreated());
        assertEquals(List.of("Engine", "Note G"), titles("note_g.jpg", "the engine.jpg"));
        InscribeMediaRecordList engine = fromXml(call(true, "getRecordsByMediaFilenames", "mediaBatchId", batch,
                "nameList", "the engine.jpg"));
        String record = engine.getRecords().get(0).getRecordId();
        // Maps the engine record to note_g.jpg's media; afterwards both titles come back for
        // note_g.jpg alone.
        call(true, "saveMediaMappings", "recordToMediaMappings", xml(new StringMap(Map.of(record, media.get("note_g.jpg")))));
        assertEquals(List.of("Engine", "Note G"), titles("note_g.jpg"));
        JSONObject json = JSONObject.fromObject(text(call(false, "getRecordById", "recordId", record)));
        // getRecordById answers JSON whose fieldValueMap uses the CSV header Title, while the list
        // calls use the field name title.
        assertEquals("Engine", json.getJSONObject("fieldValueMap").getString("Title"));
        // Deleting the record answers 1, and both the batch count and note_g.jpg's titles drop to
        // one.
        assertEquals("1", text(call(true, "deleteRecordById", "recordId", record)));
        assertEquals("1", count("getRecordCountByBatchId"));
        assertEquals(List.of("Note G"), titles("note_g.jpg"));
    }

    @Test
    public void authorities() throws Exception {
        fixture(null);
        // The authority batch lists a single entity type, person, with the display name Person.
        StringMap list = fromXml(call(false, "authorityList", "mediaBatchId", people));
        assertEquals(Map.of("person", "Person"), list.getFieldMap());
        StringMap fields = fromXml(call(false, "authorityFieldList", "authorityName", "person"));
        // Field names come back in the order person_name, then person_dates.
        assertEquals(List.of("person_name", "person_dates"), List.copyOf(fields.getFieldMap().keySet()));
        InscribeMediaRecordList found = fromXml(call(true, "authoritiesByName", "batchId", people, "entityTypeName",
                "person", "fieldList", "person_name,person_dates"));
        InscribeMediaRecord ada = found.getRecords().stream()
                .filter(r -> "Ada Lovelace".equals(r.getFieldValueMap().get("person_name"))).findFirst().get();
        assertEquals("1815-1852", ada.getFieldValueMap().get("person_dates"));
        // The id list is a StringMap keyed by record id, with empty values.
        String ids = xml(new StringMap(Map.of(ada.getRecordId(), "")));
        StringMap linked = fromXml(call(true, "linked/entities", "idList", ids));
        // While the person is linked, the map's key joins cid and the record id with ~ and its
        // value is 1.
        assertEquals(Map.of(cid + "~" + ada.getRecordId(), "1"), linked.getFieldMap());
        // Deleting the person's authority record answers 1. After that, no linked entity is
        // reported and only one person remains in the batch.
        assertEquals("1", text(call(true, "authority/record", "recordId", ada.getRecordId())));
        linked = fromXml(call(true, "linked/entities", "idList", ids));
        assertTrue(linked.getFieldMap() == null || linked.getFieldMap().isEmpty());
        found = fromXml(call(true, "authoritiesByName", "batchId", people, "entityTypeName", "person"));
        assertEquals(1, found.getRecords().size());
    }

    @Test
    public void mediaWritesAndReads() throws Exception {
        // A temporary directory serves as the storage root of a local cloud storage server, and
        // the EditorDocuments bean's cloudStorageUrl field is pointed at that server's port. The
        // old value is put back after the test.
        File storage = Files.createTempDirectory("cloud").toFile();
        CloudStorageStandIn cloud = CloudStorageStandIn.start(0, storage);
        EditorDocuments documents = root.getBean(EditorDocuments.class);
        Object url = ReflectionTestUtils.getField(documents, "cloudStorageUrl");
        ReflectionTestUtils.setField(documents, "cloudStorageUrl", "http://localhost:" + cloud.getPort() + "/storage");
        afterTest(() -> {
            ReflectionTestUtils.setField(documents, "cloudStorageUrl", url);
            cloud.stop();
        });
        // fixture runs with cloudStorage set to SOURCE, which is also the first folder of the
        // source path built below.
        fixture("SOURCE");
        // the uploader sends the source file, then saves the media again
        File source = new File(root.getEnvironment().getProperty("uploaderFileReceive.baseMediaDir"),
                "SOURCE/" + batch + "/note_g.jpg");
        // The folders are created before the write, and the file is deleted after the test.
        source.getParentFile().mkdirs();
        afterTest(source::delete);
        Files.writeString(source.toPath(), "source bytes");
        String note = media.get("note_g.jpg");
        call(true, "saveMediaToEditor", "batchId", batch, "mediaId", note, "mediaAutoEnabled", "true", "refImageOption", "0");
        // Saving the media again copies the source into storage under cid/mediaId/file name.
        assertEquals("source bytes", Files.readString(new File(storage, cid + "/" + note + "/note_g.jpg").toPath()));

        // The upload response JSON is stored as the media's metadata, and getMetadata returns its
        // metadata object.
        call(true, "addMetadata", "mediaId", note, "uploadResponseJson", "{\"metadata\":{\"camera\":\"Kodak\"}}")
                .andExpect(status().isCreated());
        JSONObject metadata = JSONObject.fromObject(text(call(false, "getMetadata", "mediaId", note)));
        assertEquals("Kodak", metadata.getJSONObject("metadata").getString("camera"));

        // A three-byte supplementary file is uploaded for the note media through the server/suppl
        // route.
        upload("server/suppl/upload/" + note, "notes.pdf", new byte[] {1, 2, 3}, "collectionId", cid);
        BatchSupplMediaList suppl = fromXml(call(false, "getSupplMediasByBatch", "mediaBatchId", batch));
        List<MediaBatchElement> elements = suppl.getMediaSupplItems().stream()
                .filter(s -> "note_g.jpg".equals(s.getParentName())).findFirst().get().getBatchElements();
        // the source comes first once it is in the cloud storage
        assertEquals(List.of("note_g.jpg", "notes.pdf"), elements.stream().map(MediaBatchElement::getSrcFileName)
                .collect(Collectors.toList()));
        // The supplementary file is the second element, after the source. Its metadata reports
        // size 3, and after deletion the metadata call answers an empty JSON object.
        String supplId = String.valueOf(elements.get(1).getBatchElementId());
        JSONObject info = JSONObject.fromObject(text(call(false, "getSupplMetadataById", "mediaId", note, "supplId", supplId)));
        assertEquals(3, info.getInt("size"));
        assertEquals("1", text(call(true, "deleteSupplById", "mediaId", note, "supplId", supplId)));
        assertEquals("{}", text(call(false, "getSupplMetadataById", "mediaId", note, "supplId", supplId)));

        // Deleting the media answers 1 and leaves only the engine file's media in the batch.
        assertEquals("1", text(call(true, "deleteMediaById", "mediaId", note)));
        assertEquals("1", count("getMediaResultCountByBatchId"));
        InscribeMediaList left = fromXml(call(false, "getMediasByBatch", "mediaBatchId", batch));
        assertEquals(List.of("the engine.jpg"), left.getMedias().stream().map(InscribeMedia::getFileName)
                .collect(Collectors.toList()));
    }
}
