/*
 * Holds one batch's restriction row and answers whether it applies at a given moment. The rest are
 * plain bean properties used for XML binding and serialization.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The access restriction of a batch's media (BATCH_RESTRICTIONS): restricted media are hidden from
 * the public until the release time (epoch milliseconds; 0 = no release), except for the listed
 * credentials (comma-separated names).
 */
@XmlRootElement(name = "batchRestrictionOptions")
public class BatchRestrictionOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    private long batchId;
    private boolean restricted;
    private long releaseTime;
    /**
     * Kept as the raw comma-separated string; nothing here splits or checks it.
     */
    private String allowedCredentials;

    /** Whether the batch's media are restricted at the given time. */
    public boolean isInForce(long now) {
        // An unrestricted batch is never in force. A restricted batch with a release time of 0 or
        // below stays in force permanently; otherwise it is in force until now reaches
        // releaseTime. For example, releaseTime 1000 gives true at 999 and false at 1000.
        return restricted && (releaseTime <= 0 || now < releaseTime);
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public long getReleaseTime() {
        return releaseTime;
    }

    public void setReleaseTime(long releaseTime) {
        this.releaseTime = releaseTime;
    }

    public String getAllowedCredentials() {
        return allowedCredentials;
    }

    public void setAllowedCredentials(String allowedCredentials) {
        this.allowedCredentials = allowedCredentials;
    }
}
