/*
 * Receives multipart uploads from an uploader client and either stores them under baseMediaDir or
 * hands them to the Editor for import: media files go into per-field directories, data and
 * authority files are staged in a temp directory and loaded, tab-separated mapping files become a
 * value-to-filename map for linking, and supplementary files go to the file store. It also serves
 * import logs, reports whether a log exists, and runs image analysis on a media item. Endpoints
 * that name a batch first call requireOwnedBatch, which throws when the session user does not own
 * that batch. Client-supplied names go through requireInside before any write. The setters must
 * run before any request, because setBaseMediaDir also derives logDir and setInscribe builds
 * controllerHelper.
 */
package com.selmevia.orion.editor.controllers;

import au.com.bytecode.opencsv.CSVReader;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.jaxb.ImageResFileList;
import com.selmevia.inscribe.domain.jaxb.StringMap;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.UploaderSecurityService;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.ImageAnalysis;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.domain.service.GoogleVisionService;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.jobs.ImportDataFileTask;
import com.selmevia.orion.editor.jobs.LogObject;
import com.selmevia.orion.editor.media.MediaImporter;
import com.selmevia.orion.editor.media.MediaServiceFacade;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.web.SessionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartFile;
import org.springframework.web.server.ResponseStatusException;

/**
 * Spring MVC controller whose route paths below are all relative to /uploaderfilereceiver.
 */
@Controller
@RequestMapping("/uploaderfilereceiver")
public class UploaderFileReceiveController {

    /**
     * Editor that supplies schemas, the file manager, data and authority loading, media lookup and
     * saving; it is assigned only through setInscribe.
     */
    protected Editor inscribe;
    /**
     * Stays null until setInscribe builds it from the editor, so every getUser call in this class
     * depends on that setter having run.
     */
    protected ControllerHelper controllerHelper = null;
    /**
     * Parses the XML carried in form fields: imageResFileList in fileExistCheck and options in
     * imageAnalysisHandler.
     */
    private Jaxb2Marshaller jaxb2Marshaller = null;
    private static final Logger logger = Logger.getLogger(UploaderFileReceiveController.class);
    /**
     * Platform path separator used to join directory names. The log paths in the two log endpoints
     * and in setBaseMediaDir use a literal "/" instead.
     */
    public static final String SEP = System.getProperty("file.separator");
    public static final String JSON = "application/json";
    public static final int BUF_SIZE = 4096;
    /**
     * Root of all storage paths built here. It is empty until setBaseMediaDir runs, so paths would
     * then start at the separator.
     */
    private String baseMediaDir = "";
    /**
     * Always equals baseMediaDir + "/Data/logs/" once the setter runs. The two log endpoints
     * rebuild the same path themselves, so a change to one must be made in both places.
     */
    private String logDir = "";

    private UploaderSecurityService uploaderSecurityService = null;
    /**
     * Used only by imageAnalysisHandler, through the local variable gvs.
     */
    private GoogleVisionService googleVisionService = null;
    private UserService userService = null;

    /**
     * verifies that the file specified in the request is already on the server
     *
     * @param request
     * @param response
     * @return number 1 in case file doesn't exist, 0 in case file exists
     */
    @RequestMapping(value = "/server/upload/verify/{collectionId}/{batchId}", method = RequestMethod.POST)
    @ResponseBody
    public Integer fileExistCheck(HttpServletRequest request,
                                  HttpServletResponse response, @PathVariable("batchId") Integer batchId,
                                  @PathVariable("collectionId") String collectionId) throws SQLException {
        // The ownership check runs before the form is read, so a request for a batch the user does
        // not own fails before any parsing. The returned batch is not needed here.
        requireOwnedBatch(request, collectionId, batchId);

        boolean exists = false;

        // The cast needs a multipart resolver to have wrapped the request; a plain request fails
        // here with ClassCastException.
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        Map<String, String[]> paramMap = multipartRequest.getParameterMap();
        // getParameterMap returns null for an absent field, so a request without imageResFileList
        // throws NullPointerException on the next line.
        String[] fileListValues = paramMap.get("imageResFileList");

        String fileList = fileListValues[0];

        // The field value is an XML document held as a string; wrapping it in a StreamSource lets
        // the JAXB marshaller read it.
        Source source = new StreamSource(new StringReader(fileList));
        ImageResFileList imageResFileList = null;

        // Unmarshalling errors are printed and swallowed, leaving imageResFileList null.
        try {
            imageResFileList = (ImageResFileList) jaxb2Marshaller.unmarshal(source);
        } catch (Exception e) {
            e.printStackTrace();
        }

        imageResFileList.getImageResFiles();

        if (exists) {
            return 0;
        } else {
            return 1;
        }

    }

    /**
     * Returns "1" or "0" as the response body, not an HTTP status, so the client must read the
     * text to learn the outcome.
     */
    @RequestMapping(value = "/server/file/upload/{batchId}", method = RequestMethod.POST)
    public @ResponseBody
    String processUpload(HttpServletRequest request, HttpServletResponse response,
                         @PathVariable("batchId") Integer batchId) throws SQLException {

        // A non-multipart request returns "0" straight away, before any parameter is read or
        // ownership is checked.
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);

        if (isMultipart) {

            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            MultiValueMap<String, MultipartFile> fileMap = multipartRequest.getMultiFileMap();

            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            // collectionId and batchId must be present, because index 0 of a null array throws.
            // bookName is optional and stays null when absent.
            String[] paramCollectionId = paramMap.get("collectionId");
            String[] paramBatchId = paramMap.get("batchId");
            String[] paramBookName = paramMap.get("bookName");

            String lunaCollectionId = paramCollectionId[0];
            String bId = paramBatchId[0];
            String bookName = null;
            if (paramBookName != null) {
                bookName = paramBookName[0];
            }

            if (Integer.toString(batchId) != bId) {
            }
            CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
            // Ownership is checked against the batchId from the path, not the form field. The
            // returned batch supplies the getLps().getLpsValue() segment of every target
            // directory.
            MediaBatch batch = requireOwnedBatch(request, lunaCollectionId, batchId);
            if (fileMap != null) {
                // Each form field name is used as a directory name under baseMediaDir. An
                // exception for any file ends the whole request with "0", and files written before
                // it stay on disk.
                Iterator<String> iter = fileMap.keySet().iterator();
                while (iter.hasNext()) {
                    try {
                        String dirName = iter.next();

                        List<MultipartFile> fileList = fileMap.get(dirName);
                        for (MultipartFile mpf : fileList) {
                            // print debug info
                            if (logger.isDebugEnabled()) {
                                printFileUploadDebug(mpf);
                            }

                            // Example: baseMediaDir "/media", field "Size4" and an LPS value "L1"
                            // give "/media/Size4/L1".
                            String dirPath = baseMediaDir + SEP + dirName + SEP + batch.getLps().getLpsValue();
                            // Only the field named exactly "BOOK" with a non-empty bookName gets a
                            // book subdirectory. For "p1.jp2" in book "B" the path becomes
                            // "/media/BOOK/L1/B/JP2K". The endsWith test is case-sensitive, so
                            // "p1.JP2" stays in "/media/BOOK/L1/B".
                            if (StringUtils.isNotEmpty(bookName) && "BOOK".equals(dirName)) {
                                dirPath = dirPath + SEP + bookName;
                                // now check the file extension and update the working
                                // dirPath with the additional dir for JP2Ks
                                if (mpf.getOriginalFilename().endsWith(".jp2")) {
                                    dirPath = dirPath + SEP + "JP2K";
                                }
                            }

                            // make the directories and store the file
                            requireInside(baseMediaDir + SEP, new File(dirPath));
                            // Directories are made only after the check above, so a rejected path
                            // never creates directories. The mkdirs result is ignored, and an
                            // existing directory is fine.
                            new File(dirPath).mkdirs();
                            // A second check keeps the file name inside dirPath. The canonical
                            // file returned is the one actually written.
                            File localFile = requireInside(dirPath, new File(dirPath + SEP + mpf.getOriginalFilename()));
                            // CommonsMultipartFile uploads larger than 1MB are copied by streaming
                            if (mpf instanceof CommonsMultipartFile) {
                                InputStream input = null;
                                OutputStream output = null;
                                // The threshold is 1,000,000 bytes, a decimal megabyte. Larger
                                // CommonsMultipartFile uploads are streamed in 1024-byte chunks,
                                // and smaller ones use transferTo.
                                if (mpf.getSize() > 1000000) {
                                    try {
                                        input = mpf.getInputStream();
                                        output = new FileOutputStream(localFile);
                                        byte[] buf = new byte[1024];
                                        int bytesRead;
                                        // read returns -1 at end of stream, which ends the loop;
                                        // each chunk writes only the bytes actually read.
                                        while ((bytesRead = input.read(buf)) > 0) {
                                            output.write(buf, 0, bytesRead);
                                        }
                                    } finally {
                                        // The nested finally closes the output stream even when
                                        // closing the input stream throws.
                                        try {
                                            if (input != null) {
                                                input.close();
                                            }
                                        } finally {
                                            if (output != null) {
                                                output.close();
                                            }
                                        }
                                    }
                                } else {
                                    mpf.transferTo(localFile);
                                }
                            } else {
                                // Any MultipartFile that is not a CommonsMultipartFile is always
                                // written with transferTo, whatever its size.
                                mpf.transferTo(localFile);
                            }
                        }
                    } catch (IOException iox) {
                        iox.printStackTrace();
                        return "0";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "0";
                    }
                }
            }
            // "1" is also returned when fileMap is null, meaning no files were stored.
            return "1";
        } else {
            return "0";
        }
    }

    /**
     * Streams the import log of a batch as an attachment. Example: collection "C1" and batch 7
     * give "C1_batch-7.log" under baseMediaDir/Data/logs/, the same "<collection>_batch-<id>"
     * prefix the import endpoints give LogObject.
     */
    @RequestMapping(value = "/file/upload/data/log/collectionId/{collectionId}/batchId/{batchId}", method = RequestMethod.GET, produces = {"application/octet-stream"})
    public ResponseEntity<byte[]> downloadDataImportLog(HttpServletRequest request, HttpServletResponse response, @PathVariable("batchId") Integer batchId, @PathVariable("collectionId") String collectionId)
            throws IOException, Exception {
        // The path's collectionId becomes part of the file name, so the ownership check must pass
        // before any file is opened.
        requireOwnedBatch(request, collectionId, batchId);
        HttpHeaders responseHeaders = new HttpHeaders();
        String logFileName = collectionId + "_batch-" + batchId + ".log";
        String logFilePath = baseMediaDir + "/Data/logs/" + logFileName;
        // The attachment disposition makes a browser save the body as a file named after the log.
        responseHeaders.add("Content-Disposition", "attachment; filename=" + logFileName);
        File file = new File(logFilePath);
        // For a missing file, File.length returns 0, so the response is 200 with an empty body
        // rather than an error.
        byte[] fileContent = new byte[(int) file.length()];

        if (file.exists()) {
            try (InputStream inputStream = new FileInputStream(file)) {
                inputStream.read(fileContent);
            }
        }
        return ResponseEntity.ok()
                .headers(responseHeaders)
                .body(fileContent);
    }

    /**
     * Reports through the HTTP status whether the batch's import log exists, using the same file
     * name rule as downloadDataImportLog.
     */
    @RequestMapping(value = "/file/upload/data/logs/existing/collectionId/{collectionId}/batchId/{batchId}", method = RequestMethod.GET)
    public ResponseEntity<String> checkDataImportLogExists(HttpServletRequest request, HttpServletResponse response, @PathVariable("batchId") Integer batchId, @PathVariable("collectionId") String collectionId)
            throws IOException, Exception {
        requireOwnedBatch(request, collectionId, batchId);
        HttpHeaders responseHeaders = new HttpHeaders();
        HttpStatus httpStatus = null;
        String logFileName = collectionId + "_batch-" + batchId + ".log";
        String logFilePath = baseMediaDir + "/Data/logs/" + logFileName;
        responseHeaders.setContentType(MediaType.TEXT_PLAIN);
        File file = new File(logFilePath);

        // 202 ACCEPTED means the log exists and 404 means it does not. The body reads "File not
        // found." in both cases, so callers must rely on the status.
        if (file.exists()) {
            httpStatus = HttpStatus.ACCEPTED;
        } else {
            httpStatus = HttpStatus.NOT_FOUND;
        }
        return new ResponseEntity("File not found.", responseHeaders, httpStatus);
    }


    /**
     * Imports data files into the collection's records. The body is the record count as text on
     * success, or "0".
     */
    @RequestMapping(value = "/file/data/upload/{batchId}", method = RequestMethod.POST)
    public @ResponseBody
    String processDataUpload(HttpServletRequest request, HttpServletResponse response, @PathVariable("batchId") long batchId)
            throws IOException, Exception {
        // The defaults stand for a request that is not multipart or has no files, which then
        // returns "0".
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        boolean isSuccess = false;
        int recordCount = 0;
        User user = null;

        if (isMultipart) {

            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            MultiValueMap<String, MultipartFile> fileMap = multipartRequest.getMultiFileMap();

            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            // collectionId, batchId and recordAutoEnabled must all be present, because index 0 of
            // a missing field throws NullPointerException.
            String[] collId = paramMap.get("collectionId");
            String[] bId = paramMap.get("batchId");
            String[] recordAutoEnabledValues = paramMap.get("recordAutoEnabled");

            // The collection's id is copied onto the ImportDataFileTask built for each file.
            Collection collection = CollectionService.getCollectionByLunaCollectionId(collId[0]);
            requireOwnedBatch(request, collId[0], batchId);

            // parseBoolean is true only for "true" in any letter case; "yes", "1" or an empty
            // value all give false.
            boolean bRecordAutoEnabled = Boolean.parseBoolean(recordAutoEnabledValues[0]);

            if (Long.toString(batchId) != bId[0]) {
            }
            if (fileMap != null) {

                // The schema is looked up once and shared by every file in the request.
                Schema schema = inscribe.getSchema(collId[0]);

                // For each file the steps are: store it in temp, copy it to the file store, then
                // load it if its extension is accepted.
                Iterator<String> iter = fileMap.keySet().iterator();
                while (iter.hasNext()) {
                    try {
                        String formKey = iter.next();

                        List<MultipartFile> fileList = fileMap.get(formKey);
                        for (MultipartFile mpf : fileList) {
                            // print debug info
                            if (logger.isDebugEnabled()) {
                                printFileUploadDebug(mpf);
                            }

                            // temporary directory for the media
                            String tempDirPath = baseMediaDir + SEP + "temp";
                            // make temp directory
                            new File(tempDirPath).mkdirs();
                            // make log directory
                            new File(logDir).mkdirs();

                            // create log file
                            LogObject logObj = new LogObject(logDir, collId[0] + "_batch-" + batchId, true);

                            // Keeps the uploaded name inside the temp directory; a rejected name
                            // throws IOException, caught below, and marks the request failed.
                            File f = requireInside(tempDirPath, new File(tempDirPath, mpf.getOriginalFilename()));
                            mpf.transferTo(f);

                            // move file to the file store
                            inscribe.getFileManager().saveFile(schema.getLunaCollectionId(), f);

                            ImportDataFileTask task = new ImportDataFileTask();
                            task.setLunaCollectionId(collection.getId());

                            // do synchronously during load
                            user = controllerHelper.getUser(request);
                            task.setUser(user);

                            if ((schema != null) && schema.getLunaCollectionId().isValidCollection())
                                task.setType(Template.entityType.Record);
                            else
                                task.setType(Template.entityType.Media);
                            task.setInscribe(inscribe);
                            task.setSchema(schema);
                            task.setFileName(mpf.getOriginalFilename());

                            // getExtension returns the text after the last dot, without the dot:
                            // "records.csv" gives "csv", and a name with no dot gives "". A file
                            // whose extension is refused is not loaded and stays in temp.
                            String ext = FilenameUtils.getExtension(mpf.getOriginalFilename());
                            if (inscribe.isValidDataFileExtension(ext)) {

                                try {

                                    // The loader gets the original file name rather than the temp
                                    // File. It always loads as Record, whatever type the task
                                    // above was given.
                                    recordCount = inscribe.loadBatchDataFile(schema, Template.entityType.Record, null, mpf.getOriginalFilename(), user, logObj, batchId, bRecordAutoEnabled);
                                    // recordCount is overwritten for each file, so with several
                                    // files the returned count is the last file's. Example: a
                                    // first file with 10 records sets isSuccess, a second with 0
                                    // leaves it set, and the response is "0".
                                    if (recordCount > 0)
                                        isSuccess = true;
                                    logObj.log("Processed records: " + recordCount);

                                } catch (Exception ex) {
                                    // Loader exceptions are only logged: they leave isSuccess as
                                    // it was, and the temp file is still deleted.
                                    logger.error("Error while processing  the import data file", ex);
                                }

                                // delete temp file
                                f.delete();
                            }
                        }

                    } catch (IOException iox) {
                        // Failures while storing or copying reset isSuccess to false even if an
                        // earlier file succeeded, and the loop moves on to the next form field.
                        iox.printStackTrace();
                        isSuccess = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        isSuccess = false;
                    }

                }
            }
        }

        // Success returns the last record count as text; a failed or non-multipart request returns
        // "0".
        if (isSuccess)
            return String.valueOf(recordCount);
        else
            return "0";
    }

    /**
     * Loads authority files with the same store-then-load flow as processDataUpload, using the
     * named authority instead of a record load.
     */
    @RequestMapping(value = "/file/authority/upload/{batchId}", method = RequestMethod.POST)
    public @ResponseBody
    String processAuthorityUpload(HttpServletRequest request, HttpServletResponse response, @PathVariable("batchId") long batchId) throws IOException, Exception {
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        boolean isSuccess = false;
        int recordCount = 0;
        User user = null;
        if (isMultipart) {

            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            MultiValueMap<String, MultipartFile> fileMap = multipartRequest.getMultiFileMap();

            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            String[] collId = paramMap.get("collectionId");
            String[] bId = paramMap.get("batchId");
            // authorityName is required; a missing field throws NullPointerException when index 0
            // is read on the next line.
            String[] authorityNameValues = paramMap.get("authorityName");
            String authorityName = authorityNameValues[0];
            CollectionService.getCollectionByLunaCollectionId(collId[0]);
            // Ownership uses the path batchId; the form's batchId field is read but not used.
            requireOwnedBatch(request, collId[0], batchId);
            if (fileMap != null) {

                Schema schema = inscribe.getSchema(collId[0]);

                Iterator<String> iter = fileMap.keySet().iterator();
                while (iter.hasNext()) {
                    try {
                        String formKey = iter.next();

                        List<MultipartFile> fileList = fileMap.get(formKey);
                        for (MultipartFile mpf : fileList) {
                            // temporary directory for the media
                            String tempDirPath = baseMediaDir + SEP + "temp";
                            // make temp directory
                            new File(tempDirPath).mkdirs();
                            // make log directory
                            new File(logDir).mkdirs();

                            // create log file
                            LogObject logObj = new LogObject(logDir, collId[0] + "_batch-" + batchId, true);

                            // Rejects names that resolve outside temp; the IOException is caught
                            // below and sets isSuccess to false.
                            File f = requireInside(tempDirPath, new File(tempDirPath, mpf.getOriginalFilename()));
                            mpf.transferTo(f);

                            // move file to the file store
                            inscribe.getFileManager().saveFile(schema.getLunaCollectionId(), f);

                            // do synchronously during load
                            user = controllerHelper.getUser(request);

                            // Only files whose extension passes isValidDataFileExtension are
                            // loaded and removed from temp.
                            String ext = FilenameUtils.getExtension(mpf.getOriginalFilename());
                            if (inscribe.isValidDataFileExtension(ext)) {

                                try {

                                    // The count is overwritten per file, just as in
                                    // processDataUpload, so the last loaded file decides the
                                    // returned number.
                                    recordCount = inscribe.loadAuthorityFile(schema, authorityName, mpf.getOriginalFilename(), user, logObj, batchId);
                                    if (recordCount > 0)
                                        isSuccess = true;
                                    logObj.log("Processed records: " + recordCount);

                                } catch (Exception ex) {
                                    logger.error("Error while processing  the import data file", ex);
                                }

                                // delete temp file
                                f.delete();
                            }
                        }

                    } catch (IOException iox) {
                        // A storage failure for any field clears success for the whole request.
                        iox.printStackTrace();
                        isSuccess = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        isSuccess = false;
                    }

                }
            }
        }

        if (isSuccess)
            return String.valueOf(recordCount);
        else
            return "0";
    }


    /**
     * Reads tab-separated mapping files of filename/value rows and asks the editor to link media
     * by those values. The result is reported through the status and the LunaStatus header, not
     * the body.
     */
    @SuppressWarnings({"rawtypes"}) @RequestMapping(value = "/file/upload/mappings", method = RequestMethod.POST)
    public ResponseEntity<String> processMappingFileUpload(HttpServletRequest request, HttpServletResponse response)
            throws IOException, Exception {
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        User user = null;
        HttpHeaders responseHeaders = new HttpHeaders();

        CSVReader reader = null;
        // The map is shared by every file in the request: lowercased value to the list of
        // filenames in row order. Each applyLinkingByMappingFile call gets the rows of the current
        // file plus all earlier ones.
        LinkedHashMap<String, List> suppliedValueToMediaMappings = new LinkedHashMap<>();
        int linkOption = 0;

        if (isMultipart) {

            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            MultiValueMap<String, MultipartFile> fileMap = multipartRequest.getMultiFileMap();

            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            // collectionId, autoLinkOption, autoLinkField and batchId are all required; a missing
            // one throws before ownership is checked.
            String[] paramCollectionId = paramMap.get("collectionId");
            String[] paramAutoLinkOption = paramMap.get("autoLinkOption");
            String[] paramAutoLinkField = paramMap.get("autoLinkField");
            String[] paramBatchId = paramMap.get("batchId");

            String lunaCollectionId = paramCollectionId[0];
            String autoLinkOption = paramAutoLinkOption[0];
            String autoLinkField = paramAutoLinkField[0];
            String batchId = paramBatchId[0];

            // A non-numeric batchId throws NumberFormatException out of the handler, before the
            // ownership check or any file is read.
            Long parsedBatchId = Long.parseLong(batchId);
            requireOwnedBatch(request, lunaCollectionId, parsedBatchId);

            // Normalises the id text, so "007" becomes "7", and the log name and linking call use
            // that form.
            batchId = Long.toString(parsedBatchId);

            if (fileMap != null) {

                Iterator<String> iter = fileMap.keySet().iterator();
                while (iter.hasNext()) {
                    try {

                        String formKey = iter.next();

                        List<MultipartFile> fileList = fileMap.get(formKey);
                        for (MultipartFile mpf : fileList) {
                            // temporary directory for the files
                            String tempDirPath = baseMediaDir + SEP + "temp";

                            // make temp directory
                            new File(tempDirPath).mkdirs();
                            new File(logDir).mkdirs();
                            // Log entries for this request go to the "<collection>_batch-<id>" log
                            // that the log endpoints serve.
                            LogObject logObj = new LogObject(logDir, lunaCollectionId + "_batch-" + batchId, true);

                            // Keeps the uploaded name inside temp; the IOException is caught by
                            // the handler's catch and answered with 420.
                            File f = requireInside(tempDirPath, new File(tempDirPath, mpf.getOriginalFilename()));
                            mpf.transferTo(f);
                            // The extension is checked after the file is written to temp. A
                            // rejected file is deleted from temp and ends the whole request with
                            // status 420 and a LunaStatus header.
                            if (!FilenameUtils.isExtension(f.getName(), new String[]{"TXT", "txt"})) {
                                f.delete();
                                logObj.log("Invalid File Extension! (" + f.getName() + ")");
                                responseHeaders.set("LunaStatus", "Invalid File Extension!");
                                return new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
                            }
                            // Reads the file as tab-separated values with the opencsv reader, so
                            // quoted fields follow that library's quoting rules.
                            reader = new CSVReader(new FileReader(f.getAbsolutePath()), '\t');

                            // The reader is closed and the temp file deleted even when reading fails.
                            List<String[]> mappings;
                            try {
                                mappings = reader.readAll();
                            } finally {
                                reader.close();
                                if (f.exists()) {
                                    boolean isDeleted = f.delete();
                                    if (!isDeleted) {
                                        logger.error("File: " + f.getAbsolutePath() + " could not be deleted");
                                    }

                                }
                            }
                            // Rows with fewer than two columns, or a blank first or second column,
                            // are skipped; columns after the second are ignored.
                            for (String[] mapping : mappings) {
                                if ((mapping == null) || (mapping.length < 2) || StringUtils.isBlank(mapping[0]) || StringUtils.isBlank(mapping[1])) {
                                    continue;
                                }
                                String filename = mapping[0];
                                // Only the value is lowercased, so matching by value ignores case
                                // while filenames keep their case. Example: "a.jpg\tFoo" and
                                // "b.jpg\tfoo" give {"foo": ["a.jpg", "b.jpg"]}.
                                String value = mapping[1].toLowerCase();
                                List mediaList;
                                if (suppliedValueToMediaMappings.containsKey(value)) {
                                    mediaList = suppliedValueToMediaMappings.get(value);
                                } else {
                                    mediaList = new ArrayList<>();
                                }
                                mediaList.add(filename);
                                // The put is needed for a new list; for an existing key it stores
                                // the same list again.
                                suppliedValueToMediaMappings.put(value, mediaList);
                            }

                            // The user comes from SessionManager here rather than
                            // controllerHelper, and stays null when the authenticated entity is
                            // not a User.
                            Authenticable authObj = SessionManager.getAuthenticatedEntity(request);
                            if (authObj instanceof User) {
                                user = (User) authObj;
                            }

                            // A non-numeric autoLinkOption throws, which the catch below answers
                            // with 420 and "Error in applying links!".
                            linkOption = Integer.parseInt(autoLinkOption);

                            // Linking runs once per uploaded file, using the normalised batch id.
                            inscribe.applyLinkingByMappingFile(linkOption, autoLinkField, lunaCollectionId,
                                    Long.toString(parsedBatchId), user, suppliedValueToMediaMappings);
                        }

                    } catch (Exception e) {
                        // Any failure in any file ends the request at once; mappings already
                        // applied for earlier files are not undone.
                        e.printStackTrace();
                        responseHeaders.set("LunaStatus", "Error in applying links!");
                        return new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
                    }
                }
            }
        }
        // 201 CREATED is also returned when the request is not multipart or has no files.
        responseHeaders.set("LunaStatus", "created");
        return new ResponseEntity<String>("", responseHeaders, HttpStatus.CREATED);
    }


    /**
     * Runs image analysis for a single media item and stores the result in the item's media XML.
     */
    @SuppressWarnings({"rawtypes"}) @RequestMapping(value = "/imageAnalysis", method = RequestMethod.POST)
    public ResponseEntity<String> imageAnalysisHandler(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        HttpHeaders responseHeaders = new HttpHeaders();
        if (isMultipart) {
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            Map<String, String[]> paramMap = multipartRequest.getParameterMap();

            Set<String> options = null;
            // collectionId, batchId, mediaId and options are all required; a missing one throws
            // NullPointerException.
            String[] paramCollectionId = paramMap.get("collectionId");
            String[] paramBatchId = paramMap.get("batchId");
            String[] paramMediaId = paramMap.get("mediaId");
            String[] paramOptions = paramMap.get("options");
            String lunaCollectionId = paramCollectionId[0];
            String mediaId = paramMediaId[0];
            String batchId = paramBatchId[0];
            Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
            // Ownership of the batch is checked first, and the returned batch is then used to
            // check media membership and to find local files.
            MediaBatch batch = requireOwnedBatch(request, lunaCollectionId, Long.parseLong(batchId));
            // Passes at once when the batch lists the media id; otherwise it falls back to
            // requireOwnedMedia.
            requireMediaInBatch(request, collection, batch, mediaId);
            // options holds a StringMap XML document. Only the keys of its field map are used, and
            // the values are ignored.
            Source source = new StreamSource(new StringReader(paramOptions[0]));
            try {
                StringMap sm = (StringMap) jaxb2Marshaller.unmarshal(source);
                options = sm.getFieldMap().keySet();
            } catch (Exception e) {
                e.printStackTrace();
                responseHeaders.set("LunaStatus", "Invalid options!");
                // Unparseable options end the request with 420 and "Invalid options!".
                return new ResponseEntity<>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
            }

            // Searches size directories from Size4 down to Size1 for a local copy. A missing copy
            // is only logged, and the result is not used further.
            File imageFile = getLocalFile(new LunaCollectionId(lunaCollectionId), mediaId, 4, batch);
            if (imageFile == null) {
                logger.error("Unable to locate local file for media: " + mediaId);
            }

            // Option names map case-insensitively to the integer codes that requestAnalysis
            // accepts, and unknown names are dropped. Example: {"label_detection", "FOO"} gives
            // [1].
            List<Integer> features = new ArrayList<>();
            for (String option : options) {
                if (option.equalsIgnoreCase("LABEL_DETECTION"))
                    features.add(1);
                if (option.equalsIgnoreCase("LANDMARK_DETECTION"))
                    features.add(3);
                if (option.equalsIgnoreCase("TEXT_DETECTION"))
                    features.add(2);
                if (option.equalsIgnoreCase("DOCUMENT_TEXT_DETECTION"))
                    features.add(8);

            }

            // A failed user lookup is printed and user stays null; that null is then passed to
            // findMedia and saveMedia.
            User user = null;
            try {
                user = controllerHelper.getUser(request);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // The query matches the internal media-id field to mediaId, so at most the items with
            // that id are returned along with the four requested fields.
            String query = SearchDAO.INTERNAL._MEDIAID.toString() + ":" + mediaId;
            List<String> fields = new ArrayList<>();
            fields.add(SearchDAO.INTERNAL._MEDIA_BATCHID.toString());
            fields.add(MediaVo.INDEX_FIELD.TITLE.toString());
            fields.add(MediaVo.INDEX_FIELD.DESCRIPTION.toString());
            fields.add(MediaVo.INDEX_FIELD.COPYRIGHT.toString());

            InscribeMediaSearchResult mediaSearchResult = inscribe.findMedia(new LunaCollectionId(lunaCollectionId),
                    query, fields, null, null, 0, -1, user);

            logger.debug("mediaSearchResult #: " + mediaSearchResult.getTotalResults());

            // Uses the vision service injected through setGoogleVisionService.
            GoogleVisionService gvs = googleVisionService;
            MediaVo mediaXml = inscribe.getMediaXml(new LunaCollectionId(lunaCollectionId), mediaId, true);

            // Analysis runs only with at least one recognised feature and at least one search hit;
            // only the first hit is used.
            if ((features.size() > 0) && (mediaSearchResult != null) && (mediaSearchResult.getMediaList().size() > 0)) {
                ImageAnalysis ia = null;

                // try image analysis by url
                try {
                    // Exceptions from the first attempt are printed and leave ia null, which
                    // triggers the second attempt below. Exceptions from the second attempt
                    // propagate out of the handler.
                    ia = gvs.requestAnalysis(mediaSearchResult.getMediaList().get(0), features);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (ia == null) {
                    logger.debug("Image Analysis failed using url");
                    // try analyzing by sending the media file
                    ia = gvs.requestAnalysis(mediaSearchResult.getMediaList().get(0),
                            new LunaCollectionId(lunaCollectionId), mediaXml, features);
                }

                // The analysis is added to the media XML and saved. A save failure is only logged,
                // and the response is still 201.
                if (ia != null) {
                    mediaXml.addImageAnalysis(ia);
                    try {
                        inscribe.saveMedia(collection.getId(), mediaXml, user, "Image Analysis added thru uploader",
                                true);
                    } catch (Exception e) {
                        logger.error("MediaVo Xml could not be saved in repository-" + e.toString());
                    }
                } else {
                    logger.debug("Image Analysis failed using url and by sending media file");
                }
            }
        }

        // 201 CREATED is returned on every path that does not throw, including a non-multipart
        // request and analysis that was skipped.
        responseHeaders.set("LunaStatus", "created");
        return new ResponseEntity<>("", responseHeaders, HttpStatus.CREATED);
    }

    /**
     * Attaches uploaded files as supplements to an existing media item, importing them into that
     * item's batch or into a default batch.
     */
    @RequestMapping(value = "/server/suppl/upload/{srcMediaId}", method = RequestMethod.POST)
    public ResponseEntity<String> processSupplUpload(HttpServletRequest request,
                                                     HttpServletResponse response, @PathVariable("srcMediaId") String srcMediaId) {
        // The user is resolved before the multipart check and is reused for the default batch, the
        // ownership check and the import.
        User user = this.controllerHelper.getUser(request);

        Iterator<String> fileNames = null;
        List<File> supplFiles = null;
        MultipartFile uploadedFile = null;
        MediaVo srcMedia = null;
        File f = null;
        // -1 marks the batch as not yet known; any value below 1 sends the code to the default
        // batch.
        long batchId = -1;

        HttpHeaders responseHeaders = new HttpHeaders();
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        // A non-multipart request is answered with 420 and "Invalid Request" before any parameter
        // is read.
        if (!isMultipart) {
            responseHeaders.set("LunaStatus", "Invalid Request");
            return new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
        }

        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        Map<String, String[]> paramMap = multipartRequest.getParameterMap();
        // collectionId is required; a missing field throws NullPointerException here, outside the
        // try block.
        String lunaCollectionId = paramMap.get("collectionId")[0];

        Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);

        try {
            srcMedia = this.inscribe.getMediaXml(collection.getId(), srcMediaId, true);
            // A blank or non-numeric batch id on the source media leaves batchId at -1. Example:
            // "12" gives 12, while "abc" gives -1.
            if (srcMedia != null && srcMedia.getBatchId() != null && !srcMedia.getBatchId().trim().isEmpty()) {
                try {
                    batchId = Long.parseLong(srcMedia.getBatchId());
                } catch (NumberFormatException nfe) {
                    batchId = -1;
                }
            }

            // if the source media is not linked to any batch, then assign it to a default batch.
            if (batchId < 1) {
                try {
                    // A failed default-batch lookup is only logged; batchId stays below 1 and the
                    // ownership check below decides the outcome.
                    batchId = new MediaImporter(this.inscribe).getDefaultBatchId(collection, user);
                } catch (Exception e) {
                    logger.error("Error in getting default batch ID", e);
                }
            }

            // Ownership is checked against the resolved batch, so a default batch must also belong
            // to the user.
            requireOwnedBatch(request, lunaCollectionId, batchId);

            if (request instanceof MultipartHttpServletRequest) {
                multipartRequest = (MultipartHttpServletRequest) request;
                fileNames = multipartRequest.getFileNames();
            }
            if (fileNames != null) {
                supplFiles = new ArrayList<File>();
                while (fileNames.hasNext()) {
                    // getFile returns only one file per field name, so at most one file per field
                    // is taken.
                    uploadedFile = multipartRequest.getFile(fileNames.next());
                    if (uploadedFile != null) {
                        // temporary directory for the media
                        String tempDirPath = baseMediaDir + SEP + "temp";
                        new File(tempDirPath).mkdirs();

                        // Each file is written to temp and saved to the file store. f is then
                        // replaced by its file-store path, so supplFiles holds file-store paths,
                        // not temp paths.
                        f = requireInside(tempDirPath, new File(tempDirPath, uploadedFile.getOriginalFilename()));
                        uploadedFile.transferTo(f);
                        this.inscribe.getFileManager().saveFile(collection.getId(), f);
                        f = new File(this.inscribe.getFileManager().getFullPath(collection.getId(), f.getName(), null));
                        supplFiles.add(f);
                    }
                }
            }

        } catch (ResponseStatusException e) {
            // Ownership failures are rethrown so they reach the caller. Without this, the generic
            // catch below would answer them with 420 instead of 403.
            throw e;
        } catch (Exception e) {
            // Any other receive failure, including a rejected file name, ends the request with 420
            // before any import.
            logger.error("Error in receiving files in processSupplUpload()", e);
            responseHeaders.set("LunaStatus", "Error in receiving files!");
            return new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
        }
        // Import runs only when at least one file was stored. A receive error ends the request
        // with 420 before any import.
        if ((supplFiles != null) && !supplFiles.isEmpty()) {
            MediaImporter mediaImporter = new MediaImporter(this.inscribe);
            try {

                // Supplements are imported into the resolved batch, with srcMedia as the source
                // item.
                mediaImporter.importSupplMedia(batchId, srcMedia, supplFiles, collection, user,
                        "Supplement import thru Uploader");
            } catch (Exception e) {
                logger.error("Error in importing suppl media", e);
                responseHeaders.set("LunaStatus", "Error in importing files!");
                // Import failures are answered with 420 and "Error in importing files!"; files
                // already copied to the file store stay there.
                return new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
            }
        }
        responseHeaders.set("LunaStatus", "created");
        return new ResponseEntity<String>("", responseHeaders, HttpStatus.CREATED);
    }

    /**
     * Canonicalises both paths, which resolves "." and ".." and follows symbolic links.
     * Path.startsWith compares whole name elements, so "/m/temp2/x" is not inside "/m/temp".
     * Example: base "/m/temp" and name "../Size4/a.jpg" resolve to "/m/Size4/a.jpg", which throws
     * IOException.
     */
    private static File requireInside(String baseDir, File target) throws IOException {
        File resolved = target.getCanonicalFile();
        if (!resolved.toPath().startsWith(new File(baseDir).getCanonicalFile().toPath())) {
            throw new IOException("Invalid file path: " + target.getPath());
        }
        return resolved;
    }

    /**
     * Looks for "<base name of the size-i URL>.jpg" in baseMediaDir/Size<i>/<LPS value>, trying
     * sizes from size down to 1. For size 4 the order is Size4, Size3, Size2, Size1. Returns null
     * when none exists, or at once when size is below 1.
     */
    private File getLocalFile(LunaCollectionId cid, String mediaId, int size, MediaBatch batch) throws Exception {
        MediaVo mediaXml = inscribe.getMediaXml(cid, mediaId, true);
        String dirPath = null;

        // look for the file from the requested size down to the smallest
        for (int i = size; i > 0; i--) {
            String url = mediaXml.getUrlSize(i);
            // check the size directory of the batch
            dirPath = baseMediaDir + SEP + "Size" + i + SEP + batch.getLps().getLpsValue();
            File localFile = new File(dirPath + SEP + FilenameUtils.getBaseName(url) + ".jpg");
            if (localFile.exists()) {
                return localFile;
            }

        }

        return null;
    }

    /**
     * Resolves the batch and requires that the session user owns it.
     */
    private MediaBatch requireOwnedBatch(HttpServletRequest request, String collectionId, long batchId)
            throws SQLException {
        // Passes null to requireTicketUserId when there is no session user, and leaves that case
        // to UploaderBatchVisibility.
        User user = controllerHelper.getUser(request);
        Long userId = UploaderBatchVisibility.requireTicketUserId(user == null ? null : Long.valueOf(user.getId()));
        // An unknown collection passes a null batch to UploaderBatchVisibility.requireOwnedBatch
        // instead of running a batch lookup.
        Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
        MediaBatchService mediaBatchService = new MediaBatchService();
        return UploaderBatchVisibility.requireOwnedBatch(
                collection == null ? null : mediaBatchService.getMediaBatchByBatchId(batchId, collection), userId);
    }

    /**
     * Requires that the session user owns a batch of the media document; media that exists only
     * as a media row is permitted.
     */
    private void requireOwnedMedia(HttpServletRequest request, Collection collection, String mediaId) {
        // Resolves the user id before any lookup, so the user check applies even to media that
        // does not exist.
        User user = this.controllerHelper.getUser(request);
        Long userId = UploaderBatchVisibility.requireTicketUserId(user == null ? null : Long.valueOf(user.getId()));
        // A null collection is forbidden outright, because both lookups below need its id.
        if (collection == null) {
            throw UploaderBatchVisibility.forbidItem();
        }
        MediaVo doc;
        try {
            // The first lookup passes true and the fallback passes false. Exceptions in either are
            // treated as no document found.
            doc = this.inscribe.getRepository().getMedia(collection.getId(), mediaId, true);
            if (doc == null) {
                doc = this.inscribe.getRepository().getMedia(collection.getId(), mediaId, false);
            }
        } catch (Exception e) {
            doc = null;
        }
        // Without a document, mediaId must parse as a long and exist as a media row. A null id, a
        // non-numeric id such as "x1", or a missing row is forbidden.
        if (doc == null) {
            if (mediaId == null) {
                throw UploaderBatchVisibility.forbidItem();
            }
            long id;
            try {
                id = Long.parseLong(mediaId.trim());
            } catch (NumberFormatException nfe) {
                throw UploaderBatchVisibility.forbidItem();
            }
            Media media;
            try {
                media = MediaServiceFacade.getInstance().getMediaById(collection.getId(), id);
            } catch (Exception e) {
                media = null;
            }
            if (media != null) {
                // No index row; permit media that exists as a media row.
                return;
            }
            throw UploaderBatchVisibility.forbidItem();
        }
        // Ownership is judged from the batch ids recorded in the media document. Batch lookups
        // that throw become null and are left to requireOwnedOrLegacy.
        MediaBatchService service = new MediaBatchService();
        UploaderBatchVisibility.requireOwnedOrLegacy(true, UploaderBatchVisibility.batchIdsOf(doc.getDocument()),
                id -> {
                    try {
                        return service.getMediaBatchByBatchId(id, collection);
                    } catch (Exception e) {
                        return null;
                    }
                },
                userId);
    }

    /**
     * When the batch is known, membership is the binding ownership proof (no secondary id lookups).
     * Otherwise fail-closed through {@link #requireOwnedMedia}.
     */
    private void requireMediaInBatch(HttpServletRequest request, Collection collection,
                                     MediaBatch checkedBatch, String mediaId) {
        // Null and non-numeric ids are forbidden. Surrounding spaces are trimmed, so " 12 " is
        // read as 12.
        if (mediaId == null) {
            throw UploaderBatchVisibility.forbidItem();
        }
        long id;
        try {
            id = Long.parseLong(mediaId.trim());
        } catch (NumberFormatException nfe) {
            throw UploaderBatchVisibility.forbidItem();
        }
        // Membership in the batch that was already checked for ownership settles the question
        // without loading the media document.
        if (UploaderBatchVisibility.batchHasMedia(checkedBatch, id)) {
            return;
        }
        requireOwnedMedia(request, collection, mediaId);
    }

    /**
     * @param baseMediaDir the baseMediaDir to set
     */
    @Value("${uploaderFileReceive.baseMediaDir}")
    public void setBaseMediaDir(String baseMediaDir) {
        // Example: "/data/media" gives logDir "/data/media/Data/logs/".
        this.baseMediaDir = baseMediaDir;
        this.logDir = this.baseMediaDir + "/Data/logs/";

    }

    /**
     * @param jaxb2Marshaller the jaxb2Marshaller to set
     */
    @Autowired
    public void setJaxb2Marshaller(@Qualifier("jaxb2Marshaller") Jaxb2Marshaller jaxb2Marshaller) {
        // Expects the bean named jaxb2Marshaller, which must be able to unmarshal ImageResFileList
        // and StringMap.
        this.jaxb2Marshaller = jaxb2Marshaller;
    }

    /**
     * @param editor the editor to set
     */
    @Autowired
    public void setInscribe(Editor editor) {
        // Each time an editor is set, controllerHelper is rebuilt on it, so the two always refer
        // to the same editor.
        this.inscribe = editor;
        this.controllerHelper = new ControllerHelper(inscribe);
    }

    /**
     * @param uploaderSecurityService the uploaderSecurityService to set
     */
    @Autowired
    public void setUploaderSecurityService(UploaderSecurityService uploaderSecurityService) {
        this.uploaderSecurityService = uploaderSecurityService;
    }

    /**
     * @param googleVisionService the googleVisionService to set
     */
    @Autowired
    public void setGoogleVisionService(GoogleVisionService googleVisionService) {
        // This service makes the analysis calls in imageAnalysisHandler.
        this.googleVisionService = googleVisionService;
    }

    /**
     * @param userService the userService to set
     */
    @Autowired
    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /**
     * Called only when debug logging is enabled. Only CommonsMultipartFile uploads are logged, and
     * disk size and location are filled in only when the item is a DiskFileItem; otherwise they
     * keep their defaults of 0 and "".
     */
    private void printFileUploadDebug(MultipartFile mpf) {

        if (mpf instanceof CommonsMultipartFile) {

            CommonsMultipartFile cmpf = (CommonsMultipartFile) mpf;
            FileItem fi = cmpf.getFileItem();
            boolean isDiskFile = false, isDiskFileExists = false;
            long diskFileSize = 0;
            String diskStoreLocation = "";
            if (fi instanceof DiskFileItem) {

                isDiskFile = true;
                DiskFileItem dfi = (DiskFileItem) fi;
                diskFileSize = dfi.getSize();
                isDiskFileExists = dfi.getStoreLocation().exists();
                diskStoreLocation = dfi.getStoreLocation().getAbsolutePath();
            }
            logger.debug("File name: " + fi.getName() + " File size: " + cmpf.getSize() + " Disk File size: " + diskFileSize + " isInMemory? "
                    + fi.isInMemory() + " DiskFileItem? " + isDiskFile + " DiskFileExists? " + isDiskFileExists + " DiskStoreLocation: " + diskStoreLocation);

        }
    }

}
