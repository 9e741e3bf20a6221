/*
 * Handles HTTP requests under /library for media a user has uploaded: taking processed upload
 * results into a batch, listing, counting, editing, deleting and describing that media, creating
 * empty batches, paging publish-log activity and returning a collection schema. All handlers share
 * one static collection and the Editor set through setInscribe, which also builds the
 * ControllerHelper that supplies the session user. Most handlers first require the userId
 * parameter to match the session user, then search on creator and status 1. Edit and delete change
 * nothing until every requested id is found by that owner query.
 */
package com.selmevia.orion.editor.controllers;

import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.InsightUtilities;
import com.talrabex.insight.server.SimpleDate;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.PublishEntity;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.PublishLogService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.media.MediaImporter;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.EditorDocuments;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;
import com.selmevia.orion.editor.views.JsonView;
import com.selmevia.orion.editor.web.ParameterManager;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Every handler path is relative to /library, so the upload endpoint answers at
 * /library/myMediaUpload.
 */
@Controller
@RequestMapping("/library")
public class LibraryMediaController extends CollectionAwareMultiActionController{

	/**
	 * Set both by field injection and by setInscribe; the setter is what also rebuilds
	 * controllerHelper.
	 */
	@Autowired protected Editor inscribe;
	/**
	 * Stays null until setInscribe runs; resolveRequestUser treats a null helper as having no
	 * session user.
	 */
	protected ControllerHelper controllerHelper = null;

	/**
	 * The placeholder default and the field initialiser are both true, so serialized uploads are
	 * accepted unless the property is set to false.
	 */
	@Value("${library.allowSerializedUpload:true}")
	protected boolean allowSerializedUpload = true;


	/**
	 * Looked up once when the class loads and shared by every instance and request; all searches,
	 * id building and URL filling below go through it.
	 */
	private static Collection collection = CollectionService.getCollectionByUniqueId(0);
	private static final Logger logger = Logger.getLogger(LibraryMediaController.class);

	// Neutralises ISO control characters (notably CR and LF) so untrusted
	// values can be safely embedded in log lines without forging entries.
	private static String sanitize(String value) {
		// Null becomes the literal text null, so a missing value still shows in the log line.
		if (value == null) {
			return "null";
		}
		StringBuilder sanitized = new StringBuilder();
		// Output is capped at 200 characters; a 500-character value logs only its first 200.
		for (int i = 0; i < value.length() && i < 200; i++) {
			char character = value.charAt(i);
			// Each control character becomes an underscore, so "a\r\nb" is logged as "a__b" on one
			// line.
			sanitized.append(Character.isISOControl(character) ? '_' : character);
		}
		return sanitized.toString();
	}
	
	/**
	 * Expects a batch already created for this user, then one JSON entry per source file listing
	 * its processed resolutions. Each entry becomes a batch element, its resolutions are mapped
	 * under the server's base media directory, and a Media record and editor media are saved. The
	 * reply lists only the entries that produced a media id.
	 */
	@RequestMapping(value="myMediaUpload", method=RequestMethod.POST)
	public void myMediaUploadHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Editor media below are saved under this id, taken from the shared static collection.
		LunaCollectionId lunaCollectionId = collection.getId();
		// Input is validated during intake, before any processing.
		MyMediaUploadPayload payload;
		try {
			// read either returns a parsed payload or throws RejectedException carrying the HTTP
			// status to send; nothing else runs on rejection.
			payload = MyMediaUploadPayload.read(request, allowSerializedUpload);
		} catch (MyMediaUploadPayload.RejectedException e) {
			logger.warn("Rejected myMediaUpload payload from "
					+ sanitize(request.getRemoteAddr()) + ": " + sanitize(e.getMessage()));
			response.setStatus(e.status);
			return;
		}
		// Transition path for older MediaProcessor deployments. Gated
		// behind ${library.allowSerializedUpload}; set the property to false to
		// disable serialized acceptance once all clients send JSON.
		if (payload.format == MyMediaUploadPayload.Format.SERIALIZED) {
			// Only a log line; both formats go through the same processing below.
			logger.info("myMediaUpload received a legacy serialized payload from "
					+ sanitize(request.getRemoteAddr()) + "; upgrade MediaProcessor to send JSON");
		}
		String userId = payload.userId;
		String batchId = payload.batchId;
		String clientLocalDir = payload.clientDir;
		JSONArray mediaResultList = payload.mediaResults;
		JSONArray updatedMediaIds = new JSONArray();
		// resolveRequestUser has already set 403 when the payload's user is not the session user,
		// so returning here sends that status.
		if (resolveRequestUser(request, Integer.parseInt(userId), response) == null) {
			return;
		}
		// The batch is fetched from the shared collection; its ownership is checked before any
		// element is touched.
		MediaBatch mediaBatch = inscribe.getMediaManager().getBatch(collection, Long.parseLong(batchId));
        UploaderBatchVisibility.requireOwnedBatch(mediaBatch, Long.valueOf(userId));
        // Now process each media list, already stored
		mediaBatch.setBatchElements(null);
		// The element list was cleared just above, so the batch holds only this request's entries,
		// added in request order.
		if (mediaResultList != null && mediaResultList.size() > 0) {
			int size = mediaResultList.size();
			User user = new User();
			user.setId(Integer.parseInt(userId));
			// Each entry runs through to its save before the next begins, so a later failure
			// leaves earlier entries stored.
			for (int i = 0; i < size; i++) {
				JSONObject mediaInfo = mediaResultList.getJSONObject(i);
				String srcFilename = mediaInfo.getString("fileName");
				String srcFilepath = mediaInfo.getString("srcFilepath");
				// The element is added before its resolutions are read, so it is recorded even
				// when none of them yields a file.
				MediaBatchElement thisBatchElement = new MediaBatchElement(srcFilepath, srcFilename);
				mediaBatch.addBatchElement(thisBatchElement);
				
				String mediaType = mediaInfo.getString("mediaType");
				JSONArray resolutionList = mediaInfo.getJSONArray( "mediaResolutions" );
				int resolutionCount = resolutionList.size();
				List<ImageFile> imageResolutionDetails = new ArrayList<ImageFile>();
				List<String> finalProcessedFilePaths = new ArrayList<String>(); //new files processed and copied
				for (int j = 0; j < resolutionCount; j++) {
					JSONObject resolutionInfo = resolutionList.getJSONObject(j);
					String clientFilePath = (String) resolutionInfo.get("filepath");
					String clientFilename = (String) resolutionInfo.get("fileName");
					
					// These casts require format, width, height and size to be present as integer
					// JSON values.
					int format = (Integer) resolutionInfo.get("format");
					int width = (Integer) resolutionInfo.get("width");
					int height = (Integer) resolutionInfo.get("height");
					int resSize = (Integer) resolutionInfo.get("size");
					// Resolutions without a filepath are skipped entirely and contribute no
					// ImageFile.
					if (clientFilePath != null) {
						String relativePath = "";
						// Strips the client's local directory prefix; with clientDir "/tmp/up" and
						// filepath "/tmp/up/a/b.jpg" the relative path is "/a/b.jpg". Without a
						// matching prefix it stays empty.
						if (clientFilePath != null && clientLocalDir != null && clientFilePath.startsWith(clientLocalDir)) {
							relativePath = clientFilePath.substring(clientLocalDir.length());
						}
						// On Windows servers forward slashes are converted, so "/a/b.jpg" becomes
						// "\a\b.jpg" before joining.
						if (File.separatorChar == '\\') {
							relativePath = relativePath.replace('/', File.separatorChar);
						}
						String finalFilePath = InsightUtilities.concatFilepath(inscribe.getMediaGenerator().getBaseMediaDir(), relativePath );
						// Both paths are normalised and compared by path components, so a relative
						// path such as "/../x" that resolves outside the base directory ends the
						// whole request with 400. Entries handled earlier in the loop have already
						// been saved.
						if (!Paths.get(finalFilePath).normalize().startsWith(Paths.get(inscribe.getMediaGenerator().getBaseMediaDir()).normalize())) {
							response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
							return;
						}
						// Dimensions, size and format come from the client's report; the media
						// type string from the entry is parsed as an integer.
						ImageFile imageFile = new ImageFile(new Dimension(width, height), resSize, finalFilePath , format, Integer.parseInt(mediaType), clientFilename);
						
						finalProcessedFilePaths.add(finalFilePath);
						imageResolutionDetails.add(imageFile);
					}
				}

				// Called for every entry, even when no resolution produced a file and the list is
				// empty.
				List<ImageFile> imageInfos = inscribe.getMediaManager().uploadMediaFiles(imageResolutionDetails, inscribe.getMediaGenerator().getBaseMediaURL(), 
						inscribe.getMediaGenerator().getBaseMediaDir());
				
				
				// Media creation and saving run only when at least one resolution produced a file.
				if (imageResolutionDetails != null && imageResolutionDetails.size() > 0) {
					Media media = inscribe.getMediaGenerator().addMediaFilesData(mediaBatch, imageInfos);
					// A positive media id marks the element done (status 1) and adds it to the
					// reply; otherwise the element gets status 2 and is left out.
					if (media.getMediaId() > 0) {
						thisBatchElement.setElementStatus(1);
						thisBatchElement.setProcessedTime(new SimpleDate());
						thisBatchElement.setMedia(media);
						JSONObject mediaJson = new JSONObject();
						mediaJson.accumulate("mediaId", media.getMediaId());
						mediaJson.accumulate("filename", media.getFileName());
						mediaJson.accumulate("url", media.getUrlSize0());
						updatedMediaIds.add(mediaJson);
					} else {
						thisBatchElement.setElementStatus(2);	
					}

					// The batch is persisted after every entry, so element statuses are stored as
					// the loop goes.
					MediaBatchService.updateMediaBatch(mediaBatch);

					// The request's metadata is added to each editor media record, and each is
					// saved on its own.
					List<MediaVo> editorMediaList =inscribe.getMediaGenerator().generateEditorMedia(mediaBatch);
					// Save to Luna Repository
					if (editorMediaList != null && editorMediaList.size() > 0) {
						// There is only one media xml per image
						// But there could be multiple resolutions
						for (MediaVo mediaXml : editorMediaList) {
							// Add tag to identify this is from myMediaUpload
							mediaXml.addMiscData("mediaSource", "MyMediaUploads"); // for collection assign these media

							// Both metadata values arrive as JSON text and are parsed here; the
							// summary is added with the flag set to true.
							if (mediaInfo.containsKey("metadata")) {
								mediaXml.addMetadata( JSONObject.fromObject(mediaInfo.getString("metadata")));
							}
							if (mediaInfo.containsKey("metadataSummary")) {
								mediaXml.addMetadata(JSONObject.fromObject(mediaInfo.getString("metadataSummary")), true);
							}
							
							try {
								mediaXml.setTitle("");
								mediaXml.setDescription("");
								mediaXml.setCopyright("");
								mediaXml.setMetaInfo(user, "Luna Uploader");
								mediaXml.setOwner(user.getId());
								mediaXml.setStatus("1");	
								mediaXml.setPublic(true);
								mediaXml.setPublicRead(true);
								mediaXml.addMiscData("mediaSource", "Luna My Uploads");
								// A failed save is only logged, so the remaining records and
								// entries are still processed.
								inscribe.saveMedia(lunaCollectionId, mediaXml, user, "Media upload thru myUploads", true);
							} catch (Exception ex) {
								logger.error("MediaVo Xml could not be saved in repository-", ex);
							}
						}
					}
				}
			}
		}

		// Reply in the same format the request used.
		try {
			// The array holds the media id, filename and size-0 URL of each successful entry; a
			// write failure is only logged.
			payload.writeResponse(response, updatedMediaIds);
		} catch (IOException e) {
			logger.error("I/O error writing myMediaUpload response", e);
		}
	}
	
	
	
	/**
	 * Returns one page of the user's status-1 media as full JSON, optionally narrowed by repeated
	 * mediaId parameters.
	 */
	@RequestMapping(value="getMyMedia", method=RequestMethod.GET)
	public ModelAndView getMyMediaHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String userId = request.getParameter("userId");
		int pageOffset 	  = ParameterManager.getPageOffset(request, 0);
		// A missing or non-numeric pageSize falls back to 50.
		int pageSize = NumberUtils.toInt(request.getParameter("pageSize"), 50);
		if (StringUtils.isEmpty(userId)) {
			throw new Exception("Invalid userId");
		}
		// The user id goes into the search query, so only a plain number is accepted.
		try {
			// Parsing and reprinting lets through only digits with an optional sign: "007" becomes
			// "7" and "7a" is rejected.
			userId = String.valueOf(Integer.parseInt(userId));
		} catch (NumberFormatException e) {
			throw new Exception("Invalid userId");
		}
		if (resolveRequestUser(request, Integer.parseInt(userId), response) == null) {
			return null;
		}
		JSONArray mediaJsonArray = null ; 
		List<String> fields = new ArrayList<String>();
		fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
		String [] mediaIdArray = request.getParameterValues("mediaId");
		StringBuilder query = new StringBuilder(buildOwnedMediaQuery(userId, mediaIdArray));

		SearchResponseDAO searchResult = inscribe.findRecords(collection.getId(), null, null, query.toString(), fields, null, null, pageOffset, pageSize, null);
		// With no matches the array stays null, so the view receives a null object instead of an
		// empty list.
		if (searchResult != null && searchResult.size() > 0 ) {
			mediaJsonArray = new JSONArray();
			int n = searchResult.size();
			for (int i=0; i < n;i++) {
				// Only the first value of the media id field is used for each hit.
				String mediaId = (String) ((List) searchResult.getResults(i).get(SearchDAO.INTERNAL._MEDIAID.toString())).get(0);
				JSONObject mediaJson = inscribe.getMediaXml(collection.getId(), mediaId, true).toJSONObject(false);
				// Fill up the SPS server url for all images. Do not update the index.
				for (int j=0; j < 5; j++) {
					if (mediaJson.has("urlSize" + j)) {
						mediaJson.put("urlSize" + j, MediaVo.fillSpsInUrl(mediaJson.getString("urlSize" + j),  collection));
					}
				}
				mediaJsonArray.add(mediaJson);
			}
		}
		ModelAndView mv = new ModelAndView(new JsonView());
		mv.addObject("object", mediaJsonArray);
		return mv;
	}

	
	/**
	 * Counts the user's status-1 media with the same creator and status query that getMyMedia
	 * starts from.
	 */
	@RequestMapping(value="getMyMediaCount", method=RequestMethod.GET)
	public ModelAndView getMyMediaCountHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String userId = request.getParameter("userId");
		if (StringUtils.isEmpty(userId)) {
			throw new Exception("Invalid userId");
		}
		// The user id goes into the search query, so only a plain number is accepted.
		try {
			userId = String.valueOf(Integer.parseInt(userId));
		} catch (NumberFormatException e) {
			throw new Exception("Invalid userId");
		}
		if (resolveRequestUser(request, Integer.parseInt(userId), response) == null) {
			return null;
		}
		List<String> fields = new ArrayList<String>();
		fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
		
		
		StringBuilder query = new StringBuilder();
		query.append(SearchDAO.INTERNAL._MEDIA_CREATED_BY.toString()) .append(":").append(userId);
		query.append(" AND ").append(SearchDAO.INTERNAL._STATUS.toString()).append(":").append("1");
		
		// A page size of 1 is enough because only totalNumFound is read.
		SearchResponseDAO searchResult = inscribe.findRecords(collection.getId(), null, null, query.toString(), fields, null, null, 0, 1, null);
		JSONObject mediaCountJson = new JSONObject();

		// With a null search result the reply is an empty JSON object without a total.
		if (searchResult != null) {
			mediaCountJson.accumulate("total", searchResult.totalNumFound());
		}
		ModelAndView mv = new ModelAndView(new JsonView());
		mv.addObject("object", mediaCountJson);
		return mv;
	}

	
	/**
	 * Reads numbered parameters mediaId0, mediaId1 and so on up to MAX_MEDIA_COUNT, stopping at
	 * the first empty one, so with mediaId0 and mediaId2 only mediaId0 is updated.
	 */
	@RequestMapping(value="editMyMedia", method=RequestMethod.POST)
	public void editMyMediaHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Integer userId = parseRequestUserId(request, response);
		if (userId == null) {
			return;
		}
		User user = resolveRequestUser(request, userId.intValue(), response);
		if (user == null) {
			return;
		}

		List<String> mediaIds = new ArrayList<String>();
		List<String[]> updates = new ArrayList<String[]>();
		for (int i = 0; i < MyMediaRequestValidator.MAX_MEDIA_COUNT; i++) {
			String mediaId = request.getParameter("mediaId" + i);
			if (StringUtils.isEmpty(mediaId)) {
				break;
			}
			mediaIds.add(mediaId);
			updates.add(new String[] { mediaId,
					request.getParameter("title" + i),
					request.getParameter("description" + i),
					request.getParameter("copyright" + i),
					request.getParameter("tag" + i) });
		}
		// Checked before validation or any update, so a non-empty mediaId1000 parameter rejects
		// the whole request with nothing changed.
		if (StringUtils.isNotEmpty(request.getParameter("mediaId1000"))) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		// Validation and the ownership check both run before the first update, so a bad or foreign
		// id stops the whole request.
		try {
			MyMediaRequestValidator.validateMediaIds(mediaIds);
		} catch (IllegalArgumentException e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		if (!ownsAllRequestedMedia(userId.intValue(), mediaIds)) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		for (String[] update : updates) {
			inscribe.updateMedia(collection.getId(), user, update[0],
					update[1], update[2], update[3], update[4], null, true);
		}

		response.setStatus(HttpServletResponse.SC_OK);
	}

	
	/**
	 * Media ids come as repeated mediaId parameters; the same checks as editing run before any
	 * deletion.
	 */
	@RequestMapping(value="deleteMyMedia", method=RequestMethod.POST)
	public void deleteMyMediaHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Integer userId = parseRequestUserId(request, response);
		if (userId == null) {
			return;
		}
		User user = resolveRequestUser(request, userId.intValue(), response);
		if (user == null) {
			return;
		}

		String [] mediaIdList = request.getParameterValues("mediaId");
		List<String> mediaIds = new ArrayList<String>();
		if (mediaIdList != null) {
			for (String mediaId : mediaIdList) {
				mediaIds.add(mediaId);
			}
		}

		try {
			MyMediaRequestValidator.validateMediaIds(mediaIds);
		} catch (IllegalArgumentException e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		if (!ownsAllRequestedMedia(userId.intValue(), mediaIds)) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		// commitIndex runs in finally, so deletions made before a failing one are still committed.
		try {
			for (String mediaId : mediaIds) {
				inscribe.deleteMedia(collection.getId(), mediaId, user);
			}
		} finally {
			inscribe.commitIndex();
		}

		response.setStatus(HttpServletResponse.SC_OK);
	}

	// Request-handling guards. Both set an error status and return null
	// when the requesting user cannot be established.
	private Integer parseRequestUserId(HttpServletRequest request, HttpServletResponse response) {
		// A missing or malformed userId turns into 400 and a null return.
		try {
			return MyMediaRequestValidator.parseRequiredUserId(request.getParameter("userId"));
		} catch (IllegalArgumentException e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}
	}

	/**
	 * Sends 403 and returns null when the validator rejects the session user id (null when no
	 * session user) against the requested id. Otherwise it returns the session user, or a bare
	 * User carrying only the requested id.
	 */
	private User resolveRequestUser(HttpServletRequest request, int userId, HttpServletResponse response) {
		User sessionUser = controllerHelper == null ? null : controllerHelper.getUser(request);
		Integer resolvedUserId = sessionUser == null ? null : Integer.valueOf(sessionUser.getId());
		if (!MyMediaRequestValidator.sessionUserMatches(resolvedUserId, userId)) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return null;
		}
		if (sessionUser != null) {
			return sessionUser;
		}

		User user = new User();
		user.setId(userId);
		return user;
	}

	/**
	 * Searches for the requested ids restricted to this owner and status 1, with the page size
	 * equal to the number of ids, then lets the validator compare the found set with the requested
	 * list.
	 */
	private boolean ownsAllRequestedMedia(int userId, List<String> mediaIds) throws Exception {
		List<String> fields = new ArrayList<String>();
		fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
		String query = buildOwnedMediaQuery(String.valueOf(userId), mediaIds.toArray(new String[mediaIds.size()]));
		SearchResponseDAO searchResult = inscribe.findRecords(collection.getId(), null, null, query, fields, null, null, 0, mediaIds.size(), null);
		Set<String> ownedIds = new HashSet<String>();
		if (searchResult != null) {
			for (int i = 0; i < searchResult.size(); i++) {
				Object values = searchResult.getResults(i).get(SearchDAO.INTERNAL._MEDIAID.toString());
				// Hits whose media id field is missing, not a list or empty add nothing to the
				// found set.
				if (values instanceof List && !((List) values).isEmpty()) {
					ownedIds.add(String.valueOf(((List) values).get(0)));
				}
			}
		}
		return MyMediaRequestValidator.ownsAll(mediaIds, ownedIds);
	}

	/**
	 * For user "7" and ids 12 and 15 this gives the creator term for 7, AND status 1, AND a
	 * parenthesised space-separated group of _ID terms built from the shared collection's id and
	 * each media id. Without ids only the first two conditions apply.
	 */
	private String buildOwnedMediaQuery(String userId, String[] mediaIds) {
		StringBuilder query = new StringBuilder();
		query.append(SearchDAO.INTERNAL._MEDIA_CREATED_BY.toString()).append(":").append(userId);
		query.append(" AND ").append(SearchDAO.INTERNAL._STATUS.toString()).append(":").append("1");
		if (mediaIds != null && mediaIds.length > 0) {
			query.append(" AND (");
			for (String mediaId : mediaIds) {
				query.append(EditorDocuments.term(SearchDAO.INTERNAL._ID, CollectionTools.constructLunaMediaId(collection.getId(), null, mediaId))).append(" ");
			}
			query.append(" )");
		}
		return query.toString();
	}

	
	
	/**
	 * Returns JSON for the requested media ids, limited to status-1 media that are public or, when
	 * userId is given and matches the session, created by that user.
	 */
	@RequestMapping(value= "getMyMediaDetails", method=RequestMethod.GET)
	public void getMyMediaDetailsHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String [] mediaIdList = request.getParameterValues("mediaId");
		String userId = request.getParameter("userId");
		// Only a case-insensitive "true" turns on full loading; a missing parameter means false.
		boolean loadFullDetails = Boolean.parseBoolean(request.getParameter("loadFully"));
		JSONArray mediaListJson = null;
		if (userId != null) {
			Integer requestUserId = parseRequestUserId(request, response);
			if (requestUserId == null || resolveRequestUser(request, requestUserId.intValue(), response) == null) {
				return;
			}
		}
		
		// With no mediaId parameters nothing is written and the response body stays empty.
		if (mediaIdList != null && mediaIdList.length > 0) {

			StringBuilder query = new StringBuilder();
			// Check if there are any public media available with these media Id's
			query.append(" (");
			if (userId != null) {
				query.append(SearchDAO.INTERNAL._MEDIA_CREATED_BY.toString()) .append(":").append(userId);
				// The ":1*" term is a prefix match on the public field, unlike the exact ":1" used
				// for status.
				query.append(" OR ").append(MediaVo.INDEX_FIELD.IS_PUBLIC.toString()) .append(":1*");	// TODO Ask for statuses as well?
			} else {
				query.append(MediaVo.INDEX_FIELD.IS_PUBLIC.toString()) .append(":1*");
			}

			query.append(") AND ");
			query.append(SearchDAO.INTERNAL._STATUS.toString()) .append(":").append("1");
			
			query.append(" AND  ");

			query.append("(");
			for (String mediaId : mediaIdList) {
				query.append(EditorDocuments.term(SearchDAO.INTERNAL._ID, CollectionTools.constructLunaMediaId(collection.getId(), null, mediaId))).append(" ");
			}
			query.append(")");
			List<String> fields = new ArrayList<String>();
			fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
			
			// Without full loading the listed index fields are fetched so the reply can be built
			// from the search hits alone.
			if (! loadFullDetails) {
				fields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
				fields.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
				fields.add(MediaVo.INDEX_FIELD.URLSIZE1.toString());
				fields.add(MediaVo.INDEX_FIELD.URLSIZE2.toString());
				fields.add(MediaVo.INDEX_FIELD.TITLE.toString());
				fields.add(MediaVo.INDEX_FIELD.DESCRIPTION.toString());
				fields.add(MediaVo.INDEX_FIELD.COPYRIGHT.toString());
			}

			User user = controllerHelper.getUser(request);
			// The page size is the number of requested ids.
			InscribeMediaSearchResult searchResult = inscribe.findMedia(collection.getId(), query.toString(), fields, null, null, 0, mediaIdList.length, user);
			mediaListJson = new JSONArray();
			if (searchResult != null && searchResult.getTotalResults() > 0) {
				 for (InscribeMedia media : searchResult.getMediaList()) {
					JSONObject mediaJson = null;
					if (loadFullDetails) {	// Otherwise return the inscribe media for now.
						// Full loading fetches each media record again and rewrites urlSize0 to
						// urlSize7, more sizes than getMyMedia rewrites.
						mediaJson = inscribe.getMediaXml(collection.getId(), String.valueOf(media.getMediaId()), true).toJSONObject(true);
						// Fill up the SPS server url for all images. Do not update the index.
						for (int i=0; i < 8; i++) {
							if (mediaJson.has("urlSize" + i)) {
								mediaJson.put("urlSize" + i, MediaVo.fillSpsInUrl(mediaJson.getString("urlSize" + i), collection));
							}
						}
					} else {
						mediaJson = media.toJSONObject();
					}
					
					// Null JSON objects are skipped, so the array can be shorter than the hit
					// list.
					if (mediaJson != null) {   // can be null
						mediaListJson.add(mediaJson);
					}
				 }
			}
			try {
				// The JSON is written as UTF-8 text directly to the response; write errors are
				// only logged.
				response.setContentType(MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8");
				OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream(), Charset.forName("UTF-8"));
				outToCaller.write(mediaListJson.toString());
				outToCaller.flush();
				outToCaller.close();
			} catch (Exception e) {
				logger.error("Error while retreiving the media info  ", e);
			}
		}
	}
	

	
	// We will just create an empty batch and return the batchId
	// later the batch will be populated with media files
	@RequestMapping(value= "createBatch", method=RequestMethod.GET)
	public void createBatchHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The batch is created in Collection.DEFAULT_LCID, not in the shared static collection the
		// other handlers use.
		Integer requestUserId = parseRequestUserId(request, response);
		if (requestUserId == null || resolveRequestUser(request, requestUserId.intValue(), response) == null) {
			return;
		}

		String userId = requestUserId.toString();
		LunaCollectionId collectionId = Collection.DEFAULT_LCID;
		MediaImporter mediaImporter = new MediaImporter(this.inscribe);
		MediaBatch newBatch = mediaImporter.createBatch( collectionId, null, userId);
		// -1 stays when no batch is made; any id that is not positive sends no body.
		long batchId = -1; 
		if (newBatch != null) {
			batchId = newBatch.getBatchId();
		}
		if (batchId > 0) {
			ObjectOutputStream outToCaller = null;
			try {
				// ObjectOutputStream writes the JSON as a serialized Java String, so the client
				// must read it with an ObjectInputStream, not as plain text.
				outToCaller = new ObjectOutputStream(response.getOutputStream());
				JSONObject jsonObject = new JSONObject();
				jsonObject.accumulate("batchId", batchId);
				jsonObject.accumulate("collectionId", collectionId.toString());
				outToCaller.writeObject(jsonObject.toString());
				outToCaller.flush();
			} catch (Exception e) {
				logger.error(e);
			} finally {
				if (outToCaller != null) {
					outToCaller.close();
				}
			}
		} 
	}
	
	
	/**
	 * Pages publish-log entries for the given collections and status, returning the total count in
	 * a Total header.
	 */
	@RequestMapping(value = "activities", method = RequestMethod.GET)
	public @ResponseBody
	List<PublishEntity> getActivityHandler(
			HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") List<String> cids,
			@RequestParam(value = "status", required = true, defaultValue = "") String status,
			@RequestParam(value = "offset", required = true, defaultValue = "-1") int offset,
			@RequestParam(value = "pageNo", required = true, defaultValue = "-1") int pageNo,
			@RequestParam(value = "pageSize", required = true, defaultValue = "50") int pageSize,
			@RequestParam(value = "lastId", required = true, defaultValue = "-1") int lastId) throws Exception {
		logger.debug(">>>>>>>>>>>>>>>>>>>>>>>Received request: getActivityHandler");
		long startTime = System.currentTimeMillis();
		// A new PublishLogService is made for each request.
		PublishLogService publishService = new PublishLogService();
		int count = publishService.getPublishLogCount(cids, status);
		logger.debug("Count: " + count + " pageNo: " + pageNo + " pageSize: "
				+ pageSize);
		List<PublishEntity> entities = new ArrayList<PublishEntity>();
		// A positive lastId picks cursor paging and ignores pageNo. Otherwise with a count of 120
		// and pageSize 50, pageNo 2 (100 < 120) returns a page, while pageNo 3 (150) returns an
		// empty list and logs an error.
		if (lastId > 0) {
			entities = publishService.getPublishLogsBeforeLastId(cids, status,
					lastId, pageSize);
		} else if (pageNo >= 0 && pageSize * pageNo < count) {
			entities = publishService.getPublishLogs(cids, status, pageNo,
					pageSize);
		} else {
			logger.error("No activities found. Count: " + count + " pageNo: "
					+ pageNo + " pageSize: " + pageSize);
		}
		response.setContentType(MediaType.APPLICATION_JSON.toString());
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Total", String.valueOf(count));
		logger.debug("Library time elapsed: "
				+ (System.currentTimeMillis() - startTime) + "ms Pagesize: "
				+ pageSize);

		return entities;
	}

	/**
	 * Returns the collection's schema as XML, or null when the id is empty, invalid or the schema
	 * lookup fails.
	 */
	@RequestMapping(value = "schema", method = RequestMethod.GET)
	public @ResponseBody
	String getSchema(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String cid)
			throws Exception {
		if (StringUtils.isNotEmpty(cid)) {
			LunaCollectionId collectionId = new LunaCollectionId(cid);
			if (collectionId.isValidCollection()) {
				try {
					Schema s = inscribe.getSchema(collectionId);
					return s.toXML();
				} catch (Exception e) {
					logger.error("Could not obtain shared schema for " + cid, e);
				}
			}
		}
		return null;
	}

	/**
	 * Replaces the parent's setter so that each new Editor also gets a matching ControllerHelper.
	 */
	@Override
	@Autowired
	public void setInscribe(Editor editor) {
		this.inscribe = editor;
		this.controllerHelper = new ControllerHelper(inscribe);
	}
	
	/**
	 * Returns null, so a request reaching this fallback gets no view; the mapped handler methods
	 * do the work.
	 */
	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return null;
	}
}
