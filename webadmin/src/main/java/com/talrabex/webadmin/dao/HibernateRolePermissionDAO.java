/*
 * Lists role permissions, paged and sorted, under four filters on the role name. Each public query
 * picks an operator and a value and hands them to one private builder, which queries on DBUtil's
 * current session; the caller brackets it with the inherited transaction methods. Rows come
 * ordered by role name, then permission, both in one direction.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.RolePermission;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.List;

import org.hibernate.query.Query;

public class HibernateRolePermissionDAO extends HibernateDAO<RolePermission, Long> implements RolePermissionDAO {

    public HibernateRolePermissionDAO() {
        super(RolePermission.class);
    }

    @Override
    public List<RolePermission> getRolePermissionList(Integer firstResult, Integer maxResult, boolean isAscendingOrder) {
        // Like with the lone wildcard '%' matches every non-null role name, so all permissions are
        // listed.
        return list(firstResult, maxResult, isAscendingOrder, "like", "%");
    }

    @Override
    public List<RolePermission> getCredentialPermissionList(Integer firstResult, Integer maxResult, String credentialName,
                                                            boolean isAscendingOrder) {
        return list(firstResult, maxResult, isAscendingOrder, "=", credentialName);
    }

    @Override
    public List<RolePermission> getRolePermissionByRoleName(Integer firstResult, Integer maxResult,
                                                            boolean isAscendingOrder, String roleName) {
        return list(firstResult, maxResult, isAscendingOrder, "=", roleName);
    }

    @Override
    public List<RolePermission> getRolePermissionByCollectionId(Integer firstResult, Integer maxResult,
                                                                boolean isAscendingOrder, String collectionId) {
        // The escaped id must be followed by a colon, e.g. id "c1" gives "c1:%", which matches
        // "c1:editor" but not "c10:editor".
        return list(firstResult, maxResult, isAscendingOrder, "like", RolePermissionDAO.collectionRolesPattern(collectionId));
    }

    private List<RolePermission> list(Integer firstResult, Integer maxResult, boolean isAscendingOrder,
                                      String operator, String roleName) {
        String order = isAscendingOrder ? "asc" : "desc";
        // Only the literals "like" and "=" are spliced in; the value is always bound as :roleName,
        // and the escape clause is added only for like.
        Query<RolePermission> q = DBUtil.getCurrentSession().createQuery("from RolePermission rp where rp.roleName "
                + operator + (operator.equals("like") ? " :roleName escape '!'" : " :roleName") + " order by rp.roleName "
                + order + ", rp.permission " + order, RolePermission.class);
        q.setParameter("roleName", roleName);
        // A null offset or limit leaves that bound unset, so null, null returns every match.
        if (firstResult != null) {
            q.setFirstResult(firstResult);
        }
        if (maxResult != null) {
            q.setMaxResults(maxResult);
        }
        return q.list();
    }
}
