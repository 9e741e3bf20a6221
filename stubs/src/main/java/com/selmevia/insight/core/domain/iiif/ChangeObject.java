// Stand-in for the maker's insight core library: IIIF change-discovery type (XML-bound only; no member is used).
package com.selmevia.insight.core.domain.iiif;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "changeObject")
public class ChangeObject {
}
