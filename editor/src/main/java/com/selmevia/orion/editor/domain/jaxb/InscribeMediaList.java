/*
 * JAXB wrapper that marshals a list of InscribeMedia as repeated inscribeMedia elements under an
 * inscribeMediaList root; the list stays null until setMedias is called.
 */
package com.selmevia.orion.editor.domain.jaxb;

import com.selmevia.orion.editor.domain.InscribeMedia;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "inscribeMediaList")
@XmlAccessorType(XmlAccessType.FIELD)
public class InscribeMediaList {

    @XmlElement(name = "inscribeMedia")
    private List<InscribeMedia> medias;

    public List<InscribeMedia> getMedias() {
        return medias;
    }

    public void setMedias(List<InscribeMedia> medias) {
        this.medias = medias;
    }
}
