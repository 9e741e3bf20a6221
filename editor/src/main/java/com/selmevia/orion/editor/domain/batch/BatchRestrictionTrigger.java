/*
 * Listens for batch changes and sets the restricted flag of every media in the changed batch from
 * the batch's restriction, evaluated at the current time. The restriction is read first and then
 * applied. A database failure in either step is logged and swallowed, so no SQLException reaches
 * the caller and nothing is retried.
 */
package com.selmevia.orion.editor.domain.batch;

import com.selmevia.inscribe.domain.BatchRestrictionOptions;
import com.selmevia.inscribe.service.BatchChangeListener;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.MediaService;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/**
 * Keeps the media of a batch in line with the batch's restriction: whenever the batch changes, its
 * media are marked restricted while the restriction is in force, and unrestricted otherwise.
 */
@Component
public class BatchRestrictionTrigger implements BatchChangeListener {

    private static final Log logger = LogFactory.getLog(BatchRestrictionTrigger.class);

    @Override
    public void batchChanged(long batchId) {
        try {
            BatchRestrictionOptions options = new MediaBatchService().getBatchRestriction(batchId);
            new MediaService().setBatchMediaRestricted(batchId, options.isInForce(System.currentTimeMillis()));
        } catch (SQLException e) {
            logger.error("Restriction of batch " + batchId + " could not be applied", e);
        }
    }
}
