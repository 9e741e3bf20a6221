/*
 * Reads an upload request body as either a JSON object or a Java-serialized JSON object, checks
 * its fields, and writes the updated media ids back in the same format. A call to read picks the
 * format from the content type, parses or decodes the body, and builds an instance whose
 * constructor validates the fields. Any breach of the contract becomes a RejectedException
 * carrying the HTTP status to send. The stored format later makes writeResponse answer in the
 * format the request used.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.orion.editor.support.RestrictedObjectInputStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

/**
 * Reads and writes the payloads of the multi-media upload endpoint, either as a JSON payload or
 * as a Java-serialized payload.
 */
final class MyMediaUploadPayload {

    enum Format { JSON, SERIALIZED }

    /**
     * Thrown to reject a request, with the HTTP status and a diagnostic message.
     */
    static final class RejectedException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * HTTP status code the caller should send, for example 400, 413 or 415.
         */
        final int status;

        RejectedException(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    /**
     * Upper bound on the buffered JSON body, 33554432 bytes.
     */
    static final int MAX_JSON_BYTES = 32 * 1024 * 1024;

    final Format format;
    final String userId;
    final String batchId;
    final String clientDir;
    final JSONArray mediaResults;

    /**
     * Only read builds instances, so every payload has passed these checks; json-lib throws
     * JSONException for a missing key or wrong type, and that becomes a 400.
     */
    private MyMediaUploadPayload(Format format, JSONObject body) throws RejectedException {
        this.format = format;
        try {
            this.userId = requireDigits(body, "userId", 9);
            this.batchId = requireDigits(body, "batchId", 18);
            this.clientDir = body.getString("clientDir");
            this.mediaResults = body.getJSONArray("mediaResults");
        } catch (JSONException e) {
            throw new RejectedException(HttpServletResponse.SC_BAD_REQUEST,
                    "invalid JSON payload " + e.getMessage());
        }
    }

    /*
     * Whether the request carries a JSON payload.
     */
    static boolean isJson(String contentType) {
        if (contentType == null) {
            return false;
        }
        // Only the media type before any parameters counts, so "application/json; charset=UTF-8"
        // gives "application/json" and matches.
        final String mime = contentType.split(";", 2)[0].trim();
        return "application/json".equalsIgnoreCase(mime);
    }

    /*
     * Reads and validates the payload of the given request, on either format.
     * <p>
     * The serialized format is decoded only when allowed, and then only as the allowed
     * json-lib payload classes.
     *
     * @throws RejectedException when the payload breaks the contract
     * @throws IOException       when the payload cannot be read
     */
    static MyMediaUploadPayload read(HttpServletRequest request, boolean allowSerialized)
            throws RejectedException, IOException {
        // The JSON check comes first, so JSON is accepted whatever allowSerialized is. Any other
        // content type, including none, is treated as serialized.
        if (isJson(request.getContentType())) {
            return new MyMediaUploadPayload(Format.JSON, parseJson(request.getInputStream()));
        }
        if (!allowSerialized) {
            throw new RejectedException(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE,
                    "serialized payload disabled, content type " + request.getContentType());
        }
        return new MyMediaUploadPayload(Format.SERIALIZED, readSerialized(request.getInputStream()));
    }

    /**
     * Writes the updated media ids back, in the format of the request.
     */
    void writeResponse(HttpServletResponse response, JSONArray updatedMediaIds)
            throws IOException {
        if (format == Format.JSON) {
            // The content length is taken from the UTF-8 bytes, not the character count, so
            // multi-byte characters are counted correctly.
            final byte[] body = updatedMediaIds.toString().getBytes(StandardCharsets.UTF_8);
            response.setContentType("application/json;charset=UTF-8");
            response.setContentLength(body.length);
            final OutputStream out = response.getOutputStream();
            out.write(body);
            out.flush();
            return;
        }
        // Closing the object stream also closes the response output stream, so nothing more can be
        // written after this call.
        final ObjectOutputStream outToCaller = new ObjectOutputStream(response.getOutputStream());
        outToCaller.writeObject(updatedMediaIds);
        outToCaller.flush();
        outToCaller.close();
    }

    private static JSONObject parseJson(InputStream in) throws RejectedException, IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final byte[] chunk = new byte[8192];
        int read;
        while ((read = in.read(chunk)) != -1) {
            // The limit is checked before each chunk is appended. With 100 bytes of room left, an
            // 8192-byte chunk is refused with 413, and nothing past the limit is buffered.
            if (buffer.size() + read > MAX_JSON_BYTES) {
                throw new RejectedException(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE,
                        "JSON payload over " + MAX_JSON_BYTES + " bytes");
            }
            buffer.write(chunk, 0, read);
        }
        final String text = new String(buffer.toByteArray(), StandardCharsets.UTF_8).trim();
        // After trimming, anything not opening with a brace, such as an array or a bare value, is
        // refused before parsing.
        if (!text.startsWith("{")) {
            throw new RejectedException(HttpServletResponse.SC_BAD_REQUEST,
                    "JSON payload is not an object");
        }
        try {
            final JSONObject body = JSONObject.fromObject(text);
            // json-lib represents a JSON null as a JSONObject whose isNullObject is true, so this
            // check stops such a value from reaching the constructor.
            if (body.isNullObject()) {
                throw new RejectedException(HttpServletResponse.SC_BAD_REQUEST,
                        "JSON payload is null");
            }
            return body;
        } catch (JSONException e) {
            throw new RejectedException(HttpServletResponse.SC_BAD_REQUEST,
                    "invalid JSON payload " + e.getMessage());
        }
    }

    private static JSONObject readSerialized(InputStream in) throws RejectedException, IOException {
        // The stream is built with the allowed json-lib payload class set, and try-with-resources
        // closes it on every path.
        try (RestrictedObjectInputStream objInput = new RestrictedObjectInputStream(in,
                RestrictedObjectInputStream.JSON_LIB_PAYLOAD_CLASSES)) {
            final Object payload = objInput.readObject();
            // A payload that decodes to any other allowed type, or to null, is still refused here.
            if (!(payload instanceof JSONObject)) {
                throw new RejectedException(HttpServletResponse.SC_BAD_REQUEST,
                        "unexpected class " + (payload == null ? "null" : payload.getClass().getName()));
            }
            return (JSONObject) payload;
        } catch (InvalidClassException e) {
            throw new RejectedException(HttpServletResponse.SC_BAD_REQUEST,
                    "disallowed class " + e.classname);
        } catch (ObjectStreamException e) {
            throw new RejectedException(HttpServletResponse.SC_BAD_REQUEST,
                    "malformed stream " + e.getMessage());
        } catch (EOFException e) {
            throw new RejectedException(HttpServletResponse.SC_BAD_REQUEST,
                    "truncated stream " + e.getMessage());
        } catch (ClassNotFoundException e) {
            throw new RejectedException(HttpServletResponse.SC_BAD_REQUEST,
                    "unknown class " + e.getMessage());
        }
    }

    private static String requireDigits(JSONObject body, String key, int maxDigits)
            throws RejectedException {
        final String value = body.getString(key);
        // The value must be 1 to maxDigits ASCII digits. With maxDigits 9, "123456789" passes,
        // while "1234567890", "" and "-5" are refused with 400.
        if (value == null || !value.matches("[0-9]{1," + maxDigits + "}")) {
            throw new RejectedException(HttpServletResponse.SC_BAD_REQUEST, "invalid " + key);
        }
        return value;
    }
}
