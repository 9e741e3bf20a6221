/*
 * Maps templates, media, records and data files onto XML files under baseDir. Every id or name
 * passes through safe, so each path stays inside its folder. Reads refuse DOCTYPE declarations and
 * give null for a missing file. Writes go to a .tmp file first and are then moved over the target
 * atomically, so a reader sees either the old document or the new one, never half of one. Deletes
 * ignore whether a file existed.
 */
package com.selmevia.orion.editor.repository;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.support.CollectionTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Keeps the editor's XML documents in folders under a base folder:
 * templates/&lt;name&gt;.xml, and per collection &lt;cid&gt;/Media/&lt;mediaId&gt;.xml,
 * &lt;cid&gt;/Record/&lt;id&gt;.xml, &lt;cid&gt;/Independent/&lt;id&gt;.xml (authorities) and &lt;cid&gt;/files/ (data files).
 */
public class FileRepository {

    private static final String DEFAULT_TEMPLATE = "/templates/default-template.xml";

    private final File baseDir;

    public FileRepository(File baseDir) {
        this.baseDir = baseDir;
        // The base folder is created when the repository is built.
        baseDir.mkdirs();
    }

    /** Rejects names that could leave their folder. */
    static String safe(String name) {
        // Rejects null, empty, anything starting with "." (which covers "." and ".."), either kind
        // of slash, and NUL characters. For example, "a.xml" passes, while "../x" and ".x" throw.
        if (name == null || name.isEmpty() || name.startsWith(".") || name.contains("/") || name.contains("\\")
                || name.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Invalid name: " + name);
        }
        return name;
    }

    private File dir(LunaCollectionId lcid, String kind) {
        // The collection id's string form becomes the folder name, so it must pass safe as well.
        return new File(new File(baseDir, safe(lcid.toString())), kind);
    }

    private File templateFile(String name) {
        return new File(new File(baseDir, "templates"), safe(name) + ".xml");
    }

    private File mediaFile(LunaCollectionId lcid, String mediaId) {
        // Media live in a folder named after the enum constant, as do records of each type below.
        return new File(dir(lcid, Template.entityType.Media.name()), safe(mediaId) + ".xml");
    }

    private File recordFile(LunaCollectionId lcid, Template.entityType type, String id) {
        return new File(dir(lcid, type.name()), safe(id) + ".xml");
    }

    public File getFilesDir(LunaCollectionId lcid) {
        return dir(lcid, "files");
    }

    public static Document read(File file) throws DocumentException, SAXException {
        // A missing path, or one that is not a regular file, gives null instead of an exception.
        if (!file.isFile()) {
            return null;
        }
        SAXReader reader = new SAXReader();
        // Any document that declares a DOCTYPE fails to parse, so no DTD or external entity is
        // processed.
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return reader.read(file);
    }

    static Document read(InputStream in) throws DocumentException, SAXException {
        SAXReader reader = new SAXReader();
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return reader.read(in);
    }

    static void write(File file, Document doc) throws IOException {
        file.getParentFile().mkdirs();
        // The temporary file sits in the same folder so the move stays on one file system. A
        // leftover .tmp file from an earlier write is overwritten.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
            writer.write(doc);
            writer.flush();
        }
        // On a file system that cannot move atomically, this throws and the .tmp file is left
        // behind.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public Template getTemplate(String name) throws DocumentException, SAXException {
        Document doc = read(templateFile(name));
        // A missing template gives null.
        return doc == null ? null : new Template(name, doc);
    }

    public void writeTemplate(String name, Document doc) throws IOException {
        write(templateFile(name), doc);
    }

    public void deleteTemplate(String name) {
        // Whether the delete succeeded is not checked.
        templateFile(name).delete();
    }

    public List<String> listTemplateNames() {
        List<String> names = new ArrayList<>();
        // A missing templates folder makes list return null, which gives an empty list. Names are
        // sorted and lose their last 4 characters, so "book.xml" becomes "book".
        String[] files = new File(baseDir, "templates").list((d, n) -> n.endsWith(".xml"));
        if (files != null) {
            Arrays.sort(files);
            for (String f : files) {
                names.add(f.substring(0, f.length() - 4));
            }
        }
        return names;
    }

    /** Creates a template from the default template shipped with the editor. */
    public Template loadTemplate(String name, String description, String username) throws Exception {
        Document doc;
        // The default template is read from the classpath on every call, so each new template
        // starts from a fresh copy.
        try (InputStream in = FileRepository.class.getResourceAsStream(DEFAULT_TEMPLATE)) {
            doc = read(in);
        }
        CollectionTools.setTemplateDescription(doc, description);
        CollectionTools.setSchemaCreator(doc, username);
        // The created date uses local time with no time-zone part.
        CollectionTools.setSchemaCreatedDate(doc, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        // Writing under an existing name replaces that template.
        writeTemplate(name, doc);
        return new Template(name, doc);
    }

    /** The media document, or null. Media keep one version, so committed is not used to pick one. */
    public MediaVo getMedia(LunaCollectionId lcid, String mediaId, boolean committed) throws DocumentException, SAXException {
        // committed does not change which file is read.
        Document doc = read(mediaFile(lcid, mediaId));
        return doc == null ? null : new MediaVo(doc);
    }

    public void saveMedia(LunaCollectionId lcid, MediaVo media) throws IOException {
        // The file is named by the MediaVo's own media id.
        write(mediaFile(lcid, media.getMediaId()), media.getDocument());
    }

    public void deleteMedia(LunaCollectionId lcid, String mediaId) {
        mediaFile(lcid, mediaId).delete();
    }

    /**
     * A record or authority document; null when missing, or when entityName is given and the
     * record belongs to another entity. Records keep one version, so version is not used to pick one.
     */
    public Document getRecord(LunaCollectionId lcid, Template.entityType type, String entityName, String id,
            Integer version, boolean committed) throws DocumentException, SAXException {
        Document doc = read(recordFile(lcid, type, id));
        // When entityName is given, it must equal the root element's "entity" attribute. When it
        // is null, no check is made.
        if (doc == null || (entityName != null && !entityName.equals(doc.getRootElement().attributeValue("entity")))) {
            return null;
        }
        return doc;
    }

    public void saveRecord(LunaCollectionId lcid, Record record) throws IOException {
        // The record's own type and id decide its folder and file name.
        write(recordFile(lcid, record.getType(), record.getId()), record.getDocument());
    }

    public void deleteRecord(LunaCollectionId lcid, Template.entityType type, String id) {
        recordFile(lcid, type, id).delete();
    }

    /** The media fields every media document holds (index names). */
    public List<String> getMediaFields(LunaCollectionId lcid) {
        // Every collection gets the same list, as a fresh copy the caller may change; lcid is not
        // used.
        return new ArrayList<>(MediaVo.TEXT_FIELDS);
    }
}
