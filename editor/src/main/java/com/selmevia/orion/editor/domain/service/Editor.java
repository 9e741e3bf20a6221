/*
 * Spring service, registered under the bean name inscribe, that gives callers one entry point to
 * the editor back end. Collection lookups go to the static CollectionService, batch listings to a
 * MediaManager, and batch restrictions and import statuses to a MediaBatchService. Everything
 * about stored documents goes to the injected EditorDocuments: search, media, records, linking and
 * data loading. Most methods are thin forwarders that only adapt arguments, such as turning a
 * collection id into its string form or supplying a default entity type, filter or paging values.
 * The MediaManager and MediaGenerator are exposed so callers can work with them directly.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.domain.BatchRestrictionOptions;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.jaxb.FileImportStatusList;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.MediaGenerator;
import com.selmevia.inscribe.service.MediaManager;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaRecord;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.jobs.LogObject;
import com.selmevia.orion.editor.repository.FileManager;
import com.selmevia.orion.editor.repository.FileRepository;
import com.selmevia.orion.editor.support.EditorDocuments;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The editor's core: collections, batches and restrictions (rows in the database), and the stored
 * documents and their search (EditorDocuments).
 */
@Service("inscribe")
public class Editor {

    /**
     * Field-injected after construction, so it is still null inside the constructor and must not
     * be used there.
     */
    @Autowired
    private EditorDocuments documents;

    /**
     * Each Editor builds its own manager and batch service when it is constructed; getMediaManager
     * hands out this same manager instance.
     */
    private final MediaManager mediaManager = new MediaManager();
    private final MediaBatchService batchService = new MediaBatchService();
    /**
     * Built once in the constructor from the base media directory and URL, then shared through
     * getMediaGenerator.
     */
    private final MediaGenerator mediaGenerator;

    /**
     * Both values are resolved from the uploaderFileReceive properties when Spring creates the
     * bean.
     */
    public Editor(@Value("${uploaderFileReceive.baseMediaDir}") String baseMediaDir,
            @Value("${uploaderFileReceive.baseMediaUrl}") String baseMediaUrl) {
        this.mediaGenerator = new MediaGenerator(baseMediaDir, baseMediaUrl);
    }

    /* ---------- collections ---------- */

    public List<Collection> getCollectionCache() {
        // Reads from CollectionService on every call; this class keeps no collection cache of its
        // own.
        return CollectionService.getAllCollections();
    }

    public Collection getCollectionById(LunaCollectionId lunaCollectionId) {
        return CollectionService.getCollectionById(lunaCollectionId);
    }

    public String getCollectionName(LunaCollectionId lunaCollectionId) {
        Collection c = CollectionService.getCollectionById(lunaCollectionId);
        // Null when no collection has the given id.
        return c == null ? null : c.getName();
    }

    public String getCollectionOwner(String lunaCollectionId) {
        // Looks the collection up by its string id through a different CollectionService method
        // than getCollectionById; null when none is found.
        Collection c = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
        return c == null ? null : c.getOwner();
    }

    /* ---------- batches, restrictions, import statuses ---------- */

    public MediaManager getMediaManager() {
        return mediaManager;
    }

    public MediaGenerator getMediaGenerator() {
        return mediaGenerator;
    }

    /** The collection's batches of the user (all users' when no user is given). */
    public List<MediaBatch> getMediaBatches(LunaCollectionId lunaCollectionId, User user) throws Exception {
        // Passes null as the batch type, unlike the typed overload below.
        return mediaManager.getBatches(CollectionService.getCollectionById(lunaCollectionId), null, userId(user));
    }

    /** As above, of one batch type (MediaBatch.TYPE_*). */
    public List<MediaBatch> getMediaBatches(LunaCollectionId lunaCollectionId, User user, int batchType)
            throws Exception {
        return mediaManager.getBatches(CollectionService.getCollectionById(lunaCollectionId), batchType, userId(user));
    }

    private static Long userId(User user) {
        // A missing user becomes a null id instead of causing a failure.
        return user == null ? null : Long.valueOf(user.getId());
    }

    public void updateBatchRestriction(BatchRestrictionOptions options) throws Exception {
        // Writes the options through the batch service; this method does not touch the batch's
        // media itself.
        batchService.saveBatchRestriction(options);
    }

    public BatchRestrictionOptions getBatchRestriction(Long batchId) throws Exception {
        return batchService.getBatchRestriction(batchId);
    }

    public FileImportStatusList getFileImportStatusList(long batchId, String[] fileNames) throws Exception {
        // Wraps the statuses of the named files in one FileImportStatusList so they can be
        // returned as a single object.
        return new FileImportStatusList(batchService.getFileImportStatuses(batchId, fileNames));
    }

    /* ---------- documents and search ---------- */

    public FileRepository getRepository() {
        // The repository and file manager belong to EditorDocuments; these getters expose its
        // instances.
        return documents.getRepository();
    }

    public FileManager getFileManager() {
        return documents.getFileManager();
    }

    public void commitIndex() {
        // Commits the search index held by EditorDocuments, at whatever point the caller chooses.
        documents.commitIndex();
    }

    public Schema getSchema(String lunaCollectionId) throws Exception {
        return documents.getSchema(lunaCollectionId);
    }

    public Schema getSchema(LunaCollectionId lunaCollectionId) throws Exception {
        // Uses the id's string form, so both getSchema overloads resolve the same schema for the
        // same collection.
        return documents.getSchema(lunaCollectionId.toString());
    }

    public Template getTemplate(String templateName) throws Exception {
        return documents.getTemplate(templateName);
    }

    public List<String> listTemplateNames() {
        return documents.listTemplateNames();
    }

    public LinkedHashMap<String, String> getRecordFields(Schema schema, String entityName,
            boolean includeIndependentFields) {
        // Passes includeMediaFields as false; use the four-argument overload to include media
        // fields.
        return documents.getRecordFields(schema, entityName, includeIndependentFields, false);
    }

    public LinkedHashMap<String, String> getRecordFields(Schema schema, String entityName,
            boolean includeIndependentFields, boolean includeMediaFields) {
        return documents.getRecordFields(schema, entityName, includeIndependentFields, includeMediaFields);
    }

    public LinkedHashMap<String, String> getEntityFields(Schema schema, String entityName) {
        return documents.getEntityFields(schema, entityName);
    }

    public Map<String, String> getCollectionMediaFields(LunaCollectionId lunaCollectionId) {
        return documents.getCollectionMediaFields(lunaCollectionId);
    }

    public SearchResponseDAO findRecords(LunaCollectionId lunaCollectionId, String entityName,
            Template.entityType type, String query, String filterQuery, List<String> fields, String sort,
            List<String> facetFields, int start, int rows, User user) throws Exception {
        return documents.findRecords(lunaCollectionId, entityName, type, query, filterQuery, fields, facetFields, start, rows);
    }

    public SearchResponseDAO findRecords(LunaCollectionId lunaCollectionId, String entityName,
            Template.entityType type, String query, List<String> fields, String sort, List<String> facetFields,
            int start, int rows, User user) throws Exception {
        // The same search as above with the filter query passed as null.
        return documents.findRecords(lunaCollectionId, entityName, type, query, null, fields, facetFields, start, rows);
    }

    public InscribeMediaSearchResult findMedia(LunaCollectionId lunaCollectionId, String lunaCollectionIdString,
            String query, List<String> fields, String sort, List<String> facetFields, int start, int rows, User user)
            throws Exception {
        return documents.findMedia(lunaCollectionId, query, fields, facetFields, start, rows);
    }

    public InscribeMediaSearchResult findMedia(LunaCollectionId lunaCollectionId, String query, List<String> fields,
            String sort, List<String> facetFields, int start, int rows, User user) throws Exception {
        return documents.findMedia(lunaCollectionId, query, fields, facetFields, start, rows);
    }

    public InscribeMediaSearchResult findRecordMedia(List<LunaCollectionId> lunaCollectionIds, User user,
            String query, String filterQuery, String sort, boolean mediaOnly, List<String> fields,
            List<String> facetFields, String entityName, int start, int rows) throws Exception {
        return documents.findRecordMedia(lunaCollectionIds, query, filterQuery, mediaOnly, fields, facetFields, start, rows);
    }

    public List<InscribeMediaRecord> getFullMediaRecords(String lunaCollectionId, String batchId, List<String> fields,
            String[] fileNames, User user) throws Exception {
        // Fixed paging arguments: offset 0, size -1 and mediaOnly false reach EditorDocuments, the
        // same as calling the longer overload with those values.
        return documents.getFullMediaRecords(lunaCollectionId, batchId, fields, fileNames, 0, -1, false);
    }

    public List<InscribeMediaRecord> getFullMediaRecords(String lunaCollectionId, String batchId, List<String> fields,
            String[] fileNames, User user, int offset, int size, boolean mediaOnly) throws Exception {
        return documents.getFullMediaRecords(lunaCollectionId, batchId, fields, fileNames, offset, size, mediaOnly);
    }

    public MediaVo getMediaXml(LunaCollectionId lunaCollectionId, String mediaId, boolean committed)
            throws Exception {
        return documents.getMediaXml(lunaCollectionId, mediaId, committed);
    }

    public void saveMedia(LunaCollectionId lunaCollectionId, MediaVo media, User user, String comment,
            boolean commit) throws Exception {
        documents.saveMedia(lunaCollectionId, media, user, comment);
    }

    public void updateMedia(LunaCollectionId lunaCollectionId, User user, String mediaId, String title,
            String description, String copyright, String tag, String unused, boolean commit) throws Exception {
        documents.updateMedia(lunaCollectionId, user, mediaId, title, description, copyright, tag);
    }

    public void deleteMedia(LunaCollectionId lunaCollectionId, String mediaId, User user) throws Exception {
        documents.deleteMedia(lunaCollectionId, mediaId);
    }

    public void deleteSupplMedia(LunaCollectionId lunaCollectionId, String mediaId, String supplId, User user)
            throws Exception {
        documents.deleteSupplMedia(lunaCollectionId, mediaId, supplId, user);
    }

    public void addSourceMediaToCloud(Collection collection, MediaVo media, User user, boolean commit)
            throws Exception {
        documents.addSourceMediaToCloud(collection, media, user);
    }

    public void addReferenceImage(String fileName, int option, LunaCollectionId lunaCollectionId, String batchId,
            User user) throws Exception {
        documents.addReferenceImage(fileName, option, lunaCollectionId, batchId, user);
    }

    public List<InscribeMedia> getAuthorities(LunaCollectionId lunaCollectionId, String entityName, long batchId,
            int start, int rows, User user) throws Exception {
        // The start and rows values reach EditorDocuments as given, scoped to one entity and one
        // batch.
        return documents.getAuthorities(lunaCollectionId, entityName, batchId, start, rows);
    }

    public void saveRecordMediaMapping(Schema schema, String recordId, List<String> mediaIds, String entityName,
            User user) throws Exception {
        documents.saveRecordMediaMapping(schema, recordId, mediaIds);
    }

    public Record getRecord(LunaCollectionId lunaCollectionId, String recordId, User user) throws Exception {
        return documents.getRecord(lunaCollectionId, recordId);
    }

    public void deleteRecord(LunaCollectionId lunaCollectionId, String recordId, User user) throws Exception {
        // Deletes as a Record entity; use the typed overload for other entity types.
        documents.deleteRecord(lunaCollectionId, Template.entityType.Record, recordId);
    }

    public void deleteRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String recordId,
            User user) throws Exception {
        documents.deleteRecord(lunaCollectionId, type, recordId);
    }

    public void deleteRecordAndMedia(LunaCollectionId lunaCollectionId, String recordId, String mediaId, User user)
            throws Exception {
        // The record is deleted first: if that throws, the media stays, and a failure deleting the
        // media does not bring the record back.
        documents.deleteRecord(lunaCollectionId, Template.entityType.Record, recordId);
        documents.deleteMedia(lunaCollectionId, mediaId);
    }

    public int applyBatchLinking(int linkOption, String linkField, String lunaCollectionId, String batchId,
            User user) throws Exception {
        // Returns the integer result of EditorDocuments unchanged.
        return documents.applyBatchLinking(linkOption, linkField, lunaCollectionId, batchId);
    }

    public int applySingleMediaLinking(String fileName, int linkOption, String linkField, String lunaCollectionId,
            String batchId, User user) throws Exception {
        return documents.applySingleMediaLinking(fileName, linkOption, linkField, lunaCollectionId, batchId);
    }

    @SuppressWarnings("rawtypes")
    public int applyLinkingByMappingFile(int linkOption, String linkField, String lunaCollectionId, String batchId,
            User user, Map<String, List> valueToFileNames) throws Exception {
        // The raw List values come straight from the caller's map, hence the suppressed rawtypes
        // warning; the map is passed on unchanged.
        return documents.applyLinkingByMappingFile(linkOption, linkField, lunaCollectionId, batchId, valueToFileNames);
    }

    public boolean isValidDataFileExtension(String extension) {
        return documents.isValidDataFileExtension(extension);
    }

    public int loadBatchDataFile(Schema schema, Template.entityType type, String entityName, String fileName,
            User user, LogObject log, long batchId, boolean autoEnable) throws Exception {
        // The LogObject, batch id and autoEnable flag are handed to EditorDocuments unchanged, and
        // its integer result is returned as is.
        return documents.loadBatchDataFile(schema, type, entityName, fileName, user, log, batchId, autoEnable);
    }

    public int loadAuthorityFile(Schema schema, String authorityName, String fileName, User user, LogObject log,
            long batchId) throws Exception {
        // Authority files go through a separate EditorDocuments method; the entity is chosen by
        // authorityName rather than by type and entity name.
        return documents.loadAuthorityFile(schema, authorityName, fileName, user, log, batchId);
    }
}
