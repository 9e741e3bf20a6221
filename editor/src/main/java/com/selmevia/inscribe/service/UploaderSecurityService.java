/*
 * Issues random uploader tickets bound to a user and to the issuing request's remote address, and
 * checks and removes them. It also decrypts AES request strings with a key given in hex. Tickets
 * live only in the in-memory map, so they are lost on restart and are not shared between
 * instances. isTicketValid, getUsername and removeTicket all go through find, so all three apply
 * the same address and user check. Decryption does not touch the tickets.
 */
package com.selmevia.inscribe.service;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Uploader tickets: each is issued for a user to the caller's IP address, is valid only from that
 * address, and is meant to be removed once used. Request strings name the user a
 * ticket is asked for, AES-encrypted with the shared key: base64 of the IV followed by the cipher text
 * (no IV for ECB; a 12-byte IV for GCM).
 */
public class UploaderSecurityService {

    private static final Log logger = LogFactory.getLog(UploaderSecurityService.class);

    /**
     * This transformation is used when decryptRequestString gets no algorithm. In CBC mode the IV
     * is the first block-size bytes of the input.
     */
    static final String DEFAULT_ALGORITHM = "AES/CBC/PKCS5Padding";

    /**
     * The map is keyed by ticket string and is concurrent, so issuing, checking and removing can
     * run from several request threads. Only removeTicket ever takes an entry out.
     */
    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * These are the raw key bytes. Their length decides whether AES-128, AES-192 or AES-256 is
     * used.
     */
    private final byte[] requestKey;

    private static final class Ticket {
        final String username;
        final String ip;

        Ticket(String username, String ip) {
            this.username = username;
            this.ip = ip;
        }
    }

    /** @param requestKeyHex the AES key (16, 24 or 32 bytes) in hex */
    public UploaderSecurityService(String requestKeyHex) throws DecoderException {
        // Surrounding whitespace is trimmed first. Hex.decodeHex throws DecoderException on an odd
        // length or a non-hex character. The key length is not checked here, so a key of the wrong
        // size only fails later, in decryptRequestString, which then answers null.
        this.requestKey = Hex.decodeHex(requestKeyHex.trim());
    }

    public String generatePrivateKey(String username, HttpServletRequest request) {
        // 24 random bytes give a 48-character hex ticket.
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String ticket = Hex.encodeHexString(bytes);
        // The address recorded is request.getRemoteAddr(). find later compares it exactly with the
        // remoteIp a caller passes in.
        tickets.put(ticket, new Ticket(username, request.getRemoteAddr()));
        return ticket;
    }

    /** A ticket issued to this IP address, and for this user when one is given. */
    public boolean isTicketValid(String ticket, String username, String remoteIp) {
        return find(ticket, username, remoteIp) != null;
    }

    public String getUsername(String ticket, String username, String remoteIp) {
        Ticket t = find(ticket, username, remoteIp);
        return t == null ? null : t.username;
    }

    /**
     * The ticket is removed only when the same checks as isTicketValid pass, so a call with a
     * different address or user leaves it in place.
     */
    public void removeTicket(String ticket, String username, String remoteIp) {
        if (find(ticket, username, remoteIp) != null) {
            tickets.remove(ticket);
        }
    }

    private Ticket find(String ticket, String username, String remoteIp) {
        if (ticket == null) {
            return null;
        }
        Ticket t = tickets.get(ticket);
        // A null username skips the user check. The address must always match, compared as
        // strings.
        if (t == null || !t.ip.equals(remoteIp) || (username != null && !username.equals(t.username))) {
            return null;
        }
        return t;
    }

    /** The user name a request string holds, or null when it cannot be decrypted. */
    public String decryptRequestString(String requestString, String algorithm) {
        // The algorithm is a full Cipher transformation such as AES/CBC/PKCS5Padding, not just a
        // mode name.
        String transformation = algorithm == null ? DEFAULT_ALGORITHM : algorithm;
        try {
            byte[] data = Base64.decodeBase64(requestString);
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec key = new SecretKeySpec(requestKey, "AES");
            // The IV length follows the mode named in the transformation: 12 bytes for GCM, none
            // for ECB, and otherwise the cipher's block size, which is 16 for AES in CBC mode.
            int ivLength = transformation.contains("/GCM/") ? 12 : transformation.contains("/ECB/") ? 0
                    : cipher.getBlockSize();
            // Input no longer than the IV holds no cipher text. For ECB this rejects only empty
            // input.
            if (data.length <= ivLength) {
                return null;
            }
            // For ECB this copy is empty and is not used.
            byte[] iv = Arrays.copyOf(data, ivLength);
            if (ivLength == 0) {
                cipher.init(Cipher.DECRYPT_MODE, key);
            } else if (transformation.contains("/GCM/")) {
                // GCM uses a 128-bit tag, which doFinal checks. A wrong key or altered data
                // throws, and the method answers null.
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            }
            // Only the bytes after the IV are decrypted. The plain text is read as UTF-8 and
            // trimmed of surrounding whitespace.
            return new String(cipher.doFinal(data, ivLength, data.length - ivLength), StandardCharsets.UTF_8).trim();
        } catch (GeneralSecurityException | RuntimeException e) {
            // Only the exception's class name is logged, never the input or the exception message.
            logger.warn("Request string could not be decrypted (" + e.getClass().getSimpleName() + ")");
            return null;
        }
    }
}
