/*
 * Delegates transaction control and single-entity writes to DBUtil; typed subclasses add their
 * queries on the same current session. A caller runs beginTransaction, then save or delete, then
 * commitTransaction, all on one thread.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.util.db.DBUtil;

/**
 * Base of the Hibernate DAOs: transactions and writes on the session DBUtil binds to the thread.
 */
public class HibernateDAO<T, ID> {

    public HibernateDAO(Class<T> persistentClass) {
    }

    public void beginTransaction() {
        DBUtil.beginTransaction();
    }

    public void commitTransaction() {
        DBUtil.commitTransaction();
    }

    /** Inserts a new entity or updates the row of one that has its id. */
    public void save(T entity) {
        DBUtil.getCurrentSession().saveOrUpdate(entity);
    }

    public void delete(T entity) {
        DBUtil.getCurrentSession().delete(entity);
    }
}
