// Stand-in for the maker's insight core library: shared extended collection properties (XML-bound only).
package com.selmevia.insight.core.domain;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "sharedExtendedCollectionProperties")
public class SharedExtendedCollectionProperties {
}
