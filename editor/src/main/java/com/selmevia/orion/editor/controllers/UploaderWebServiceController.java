/*
 * Serves the uploader client's HTTP API under /uploaderwebservice. It creates, lists, updates and
 * deletes media batches and their elements, saves uploaded media into the editor repository, links
 * records to media, reads and writes metadata, and issues private keys to authenticated service
 * users. Most handlers read multipart form fields, resolve the collection from its id string, and
 * run one of the private require* ownership checks before any read or write; those checks decide
 * through UploaderBatchVisibility. The injected Editor, the ControllerHelper built from it,
 * mediaBatchService and jaxb2Marshaller are shared by every request on this one controller
 * instance.
 */
package com.selmevia.orion.editor.controllers;

import com.google.gson.JsonObject;
import com.talrabex.insight.server.ImageFile;
import com.selmevia.inscribe.dao.CcMediaBatchDao;
import com.selmevia.inscribe.domain.BatchRestrictionOptions;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.MediaBatchElementConstants;
import com.selmevia.inscribe.domain.Sps;
import com.selmevia.inscribe.domain.jaxb.CollectionList;
import com.selmevia.inscribe.domain.jaxb.FileImportStatusList;
import com.selmevia.inscribe.domain.jaxb.ImageResFileList;
import com.selmevia.inscribe.domain.jaxb.MediaBatchList;
import com.selmevia.inscribe.domain.jaxb.StringMap;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.inscribe.service.UploaderSecurityService;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.ImageAnalysis;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaRecord;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.batch.BatchRestrictionTrigger;
import com.selmevia.orion.editor.domain.jaxb.BatchSupplMediaList;
import com.selmevia.orion.editor.domain.jaxb.InscribeMediaList;
import com.selmevia.orion.editor.domain.jaxb.InscribeMediaRecordList;
import com.selmevia.orion.editor.domain.jaxb.SupplMediaList;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.media.MediaServiceFacade;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.EditorDocuments;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;
import com.selmevia.orion.editor.web.SessionManager;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.mgt.LunaWebSecurityManager;
import com.selmevia.security.permission.PermissionManager;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.dom4j.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Controller
@RequestMapping("/uploaderwebservice")
public class UploaderWebServiceController {
	/**
	 * Repository and media facade behind almost every handler. It is set only through setInscribe,
	 * which also rebuilds controllerHelper from the same editor.
	 */
	protected Editor inscribe;

	/**
	 * Resolves the User of a request. It stays null until setInscribe runs, so no handler works
	 * before injection.
	 */
	protected ControllerHelper controllerHelper = null;

	/**
	 * Shared batch service used for loads, updates and ownership lookups. It is created in
	 * initialize when nothing has set it before.
	 */
	protected MediaBatchService mediaBatchService;

	/**
	 * Spring injects this field before the PostConstruct method runs, which is what lets
	 * initialize register it as a listener.
	 */
	@Autowired
	protected BatchRestrictionTrigger batchRestrictionTrigger;

	private static final Logger logger = Logger.getLogger(UploaderWebServiceController.class);

	/**
	 * Unmarshals the XML documents posted in form fields: batch elements, batches, image file
	 * lists, string maps and restriction options. Each result is cast to the type the handler
	 * expects, so a document of another type throws at the cast.
	 */
	private Jaxb2Marshaller jaxb2Marshaller = null;

	private UserService userService = null;

	/**
	 * Platform file separator, read once from the system property.
	 */
	public static final String SEP = System.getProperty("file.separator");

	/**
	 * Decrypts key requests and generates keys for getPrivateKey; injected through its setter.
	 */
	private UploaderSecurityService uploaderSecurityService = null;

	/**
	 * Runs once after injection. The service is created only when the field is still null, and the
	 * trigger is registered only on a service created here.
	 */
	@PostConstruct
	public void initialize() {
		if (mediaBatchService == null) {
			mediaBatchService = new MediaBatchService();
			if (batchRestrictionTrigger != null) {
				mediaBatchService.addBatchChangeListener(batchRestrictionTrigger);
			}
		}
	}

	/**
	 * Asks the service to repeat its batch change notifications. This depends on initialize having
	 * run, because mediaBatchService is null before that.
	 */
	public void postInitialize() {
		mediaBatchService.reNotifyBatchChangesOnStartup();
	}

	/**
	 * Returns one owned batch, passed through the sanitizer; for non-book batches only top-level
	 * elements remain (see getMediaBatchById). The private helper repeats the ownership check, so
	 * the batch is checked twice per call.
	 */
	@RequestMapping(value = "/getMediaBatchById", method = RequestMethod.GET)
	@ResponseBody
	public MediaBatch getMediaBatchByIdHandler(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId,
			@RequestParam(value = "mediaBatchId", required = true, defaultValue = "") String mediaBatchId)
			throws Exception {
		Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
		requireOwnedBatch(request, mediaBatchId, collection);
		// Rewrites the id in canonical decimal form, e.g. "0042" becomes "42", so every later
		// lookup and query uses one spelling. A non-numeric id that got past the ownership check
		// fails this parse with NumberFormatException.
		mediaBatchId = Long.toString(Long.parseLong(mediaBatchId));

		MediaBatch mediaBatch = getMediaBatchById(request, mediaBatchId, collectionId);
		return UploaderResponseSanitizer.withoutServerPaths(mediaBatch);
	}

	/**
	 * Counts the media in a batch by faceting a search on the media id field and reading that
	 * facet's entry. Every missing piece and every exception yields the string "0", so an empty
	 * batch and a failed search give the same answer.
	 */
	@RequestMapping(value = "/getMediaResultCountByBatchId", method = RequestMethod.GET)
	@ResponseBody
	public String getMediaResultCountByBatchIdHandler(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
			@RequestParam(value = "mediaBatchId", required = true, defaultValue = "") String mediaBatchId)
			throws Exception {
		Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
		requireOwnedBatch(request, mediaBatchId, collection);
		mediaBatchId = Long.toString(Long.parseLong(mediaBatchId));
		// Collection ids are searched with '-' in place of '~', e.g. "a~b" becomes "a-b".
		String lcId = lunaCollectionId.replaceAll("~", "-");
		String query = mediaBatchId != null ? SearchDAO.INTERNAL._MEDIA_BATCHID.toString() + ":" + mediaBatchId
				: SearchDAO.INTERNAL._COLLECTION.toString() + ":" + lcId;
		// Limits hits to the InscribeMedia and Media entity types, listed space-separated inside
		// one parenthesized group.
		String filterQuery = SearchDAO.INTERNAL._TYPE + ":("
				+ Template.entityType.InscribeMedia.toString() + " "
				+ Template.entityType.Media.toString()
				+ ")";
		List<String> facetFields = new ArrayList<String>();
		facetFields.add(SearchDAO.INTERNAL._MEDIAID.toString());
		try {
			// Only a User principal is passed to the search; any other authenticated entity
			// searches with a null user.
			User user = null;
			// get the user
			Authenticable authObj = SessionManager.getAuthenticatedEntity(request);
			if (authObj instanceof User) {
				user = (User) authObj;
			}
			// Asks for offset 0 and one row: the answer is read from the facet counts, not from
			// the returned documents.
			SearchResponseDAO mediaResults = inscribe.findRecords(null, null, null, query, filterQuery, facetFields,
					null, facetFields, 0, 1, user);
			if (mediaResults == null) {
				return "0";
			}

			Map<String, Integer> mediaFacetMap = mediaResults.getFacetFields(1);
			// The facet map must hold an entry named after the first facet field, here the media
			// id field; otherwise the count is "0".
			if (mediaFacetMap == null || facetFields == null || facetFields.size() <= 0
					|| !mediaFacetMap.containsKey(facetFields.get(0))) {
				return "0";
			}
			return (mediaFacetMap.get(facetFields.get(0))).toString();
		} catch (Exception e) {
			logger.error(e.toString());
			return "0";
		}
	}

	/**
	 * Returns records for the media files named in the nameList field of a batch, with a fixed set
	 * of media fields plus any requested in fieldList. For non-default collections a name is
	 * looked up only when it has no batch element yet or its element status is 4.
	 */
	@RequestMapping(value = "/getRecordsByMediaFilenames", method = RequestMethod.POST)
	@ResponseBody
	public InscribeMediaRecordList getRecordsByMediaFilenamesHandler(HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
			@RequestParam(value = "mediaBatchId", required = true, defaultValue = "") String batchId,
			@RequestParam(value = "pageOffset", required = true, defaultValue = "0") int pageOffset,
			@RequestParam(value = "pageSize", required = true, defaultValue = "1000") int pageSize) throws Exception {
		Collection batchCollection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
		requireOwnedBatch(request, batchId, batchCollection);
		batchId = Long.toString(Long.parseLong(batchId));

		List<InscribeMediaRecord> inscribeMediaRecords = new ArrayList<InscribeMediaRecord>();
		if (lunaCollectionId != null && !StringUtils.isBlank(lunaCollectionId)) {
			// The cast assumes a multipart request; any other request type fails here with
			// ClassCastException.
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();

			String[] paramValues = paramMap.get("nameList");
			String nameList = null;
			String[] filenames = null;
			if (paramValues != null) {
				nameList = paramValues[0];
				// Names are separated by the whole string "]|#", so "a.jpg]|#b.jpg" yields "a.jpg"
				// and "b.jpg"; a lone "|" or "#" inside a name is kept.
				filenames = StringUtils.splitByWholeSeparator(nameList, "]|#");
			}

			paramValues = paramMap.get("fieldList");
			String fieldList = null;
			String[] fields = null;
			if (paramValues != null) {
				fieldList = paramValues[0];
				// Split on commas with empty tokens dropped, so "title,,date" adds "title" and
				// "date" after the fixed fields below.
				fields = StringUtils.split(fieldList, ",");
			}

			// Fixed fields always returned: id, filename, the three size URLs, media type, status,
			// collection and media id. Requested fields are appended after them and may repeat one
			// of these.
			List<String> recordFields = new ArrayList<String>();
			recordFields.add(SearchDAO.INTERNAL._ID.toString());
			recordFields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
			recordFields.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
			recordFields.add(MediaVo.INDEX_FIELD.URLSIZE1.toString());
			recordFields.add(MediaVo.INDEX_FIELD.URLSIZE2.toString());
			recordFields.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
			recordFields.add(SearchDAO.INTERNAL._STATUS.toString());
			recordFields.add(SearchDAO.INTERNAL._COLLECTION.toString());
			recordFields.add(SearchDAO.INTERNAL._MEDIAID.toString());

			if (fields != null && fields.length > 0) {
				for (String f : fields) {
					recordFields.add(f);
				}
			}

			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
			// This local service shadows the field for the filename filter below.
			MediaBatchService mediaBatchService = new MediaBatchService();
			// if  collection is not default, filter the filename list
			List<String> filenameList = new ArrayList<String>();
			// Example: the batch holds "a.jpg" with status 1 and "b.jpg" with status 4; the
			// request "a.jpg]|#b.jpg]|#c.jpg" keeps "b.jpg" and "c.jpg". Default collections skip
			// this filter and keep every name.
			if (!collection.isDefault() && filenames != null) {
				for (String fn: filenames) {
					MediaBatchElement mbe = mediaBatchService.getMediaBatchElementByFilename(Long.parseLong(batchId), fn, collection);
					if (mbe == null || mbe.getElementStatus() == 4) {
						filenameList.add(fn);
					}
				}

				filenames = filenameList.toArray(new String[filenameList.size()]);
			}

			// An empty name list, or one filtered down to nothing, returns an empty record list
			// without a search.
			if (filenames != null && filenames.length != 0) {
				logger.debug("getFullMediaRecords(): " + StringUtils.join(filenames, ","));
				inscribeMediaRecords = inscribe.getFullMediaRecords(lunaCollectionId, batchId, recordFields, filenames, controllerHelper.getUser(request));
				return new InscribeMediaRecordList(inscribeMediaRecords);
			}

			return new InscribeMediaRecordList(inscribeMediaRecords);
		}

		// A blank collection id returns null; that case has still gone through the collection
		// lookup and the ownership check above.
		return null;
	}

	/**
	 * Pages through the media of one batch by searching the batch id field, optionally narrowed to
	 * a single filename; pageOffset and pageSize go straight to findMedia. With no hits the list's
	 * media stays null rather than empty.
	 */
	@RequestMapping(value = "/getMediasByBatch", method = RequestMethod.GET)
	@ResponseBody
	public InscribeMediaList getMediaByBatchHandler(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
			@RequestParam(value = "mediaBatchId", required = true, defaultValue = "") String batchId,
			@RequestParam(value = "pageOffset", required = true, defaultValue = "0") int pageOffset,
			@RequestParam(value = "pageSize", required = true, defaultValue = "1000") int pageSize,
			@RequestParam(value = "mediaFileName", required = true, defaultValue = "") String mediaFileName)
			throws Exception {
		User user = controllerHelper.getUser(request);
		Collection batchCollection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
		requireOwnedBatch(request, batchId, batchCollection);
		batchId = Long.toString(Long.parseLong(batchId));
		InscribeMediaList inscribeMediaList = new InscribeMediaList();
		LunaCollectionId thisLunaCollId = null;
		// An empty collection id leaves thisLunaCollId null, and only the raw string goes to
		// findMedia.
		if (StringUtils.isNotEmpty(lunaCollectionId)) {
			thisLunaCollId = new LunaCollectionId(lunaCollectionId);
		}

		List<String> fields = new ArrayList<String>(6);
		fields.add(SearchDAO.INTERNAL._ID.toString());
		fields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
		fields.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
		fields.add(MediaVo.INDEX_FIELD.URLSIZE1.toString());
		fields.add(MediaVo.INDEX_FIELD.URLSIZE2.toString());
		fields.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
		fields.add(MediaVo.INDEX_FIELD.IS_REFERENCED.toString());
		fields.add(SearchDAO.INTERNAL._REFERENCE_MEDIAID.toString());
		fields.add(SearchDAO.INTERNAL._MEDIA_STATUS.toString());

		String query = "";
		InscribeMediaSearchResult mediaSearchResult;
		List<InscribeMedia> medias = null;
		if (batchId != null) {
			query = SearchDAO.INTERNAL._MEDIA_BATCHID.toString() + ":" + batchId;
			if (mediaFileName != null && StringUtils.isNotEmpty(mediaFileName)) {
				// The filename term comes from EditorDocuments.term and is joined with AND, so a
				// hit must match both the batch and the name.
				query = query + " AND " + EditorDocuments.term(MediaVo.INDEX_FIELD.FILENAME, mediaFileName);
			}
			mediaSearchResult = inscribe.findMedia(thisLunaCollId, lunaCollectionId, query, fields, null, null,
					pageOffset, pageSize, user);
			if (mediaSearchResult != null && CollectionUtils.isNotEmpty(mediaSearchResult.getMediaList())) {
				medias = mediaSearchResult.getMediaList();
			}
		}
		inscribeMediaList.setMedias(medias);
		return inscribeMediaList;
	}

	/**
	 * Groups a batch's elements with their supplemental elements through getBatchElementsByType,
	 * which repeats the ownership check and the id normalization.
	 */
	@RequestMapping(value = "/getSupplMediasByBatch", method = RequestMethod.GET)
	@ResponseBody
	public BatchSupplMediaList getSupplMediaByBatchHandler(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
			@RequestParam(value = "mediaBatchId", required = true, defaultValue = "") String batchId,
			@RequestParam(value = "pageOffset", required = true, defaultValue = "0") int pageOffset,
			@RequestParam(value = "pageSize", required = true, defaultValue = "1000") int pageSize,
			@RequestParam(value = "elementType", required = true, defaultValue = "") String elementType)
			throws Exception {
		Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
		requireOwnedBatch(request, batchId, collection);
		batchId = Long.toString(Long.parseLong(batchId));
		return getBatchElementsByType(request, batchId, lunaCollectionId, elementType);
	}

	/**
	 * Returns the supplemental elements of one parent element as XML, through getSupplByParentId.
	 */
	@RequestMapping(value = "/supplByParentId", method = RequestMethod.GET, produces = MediaType.APPLICATION_XML_VALUE)
	@ResponseBody
	public BatchSupplMediaList getSupplByParentIdHandler(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
			@RequestParam(value = "mediaBatchId", required = true, defaultValue = "") String batchId,
			@RequestParam(value = "mediaBatchElementId", required = true, defaultValue = "") String batchElementId)
			throws Exception {
		Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
		requireOwnedBatch(request, batchId, collection);
		batchId = Long.toString(Long.parseLong(batchId));
		return getSupplByParentId(request, batchId, lunaCollectionId, batchElementId);
	}

	/**
	 * Creates an empty media batch owned by the calling user and returns its id as text. -1 means
	 * the request was not multipart, creation threw, or no batch came back.
	 */
	@RequestMapping(value = "/createMediaBatch", method = RequestMethod.POST)
	@ResponseBody
	public String createMediaBatchHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
		User user = null;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		long newBatchId = -1;

		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			String[] paramCollectionId = paramMap.get("collectionId");
			// A missing collectionId field leaves the array null, and this indexing throws out of
			// the handler.
			String lunaCollectionId = paramCollectionId[0];
			user = controllerHelper.getUser(request);
			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);

			try {
				// The user's id is read inside the try, so if getUser gives null the getId call is
				// logged as a failed creation and answered with -1.
				MediaBatch batch = inscribe.getMediaManager().createBatch(collection, null,
						String.valueOf(user.getId()), null);
				if (batch != null) {
					newBatchId = batch.getBatchId();
				}
			} catch (Exception e) {

				logger.error("Batch creation failed", e);
			}

			logger.info("New Batch Created, batchId = " + newBatchId);
		}
		return String.valueOf(newBatchId);
	}

	/**
	 * Same flow as createMediaBatch, but the batch is created through createBookBatch.
	 */
	@RequestMapping(value = "/createBookBatch", method = RequestMethod.POST)
	@ResponseBody
	public String createBookBatchHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
		User user = null;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		long newBatchId = -1;

		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			String[] paramCollectionId = paramMap.get("collectionId");
			String lunaCollectionId = paramCollectionId[0];
			user = controllerHelper.getUser(request);
			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);

			try {
				MediaBatch batch = inscribe.getMediaManager().createBookBatch(collection, null,
						String.valueOf(user.getId()), null);

				if (batch != null) {
					newBatchId = batch.getBatchId();
				}
			}
			catch (Exception e) {
				logger.error("Batch creation failed", e);
			}


			logger.info("New Batch Created, batchId = " + newBatchId);
		}
		return String.valueOf(newBatchId);
	}

	/**
	 * Returns the records of an owned batch, paged by offset and size; size -1 is what is passed
	 * when the client sends none. isMediaOnly goes straight to getFullMediaRecords.
	 */
	@RequestMapping(value = "/getRecordsByBatch", method = RequestMethod.POST)
	@ResponseBody
	public InscribeMediaRecordList getRecordsByBatchHandler(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
			@RequestParam(value = "mediaBatchId", required = true, defaultValue = "") String batchId,
			@RequestParam(value = "offset", required = false, defaultValue = "0") int offset,
			@RequestParam(value = "size", required = false, defaultValue = "-1") int size,
			@RequestParam(value = "isMediaOnly", required = false, defaultValue = "false") boolean isMediaOnly)
			throws Exception {
		Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
		requireOwnedBatch(request, batchId, collection);
		batchId = Long.toString(Long.parseLong(batchId));
		// The schema is fetched by the collection's own id string, not by the raw request value.
		Schema schema = inscribe.getSchema(collection.getCollectionIdString());
		List<InscribeMediaRecord> inscribeMediaRecords = new ArrayList<InscribeMediaRecord>();

		// Requires a multipart request; the cast throws for anything else.
		MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
		Map<String, String[]> paramMap = multipartRequest.getParameterMap();
		String[] paramValues = paramMap.get("fieldList");
		paramMap.get("ticket");
		String fieldList = null;
		String[] fields = null;
		if (paramValues != null) {
			fieldList = paramValues[0];
			fields = StringUtils.split(fieldList, ",");
		}

		if (batchId != null) {
			List<String> recordFields = new ArrayList<String>();
			recordFields.add(SearchDAO.INTERNAL._ID.toString());
			recordFields.add(SearchDAO.INTERNAL._COLLECTION.toString());
			recordFields.add(SearchDAO.INTERNAL._COMMIT.toString());
			recordFields.add(SearchDAO.INTERNAL._MEDIAID.toString());
			recordFields.add(SearchDAO.INTERNAL._RELATED_ENTITY.toString());
			recordFields.add(SearchDAO.INTERNAL._MEDIA_BATCHID.toString());

			if (fields != null && fields.length > 0) {
				for (String f : fields) {
					recordFields.add(f);
				}
			} else if (schema != null) {
				recordFields.addAll(schema.getTemplate().getFieldList());
			}

			User user = controllerHelper.getUser(request);
			inscribeMediaRecords = inscribe.getFullMediaRecords(lunaCollectionId, batchId, recordFields, null,
					user, offset, size, isMediaOnly);
		}

		// Each InscribeMedia attached to a record is replaced by a fresh InscribeMedia filled by
		// copyFrom, so the response carries new objects rather than the ones getFullMediaRecords
		// returned. Media of other types are left as they are.
		if (inscribeMediaRecords != null) {
			Media m;
			InscribeMedia im;
			InscribeMedia newIm;
			for (InscribeMediaRecord imr : inscribeMediaRecords) {
				m = imr.getMedia();
				if (m instanceof InscribeMedia) {
					im = (InscribeMedia) m;
					newIm = new InscribeMedia();
					newIm.copyFrom(im);
					imr.setMedia(newIm);
				}
			}
		}

		return new InscribeMediaRecordList(inscribeMediaRecords);
	}

	/**
	 * Counts the records of a batch the same way as the media count: a facet on the record id
	 * field over the InscribeMedia and Record types. Every gap or error answers "0".
	 */
	@RequestMapping(value = "/getRecordCountByBatchId", method = RequestMethod.GET)
	@ResponseBody
	public String getRecordCountByBatchIdHandler(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
			@RequestParam(value = "mediaBatchId", required = true, defaultValue = "") String batchId)
			throws Exception {
		Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
		requireOwnedBatch(request, batchId, collection);
		batchId = Long.toString(Long.parseLong(batchId));

		if (batchId != null) {
			String lcId = lunaCollectionId.replaceAll("~", "-");
			// records of this batch are searched by their record batch id
			String query = batchId != null ? SearchDAO.INTERNAL._RECORD_BATCHID.toString() + ":" +batchId:
				SearchDAO.INTERNAL._COLLECTION.toString() + ":" + lcId;
			String filterQuery = SearchDAO.INTERNAL._TYPE + ":("
					+ Template.entityType.InscribeMedia.toString() + " "
					+ Template.entityType.Record.toString()
					+ ")";
			List<String> facetFields = new ArrayList<String>();
			facetFields.add(SearchDAO.INTERNAL._RECORDID.toString());
			try {
				User user = null;
				// get the user
				Authenticable authObj = SessionManager.getAuthenticatedEntity(request);
				if (authObj instanceof User) {
					user = (User) authObj;
				}

				SearchResponseDAO recordResults = inscribe.findRecords(null, null, null, query, filterQuery,
						facetFields, null, facetFields, 0, 1, user);
				if (recordResults == null) {
					return "0";
				}

				Map<String, Integer> recordIdFacetMap = recordResults.getFacetFields(1);
				if (recordIdFacetMap == null || !recordIdFacetMap.containsKey(facetFields.get(0))) {
					return "0";
				}

				return (recordIdFacetMap.get(facetFields.get(0))).toString();
			} catch (Exception e) {
				e.printStackTrace();
				return "0";
			}
		}

		return "0";
	}

	/**
	 * Returns the schema's record field map for a collection, passing the collection id to
	 * getSchema as received. includeIndependentFields is passed on, and false is always given as
	 * the last argument.
	 */
	@RequestMapping(value = "/fieldList", method = RequestMethod.GET)
	@ResponseBody
	public StringMap getFieldListHandler(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "includeIndependentFields", required = true, defaultValue = "true") Boolean includeIndependentFields,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId)
			throws Exception {
		return new StringMap(inscribe
				.getRecordFields(inscribe.getSchema(lunaCollectionId), null, includeIndependentFields, false));
	}

	/**
	 * Lists the fields of one authority (entity) in the collection's schema, resolving the schema
	 * by the collection's own id string.
	 */
	@RequestMapping(value = "/authorityFieldList", method = RequestMethod.GET)
	@ResponseBody
	public StringMap authorityFieldsByNameHandler(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
			@RequestParam(value = "authorityName", required = true, defaultValue = "") String authorityName)
			throws Exception {
		Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
		Schema schema = inscribe.getSchema(collection.getCollectionIdString());
		return new StringMap(inscribe.getEntityFields(schema, authorityName));
	}

	/**
	 * Lists the caller's batches in a collection. The default collection returns batches of every
	 * type; otherwise isBook picks book or media batches. The list is cut to batches the ticket
	 * user owns and then passed through the sanitizer; an unknown collection returns null.
	 */
	@RequestMapping(value = "/getMediaBatches", method = RequestMethod.GET)
	@ResponseBody
	public MediaBatchList getMediaBatchesHandler(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId,
			@RequestParam(value = "isBook", required = false, defaultValue = "false") boolean isBook)
			throws Exception {
		User user = controllerHelper.getUser(request);
		// Resolves the numeric user id needed for the ownership filter; a null user is handed over
		// as null and UploaderBatchVisibility decides the outcome.
		Long userId = UploaderBatchVisibility
				.requireTicketUserId(user == null ? null : Long.valueOf(user.getId()));
		Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
		if (collection == null) {
			return null;
		}
		MediaBatchList mediaBatchList = new MediaBatchList();
		List<MediaBatch> mediaBatches = null;
		if (collection.isDefault()) {
			mediaBatches = inscribe.getMediaBatches(collection.getId(), user);
		} else if (isBook) {
			mediaBatches = inscribe.getMediaBatches(collection.getId(), user, MediaBatch.TYPE_BOOK);
		} else {
			mediaBatches = inscribe.getMediaBatches(collection.getId(), user, MediaBatch.TYPE_MEDIA);
		}
		mediaBatchList.setMediaBatches(UploaderResponseSanitizer
				.withoutServerPaths(UploaderBatchVisibility.filterOwnedBatches(mediaBatches, userId)));
		return mediaBatchList;
	}

	/**
	 * Applies a client-edited batch element, sent as JAXB XML in the mediaBatchElement field, to
	 * an owned batch and returns the reloaded batch. Returns null when the request is not
	 * multipart, the XML does not unmarshal, or the update reports failure.
	 */
	@RequestMapping(value = "/updateMediaBatchElement", method = RequestMethod.POST)
	@ResponseBody
	public MediaBatch updateMediaBatchElementHandler(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			String[] collectionId = paramMap.get("collectionId");
			String[] paramBatchId = paramMap.get("batchId");
			String[] paramMediaBatchElement = paramMap.get("mediaBatchElement");
			String lunaCollectionId = collectionId[0];
			String mediaBatchId = paramBatchId[0];
			String mediaBatchElementXml = paramMediaBatchElement[0];
			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
			// The batch returned here is kept so that requireElementInBatch can accept a media id
			// already in this batch without loading the media document.
			MediaBatch checkedBatch = requireOwnedBatch(request, mediaBatchId, collection);
			mediaBatchId = Long.toString(Long.parseLong(mediaBatchId));

			Source source = new StreamSource(new StringReader(mediaBatchElementXml));
			MediaBatchElement thisMediaBatchElement = null;
			try {
				thisMediaBatchElement = (MediaBatchElement) jaxb2Marshaller.unmarshal(source);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			// Checks the element's media id against the batch and the media's own batch ownership,
			// because the posted XML may name any media.
			requireElementInBatch(request, collection, checkedBatch, thisMediaBatchElement);
			// Loaded again after the checks and given to updateBatchElement; the result below is a
			// third load, so it reflects the update.
			MediaBatch batch = mediaBatchService.getMediaBatchByBatchId(Long.parseLong(mediaBatchId),
					collection);
			logger.debug("  thisMediaBatchElement: " + thisMediaBatchElement.getElementStatus());
			User user = controllerHelper.getUser(request);
			boolean success = mediaBatchService.updateBatchElement(batch, thisMediaBatchElement, user);
			if (success) {
				return UploaderResponseSanitizer.withoutServerPaths(mediaBatchService
						.getMediaBatchByBatchId(Long.parseLong(mediaBatchId), collection));
			}

		}
		return null;

	}

	/**
	 * Like updateMediaBatchElement, but after a successful update it returns the full media record
	 * of the element's source file instead of the batch. fieldList adds fields to the same fixed
	 * set used by getRecordsByMediaFilenames.
	 */
	@RequestMapping(value = "/finalizeMediaBatchElement", method = RequestMethod.POST)
	@ResponseBody
	public InscribeMediaRecordList finalizeMediaBatchElementHandler(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			String[] collectionId = paramMap.get("collectionId");
			String[] paramBatchId = paramMap.get("batchId");
			String[] paramMediaBatchElement = paramMap.get("mediaBatchElement");
			String lunaCollectionId = collectionId[0];
			String mediaBatchId = paramBatchId[0];
			String mediaBatchElementXml = paramMediaBatchElement[0];
			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
			MediaBatch checkedBatch = requireOwnedBatch(request, mediaBatchId, collection);
			mediaBatchId = Long.toString(Long.parseLong(mediaBatchId));

			Source source = new StreamSource(new StringReader(mediaBatchElementXml));
			MediaBatchElement thisMediaBatchElement = null;
			try {
				thisMediaBatchElement = (MediaBatchElement) jaxb2Marshaller.unmarshal(source);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			requireElementInBatch(request, collection, checkedBatch, thisMediaBatchElement);
			// take the crc32c and cloud upload info from the stored batch element, as the client does not send them
			long batchId = Long.parseLong(mediaBatchId);
			// Matched by source filename. When no stored element has that name, the element's
			// values for these fields stay as they were unmarshalled.
			MediaBatchElement batchElement = mediaBatchService.getMediaBatchElementByFilename(batchId, thisMediaBatchElement.getSrcFileName(), collection);
			if (batchElement != null) {
				thisMediaBatchElement.setCrc32c(batchElement.getCrc32c());
				thisMediaBatchElement.setGoogleCloudUploadTime(batchElement.getGoogleCloudUploadTime());
				thisMediaBatchElement.setGoogleCloudLastCheckTime(batchElement.getGoogleCloudLastCheckTime());
				thisMediaBatchElement.setGoogleCloudStatus(batchElement.getGoogleCloudStatus());
			}
			User user = controllerHelper.getUser(request);
			MediaBatch batch = mediaBatchService.getMediaBatchByBatchId(Long.parseLong(mediaBatchId),
					collection);
			boolean success = mediaBatchService.updateBatchElement(batch, thisMediaBatchElement, user);
			if (success) {

				String[] fields = null;
				String[] paramValues = paramMap.get("fieldList");
				String fieldList = null;
				if (paramValues != null) {
					fieldList = paramValues[0];
					fields = StringUtils.split(fieldList, ",");
				}
				List<String> recordFields = new ArrayList<String>();
				recordFields.add(SearchDAO.INTERNAL._ID.toString());
				recordFields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
				recordFields.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
				recordFields.add(MediaVo.INDEX_FIELD.URLSIZE1.toString());
				recordFields.add(MediaVo.INDEX_FIELD.URLSIZE2.toString());
				recordFields.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
				recordFields.add(SearchDAO.INTERNAL._STATUS.toString());
				recordFields.add(SearchDAO.INTERNAL._COLLECTION.toString());
				recordFields.add(SearchDAO.INTERNAL._MEDIAID.toString());

				if (fields != null && fields.length > 0) {
					for (String f : fields) {
						recordFields.add(f);
					}
				}
				// Looks up exactly one filename, the element's source file, so the list holds only
				// the records for that file.
				List<InscribeMediaRecord> imrs = inscribe.getFullMediaRecords(lunaCollectionId, mediaBatchId, recordFields, new String[]{thisMediaBatchElement.getSrcFileName()}, controllerHelper.getUser(request));
				return new InscribeMediaRecordList(imrs);
			}

		}

		return null;
	}

	/**
	 * Creates a Media entry from a posted list of image resolution files. It answers 201 CREATED
	 * with the media, or HTTP 420 (METHOD_FAILURE) with a LunaStatus header giving the reason; a
	 * non-multipart request returns a null entity.
	 */
	@RequestMapping(value = "/addMediaFilesData", method = RequestMethod.POST)
	public ResponseEntity<Media> addMediaFilesDataHandler(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		HttpHeaders responseHeaders = new HttpHeaders();
		ResponseEntity<Media> responseEntity = null;
		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			String[] collectionId = paramMap.get("collectionId");
			String[] paramBatchId = paramMap.get("batchId");
			String[] paramImageResFileList = paramMap.get("imageResFileList");
			String lunaCollectionId = collectionId[0];
			String mediaBatchId = paramBatchId[0];
			String imageResFileListXml = paramImageResFileList[0];
			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
			requireOwnedBatch(request, mediaBatchId, collection);
			mediaBatchId = Long.toString(Long.parseLong(mediaBatchId));

			Source source = new StreamSource(new StringReader(imageResFileListXml));
			ImageResFileList imageResFileList = null;
			try {
				// A parse failure is only printed; the list stays null and the handler answers
				// with the "imageResFiles is null!" status below.
				imageResFileList = (ImageResFileList) jaxb2Marshaller.unmarshal(source);
			} catch (Exception e) {

				e.printStackTrace();
			}

			List<ImageResFile> imageResFiles;
			MediaBatch batch = mediaBatchService.getMediaBatchByBatchId(Long.parseLong(mediaBatchId),
					CollectionService.getCollectionByLunaCollectionId(lunaCollectionId));

			imageResFiles = imageResFileList == null ? null : imageResFileList.getImageResFiles();
			List<ImageFile> mediaFiles = new ArrayList<ImageFile>();

			if (imageResFiles != null) {
				// The SPS number of the first file is used for every file, so all resolutions are
				// looked up under that one number.
				int spsNum = imageResFiles.get(0).getSpsNum();
				for (ImageResFile irf : imageResFiles) {
					ImageFile imageFile = new ImageFile(new Dimension(irf.getWidth(), irf.getHeight()),
							irf.getResolutionSize(), irf.getSpsUrl(),
							ImageFile.getFormatTypeToInt(irf.getFormat()), irf.getMediaType(), irf.getResFileName());
					mediaFiles.add(imageFile);
				}


				try {
					ImageFile firstImageFile = mediaFiles.get(0);
					// The media takes its type and file name from the first file, its collection
					// id and LPS from the batch, and -1L in the id position.
					Media media = new Media(batch.getCollection().getId(), -1L, firstImageFile.mediaType, batch.getLps(), firstImageFile.filename);
					for (ImageFile imageFile : mediaFiles) {

						// Each file needs an SPS of the collection that matches the shared SPS
						// number, its format name, its media type and its resolution; that SPS's
						// URL is stored with the resolution.
						Sps sps = batch.getCollection().getSps(
								spsNum,
								ImageFile.getFormatTypeToString(imageFile.format),
								imageFile.mediaType,
								imageFile.resolution);

						// One unmatched file throws, and the catch below turns it into a 420
						// answer. Nothing has been saved yet, because createMedia has not run.
						if (sps == null) {
							throw new Exception("addMediaFilesDataHandler(..): No SPS assigned to collection: "
									+ collection.getCollectionIdString());
						}
						media.addImageResolution(spsNum,
								imageFile.filename,
								imageFile.resolution,
								ImageFile.getFormatTypeToString(imageFile.format),
								imageFile.imageSize.width,
								imageFile.imageSize.height, sps.getUrl());
					}


					MediaService mediaService = new MediaService();
					// A positive return value counts as success; zero or a negative value yields
					// 420 with a null body.
					if (mediaService.createMedia(media) > 0L) {
						responseHeaders.set("LunaStatus", "created");
						responseEntity = new ResponseEntity<Media>(media, responseHeaders, HttpStatus.CREATED);
					} else {
						responseHeaders.set("LunaStatus", "could not create media!");
						responseEntity = new ResponseEntity<Media>(null, responseHeaders,
								HttpStatus.METHOD_FAILURE);
					}
				} catch (Exception e) {
					responseHeaders.set("LunaStatus", "could not create media!");
					responseEntity = new ResponseEntity<Media>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
					e.printStackTrace();
				}

			} else {
				responseHeaders.set("LunaStatus", "imageResFiles is null!");
				responseEntity = new ResponseEntity<Media>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
			}
		}

		return responseEntity;
	}

	/**
	 * Saves a whole batch posted as JAXB XML in the mediaBatch field and returns the reloaded
	 * batch. Ownership is checked on the batch id from the XML itself, and the collection named in
	 * the form replaces the batch's collection before updateMediaBatch.
	 */
	@RequestMapping(value = "/updateMediaBatch", method = RequestMethod.POST)
	@ResponseBody
	public MediaBatch updateMediaBatchHandler(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			String[] collectionId = paramMap.get("collectionId");
			String[] paramMediaBatch = paramMap.get("mediaBatch");
			paramMap.get("ticket");
			String lunaCollectionId = collectionId[0];
			String mediaBatchXml = paramMediaBatch[0];

			Source source = new StreamSource(new StringReader(mediaBatchXml));
			MediaBatch thisMediaBatch = null;
			try {
				thisMediaBatch = (MediaBatch) jaxb2Marshaller.unmarshal(source);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
			requireOwnedBatch(request, String.valueOf(thisMediaBatch.getBatchId()), collection);
			thisMediaBatch.setCollection(collection);
			boolean success = mediaBatchService.updateMediaBatch(thisMediaBatch);
			if (success) {
				return UploaderResponseSanitizer.withoutServerPaths(mediaBatchService
						.getMediaBatchByBatchId(thisMediaBatch.getBatchId(), collection));
			}

		}
		return null;

	}

	/**
	 * Saves uploaded media into the editor repository. It returns "1" only when saveMedia
	 * succeeded and "0" otherwise; the cloud upload of the source and the reference image are
	 * further steps whose failures do not change the answer.
	 */
	@RequestMapping(value = "/saveMediaToEditor", method = RequestMethod.POST)
	@ResponseBody
	public String saveMediaToEditorHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
		long starttime = System.currentTimeMillis();
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		User user = controllerHelper.getUser(request);
		String isSuccess = "0";
		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			String[] collectionId = paramMap.get("collectionId");
			String[] paramBatchId = paramMap.get("batchId");
			String[] paramMediaId = paramMap.get("mediaId");
			String[] paramMediaAutoEnabled = paramMap.get("mediaAutoEnabled");
			String[] paramRefImageOption = paramMap.get("refImageOption");
			String lunaCollectionId = collectionId[0];
			String mediaBatchId = paramBatchId[0];
			String mediaId = paramMediaId[0];
			String mediaAutoEnabled = paramMediaAutoEnabled[0];
			String refImageOption = paramRefImageOption[0];
			// Values that do not parse keep their defaults: 0 for the reference image option, the
			// media id and the batch id. parseBoolean gives false for anything but "true" in any
			// letter case.
			boolean bMediaAutoEnabled = Boolean.parseBoolean(mediaAutoEnabled);
			int referenceImageOption = 0;
			long lMediaId  = 0l;
			long lBatchId = 0l;
			try {
				referenceImageOption = Integer.parseInt(refImageOption);
			}
			catch (Exception ex) {

			}

			try {
				lMediaId = Long.parseLong(mediaId);
			}
			catch (Exception ex) {

			}

			try {
				lBatchId = Long.parseLong(mediaBatchId);
			}
			catch (Exception ex) {

			}



			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
			// Uses the parsed batch id, so an unparsable one is checked as batch 0.
			MediaBatch mediaBatch = requireOwnedBatch(request, String.valueOf(lBatchId), collection);
			// Accepts the media when it appears in the checked batch; otherwise falls back to the
			// media's own ownership check.
			requireMediaInBatch(request, collection, mediaBatch, String.valueOf(lMediaId));
			MediaServiceFacade mediaServiceFacade = MediaServiceFacade.getInstance();
			Media media = mediaServiceFacade.getMediaById(collection.getId(), lMediaId);
			media.setBatchId(lBatchId);

			// Takes the first element of the batch with this media id and element status 1. Its
			// source filename becomes the media's file name, and with mediaAutoEnabled set the
			// media status becomes 1. Without such an element the media keeps its stored name and
			// status.
			for (MediaBatchElement mbe: mediaBatch.getBatchElements()) {
				if (mbe.getMediaId() != lMediaId || mbe.getElementStatus() != 1) {
					continue;
				}

				String originalFileName = mbe.getSrcFileName();
				media.setFileName(originalFileName);
				// set the status
				if (bMediaAutoEnabled) {
					media.setStatus((short) 1);
				}
				break;
			}

			// Locks the controller instance shared by all requests, so saves, cloud uploads and
			// reference image additions from concurrent uploads run one at a time.
			synchronized (this) {
				MediaVo mediaXml = new MediaVo(media);
				mediaXml.setOwner(user.getId());
				mediaXml.addMiscData("mediaSource", "UploaderClient");
				mediaXml.setMetaInfo(user,"uploaded");
				try {
					inscribe.saveMedia(collection.getId(), mediaXml, user, "Media upload thru uploader", true);
					isSuccess = "1";
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("MediaVo Xml could not be saved in repository-" + e.toString());
				}

				// Source media goes to the cloud only when the document has a source, the
				// collection is cloud enabled, and its cloud storage property enables the SOURCE
				// element type.
				if (mediaXml.hasSource() && collection.isCloudEnabled() && collection.getCloudStorageProperty().isCloudEnabled(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SOURCE.toString())) {
					inscribe.addSourceMediaToCloud(collection, mediaXml, user, true);
				}//--- end cloud storage

				// Failures here are printed only; isSuccess already reflects the save.
				try {
					inscribe.addReferenceImage(mediaXml.getFileName(), referenceImageOption,  collection.getId(), String.valueOf(lBatchId), user);
				} catch (Exception inscribeExc) {
					inscribeExc.printStackTrace();
				}
			}
		}

		logger.debug("Time elapsed in saveMediaToEditor(): " + (System.currentTimeMillis() - starttime)+ "ms");
		return isSuccess;
	}

	/**
	 * Deletes one owned media and commits the index. Returns "0" only when the deletion or the
	 * commit throws; a non-multipart request and a successful delete both return "1".
	 */
	@RequestMapping(value = "/deleteMediaById", method = RequestMethod.POST)
	@ResponseBody
	public String mediaDeleteHandler(HttpServletRequest request, HttpServletResponse response) {
		User user = null;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			String[] paramCollectionId = paramMap.get("collectionId");
			String[] paramMediaId = paramMap.get("mediaId");
			paramMap.get("ticket");
			String lunaCollectionId = paramCollectionId[0];
			String mediaId = paramMediaId[0];
			user = controllerHelper.getUser(request);
			// A null first value falls back to collection id "0".
			if (lunaCollectionId == null) {
				lunaCollectionId = String.valueOf(0);
			}
			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
			requireOwnedMedia(request, collection, mediaId);

			try {
				inscribe.deleteMedia(new LunaCollectionId(collection.getCollectionIdString()), mediaId, user);
				inscribe.commitIndex();
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Media Deletion failed " + e.toString());
				return "0";
			}

			logger.info("Media deleted, mediaId = " + mediaId);
		}
		return "1";
	}

	/**
	 * Deletes one supplemental file of an owned media. When mediaId or supplId is empty, nothing
	 * is checked or deleted and the answer is still "1"; "0" comes only from a thrown delete or
	 * commit.
	 */
	@RequestMapping(value = "/deleteSupplById", method = RequestMethod.POST)
	@ResponseBody
	public String supplDeleteHandler(HttpServletRequest request, HttpServletResponse response) {
		User user = null;
		SecurityUtils.getSubject();
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			String[] paramCollectionId = paramMap.get("collectionId");
			String[] paramMediaId = paramMap.get("mediaId");
			String[] paramSupplId = paramMap.get("supplId");
			String lunaCollectionId = paramCollectionId[0];
			String mediaId = paramMediaId[0];
			String supplElementId = paramSupplId[0];
			user = controllerHelper.getUser(request);
			if (lunaCollectionId == null) {
				lunaCollectionId = String.valueOf(0);
			}
			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);

			if (StringUtils.isNotEmpty(mediaId) && StringUtils.isNotEmpty(supplElementId)) {
				requireOwnedMedia(request, collection, mediaId);
				try {
					inscribe.deleteSupplMedia(collection.getId(), mediaId, supplElementId, user);
					inscribe.commitIndex();
				} catch (Exception ex) {
					logger.error("Error in deleting supplemental file: [Media ID: " + mediaId + ", Supplemental ID:" + supplElementId + "]", ex);
					return "0";
				}

				logger.info("Supplemental file deleted, [Media ID: " + mediaId + ", Supplemental ID:" + supplElementId +  "]");
			}
		}
		return "1";
	}

	/**
	 * Deletes the items of an owned batch and then, only if a fresh search finds none left, the
	 * batch itself. With entityName the items are that authority's records in the batch; otherwise
	 * they are the media and records found by batch id. deleteTarget picks what deleteRequest
	 * removes for each id.
	 */
	@RequestMapping(value = "/deleteMediaBatch", method = RequestMethod.POST)
	public ResponseEntity<String> mediaBatchDeleteHandler(HttpServletRequest request, HttpServletResponse response) {
		User user = null;
		HttpHeaders responseHeaders = new HttpHeaders();
		ResponseEntity<String> responseEntity = null;
		// Reads plain request parameters, so unlike most handlers this one does not require
		// multipart form data.
		Map<String, String[]> paramMap = request.getParameterMap();
		String[] pCollectionId = paramMap.get("collectionId");
		String[] pBatchId = paramMap.get("batchId");
		String[] pDeleteTarget = paramMap.get("deleteTarget");
		String[] pEntityName = paramMap.get("entityName");
		String lunaCollectionId = pCollectionId[0];
		String batchId = pBatchId[0];
		String deleteTarget = pDeleteTarget != null ? pDeleteTarget[0] : null;
		String entityName = pEntityName != null ? pEntityName[0] : null;
		user = controllerHelper.getUser(request);

		Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
		requireOwnedBatch(request, batchId, collection);
		batchId = Long.toString(Long.parseLong(batchId));
		List<InscribeMedia> ims;
		try {
			ims = null;
			List<String> idsToBeDeleted = new ArrayList<String>();
			if (entityName != null) {
				// The batch id must fit an int here: an id above 2147483647 throws
				// NumberFormatException, which the catch reports as a failed deletion.
				ims = inscribe.getAuthorities(collection.getId(), entityName,
						Integer.parseInt(batchId), 0, -1, user);
				if (ims != null) {
					for (InscribeMedia im : ims) {
						idsToBeDeleted.add(im.getRecordId());
					}
					deleteRequest(collection.getId(), deleteTarget, idsToBeDeleted.toArray(new String[idsToBeDeleted.size()]), user);
				}
				// Searched again after deleting, so the emptiness test below sees what remains.
				ims = inscribe.getAuthorities(collection.getId(),
						entityName, Integer.parseInt(batchId), 0, -1,
						user);
			} else {
				// Collects the ids of every media and record tied to the batch;
				// getInscribeMediaByBatchId returns null when the search fails.
				ims = getInscribeMediaByBatchId(request, lunaCollectionId, user, batchId);
				if (ims != null) {
					for (InscribeMedia im : ims) {
						idsToBeDeleted.add(im.getId());
					}
					deleteRequest(collection.getId(), deleteTarget, idsToBeDeleted.toArray(new String[idsToBeDeleted.size()]), user);
				}
				ims = getInscribeMediaByBatchId(request, lunaCollectionId, user, batchId);
			}

			if (ims == null) {// the media search failed: the batch may still hold media
				throw new Exception("Media of the batch could not be searched");
			}
			if (ims.size() == 0) {// make sure no media or record are there
				inscribe.getMediaManager().deleteBatch(collection,
						Long.parseLong(batchId));
			}

			// Reached both when the batch was deleted and when items remained, e.g. with no
			// deleteTarget, so 200 OK does not mean the batch is gone.
			responseHeaders.set("LunaStatus", "OK");
			responseEntity = new ResponseEntity<String>("", responseHeaders,
					HttpStatus.OK);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Batch deletion failed for batchId- " + batchId
					+ "\n" + e.toString());
			responseHeaders.set("LunaStatus", "Could not delete batch!");
			responseEntity = new ResponseEntity<String>("", responseHeaders,
					HttpStatus.METHOD_FAILURE);
			responseHeaders.set("LunaStatus", "Could not delete batch!");
			responseEntity = new ResponseEntity<String>("", responseHeaders,
					HttpStatus.METHOD_FAILURE);
		}
		return responseEntity;
	}

	/**
	 * Removes one element from an owned batch. Success returns 200 at once; both a thrown delete
	 * and a non-multipart request end at the bottom with 420.
	 */
	@RequestMapping(value = "/deleteMediaBatchElement", method = RequestMethod.POST)
	public ResponseEntity<String> mediaBatchElementDeleteHandler(
			HttpServletRequest request, HttpServletResponse response) {
		User user = null;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		HttpHeaders responseHeaders = new HttpHeaders();
		ResponseEntity<String> responseEntity = null;
		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			String[] paramCollectionId = paramMap.get("collectionId");
			String[] paramBatchId = paramMap.get("batchId");
			String[] paramBatchElementId = paramMap.get("batchElementId");
			String lunaCollectionId = paramCollectionId[0];
			String batchId = paramBatchId[0];
			String batchElementId = paramBatchElementId[0];
			user = controllerHelper.getUser(request);

			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
			requireOwnedBatch(request, batchId, collection);
			batchId = Long.toString(Long.parseLong(batchId));

			try {
				mediaBatchService.deleteBatchElement(
						Long.parseLong(batchId),
						Long.parseLong(batchElementId));
				responseHeaders.set("LunaStatus", "OK");
				responseEntity = new ResponseEntity<String>("",
						responseHeaders, HttpStatus.OK);
				return responseEntity;

			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Batch element deletion failed for batchId- "
						+ batchId + " batchElementId-" + batchElementId + "\n"
						+ e.toString());
				responseHeaders.set("LunaStatus", "Could not delete batch!");
				responseEntity = new ResponseEntity<String>("",
						responseHeaders, HttpStatus.METHOD_FAILURE);
			}
		}
		// HttpHeaders.set replaces the earlier LunaStatus value, so this text is what every
		// failure path reports.
		responseHeaders.set("LunaStatus", "Could not delete batch element!");
		responseEntity = new ResponseEntity<String>("", responseHeaders,
				HttpStatus.METHOD_FAILURE);

		return responseEntity;
	}

	/**
	 * Links records to media from a posted StringMap whose keys are record ids and whose values
	 * are media ids. Returns "1" when every mapping saved, or "0" when the XML fails or any single
	 * mapping fails; the remaining mappings are still saved.
	 */
	@RequestMapping(value = "/saveMediaMappings", method = RequestMethod.POST)
	@ResponseBody
	public String saveMediaMappingsHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		User user = null;
		String isSaved = "1";
		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			String[] collectionId = paramMap.get("collectionId");
			String[] mappings = paramMap.get("recordToMediaMappings");
			String lunaCollectionId = collectionId[0];

			StringMap stringMap = null;
			Map<String, String> recordToMediaMappings = null;
			Source source = new StreamSource(new StringReader(mappings[0]));
			try {
				stringMap = (StringMap) jaxb2Marshaller.unmarshal(source);
				recordToMediaMappings = stringMap.getFieldMap();
			} catch (Exception e) {
				e.printStackTrace();
				return "0";
			}

			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);

			user = controllerHelper.getUser(request);

			// Every record and media is checked before any mapping is written, so one foreign id
			// rejects the request without partial changes.
			if (recordToMediaMappings != null) {
				for (Map.Entry<String, String> mapping : recordToMediaMappings.entrySet()) {
					requireOwnedRecord(request, collection, Template.entityType.Record, mapping.getKey());
					requireOwnedMedia(request, collection, mapping.getValue());
				}
			}

			Schema schema = inscribe.getSchema(collection.getCollectionIdString());
			for (Map.Entry<String, String> entry: recordToMediaMappings.entrySet()) {
				String recordId = entry.getKey();
				String mediaId  = entry.getValue();
				logger.info("Media mappings to save: recordId=" + recordId + " mediaId=" + mediaId);
				try {
					// Each mapping is saved on its own, with a one-element media list.
					ArrayList<String> mediaIdList = new ArrayList<String>();
					mediaIdList.add(mediaId);
					inscribe.saveRecordMediaMapping(schema, recordId, mediaIdList, null, user);
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("Media mappings cannot be saved-" + e.toString());
					isSaved = "0";
				}
			}
		}
		return isSaved;
	}

	/**
	 * Returns every cached collection as XML, or null when the cache is empty.
	 */
	@RequestMapping(value = "/listCollections", method = RequestMethod.GET, produces = MediaType.APPLICATION_XML_VALUE)
	@ResponseBody
	public CollectionList collectionListHandler(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		List<Collection> collectionCache = inscribe.getCollectionCache();
		if (collectionCache == null || collectionCache.isEmpty()) {
			return null;
		}

		// The sanitizer receives a new list, so the cache's own list object is not handed on; the
		// Collection objects in it are the cached ones.
		List<Collection> collectionList = new ArrayList<Collection>(collectionCache);
		return new CollectionList(UploaderResponseSanitizer.collectionsWithoutServerPaths(collectionList));
	}

	/**
	 * Unknown ids return null; known collections are returned through the sanitizer.
	 */
	@RequestMapping(value = "/getCollectionById", method = RequestMethod.GET)
	@ResponseBody
	public Collection getCollectionHandler(HttpServletRequest request, HttpServletResponse response, @RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId)
			throws Exception {
		Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
		if (collection == null) {
			return null;
		}
		return UploaderResponseSanitizer.withoutServerPaths(collection);
	}

	/**
	 * Returns the collection's name, or an empty string when there is none.
	 */
	@RequestMapping(value = "/getCollectionName", method = RequestMethod.GET)
	@ResponseBody
	public String getCollectionNameHandler(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId)
			throws Exception {

		LunaCollectionId thisLunaCollId = new LunaCollectionId(lunaCollectionId);
		String collName = inscribe.getCollectionName(thisLunaCollId);
		return collName == null ? "" : collName;
	}

	/**
	 * Renames an owned batch. The batch is loaded on a connection taken from CcMediaBatchDao, and
	 * the finally block closes that connection even when loading or renaming throws.
	 */
	@RequestMapping(value = "/changeBatchName", method = RequestMethod.POST)
	@ResponseBody
	public String changeBatchNameHandler(HttpServletRequest request, HttpServletResponse response) {
		boolean isSuccess = false;
		User user = null;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			String[] paramCollectionId = paramMap.get("collectionId");
			String[] paramBatchId = paramMap.get("batchId");
			String[] paramBatchName = paramMap.get("batchName");
			String lunaCollectionId = paramCollectionId[0];
			String batchId = paramBatchId[0];
			String batchName = paramBatchName[0];
			user = controllerHelper.getUser(request);

			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
			requireOwnedBatch(request, batchId, collection);
			batchId = Long.toString(Long.parseLong(batchId));

			Connection conn = null;
			CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
			MediaBatch mediaBatch;
			try {
				conn = mediaBatchDao.getConnection();
				mediaBatch = CcMediaBatchDao.getInstance().getMediaBatchByBatchId(Long.parseLong(batchId), collection, conn);
				mediaBatch.setBatchName(batchName);
				isSuccess = mediaBatchService.updateMediaBatchName(mediaBatch);
			} catch (Exception e) {
				e.printStackTrace();
				return "0";
			} finally {
				mediaBatchDao.closeConnection(conn);
			}
		}
		// isSuccess stays false for non-multipart requests, so those answer "0".
		if (isSuccess) {
			return "1";
		} else {
			return "0";
		}
	}

	/**
	 * Merges metadata from an upload response JSON into an owned media document and saves it. The
	 * JSON may hold a metadataSummary object, added with the extra true flag, and a metadata
	 * object; both are optional. Answers 201 with LunaStatus "created" or 420 with a reason;
	 * non-multipart requests return a null entity.
	 */
	@RequestMapping(value = "/addMetadata", method = RequestMethod.POST)
	public ResponseEntity<String> addMetadataHandler(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		long starttime = System.currentTimeMillis();
		net.sf.json.JSONObject jsonObject = null;
		User user = null;
		HttpHeaders responseHeaders = new HttpHeaders();
		ResponseEntity<String> responseEntity = null;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			String[] collectionId = paramMap.get("collectionId");
			String[] paramMediaId = paramMap.get("mediaId");
			String[] uploadResponseJson = paramMap.get("uploadResponseJson");
			String lunaCollectionId = collectionId[0];
			String mediaId = paramMediaId[0];
			Object uploadResponseJsonItem = uploadResponseJson[0];
			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
			requireOwnedMedia(request, collection, mediaId);
			user = controllerHelper.getUser(request);

			try {
				// JSONObject.fromObject parses the form value; unparsable text returns 420 before
				// the media is loaded.
				jsonObject = net.sf.json.JSONObject.fromObject(uploadResponseJsonItem);
			} catch (Exception e) {
				e.printStackTrace();
				responseHeaders.set("LunaStatus", "uploadResponseJson could not be read");
				return new ResponseEntity<String>("", responseHeaders, HttpStatus.METHOD_FAILURE);
			}

			MediaVo mediaDoc = inscribe.getMediaXml(collection.getId(), mediaId, true);
			if (mediaDoc != null) {
				// Both values are cast to JSONObject, so a non-object value under either key
				// throws out of the handler.
				if (jsonObject.get("metadataSummary") != null) {
					mediaDoc.addMetadata((net.sf.json.JSONObject) jsonObject.get("metadataSummary"), true);
				}
				if (jsonObject.get("metadata") != null) {
					mediaDoc.addMetadata((net.sf.json.JSONObject) jsonObject.get("metadata"));
				}
				try {
					inscribe.saveMedia(collection.getId(), mediaDoc, user, "Media upload thru uploader", true);
					responseHeaders.set("LunaStatus", "created");
					responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.CREATED);
				} catch (Exception e) {
					responseHeaders.set("LunaStatus", "MediaVo Xml could not be saved");
					responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.METHOD_FAILURE);
					e.printStackTrace();
					logger.error("MediaVo Xml could not be saved in repository-" + e.toString());
				}
			} else {
				responseHeaders.set("LunaStatus", "MediaVo Xml not found!");
				responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.METHOD_FAILURE);
			}
		}

		logger.debug("Time elapsed in addMetadataHandler(): " + (System.currentTimeMillis() - starttime)+ "ms");
		return responseEntity;
	}

	/**
	 * Writes JSON straight to the response instead of returning a body. The object holds
	 * metadataSummary for media type 7, metadata, transcript, and repeated label and landmark
	 * keys; an unknown media yields "{}".
	 */
	@RequestMapping(value = "/getMetadata", method = RequestMethod.GET)
	@ResponseBody
	public void getMetadataHandler(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId,
			@RequestParam(value = "mediaId", required = true, defaultValue = "") String mediaId) throws Exception {
		net.sf.json.JSONObject toReturn = new net.sf.json.JSONObject();
		Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
		requireOwnedMedia(request, collection, mediaId);
		MediaVo mediaDoc = inscribe.getMediaXml(collection.getId(), mediaId, true);
		if (mediaDoc != null) {
			if (mediaDoc.getMediaType().equals(7)) {
				Map<String, String> metadataSummary = mediaDoc.getMetadataSummaryMap();
				if (metadataSummary != null && !metadataSummary.isEmpty()) {
					net.sf.json.JSONObject metadataSummaryJson = new net.sf.json.JSONObject();
					metadataSummaryJson.accumulateAll(metadataSummary);
					toReturn.element("metadataSummary", metadataSummary);
				}
			}
			net.sf.json.JSONObject metadataJson = mediaDoc.getMetaData(false);
			if (metadataJson != null && !metadataJson.isEmpty()) {
				toReturn.element("metadata", metadataJson);
			}

			// check for extracted infos
			ImageAnalysis ia = mediaDoc.getImageAnalysis();
			if (ia != null && ia.getTranscript() != null) {
				toReturn.element("transcript", ia.getTranscript());
			}

			// check for labels
			if (ia != null && ia.getLabels() != null) {
				// accumulate keeps a single value as a plain string and turns repeats into an
				// array: labels "sky" and "tree" give "label":["sky","tree"], while one label
				// gives "label":"sky".
				for (String label: ia.getLabels()) {
					toReturn.accumulate("label", label);
				}
			}

			if (ia != null && ia.getLandmarks() != null) {
				// Landmarks pass through a HashSet, so duplicates are dropped and their order is
				// not kept.
				Set<String> landMarkSet = new HashSet<String>(ia.getLandmarks());
				for (String landmark: landMarkSet) {
					toReturn.accumulate("landmark", landmark);
				}
			}
		}

		response.setContentType(MediaType.APPLICATION_JSON.toString());
		response.setCharacterEncoding("UTF-8");

		PrintWriter pr = response.getWriter();
		pr.write(toReturn.toString());
	}

	/**
	 * Returns the supplemental file's JSON under supplMetadata. The media document is first read
	 * with the true flag as an existence test, then read with false, falling back to true; lookup
	 * errors are logged and leave "{}".
	 */
	@RequestMapping(value = "/getSupplMetadata", method = RequestMethod.GET)
	@ResponseBody
	public void getSupplMetadataHandler(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId,
			@RequestParam(value = "mediaId", required = true, defaultValue = "") String mediaId,
			@RequestParam(value = "supplFileName", required = true, defaultValue = "") String supplFileName)
			throws Exception {
		net.sf.json.JSONObject toReturn = new net.sf.json.JSONObject();
		Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
		requireOwnedMedia(request, collection, mediaId);
		MediaVo mediaDoc = inscribe.getMediaXml(collection.getId(), mediaId, true);
		if (mediaDoc != null) {
			try {
				MediaVo mediaXml = inscribe.getMediaXml(collection.getId(), mediaId, false);
				if (mediaXml == null) {
					mediaXml = inscribe.getMediaXml(collection.getId(), mediaId, true);
				}
				toReturn.element("supplMetadata", mediaXml.getMediaSupplJson(supplFileName));
			} catch (Exception e) {
				logger.error("Error while retreiving the supplemental info for " + mediaId + "\n", e);
			}

		}

		response.setContentType(MediaType.APPLICATION_JSON.toString());
		response.setCharacterEncoding("UTF-8");

		PrintWriter pr = response.getWriter();
		pr.write(toReturn.toString());
	}

	/**
	 * Writes the JSON returned by getMediaSupplJsonById for the given supplemental id, or "{}"
	 * when the media is not found.
	 */
	@RequestMapping(value = "/getSupplMetadataById", method = RequestMethod.GET)
	@ResponseBody
	public void getSupplMetadataByIdHandler(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId,
			@RequestParam(value = "mediaId", required = true, defaultValue = "") String mediaId,
			@RequestParam(value = "supplId", required = true, defaultValue = "") String supplId)
			throws Exception {
		net.sf.json.JSONObject toReturn = new net.sf.json.JSONObject();
		Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
		requireOwnedMedia(request, collection, mediaId);
		MediaVo mediaDoc = inscribe.getMediaXml(collection.getId(), mediaId, true);
		if (mediaDoc != null) {
			toReturn = mediaDoc.getMediaSupplJsonById(supplId);
		}

		response.setContentType(MediaType.APPLICATION_JSON.toString());
		response.setCharacterEncoding("UTF-8");

		PrintWriter pr = response.getWriter();
		pr.write(toReturn.toString());
	}

	/**
	 * Returns a record's display field map as {"fieldValueMap": ...} built with Gson, or "{}" when
	 * the record is not found.
	 */
	@RequestMapping(value = "/getRecordById", method = RequestMethod.GET)
	@ResponseBody
	public void getRecordByIdHandler(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId,
			@RequestParam(value = "recordId", required = true, defaultValue = "") String recordId)
			throws Exception {
		JsonObject toReturn = new JsonObject();
		Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
		requireOwnedRecord(request, collection, Template.entityType.Record, recordId);
		inscribe.getSchema(collection.getCollectionIdString());
		// The record is read for the request's user.
		Record r = inscribe.getRecord(collection.getId(), recordId, controllerHelper.getUser(request));
		if (r != null) {
			toReturn.add("fieldValueMap", r.getFieldsDisplayMap());
		}

		response.setContentType(MediaType.APPLICATION_JSON.toString());
		response.setCharacterEncoding("UTF-8");

		PrintWriter pr = response.getWriter();
		pr.write(toReturn.toString());
	}

	/**
	 * Deletes one owned record and commits the index; "0" only when that throws, "1" otherwise,
	 * including for non-multipart requests.
	 */
	@RequestMapping(value = "/deleteRecordById", method = RequestMethod.POST)
	@ResponseBody
	public String recordDeleteHandler(HttpServletRequest request, HttpServletResponse response) {
		User user = null;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			String[] paramCollectionId = paramMap.get("collectionId");
			String[] paramRecordId = paramMap.get("recordId");
			String lunaCollectionId = paramCollectionId[0];
			String recordId = paramRecordId[0];
			user = controllerHelper.getUser(request);
			requireOwnedRecord(request, CollectionService.getCollectionByLunaCollectionId(lunaCollectionId),
					Template.entityType.Record, recordId);

			try {
				Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
				inscribe.deleteRecord(collection.getId(), recordId, user);
				inscribe.commitIndex();
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Record Deletion failed " + e.toString());
				return "0";

			}
			logger.info("Record deleted, recordId = " + recordId);
		}
		return "1";
	}

	/**
	 * Runs batch-wide auto linking with the given option and field. Answers 201 on success, 420
	 * with a LunaStatus reason otherwise, and a null entity for non-multipart requests.
	 */
	@RequestMapping(value = "/doAutoLinking", method = RequestMethod.POST)
	public ResponseEntity<String> autoLinkingHandler(HttpServletRequest request, HttpServletResponse response) {
		int linkOption = 0;
		List<InscribeMediaRecord> mediaRecords = new ArrayList<InscribeMediaRecord>();
		List<InscribeMedia> medias = new ArrayList<InscribeMedia>();
		Schema schema = null;
		User user = null;
		HttpHeaders responseHeaders = new HttpHeaders();
		ResponseEntity<String> responseEntity = null;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);

		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			String[] paramCollectionId = paramMap.get("collectionId");
			String[] paramAutoLinkOption = paramMap.get("autoLinkOption");
			String[] paramAutoLinkField = paramMap.get("autoLinkField");
			String[] paramBatchId = paramMap.get("batchId");
			String lunaCollectionId = paramCollectionId[0];
			String autoLinkOption = paramAutoLinkOption[0];
			String autoLinkField = paramAutoLinkField[0];
			String batchId = paramBatchId[0];
			user = controllerHelper.getUser(request);
			requireOwnedBatch(request, batchId, CollectionService.getCollectionByLunaCollectionId(lunaCollectionId));
			batchId = Long.toString(Long.parseLong(batchId));

			try {
				// The schema is looked up by the raw collection id string; a missing schema stops
				// the request before any linking.
				schema = inscribe.getSchema(lunaCollectionId);
				if (schema == null) {
					responseHeaders.set("LunaStatus", "No schema exists!");
					return new ResponseEntity<String>(null, responseHeaders,
							HttpStatus.METHOD_FAILURE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				responseHeaders.set("LunaStatus", "Error in getting schema!");
				return new ResponseEntity<String>(null, responseHeaders,
						HttpStatus.METHOD_FAILURE);
			}

			try {
				if (schema != null) {
					// A blank link field falls back to the first template field named "filename"
					// in any letter case, e.g. "FileName"; if none exists, the blank value goes on
					// to applyBatchLinking.
					if (autoLinkField == null || StringUtils.isBlank(autoLinkField)) {
						List<String> fieldList = schema.getTemplate().getFieldList();
						if (fieldList != null) {
							for (String field : fieldList) {
								if (StringUtils.equalsIgnoreCase(field, "filename")) {
									autoLinkField = field;
									break;
								}
							}
						}
					}
				}

			} catch (Exception e1) {
				e1.printStackTrace();
			}


			try {
				// A non-numeric option and any failure inside applyBatchLinking both end in the
				// same "Invalid linking option" answer.
				linkOption = Integer.parseInt(autoLinkOption);
				inscribe.applyBatchLinking(
						linkOption,
						autoLinkField,
						lunaCollectionId,
						batchId, user);

				responseHeaders.set("LunaStatus", "created");
				responseEntity = new ResponseEntity<String>("", responseHeaders,
						HttpStatus.CREATED);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Invalid linking option " + e.toString());
				responseHeaders.set("LunaStatus", "Invalid linking option");
				responseEntity = new ResponseEntity<String>(null,
						responseHeaders, HttpStatus.METHOD_FAILURE);
			}

		}

		return responseEntity;
	}

	/**
	 * Links one media file, named by the filename field, in an owned batch. The number of links
	 * made comes back in the numOfLinks header with 201.
	 */
	@RequestMapping(value = "/links", method = RequestMethod.POST)
	public ResponseEntity<String> singleMediaLinkingHandler(HttpServletRequest request, HttpServletResponse response) {
		int linkOption = 0;
		Schema schema = null;
		User user = null;
		HttpHeaders responseHeaders = new HttpHeaders();
		ResponseEntity<String> responseEntity = null;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);

		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			String[] paramFilename = paramMap.get("filename");
			String[] paramCollectionId = paramMap.get("collectionId");
			String[] paramLinkOption = paramMap.get("linkOption");
			String[] paramLinkField = paramMap.get("linkField");
			String[] paramBatchId = paramMap.get("batchId");
			String filename = paramFilename[0];
			String lunaCollectionId = paramCollectionId[0];
			String sLinkOption = paramLinkOption[0];
			String sLinkField = paramLinkField[0];
			String batchId = paramBatchId[0];
			user = controllerHelper.getUser(request);
			requireOwnedBatch(request, batchId, CollectionService.getCollectionByLunaCollectionId(lunaCollectionId));
			batchId = Long.toString(Long.parseLong(batchId));

			try {
				schema = inscribe.getSchema(lunaCollectionId);
				if (schema == null) {
					responseHeaders.set("LunaStatus", "No schema exists!");
					return new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				responseHeaders.set("LunaStatus", "Error in getting schema!");
				return new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
			}


			try {
				linkOption = Integer.parseInt(sLinkOption);
				int numOfLinks = inscribe.applySingleMediaLinking(filename, linkOption, sLinkField, lunaCollectionId, batchId, user);

				responseHeaders.set("LunaStatus", "created");
				responseHeaders.set("numOfLinks", String.valueOf(numOfLinks));
				responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.CREATED);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Invalid linking option " + e.toString());
				responseHeaders.set("LunaStatus", "Invalid linking option");
				responseEntity = new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
			}

		}

		return responseEntity;
	}


	/**
	 * Hands a generated private key for a target user to a service user. The service user's
	 * credentials arrive in the Authc header as Base64 of "user:password" and must belong to an
	 * administrator or super admin. The target comes from decrypting requestString and must exist,
	 * be enabled and hold uploader permission. Each failed step answers 401, 403, 400 or 500, and
	 * names pass through logSafe before logging.
	 */
	@RequestMapping(value = "/getPrivateKey", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<String> getPrivateKeyHandler(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "requestString", required = true, defaultValue = "") String requestString,
			@RequestParam(value = "algorithm", required = true, defaultValue = "") String algorithm) {
		String remoteIp = request.getRemoteAddr();
		String authc = request.getHeader("Authc");

		if (StringUtils.isBlank(authc)) {
			logger.warn("getPrivateKey unauthorized from " + remoteIp + " for service user " + "unknown");
			return new ResponseEntity<>("Unauthorized", HttpStatus.UNAUTHORIZED);
		}

		// Decoded as UTF-8 and split at the first colon, so "svc:a:b" gives user "svc" and
		// password "a:b". Text without a colon leaves both null and fails below.
		String credentials = new String(Base64.decodeBase64(authc), StandardCharsets.UTF_8);
		int separator = credentials.indexOf(':');
		String serviceUser = separator < 0 ? null : credentials.substring(0, separator);
		String password = separator < 0 ? null : credentials.substring(separator + 1);

		if (StringUtils.isBlank(serviceUser) || StringUtils.isBlank(password)) {
			logger.warn("getPrivateKey unauthorized from " + remoteIp + " for service user " + logSafe(serviceUser));
			return new ResponseEntity<>("Unauthorized", HttpStatus.UNAUTHORIZED);
		}

		LunaWebSecurityManager mgr = (LunaWebSecurityManager) SecurityUtils.getSecurityManager();
		IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(serviceUser, password);
		// The caller's remote address is attached to the token passed to authenticate.
		token.setIpAddress(remoteIp);

		AuthenticationInfo info;

		try {
			info = mgr.authenticate(token);
		} catch (AuthenticationException e) {
			logger.warn(
					"getPrivateKey unauthorized from " + remoteIp + " for service user " + logSafe(serviceUser)
							+ " (" + e.getClass().getSimpleName() + ")");
			return new ResponseEntity<>("Unauthorized", HttpStatus.UNAUTHORIZED);
		}

		// Either the administrator permission or the super admin role is enough.
		if (!mgr.isPermitted(info.getPrincipals(), PermissionManager.getLunaAdministrator())
				&& !mgr.hasRole(info.getPrincipals(), PermissionManager.getRoleSuperAdmin())) {

			logger.warn("getPrivateKey forbidden from " + remoteIp + " for service user " + logSafe(serviceUser));
			return new ResponseEntity<>("Forbidden", HttpStatus.FORBIDDEN);
		}

		// A blank algorithm becomes null before it is passed to decryptRequestString.
		if (StringUtils.isBlank(algorithm)) {
			algorithm = null;
		}

		String target = uploaderSecurityService.decryptRequestString(requestString, algorithm);

		if (StringUtils.isBlank(target)) {
			logger.warn("getPrivateKey bad request from " + remoteIp + " for service user " + logSafe(serviceUser));
			return new ResponseEntity<>("Bad request", HttpStatus.BAD_REQUEST);
		}

		// Runtime failures while resolving the target user are answered with 403, the same as a
		// missing or disabled user.
		try {
			User user = mgr.getUser(target);
			// The target's uploader permission is checked in the first realm that authenticated
			// the service user.
			String realmName = info.getPrincipals().getRealmNames().iterator().next();

			if (user == null || !user.isEnabled()
					|| !mgr.isPermitted(new SimplePrincipalCollection(target, realmName),
					PermissionManager.getLunaUploader())) {

				logger.warn("getPrivateKey forbidden from " + remoteIp + " for target user " + logSafe(target));
				return new ResponseEntity<>("Forbidden", HttpStatus.FORBIDDEN);
			}
		} catch (RuntimeException e) {
			logger.warn("getPrivateKey forbidden from " + remoteIp + " for target user " + logSafe(target)
					+ " (" + e.getClass().getSimpleName() + ")");
			return new ResponseEntity<>("Forbidden", HttpStatus.FORBIDDEN);
		}

		String key = uploaderSecurityService.generatePrivateKey(target, request);

		if (StringUtils.isBlank(key)) {
			logger.warn("getPrivateKey key generation failed from " + remoteIp + " for target user "
					+ logSafe(target));
			return new ResponseEntity<>("Internal server error", HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return new ResponseEntity<>(key, HttpStatus.OK);
	}

	/**
	 * Prepares a value for log lines: null becomes empty, CR, LF and tab become '_', and the
	 * result is cut to 64 characters, so "a\nb" logs as "a_b".
	 */
	private static String logSafe(String value) {
		return StringUtils.left(StringUtils.defaultString(value).replaceAll("[\\r\\n\\t]", "_"), 64);
	}

	/**
	 * Builds controllerHelper from the same editor, so the two always refer to one Editor.
	 */
	@Autowired
	public void setInscribe(Editor editor) {
		this.inscribe = editor;
		this.controllerHelper = new ControllerHelper(this.inscribe);
	}

	/**
	 * Injects the marshaller bean named jaxb2Marshaller, used for every posted XML field.
	 */
	@Autowired
	public void setJaxb2Marshaller(@Qualifier("jaxb2Marshaller") Jaxb2Marshaller jaxb2Marshaller) {
		this.jaxb2Marshaller = jaxb2Marshaller;
	}

	/**
	 * Loads the batch by id in the given collection and lets UploaderBatchVisibility decide
	 * whether the ticket user owns it, returning the batch it yields. A null collection, a
	 * non-numeric id and a lookup exception all pass null as the batch, which leaves the outcome
	 * to requireOwnedBatch.
	 */
	private MediaBatch requireOwnedBatch(HttpServletRequest request, String batchId, Collection collection) {
		User user = controllerHelper.getUser(request);
		Long userId = UploaderBatchVisibility.requireTicketUserId(user == null ? null : Long.valueOf(user.getId()));
		if (collection == null) {
			return UploaderBatchVisibility.requireOwnedBatch(null, userId);
		}
		MediaBatch batch = null;
		try {
			batch = mediaBatchService.getMediaBatchByBatchId(Long.parseLong(batchId), collection);
		} catch (Exception e) {
			return UploaderBatchVisibility.requireOwnedBatch(null, userId);
		}
		return UploaderBatchVisibility.requireOwnedBatch(batch, userId);
	}

	/**
	 * Used where no collection is sent. It tries each cached collection in order, applies the
	 * ownership rule to the first one that yields a batch, and skips collections whose lookup
	 * throws. If none matches, null goes to requireOwnedBatch.
	 */
	private MediaBatch requireOwnedBatchAcrossCollections(HttpServletRequest request, String batchId) {
		User user = controllerHelper.getUser(request);
		Long userId = UploaderBatchVisibility.requireTicketUserId(user == null ? null : Long.valueOf(user.getId()));
		List<Collection> collections = inscribe.getCollectionCache();
		if (collections != null) {
			for (Collection collection : collections) {
				MediaBatch batch = null;
				try {
					batch = mediaBatchService.getMediaBatchByBatchId(Long.parseLong(batchId), collection);
				} catch (Exception e) {
					continue;
				}
				if (batch != null) {
					return UploaderBatchVisibility.requireOwnedBatch(batch, userId);
				}
			}
		}
		return UploaderBatchVisibility.requireOwnedBatch(null, userId);
	}

	/**
	 * Throws forbidItem when the collection is null or the media document cannot be loaded.
	 * Otherwise the decision uses the batch ids recorded in the media document, loading each batch
	 * through batchLoader.
	 */
	private void requireOwnedMedia(HttpServletRequest request, Collection collection, String mediaId) {
		User user = controllerHelper.getUser(request);
		Long userId = UploaderBatchVisibility.requireTicketUserId(user == null ? null : Long.valueOf(user.getId()));
		if (collection == null) {
			throw UploaderBatchVisibility.forbidItem();
		}
		MediaVo doc = loadMediaXml(collection, mediaId);
		if (doc == null) {
			throw UploaderBatchVisibility.forbidItem();
		}
		UploaderBatchVisibility.requireOwnedOrLegacy(true,
				UploaderBatchVisibility.batchIdsOf(doc.getDocument()), batchLoader(collection), userId);
	}

	/**
	 * Record ownership where the record must exist: a record that cannot be loaded is passed on as
	 * not present.
	 */
	private void requireOwnedRecord(HttpServletRequest request, Collection collection, Template.entityType type,
			String recordId) {
		requireOwnedRecordAccess(request, collection, type, recordId, false);
	}

	/**
	 * Same check, but a record that cannot be loaded is let through without a decision.
	 */
	private void requireOwnedRecordIfPresent(HttpServletRequest request, Collection collection,
			Template.entityType type, String recordId) {
		requireOwnedRecordAccess(request, collection, type, recordId, true);
	}

	/**
	 * Shared by both record checks. allowMissing matters only when the record cannot be loaded:
	 * true returns early, while false hands requireOwnedOrLegacy a false existence flag and the
	 * batch ids of a null document.
	 */
	private void requireOwnedRecordAccess(HttpServletRequest request, Collection collection, Template.entityType type,
			String recordId, boolean allowMissing) {
		User user = controllerHelper.getUser(request);
		Long userId = UploaderBatchVisibility.requireTicketUserId(user == null ? null : Long.valueOf(user.getId()));
		if (collection == null) {
			throw UploaderBatchVisibility.forbidItem();
		}
		Document doc = loadRecordDoc(collection, type, recordId);
		if (doc == null && allowMissing) {
			return;
		}
		UploaderBatchVisibility.requireOwnedOrLegacy(doc != null, UploaderBatchVisibility.batchIdsOf(doc),
				batchLoader(collection), userId);
	}

	/**
	 * Tries getRecord with the last flag true and then false. An exception from either attempt
	 * counts as not found, so callers only ever see a document or null.
	 */
	private Document loadRecordDoc(Collection collection, Template.entityType type, String recordId) {
		Document doc = null;
		try {
			doc = inscribe.getRepository().getRecord(collection.getId(), type, null, recordId, null, true);
		} catch (Exception e) {
			doc = null;
		}
		if (doc == null) {
			try {
				doc = inscribe.getRepository().getRecord(collection.getId(), type, null, recordId, null, false);
			} catch (Exception e) {
				doc = null;
			}
		}
		return doc;
	}

	/**
	 * Quick path for media already in the checked batch. Null or non-numeric ids are forbidden,
	 * and the id is trimmed before parsing, so " 42 " matches media 42. Other media fall back to
	 * requireOwnedMedia with the untrimmed string.
	 */
	private void requireMediaInBatch(HttpServletRequest request, Collection collection, MediaBatch checkedBatch,
			String mediaId) {
		if (mediaId == null) {
			throw UploaderBatchVisibility.forbidItem();
		}
		long id;
		try {
			id = Long.parseLong(mediaId.trim());
		} catch (NumberFormatException e) {
			throw UploaderBatchVisibility.forbidItem();
		}
		if (UploaderBatchVisibility.batchHasMedia(checkedBatch, id)) {
			return;
		}
		requireOwnedMedia(request, collection, mediaId);
	}

	/**
	 * Passes without a decision when the element is null, has media id 0 or less, has its media in
	 * the checked batch, or names media whose document cannot be loaded. Only an existing media
	 * from elsewhere is checked for ownership.
	 */
	private void requireElementInBatch(HttpServletRequest request, Collection collection, MediaBatch checkedBatch,
			MediaBatchElement element) {
		if (element == null) {
			return;
		}
		long mediaId = element.getMediaId();
		if (mediaId <= 0 || UploaderBatchVisibility.batchHasMedia(checkedBatch, mediaId)) {
			return;
		}
		MediaVo doc = loadMediaXml(collection, String.valueOf(mediaId));
		if (doc == null) {
			return;
		}
		User user = controllerHelper.getUser(request);
		Long userId = UploaderBatchVisibility.requireTicketUserId(user == null ? null : Long.valueOf(user.getId()));
		UploaderBatchVisibility.requireOwnedOrLegacy(true,
				UploaderBatchVisibility.batchIdsOf(doc.getDocument()), batchLoader(collection), userId);
	}

	/**
	 * Reads the media document with the flag true, then with false when that gives null;
	 * exceptions count as not found.
	 */
	private MediaVo loadMediaXml(Collection collection, String mediaId) {
		MediaVo doc = null;
		try {
			doc = inscribe.getRepository().getMedia(collection.getId(), mediaId, true);
			if (doc == null) {
				doc = inscribe.getRepository().getMedia(collection.getId(), mediaId, false);
			}
		} catch (Exception e) {
			doc = null;
		}
		return doc;
	}

	/**
	 * Lets UploaderBatchVisibility load batches of this collection by id on demand; a failed load
	 * answers null instead of throwing.
	 */
	private UploaderBatchVisibility.BatchLoader batchLoader(Collection collection) {
		return id -> {
			try {
				return mediaBatchService.getMediaBatchByBatchId(id, collection);
			} catch (Exception e) {
				return null;
			}
		};
	}

	/**
	 * Loads an owned batch and, for non-book batches, drops every element whose id differs from
	 * its parent element id, leaving the top-level elements: element 10 with parent 10 stays,
	 * element 11 with parent 10 goes. An error is logged and the batch, or null when it never
	 * loaded, is returned.
	 */
	private MediaBatch getMediaBatchById(HttpServletRequest request, String mediaBatchId, String collectionId)
	{
		Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
		requireOwnedBatch(request, mediaBatchId, collection);
		mediaBatchId = Long.toString(Long.parseLong(mediaBatchId));
		MediaBatch mediaBatch = null;
		try
		{
			mediaBatch = mediaBatchService.getMediaBatchByBatchId(Long.parseLong(mediaBatchId), collection);

			if ((mediaBatch != null) && (mediaBatch.getBatchElements() != null) && !mediaBatch.isBookBatch()) {
				Iterator<MediaBatchElement> iterator = mediaBatch.getBatchElements().iterator();
				while (iterator.hasNext()) {
					MediaBatchElement mbe = iterator.next();
					if (mbe.getBatchElementId() != mbe.getParentElementId()) {
						iterator.remove();
					}

				}

			}

		}
		catch (Exception e)
		{
			logger.error("Error in getMediaBatchByIdHandler()", e);
		}

		return mediaBatch;
	}

	/**
	 * Builds one group per batch element, holding its supplemental elements; when the element's
	 * cloud status is above 0, the element itself is placed first in its group. An error is logged
	 * and returns the list without its items, or null when the batch had not loaded.
	 */
	private BatchSupplMediaList getBatchElementsByType(HttpServletRequest request, String mediaBatchId, String collectionId, String elementType)
	{
		BatchSupplMediaList batchSupplList = null;
		Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
		requireOwnedBatch(request, mediaBatchId, collection);
		mediaBatchId = Long.toString(Long.parseLong(mediaBatchId));
		try {
			MediaBatch batch = mediaBatchService.getMediaBatchById(
					Long.parseLong(mediaBatchId), collection);

			if ((batch != null) && (batch.getBatchElements() != null)) {
				batchSupplList = new BatchSupplMediaList(batch.getBatchElements().size());
				List<SupplMediaList> mediaSupplList = new ArrayList<SupplMediaList>();
				for (MediaBatchElement srcElement : batch.getBatchElements()) {
					SupplMediaList thisMedia = new SupplMediaList();
					thisMedia.setParentName(srcElement.getSrcFileName());
					List<MediaBatchElement> supplElements = mediaBatchService.getMediaSupplElements(
							Long.parseLong(mediaBatchId),
							srcElement.getBatchElementId(),
							collection);

					// add the source element in front of its supplements if it has been uploaded to cloud
					if (srcElement.getGoogleCloudStatus() > 0) {
						if (supplElements == null) {
							// A null supplemental list is replaced, so the source element can
							// still be listed alone.
							supplElements = new ArrayList<MediaBatchElement>();
						}

						supplElements.add(0, srcElement);
					}
					thisMedia.setBatchElements(supplElements);
					mediaSupplList.add(thisMedia);
				}
				batchSupplList.setMediaSupplItems(mediaSupplList);
			}

		} catch (Exception e) {
			logger.error("Error in getMediaBatchByIdHandler()");
			e.printStackTrace();
		}

		return batchSupplList;
	}

	/**
	 * Returns a single group holding the supplemental elements of the given parent element. A
	 * non-numeric parent id is caught, and the list comes back without items set.
	 */
	private BatchSupplMediaList getSupplByParentId(HttpServletRequest request, String mediaBatchId, String collectionId, String parentElementId)
	{
		BatchSupplMediaList batchSupplList = null;
		Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
		requireOwnedBatch(request, mediaBatchId, collection);
		mediaBatchId = Long.toString(Long.parseLong(mediaBatchId));
		try {
			batchSupplList = new BatchSupplMediaList(1);
			List<SupplMediaList> mediaSupplList = new ArrayList<SupplMediaList>();
			SupplMediaList thisMedia = new SupplMediaList();

			List<MediaBatchElement> supplElements = mediaBatchService.getMediaSupplElements(
					Long.parseLong(mediaBatchId),
					Long.parseLong(parentElementId),
					collection);

			thisMedia.setBatchElements(supplElements);
			mediaSupplList.add(thisMedia);

			batchSupplList.setMediaSupplItems(mediaSupplList);
		} catch (Exception e) {
			logger.error("Error in getSupplByParentId()");
			e.printStackTrace();
		}


		return batchSupplList;
	}

	/**
	 * Returns the user's allowed file extensions as text; a blank username gives an empty string
	 * without a lookup.
	 */
	@RequestMapping(value = "/file/extensions/allowed", method = RequestMethod.GET)
	@ResponseBody
	public String getAllowedFileExtensions(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "username", required = true, defaultValue = "") String username) throws Exception {
		String allowedFileExtensions = "";
		if (StringUtils.isNotBlank(username)) {
			allowedFileExtensions = userService.getAllowedFileExtensions(username);
		}
		return allowedFileExtensions;
	}

	/**
	 * Finds all media and records of an owned batch in two searches. The first asks for one row to
	 * learn the total; the second asks for exactly that many, e.g. 250 hits means a size of 250,
	 * or -1 when there were none. Errors return null.
	 */
	private List<InscribeMedia> getInscribeMediaByBatchId(HttpServletRequest request, String lunaCollectionId, User user,
			String batchId) {
		requireOwnedBatch(request, batchId, CollectionService.getCollectionByLunaCollectionId(lunaCollectionId));
		batchId = Long.toString(Long.parseLong(batchId));
		List<String> recordFields = new ArrayList<String>();
		recordFields.add(SearchDAO.INTERNAL._ID.toString());
		recordFields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
		recordFields.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
		recordFields.add(MediaVo.INDEX_FIELD.URLSIZE1.toString());
		recordFields.add(MediaVo.INDEX_FIELD.URLSIZE2.toString());
		recordFields.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
		recordFields.add(SearchDAO.INTERNAL._STATUS.toString());
		recordFields.add(SearchDAO.INTERNAL._COLLECTION.toString());
		recordFields.add(SearchDAO.INTERNAL._MEDIAID.toString());

		// Queries both the media batch id and the record batch id fields for this batch.
		String query = batchId != null ? SearchDAO.INTERNAL._MEDIA_BATCHID.toString() + ":" + batchId
				+ " " + SearchDAO.INTERNAL._RECORD_BATCHID.toString() + ":" + batchId
				: SearchDAO.INTERNAL._COLLECTION.toString() + ":" + lunaCollectionId;
		List<LunaCollectionId> lcids = new ArrayList<LunaCollectionId>();
		lcids.add(new LunaCollectionId(lunaCollectionId));
		InscribeMediaSearchResult imsr;
		try {
			imsr = inscribe.findRecordMedia(lcids, user, query, null, null, false,
					recordFields, null, null, 0, 1);
			int elementCount = imsr.getTotalResults();
			return inscribe
					.findRecordMedia(lcids, user, query, null, null, false,
							recordFields, null, null, 0,
							elementCount == 0 ? -1 : elementCount).getMediaList();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Deletes each id according to deleteTarget: "Media" removes the media part, "Record" the
	 * record part, "Independent" the whole id as an independent record, and "xMediaRec" both parts
	 * or whichever exists. Names match case-sensitively, and other values delete nothing. Single
	 * failures are logged and the loop goes on; the index is committed once at the end, even when
	 * nothing was deleted.
	 */
	private boolean deleteRequest(LunaCollectionId lunaCollectionId, String deleteTarget, String[] selectedIds, User user) {
		boolean isDeleted = false;
		if (StringUtils.isNotEmpty(deleteTarget) && selectedIds != null && selectedIds.length > 0) {
			for (String id : selectedIds) {
				// Each id is split into its media and record parts by InscribeMedia; either part
				// may be null.
				String mediaId = InscribeMedia.getMediaId(id, true);
				String recordId = InscribeMedia.getRecordId(id, true);
				if (deleteTarget.equals("Media") && mediaId != null) {
					try {
						inscribe.deleteMedia(lunaCollectionId, mediaId, user);
					} catch (Exception e) {
						logger.error("Error while deleting media- " + mediaId, e);
					}
				} else if (deleteTarget.equals("Record") && recordId != null) {
					try {
						inscribe.deleteRecord(lunaCollectionId, recordId, user);
					} catch (Exception e) {
						logger.error("Error while deleting record- " + recordId, e);
					}
				} else if (deleteTarget.equals("Independent") && id != null) {
					try {
						inscribe.deleteRecord(lunaCollectionId, Template.entityType.Independent, id, user);
					} catch (Exception e) {
						logger.error("Error while deleting record- " + recordId, e);
					}
				} else if (deleteTarget.equals("xMediaRec")){
					try {
						if (StringUtils.isNotEmpty(recordId) && StringUtils.isNotEmpty(mediaId)) {
							inscribe.deleteRecordAndMedia(lunaCollectionId, recordId, mediaId, user);
						} else if (StringUtils.isNotEmpty(recordId)) {
							inscribe.deleteRecord(lunaCollectionId, recordId, user);
						} else if (StringUtils.isNotEmpty(mediaId)) {
							inscribe.deleteMedia(lunaCollectionId, mediaId, user);
						}
					} catch (Exception e) {
						logger.error("Error while deleting media- " + mediaId, e);
					}
				}
			}
		}
		inscribe.commitIndex();
		return isDeleted;
	}

	/**
	 * Returns the import status of named files in a batch. No collection is sent, so ownership is
	 * checked across the cached collections. Names in fileNames are separated by "]|#", and any
	 * failure answers 420 with the status "Invalid Ticket!".
	 */
	@RequestMapping(value = "/fileimport/status", method = RequestMethod.POST)
	public ResponseEntity<FileImportStatusList> fileImportStatusHandler(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "batchId", required = true, defaultValue = "") String mediaBatchId) throws Exception {
		requireOwnedBatchAcrossCollections(request, mediaBatchId);
		HttpHeaders responseHeaders = new HttpHeaders();
		ResponseEntity<FileImportStatusList> responseEntity = null;

		// Requires a multipart request; the cast throws for anything else.
		MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
		Map<String, String[]> paramMap = multipartRequest.getParameterMap();

		String[] paramValues = paramMap.get("fileNames");
		String nameList = null;
		String[] filenames = null;
		if (paramValues != null) {
			nameList = paramValues[0];
			filenames = StringUtils.splitByWholeSeparator(nameList, "]|#");
		}
		try {
			long batchId = Long.parseLong(mediaBatchId);
			FileImportStatusList status = inscribe.getFileImportStatusList(batchId, filenames);
			responseHeaders.set("LunaStatus", "Success");
			responseEntity = new ResponseEntity<FileImportStatusList>(status, responseHeaders,
					HttpStatus.OK);
		} catch (Exception e) {
			logger.error(e.toString());
			responseHeaders.set("LunaStatus", "Invalid Ticket!");
			responseEntity = new ResponseEntity<FileImportStatusList>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
		}

		return responseEntity;
	}

	/**
	 * Returns an authority's records in an owned batch, always with 200 and LunaStatus "Success".
	 * Requested fields, or else the schema's template fields, follow the fixed id, collection and
	 * commit fields; a null entityTypeName goes to getAuthorities as it is.
	 */
	@RequestMapping(value = "/authoritiesByName", method = RequestMethod.POST)
	public ResponseEntity<InscribeMediaRecordList> authoritiesByNameHandler(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
			@RequestParam(value = "batchId", required = true, defaultValue = "") String batchId) throws Exception {
		Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
		requireOwnedBatch(request, batchId, collection);
		batchId = Long.toString(Long.parseLong(batchId));
		Schema schema = inscribe.getSchema(collection.getCollectionIdString());
		List<InscribeMediaRecord> inscribeMediaRecords = new ArrayList<InscribeMediaRecord>();

		MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
		Map<String, String[]> paramMap = multipartRequest.getParameterMap();
		String[] paramValues = paramMap.get("fieldList");
		String fieldList = null;
		String[] fields = null;
		if (paramValues != null) {
			fieldList = paramValues[0];
			fields = StringUtils.split(fieldList, ",");
		}

		String entityTypeName = null;
		paramValues = paramMap.get("entityTypeName");
		if (paramValues != null) {
			entityTypeName = paramValues[0];
		}


		if (StringUtils.isNotEmpty(batchId)) {
			List<String> recordFields = new ArrayList<String>();
			recordFields.add(SearchDAO.INTERNAL._ID.toString());
			recordFields.add(SearchDAO.INTERNAL._COLLECTION.toString());
			recordFields.add(SearchDAO.INTERNAL._COMMIT.toString());
			if (fields != null && fields.length > 0) {
				for (String f : fields) {
					recordFields.add(f);
				}
			} else if (schema != null) {
				recordFields.addAll(schema.getTemplate().getFieldList());
			}
			User user = controllerHelper.getUser(request);

			// Integer.parseInt limits batch ids here to the int range.
			inscribeMediaRecords = getAuthorities(request, collection, Integer.parseInt(batchId), entityTypeName, recordFields, user);
		}

		InscribeMediaRecordList inscribeMediaRecordList = new InscribeMediaRecordList(inscribeMediaRecords);
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.set("LunaStatus", "Success");
		return new ResponseEntity<InscribeMediaRecordList>(inscribeMediaRecordList, responseHeaders,
				HttpStatus.OK);
	}


	/**
	 * Maps each independent entity of the collection's schema to its display name, in template
	 * order thanks to LinkedHashMap. No schema gives an empty map, and an error mid-loop keeps the
	 * entries gathered so far.
	 */
	@RequestMapping(value = "/authorityList", method = RequestMethod.GET)
	@ResponseBody
	public StringMap authorityListHandler(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
			@RequestParam(value = "mediaBatchId", required = true, defaultValue = "") String mediaBatchId)
			throws Exception {
		LinkedHashMap<String, String> toReturn = new LinkedHashMap<String, String>();
		Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
		requireOwnedBatch(request, mediaBatchId, collection);
		mediaBatchId = Long.toString(Long.parseLong(mediaBatchId));
		Schema schema = inscribe.getSchema(collection.getCollectionIdString());
		if (schema == null) {
			return new StringMap(toReturn);
		}
		List<String> authorities = schema.getTemplate().getEntitiesByType(Template.entityType.Independent);
		if (authorities != null) {
			try {
				for (String au : authorities) {
					String display = schema.getTemplate().getEntityDisplayName(au);
					toReturn.put(au, display);
				}

			} catch (Exception e) {
				logger.error(e.toString());
				e.printStackTrace();
			}
		}
		return new StringMap(toReturn);
	}

	/**
	 * Creates a batch for the named authority, owned by the caller. Returns its id, or -1 for a
	 * non-multipart request or a failed creation.
	 */
	@RequestMapping(value = "/authorityBatches", method = RequestMethod.POST)
	@ResponseBody
	public String createAuthorityBatch(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
			@RequestParam(value = "authorityName", required = true, defaultValue = "") String authorityName)
			throws Exception {
		User user = null;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		long newBatchId = -1;

		if (isMultipart) {
			user = controllerHelper.getUser(request);
			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);

			try {
				MediaBatch batch = inscribe.getMediaManager().createAuthorityBatch(collection, null,
						String.valueOf(user.getId()), authorityName);
				if (batch != null) {
					newBatchId = batch.getBatchId();
				}
			} catch (Exception e) {

				logger.error("Batch creation failed", e);
			}

			logger.info("New Batch Created, batchId = " + newBatchId);
		}
		return String.valueOf(newBatchId);
	}


	/**
	 * Lists the authority's batches that the ticket user owns, passed through the sanitizer;
	 * errors are logged and leave the list empty.
	 */
	@RequestMapping(value = "/authorityBatches", method = RequestMethod.GET)
	@ResponseBody
	public MediaBatchList getAuthorityBatches(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
			@RequestParam(value = "authorityName", required = true, defaultValue = "") String authorityName)
			throws Exception {
		MediaBatchList mediaBatchList = new MediaBatchList();
		Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
		User user = controllerHelper.getUser(request);
		Long userId = UploaderBatchVisibility.requireTicketUserId(user == null ? null : Long.valueOf(user.getId()));
		try {
			List<MediaBatch> batches = inscribe.getMediaManager().getBatchesByAuthorityName(collection, authorityName);
			mediaBatchList.setMediaBatches(UploaderResponseSanitizer
					.withoutServerPaths(UploaderBatchVisibility.filterOwnedBatches(batches, userId)));
		} catch (Exception e) {

			logger.error("Batch creation failed", e);
		}

		return mediaBatchList;
	}

	/**
	 * Counts, for each requested authority id, the records that reference it, and answers a map
	 * from facet key to count. Ids come from the keys of a posted StringMap; ids whose record
	 * cannot be loaded pass the ownership check.
	 */
	@RequestMapping(value = "/linked/entities", method = RequestMethod.POST)
	@ResponseBody
	public StringMap getLinkedAuthorities(HttpServletRequest request, HttpServletResponse response) throws Exception {


		Map<String, String[]> paramMap = request.getParameterMap();
		String[] paramCollectionId = paramMap.get("collectionId"), paramIdList = paramMap.get("idList");
		String collectionId = paramCollectionId[0], sIdList = paramIdList[0];

		Source source = new StreamSource(new StringReader(sIdList));
		StringMap sm = null;
		List<String> entityIdList = new ArrayList<String>();
		LinkedHashMap<String, String> toReturn = new LinkedHashMap<String, String>();
		Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);

		try {
			sm = (StringMap) jaxb2Marshaller.unmarshal(source);
			if (sm != null && sm.getFieldMap() != null) {
				for (String id : sm.getFieldMap().keySet()) {
					entityIdList.add(id);
				}
			}
		} catch (Exception e) {
			// An unreadable list is only printed and leaves no ids.
			e.printStackTrace();
		}
		for(String eid : entityIdList) {
			requireOwnedRecordIfPresent(request, collection, Template.entityType.Independent, eid);
		}

		String query = "";

		// Builds one term per id on the related-entity field, using the full authority id from
		// CollectionTools.constructAuthorityId. Ids A and B give two terms joined by " OR ", which
		// are wrapped in parentheses after the collection separator is escaped.
		for (String eid : entityIdList) {
			if (query.length() > 0) {
				query = query + " OR ";
			}
			query = query + SearchDAO.INTERNAL._RELATED_ENTITY.toString() + ":" + CollectionTools.constructAuthorityId(collection.getId(), eid);
		}

		query = "(" + SolrRepositorySearcher.escapeCollectionSeparator(query) + ")";

		String filterQuery = SearchDAO.INTERNAL._TYPE + ":("
				+ Template.entityType.Record.toString()
				+ ")";
		List<String> facetFields = new ArrayList<String>();
		facetFields.add(SearchDAO.INTERNAL._RELATED_ENTITY.toString());
		try {
			User user = null;
			// get the user
			Authenticable authObj = SessionManager.getAuthenticatedEntity(request);
			if (authObj instanceof User) {
				user = (User) authObj;
			}
			// Size -1 with the Record type filter; only the facet counts on the related-entity
			// field are used.
			SearchResponseDAO entityResults = inscribe.findRecords(collection.getId(), null, null, query, filterQuery, facetFields,
					null, facetFields, 0, -1, user);
			if (entityResults != null && entityResults.totalNumFound() > 0) {

				Map<String, Long> entities =  entityResults.getFacets(SearchDAO.INTERNAL._RELATED_ENTITY.toString());
				if (entities != null) {
					for (String e: entities.keySet()) {
						// The facet can list entities other than those asked for, because matched
						// records may carry further related entities; only keys whose authority id
						// was requested are kept.
						if (entityIdList.contains(CollectionTools.getAuthorityId(e))) {
							toReturn.put(e, String.valueOf(entities.get(e)));
						}
					}
				}

			}
		} catch (Exception e) {
			logger.error(e.toString());
			e.printStackTrace();

		}
		return new StringMap(toReturn);
	}

	/**
	 * Deletes one owned independent (authority) record and commits the index; "0" only when that
	 * throws.
	 */
	@RequestMapping(value = "/authority/record", method = RequestMethod.POST)
	@ResponseBody
	public String deleteAuthorityRecord(HttpServletRequest request, HttpServletResponse response) {
		User user = null;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			String[] paramCollectionId = paramMap.get("collectionId");
			String[] paramRecordId = paramMap.get("recordId");
			String lunaCollectionId = paramCollectionId[0];
			String recordId = paramRecordId[0];
			user = controllerHelper.getUser(request);
			requireOwnedRecord(request, CollectionService.getCollectionByLunaCollectionId(lunaCollectionId),
					Template.entityType.Independent, recordId);
			try {
				Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
				inscribe.deleteRecord(collection.getId(), Template.entityType.Independent, recordId, user);
				inscribe.commitIndex();
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Authority record deletion failed " + e.toString());
				return "0";

			}
			logger.info("Authority record deleted, recordId = " + recordId);
		}
		return "1";
	}


	// convenient method
	private List<InscribeMediaRecord> getAuthorities(HttpServletRequest request, Collection collection, int batchId, String entityName, List<String> recordFields, User user) throws Exception {
		// Ownership is checked again with the int batch id as text. Authority entries without
		// summary fields are skipped.
		requireOwnedBatch(request, String.valueOf(batchId), collection);
		LunaCollectionId lunaCollectionId = collection.getId();
		List<InscribeMediaRecord> inscribeMediaRecords = new ArrayList<InscribeMediaRecord>();
		List<InscribeMedia> ims = inscribe.getAuthorities(lunaCollectionId, entityName,
				batchId, 0, -1, user);
		if (ims != null) {
			for (InscribeMedia im : ims) {
				LinkedHashMap<String, Object> fieldValueMap = new LinkedHashMap<String, Object>();
				if (im.getSummaryFields() == null) {
					continue;
				}
				// Lookups ignore case, but the stored key keeps the requested spelling: summary
				// {"Title":"X"} with field "title" gives {"title":"X"}. Empty values are left out.
				CaseInsensitiveMap map = new CaseInsensitiveMap(im.getSummaryFields());
				for (String f : recordFields) {
					String value = (String) map.get(f);
					if (StringUtils.isNotEmpty(value)) {
						fieldValueMap.put(f, value);
					}
				}
				inscribeMediaRecords.add(new InscribeMediaRecord(im.getRecordId(),
						lunaCollectionId, fieldValueMap, true));
			}
		}
		return inscribeMediaRecords;
	}

	/**
	 * Deletes one supplemental file of an owned media, taking request parameters. Answers 200 "OK"
	 * on success, or 420 on failure, where the later LunaStatus text replaces the first.
	 */
	@RequestMapping(value = "/deleteSupplBatchElement", method = RequestMethod.POST)
	public ResponseEntity<String> supplBatchElementDeleteHandler(HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId,
			@RequestParam(value = "mediaId", required = true, defaultValue = "") String mediaId,
			@RequestParam(value = "supplId", required = true, defaultValue = "") String supplId) throws Exception {
		User user = null;

		HttpHeaders responseHeaders = new HttpHeaders();
		ResponseEntity<String> responseEntity = null;

		user = controllerHelper.getUser(request);
		requireOwnedMedia(request, CollectionService.getCollectionByLunaCollectionId(collectionId),
				mediaId);
		try {
			Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
			inscribe.deleteSupplMedia(collection.getId(), mediaId, supplId, user);
			inscribe.commitIndex();
			responseHeaders.set("LunaStatus", "OK");
			responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.OK);
			return responseEntity;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Batch element deletion failed for collectionId = "
					+ collectionId + ", smediaId- " + mediaId + " batchElementId-" + supplId + "\n", e);
			responseHeaders.set("LunaStatus", "Could not delete batch!");
			responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.METHOD_FAILURE);
			responseHeaders.set("LunaStatus", "Could not delete batch element!");
			responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.METHOD_FAILURE);

		}

		return responseEntity;

	}

	/**
	 * Returns a relative download path for a supplemental file of an owned media, built from the
	 * raw ids: collection "C1", media "5" and supplement "9" give
	 * "/editor/e/C1/media/downloadSupplMedia?mediaId=5&supplId=9". No request is made to that path
	 * here.
	 */
	@RequestMapping(value = "/supplDownloadLink", method = RequestMethod.GET)
	@ResponseBody
	public String getSupplDownloadLink(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId,
			@RequestParam(value = "mediaId", required = true, defaultValue = "") String mediaId,
			@RequestParam(value = "supplId", required = true, defaultValue = "") String supplId) throws Exception {
		User user = null;
		user = controllerHelper.getUser(request);

		String supplDownloadUrl = null;
		requireOwnedMedia(request, CollectionService.getCollectionByLunaCollectionId(collectionId),
				mediaId);
		try {
			CollectionService.getCollectionByLunaCollectionId(collectionId);
			supplDownloadUrl = "/editor/e/" + collectionId + "/media/downloadSupplMedia?mediaId=" + mediaId + "&supplId=" + supplId;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Batch element deletion failed for collectionId = "
					+ collectionId + ", smediaId- " + mediaId + " batchElementId-" + supplId + "\n", e);
		}

		return supplDownloadUrl;

	}

	/**
	 * Applies batch restriction options posted as JAXB XML, checking ownership across the cached
	 * collections by the batch id in the options. Returns "1" after the update, and null for
	 * non-multipart requests or unreadable XML.
	 */
	@RequestMapping(value = "/updateRestriction", method = RequestMethod.POST)
	@ResponseBody
	public String updateRestrictionHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			String[] options = paramMap.get("options");
			String optionsXml = options[0];
			Source source = new StreamSource(new StringReader(optionsXml));
			BatchRestrictionOptions opt = null;
			try {
				opt = (BatchRestrictionOptions) jaxb2Marshaller.unmarshal(source);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (opt != null) {
				requireOwnedBatchAcrossCollections(request, String.valueOf(opt.getBatchId()));
				inscribe.updateBatchRestriction(opt);
				return "1";
			}
		}

		return null;
	}

	/**
	 * Returns the restriction options of a batch. Every path, including non-numeric and
	 * non-positive ids, reaches an ownership check across the cached collections before
	 * getBatchRestriction runs.
	 */
	@RequestMapping(value = "/getRestriction", method = RequestMethod.GET)
	@ResponseBody
	public BatchRestrictionOptions getRestrictionHandler(
			@RequestParam(value = "batchId", required = true, defaultValue = "0") String batchIdString,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Long batchId = null;
		try {
			batchId = Long.valueOf(batchIdString);
		} catch (NumberFormatException e) {
			requireOwnedBatchAcrossCollections(request, batchIdString);
		}
		if (batchId == null || batchId <= 0) {
			requireOwnedBatchAcrossCollections(request,
					batchId == null ? batchIdString : String.valueOf(batchId));
		}
		requireOwnedBatchAcrossCollections(request, String.valueOf(batchId));
		return inscribe.getBatchRestriction(batchId);
	}


	@Autowired
	public void setUploaderSecurityService(UploaderSecurityService uploaderSecurityService) {
		this.uploaderSecurityService = uploaderSecurityService;
	}

	@Autowired
	public void setUserService(UserService userService) {
		this.userService = userService;
	}

}
