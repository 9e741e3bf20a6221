/*
 * Mutable holder of an image's transcript, labels and landmarks. MediaVo's addImageAnalysis reads
 * it and getImageAnalysis fills it.
 */
package com.selmevia.orion.editor.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * What an image analysis found in a media image: its text, labels and landmarks.
 */
public class ImageAnalysis {

    private String transcript;
    /**
     * The list starts empty, and getLabels answers this list itself, so callers such as
     * getImageAnalysis add to it directly.
     */
    private List<String> labels = new ArrayList<>();
    private List<String> landmarks = new ArrayList<>();

    public String getTranscript() {
        return transcript;
    }

    public void setTranscript(String transcript) {
        this.transcript = transcript;
    }

    public List<String> getLabels() {
        return labels;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    public List<String> getLandmarks() {
        return landmarks;
    }

    public void setLandmarks(List<String> landmarks) {
        this.landmarks = landmarks;
    }
}
