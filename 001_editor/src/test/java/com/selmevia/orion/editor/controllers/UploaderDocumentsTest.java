package com.selmevia.orion.editor.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.ResultActions;

/**
 * A record collection (template with a record and an authority entity) whose authorities and records come from CSV
 * files, and two media uploaded to its batch: the uploader's document calls store, find, link, read and delete them.
 */
public class UploaderDocumentsTest extends EditorTestBase {

    private String user;
    private String cid;
    private String batch;
    private String people;
    private final Map<String, Long> media = new HashMap<>();

    private String batchCall(String call) throws Exception {
        return read(call, ticket(user), "collectionId", cid, "mediaBatchId", batch).andReturn().getResponse()
                .getContentAsString();
    }

    /** A multipart POST to the file receiver carrying one file, as the uploader sends it (parsed by the app). */
    private ResultActions upload(String call, String fileName, byte[] file, String... params) throws Exception {
        StringBuilder head = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            head.append("--e2\r\nContent-Disposition: form-data; name=\"").append(params[i]).append("\"\r\n\r\n")
                    .append(params[i + 1]).append("\r\n");
        }
        head.append("--e2\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(fileName)
                .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(head.toString().getBytes(StandardCharsets.UTF_8));
        body.write(file);
        body.write("\r\n--e2--\r\n".getBytes(StandardCharsets.UTF_8));
        return mvc.perform(uploader(post(CONTEXT + "/e/uploaderfilereceiver/" + call + "?ticket=" + ticket(user)))
                .contentType("multipart/form-data; boundary=e2").content(body.toByteArray()));
    }

    private String load(String call, String fileName, String csv, String... params) throws Exception {
        List<String> all = new ArrayList<>(List.of("collectionId", cid));
        all.addAll(List.of(params));
        return upload(call, fileName, csv.getBytes(StandardCharsets.UTF_8), all.toArray(new String[0])).andReturn()
                .getResponse().getContentAsString();
    }

    private void fixture(String cloudStorage) throws Exception {
        int uid = 1000000 + (int) (System.nanoTime() % 900000000L);
        cid = "e2~" + uid + "~1";
        String template = unique("e2t");
        root.getBean(Editor.class).getRepository().loadTemplate(template, "E2 test", "e2");
        jdbc.update("INSERT INTO COLLECTIONS (uniqueId, collectionId, name, templateName, cloudStorage) VALUES (?, ?, ?, ?, ?)",
                uid, cid, cid, template, cloudStorage);
        jdbc.update("INSERT INTO COLLECTION_SPS (uniqueId, spsNum, resolution, url) VALUES (?, 1, 0, 'http://localhost/sps')", uid);
        user = createUploader();
        batch = form("createMediaBatch", ticket(user), "collectionId", cid).andReturn().getResponse().getContentAsString();
        people = form("authorityBatches", ticket(user), "collectionId", cid, "authorityName", "person").andReturn()
                .getResponse().getContentAsString();
        afterTest(() -> {
            for (String b : new String[] {batch, people}) {
                deleteBatchRows(Long.parseLong(b));
                jdbc.update("DELETE FROM FILE_IMPORT_STATUS WHERE batchId = ?", Long.parseLong(b));
            }
            jdbc.update("DELETE FROM COLLECTION_SPS WHERE uniqueId = ?", uid);
            jdbc.update("DELETE FROM COLLECTIONS WHERE uniqueId = ?", uid);
            root.getBean(Editor.class).getRepository().deleteTemplate(template);
        });
        assertEquals("2", load("file/authority/upload/" + people, "people.csv",
                "person_name,Dates\nAda Lovelace,1815-1852\nCharles Babbage,1791-1871\n", "batchId", people,
                "authorityName", "person"));
        assertEquals("2", load("file/data/upload/" + batch, "works.csv",
                "Title,filename,Creator,Notes\nNote G,note_g.jpg,ada lovelace,x\nEngine,engine,Charles Babbage,y\n",
                "batchId", batch, "recordAutoEnabled", "true"));
        for (String name : new String[] {"note_g.jpg", "engine.jpg"}) {
            ImageResFile f = new ImageResFile();
            f.setSpsNum(1);
            f.setResFileName(name);
            f.setFormat("jpg");
            f.setMediaType(1);
            Media m = fromXml(form("addMediaFilesData", ticket(user), "collectionId", cid, "batchId", batch,
                    "imageResFileList", xml(new ImageResFileList(List.of(f)))).andExpect(status().isCreated()));
            MediaBatchElement e = new MediaBatchElement("/upload/" + name, name);
            e.setMediaId(m.getMediaId());
            e.setElementStatus(1);
            form("updateMediaBatchElement", ticket(user), "collectionId", cid, "batchId", batch, "mediaBatchElement",
                    xml(e)).andExpect(status().isOk());
            form("saveMediaToEditor", ticket(user), "collectionId", cid, "batchId", batch, "mediaId",
                    String.valueOf(m.getMediaId()), "mediaAutoEnabled", "true", "refImageOption", "0")
                    .andExpect(content().string("1"));
            e.setElementStatus(4);
            InscribeMediaRecordList finalized = fromXml(form("finalizeMediaBatchElement", ticket(user), "collectionId",
                    cid, "batchId", batch, "mediaBatchElement", xml(e), "fieldList", "title"));
            assertEquals(m.getMediaId(), finalized.getRecords().get(0).getMedia().getMediaId());
            media.put(name, m.getMediaId());
        }
    }

    private List<InscribeMediaRecord> recordsOf(String... fileNames) throws Exception {
        InscribeMediaRecordList list = fromXml(form("getRecordsByMediaFilenames", ticket(user), "collectionId", cid,
                "mediaBatchId", batch, "nameList", String.join("]|#", fileNames), "fieldList", "title"));
        return list.getRecords();
    }

    private static List<Object> titles(List<InscribeMediaRecord> records) {
        return records.stream().map(r -> r.getFieldValueMap().get("title")).sorted().collect(Collectors.toList());
    }

    @Test
    public void batchContents() throws Exception {
        fixture(null);
        assertEquals("2", batchCall("getRecordCountByBatchId"));
        assertEquals("2", batchCall("getMediaResultCountByBatchId"));
        InscribeMediaList all = fromXml(read("getMediasByBatch", ticket(user), "collectionId", cid, "mediaBatchId", batch));
        assertEquals(2, all.getMedias().size());
        InscribeMediaList one = fromXml(read("getMediasByBatch", ticket(user), "collectionId", cid, "mediaBatchId", batch,
                "mediaFileName", "engine.jpg"));
        assertEquals(media.get("engine.jpg").longValue(), one.getMedias().get(0).getMediaId());
        InscribeMediaRecordList records = fromXml(form("getRecordsByBatch", ticket(user), "collectionId", cid,
                "mediaBatchId", batch, "fieldList", "title,creator"));
        assertEquals(List.of("Engine", "Note G"), titles(records.getRecords()));
        FileImportStatusList imports = fromXml(form("fileimport/status", ticket(user), "batchId", batch, "fileNames", "works.csv"));
        FileImportStatus works = imports.getFileImportStatuses().get(0);
        assertEquals(FileImportStatus.DONE, works.getStatus());
        assertEquals(2, works.getRecordCount());
    }

    @Test
    public void recordsAndLinks() throws Exception {
        fixture(null);
        form("links", ticket(user), "filename", "engine.jpg", "collectionId", cid, "linkOption", "0", "linkField",
                "filename", "batchId", batch).andExpect(header().string("numOfLinks", "0"));
        form("links", ticket(user), "filename", "engine.jpg", "collectionId", cid, "linkOption", "1", "linkField",
                "filename", "batchId", batch).andExpect(header().string("numOfLinks", "1"));
        form("doAutoLinking", ticket(user), "collectionId", cid, "autoLinkOption", "0", "autoLinkField", "",
                "batchId", batch).andExpect(status().isCreated());
        assertEquals(List.of("Engine", "Note G"), titles(recordsOf("note_g.jpg", "engine.jpg")));
        String engine = recordsOf("engine.jpg").get(0).getRecordId();
        String mappings = xml(new StringMap(Map.of(engine, String.valueOf(media.get("note_g.jpg")))));
        form("saveMediaMappings", ticket(user), "collectionId", cid, "recordToMediaMappings", mappings)
                .andExpect(content().string("1"));
        assertEquals(List.of("Engine", "Note G"), titles(recordsOf("note_g.jpg")));
        String record = read("getRecordById", ticket(user), "collectionId", cid, "recordId", engine).andReturn()
                .getResponse().getContentAsString();
        assertEquals("Engine", JSONObject.fromObject(record).getJSONObject("fieldValueMap").getString("Title"));
        form("deleteRecordById", ticket(user), "collectionId", cid, "recordId", engine).andExpect(content().string("1"));
        assertEquals("1", batchCall("getRecordCountByBatchId"));
        assertEquals(List.of("Note G"), titles(recordsOf("note_g.jpg")));
        assertEquals(null, recordsOf("engine.jpg").get(0).getRecordId());
    }

    @Test
    public void authorities() throws Exception {
        fixture(null);
        StringMap list = fromXml(read("authorityList", ticket(user), "collectionId", cid, "mediaBatchId", people));
        assertEquals(Map.of("person", "Person"), list.getFieldMap());
        StringMap fields = fromXml(read("authorityFieldList", ticket(user), "collectionId", cid, "authorityName", "person"));
        assertEquals(List.of("person_name", "person_dates"), List.copyOf(fields.getFieldMap().keySet()));
        InscribeMediaRecordList found = fromXml(form("authoritiesByName", ticket(user), "collectionId", cid, "batchId",
                people, "entityTypeName", "person", "fieldList", "person_name,person_dates"));
        Map<Object, String> ids = found.getRecords().stream()
                .collect(Collectors.toMap(r -> r.getFieldValueMap().get("person_name"), InscribeMediaRecord::getRecordId));
        assertEquals("1815-1852", found.getRecords().stream().filter(r -> r.getRecordId().equals(ids.get("Ada Lovelace")))
                .findFirst().get().getFieldValueMap().get("person_dates"));
        String ada = ids.get("Ada Lovelace");
        StringMap linked = fromXml(form("linked/entities", ticket(user), "collectionId", cid, "idList",
                xml(new StringMap(Map.of(ada, "")))));
        assertEquals(Map.of(cid + "~" + ada, "1"), linked.getFieldMap());
        form("authority/record", ticket(user), "collectionId", cid, "recordId", ada).andExpect(content().string("1"));
        linked = fromXml(form("linked/entities", ticket(user), "collectionId", cid, "idList", xml(new StringMap(Map.of(ada, "")))));
        assertTrue(linked.getFieldMap() == null || linked.getFieldMap().isEmpty());
        found = fromXml(form("authoritiesByName", ticket(user), "collectionId", cid, "batchId", people, "entityTypeName",
                "person", "fieldList", "person_name"));
        assertEquals(1, found.getRecords().size());
    }

    @Test
    public void mediaWritesAndReads() throws Exception {
        File storage = Files.createTempDirectory("cloud").toFile();
        CloudStorageStandIn cloud = CloudStorageStandIn.start(0, storage);
        EditorDocuments documents = root.getBean(EditorDocuments.class);
        Object url = ReflectionTestUtils.getField(documents, "cloudStorageUrl");
        ReflectionTestUtils.setField(documents, "cloudStorageUrl", "http://localhost:" + cloud.getPort() + "/storage");
        afterTest(() -> {
            ReflectionTestUtils.setField(documents, "cloudStorageUrl", url);
            cloud.stop();
        });
        fixture("SOURCE");
        // the fixture saved note_g.jpg before its source file was there: put it there and save again
        File source = new File(root.getEnvironment().getProperty("uploaderFileReceive.baseMediaDir"),
                "SOURCE/" + batch + "/note_g.jpg");
        source.getParentFile().mkdirs();
        afterTest(source::delete);
        Files.write(source.toPath(), "source bytes".getBytes(StandardCharsets.UTF_8));
        String noteId = String.valueOf(media.get("note_g.jpg"));
        form("saveMediaToEditor", ticket(user), "collectionId", cid, "batchId", batch, "mediaId", noteId,
                "mediaAutoEnabled", "true", "refImageOption", "0").andExpect(content().string("1"));
        assertEquals("source bytes", Files.readString(new File(storage, cid + "/" + noteId + "/note_g.jpg").toPath()));

        form("addMetadata", ticket(user), "collectionId", cid, "mediaId", noteId, "uploadResponseJson",
                "{\"metadata\":{\"camera\":\"Kodak\"}}").andExpect(status().isCreated());
        JSONObject metadata = JSONObject.fromObject(read("getMetadata", ticket(user), "collectionId", cid, "mediaId",
                noteId).andReturn().getResponse().getContentAsString());
        assertEquals("Kodak", metadata.getJSONObject("metadata").getString("camera"));

        upload("server/suppl/upload/" + noteId, "notes.pdf", new byte[] {1, 2, 3}, "collectionId", cid)
                .andExpect(status().isCreated());
        BatchSupplMediaList supplements = fromXml(read("getSupplMediasByBatch", ticket(user), "collectionId", cid,
                "mediaBatchId", batch));
        List<MediaBatchElement> elements = supplements.getMediaSupplItems().stream()
                .filter(s -> "note_g.jpg".equals(s.getParentName())).findFirst().get().getBatchElements();
        assertEquals(List.of("note_g.jpg", "notes.pdf"), elements.stream().map(MediaBatchElement::getSrcFileName)
                .collect(Collectors.toList()));
        String supplId = String.valueOf(elements.get(1).getBatchElementId());
        JSONObject info = JSONObject.fromObject(read("getSupplMetadataById", ticket(user), "collectionId", cid,
                "mediaId", noteId, "supplId", supplId).andReturn().getResponse().getContentAsString());
        assertEquals(3, info.getInt("size"));
        form("deleteSupplById", ticket(user), "collectionId", cid, "mediaId", noteId, "supplId", supplId)
                .andExpect(content().string("1"));
        assertEquals("{}", read("getSupplMetadataById", ticket(user), "collectionId", cid, "mediaId", noteId,
                "supplId", supplId).andReturn().getResponse().getContentAsString());

        form("deleteMediaById", ticket(user), "collectionId", cid, "mediaId", noteId).andExpect(content().string("1"));
        assertEquals("1", batchCall("getMediaResultCountByBatchId"));
        InscribeMediaList left = fromXml(read("getMediasByBatch", ticket(user), "collectionId", cid, "mediaBatchId", batch));
        assertEquals(List.of("engine.jpg"), left.getMedias().stream().map(InscribeMedia::getFileName)
                .collect(Collectors.toList()));
    }
}
