/*
 * Process-wide singleton that hands out DAOs. Each getter builds a new Hibernate-backed instance
 * on every call and never returns a cached one.
 */
package com.talrabex.webadmin.dao;

public class DAOFactory {

    private static final DAOFactory factory = new DAOFactory();

    public static DAOFactory getFactory() {
        return factory;
    }

    public UserDAO getUserDAO() {
        return new HibernateUserDAO();
    }

    public CredentialDAO getCredentialDAO() {
        return new HibernateCredentialDAO();
    }

    public CredentialRoleDAO getCredentialRoleDAO() {
        return new HibernateCredentialRoleDAO();
    }

    public RolePermissionDAO getRolePermissionDAO() {
        return new HibernateRolePermissionDAO();
    }
}
