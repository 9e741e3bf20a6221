/*
 * The contract for user lookup, search by prefix, paging, single and batch changes, and finding
 * super administrators, plus an initialize step.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.User;

import java.util.List;

public interface UserService {

    void initialize();

    User getUser(Integer id);

    User getUser(String username);

    List<User> findUsers(String prefix);

    void addUser(User user);

    void deleteUser(User user);

    List<User> listUsers();

    List<User> listUsers(Integer offset, Integer resultSize, Integer[] userIds);

    void batchEditUsers(User updatedUserProps);

    void batchDeleteUsers(Integer[] ids);

    List<User> getSuperAdmins();
}
