/*
 * Reads and writes rows of t_monitor_user through MetadataFactory statements, and hashes passwords
 * with PBKDF2Util before storing them. The account named by the monitor.user system property is
 * handled specially. isDuplicateUser treats that name as taken, addUser stores its hash without
 * the "_NEW" suffix that other users get, and initAdminUser creates it once under a distributed
 * lock with the admin role and the decoded monitor.password property. Users point at roles by role
 * name in fuserrole, which getUserCountByRole counts so that RoleDao.deleteRole can check it. The
 * listing query leaves out the password column; only getUserByName loads it.
 */
package kd.bos.eye.api.permission.dao;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.permission.entity.User;
import kd.bos.eye.api.permission.entity.UserRequest;
import kd.bos.eye.util.PBKDF2Util;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.government.metadata.db.DBRequest.InsertRequest;
import kd.bos.government.metadata.db.DBRequest.QueryRequest;
import kd.bos.government.metadata.db.DBRequest.UpdateRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class UserDao {
    private static Log log = LogFactory.getLog(UserDao.class);
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Lock key shared by all nodes, so the existence check and insert in initAdminUser run on one
     * node at a time.
     */
    private static final String LOCK_PATH = "/dlock/monitor/UserDao/initAdminUser";

    /**
     * The password column is not selected, so the User objects returned here have no password set.
     */
    public List<User> getUserList() {
        // 查询所有用户列表
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new QueryRequest(
                "select fid,fusername,fuserrole,fusersource,fuserdescription,fexpiredate from t_monitor_user",
                new ArrayList<>()));

        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);

        List<User> roleList = new ArrayList<>(result.size());
        for (Result row : result) {
            User user = new User();
            user.setId(row.getString("fid"));
            user.setUserName(row.getString("fusername"));
            user.setUserRole(row.getString("fuserrole"));
            user.setUserSource(row.getString("fusersource"));
            user.setUserDescription(row.getString("fuserdescription"));
            user.setExpireDate(row.getString("fexpiredate"));

            roleList.add(user);
        }

        return roleList;
    }

    /**
     * Loads the stored password hash along with the other fields. Returns the first matching row,
     * or null when the name is unknown, which initAdminUser uses to decide whether to create the
     * account.
     */
    public User getUserByName(String userName) {
        DBRequest dbRequest = new DBRequest();
        List<Object> userParamList = new ArrayList<>(1);
        userParamList.add(userName);
        dbRequest.setQueryRequest(new QueryRequest(
                "select fid,fusername,fuserpassword,fuserrole,fusersource,fuserdescription,fexpiredate from t_monitor_user where fusername=?",
                userParamList));

        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);

        List<User> userList = new ArrayList<>(result.size());
        for (Result row : result) {
            User user = new User();
            user.setId(row.getString("fid"));
            user.setUserName(row.getString("fusername"));
            user.setUserPassword(row.getString("fuserpassword"));
            user.setUserRole(row.getString("fuserrole"));
            user.setUserSource(row.getString("fusersource"));
            user.setUserDescription(row.getString("fuserdescription"));
            user.setExpireDate(row.getString("fexpiredate"));

            userList.add(user);
        }
        return userList.size() != 0 ? userList.get(0) : null;
    }

    /**
     * Counts rows whose fuserrole equals the given role name; zero means the role can be deleted.
     */
    public int getUserCountByRole(String roleName) {
        // 查询关联角色的用户数量
        DBRequest dbRequest = new DBRequest();
        List<Object> userParamList = new ArrayList<>(1);
        userParamList.add(roleName);
        dbRequest.setQueryRequest(new QueryRequest("select fid from t_monitor_user where fuserrole=?", userParamList));

        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);

        return result.size();
    }

    public boolean isDuplicateUser(User user) {
        // 判断用户名是否重复
        String adminUser = System.getProperty("monitor.user");
        // The configured admin name counts as a duplicate even when no row for it exists yet, so
        // it cannot be registered through the normal add path.
        if (adminUser.equals(user.getUserName())) {
            return true;
        }

        DBRequest dbRequest = new DBRequest();
        List<Object> userParamList = new ArrayList<>(1);
        userParamList.add(user.getUserName());
        dbRequest.setQueryRequest(new QueryRequest("select fusername from t_monitor_user where fusername=?",
                userParamList));

        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);

        // Any existing row with this exact name makes the user a duplicate, including the row
        // currently being edited.
        return result.size() > 0;
    }

    public void addUser(UserRequest user) {
        // A fresh id is always generated, overwriting any id on the request, including the one
        // initAdminUser sets.
        user.setId(DB.genStringId("t_monitor_user"));

        List<Object> userParamList = new ArrayList<>(6);
        userParamList.add(user.getId());
        userParamList.add(user.getUserName());
        // The plain password is hashed here; for example, a user named "ops", when monitor.user is
        // "admin", is stored as the hash followed by "_NEW", while "admin" itself is stored as the
        // bare hash.
        String encodePassword = PBKDF2Util.createDbPassword(user.getUserPassword());
        String initUser = System.getProperty("monitor.user");
        if (!Objects.equals(initUser, user.getUserName())) {
            encodePassword += "_NEW";
        }
        userParamList.add(encodePassword);
        userParamList.add(user.getUserRole());
        userParamList.add(user.getUserSource());
        userParamList.add(user.getUserDescription());
        // A null or empty expiry date is stored as SQL NULL rather than an empty string.
        if ((user.getExpireDate() != null) && (!user.getExpireDate().isEmpty())) {
            userParamList.add(user.getExpireDate());
        } else {
            userParamList.add(null);
        }

        String sql = "insert into t_monitor_user(fid,fusername,fuserpassword,fuserrole,fusersource,fuserdescription,fexpiredate)"
                + " values(?,?,?,?,?,?,?)";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new InsertRequest(sql, userParamList));
        MetadataFactory.getStatement().executeInsert(dbRequest);
    }

    /**
     * Creates the monitor.user account only if no row with that name exists, all while holding the
     * lock; any error is logged and not rethrown.
     */
    public void initAdminUser() {
        DLock dLock = null;
        try {
            // 将数据插入t_monitor_user
            dLock = DLock.create(LOCK_PATH);
            // Another node holding the lock makes this call return without creating anything.
            if (!dLock.tryLock()) {
                return;
            }
            // The user name and password both come from system properties; the password property
            // holds an encoded value that is decoded before hashing.
            String initUser = System.getProperty("monitor.user");
            String mp = System.getProperty("monitor.password");
            if (getUserByName(initUser) != null) {
                return;
            }
            UserRequest userRequest = new UserRequest();
            userRequest.setId(DB.genStringId("t_monitor_user"));
            userRequest.setUserName(initUser);
            userRequest.setUserRole("admin");
            // The source is set to a single space rather than left null.
            userRequest.setUserSource(" ");
            userRequest.setExpireDate(null);
            userRequest.setUserDescription(BosRes.get("bos-eye", "UserInit", "系统管理员"));
            // Without a monitor.password property no password is set on the request before addUser
            // hashes it.
            if (mp != null) {
                mp = Encrypters.decode(mp);
                try {
                    userRequest.setUserPassword(mp);
                } catch (Exception e) {
                    log.error("encryptAes failed!", e);
                }
            }
            // Because the name equals monitor.user, addUser stores this hash without the "_NEW"
            // suffix.
            addUser(userRequest);
        } catch (Exception e) {
            log.error("initAdminUser init error", e);
        } finally {
            if (dLock != null) {
                dLock.unlock();
            }
        }
    }

    /**
     * Updates the name, role, source, description and expiry by id and leaves the password column
     * untouched; an empty expiry date becomes NULL.
     */
    public void editUser(UserRequest user) {
        DBRequest dbRequest = new DBRequest();
        List<Object> userParamList = new ArrayList<>(6);
        userParamList.add(user.getUserName());
        userParamList.add(user.getUserRole());
        userParamList.add(user.getUserSource());
        userParamList.add(user.getUserDescription());
        if ((user.getExpireDate() != null) && (!user.getExpireDate().isEmpty())) {
            userParamList.add(user.getExpireDate());
        } else {
            userParamList.add(null);
        }
        userParamList.add(user.getId());

        String sql = "update t_monitor_user set fusername=?,fuserrole=?,fusersource=?,"
                + "fuserdescription=?,fexpiredate=? where fid=?";
        dbRequest.setUpdateRequest(new UpdateRequest(sql, userParamList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }

    /**
     * Rehashes the new password and writes it with the name and expiry; unlike addUser, no "_NEW"
     * suffix is appended, whatever the user's name.
     */
    public void editUserPassword(UserRequest user) {
        DBRequest dbRequest = new DBRequest();
        List<Object> userParamList = new ArrayList<>(6);
        userParamList.add(user.getUserName());
        userParamList.add(PBKDF2Util.createDbPassword(user.getUserPassword()));
        if (user.getExpireDate() != null && !user.getExpireDate().isEmpty()) {
            userParamList.add(user.getExpireDate());
        } else {
            userParamList.add(null);
        }
        userParamList.add(user.getId());

        String sql = "update t_monitor_user set fusername=?,fuserpassword=?,fexpiredate=? where fid=?";
        dbRequest.setUpdateRequest(new UpdateRequest(sql, userParamList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }

    /**
     * Deletes by id only, with no check on the user's role or name.
     */
    public void deleteUser(User user) {
        List<Object> userParamList = new ArrayList<>(1);
        userParamList.add(user.getId());

        DBRequest dbRequest = new DBRequest();
        String sql = "delete from t_monitor_user where fid=?";
        dbRequest.setUpdateRequest(new UpdateRequest(sql, userParamList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }

    /**
     * Returns just the role names, which are the values that fuserrole stores.
     */
    public List<String> getRoleList() {
        // 查询所有角色
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new QueryRequest("select frolename from t_monitor_role", new ArrayList<>()));

        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);

        List<String> roleList = new ArrayList<>(result.size());
        for (Result row : result) {
            roleList.add(row.getString("frolename"));
        }

        return roleList;
    }
}
