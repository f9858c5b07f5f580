/*
 * Declares storage operations for user records keyed by a parent id together with a user id, with
 * open and close bracketing access to the underlying store.
 */
package com.taobao.fario.db;

import com.taobao.fario.beans.UserInfo;

import java.util.List;

public interface UserRelationDao {

    void insert(int parentId, UserInfo userInfo);

    void update(int parentId, UserInfo userInfo);

    void save(int parentId, UserInfo userInfo);

    boolean exist(int parentId, int userId);

    List<UserInfo> users(int parentId);

    List<UserInfo> users(int parentId, int relation);

    void open();

    void close();

    void save(int parentId, List<UserInfo> userInfos);

    int count(int parentId);

    void delete(int parentId, int userId);

    void updateStatus(int parentId, int userId, int status);

    UserInfo find(int parentId, int userId);
}
