/*
 * Loads, pages, scrolls, bulk-edits and deletes User rows through the current session from DBUtil,
 * and the list and scroll queries leave out the account named SYSTEM. Large id filters are limited
 * to MAX_NUM_PARAMETER values per IN restriction: the list query splits them into chunks and then
 * merges and pages the results in memory, while the scroll query keeps only the first chunk.
 * getScrollableUserList produces the forward-only cursor that batchUpdateUsers consumes. No method
 * here manages transactions.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.User;
import com.talrabex.webadmin.util.db.DBUtil;
import com.selmevia.security.permission.PermissionManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class HibernateUserDAO extends HibernateDAO<User, Long> implements UserDAO {
    
    protected final Log logger = LogFactory.getLog(getClass()); 
    /**
     * Upper bound on how many ids go into one IN restriction; longer id arrays are cut into chunks
     * of this size.
     */
    protected static final int MAX_NUM_PARAMETER = 2000;
    /**
     * Username excluded from the list and scroll results; the single-user lookups by id or name do
     * not filter it.
     */
    protected static final String SYSTEM_USERNAME = "SYSTEM";
    
    public HibernateUserDAO() {
        super(User.class);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public List<User> getUserList(Integer firstResult, Integer maxResult, Integer[] userIds, 
            boolean isAscendingOrder) {
        logger.debug("getUserList(...)");
        List<User> userList = new ArrayList<User>();        
        Session session = null;
        session = DBUtil.getCurrentSession();; 
        
        int numUsers = 0;
        if (userIds != null) {            
            numUsers = userIds.length;
        }
        // Chunks are [0,2000), [2000,4000) and so on; for 4500 ids iterations is 2 and the loop
        // runs three times, the last chunk being [4000,4500). With 1500 ids, or no id array,
        // iterations is 0 and a single query runs.
        int iterations = numUsers / MAX_NUM_PARAMETER;
        int beginIndex = 0;
        int endIndex = (iterations == 0 ? numUsers : MAX_NUM_PARAMETER);
        for (int i = 0; i <= iterations; i++) {
            
            Criteria crit = session.createCriteria(User.class); 
        
            // Paging goes to the query when there is one chunk; several chunks are paged together
            // below.
            if (firstResult != null && iterations == 0) {
                crit.setFirstResult(firstResult);
            }
            if (maxResult != null && iterations == 0) {
                crit.setMaxResults(maxResult);
            }
            if (userIds != null) {                
                Integer[] batchIds = (Integer[]) ArrayUtils.subarray(userIds, beginIndex, endIndex);
                crit.add(Restrictions.in("id", batchIds));
            }
            crit.add(Restrictions.ne("username", SYSTEM_USERNAME));
            
            // Ordering holds within each chunk; several chunks are ordered together below.
            if (isAscendingOrder) {
                userList.addAll(crit.addOrder(Order.asc("id")).list());
            } else {
                userList.addAll(crit.addOrder(Order.desc("id")).list());
            }

            beginIndex = endIndex;
            // Advances the window: with 4500 ids, after i=0 endIndex becomes 4000 because 1 < 2,
            // and after i=1 it becomes numUsers, 4500, because 2 is not below 2.
            endIndex = ((i + 1) < iterations ? MAX_NUM_PARAMETER * (i + 2) : numUsers);
        
        }
        // The merged list is re-sorted by id and then sliced: with 4500 users, firstResult 10 and
        // maxResult 25 keep indices 10 to 34, and a firstResult past the end gives an empty list.
        // The copy stops the result from being a view of the merged list.
        if (iterations > 0) {
            Comparator<User> byId = Comparator.comparing(User::getId);
            userList.sort(isAscendingOrder ? byId : byId.reversed());
            int from = Math.min(firstResult == null ? 0 : firstResult, userList.size());
            int to = (maxResult == null ? userList.size() : Math.min(from + maxResult, userList.size()));
            userList = new ArrayList<User>(userList.subList(from, to));
        }
        
        return userList;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ScrollableResults getScrollableUserList(Integer firstResult, Integer maxResult, Integer[] userIds, 
            boolean isAscendingOrder) {
        logger.debug("getScrollableUserList(...)");
        ScrollableResults userList = null;
        Session session = null;
        session = DBUtil.getCurrentSession(); 
        
        // Unlike getUserList, paging is applied directly in SQL here because only one query runs.
        Criteria crit = session.createCriteria(User.class); 
    
        if (firstResult != null) {
            crit.setFirstResult(firstResult);
        }
        if (maxResult != null) {
            crit.setMaxResults(maxResult);
        }
        if (userIds != null) {
            if (userIds.length > MAX_NUM_PARAMETER) {
                // in case userIds have too many values
                userIds = (Integer[]) ArrayUtils.subarray(userIds, 0, MAX_NUM_PARAMETER);
            }
            
            crit.add(Restrictions.in("id", userIds));
        }
        crit.add(Restrictions.ne("username", SYSTEM_USERNAME));
        
        if (isAscendingOrder) {
            // The forward-only cursor with cache mode IGNORE streams rows without adding them to
            // the second-level cache. It stays bound to the current session and must be read while
            // that session is open.
            userList = crit.addOrder(Order.asc("id")).setCacheMode(CacheMode.IGNORE).scroll(ScrollMode.FORWARD_ONLY);
        } else {
            userList = crit.addOrder(Order.desc("id")).setCacheMode(CacheMode.IGNORE).scroll(ScrollMode.FORWARD_ONLY);
        }

        return userList;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public User getUser(Integer userId) {
        logger.debug("getUser(...)");
        List<User> userList = null;
        Session session = null;
        session = DBUtil.getCurrentSession();; 
        
        Criteria crit = session.createCriteria(User.class); 
        
        // A null id skips the query and returns null.
        if (userId != null) {
            crit.add(Restrictions.eq("id", userId));
            userList = crit.addOrder(Order.asc("id")).list();
        }
        if (userList == null || userList.size() == 0) {
            return null;
        }
        
        return userList.get(0);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public User getUser(String username) {
        logger.debug("getUser(...)");
        List<User> userList = null;
        Session session = null;
        session = DBUtil.getCurrentSession();; 
        
        Criteria crit = session.createCriteria(User.class); 
        
        if (username != null) {
            crit.add(Restrictions.eq("username", username));
            userList = crit.addOrder(Order.asc("id")).list();
        }
        
        if (userList == null || userList.size() == 0) {
            return null;
        }
        
        return userList.get(0);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public List<User> findUsers(String prefix) {
        logger.debug("findUsers(...)");
        List<User> userList = null;
        Session session = null;
        session = DBUtil.getCurrentSession();; 
        
        Criteria crit = session.createCriteria(User.class); 
        
        // A null prefix or "*" lists all users; otherwise the prefix is matched from the start of
        // the username, so "ad" finds both "admin" and "adam", ordered by username.
        if (prefix != null && !prefix.equals("*")) {
            crit.add(Restrictions.like("username", prefix + "%"));
        }
        crit.addOrder(Order.asc("username"));
        userList = crit.list();
        
        // An empty match gives null rather than an empty list, so callers must check for null.
        if (userList == null || userList.size() == 0) {
            return null;
        }
        
        return userList;
    }
    
    @Override
    public void batchUpdateUsers(ScrollableResults users, User updatedUserProps) {
        logger.debug("batchUpdateUsers(...)");
        Subject subject = SecurityUtils.getSubject();
        Session session = null;
        session = DBUtil.getCurrentSession();; 
        int count = 0;
        // Each cursor row holds one User in column 0; any field that is null on updatedUserProps
        // leaves the row's own value as it was.
        while (users.next()) {                    
            
            User user = (User)users.get(0);
   
            if (updatedUserProps.getCredentialsId() != null) {
                user.setCredentialsId(updatedUserProps.getCredentialsId()); 
            }
            
            if (updatedUserProps.getDefaultPageSize() != null) {
                user.setDefaultPageSize(updatedUserProps.getDefaultPageSize());
            }
      
            if (updatedUserProps.getDefaultThumbnailSize() != null) {
                user.setDefaultThumbnailSize(updatedUserProps.getDefaultThumbnailSize());
            }
      
            if (updatedUserProps.getDefaultGroupId() != null) {
                user.setDefaultGroupId(updatedUserProps.getDefaultGroupId());
            }
     
            if (updatedUserProps.getDefaultPresentationId() != null) {
                user.setDefaultPresentationId(updatedUserProps.getDefaultPresentationId());
            }       
            
            if (updatedUserProps.getMinimalClientSide() != null) {
            	user.setMinimalClientSide(updatedUserProps.getMinimalClientSide());
            }
            
            if (updatedUserProps.getEnabled() != null) {
                user.setEnabled(updatedUserProps.getEnabled());
            }
      
            // The super-admin flag is copied, true or false, only when the current Shiro subject
            // holds the super-admin role; otherwise it is left untouched.
            if (subject.hasRole(PermissionManager.getRoleSuperAdmin())){
                if (!updatedUserProps.isSuperAdmin()) {
                    user.setSuperAdmin(false);
                } else {
                    user.setSuperAdmin(true);
                }
            }
            
            // Flushing and clearing every 20 rows writes pending changes and detaches the updated
            // users, which keeps the session's first-level cache small while scrolling. Rows after
            // the last multiple of 20 stay pending until the session flushes again.
            if (++count % 20 == 0) {
                session.flush();
                session.clear();
            }         
        }
    }
   
    @Override
    public void batchDeleteUsers(Integer[] ids) {
        Session session = null;
        session = DBUtil.getCurrentSession();; 
        
        if (ids.length == 0) {
            // "IN ()" is no valid SQL, and no id means nothing to delete.
            return;
        }
        String strIds = "";
        // Builds a comma-joined id list such as "3,7,9".
        for (int i = 0; i < ids.length; i++) {
            if (strIds.length() > 0) {
                strIds += ",";
            }
            strIds += ids[i];
        }
        // This is an HQL bulk delete on the User entity; executeUpdate runs it at once and does
        // not update User objects already loaded in the session.
        String sql = "DELETE FROM User WHERE ID IN (" + strIds + ")";
        Query q = session.createQuery(sql);
        q.executeUpdate();
    }
}
