/*
 * Manages the rows that link credentials to roles, through a CredentialRoleDAO taken fresh from
 * DAOFactory in each method. Each write and the paged list hold the DBUtil.getLock() monitor for
 * their whole begin, work and commit sequence, so they never overlap another block synchronized on
 * that same object, including those in the sibling services. The lookups by credential id, by role
 * name, and by both skip that lock. deleteCredentialRolesByRoleName is built from
 * getCredentialRolesByRoleName and deleteCredentialRole, so it uses one transaction per matching
 * row rather than one for all.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.dao.CredentialRoleDAO;
import com.talrabex.webadmin.dao.DAOFactory;
import com.talrabex.webadmin.domain.CredentialRole;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;

/**
 * Each method runs its own begin/commit through a DAO from DAOFactory; on any exception it calls
 * DBUtil.rollback(), then a failed add or delete throws it on and a failed read returns normally.
 */
public class CredentialRoleServiceImpl implements CredentialRoleService {

	@Override
	public void addCredentialRole(CredentialRole credentialRole) {
		try {
			// The lock is held only around the transaction, so the rollback in the catch runs
			// after the monitor has been released.
			synchronized(DBUtil.getLock()) {
				CredentialRoleDAO credentialRoleDao = DAOFactory.getFactory().getCredentialRoleDAO();
				credentialRoleDao.beginTransaction();
				credentialRole.setId(credentialRole.getId());
				credentialRoleDao.save(credentialRole);
				credentialRoleDao.commitTransaction();
			}
			
		} catch (Exception e) {
			DBUtil.rollback();
			throw e;
		}
		
	}

	@Override
	public void deleteCredentialRole(CredentialRole credentialRole) {
		try {
			synchronized(DBUtil.getLock()) {
				CredentialRoleDAO credentialRoleDao = DAOFactory.getFactory().getCredentialRoleDAO();
				credentialRoleDao.beginTransaction();
				credentialRoleDao.delete(credentialRole);
				credentialRoleDao.commitTransaction();
			}
		} catch (Exception e) {
			DBUtil.rollback();
			throw e;
		}
		
	}

	@Override
	public List<CredentialRole> listCredentialRoles() {
		return listCredentialRoles(null, null);
	}

	@Override
	public List<CredentialRole> listCredentialRoles(Integer offset, Integer resultSize) {
		// Starts as an empty list so a failed query returns an empty list rather than null, unlike
		// getCredentialRoles.
		List<CredentialRole> credentialRoles = new ArrayList<CredentialRole>();
		
		try {
			synchronized(DBUtil.getLock()) {
				CredentialRoleDAO credentialRoleDao = DAOFactory.getFactory().getCredentialRoleDAO();
				credentialRoleDao.beginTransaction();
				credentialRoles = credentialRoleDao.getCredentialRoleList(offset, resultSize, null, true);
				credentialRoleDao.commitTransaction();
			}
		} catch (Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
		
		return credentialRoles;
	}

	@Override
	public List<CredentialRole> getCredentialRoles(int credentialId) {
		try {
			CredentialRoleDAO credentialRoleDao = DAOFactory.getFactory().getCredentialRoleDAO();
			credentialRoleDao.beginTransaction();
			List<CredentialRole> credRoles = credentialRoleDao.getCredentialRoles(credentialId);
			credentialRoleDao.commitTransaction();
			return credRoles;
		} catch (Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
			// Failure returns null here, so callers must check for null as well as for an empty
			// result.
			return null;
		}
	}

	@Override
	public List<CredentialRole> getCredentialRolesByRoleName(String roleName) {
		try {
			CredentialRoleDAO credentialRoleDao = DAOFactory.getFactory().getCredentialRoleDAO();
			credentialRoleDao.beginTransaction();
			List<CredentialRole> credRoles = credentialRoleDao.getCredentialRoleList(null, null, null,null,roleName, true);
			credentialRoleDao.commitTransaction();
			// An empty match is turned into null, so callers get the same value for no rows and
			// for a failed query.
			if (credRoles == null || credRoles.size() <= 0) {
				return null;
			} else {
				return credRoles;
			}

			
		} catch (Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
			return null;
		}
		
	}

	@Override
	public void addAllCredentialRoles(List<CredentialRole> credentialRoleList) {
		try {
			synchronized(DBUtil.getLock()) {
				CredentialRoleDAO credentialRoleDao = DAOFactory.getFactory().getCredentialRoleDAO();
				credentialRoleDao.beginTransaction();
				// Every save shares one transaction and commit comes only after the loop, so if
				// any save throws, no row of the list is committed and the exception goes on to
				// the caller.
				for (CredentialRole credentialRole : credentialRoleList) {
					credentialRoleDao.save(credentialRole);
				}
				credentialRoleDao.commitTransaction();
			}
		} catch (Exception e) {
			DBUtil.rollback();
			throw e;
		}
	}

	@Override
	public void deleteCredentialRolesByCredentialId(int id) {
		final String deleteByCredentialIdQuery = 
				"DELETE FROM CredentialRoles cr WHERE cr.credentialsId = :credentialId";

		try {
		 synchronized(DBUtil.getLock()) {
			 CredentialRoleDAO credentialRoleDao = DAOFactory.getFactory().getCredentialRoleDAO();
			 credentialRoleDao.beginTransaction();
			 // This is a bulk HQL delete on the current session that removes rows without loading
			 // them, and its row count is ignored. Unlike the other writes, a failure here is only
			 // printed, not rethrown.
			 Query q = DBUtil.getCurrentSession().createQuery(deleteByCredentialIdQuery).setParameter("credentialId", id);
			 q.executeUpdate();
			 credentialRoleDao.commitTransaction();
		 }
		} catch (Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
	}

	@Override
	public void deleteCredentialRolesByRoleName(String roleName) {
		// The lookup yields null both for no match and for a failed query, so either case deletes
		// nothing. Each row is removed in its own transaction; since deleteCredentialRole
		// rethrows, a failure stops the loop with the earlier rows already committed.
		List<CredentialRole> crs = getCredentialRolesByRoleName(roleName);
		if (crs != null) {
			for (CredentialRole cr : crs) {
				deleteCredentialRole(cr);
			}
		}
	}

	@Override
	public CredentialRole getCredentialRole(Integer credentialsId,String roleName) {
		try {
			CredentialRoleDAO credentialRoleDao = DAOFactory.getFactory().getCredentialRoleDAO();
			credentialRoleDao.beginTransaction();
			List<CredentialRole> credRoles = credentialRoleDao.getCredentialRoleList(null, null, null, credentialsId,roleName, true);
			credentialRoleDao.commitTransaction();
			if (credRoles == null || credRoles.size() <= 0) {
				return null;
			} else {
				// The list query can return several matches; only the first is returned.
				return credRoles.get(0);
			}
			
		} catch (Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
			return null;
		}
	}
}
