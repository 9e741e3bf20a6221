/*
 * Wraps one unit of Hibernate work in a begin, commit and rollback sequence and turns any
 * exception into a logged fallback value.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.util.db.DBUtil;

import java.util.function.Function;

import org.apache.commons.logging.Log;
import org.hibernate.Session;

/**
 * One transaction on DBUtil's session under DBUtil.getLock(), as the other services write it out: a failure is
 * rolled back and logged, and the call then answers the fallback.
 */
final class Transactions {

    static <T> T run(Log logger, String method, T fallback, Function<Session, T> work) {
        try {
            // Every service that goes through here shares DBUtil's single session, so this lock
            // lets only one transaction run at a time.
            synchronized (DBUtil.getLock()) {
                T result = work.apply(DBUtil.beginTransaction());
                DBUtil.commitTransaction();
                return result;
            }
        } catch (Exception e) {
            // Any exception reaches this point, including one thrown by beginTransaction or
            // commitTransaction, and the rollback runs for it as well.
            DBUtil.rollback();
            logger.error("Error in " + method + "()", e);
            return fallback;
        }
    }
}
