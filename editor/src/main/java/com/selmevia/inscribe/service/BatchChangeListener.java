/*
 * Callback that MediaBatchService calls with the batch id after each batch change.
 */
package com.selmevia.inscribe.service;

/** Told when a batch or one of its elements changed. */
public interface BatchChangeListener {

    void batchChanged(long batchId);
}
