/*
 * Wraps image resolution files under a single imageResFileList root for XML output. It holds the
 * given list by reference, and that list is null when the no-argument constructor is used.
 */
package com.selmevia.inscribe.domain.jaxb;

import com.selmevia.inscribe.domain.ImageResFile;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "imageResFileList")
public class ImageResFileList {

    private List<ImageResFile> imageResFiles;

    public ImageResFileList() {
    }

    public ImageResFileList(List<ImageResFile> imageResFiles) {
        this.imageResFiles = imageResFiles;
    }

    public List<ImageResFile> getImageResFiles() {
        return imageResFiles;
    }

    public void setImageResFiles(List<ImageResFile> imageResFiles) {
        this.imageResFiles = imageResFiles;
    }
}
