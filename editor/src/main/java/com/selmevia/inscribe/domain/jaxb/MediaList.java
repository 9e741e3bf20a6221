/*
 * Wraps media rows under a single mediaList root for XML output. The list is held as given, and it
 * is null unless set.
 */
package com.selmevia.inscribe.domain.jaxb;

import com.selmevia.inscribe.domain.Media;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "mediaList")
public class MediaList {

    private List<Media> medias;

    public MediaList() {
    }

    public MediaList(List<Media> medias) {
        this.medias = medias;
    }

    public List<Media> getMedias() {
        return medias;
    }

    public void setMedias(List<Media> medias) {
        this.medias = medias;
    }
}
