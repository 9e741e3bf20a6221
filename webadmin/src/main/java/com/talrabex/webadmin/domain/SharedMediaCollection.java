/*
 * Reuses everything it inherits from MediaCollection and adds no fields; instances are stored in
 * SHAREDMEDIACOLLECTIONS.
 */
package com.talrabex.webadmin.domain;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A collection shared from another institution; its rows live in their own table.
 */
@Entity
@Table(name = "SHAREDMEDIACOLLECTIONS")
public class SharedMediaCollection extends MediaCollection {

    private static final long serialVersionUID = 1L;
}
