// Stand-in for the maker's insight core library: a media collection shared from another collection (XML-bound only).
package com.selmevia.insight.core.domain;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "sharedMediaCollection")
public class SharedMediaCollection extends MediaCollection {

    private static final long serialVersionUID = 1L;
}
