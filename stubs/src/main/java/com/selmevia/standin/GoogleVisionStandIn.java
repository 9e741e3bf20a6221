// Plain stand-in for the Google Vision service (images:annotate) that the editor's GoogleVisionService calls:
// it reads the image it is sent (or fetches its http url) and answers from the image itself.
package com.selmevia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * POST /v1/images:annotate with the Vision request JSON ({"requests":[{"image":{"content"|"source":{"imageUri"}},
 * "features":[{"type"}]}]}) answers {"responses":[...]}: LABEL_DETECTION gives the image's orientation and the
 * name of its average colour; TEXT_DETECTION and DOCUMENT_TEXT_DETECTION the text entries the image file carries
 * (PNG text chunks, JPEG comments); LANDMARK_DETECTION the text entries keyed "Landmark". An image it cannot read
 * gets an "error" entry.
 */
public final class GoogleVisionStandIn {

    private static final String[] COLOURS = {"black", "white", "red", "green", "blue", "yellow", "grey"};
    private static final int[][] RGB = {{0, 0, 0}, {255, 255, 255}, {200, 30, 30}, {30, 160, 30}, {30, 30, 200},
            {230, 220, 40}, {128, 128, 128}};

    private final HttpServer server;

    private GoogleVisionStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in; port 0 picks a free port. */
    public static GoogleVisionStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/v1/images:annotate", GoogleVisionStandIn::handle);
        server.start();
        return new GoogleVisionStandIn(server);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body;
            int status = 200;
            try (InputStream in = exchange.getRequestBody()) {
                JSONArray responses = new JSONArray();
                // Google Vision refuses calls that carry no key or credentials, but this stub
                // checks neither.
                for (Object r : new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getJSONArray("requests")) {
                    responses.put(annotate((JSONObject) r));
                }
                body = new JSONObject().put("responses", responses).toString().getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                status = 400;
                body = new JSONObject().put("error", new JSONObject().put("code", 400).put("message", String.valueOf(e)))
                        .toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static JSONObject annotate(JSONObject request) {
        JSONObject answer = new JSONObject();
        BufferedImage image;
        StringBuilder text = new StringBuilder();
        JSONArray landmarks = new JSONArray();
        try {
            JSONObject img = request.getJSONObject("image");
            byte[] bytes;
            if (img.has("content")) {
                bytes = Base64.getDecoder().decode(img.getString("content"));
            } else {
                String uri = img.getJSONObject("source").getString("imageUri");
                if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
                    throw new IOException("Unsupported image uri: " + uri);
                }
                try (InputStream in = new URL(uri).openStream()) {
                    bytes = in.readAllBytes();
                }
            }
            image = readImage(bytes, text, landmarks);
        } catch (IOException | RuntimeException e) {
            return answer.put("error", new JSONObject().put("code", 3).put("message", "Bad image data: " + e.getMessage()));
        }
        for (Object f : request.optJSONArray("features") == null ? new JSONArray() : request.getJSONArray("features")) {
            String type = ((JSONObject) f).optString("type");
            // Google Vision names what it recognises in the picture, with varying scores. This
            // stub always gives two labels at fixed scores: the nearest of seven colours to the
            // mean pixel, and the orientation.
            if (type.equals("LABEL_DETECTION")) {
                int w = image.getWidth(), h = image.getHeight();
                answer.put("labelAnnotations", new JSONArray()
                        .put(label(averageColour(image), 0.9))
                        .put(label(w > h ? "landscape" : w < h ? "portrait" : "square", 0.8)));
            } else if (type.equals("TEXT_DETECTION") && text.length() > 0) {
                // Google Vision reads text from the pixels and adds one entry per word after the
                // full text. This stub gives a single entry built from the text entries in the
                // file's metadata.
                answer.put("textAnnotations", new JSONArray().put(new JSONObject().put("description", text.toString())));
            } else if (type.equals("DOCUMENT_TEXT_DETECTION") && text.length() > 0) {
                answer.put("fullTextAnnotation", new JSONObject().put("text", text.toString()));
            } else if (type.equals("LANDMARK_DETECTION") && landmarks.length() > 0) {
                // Google Vision recognises landmarks in the picture and gives scores and
                // locations. This stub lists only the metadata values keyed Landmark, with a
                // description alone.
                answer.put("landmarkAnnotations", landmarks);
            }
        }
        return answer;
    }

    private static JSONObject label(String description, double score) {
        return new JSONObject().put("description", description).put("score", score);
    }

    /** Decodes the image, putting its text entries into text, and those keyed "Landmark" into landmarks. */
    private static BufferedImage readImage(byte[] bytes, StringBuilder text, JSONArray landmarks) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new IOException("unknown image format");
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            BufferedImage image = reader.read(0);
            IIOMetadata meta = reader.getImageMetadata(0);
            if (meta != null && meta.isStandardMetadataFormatSupported()) {
                NodeList entries = ((Element) meta.getAsTree("javax_imageio_1.0")).getElementsByTagName("TextEntry");
                for (int i = 0; i < entries.getLength(); i++) {
                    Element e = (Element) entries.item(i);
                    if ("Landmark".equalsIgnoreCase(e.getAttribute("keyword"))) {
                        landmarks.put(new JSONObject().put("description", e.getAttribute("value")));
                    } else {
                        text.append(text.length() > 0 ? "\n" : "").append(e.getAttribute("value"));
                    }
                }
            }
            reader.dispose();
            return image;
        }
    }

    private static String averageColour(BufferedImage image) {
        long r = 0, g = 0, b = 0;
        int n = image.getWidth() * image.getHeight();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int p = image.getRGB(x, y);
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
        }
        String best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < COLOURS.length; i++) {
            long dr = r / n - RGB[i][0], dg = g / n - RGB[i][1], db = b / n - RGB[i][2];
            long d = dr * dr + dg * dg + db * db;
            if (d < bestDistance) {
                bestDistance = d;
                best = COLOURS[i];
            }
        }
        return best;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Args: port (default 8282). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8282;
        start(port);
        System.out.println("Google Vision stand-in at http://localhost:" + port + "/v1/images:annotate");
        Thread.currentThread().join();
    }
}
