/*
 * Stores, deletes and looks up credentials through a CredentialDAO taken from DAOFactory on each
 * call, with each call wrapped in its own begin and commit. The add, delete and list methods hold
 * the DBUtil.getLock() monitor; the lookups by name or id do not. No method lets an exception out:
 * each rolls back through DBUtil, logs at debug level, prints the stack trace, and returns an
 * empty list, null or nothing.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.dao.CredentialDAO;
import com.talrabex.webadmin.dao.DAOFactory;
import com.talrabex.webadmin.domain.Credential;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CredentialServiceImpl implements CredentialService {
	/**
	 * Named after the runtime class through getClass(), so a subclass logs under its own name.
	 */
	protected final Log logger = LogFactory.getLog(getClass());

	@Override
	public void addCredential(Credential credential) {
		try {
			synchronized(DBUtil.getLock()) {
				CredentialDAO credentialDao = DAOFactory.getFactory().getCredentialDAO();
				credentialDao.beginTransaction();
				credentialDao.save(credential);
				credentialDao.commitTransaction();
			}
		} catch (Exception e) {
			DBUtil.rollback();
			// The caller gets no sign of failure, so the credential may not be stored after this
			// returns.
			logger.debug("Error in addCredential()",e);
			e.printStackTrace();
		}
	}
	
	@Override
	public void deleteCredential(Credential credential) {
		try {
			synchronized(DBUtil.getLock()) {
				CredentialDAO credentialDao = DAOFactory.getFactory().getCredentialDAO();
				credentialDao.beginTransaction();
				credentialDao.delete(credential);
				credentialDao.commitTransaction();
			}
		} catch (Exception e) {
			DBUtil.rollback();
			logger.debug("Error in deleteCredential()",e);
			e.printStackTrace();
		}
	}

	@Override
	public List<Credential> listCredentials() {
		return listCredentials(null, null);
	}

	@Override
	public List<Credential> listCredentials(Integer offset, Integer resultSize) {
		// Returns an empty list on failure, not null.
		List<Credential> credentials = new ArrayList<Credential>();
		
		try {
			synchronized(DBUtil.getLock()) {
				CredentialDAO credentialDao = DAOFactory.getFactory().getCredentialDAO();
				credentialDao.beginTransaction();
				credentials = credentialDao.getCredentialList(offset, resultSize, null, true);
				credentialDao.commitTransaction();
			}
		} catch (Exception e) {
			DBUtil.rollback();
			logger.debug("Error in listCredentials()",e);
			e.printStackTrace();
		}
		
		return credentials;
	}

	@Override
	public Credential getCredentialByName(String name) {
		try {
			CredentialDAO credentialDao = DAOFactory.getFactory().getCredentialDAO();
			credentialDao.beginTransaction();
			Credential cred = credentialDao.getCredentialByName(name);
			credentialDao.commitTransaction();
			return cred;
		} catch (Exception e) {
			DBUtil.rollback();
			logger.debug("Error in getCredentialByName()",e);
			e.printStackTrace();
			// Null here also covers a failed query, not just an unknown name.
			return null;
		}
	}

	@Override
	public Credential getCredential(int id) {
		try {
			CredentialDAO credentialDao = DAOFactory.getFactory().getCredentialDAO();
			credentialDao.beginTransaction();
			Credential cred = credentialDao.getCredential(id);
			credentialDao.commitTransaction();
			return cred;
		} catch (Exception e) {
			DBUtil.rollback();
			logger.debug("Error in getCredential()",e);
			e.printStackTrace();
			// As with the name lookup, null can mean either no credential with this id or an
			// error.
			return null;
		}
	}

	
}
