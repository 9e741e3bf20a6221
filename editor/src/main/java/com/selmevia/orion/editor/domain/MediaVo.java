/*
 * Wraps a dom4j media document and reads and writes its child elements by name, so every getter
 * and setter works on the XML tree, not on fields. A document either comes ready-made or is built
 * from a Media row. The set helper updates the first element with a name or appends one, while
 * batchId may repeat. Metadata and supplemental descriptions are stored as JSON text inside
 * elements and parsed again on every read. toJSONObject and toIndexFields turn the tree into a
 * JSON view and an index field map, and keywordFields and TEXT_FIELDS say how those index fields
 * are treated.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.support.SearchDAO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.json.JSONObject;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A media document:
 * <pre>
 * &lt;media id="" collection=""&gt;&lt;mediaId/&gt;&lt;batchId/&gt;*&lt;fileName/&gt;&lt;mediaType/&gt;&lt;status/&gt;&lt;owner/&gt;&lt;lps/&gt;
 *   &lt;urlSize0/&gt;...&lt;urlSize8/&gt; &lt;source/&gt; &lt;title/&gt;&lt;description/&gt;&lt;copyright/&gt;&lt;isPublic/&gt;&lt;isPublicRead/&gt;
 *   &lt;isReferenced/&gt;&lt;referenceMediaId/&gt; &lt;metaInfo&gt;&lt;entry/&gt;*&lt;/metaInfo&gt; &lt;misc&gt;&lt;entry name=""/&gt;*&lt;/misc&gt;
 *   &lt;metadata&gt;json&lt;/metadata&gt;&lt;metadataSummary&gt;json&lt;/metadataSummary&gt;
 *   &lt;imageAnalysis&gt;&lt;transcript/&gt;&lt;label/&gt;*&lt;landmark/&gt;*&lt;/imageAnalysis&gt; &lt;suppl&gt;&lt;item id="" fileName=""&gt;json&lt;/item&gt;*&lt;/suppl&gt;
 * </pre>
 */
public class MediaVo {

    /** Index field names of media documents. */
    public enum INDEX_FIELD {
        /**
         * Only urlSize0 to urlSize2 are listed here. toIndexFields and keywordFields add all nine
         * urlSize names through a loop instead.
         */
        FILENAME("fileName"), MEDIA_TYPE("mediaType"), URLSIZE0("urlSize0"), URLSIZE1("urlSize1"),
        URLSIZE2("urlSize2"), IS_PUBLIC("isPublic"), IS_REFERENCED("isReferenced"), TITLE("field_title"),
        DESCRIPTION("field_description"), COPYRIGHT("field_copyright");

        private final String name;

        INDEX_FIELD(String name) {
            this.name = name;
        }

        /**
         * Answers the index name, not the constant's name; for example, TITLE.toString() is
         * field_title. Callers therefore build field names from toString.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The number of resolution url slots, urlSize0 to urlSize8. The constructor, toIndexFields and
     * keywordFields all loop over this count.
     */
    public static final int URL_SIZES = 9;
    /** Media index fields holding text; the others hold whole values. */
    public static final List<String> TEXT_FIELDS = Arrays.asList(INDEX_FIELD.TITLE.toString(),
            INDEX_FIELD.DESCRIPTION.toString(), INDEX_FIELD.COPYRIGHT.toString());

    /**
     * The only state. Every accessor reads and writes this tree, so a MediaVo made from an
     * existing document changes that document in place.
     */
    private final Document document;

    public MediaVo(Document document) {
        this.document = document;
    }

    /** The document of a media row: its id, batch, file name, type, status, LPS and resolution urls. */
    public MediaVo(Media media) {
        // The root must exist before the set calls below, because set and every accessor look up
        // children of the root element.
        document = DocumentHelper.createDocument();
        Element root = document.addElement("media");
        root.addAttribute("id", String.valueOf(media.getMediaId()));
        root.addAttribute("collection", String.valueOf(media.getLunaCollectionId()));
        set("mediaId", String.valueOf(media.getMediaId()));
        // A batch id of 0 or less writes no batchId element, and getBatchId then answers null.
        if (media.getBatchId() > 0) {
            set("batchId", String.valueOf(media.getBatchId()));
        }
        set("fileName", media.getFileName());
        set("mediaType", String.valueOf(media.getMediaType()));
        set("status", String.valueOf(media.getStatus()));
        if (media.getLps() != null) {
            set("lps", media.getLps().getLpsValue());
        }
        // Only non-null resolution urls get an element. A missing size reads back as null from
        // getUrlSize.
        for (int i = 0; i < URL_SIZES; i++) {
            if (media.getUrlSize(i) != null) {
                set("urlSize" + i, media.getUrlSize(i));
            }
        }
        if (media.getSourceFileName() != null) {
            set("source", media.getSourceFileName());
        }
    }

    public Document getDocument() {
        return document;
    }

    private Element root() {
        return document.getRootElement();
    }

    /**
     * elementText answers the text of the first child with that name, or null when there is none.
     */
    private String get(String name) {
        return root().elementText(name);
    }

    private void set(String name, String value) {
        // Updates the first element with the name, or appends one. A null value is stored as empty
        // text, so a field set to null reads back as "" and not null.
        Element e = root().element(name);
        (e == null ? root().addElement(name) : e).setText(value == null ? "" : value);
    }

    /**
     * Finds or creates the container. Reading suppl or misc on a document that has none therefore
     * adds an empty element to it.
     */
    private Element child(String name) {
        Element e = root().element(name);
        return e == null ? root().addElement(name) : e;
    }

    public String getMediaId() {
        return get("mediaId");
    }


    /** The first batch of the media, or null. */
    public String getBatchId() {
        // Answers only the first batchId element. getBatchIds answers all of them in document
        // order.
        return get("batchId");
    }

    public List<String> getBatchIds() {
        List<String> ids = new ArrayList<>();
        for (Element e : root().elements("batchId")) {
            ids.add(e.getText());
        }
        return ids;
    }

    public String getFileName() {
        return get("fileName");
    }

    public Integer getMediaType() {
        String type = get("mediaType");
        // An empty or missing type answers null. Text that is not a number throws
        // NumberFormatException.
        return type == null || type.isEmpty() ? null : Integer.valueOf(type);
    }

    public String getStatus() {
        return get("status");
    }

    public void setStatus(String status) {
        set("status", status);
    }

    public String getLps() {
        return get("lps");
    }

    public String getUrlSize(int size) {
        return get("urlSize" + size);
    }

    public boolean hasSource() {
        // A source set to null is stored as empty text, which counts here as no source.
        String source = get("source");
        return source != null && !source.isEmpty();
    }

    public String getSource() {
        return get("source");
    }

    public void setSource(String fileName) {
        set("source", fileName);
    }

    public void setOwner(int userId) {
        set("owner", String.valueOf(userId));
    }

    public String getOwner() {
        return get("owner");
    }

    public void setTitle(String title) {
        set("title", title);
    }

    public void setDescription(String description) {
        set("description", description);
    }

    public void setCopyright(String copyright) {
        set("copyright", copyright);
    }

    /**
     * Flags are stored as "1" or "0", and toIndexFields passes that text on unchanged.
     */
    public void setPublic(boolean isPublic) {
        set("isPublic", isPublic ? "1" : "0");
    }

    public void setPublicRead(boolean publicRead) {
        set("isPublicRead", publicRead ? "1" : "0");
    }

    public void setReferenceMediaId(String mediaId) {
        set("referenceMediaId", mediaId);
    }

    public void setReferenced(boolean referenced) {
        set("isReferenced", referenced ? "1" : "0");
    }

    /** Notes who did what to the media, and when. */
    public void setMetaInfo(User user, String action) {
        // Each call appends a new entry, so metaInfo keeps the whole history in call order.
        Element entry = child("metaInfo").addElement("entry");
        entry.addAttribute("action", action);
        // The date uses the server's default time zone, with seconds but no zone offset.
        entry.addAttribute("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        // Without a user, the entry holds only the action and the date.
        if (user != null) {
            entry.addAttribute("userId", String.valueOf(user.getId()));
            entry.addAttribute("user", user.getUsername());
        }
    }

    /** Sets a named value of the misc data, replacing an earlier one. */
    public void addMiscData(String name, String value) {
        Element misc = child("misc");
        for (Element e : misc.elements("entry")) {
            // Entries are matched by their name attribute. The first match is overwritten and the
            // method returns, so each name keeps one entry. A null name throws
            // NullPointerException here.
            if (name.equals(e.attributeValue("name"))) {
                e.setText(value);
                return;
            }
        }
        misc.addElement("entry").addAttribute("name", name).setText(value);
    }

    public void addMetadata(JSONObject metadata) {
        addMetadata(metadata, false);
    }

    /** Merges the given keys into the metadata, or with summary true into the metadata summary. */
    public void addMetadata(JSONObject metadata, boolean summary) {
        // The merge is shallow: putAll replaces a key's whole value. For example, stored {a:1,b:2}
        // plus {b:3} gives {a:1,b:3}, and nested objects are not combined.
        JSONObject merged = getMetaData(summary);
        merged.putAll(metadata);
        set(summary ? "metadataSummary" : "metadata", merged.toString());
    }

    /** The metadata summary (summary true) or the metadata, empty when none is set. */
    public JSONObject getMetaData(boolean summary) {
        String json = get(summary ? "metadataSummary" : "metadata");
        // A missing or empty element answers a new empty object. Changes to that object are not
        // stored until addMetadata writes them back.
        return json == null || json.isEmpty() ? new JSONObject() : JSONObject.fromObject(json);
    }

    public Map<String, String> getMetadataSummaryMap() {
        Map<String, String> map = new LinkedHashMap<>();
        JSONObject summary = getMetaData(true);
        // getString turns every value into a string, so nested objects and arrays come out as
        // their JSON text.
        for (Object key : summary.keySet()) {
            map.put((String) key, summary.getString((String) key));
        }
        return map;
    }

    public void addImageAnalysis(ImageAnalysis analysis) {
        // Any earlier analysis is removed first, so the document keeps only the latest one. The
        // new element goes at the end of the root.
        Element old = root().element("imageAnalysis");
        if (old != null) {
            root().remove(old);
        }
        Element ia = root().addElement("imageAnalysis");
        // A null transcript writes no element, and getImageAnalysis reads it back as null.
        if (analysis.getTranscript() != null) {
            ia.addElement("transcript").setText(analysis.getTranscript());
        }
        for (String label : analysis.getLabels()) {
            ia.addElement("label").setText(label);
        }
        for (String landmark : analysis.getLandmarks()) {
            ia.addElement("landmark").setText(landmark);
        }
    }

    public ImageAnalysis getImageAnalysis() {
        Element ia = root().element("imageAnalysis");
        // null means no analysis was ever added. An added analysis with empty lists still answers
        // an object.
        if (ia == null) {
            return null;
        }
        ImageAnalysis analysis = new ImageAnalysis();
        analysis.setTranscript(ia.elementText("transcript"));
        for (Element e : ia.elements("label")) {
            analysis.getLabels().add(e.getText());
        }
        for (Element e : ia.elements("landmark")) {
            analysis.getLandmarks().add(e.getText());
        }
        return analysis;
    }

    /** Adds (or replaces, by id) a supplemental file's description. */
    public void addSuppl(String supplId, String fileName, JSONObject info) {
        // Removing by id first makes a second add with the same id replace the item instead of
        // duplicating it.
        removeSuppl(supplId);
        child("suppl").addElement("item").addAttribute("id", supplId).addAttribute("fileName", fileName)
                .setText(info.toString());
    }

    public boolean removeSuppl(String supplId) {
        // Only the first item with the id is removed, and the method returns right after. A null
        // supplId throws NullPointerException.
        for (Element item : child("suppl").elements("item")) {
            if (supplId.equals(item.attributeValue("id"))) {
                child("suppl").remove(item);
                return true;
            }
        }
        return false;
    }

    public JSONObject getMediaSupplJson(String fileName) {
        return suppl("fileName", fileName);
    }

    public JSONObject getMediaSupplJsonById(String supplId) {
        return suppl("id", supplId);
    }

    private JSONObject suppl(String attribute, String value) {
        for (Element item : child("suppl").elements("item")) {
            // The first item whose attribute equals the value wins. A null value or no match gives
            // an empty object, not null.
            if (value != null && value.equals(item.attributeValue(attribute))) {
                return JSONObject.fromObject(item.getText());
            }
        }
        return new JSONObject();
    }

    /** The media as JSON: its plain fields, and with full also its metadata and supplemental files. */
    public JSONObject toJSONObject(boolean full) {
        JSONObject json = new JSONObject();
        for (Element e : root().elements()) {
            // Only leaf elements go in, so metaInfo, imageAnalysis, and misc or suppl with
            // children are left out. An empty suppl or misc counts as a leaf and appears as empty
            // text. metadata and metadataSummary are skipped by name. A repeated leaf such as
            // batchId becomes an array through accumulate.
            if (e.elements().isEmpty() && !e.getName().startsWith("metadata")) {
                json.accumulate(e.getName(), e.getText());
            }
        }
        if (full) {
            // element puts the parsed objects, so metadata appears as nested JSON and not as a
            // string.
            json.element("metadata", getMetaData(false));
            json.element("metadataSummary", getMetaData(true));
            for (Element item : child("suppl").elements("item")) {
                // accumulate makes suppl a single object for one item and an array for two or
                // more.
                json.accumulate("suppl", JSONObject.fromObject(item.getText()));
            }
        }
        return json;
    }

    /** An url kept relative to the image server gets the collection's image server url in front. */
    public static String fillSpsInUrl(String url, Collection collection) {
        // A null or empty url is answered as it is, and so is any url that starts with a scheme
        // followed by "://".
        if (url == null || url.isEmpty() || url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
            return url;
        }
        String base = collection.getSpsBaseUrl();
        if (base == null) {
            return url;
        }
        // A slash is added only when neither side has one. For example, base "img" with url "a/b"
        // gives "img/a/b", and base "img/" with url "a/b" gives "img/a/b".
        return base.endsWith("/") || url.startsWith("/") ? base + url : base + "/" + url;
    }

    /** The index fields of this media document in the given collection. */
    public Map<String, List<String>> toIndexFields(LunaCollectionId lcid) {
        Map<String, List<String>> f = new LinkedHashMap<>();
        // Entity type, collection, media id, batch ids and status are always put. In the
        // collection id, every '~' becomes '-'; for example, "a~b~c" becomes "a-b-c".
        f.put(SearchDAO.INTERNAL._TYPE.toString(), List.of(Template.entityType.Media.name()));
        f.put(SearchDAO.INTERNAL._COLLECTION.toString(), List.of(lcid.toString().replace('~', '-')));
        f.put(SearchDAO.INTERNAL._MEDIAID.toString(), List.of(getMediaId()));
        // The list is empty when the document has no batchId element.
        f.put(SearchDAO.INTERNAL._MEDIA_BATCHID.toString(), getBatchIds());
        // A missing or empty status is indexed as "0", under both status fields.
        String status = getStatus() == null || getStatus().isEmpty() ? "0" : getStatus();
        f.put(SearchDAO.INTERNAL._STATUS.toString(), List.of(status));
        f.put(SearchDAO.INTERNAL._MEDIA_STATUS.toString(), List.of(status));
        // Optional fields go through put, which leaves out null and empty values, so a field set
        // to null is absent from the index instead of being empty.
        put(f, SearchDAO.INTERNAL._MEDIA_CREATED_BY.toString(), getOwner());
        put(f, SearchDAO.INTERNAL._REFERENCE_MEDIAID.toString(), get("referenceMediaId"));
        put(f, INDEX_FIELD.FILENAME.toString(), getFileName());
        put(f, INDEX_FIELD.MEDIA_TYPE.toString(), get("mediaType"));
        put(f, INDEX_FIELD.IS_PUBLIC.toString(), get("isPublic"));
        // isReferenced defaults to "0" only when the element is missing. An element holding empty
        // text is left out by put.
        put(f, INDEX_FIELD.IS_REFERENCED.toString(), get("isReferenced") == null ? "0" : get("isReferenced"));
        put(f, INDEX_FIELD.TITLE.toString(), get("title"));
        put(f, INDEX_FIELD.DESCRIPTION.toString(), get("description"));
        put(f, INDEX_FIELD.COPYRIGHT.toString(), get("copyright"));
        for (int i = 0; i < URL_SIZES; i++) {
            put(f, "urlSize" + i, getUrlSize(i));
        }
        return f;
    }

    private static void put(Map<String, List<String>> fields, String name, String value) {
        if (value != null && !value.isEmpty()) {
            // Each field holds one value, and List.of makes that list unmodifiable.
            fields.put(name, List.of(value));
        }
    }

    /** Index fields holding whole values (ids, names, numbers), besides the internal "_" fields. */
    public static Set<String> keywordFields() {
        // The TreeSet sorts the names and drops duplicates.
        Set<String> names = new TreeSet<>();
        for (INDEX_FIELD f : INDEX_FIELD.values()) {
            names.add(f.toString());
        }
        // Removing the three text fields leaves fileName, mediaType, isPublic, isReferenced and
        // urlSize0 to urlSize2. The loop then adds urlSize0 to urlSize8, of which the first three
        // are already present.
        names.removeAll(TEXT_FIELDS);
        for (int i = 0; i < URL_SIZES; i++) {
            names.add("urlSize" + i);
        }
        return names;
    }
}
