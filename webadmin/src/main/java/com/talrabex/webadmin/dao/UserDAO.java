/*
 * Declares user persistence: transaction bracketing, single saves and deletes, lookups by id or
 * username, prefix search, and lists by id set with optional paging. The ScrollableResults that
 * getScrollableUserList returns is the type batchUpdateUsers takes, along with a User.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.User;

import java.util.List;

import org.hibernate.ScrollableResults;

public interface UserDAO {

    void beginTransaction();

    void commitTransaction();

    void save(User user);

    void delete(User user);

    List<User> getUserList(Integer firstResult, Integer maxResult, Integer[] userIds, boolean isAscendingOrder);

    ScrollableResults getScrollableUserList(Integer firstResult, Integer maxResult, Integer[] userIds,
                                            boolean isAscendingOrder);

    User getUser(Integer userId);

    User getUser(String username);

    List<User> findUsers(String prefix);

    void batchUpdateUsers(ScrollableResults users, User updatedUserProps);

    void batchDeleteUsers(Integer[] ids);
}
