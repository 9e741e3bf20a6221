/*
 * Implements CredentialRoleDAO with one HQL query. The two narrower lookups delegate to the
 * six-argument overload, which drops each filter whose argument is null and then applies optional
 * paging.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.CredentialRole;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.List;

import org.hibernate.query.Query;

public class HibernateCredentialRoleDAO extends HibernateDAO<CredentialRole, Long> implements CredentialRoleDAO {

    public HibernateCredentialRoleDAO() {
        super(CredentialRole.class);
    }

    @Override
    public List<CredentialRole> getCredentialRoles(int credentialsId) {
        // Only credentialsId is bound, so all role rows of that credential come back in ascending
        // id order. This filter always applies because an int can never be null.
        return getCredentialRoleList(null, null, null, credentialsId, null, true);
    }

    @Override
    public List<CredentialRole> getCredentialRoleList(Integer firstResult, Integer maxResult, Integer id,
                                                      boolean isAscendingOrder) {
        return getCredentialRoleList(firstResult, maxResult, id, null, null, isAscendingOrder);
    }

    @Override
    public List<CredentialRole> getCredentialRoleList(Integer firstResult, Integer maxResult, Integer id,
                                                      Integer credentialsId, String roleName, boolean isAscendingOrder) {
        // Each "(:x is null or ...)" clause turns its filter off when the bound value is null. The
        // sort direction comes from the boolean, so only asc or desc ever reaches the query text.
        Query<CredentialRole> q = DBUtil.getCurrentSession().createQuery("from CredentialRoles cr where "
                + "(:id is null or cr.id = :id) and (:credentialsId is null or cr.credentialsId = :credentialsId) "
                + "and (:roleName is null or cr.roleName = :roleName) order by cr.id " + (isAscendingOrder ? "asc" : "desc"),
                CredentialRole.class);
        // All three parameters must be bound, even when null, because each one appears in the
        // query. For example, id null, credentialsId 5 and roleName null return every row of
        // credential 5.
        q.setParameter("id", id).setParameter("credentialsId", credentialsId).setParameter("roleName", roleName);
        // Null paging values mean starting at the first row and applying no limit. With
        // firstResult 20 and maxResult 10, the query returns the 21st to 30th rows in id order.
        if (firstResult != null) {
            q.setFirstResult(firstResult);
        }
        if (maxResult != null) {
            q.setMaxResults(maxResult);
        }
        return q.list();
    }
}
