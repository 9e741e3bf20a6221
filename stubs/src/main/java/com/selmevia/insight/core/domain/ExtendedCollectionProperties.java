// Stand-in for the maker's insight core library: extended collection properties (XML-bound only; no member is used).
package com.selmevia.insight.core.domain;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "extendedCollectionProperties")
public class ExtendedCollectionProperties {
}
