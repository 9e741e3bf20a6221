/*
 * Keeps two LRU caches of users, one keyed by id and one by lowercased username, in front of the
 * user DAO. Reads check the cache first and, on a miss, load from the database and store the user
 * in both caches. Each database step runs inside the shared DBUtil lock, between the DAO's
 * beginTransaction and commitTransaction, and a failure calls DBUtil.rollback. Writes commit first
 * and only then evict or refresh cache entries. initialize rebuilds both caches from the full user
 * list, and the batch methods split id arrays into chunks, each in its own transaction.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.dao.DAOFactory;
import com.talrabex.webadmin.dao.UserDAO;
import com.talrabex.webadmin.domain.User;
import com.talrabex.webadmin.util.db.DBUtil;
import com.selmevia.insight.core.domain.cache.LRUCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.ScrollableResults;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class UserServiceImpl implements UserService
{
    /**
     * Largest number of ids handed to the DAO in one batch call by batchEditUsers and
     * batchDeleteUsers.
     */
    protected static final int MAX_NUM_PARAMETER = 2000;
    /**
     * Capacity given to both caches when initialize rebuilds them; changing it affects only caches
     * built afterwards.
     */
    protected int maximumUserCache = 5000;
    /**
     * Default-constructed caches serve lookups until initialize replaces both with sized ones.
     */
    protected LRUCache userCache = new LRUCache();
    protected LRUCache usernameCache = new LRUCache();
    protected Log log = LogFactory.getLog(getClass());
    
    @EventListener(ContextRefreshedEvent.class)
    public synchronized void initialize(ContextRefreshedEvent event)
    {
        // Refresh events from a context without a parent are ignored, so the cache is loaded only
        // when a child context refreshes.
        if (event.getApplicationContext().getParent() == null)
            return;
        
        initialize();
    }
    
    @Override
    public synchronized void initialize()
    {
        log.debug("Creating new user cache");
        // Both caches are replaced rather than cleared, so entries from before the reload are
        // dropped and the new capacity applies.
        userCache = new LRUCache(maximumUserCache);
        usernameCache = new LRUCache(maximumUserCache);
        // If the listing fails, listUsers returns an empty list and the caches stay empty instead
        // of initialize failing.
        Collection<User> allUsers = listUsers();
        if (!CollectionUtils.isEmpty(allUsers))
        {
            for (User u : allUsers)
            {
                userCache.put(u.getId(),u);
                // Username keys are lowercased here and in every lookup, so "Alice" and "alice"
                // hit the same entry.
                usernameCache.put(u.getUsername().toLowerCase(), u);
            }
        }
        log.debug("Completed user cache: " + userCache.size());
        log.debug("Completed user name cache: " + usernameCache.size());
    }

    @Override
    public User getUser(Integer id)
    {
        // Cache hits return without touching the database or the shared lock.
        User user = (User)userCache.get(id);
        
        if (user == null)
        {
            try
            {
                synchronized (DBUtil.getLock())
                {
                    UserDAO userDao = DAOFactory.getFactory().getUserDAO();
                    userDao.beginTransaction();
                    user = userDao.getUser(id);
                    userDao.commitTransaction();
                }
                
                // A missing row is not cached, so repeated lookups of an unknown id go to the
                // database each time.
                if (user != null)
                {
                    userCache.put(user.getId(),user);
                    usernameCache.put(user.getUsername().toLowerCase(),user);
                }
            }
            catch(Exception e)
            {
                // Failures are printed and swallowed: the caller gets null, or the user if it was
                // read before the failure, and it is not cached.
                DBUtil.rollback();
                e.printStackTrace();
            }
        }
        
        return user;
    }

    @Override
    public User getUser(String username)
    {
        // A null username throws NullPointerException here, before the try block.
        User user = (User)usernameCache.get(username.toLowerCase());
        if (user != null)
            return user;
        
        try
        {
            synchronized (DBUtil.getLock())
            {
                UserDAO userDao = DAOFactory.getFactory().getUserDAO();
                userDao.beginTransaction();
                user = userDao.getUser(username);
                userDao.commitTransaction();
            }
            
            if (user != null)
            {
                // The user is keyed by the username stored on the loaded row, which is the same
                // name lowercased.
                usernameCache.put(user.getUsername().toLowerCase(),user);
                userCache.put(user.getId(),user);
            }
        }
        catch(Exception e)
        {
            DBUtil.rollback();
            e.printStackTrace();
        }
        
        return user;
    }
    
    @Override
    public List<User> findUsers(String prefix)
    {
        // Starts as null, so a failed query returns null, unlike listUsers, which returns an empty
        // list.
        List<User> userList = null;
        try
        {
            synchronized (DBUtil.getLock())
            {
                UserDAO userDao = DAOFactory.getFactory().getUserDAO();
                userDao.beginTransaction();
                userList = userDao.findUsers(prefix);
                userDao.commitTransaction();
            }
        }
        catch(Exception e)
        {
            DBUtil.rollback();
            e.printStackTrace();
        }
        
        return userList;
    }
    
    @Override
    public void addUser(User user)
    {
        try
        {
            synchronized (DBUtil.getLock())
            {
                UserDAO userDao = DAOFactory.getFactory().getUserDAO();
                userDao.beginTransaction();
                userDao.save(user);
                userDao.commitTransaction();
            }
            
            // Evicting before reloading makes the following getUser miss the cache and read the
            // saved row, including any id assigned by save; a renamed user's old name goes too.
            if (user.getId() != null)
            {
                User cached = (User)userCache.remove(user.getId());
                if (cached != null)
                    usernameCache.remove(cached.getUsername().toLowerCase());
                usernameCache.remove(user.getUsername().toLowerCase());
            }
            getUser(user.getUsername());
        }
        catch(Exception e)
        {
            // Unlike the read methods, save failures are rolled back and rethrown to the caller.
            DBUtil.rollback();
            throw e;
        }
    }

    @Override
    public void deleteUser(User user)
    {
        try
        {
            synchronized (DBUtil.getLock())
            {
                UserDAO userDao = DAOFactory.getFactory().getUserDAO();
                userDao.beginTransaction();
                userDao.delete(user);
                userDao.commitTransaction();
            }

            // Cache entries are removed only after the delete commits; if it throws, the cache
            // keeps the user.
            userCache.remove(user.getId());
            usernameCache.remove(user.getUsername().toLowerCase());
        }
        catch(Exception e)
        {
            DBUtil.rollback();
            throw e;
        }
    }

    @Override
    public List<User> listUsers()
    {
        // Used by initialize to fill the caches with every user.
        return listUsers(null,null,null);
    }
    
    @Override
    public List<User> listUsers(Integer offset, Integer resultSize, Integer[] userIds)
    {
        // Pre-filled with an empty list so a failure before the DAO returns still yields an empty
        // result, not null.
        List<User> users = new ArrayList<User>();
        try
        {
            synchronized (DBUtil.getLock())
            {
                UserDAO userDao = DAOFactory.getFactory().getUserDAO();
                userDao.beginTransaction();
                users = userDao.getUserList(offset, resultSize, userIds, true);
                userDao.commitTransaction();
            }
        }
        catch(Exception e)
        {
            DBUtil.rollback();
            e.printStackTrace();
        }
        
        return users;
    }

    @Override
    public void batchEditUsers( User updatedUserProps )
    {
        // Ids are processed in steps of MAX_NUM_PARAMETER elements
        Integer[] ids = updatedUserProps.getIds();
        // Snapshot of cached users, taken once and scanned after each batch to evict the edited
        // ones.
        Collection<User> allUsers = (Collection<User>)userCache.getAll();
        int numUsers = 0;
        if (ids != null)
            numUsers = ids.length;
        // Example with 4500 ids: iterations is 2, giving batches [0,2000), [2000,4000) and
        // [4000,4500) over three passes. With exactly 4000 ids the third pass gets an empty batch;
        // with zero or null ids the loop runs once.
        int iterations = numUsers/MAX_NUM_PARAMETER;
        int beginIndex = 0;
        // With fewer than MAX_NUM_PARAMETER ids the first and only batch covers the whole array.
        int endIndex = iterations==0 ? numUsers:MAX_NUM_PARAMETER;

        int count = 0;
        while (count <= iterations)
        {
            if (ids != null)
            {
                Integer[] batchIds = (Integer[])ArrayUtils.subarray(ids,beginIndex,endIndex);
                try
                {
                    synchronized (DBUtil.getLock())
                    {
                        UserDAO userDao = DAOFactory.getFactory().getUserDAO();
                        userDao.beginTransaction();
                        ScrollableResults results = userDao.getScrollableUserList(null, null, batchIds, true);
                        // The scrollable result of this batch's users is passed to
                        // batchUpdateUsers together with the properties to apply.
                        userDao.batchUpdateUsers(results, updatedUserProps);
                        userDao.commitTransaction();
                    }
                    
                    // Remove Users in this Batch from Cache
                    Iterator<User> iter = allUsers.iterator();
                    while (iter.hasNext())
                    {
                        User u = iter.next();
                        for (Integer id : batchIds)
                        {
                            // Matching users are evicted from both caches so the following getUser
                            // calls read the updated rows.
                            if (u.getId().equals(id))
                            {
                                iter.remove();
                                userCache.remove(u.getId());
                                usernameCache.remove(u.getUsername().toLowerCase());
                            }
                        }
                    }
                    
                    // Reload the edited users into the cache
                    for (Integer id : batchIds)
                    {
                        // getUser misses the cache for each evicted id and reloads it from the
                        // database into both caches.
                        getUser(id);
                    }
                }
                catch(Exception e)
                {
                    // A failed batch is rolled back and reported; earlier batches stay committed.
                    DBUtil.rollback();
                    throw e;
                }
            }
            // Loop and get next set of ids if necessary
            count++;
            beginIndex = endIndex;
            // endIndex advances by MAX_NUM_PARAMETER until the last pass, which ends at the array
            // length to take the remainder.
            endIndex = count<iterations ? MAX_NUM_PARAMETER*(count+1) : numUsers;
        }
    }

    @Override
    public void batchDeleteUsers( Integer[] ids )
    {
        int numUsers = 0;
        if (ids != null)
            numUsers = ids.length;
        int iterations = numUsers/MAX_NUM_PARAMETER;
        int beginIndex = 0;
        int endIndex = iterations==0 ? numUsers:MAX_NUM_PARAMETER;
        int count = 0;
        // Cached users are scanned after each committed batch; the deleted ones are removed from
        // both caches.
        Collection<User> allUsers = (Collection<User>)userCache.getAll();

        while (count <= iterations)
        {
            if (ids != null)
            {
                Integer[] batchIds = (Integer[])ArrayUtils.subarray(ids,beginIndex,endIndex);
                try
                {
                    synchronized (DBUtil.getLock())
                    {
                        UserDAO userDao = DAOFactory.getFactory().getUserDAO();
                        userDao.beginTransaction();
                        userDao.batchDeleteUsers(batchIds);
                        userDao.commitTransaction();
                    }

                    // Remove Users in this Batch from Cache
                    Iterator<User> iter = allUsers.iterator();
                    while (iter.hasNext())
                    {
                    	User u = iter.next();
                        for (Integer id : batchIds)
                        {
							if (u.getId().equals(id)) {
								userCache.remove(u.getId());
								usernameCache.remove(u.getUsername().toLowerCase());
							}
                        }
                    }
                }
                catch(Exception e)
                {
                    DBUtil.rollback();
                    // A failed batch is rolled back and printed, and the loop still goes on to the
                    // next batch.
                    e.printStackTrace();
                }
            }
            // Loop and get next set of ids if necessary
            count++;
            beginIndex = endIndex;
            endIndex = count<iterations ? MAX_NUM_PARAMETER*(count+1) : numUsers;
        }
    }

	@Override
	public List<User> getSuperAdmins() {
		// Only cached users are checked, so a super admin missing from the cache is not returned.
		List<User> allCachedUsers = (List<User>)userCache.getAll();
		List<User> allUsers = new ArrayList<User>();
		// Filtering a copy leaves the cache's own collection untouched when non-admins are
		// removed.
		allUsers.addAll(allCachedUsers);
		Iterator<User> i = allUsers.iterator();
		while (i.hasNext())
		{
			User u = i.next();
			if (!u.isSuperAdmin())
				i.remove();
		}
		return allUsers;
	}

	/**
	 * Takes effect only at the next initialize, which builds the caches with this capacity.
	 */
	public void setMaximumUserCache(int maximumUserCache)
	{
		this.maximumUserCache = maximumUserCache;
	}
	
	/**
	 * Writes cached users' usernames and the sizes of both caches to standard output.
	 */
	private void printUserCache()
	{
		List<User> users = (List<User>)userCache.getAll();
		
		for(User u : users)
		{
			System.out.println("Users Cached: " + u.getUsername());
		}
		
		List<User> usersForUsername = (List<User>)userCache.getAll();
		
		for(User u : usersForUsername)
		{
			System.out.println("Usernames Cached: " + u.getUsername());
		}

		System.out.println("User cache size: " + userCache.size());
		System.out.println("Username cache size: " + usernameCache.size());
	}
}
