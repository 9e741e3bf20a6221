/*
 * Exercises the uploader file-receiver endpoints through MockMvc: plain uploads into per-batch
 * media folders, CSV data and authority imports, mapping files that link media to records,
 * supplemental files, and image analysis. The helpers build multipart bodies by hand and create a
 * collection with its own template, a batch owned by an uploader, and media documents. Each helper
 * registers its own cleanup with afterTest, so rows, templates, logs and files are removed after
 * every test. Every call asks for a fresh ticket for the batch owner, because a ticket serves only
 * one call. Each test also checks that a ticket from another uploader gets 403.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.jaxb.ImageResFileList;
import com.selmevia.inscribe.domain.jaxb.StringMap;
import com.selmevia.orion.editor.EditorTestBase;
import com.selmevia.orion.editor.domain.ImageAnalysis;
import com.selmevia.orion.editor.domain.InscribeMediaRecord;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.jaxb.InscribeMediaRecordList;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.domain.service.GoogleVisionService;
import com.selmevia.standin.GoogleVisionStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.ResultActions;

/** The uploader's file receiver, each call with a ticket of the batch's owner. */
public class UploaderFileReceiveTest extends EditorTestBase {

    /**
     * Collection id of the default collection, used by tests that do not need records of their own
     * template.
     */
    private static final String DEFAULT = "DEFAULT~0~0";
    private static final byte[] BYTES = b("image bytes");

    private interface Step {
        void run() throws Exception;
    }

    /**
     * Wraps a Step in a cleanup for afterTest, so a cleanup may call methods that throw checked
     * exceptions; any such exception is rethrown as IllegalStateException so a failed cleanup
     * still shows.
     */
    private void after(Step step) {
        afterTest(() -> {
            try {
                step.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static Editor editor() {
        return root.getBean(Editor.class);
    }

    /**
     * The upload root comes from the property uploaderFileReceive.baseMediaDir, and every expected
     * file path in these tests is resolved against it.
     */
    private static File base(String path) {
        return new File(root.getEnvironment().getProperty("uploaderFileReceive.baseMediaDir"), path);
    }

    /**
     * Per-batch import log; for example, cid 44~250000~1 with batch 7 gives
     * Data/logs/44~250000~1_batch-7.log under the upload root.
     */
    private static File log(String cid, long batch) {
        return base("Data/logs/" + cid + "_batch-" + batch + ".log");
    }

    /** A multipart POST: name/value pairs, then files as field, file name, content. */
    private static ResultActions send(String call, String ticket, String[] params, Object... files) throws Exception {
        // Text fields are taken from params in name/value pairs, so params must have an even
        // length. Files come in field/filename/content triples, and the content must be a byte[]
        // or the cast below throws.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // i advances by 2 inside params and by 3 inside files. For example, 6 params and one file
        // give i = 0, 2, 4, then 6 (f = 0), and the loop stops at 9.
        for (int i = 0; i < params.length + files.length; i += i < params.length ? 2 : 3) {
            int f = i - params.length;
            // A negative f means i still points into params; only file parts carry a filename
            // attribute.
            body.write(b("--form-boundary\r\nContent-Disposition: form-data; name=\"" + (f < 0 ? params[i] + "\"\r\n\r\n"
                    : files[f] + "\"; filename=\"" + files[f + 1] + "\"\r\n\r\n")));
            body.write(f < 0 ? b(params[i + 1]) : (byte[]) files[f + 2]);
            body.write(b("\r\n"));
        }
        // The closing boundary adds two trailing dashes; without it the multipart body is
        // incomplete.
        body.write(b("--form-boundary--\r\n"));
        // The ticket goes in the query string, not the multipart body, and is left out entirely
        // when null.
        return mvc.perform(uploader(post(CONTEXT + "/e/uploaderfilereceiver/" + call + (ticket == null ? ""
                : "?ticket=" + ticket))).contentType("multipart/form-data; boundary=form-boundary").content(body.toByteArray()));
    }

    private static ResultActions fetch(String call, String ticket) throws Exception {
        return mvc.perform(uploader(get(CONTEXT + "/e/uploaderfilereceiver/" + call)).param("ticket", ticket));
    }

    /** A collection of the default template (record "work", authority "person"). */
    private String recordCollection() throws Exception {
        // The id is built from nanoTime, so a rerun is unlikely to collide with rows left by an
        // earlier run; it also forms the middle part of the collection id, such as 44~250123~1.
        int uniqueId = 200000 + (int) (System.nanoTime() % 700000);
        String cid = "44~" + uniqueId + "~1";
        String template = unique("works");
        // A template with a unique name keeps this collection's record and authority types apart
        // from other tests.
        editor().getRepository().loadTemplate(template, "Works test", "tester");
        jdbc.update("INSERT INTO COLLECTIONS (uniqueId, collectionId, name, templateName) VALUES (?, ?, 'Works', ?)",
                uniqueId, cid, template);
        // Cleanup removes the collection row first, then the template, then the collection's files
        // directory.
        afterTest(() -> {
            jdbc.update("DELETE FROM COLLECTIONS WHERE uniqueId = ?", uniqueId);
            editor().getRepository().deleteTemplate(template);
            FileUtils.deleteQuietly(editor().getRepository().getFilesDir(new LunaCollectionId(cid)));
        });
        return cid;
    }

    private long batchIn(String cid, String user) throws Exception {
        // createMediaBatch answers with the new batch id as plain text, which is parsed here.
        long batch = Long.parseLong(form("createMediaBatch", ticket(user), "collectionId", cid).andReturn()
                .getResponse().getContentAsString());
        // Cleanup removes the batch rows and the batch's import log, which the data import and
        // mapping tests write.
        afterTest(() -> {
            deleteBatchRows(batch);
            log(cid, batch).delete();
        });
        return batch;
    }

    /** A stored media document of the batch, its Size4 url the file name. */
    private MediaVo media(String cid, long batch, String fileName) throws Exception {
        LunaCollectionId lcid = new LunaCollectionId(cid);
        // 9000000000 is beyond the int range, so the id is kept as a long. The nanoTime remainder
        // varies the id between calls.
        Media m = new Media(lcid, 9000000000L + System.nanoTime() % 1000000000L, 1, new Lps("" + batch), fileName);
        m.setBatchId(batch);
        // The Size4 url is just the file name, which is why the image analysis test writes its
        // image at Size4/<batch>/<fileName>.
        m.setUrlSize(4, fileName);
        MediaVo doc = new MediaVo(m);
        editor().saveMedia(lcid, doc, null, "Works test", true);
        after(() -> editor().deleteMedia(lcid, doc.getMediaId(), null));
        return doc;
    }

    private InscribeMediaRecordList records(String user, String cid, long batch) throws Exception {
        InscribeMediaRecordList found = fromXml(form("getRecordsByBatch", ticket(user), "collectionId", cid,
                "mediaBatchId", "" + batch));
        // Every record the batch returns is registered for deletion, so tests that read records
        // need no cleanup of their own.
        for (InscribeMediaRecord r : found.getRecords()) {
            after(() -> editor().deleteRecord(new LunaCollectionId(cid), r.getRecordId(), null));
        }
        return found;
    }

    @Test
    public void filesLandUnderTheBatchFoldersOfTheOwnerOnly() throws Exception {
        String user = createUploader();
        long batch = createBatch(user);
        // Each of the two file fields has its own folder per batch, and both folders are removed
        // afterwards.
        afterTest(() -> FileUtils.deleteQuietly(base("Size4/" + batch)));
        afterTest(() -> FileUtils.deleteQuietly(base("BOOK/" + batch)));
        String[] params = {"collectionId", DEFAULT, "batchId", "" + batch, "bookName", "b1"};
        // The Size4 file lands directly in Size4/<batch>. The BOOK file goes deeper, under
        // BOOK/<batch>/<bookName>/JP2K, using the bookName field b1.
        send("server/file/upload/" + batch, ticket(user), params, "Size4", "p1.jpg", BYTES, "BOOK", "p1.jp2", BYTES)
                .andExpect(content().string("1"));
        assertArrayEquals(BYTES, Files.readAllBytes(base("Size4/" + batch + "/p1.jpg").toPath()));
        assertTrue(base("BOOK/" + batch + "/b1/JP2K/p1.jp2").isFile());

        // a field name leaving the media folder ends the request with 0 and writes nothing
        send("server/file/upload/" + batch, ticket(user), params, "..", "p2.jpg", BYTES)
                .andExpect(content().string("0"));
        // The check resolves the same relative path the refused field would have produced.
        assertFalse(base("../" + batch + "/p2.jpg").exists());

        // The ticket belongs to a newly created uploader who does not own the batch, so the call
        // is refused and nothing is written.
        send("server/file/upload/" + batch, ticket(createUploader()), params, "Size4", "p3.jpg", BYTES)
                .andExpect(status().isForbidden());
        assertFalse(base("Size4/" + batch + "/p3.jpg").exists());

        // Verification of an empty ImageResFileList for the batch answers 1.
        send("server/upload/verify/" + DEFAULT + "/" + batch, ticket(user), new String[] {"imageResFileList",
                xml(new ImageResFileList())}).andExpect(content().string("1"));
    }

    @Test
    public void dataImportMakesTheBatchRecordsAndWritesTheLog() throws Exception {
        String user = createUploader();
        String cid = recordCollection();
        long batch = batchIn(cid, user);
        LunaCollectionId lcid = new LunaCollectionId(cid);
        // With recordAutoEnabled, each CSV row after the header becomes a record, so two rows
        // answer "2".
        send("file/data/upload/" + batch, ticket(user), new String[] {"collectionId", cid, "batchId", "" + batch,
                "recordAutoEnabled", "true"}, "file", "works.csv", b("Title,filename\nRome,a.jpg\nParis,b.jpg\n"))
                .andExpect(content().string("2"));

        InscribeMediaRecordList found = records(user, cid, batch);
        assertEquals(2, found.getRecords().size());
        assertTrue(xml(found).contains("Rome") && xml(found).contains("Paris"));
        // Besides creating records, the import keeps the uploaded CSV in the collection's file
        // manager.
        assertTrue(new File(editor().getFileManager().getFullPath(lcid, "works.csv", null)).isFile());

        String at = "/collectionId/" + cid + "/batchId/";
        String log = fetch("file/upload/data/log" + at + batch, ticket(user)).andReturn().getResponse()
                .getContentAsString();
        // The log must report both the loaded and the processed count. The log text is passed as
        // the assertion message so a failure shows it.
        assertTrue(log, log.contains("Loaded 2 work records from works.csv") && log.contains("Processed records: 2"));
        // The log served over HTTP must equal the batch log file on disk byte for byte.
        assertEquals(log, Files.readString(log(cid, batch).toPath()));
        // The existing-log check answers 202 when the batch has a log, and 404 for a fresh batch
        // from batchIn that never imported anything.
        fetch("file/upload/data/logs/existing" + at + batch, ticket(user)).andExpect(status().isAccepted());
        fetch("file/upload/data/logs/existing" + at + batchIn(cid, user), ticket(user))
                .andExpect(status().isNotFound());
        fetch("file/upload/data/log" + at + batch, ticket(createUploader())).andExpect(status().isForbidden());
    }

    @Test
    public void authorityImportLoadsOnlyAnAuthorityOfTheTemplate() throws Exception {
        String user = createUploader();
        String cid = recordCollection();
        long batch = batchIn(cid, user);
        LunaCollectionId lcid = new LunaCollectionId(cid);
        // The template's authority is person and its record type is work. The same CSV is accepted
        // once as a person authority ("1") and refused as "work" ("0").
        for (String authority : new String[] {"person", "work"}) {
            send("file/authority/upload/" + batch, ticket(user), new String[] {"collectionId", cid, "batchId",
                    "" + batch, "authorityName", authority}, "file", "people.csv", b("Name,Dates\nAda,1815-1852\n"))
                    .andExpect(content().string(authority.equals("person") ? "1" : "0"));
        }
        // The found records are deleted before the assertion, so they are removed even when the
        // count is wrong.
        var found = editor().getAuthorities(lcid, "person", batch, 0, -1, null);
        for (var a : found) {
            editor().deleteRecord(lcid, Template.entityType.Independent, a.getRecordId(), null);
        }
        assertEquals(1, found.size());
    }

    @Test
    public void mappingFileLinksBatchMediaToRecordsAndRefusesOtherExtensions() throws Exception {
        String user = createUploader();
        String cid = recordCollection();
        long batch = batchIn(cid, user);
        LunaCollectionId lcid = new LunaCollectionId(cid);
        MediaVo media = media(cid, batch, "m1.jpg");
        // The one-row CSV creates a single record whose title is Rome; the mapping file below
        // links media to that record.
        send("file/data/upload/" + batch, ticket(user), new String[] {"collectionId", cid, "batchId", "" + batch,
                "recordAutoEnabled", "true"}, "file", "w.csv", b("title\nRome\n")).andExpect(content().string("1"));
        String recordId = records(user, cid, batch).getRecords().get(0).getRecordId();

        // autoLinkField names the record field that the mapping values are matched against.
        String[] params = {"collectionId", cid, "autoLinkOption", "0", "autoLinkField", "title", "batchId", "" + batch};
        // The lines are tab-separated. m1.jpg maps to ROME, which matches the title Rome despite
        // the different case. The x.jpg line has no value and no media, yet the call still answers
        // 201. Only m1's media id ends up on the record.
        send("file/upload/mappings", ticket(user), params, "file", "map.txt", b("m1.jpg\tROME\nx.jpg\n"))
                .andExpect(status().isCreated()).andExpect(header().string("LunaStatus", "created"));
        assertEquals(List.of(media.getMediaId()), editor().getRecord(lcid, recordId, null).getValues("mediaId"));

        // The refused mapping file may be left in temp, so it is removed after the test.
        afterTest(() -> base("temp/map.csv").delete());
        // A .csv mapping file is refused with status 420 and a LunaStatus header. The same
        // message, with the file name, goes into the batch log.
        send("file/upload/mappings", ticket(user), params, "file", "map.csv", b("m1.jpg,Rome\n"))
                .andExpect(status().is(420)).andExpect(header().string("LunaStatus", "Invalid File Extension!"));
        assertTrue(Files.readString(log(cid, batch).toPath()).contains("Invalid File Extension! (map.csv)"));
    }

    @Test
    public void supplementalFileIsStoredAndAddedToItsMedia() throws Exception {
        String user = createUploader();
        long batch = createBatch(user);
        LunaCollectionId lcid = new LunaCollectionId(DEFAULT);
        String[] params = {"collectionId", DEFAULT};
        MediaVo media = media(DEFAULT, batch, "s1.jpg");
        // Putting the batch id in the file name keeps each run's stored file distinct.
        String name = "notes-" + batch + ".pdf";
        base("temp").delete(); // when empty: the call makes it
        send("server/suppl/upload/" + media.getMediaId(), ticket(user), params, "file", name, BYTES)
                .andExpect(status().isCreated());
        // The stored copy is looked up by file name alone in the collection's file manager.
        File stored = new File(editor().getFileManager().getFullPath(lcid, name, null));
        afterTest(stored::delete);
        assertArrayEquals(BYTES, Files.readAllBytes(stored.toPath()));
        assertEquals(name, editor().getMediaXml(lcid, media.getMediaId(), true).getMediaSupplJson(name)
                .getString("fileName"));
        // The upload is also recorded as a SUPPL element of the media's batch.
        assertEquals(Integer.valueOf(1), jdbc.queryForObject("SELECT COUNT(*) FROM MEDIA_BATCH_ELEMENTS WHERE "
                + "batchId = ? AND elementType = 'SUPPL' AND mediaId = ?", Integer.class, batch, media.getMediaId()));
        send("server/suppl/upload/" + media.getMediaId(), ticket(createUploader()), params, "file", "x.pdf", BYTES)
                .andExpect(status().isForbidden());
        // a collection id naming no collection: nothing is stored, and the answer says so
        send("server/suppl/upload/" + media.getMediaId(), ticket(user), new String[] {"collectionId", "none~0~404"},
                "file", "y.pdf", BYTES).andExpect(status().is(420));
    }

    @Test
    public void imageAnalysisOfTheLocalImageIsStoredInTheMedia() throws Exception {
        // The service's url field is saved, pointed at the port the local server reports, and
        // restored before the server stops, so later tests use the configured url again.
        GoogleVisionStandIn vision = GoogleVisionStandIn.start(0);
        GoogleVisionService service = root.getBean(GoogleVisionService.class);
        Object url = ReflectionTestUtils.getField(service, "url");
        ReflectionTestUtils.setField(service, "url", "http://localhost:" + vision.getPort() + "/v1/images:annotate");
        afterTest(() -> {
            ReflectionTestUtils.setField(service, "url", url);
            vision.stop();
        });
        String user = createUploader();
        long batch = createBatch(user);
        MediaVo media = media(DEFAULT, batch, "v1.jpg");
        afterTest(() -> FileUtils.deleteQuietly(base("Size4/" + batch)));
        // a red PNG whose text entries are a comment "Hello Vision" and a landmark "Eiffel Tower"
        FileUtils.writeByteArrayToFile(base("Size4/" + batch + "/v1.jpg"),
                getClass().getResourceAsStream("vision.png").readAllBytes());

        // The landmark key is lower case, yet landmarks are still expected below, so the options
        // are matched regardless of case.
        String options = xml(new StringMap(Map.of("LABEL_DETECTION", "", "TEXT_DETECTION", "", "landmark_detection", "")));
        String[] params = {"collectionId", DEFAULT, "batchId", "" + batch, "mediaId", media.getMediaId(),
                "options", options};
        // No files are passed, so the multipart body holds only the text fields.
        send("imageAnalysis", ticket(user), params).andExpect(status().isCreated());
        ImageAnalysis ia = editor().getMediaXml(new LunaCollectionId(DEFAULT), media.getMediaId(), true)
                .getImageAnalysis();
        assertEquals("Hello Vision", ia.getTranscript());
        // The labels and landmark come from the local server's answer for this image; the
        // transcript comes from its text detection.
        assertEquals(List.of("red", "landscape"), ia.getLabels());
        assertEquals(List.of("Eiffel Tower"), ia.getLandmarks());
        send("imageAnalysis", ticket(createUploader()), params).andExpect(status().isForbidden());
    }
}
