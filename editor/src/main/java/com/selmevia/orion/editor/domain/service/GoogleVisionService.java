/*
 * Sends one image to the Vision annotate endpoint and turns the single response it gets back into
 * an ImageAnalysis. The two public entry points differ only in how they build the request's
 * "image" object: one gives a remote imageUri taken from the media's size urls, the other gives
 * base64 content read from the media folder on disk. Both then call annotate, which builds the
 * feature list, posts the request and reads the transcript, labels and landmarks. Spring must
 * inject url, apiKey and baseMediaDir before any request is made. The one HttpClient is shared by
 * every call.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.orion.editor.domain.ImageAnalysis;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.MediaVo;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Client of the Vision REST API (images:annotate at googleVision.url): asks for the features the uploader
 * chose (1 labels, 2 text, 3 landmarks, 8 document text) and turns the answer into an ImageAnalysis.
 * Each request answers null when the service gives no usable result.
 */
@Service
public class GoogleVisionService {

    private static final Log logger = LogFactory.getLog(GoogleVisionService.class);

    @Value("${googleVision.url}")
    private String url;
    @Value("${googleVision.apiKey:}")
    private String apiKey;
    @Value("${uploaderFileReceive.baseMediaDir}")
    private String baseMediaDir;

    /**
     * The 10 s limit applies only to opening the connection. Each request in annotate has its own
     * 60 s limit for the whole exchange.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** Lets the service fetch the media's image from its url (the largest of sizes 4 down to 0). */
    public ImageAnalysis requestAnalysis(InscribeMedia media, List<Integer> features) throws Exception {
        // When the media has no non-empty size url, the method answers null and never contacts the
        // service.
        String imageUrl = imageUrl(media);
        if (imageUrl == null) {
            return null;
        }
        return annotate(new JSONObject().put("source", new JSONObject().put("imageUri", imageUrl)), features);
    }

    /** Sends the image itself: the batch's local copy (baseMediaDir/Size&lt;i&gt;/&lt;lps&gt;/&lt;name&gt;.jpg, sizes 4 down to 1). */
    public ImageAnalysis requestAnalysis(InscribeMedia media, LunaCollectionId lcid, MediaVo mediaXml,
                                         List<Integer> features) throws Exception {
        byte[] image = null;
        // The loop tries Size4 first and goes down to Size1; Size0 is never read. It stops at the
        // first file it can read. A null mediaXml or lps skips the loop, so the result is null.
        // Example: if the Size4 file is missing and the Size3 file exists, i=4 finds nothing and
        // i=3 reads the file.
        for (int i = 4; i > 0 && image == null && mediaXml != null && mediaXml.getLps() != null; i--) {
            String sizeUrl = mediaXml.getUrlSize(i);
            // The file name is the size url's base name with ".jpg" added, whatever the url's
            // extension. For example, ".../abc.png" gives abc.jpg. Because of the null check
            // below, a missing size url never counts, even when a file named like it exists.
            File f = new File(baseMediaDir + File.separator + "Size" + i + File.separator + mediaXml.getLps(),
                    FilenameUtils.getBaseName(sizeUrl) + ".jpg");
            if (sizeUrl != null && f.isFile()) {
                image = Files.readAllBytes(f.toPath());
            }
        }
        if (image == null) {
            return null;
        }
        // The bytes travel inside the request body, so the service does not need to reach any
        // image url.
        return annotate(new JSONObject().put("content", Base64.getEncoder().encodeToString(image)), features);
    }

    private String imageUrl(InscribeMedia media) {
        // When the collection is found, fillSpsInUrl rewrites the chosen url. When it is not
        // found, the url is used as it is.
        Collection collection = CollectionService.getCollectionById(media.getLunaCollectionId());
        // The scan runs from size 4 down to 0 and returns the first non-empty url, which is the
        // largest size the media has.
        for (int i = 4; i >= 0; i--) {
            String u = media.getUrlSize(i);
            if (u != null && !u.isEmpty()) {
                return collection == null ? u : MediaVo.fillSpsInUrl(u, collection);
            }
        }
        return null;
    }

    private ImageAnalysis annotate(JSONObject image, List<Integer> features) throws Exception {
        JSONArray types = new JSONArray();
        for (Integer f : features) {
            // Only the codes 1, 2, 3 and 8 are mapped to Vision feature types. Any other code is
            // dropped without notice. If no code is known, the request still goes out with an
            // empty features array.
            String type = f == 1 ? "LABEL_DETECTION" : f == 2 ? "TEXT_DETECTION" : f == 3 ? "LANDMARK_DETECTION"
                    : f == 8 ? "DOCUMENT_TEXT_DETECTION" : null;
            if (type != null) {
                types.put(new JSONObject().put("type", type));
            }
        }
        String body = new JSONObject().put("requests", new JSONArray().put(
                new JSONObject().put("image", image).put("features", types))).toString();
        // The key is added as a query parameter, joined with "&" when the url already has a query.
        // For example, "x?a=1" becomes "x?a=1&key=...". With a null or empty key, the url is used
        // unchanged.
        String target = apiKey == null || apiKey.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + "key=" + apiKey;
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(target))
                .timeout(Duration.ofSeconds(60)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // A non-200 status is logged with the response body and gives null. I/O and interrupt
        // exceptions from send are not caught and reach the caller.
        if (response.statusCode() != 200) {
            logger.error("Vision answered " + response.statusCode() + ": " + response.body());
            return null;
        }
        // Only the first entry of responses is read, because the body always holds exactly one
        // request.
        JSONObject answer = new JSONObject(response.body()).getJSONArray("responses").getJSONObject(0);
        if (answer.has("error")) {
            logger.warn("Vision could not analyse the image: " + answer.getJSONObject("error").optString("message"));
            return null;
        }
        ImageAnalysis ia = new ImageAnalysis();
        // Document text (fullTextAnnotation) wins over plain text detection. When it is absent,
        // the first textAnnotation is used, because that entry carries the whole detected text.
        if (answer.has("fullTextAnnotation")) {
            ia.setTranscript(answer.getJSONObject("fullTextAnnotation").optString("text"));
        } else if (answer.has("textAnnotations") && answer.getJSONArray("textAnnotations").length() > 0) {
            ia.setTranscript(answer.getJSONArray("textAnnotations").getJSONObject(0).optString("description"));
        }
        // Label and landmark descriptions are added to the lists returned by getLabels and
        // getLandmarks. A feature that was not asked for has no array, so nothing is added for it.
        collect(answer.optJSONArray("labelAnnotations"), ia.getLabels());
        collect(answer.optJSONArray("landmarkAnnotations"), ia.getLandmarks());
        return ia;
    }

    /**
     * A null array adds nothing. An annotation without a description adds "", because that is what
     * optString returns by default.
     */
    private static void collect(JSONArray annotations, List<String> into) {
        for (int i = 0; annotations != null && i < annotations.length(); i++) {
            into.add(annotations.getJSONObject(i).optString("description"));
        }
    }
}
