// Stand-in for the maker's insight core library: marker for an entity a session can hold as its signed-in user.
package com.selmevia.insight.core.domain;

public interface Authenticable {
}
