/*
 * Stores the editor's records, authority records and media through the FileRepository and mirrors
 * each into the SolrRepositorySearcher index, so reads by id go to the repository and lookups by
 * field go through search filters. open must run before any other call; it builds the repository,
 * file manager and searcher that all methods share, and close releases the searcher. Writes follow
 * one order: change the document, save it to the repository, then index it under an id built by
 * CollectionTools. Linking, deleting and file loading all go through save, so a link is changed in
 * both places together. Index changes are committed by commitIndex or once at the end of a file
 * load.
 */
package com.selmevia.orion.editor.support;

import au.com.bytecode.opencsv.CSVReader;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.FileImportStatus;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.MediaBatchElementConstants.BATCH_ELEMENT_TYPE;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaRecord;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.jobs.LogObject;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.repository.FileManager;
import com.selmevia.orion.editor.repository.FileRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.zip.CRC32C;

import javax.annotation.PostConstruct;

import net.sf.json.JSONObject;
import javax.annotation.PreDestroy;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.dom4j.Document;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The editor's stored documents and their search: records, authorities and media kept by the
 * FileRepository and indexed by the SolrRepositorySearcher. Editor delegates its document,
 * search, record, linking and media calls here.
 */
@Component
public class EditorDocuments {

    private static final Log logger = LogFactory.getLog(EditorDocuments.class);

    /**
     * Internal index field names and entity type names, held as strings because hits are maps
     * keyed by field name and filters are built as query text.
     */
    private static final String TYPE = SearchDAO.INTERNAL._TYPE.toString();
    private static final String MEDIAID = SearchDAO.INTERNAL._MEDIAID.toString();
    private static final String RECORDID = SearchDAO.INTERNAL._RECORDID.toString();
    private static final String MEDIA = Template.entityType.Media.name();
    private static final String RECORD = Template.entityType.Record.name();
    private static final String INDEPENDENT = Template.entityType.Independent.name();
    /**
     * Accepted data file extensions; readFile reads txt and tsv as tab-separated and everything
     * else as comma-separated.
     */
    private static final List<String> DATA_FILE_EXTENSIONS = Arrays.asList("csv", "txt", "tsv");

    /**
     * Each path falls back to the default after the colon when the property is not set.
     */
    @Value("${editor.repositoryDir:${java.io.tmpdir}/editor/repository}")
    private String repositoryDir;
    @Value("${editor.indexDir:${java.io.tmpdir}/editor/index}")
    private String indexDir;
    @Value("${cloudStorage.url:http://localhost:8281/storage}")
    private String cloudStorageUrl;
    @Value("${uploaderFileReceive.baseMediaDir:}")
    private String baseMediaDir;

    /**
     * Assigned once by open and shared by every method; null until open has run.
     */
    private FileRepository repository;
    private FileManager fileManager;
    private SolrRepositorySearcher searcher;

    @PostConstruct
    public void open() throws Exception {
        // The file manager wraps this same repository, so both see the same stored files.
        repository = new FileRepository(new File(repositoryDir));
        fileManager = new FileManager(repository);
        searcher = new SolrRepositorySearcher(Paths.get(indexDir), MediaVo.keywordFields());
    }

    @PreDestroy
    public void close() throws IOException {
        searcher.close();
    }

    public FileRepository getRepository() {
        return repository;
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    /**
     * A failed commit is only logged, so the caller carries on.
     */
    public void commitIndex() {
        try {
            searcher.commit();
        } catch (IOException e) {
            logger.error("Index commit failed", e);
        }
    }

    // ---------------------------------------------------------------- templates and schemas

    /** The collection's template: the one its row names, else the one named by its collection id. */
    public Schema getSchema(String collectionId) throws Exception {
        Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
        if (collection == null) {
            return null;
        }
        // A collection with no template name uses its collection id string as the template name.
        String name = StringUtils.defaultIfEmpty(collection.getTemplateName(), collection.getCollectionIdString());
        Template template = repository.getTemplate(name);
        // Null when either the collection or the template cannot be found.
        return template == null ? null : new Schema(collection.getId(), template);
    }

    public Template getTemplate(String name) throws Exception {
        return repository.getTemplate(name);
    }

    public List<String> listTemplateNames() {
        return repository.listTemplateNames();
    }

    /**
     * Field name to display name of the entity (the record entity when null), followed, when asked,
     * by the fields of the authority entities and by the media fields.
     */
    public LinkedHashMap<String, String> getRecordFields(Schema schema, String entityName, boolean includeIndependent,
            boolean includeMediaFields) {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        // A null schema gives an empty map.
        if (schema == null) {
            return fields;
        }
        Template t = schema.getTemplate();
        // When entityName is null, the template's Record entity is used.
        fields.putAll(t.getFields(entityName != null ? entityName : t.getEntityName(Template.entityType.Record)));
        if (includeIndependent) {
            // Authority fields are added afterwards, so a field with the same name takes the
            // authority's display name but keeps its first position in the LinkedHashMap.
            for (String authority : t.getEntitiesByType(Template.entityType.Independent)) {
                fields.putAll(t.getFields(authority));
            }
        }
        if (includeMediaFields) {
            // Media fields have no display names here, so each one maps to itself.
            for (String f : repository.getMediaFields(schema.getLunaCollectionId())) {
                fields.put(f, f);
            }
        }
        return fields;
    }

    /** The fields of the Media entity of the collection's template (name to display name), if it has one. */
    public Map<String, String> getCollectionMediaFields(LunaCollectionId lcid) {
        try {
            Schema schema = getSchema(lcid.toString());
            // A template with no Media entity gives an empty map.
            String media = schema == null ? null : schema.getTemplate().getEntityName(Template.entityType.Media);
            return media == null ? new LinkedHashMap<>() : schema.getTemplate().getFields(media);
        } catch (Exception e) {
            logger.error("Could not read the template of " + lcid, e);
            return new LinkedHashMap<>();
        }
    }

    public LinkedHashMap<String, String> getEntityFields(Schema schema, String entityName) {
        return schema == null ? new LinkedHashMap<>() : schema.getTemplate().getFields(entityName);
    }

    // ---------------------------------------------------------------- search

    public static String term(Object field, String value) {
        // Builds one field clause for query text: QueryParser.escape escapes query syntax, then
        // each whitespace character gets a backslash, so term("title", "a b:c") gives title:a\
        // b\:c, which stays a single term.
        return field + ":" + QueryParser.escape(value).replaceAll("\\s", "\\\\$0");
    }

    private static String collectionTerm(LunaCollectionId lcid) {
        // The index stores the collection id with '-' in place of '~' (see index), so the filter
        // value is converted the same way: a~b~c becomes a-b-c.
        return term(SearchDAO.INTERNAL._COLLECTION, lcid.toString().replace('~', '-'));
    }

    /**
     * Every clause becomes a filter, and the collection filter is added last when a collection is
     * given; a null lcid searches all collections.
     */
    private List<Map<String, Object>> find(LunaCollectionId lcid, String... clauses) throws Exception {
        List<String> filters = new ArrayList<>(Arrays.asList(clauses));
        if (lcid != null) {
            filters.add(collectionTerm(lcid));
        }
        // Runs with no query, from start 0 and with rows -1, and returns the raw hit maps, whose
        // fields first and joined read as lists.
        return searcher.search(null, filters, null, null, 0, -1).getResults();
    }

    private static String first(Map<String, Object> hit, Object field) {
        Object values = hit.get(field.toString());
        // Gives the first value of a multi-valued field, or null when the field is missing, is not
        // a list or is empty.
        return values instanceof List && !((List<?>) values).isEmpty() ? (String) ((List<?>) values).get(0) : null;
    }

    private static String joined(Map<String, Object> hit, String field) {
        Object values = hit.get(field);
        // Joins all values with "; ", so ["a","b"] gives "a; b"; gives null in the same cases as
        // first.
        return values instanceof List && !((List<?>) values).isEmpty() ? StringUtils.join((List<?>) values, "; ") : null;
    }

    public SearchResponseDAO findRecords(LunaCollectionId lcid, String entityName, Template.entityType type, String query,
            String filterQuery, List<String> fields, List<String> facetFields, int start, int rows) throws Exception {
        List<String> filters = new ArrayList<>();
        // The caller's filter query comes first, followed by the collection, entity and type
        // filters for each argument that is not null.
        filters.add(filterQuery);
        if (lcid != null) {
            filters.add(collectionTerm(lcid));
        }
        if (entityName != null) {
            filters.add(term(SearchDAO.INTERNAL._ENTITY, entityName));
        }
        if (type != null) {
            filters.add(term(TYPE, type.name()));
        }
        return searcher.search(query, filters, fields, facetFields, start, rows);
    }

    /** Media matching the query (in the collection, when given). */
    public InscribeMediaSearchResult findMedia(LunaCollectionId lcid, String query, List<String> fields,
            List<String> facetFields, int start, int rows) throws Exception {
        // The requested fields are applied only when hits are turned into InscribeMedia; the
        // search itself is run without a field list.
        return toResult(findRecords(lcid, null, Template.entityType.Media, query, null, null, facetFields, start, rows),
                fields);
    }

    /** Media and records (only media with mediaOnly) matching the query in the given collections. */
    public InscribeMediaSearchResult findRecordMedia(List<LunaCollectionId> lcids, String query, String filterQuery,
            boolean mediaOnly, List<String> fields, List<String> facetFields, int start, int rows) throws Exception {
        List<String> filters = new ArrayList<>();
        filters.add(filterQuery);
        // Without mediaOnly, the type filter takes either type, as in TYPE:(Media Record).
        filters.add(mediaOnly ? term(TYPE, MEDIA) : TYPE + ":(" + MEDIA + " " + RECORD + ")");
        if (lcids != null && !lcids.isEmpty()) {
            List<String> any = new ArrayList<>();
            for (LunaCollectionId lcid : lcids) {
                any.add(collectionTerm(lcid));
            }
            // The collection clauses are ORed into one filter, so a hit from any listed collection
            // matches; a null or empty list does not limit by collection.
            filters.add(StringUtils.join(any, " OR "));
        }
        return toResult(searcher.search(query, filters, null, facetFields, start, rows), fields);
    }

    private InscribeMediaSearchResult toResult(SearchResponseDAO response, List<String> fields) throws Exception {
        InscribeMediaSearchResult result = new InscribeMediaSearchResult();
        // The total count is narrowed from long to int.
        result.setTotalResults((int) response.totalNumFound());
        for (Map<String, Object> hit : response.getResults()) {
            InscribeMedia im;
            // A record hit that carries a media id is shown as its media: the first matching media
            // document in the same collection supplies the media properties.
            if (RECORD.equals(first(hit, TYPE)) && first(hit, MEDIAID) != null) {
                // a record linked to media: the media's properties with the record's fields
                List<Map<String, Object>> media = find(new LunaCollectionId(collectionOf(hit)),
                        term(TYPE, MEDIA), term(MEDIAID, first(hit, MEDIAID)));
                // If that media is not in the index, the record hit itself is used for the media
                // properties.
                im = toInscribeMedia(media.isEmpty() ? hit : media.get(0), fields);
                // The record is summarized second, so its values replace media values of the same
                // name in the summary.
                summarize(im, hit, fields);
            } else {
                im = toInscribeMedia(hit, fields);
            }
            im.setRecordId(first(hit, RECORDID));
            // The id is built from the hit's record id and media id: a media hit has no record id
            // and gives "a~b~c~~42", while a linked record gives "a~b~c~r1~42".
            im.setId(CollectionTools.constructLunaMediaId(new LunaCollectionId(collectionOf(hit)), im.getRecordId(),
                    first(hit, MEDIAID)));
            result.getMediaList().add(im);
        }
        return result;
    }

    /** The collection id at the front of a hit's index id (see CollectionTools). */
    private static String collectionOf(Map<String, Object> hit) {
        // The id is read from _ID, which must be present.
        String id = first(hit, SearchDAO.INTERNAL._ID);
        int end = id.lastIndexOf('~');
        // Authority ids have one part after the collection and the others have two: "a~b~c~auth7"
        // cuts at the last '~', while "a~b~c~r1~42" cuts at the '~' before that, and both give
        // "a~b~c".
        return id.substring(0, INDEPENDENT.equals(first(hit, TYPE)) ? end : id.lastIndexOf('~', end - 1));
    }

    private static long number(String value) {
        // An empty value, or one that StringUtils.isNumeric rejects (including a leading minus
        // sign), gives 0 instead of an exception.
        return StringUtils.isNotEmpty(value) && StringUtils.isNumeric(value) ? Long.parseLong(value) : 0;
    }

    /** A search hit of a media document as an InscribeMedia whose summary holds the asked fields. */
    private static InscribeMedia toInscribeMedia(Map<String, Object> hit, List<String> fields) {
        InscribeMedia im = new InscribeMedia();
        im.setLunaCollectionId(new LunaCollectionId(collectionOf(hit)));
        im.setBatchId(number(first(hit, SearchDAO.INTERNAL._MEDIA_BATCHID)));
        im.setMediaId(number(first(hit, MEDIAID)));
        im.setFileName(first(hit, MediaVo.INDEX_FIELD.FILENAME));
        im.setMediaType((int) number(first(hit, MediaVo.INDEX_FIELD.MEDIA_TYPE)));
        im.setStatus((short) number(first(hit, SearchDAO.INTERNAL._STATUS)));
        // URL sizes are read from the fields urlSize0 up to urlSize(URL_SIZES-1); sizes missing
        // from the hit stay unset.
        for (int i = 0; i < MediaVo.URL_SIZES; i++) {
            if (first(hit, "urlSize" + i) != null) {
                im.setUrlSize(i, first(hit, "urlSize" + i));
            }
        }
        summarize(im, hit, fields);
        return im;
    }

    /** Puts the hit's fields (those asked for, or all when fields is null) into the summary. */
    private static void summarize(InscribeMedia im, Map<String, Object> hit, List<String> fields) {
        for (String f : hit.keySet()) {
            // A null field list copies every field of the hit into the summary, including the
            // internal ones.
            if (fields == null || fields.contains(f)) {
                im.getSummaryFields().put(f, joined(hit, f));
            }
        }
    }

    /**
     * Records with their media. With file names: for each, the batch's media of that name with the
     * records linked to it (or alone when none is). Otherwise the batch's records (each with its
     * first linked media), or with mediaOnly the batch's media; paged by offset and size.
     */
    public List<InscribeMediaRecord> getFullMediaRecords(String collectionId, String batchId, List<String> fields,
            String[] fileNames, int offset, int size, boolean mediaOnly) throws Exception {
        LunaCollectionId lcid = new LunaCollectionId(collectionId);
        List<InscribeMediaRecord> records = new ArrayList<>();
        List<Map<String, Object>> media = new ArrayList<>();
        // File names or mediaOnly start the listing from media documents; otherwise it starts from
        // records.
        if (fileNames != null || mediaOnly) {
            if (fileNames != null) {
                // Lookups by file name are not paged; offset and size apply only to the other two
                // branches.
                for (String fileName : fileNames) {
                    media.addAll(find(lcid, term(TYPE, MEDIA), term(SearchDAO.INTERNAL._MEDIA_BATCHID, batchId),
                            term(MediaVo.INDEX_FIELD.FILENAME, fileName)));
                }
            } else {
                media = page(find(lcid, term(TYPE, MEDIA), term(SearchDAO.INTERNAL._MEDIA_BATCHID, batchId)), offset, size);
            }
            for (Map<String, Object> m : media) {
                // Each media gives one entry per record linked to it, or a single entry with no
                // record when nothing links to it.
                List<Map<String, Object>> linked = find(lcid, term(TYPE, RECORD), term(MEDIAID, first(m, MEDIAID)));
                if (linked.isEmpty()) {
                    records.add(mediaRecord(lcid, null, m, fields));
                }
                for (Map<String, Object> r : linked) {
                    records.add(mediaRecord(lcid, r, m, fields));
                }
            }
        } else {
            for (Map<String, Object> r : page(find(lcid, term(TYPE, RECORD),
                    term(SearchDAO.INTERNAL._RECORD_BATCHID, batchId)), offset, size)) {
                Map<String, Object> m = null;
                // Only the record's first media id is followed, and a record whose media is
                // missing from the index gets no media.
                if (first(r, MEDIAID) != null) {
                    List<Map<String, Object>> linked = find(lcid, term(TYPE, MEDIA), term(MEDIAID, first(r, MEDIAID)));
                    m = linked.isEmpty() ? null : linked.get(0);
                }
                records.add(mediaRecord(lcid, r, m, fields));
            }
        }
        return records;
    }

    private static <T> List<T> page(List<T> all, int offset, int size) {
        // Offset is clamped to 0..size and a negative size means "to the end": with 10 items,
        // offset 8 and size 5 give items 8 and 9; offset 12 gives an empty list.
        int from = Math.min(Math.max(0, offset), all.size());
        // subList returns a view backed by the searched list, not a copy.
        return all.subList(from, size < 0 ? all.size() : Math.min(all.size(), from + size));
    }

    private static InscribeMediaRecord mediaRecord(LunaCollectionId lcid, Map<String, Object> record,
            Map<String, Object> media, List<String> fields) {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        // fields must not be null, because it is iterated directly.
        for (String f : fields) {
            String value = record == null ? null : joined(record, f);
            // A record value wins and the media value only fills gaps; fields with no value in
            // either are left out of the map.
            if (value == null && media != null) {
                value = joined(media, f);
            }
            if (value != null) {
                values.put(f, value);
            }
        }
        InscribeMediaRecord imr = new InscribeMediaRecord(record == null ? null : first(record, RECORDID), lcid,
                values, false);
        if (media != null) {
            // The media's summary is also limited to the requested fields.
            imr.setMedia(toInscribeMedia(media, fields));
        }
        return imr;
    }

    /** The authority records of an entity loaded in a batch, their fields in the summary. */
    public List<InscribeMedia> getAuthorities(LunaCollectionId lcid, String entityName, long batchId, int start, int rows)
            throws Exception {
        List<InscribeMedia> authorities = new ArrayList<>();
        // The batch id is passed as the filter query, so only authority records of this entity
        // from that batch are returned, paged by start and rows.
        SearchResponseDAO response = findRecords(lcid, entityName, Template.entityType.Independent, null,
                term(SearchDAO.INTERNAL._RECORD_BATCHID, String.valueOf(batchId)), null, null, start, rows);
        for (Map<String, Object> hit : response.getResults()) {
            InscribeMedia im = new InscribeMedia();
            // The id is the full index id ("a~b~c~auth7"), not just the authority record id.
            im.setId(first(hit, SearchDAO.INTERNAL._ID));
            im.setRecordId(first(hit, RECORDID));
            summarize(im, hit, null);
            authorities.add(im);
        }
        return authorities;
    }

    // ---------------------------------------------------------------- records

    private static String indexId(LunaCollectionId lcid, Record record) {
        // Authority records are indexed as "a~b~c~auth7" and other records as "a~b~c~r1~"; the
        // trailing empty media part keeps them apart from media ids such as "a~b~c~~42".
        return record.getType() == Template.entityType.Independent
                ? CollectionTools.constructAuthorityId(lcid, record.getId())
                : CollectionTools.constructLunaMediaId(lcid, record.getId(), null);
    }

    private void index(LunaCollectionId lcid, Record record) throws IOException {
        Map<String, List<String>> f = new LinkedHashMap<>();
        // Internal fields are put first; the collection is stored with '-' for '~' so that
        // collectionTerm filters match it.
        f.put(TYPE, List.of(record.getType().name()));
        f.put(SearchDAO.INTERNAL._ENTITY.toString(), List.of(record.getEntityName()));
        f.put(SearchDAO.INTERNAL._COLLECTION.toString(), List.of(lcid.toString().replace('~', '-')));
        f.put(RECORDID, List.of(record.getId()));
        f.put(SearchDAO.INTERNAL._RECORD_BATCHID.toString(), record.getValues("batchId"));
        // A missing or empty status is indexed as "0"; a missing modified time is indexed as an
        // empty string.
        f.put(SearchDAO.INTERNAL._STATUS.toString(), List.of(StringUtils.defaultIfEmpty(record.getText("status"), "0")));
        f.put(MEDIAID, record.getValues("mediaId"));
        f.put(SearchDAO.INTERNAL._RELATED_ENTITY.toString(), record.getValues("relatedEntity"));
        f.put(SearchDAO.INTERNAL._COMMIT.toString(), List.of(StringUtils.defaultString(record.getText("modified"))));
        for (Map.Entry<String, List<String>> field : record.getFieldValues().entrySet()) {
            // putIfAbsent keeps a record field from replacing an internal field that has the same
            // name.
            f.putIfAbsent(field.getKey(), field.getValue());
        }
        searcher.index(indexId(lcid, record), f);
    }

    private void save(LunaCollectionId lcid, Record record) throws IOException {
        // The modified time is set before both writes, so the stored document and the index carry
        // the same _COMMIT value.
        record.setText("modified", now());
        repository.saveRecord(lcid, record);
        // The repository is written before the index; if indexing throws, the stored record is
        // already saved.
        index(lcid, record);
    }

    private static String now() {
        // A new formatter is created on every call because SimpleDateFormat is not thread-safe;
        // the time is local, to the second, with no zone.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    private Record loadRecord(LunaCollectionId lcid, Template.entityType type, String id) throws Exception {
        // Gives null when the repository has no document for the id.
        Document doc = repository.getRecord(lcid, type, null, id, null, true);
        return doc == null ? null : new Record(doc, null);
    }

    public Record getRecord(LunaCollectionId lcid, String recordId) throws Exception {
        Record record = loadRecord(lcid, Template.entityType.Record, recordId);
        Schema schema = getSchema(lcid.toString());
        if (record != null && schema != null) {
            // The template is attached only when the collection's schema can be resolved;
            // otherwise the record is returned without one.
            record.setTemplate(schema.getTemplate());
        }
        return record;
    }

    /** Deletes a record (unlinking nothing else) or an authority record (unlinking it from the records). */
    public void deleteRecord(LunaCollectionId lcid, Template.entityType type, String recordId) throws Exception {
        Record record = loadRecord(lcid, type, recordId);
        // An unknown record is ignored.
        if (record == null) {
            return;
        }
        if (type == Template.entityType.Independent) {
            String authorityId = CollectionTools.constructAuthorityId(lcid, recordId);
            // Records that point to this authority are found through the index and unlinked one by
            // one; each one is saved again only if it really held the link.
            for (Map<String, Object> hit : find(lcid, term(TYPE, RECORD),
                    term(SearchDAO.INTERNAL._RELATED_ENTITY, authorityId))) {
                Record linked = loadRecord(lcid, Template.entityType.Record, first(hit, RECORDID));
                if (linked != null && linked.removeValue("relatedEntity", authorityId)) {
                    save(lcid, linked);
                }
            }
        }
        repository.deleteRecord(lcid, type, recordId);
        // The record was loaded first so that its type gives the right index id to delete.
        searcher.delete(indexId(lcid, record));
    }

    public void saveRecordMediaMapping(Schema schema, String recordId, List<String> mediaIds) throws Exception {
        LunaCollectionId lcid = schema.getLunaCollectionId();
        Record record = loadRecord(lcid, Template.entityType.Record, recordId);
        // Unlike the linking methods, a missing record here is an error.
        if (record == null) {
            throw new IllegalArgumentException("No record " + recordId);
        }
        for (String mediaId : mediaIds) {
            // Ids are added one at a time, and the record is saved even when none of them was new.
            record.addValue("mediaId", mediaId);
        }
        save(lcid, record);
    }

    public boolean isValidDataFileExtension(String extension) {
        // The check ignores case under the root locale; a null extension is rejected.
        return extension != null && DATA_FILE_EXTENSIONS.contains(extension.toLowerCase(Locale.ROOT));
    }

    /**
     * Maps the columns of a data file's header row to the entity's fields: a column named by a
     * field's name or display name (case and surrounding blanks ignored) holds that field.
     */
    private static Map<Integer, String> mapHeader(String[] header, Map<String, String> fields) {
        Map<Integer, String> columns = new LinkedHashMap<>();
        for (int i = 0; i < header.length; i++) {
            // A byte-order mark left on the first header cell is removed before comparing, so it
            // does not block a match.
            String column = header[i].replace("\uFEFF", "").trim();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                // A column maps to the first field whose name or display name matches, ignoring
                // case; unmatched columns are left out, and two columns may map to the same field.
                if (column.equalsIgnoreCase(field.getKey()) || column.equalsIgnoreCase(field.getValue())) {
                    columns.put(i, field.getKey());
                    break;
                }
            }
        }
        return columns;
    }

    public int loadBatchDataFile(Schema schema, Template.entityType type, String entityName, String fileName, User user,
            LogObject log, long batchId, boolean autoEnabled) throws Exception {
        // type only chooses the entity when entityName is null (Record when type is also null);
        // the rows are always stored as Record type and are always loaded enabled.
        String entity = entityName != null ? entityName
                : schema.getTemplate().getEntityName(type == null ? Template.entityType.Record : type);
        return loadFile(schema, Template.entityType.Record, entity, fileName, user, log, batchId, autoEnabled);
    }

    public int loadAuthorityFile(Schema schema, String authorityName, String fileName, User user, LogObject log,
            long batchId) throws Exception {
        // A name that is not an Independent entity of the template is logged and loads nothing.
        if (schema.getTemplate().getEntityType(authorityName) != Template.entityType.Independent) {
            log.log("No authority " + authorityName + " in the collection's template");
            return 0;
        }
        return loadFile(schema, Template.entityType.Independent, authorityName, fileName, user, log, batchId, true);
    }

    /**
     * Reads a data file (comma-separated, or tab-separated for .txt and .tsv) whose header row names
     * the entity's fields, one record per row. A record field that refers to an authority is linked to
     * the authority records of the collection having the cell's value in one of their fields.
     */
    private int loadFile(Schema schema, Template.entityType type, String entity, String fileName, User user,
            LogObject log, long batchId, boolean enabled) throws Exception {
        FileImportStatus status = new FileImportStatus();
        status.setBatchId(batchId);
        status.setFileName(FilenameUtils.getName(fileName));
        // The status is saved as IN_PROGRESS before reading so that it is on record while the
        // import runs.
        status.setStatus(FileImportStatus.IN_PROGRESS);
        MediaBatchService batches = new MediaBatchService();
        batches.saveFileImportStatus(status);
        try {
            status.setRecordCount(readFile(schema, type, entity, fileName, user, log, batchId, enabled));
            status.setStatus(FileImportStatus.DONE);
            return status.getRecordCount();
        } catch (Exception e) {
            status.setStatus(FileImportStatus.FAILED);
            status.setMessage(e.toString());
            log.log("Import failed: " + e);
            throw e;
        } finally {
            // Runs on both paths, so the final DONE or FAILED state is always saved.
            batches.saveFileImportStatus(status);
        }
    }

    private int readFile(Schema schema, Template.entityType type, String entity, String fileName, User user,
            LogObject log, long batchId, boolean enabled) throws Exception {
        LunaCollectionId lcid = schema.getLunaCollectionId();
        Template template = schema.getTemplate();
        // An entity missing from the template is logged and returns 0 without opening the file.
        if (entity == null || template.getEntityType(entity) == null) {
            log.log("No entity " + entity + " in the collection's template");
            return 0;
        }
        // Only the name part of fileName is kept, so the file is always looked up in the
        // collection's files directory.
        File file = new File(repository.getFilesDir(lcid), FilenameUtils.getName(fileName));
        char separator = FilenameUtils.isExtension(file.getName().toLowerCase(Locale.ROOT), new String[] {"txt", "tsv"})
                ? '\t' : ',';
        // Authority value lookups are cached per authority name, so the index is read at most once
        // for each authority per file.
        Map<String, Map<String, List<String>>> authorities = new HashMap<>();
        int count = 0;
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
                CSVReader reader = new CSVReader(in, separator)) {
            // The first row is the header and must name the entity's fields.
            String[] header = reader.readNext();
            if (header == null) {
                log.log("Empty data file " + file.getName());
                return 0;
            }
            Map<Integer, String> columns = mapHeader(header, template.getFields(entity));
            for (int i = 0; i < header.length; i++) {
                if (!columns.containsKey(i)) {
                    log.log("Column '" + header[i] + "' is not a field of " + entity + "; skipped");
                }
            }
            if (columns.isEmpty()) {
                log.log("No column of " + file.getName() + " names a field of " + entity);
                return 0;
            }
            String[] row;
            int line = 1;
            while ((row = reader.readNext()) != null) {
                line++;
                // Each row gets a new random id: a UUID without its dashes, 32 hex characters.
                Record record = new Record(UUID.randomUUID().toString().replace("-", ""), type, entity, lcid.toString(),
                        batchId);
                for (Map.Entry<Integer, String> column : columns.entrySet()) {
                    // Rows shorter than the header count their missing cells as empty, and empty
                    // cells add no value.
                    String value = column.getKey() < row.length ? row[column.getKey()].trim() : "";
                    if (value.isEmpty()) {
                        continue;
                    }
                    record.addFieldValue(column.getValue(), value);
                    String authority = template.getFieldAuthority(entity, column.getValue());
                    if (authority != null) {
                        Map<String, List<String>> byValue = authorities.computeIfAbsent(authority,
                                a -> authorityValues(lcid, a));
                        // The cell is looked up lower-cased, and every authority record that holds
                        // that value in any field gets linked, so one cell can give several
                        // relatedEntity ids.
                        for (String id : byValue.getOrDefault(value.toLowerCase(Locale.ROOT), List.of())) {
                            record.addValue("relatedEntity", CollectionTools.constructAuthorityId(lcid, id));
                        }
                    }
                }
                // A row with no non-empty mapped cell is skipped and not counted.
                if (record.getFieldValues().isEmpty()) {
                    log.log("Line " + line + " is empty; skipped");
                    continue;
                }
                // The status is "1" or "0" depending on enabled; owner is empty when there is no
                // user.
                record.setText("status", enabled ? "1" : "0");
                record.setText("owner", user == null ? "" : String.valueOf(user.getId()));
                record.setText("created", now());
                save(lcid, record);
                count++;
            }
        }
        // The index is committed once after all rows; the early returns above skip this commit.
        searcher.commit();
        log.log("Loaded " + count + " " + entity + " records from " + file.getName());
        return count;
    }

    /** Lower-cased field value to the ids of the authority records holding it. */
    private Map<String, List<String>> authorityValues(LunaCollectionId lcid, String authority) {
        Map<String, List<String>> byValue = new HashMap<>();
        try {
            for (Map<String, Object> hit : find(lcid, term(TYPE, INDEPENDENT),
                    term(SearchDAO.INTERNAL._ENTITY, authority))) {
                for (Map.Entry<String, Object> f : hit.entrySet()) {
                    // Fields starting with "_" are internal and are skipped; for example an
                    // authority with name "Smith" and code "S1" gives the keys "smith" and "s1",
                    // both pointing to its record id.
                    if (!f.getKey().startsWith("_")) {
                        for (Object v : (List<?>) f.getValue()) {
                            byValue.computeIfAbsent(((String) v).toLowerCase(Locale.ROOT), k -> new ArrayList<>())
                                    .add(first(hit, RECORDID));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // If the lookup fails, an empty map is returned, so rows are still loaded but get no
            // links to this authority.
            logger.error("Could not read the authority records of " + authority, e);
        }
        return byValue;
    }

    // ---------------------------------------------------------------- linking

    /**
     * Whether a record's field value picks a media file. Option 0: the value is the file name;
     * 1: the value is the file name with or without its extension; 2: the file name starts with the
     * value. Case and surrounding blanks are ignored.
     */
    private static boolean matches(int option, String value, String fileName) {
        checkLinkOption(option);
        // Value and file name are trimmed and lower-cased before comparing; an empty value matches
        // nothing.
        String v = value.trim().toLowerCase(Locale.ROOT);
        String f = fileName.trim().toLowerCase(Locale.ROOT);
        if (v.isEmpty()) {
            return false;
        }
        // For value "IMG_01" and file "img_01.jpg": option 0 is false, while options 1 and 2 are
        // true; value "img" matches only under option 2.
        return option == 0 ? v.equals(f)
                : option == 1 ? v.equals(f) || v.equals(FilenameUtils.removeExtension(f)) : f.startsWith(v);
    }

    private static void checkLinkOption(int option) {
        // Only options 0, 1 and 2 exist; any other value throws.
        if (option < 0 || option > 2) {
            throw new IllegalArgumentException("Invalid linking option " + option);
        }
    }

    /** Links the batch's media to the collection's records whose field matches their file name. */
    public int applyBatchLinking(int option, String field, String collectionId, String batchId) throws Exception {
        // With no file name, every media of the batch is matched against the records.
        return link(option, field, collectionId, batchId, null);
    }

    public int applySingleMediaLinking(String fileName, int option, String field, String collectionId, String batchId)
            throws Exception {
        // Same as batch linking, but only for the batch's media with this file name.
        return link(option, field, collectionId, batchId, fileName);
    }

    private int link(int option, String field, String collectionId, String batchId, String fileName) throws Exception {
        checkLinkOption(option);
        // A blank field name is rejected before any search runs.
        if (StringUtils.isBlank(field)) {
            throw new IllegalArgumentException("No field to link by");
        }
        LunaCollectionId lcid = new LunaCollectionId(collectionId);
        List<Map<String, Object>> media = fileName == null
                ? find(lcid, term(TYPE, MEDIA), term(SearchDAO.INTERNAL._MEDIA_BATCHID, batchId))
                : find(lcid, term(TYPE, MEDIA), term(SearchDAO.INTERNAL._MEDIA_BATCHID, batchId),
                        term(MediaVo.INDEX_FIELD.FILENAME, fileName));
        // Gives the number of media ids newly added to records.
        return linkRecords(lcid, field, media, (value, name) -> matches(option, value, name));
    }

    /**
     * Links by a mapping file: the records whose field holds a value (case ignored) get the batch's
     * media named for it (with option 1, names compared without extension too).
     */
    @SuppressWarnings("rawtypes")
    public int applyLinkingByMappingFile(int option, String field, String collectionId, String batchId,
            Map<String, List> valueToFileNames) throws Exception {
        checkLinkOption(option);
        LunaCollectionId lcid = new LunaCollectionId(collectionId);
        // Every media of the batch is a candidate; the field name is not checked here.
        List<Map<String, Object>> media = find(lcid, term(TYPE, MEDIA), term(SearchDAO.INTERNAL._MEDIA_BATCHID, batchId));
        return linkRecords(lcid, field, media, (value, name) -> {
            // The record value is trimmed and lower-cased before the lookup, so the map keys must
            // be in that form to be found.
            List fileNames = valueToFileNames.get(value.trim().toLowerCase(Locale.ROOT));
            // Option 2 is compared as option 0, so file names in the mapping must match exactly,
            // ignoring case and blanks.
            return fileNames != null && fileNames.stream().anyMatch(f -> matches(option == 1 ? 1 : 0, (String) f, name));
        });
    }

    /** Links each record of the collection to the media whose file name one of its field's values picks. */
    private int linkRecords(LunaCollectionId lcid, String field, List<Map<String, Object>> media,
            BiPredicate<String, String> picks) throws Exception {
        int links = 0;
        // Every record hit of the collection is checked, not only records from the batch.
        for (Map<String, Object> hit : find(lcid, term(TYPE, RECORD))) {
            Object values = hit.get(field);
            // Records without the field are skipped.
            if (!(values instanceof List)) {
                continue;
            }
            List<String> mediaIds = new ArrayList<>();
            for (Map<String, Object> m : media) {
                for (Object value : (List<?>) values) {
                    // For each media, the first record value that picks it adds its id once, even
                    // if other values would pick it too.
                    if (picks.test((String) value, first(m, MediaVo.INDEX_FIELD.FILENAME))) {
                        mediaIds.add(first(m, MEDIAID));
                        break;
                    }
                }
            }
            links += addLinks(lcid, first(hit, RECORDID), mediaIds);
        }
        return links;
    }

    private int addLinks(LunaCollectionId lcid, String recordId, List<String> mediaIds) throws Exception {
        // Nothing to add means the record is neither loaded nor saved.
        if (mediaIds.isEmpty()) {
            return 0;
        }
        Record record = loadRecord(lcid, Template.entityType.Record, recordId);
        int added = 0;
        for (String mediaId : mediaIds) {
            // Only ids that addValue reports as added are counted, so links the record already has
            // add nothing.
            if (record != null && record.addValue("mediaId", mediaId)) {
                added++;
            }
        }
        // The record is saved and reindexed only when something changed.
        if (added > 0) {
            save(lcid, record);
        }
        return added;
    }

    // ---------------------------------------------------------------- media

    public MediaVo getMediaXml(LunaCollectionId lcid, String mediaId, boolean committed) throws Exception {
        // committed is passed on to the repository unchanged.
        return repository.getMedia(lcid, mediaId, committed);
    }

    /** Where the uploader put the media's source file: baseMediaDir/SOURCE/&lt;lps&gt;/&lt;file name&gt;. */
    private File sourceFile(MediaVo media) {
        // The recorded source name is used when present, otherwise the file name; only its name
        // part is kept.
        String name = media.hasSource() ? media.getSource() : media.getFileName();
        // For example baseMediaDir "/media", lps "p1" and file "a.jpg" give
        // /media/SOURCE/p1/a.jpg; a null lps becomes an empty path part.
        return new File(new File(new File(baseMediaDir, BATCH_ELEMENT_TYPE.SOURCE.toString()),
                StringUtils.defaultString(media.getLps())), FilenameUtils.getName(name));
    }

    /** Stores and indexes the media document, noting its source file when the uploader sent one. */
    public void saveMedia(LunaCollectionId lcid, MediaVo media, User user, String comment) throws IOException {
        // The file name is recorded as the source only when no source is set yet and the
        // uploader's file exists on disk.
        if (!media.hasSource() && media.getFileName() != null && sourceFile(media).isFile()) {
            media.setSource(media.getFileName());
        }
        media.setMetaInfo(user, comment);
        repository.saveMedia(lcid, media);
        // Media are indexed under "a~b~c~~<mediaId>", with an empty record part.
        searcher.index(CollectionTools.constructLunaMediaId(lcid, null, media.getMediaId()), media.toIndexFields(lcid));
    }

    public void updateMedia(LunaCollectionId lcid, User user, String mediaId, String title, String description,
            String copyright, String tag) throws Exception {
        MediaVo media = repository.getMedia(lcid, mediaId, true);
        // A missing media is ignored.
        if (media == null) {
            return;
        }
        // Each argument that is null leaves its property unchanged; a tag is added through the
        // media's misc data.
        if (title != null) {
            media.setTitle(title);
        }
        if (description != null) {
            media.setDescription(description);
        }
        if (copyright != null) {
            media.setCopyright(copyright);
        }
        if (tag != null) {
            media.addMiscData("tag", tag);
        }
        saveMedia(lcid, media, user, "edited");
    }

    /** Deletes the media document and unlinks it from the records. */
    public void deleteMedia(LunaCollectionId lcid, String mediaId) throws Exception {
        // Records are unlinked before the media is deleted; each one is saved only if it really
        // held the id.
        for (Map<String, Object> hit : find(lcid, term(TYPE, RECORD), term(MEDIAID, mediaId))) {
            Record record = loadRecord(lcid, Template.entityType.Record, first(hit, RECORDID));
            if (record != null && record.removeValue("mediaId", mediaId)) {
                save(lcid, record);
            }
        }
        repository.deleteMedia(lcid, mediaId);
        // The index id has the same form that saveMedia used.
        searcher.delete(CollectionTools.constructLunaMediaId(lcid, null, mediaId));
    }

    /** Removes a supplemental file (by its batch element id) from the media, its batch element and its stored file. */
    public void deleteSupplMedia(LunaCollectionId lcid, String mediaId, String supplId, User user) throws Exception {
        MediaVo media = repository.getMedia(lcid, mediaId, true);
        // The supplemental file's info is read before removal, because its batch id and file name
        // are needed after it has been removed from the media.
        JSONObject info = media == null ? null : media.getMediaSupplJsonById(supplId);
        if (media == null || !media.removeSuppl(supplId)) {
            throw new IllegalArgumentException("No supplemental file " + supplId + " of media " + mediaId);
        }
        new MediaBatchService().deleteBatchElement(info.getLong("batchId"), Long.parseLong(supplId));
        // The stored file is deleted through its full path from the file manager.
        new File(fileManager.getFullPath(lcid, info.getString("fileName"), null)).delete();
        // Saving last writes and reindexes the media without the supplemental file.
        saveMedia(lcid, media, user, "supplemental file deleted");
    }

    /**
     * With a reference option, the batch's other media of the same base name (e.g. a TIFF master of
     * this JPEG) becomes the reference of the media of this file name.
     */
    public void addReferenceImage(String fileName, int option, LunaCollectionId lcid, String batchId, User user)
            throws Exception {
        // An option of 0 or less, or no file name, does nothing.
        if (option <= 0 || fileName == null) {
            return;
        }
        List<Map<String, Object>> media = find(lcid, term(TYPE, MEDIA), term(SearchDAO.INTERNAL._MEDIA_BATCHID, batchId));
        Map<String, Object> self = null;
        Map<String, Object> reference = null;
        for (Map<String, Object> m : media) {
            String name = first(m, MediaVo.INDEX_FIELD.FILENAME);
            // The media itself must match the file name exactly, while a reference only has to
            // share the base name, ignoring case; if several share it, the last one wins, so
            // photo.jpg gets photo.tif as its reference.
            if (fileName.equals(name)) {
                self = m;
            } else if (name != null && FilenameUtils.getBaseName(name).equalsIgnoreCase(FilenameUtils.getBaseName(fileName))) {
                reference = m;
            }
        }
        // If either side is not found, nothing changes.
        if (self == null || reference == null) {
            return;
        }
        MediaVo mediaXml = repository.getMedia(lcid, first(self, MEDIAID), true);
        MediaVo referenceXml = repository.getMedia(lcid, first(reference, MEDIAID), true);
        // Both documents are loaded from the repository and both are saved, so each side of the
        // reference is stored and indexed.
        mediaXml.setReferenceMediaId(referenceXml.getMediaId());
        referenceXml.setReferenced(true);
        saveMedia(lcid, mediaXml, user, "reference image set");
        saveMedia(lcid, referenceXml, user, "referenced");
    }

    /**
     * Sends the media's source file to the cloud storage, notes where it was stored in the media
     * document, and marks the source's batch element as uploaded (time, CRC32C).
     */
    public void addSourceMediaToCloud(Collection collection, MediaVo media, User user) throws Exception {
        File source = sourceFile(media);
        // Each path part is URL-encoded, and '+' is turned into %20 because URLEncoder writes
        // spaces as '+'; for example file "my file.tif" becomes my%20file.tif.
        String url = cloudStorageUrl + "/" + URLEncoder.encode(collection.getCollectionIdString(), "UTF-8") + "/"
                + media.getMediaId() + "/" + URLEncoder.encode(source.getName(), "UTF-8").replace("+", "%20");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        // The body is streamed with the file's exact length as its fixed length.
        conn.setFixedLengthStreamingMode(source.length());
        Files.copy(source.toPath(), conn.getOutputStream());
        int status = conn.getResponseCode();
        conn.disconnect();
        // Any status outside 2xx throws before the media document or batch element is changed.
        if (status / 100 != 2) {
            throw new IOException("Cloud storage answered " + status + " for " + url);
        }
        media.addMiscData("cloudSourceUrl", url);
        // collection.getId() is used as the media's collection id for saving.
        saveMedia(collection.getId(), media, user, "source sent to cloud storage");
        MediaBatchService batches = new MediaBatchService();
        long batchId = Long.parseLong(media.getBatchId());
        // The batch element is found by the media's file name in the batch given by the media's
        // batch id, which must be numeric; with no such element, only the media document is
        // updated.
        MediaBatchElement element = batches.getMediaBatchElementByFilename(batchId, media.getFileName(), collection);
        if (element != null) {
            CRC32C crc = new CRC32C();
            // The checksum is calculated over the whole source file read again from disk and
            // stored as hex without leading zeros.
            crc.update(Files.readAllBytes(source.toPath()));
            element.setCrc32c(Long.toHexString(crc.getValue()));
            element.setGoogleCloudUploadTime(System.currentTimeMillis());
            element.setGoogleCloudStatus(1);
            batches.updateBatchElement(batches.getMediaBatchByBatchId(batchId, collection), element, user);
        }
    }
}
