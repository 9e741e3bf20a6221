/*
 * Maintains the permission rows attached to role names, through a RolePermissionDAO taken from
 * DAOFactory in each method. Every method holds the DBUtil.getLock() monitor for its whole begin,
 * work and commit sequence. None lets an exception out: each rolls back through DBUtil, prints the
 * trace and returns, with the list methods returning an empty list. The bulk update and deletes
 * run HQL directly on DBUtil.getCurrentSession() between the DAO's begin and commit. They match
 * either one exact role name or every role of a collection through
 * RolePermissionDAO.collectionRolesPattern.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.dao.DAOFactory;
import com.talrabex.webadmin.dao.RolePermissionDAO;
import com.talrabex.webadmin.domain.RolePermission;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;

public class RolePermissionServiceImpl implements RolePermissionService {

	@Override
	public void addRolePermission(RolePermission rolePermission) {
		
		try {
			// This lock object is shared with the credential and credential-role services, so
			// locked blocks from all three run one at a time.
			synchronized(DBUtil.getLock()) {	
				RolePermissionDAO rolePermissionDao = DAOFactory.getFactory().getRolePermissionDAO();
				rolePermissionDao.beginTransaction();
				// A failure is only printed, so the caller cannot tell whether the row was stored.
				rolePermissionDao.save(rolePermission);
				rolePermissionDao.commitTransaction();
			}			
		} catch (Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
	}
	
	@Override
	public void addAllRolePermissions(List<RolePermission> rolePermissionList) {
		try { 
			synchronized(DBUtil.getLock()) {	
				RolePermissionDAO rolePermissionDao = DAOFactory.getFactory().getRolePermissionDAO();			
				rolePermissionDao.beginTransaction();		
				
				// All saves share one transaction and commit follows the loop, so one failing save
				// leaves the whole batch uncommitted; an empty list just begins and commits with
				// nothing saved.
				for (RolePermission rolePermission : rolePermissionList) {
					rolePermissionDao.save(rolePermission);
				}

				rolePermissionDao.commitTransaction();
			}
		} catch (Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
		
	}

	@Override
	public void deleteRolePermission(RolePermission rolePermission) {
		try {
			synchronized(DBUtil.getLock()) {	
				RolePermissionDAO rolePermissionDao = DAOFactory.getFactory().getRolePermissionDAO();
				rolePermissionDao.beginTransaction();
				// Removes one entity; the by-role-name and by-collection methods remove many rows
				// in a single statement.
				rolePermissionDao.delete(rolePermission);
				rolePermissionDao.commitTransaction();
			}
		} catch (Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
		
		
	}
	
	
	@Override
	public void updateDefaultRoleByCollectionId(String collectionId) {
		// Clears defaultRole on every role whose name starts with collectionId followed by a
		// colon; for example, "abc" matches "abc:reader" but not "abcd:reader". LIKE wildcards in
		// collectionId are escaped, so "a_c" does not match "abc:reader".
		final String updateDefaultRoleByCollectionIdQuery = 
                "UPDATE com.talrabex.webadmin.domain.RolePermission rp SET rp.defaultRole = 0 " +
                "WHERE rp.roleName LIKE :roleName ESCAPE '!'";
		try {
			synchronized(DBUtil.getLock()) {	
				RolePermissionDAO rolePermissionDao = DAOFactory.getFactory().getRolePermissionDAO();
				rolePermissionDao.beginTransaction();
				Query q = DBUtil.getCurrentSession().createQuery(updateDefaultRoleByCollectionIdQuery)
															.setParameter("roleName", RolePermissionDAO.collectionRolesPattern(collectionId));
				// The count of cleared rows returned by executeUpdate is discarded, so a
				// collection with no roles is not treated as an error.
				q.executeUpdate();
				rolePermissionDao.commitTransaction();
			}					

		} catch (Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void deleteRolePermissionByRoleName(String roleName) {
		final String deleteByRoleNameQuery = 
				"DELETE FROM RolePermission rp WHERE rp.roleName = :roleName";
			
		try {
			synchronized(DBUtil.getLock()) {	
				RolePermissionDAO rolePermissionDao = DAOFactory.getFactory().getRolePermissionDAO();
				rolePermissionDao.beginTransaction();
				// This is an exact match with no LIKE, so "abc" removes only the role named "abc",
				// not "abc:reader".
				Query q = DBUtil.getCurrentSession().createQuery(deleteByRoleNameQuery).setParameter("roleName", roleName);
				q.executeUpdate();
				rolePermissionDao.commitTransaction();
			}					

		} catch (Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
		
	}

	@Override
	public void deleteRolePermissionByCollectionId(String lcid) {
		// Like the update above, "abc:%" matches roles of "abc" but not of "abcd", and LIKE wildcards
		// in lcid are escaped.
		final String deleteByCollectionIdQuery = 
			"DELETE FROM RolePermission as rp where rp.roleName like :collectionId escape '!'";
			
		try {
			synchronized(DBUtil.getLock()) {	
				RolePermissionDAO rolePermissionDao = DAOFactory.getFactory().getRolePermissionDAO();
				rolePermissionDao.beginTransaction();
				Query q = DBUtil.getCurrentSession().createQuery(deleteByCollectionIdQuery);
				q.setParameter("collectionId", RolePermissionDAO.collectionRolesPattern(lcid));
				// Deletes in one statement without loading the entities, so Hibernate cascades and
				// per-entity callbacks don't run for the removed rows.
				q.executeUpdate();
				rolePermissionDao.commitTransaction();
			}					

		} catch (Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
	}

	
	@Override
	public List<RolePermission> listRolePermissions() {
		return listRolePermissions(null, null);
	}

	@Override
	public List<RolePermission> listRolePermissions(Integer offset, Integer resultSize) {
		List<RolePermission> rolePermissions = new ArrayList<RolePermission>();
		
		try {
			synchronized(DBUtil.getLock()) {	
				RolePermissionDAO rolePermissionDao = DAOFactory.getFactory().getRolePermissionDAO();
				rolePermissionDao.beginTransaction();
				// The DAO's result replaces the empty list only if the query returns; on failure
				// the empty list from above is returned.
				rolePermissions = rolePermissionDao.getRolePermissionList(offset, resultSize, true);
				rolePermissionDao.commitTransaction();
			}					

		} catch (Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
		
		return rolePermissions;
	}

	@Override
	public List<RolePermission> getRolePermissionsByCredentialName(String credentialName) {
		// Forwards null offset and size, the same values that the role-name and collection lookups
		// pass.
		return getRolePermissionsByCredentialName(credentialName, null, null);
	}

	@Override
	public List<RolePermission> getRolePermissionsByCredentialName(String credentialName, Integer offset, Integer resultSize) {
		List<RolePermission> rolePermissions = new ArrayList<RolePermission>();
		
		try {
			synchronized(DBUtil.getLock()) {	
				RolePermissionDAO rolePermissionDao = DAOFactory.getFactory().getRolePermissionDAO();
				rolePermissionDao.beginTransaction();
				// credentialName selects the permissions; offset and resultSize go to the DAO
				// unchanged.
				rolePermissions = rolePermissionDao.getCredentialPermissionList(offset, resultSize, credentialName, true);
				rolePermissionDao.commitTransaction();
			}					

		} catch (Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
		
		return rolePermissions;
	}
	
	@Override
	public List<RolePermission> getRolePermissionsByRoleName(String roleName){
		List<RolePermission> rolePermissions = new ArrayList<RolePermission>();
		try {
			synchronized(DBUtil.getLock()) {	
				RolePermissionDAO rolePermissionDao = DAOFactory.getFactory().getRolePermissionDAO();
				rolePermissionDao.beginTransaction();
				// An unknown role name and a failed query both give an empty list.
				rolePermissions = rolePermissionDao.getRolePermissionByRoleName(null, null, true, roleName);
				rolePermissionDao.commitTransaction();
			}					

		} catch (Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
		return rolePermissions;
	}

	@Override
	public List<RolePermission> getRolePermissionsByCollectionId(String lcid) {
		List<RolePermission> rolePermissions = new ArrayList<RolePermission>();
		try {
			synchronized(DBUtil.getLock()) {	
				RolePermissionDAO rolePermissionDao = DAOFactory.getFactory().getRolePermissionDAO();
				rolePermissionDao.beginTransaction();
				// Has the same shape as the role-name lookup, but the DAO is given lcid to select
				// by collection; failure again yields an empty list.
				rolePermissions = rolePermissionDao.getRolePermissionByCollectionId(null, null, true, lcid);
				rolePermissionDao.commitTransaction();
			}					

		} catch (Exception e) {
			DBUtil.rollback();
			e.printStackTrace();
		}
		return rolePermissions;
	}

	
}
