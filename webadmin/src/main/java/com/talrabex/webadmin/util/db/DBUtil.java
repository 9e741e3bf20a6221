/*
 * Gives each thread its own Hibernate session for one transaction at a time. beginTransaction
 * opens a new session from the Spring-managed SessionFactory, starts a transaction and binds the
 * session to a ThreadLocal. commitTransaction and rollback act on that bound session, then close
 * and unbind it. The shared lock object lets callers serialize database work across threads.
 */
package com.talrabex.webadmin.util.db;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public class DBUtil
{
    /**
     * Single object that callers synchronize on to run their database steps one at a time.
     */
    protected static Object lock = new Object();
    @SuppressWarnings("deprecation")
	private static final ThreadLocal<Session> threadLocal = new ThreadLocal<Session>();
    protected static final Log logger = LogFactory.getLog(DBUtil.class);
    
    @SuppressWarnings("deprecation")
	private static SessionFactory getSessionFactory()
    {
        WebApplicationContext ctx = ContextLoader.getCurrentWebApplicationContext();
        if (ctx == null)
        {
            throw new IllegalStateException("Spring WebApplicationContext not initialized yet");
        }
        // Spring's lookup by type fails if the context has no SessionFactory bean or more than
        // one.
        return ctx.getBean(SessionFactory.class);
    }

    public static Session getCurrentSession()
    {
        return threadLocal.get();
    }

    @SuppressWarnings("deprecation")
	public static Session beginTransaction()
    {
        Session session = getSessionFactory().openSession();
        session.beginTransaction();
        threadLocal.set(session);
        return session;
    }

    public static void commitTransaction()
    {
        Session session = threadLocal.get();

        // With no bound session, for example after a rollback, commit does nothing.
        if ((session != null))
        {
        	session.getTransaction().commit();
            session.close();
            threadLocal.remove();
        }
    }

    @SuppressWarnings("deprecation")
	public static void rollback()
    {
        Session session = threadLocal.get();

        // Rollback is skipped unless the session's transaction is still active (a failed commit has
        // rolled it back already); the session is closed and unbound either way.
        if (session != null)
        {
            if (session.getTransaction().isActive())
                session.getTransaction().rollback();
            session.close();
            threadLocal.remove();
        }
    }

    public static Object getLock()
    {
		return lock;
    }
}
