/*
 * Tests the ticket gate of the uploader calls. getPrivateKey issues a ticket only when an
 * administrator, with a valid Authc header and an allowed, unproxied remote address, asks for an
 * enabled uploader. Each ticket works for one call and only from the address it was issued to. The
 * ticket, read, authc and requestString helpers come from EditorTestBase.
 */
package com.selmevia.orion.editor.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.orion.editor.EditorTestBase;

import org.junit.Test;

/** getPrivateKey hands out tickets; every other uploader call needs a fresh one from the caller's address. */
public class UploaderTicketsTest extends EditorTestBase {

    @Test
    public void administratorGetsTicketThatServesOneCall() throws Exception {
        String ticket = ticket(createUploader());
        read("getMediaBatches", ticket, "collectionId", "DEFAULT~0~0").andExpect(status().isOk());
        // The second use of the same ticket is refused, because a successful call consumes it.
        read("getMediaBatches", ticket, "collectionId", "DEFAULT~0~0").andExpect(status().isForbidden());
    }

    @Test
    public void callsWithoutValidTicketAreRefused() throws Exception {
        // A missing ticket and an unknown ticket value are refused alike.
        read("getMediaBatches", null, "collectionId", "DEFAULT~0~0").andExpect(status().isForbidden());
        read("getMediaBatches", "0123456789abcdef", "collectionId", "DEFAULT~0~0").andExpect(status().isForbidden());
    }

    @Test
    public void ticketServesOnlyTheAddressItWasIssuedTo() throws Exception {
        String ticket = ticket(createUploader());
        // The same ticket sent from a different remote address is refused.
        mvc.perform(uploader(get(uploaderPath("getMediaBatches"))).param("ticket", ticket).param("collectionId", "DEFAULT~0~0")
                .with(r -> {
                    r.setRemoteAddr("127.0.0.2");
                    return r;
                })).andExpect(status().isForbidden());
        // The ticket still works from its own address afterwards, so the refused call did not
        // consume it.
        read("getMediaBatches", ticket, "collectionId", "DEFAULT~0~0").andExpect(status().isOk());
    }

    @Test
    public void onlyAdministratorsGetTicketsForEnabledUploaders() throws Exception {
        String uploader = createUploader();
        String admin = createUser(ADMINISTRATOR, true, null);
        // An uploader cannot get a ticket for itself; only an administrator can.
        getPrivateKey(authc(uploader, PASSWORD), requestString(uploader)).andExpect(status().isForbidden());
        // A wrong administrator password gives 401, unlike the role checks, which give 403.
        getPrivateKey(authc(admin, "wrong"), requestString(uploader)).andExpect(status().isUnauthorized());
        // A request string that getPrivateKey cannot read gives 400.
        getPrivateKey(authc(admin, PASSWORD), "bm55WUThB4C1mDMcDP==").andExpect(status().isBadRequest());
        // A user without the uploader role, and a disabled uploader, are both refused even for an
        // administrator.
        getPrivateKey(authc(admin, PASSWORD), requestString(createUser(null, true, null)))
                .andExpect(status().isForbidden());
        getPrivateKey(authc(admin, PASSWORD), requestString(createUser(UPLOADER, false, null)))
                .andExpect(status().isForbidden());
    }

    @Test
    public void untrustedOrProxiedCallersAreRefused() throws Exception {
        String admin = createUser(ADMINISTRATOR, true, null);
        String request = requestString(createUploader());
        // An otherwise valid administrator request is refused when it comes from a remote address
        // outside the allowed ones.
        mvc.perform(uploader(post(uploaderPath("getPrivateKey"))).header("Authc", authc(admin, PASSWORD))
                .param("requestString", request).with(r -> {
                    r.setRemoteAddr("10.1.2.3");
                    return r;
                })).andExpect(status().isForbidden());
        // An X-Forwarded-For header alone is enough to refuse the request, even from the usual
        // test address.
        mvc.perform(uploader(post(uploaderPath("getPrivateKey"))).header("Authc", authc(admin, PASSWORD))
                .header("X-Forwarded-For", "10.1.2.3").param("requestString", request))
                .andExpect(status().isForbidden());
    }
}
