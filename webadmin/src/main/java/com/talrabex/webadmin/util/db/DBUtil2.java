/*
 * Builds a Hibernate SessionFactory once, when the class loads, from the Hibernate configuration
 * file plus every annotated class found by scanning the domain package. Sessions come from the
 * factory's getCurrentSession, so begin, commit and rollback act on whatever session Hibernate
 * binds as current. A lock object and a JTA flag are exposed through static getters.
 */
package com.talrabex.webadmin.util.db;

import com.github.fluent.hibernate.cfg.scanner.EntityScanner;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;

public class DBUtil2
{
	  protected static final Log logger = LogFactory.getLog(DBUtil2.class);
	  protected static Object lock = new Object();
	  private static boolean jtaUsed = false;
	  
	  private static final SessionFactory sessionFactory = buildSessionFactory();

	  private static SessionFactory buildSessionFactory()
	  {
		  // The static field is still null while its own initializer runs, so this branch builds
		  // the factory.
		  if (sessionFactory == null)
		  {
		      Configuration cfg = new Configuration().configure();
		      List<Class<?>> classes =  EntityScanner.scanPackages("com.talrabex.webadmin.domain").result();
		      for(Class<?> annotatedClass : classes) {
		          // Add annotated class
		          cfg.addAnnotatedClass(annotatedClass);
		      }
		      StandardServiceRegistryBuilder builder = new StandardServiceRegistryBuilder().applySettings(cfg.getProperties());
		      return cfg.buildSessionFactory(builder.build());
		  }
		  
		  return sessionFactory;
	  }

	  public static Session getCurrentSession()
	  {
	    // Which session is returned depends on the current-session context set in the Hibernate
	    // configuration.
	    return getSessionFactory().getCurrentSession();
	  }

	  public static Session beginTransaction()
	  {
	    Session session = getCurrentSession();
	    session.beginTransaction();
	    return session;
	  }

	  public static void commitTransaction()
	  {
	    getCurrentSession().getTransaction().commit();
	  }

	  public static void rollback()
	  {
	    // Unlike DBUtil.rollback, this rolls back without checking whether the transaction is
	    // still active.
	    getCurrentSession().getTransaction().rollback();
	  }
	  
	  protected static SessionFactory getSessionFactory()
	  {
	    return sessionFactory;
	  }

	  public static boolean isJtaUsed()
	  {
		return jtaUsed;
	  }
	  
	  public static Object getLock()
	  {
		return lock;
	  }
}
