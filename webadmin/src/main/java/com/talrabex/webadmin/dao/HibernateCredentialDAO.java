/*
 * Reads Credential rows through the session that DBUtil hands out for the current context. Two
 * lookups return a single match by id or by name using Hibernate's legacy Criteria API, and a
 * paged listing builds a JPA criteria query ordered by id. None of the methods opens, commits or
 * closes a session, so the caller must already have a current session and transaction in place.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.Credential;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;

/**
 * The entity and id types passed to HibernateDAO tie its shared operations to Credential rows
 * keyed by Long.
 */
public class HibernateCredentialDAO extends HibernateDAO<Credential, Long> implements CredentialDAO {
    
    protected final Log logger = LogFactory.getLog(getClass()); 
    
    public HibernateCredentialDAO() {
        super(Credential.class);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Credential getCredential(int id) {
        logger.debug("getCredential(...)");
        Session session = null;
        session = DBUtil.getCurrentSession();; 
        
        Criteria crit = session.createCriteria(Credential.class); 
        
        // With an id of 0 or below no filter is added, so the result is the first row of the whole
        // unordered table rather than null.
        if (id > 0) {
            crit.add(Restrictions.eq("id", id));
        }
        List<Credential> credentialList = crit.list();
       
        // Null when nothing matches, as getCredentialByName answers.
        return (credentialList == null || credentialList.isEmpty() ? null : credentialList.get(0));
    }

    @SuppressWarnings("unchecked")
    @Override
    public Credential getCredentialByName(String name) {
        logger.debug("getCredential(...)");
        Session session = null;
        session = DBUtil.getCurrentSession();; 
        
        Criteria crit = session.createCriteria(Credential.class); 
        
        // A null name likewise drops the filter and returns the first row of the unfiltered
        // result.
        if (name != null) {
            crit.add(Restrictions.eq("name", name));
        }
        List<Credential> credentialList = crit.list();
       
        return (credentialList == null || credentialList.isEmpty() ? null : credentialList.get(0));
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public List<Credential> getCredentialList(Integer firstResult, Integer maxResult, Long id,  boolean isAscendingOrder) {
        logger.debug("getCredentialList(...)");
        Session session = null;
        session = DBUtil.getCurrentSession(); 
               
        CriteriaBuilder builder = session.getCriteriaBuilder();
        CriteriaQuery<Credential> query = builder.createQuery(Credential.class);
        Root<Credential> root = query.from(Credential.class);
        
        List<Predicate> predicates = new ArrayList<Predicate>();
        
        // The filter is on the credential's own id, not on a user column.
        if (id != null) {
            predicates.add(builder.equal(root.get("id"), id));
        }
        
        // An empty predicate array leaves the query without a WHERE clause, so a null id lists
        // every credential.
        query.where(predicates.toArray(new Predicate[0]));  
        
        if (isAscendingOrder) {
            query.orderBy(builder.asc(root.get("id")));
        } else {
            query.orderBy(builder.desc(root.get("id")));
        }
  
        Query<Credential> finalQuery = session.createQuery(query);

        // Null paging values leave the query unbounded; firstResult 20 with maxResult 10 returns
        // rows 21 to 30 of the id ordering.
        if (firstResult != null) {
            finalQuery.setFirstResult(firstResult);
        }
        
        if (maxResult != null) {
            finalQuery.setMaxResults(maxResult);
        }
        
        return finalQuery.getResultList();
    }

}
