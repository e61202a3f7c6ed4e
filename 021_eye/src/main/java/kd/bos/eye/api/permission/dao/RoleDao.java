/*
 * Reads and writes rows of t_monitor_role through MetadataFactory statements, and every query maps
 * the same four columns onto a Role. The admin role's resource string comes from permission.json:
 * getPermissionConfigJSON parses the file, reverse flattens the permission tree into ids, and
 * getAllPermission serializes them as a JSON string array. initAdminRole creates the admin role
 * once under a distributed lock. The static initializer calls updatePermission at class load,
 * which rewrites an existing admin role's resources with the current list. deleteRole asks UserDao
 * first, because users reference roles by name rather than id.
 */
package kd.bos.eye.api.permission.dao;

import com.alibaba.fastjson.JSONArray;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.eye.api.permission.entity.Permission;
import kd.bos.eye.api.permission.entity.Role;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.government.metadata.db.DBRequest.InsertRequest;
import kd.bos.government.metadata.db.DBRequest.QueryRequest;
import kd.bos.government.metadata.db.DBRequest.UpdateRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RoleDao {

	private static final Log log = LogFactory.getLog(RoleDao.class);
	/**
	 * Lock key that every node uses, so at most one node at a time runs the check-then-insert in
	 * initAdminRole.
	 */
	private static final String LOCK_PATH = "/dlock/monitor/RoleDao/initAdminRole";

	static {
		// Runs once when the class is first loaded; catching everything means a database or file
		// error is only logged and does not make class initialization fail.
		try {
			updatePermission();
			log.info("update admin permissions success.");
		} catch (Exception e) {
			log.error("update admin permissions failed. ERRROR: ", e);
		}
	}

	public List<Role> getRoleList() {
		DBRequest dbRequest = new DBRequest();
		dbRequest.setQueryRequest(new QueryRequest(
				"select fid,frolename,froleresource,froledescription from t_monitor_role", new ArrayList<>()));

		List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);

		List<Role> roleList = new ArrayList<>(result.size());
		for (Result row : result) {
			Role role = new Role();
			role.setId(row.getString("fid"));
			role.setRoleName(row.getString("frolename"));
			role.setRoleResource(row.getString("froleresource"));
			role.setRoleDescription(row.getString("froledescription"));

			roleList.add(role);
		}

		return roleList;
	}

	/**
	 * The id must match a row: the result list is indexed at 0 with no empty check, unlike
	 * getRoleByName.
	 */
	public Role getRoleById(String id) {
		DBRequest dbRequest = new DBRequest();
		List<Object> roleParamList = new ArrayList<>(1);
		roleParamList.add(id);
		dbRequest.setQueryRequest(new QueryRequest(
				"select fid,frolename,froleresource,froledescription from t_monitor_role where fid=?", roleParamList));

		List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);

		List<Role> roleList = new ArrayList<>(result.size());
		for (Result row : result) {
			Role role = new Role();
			role.setId(row.getString("fid"));
			role.setRoleName(row.getString("frolename"));
			role.setRoleResource(row.getString("froleresource"));
			role.setRoleDescription(row.getString("froledescription"));

			roleList.add(role);
		}
		return roleList.get(0);
	}

	public Role getRoleByName(String roleName) {
		DBRequest dbRequest = new DBRequest();
		List<Object> roleParamList = new ArrayList<>(1);
		roleParamList.add(roleName);
		dbRequest.setQueryRequest(
				new QueryRequest(
						"select fid,frolename,froleresource,froledescription from t_monitor_role where frolename=?",
						roleParamList));

		List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);

		List<Role> roleList = new ArrayList<>(result.size());
		for (Result row : result) {
			Role role = new Role();
			role.setId(row.getString("fid"));
			role.setRoleName(row.getString("frolename"));
			role.setRoleResource(row.getString("froleresource"));
			role.setRoleDescription(row.getString("froledescription"));

			roleList.add(role);
		}
		// Returns null when no role has this name, which updatePermission and initAdminRole use as
		// their "does not exist yet" test.
		return roleList.isEmpty() ? null : roleList.get(0);
	}

	/**
	 * Reads permission.json from the context class loader line by line and joins the lines without
	 * separators before parsing, which is harmless for JSON because line breaks are only
	 * whitespace there.
	 */
	public static JSONArray getPermissionConfigJSON() {
		StringBuilder json = new StringBuilder();
		try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream("permission.json");
				InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
				BufferedReader reader = new BufferedReader(inputStreamReader)) {
			String line;
			while ((line = reader.readLine()) != null) {
				json.append(line);
			}
		} catch (Exception e) {
			// A missing resource surfaces here as the NullPointerException from requireNonNull, so
			// it is logged and parsing then runs on whatever text was read.
			log.error("can not read permission.json!", e);
		}
		return JSONArray.parseArray(json.toString());
	}

	/**
	 * 获取系统资源字符json串
	 *
	 * @return 系统最新字面资源组
	 */
	public static String getAllPermission() {
		JSONArray jsonArray = getPermissionConfigJSON();
		// Each array element becomes a Permission whose children list is walked by reverse.
		List<Permission> permissions = jsonArray.toJavaList(Permission.class);

		List<String> permissionStrings = new ArrayList<>(10);
		reverse(permissions, permissionStrings);
		// The result is a JSON array of id strings, e.g. ["a","b","c"], and it is what gets stored
		// in froleresource.
		return JSONArray.toJSONString(permissionStrings);
	}

	/**
	 * Flattens the tree depth-first, with each parent before its children. For example,
	 * [a{children:[b]}, c] appends "a", "b", "c" in that order. Every node's getChildren must
	 * return a non-null list.
	 */
	public static void reverse(List<Permission> permissons, List<String> permissionString) {
		for (Permission permisson : permissons) {
			permissionString.add(permisson.getId());
			if (!permisson.getChildren().isEmpty()) {
				reverse(permisson.getChildren(), permissionString);
			}
		}
	}

	public static void updatePermission() {
		String model = System.getProperty("monitor.dev.model");
		// When the monitor.dev.model property is "debug" the admin role keeps whatever resources
		// it already has.
		if ("debug".equals(model)) {
			// 开发环境不更新
			return;
		}
		RoleDao roleDao = new RoleDao();
		Role role = roleDao.getRoleByName("admin");
		// Only an existing admin role is refreshed; creating it is left to initAdminRole.
		if (role != null) {
			role.setRoleResource(getAllPermission());
			// editRole writes all three columns, so the name and description are written back
			// unchanged from the row just read.
			roleDao.editRole(role);
		}
	}

	/**
	 * Matches on name alone, so it reports a clash even when the Role passed in is the same row
	 * being edited.
	 */
	public boolean isDuplicateRole(Role role) {
		// 判断角色名是否重复
		DBRequest dbRequest = new DBRequest();
		List<Object> roleParamList = new ArrayList<>(1);
		roleParamList.add(role.getRoleName());
		dbRequest.setQueryRequest(new QueryRequest("select frolename from t_monitor_role where frolename=?",
				roleParamList));

		List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);

		return result.size() > 0;
	}

	public void addRole(Role role) {
		// A fresh id is always generated here, so any id already set on the argument is
		// overwritten and the caller's object carries the stored id afterwards.
		role.setId(DB.genStringId("t_monitor_role"));

		List<Object> roleParamList = new ArrayList<>(4);
		roleParamList.add(role.getId());
		roleParamList.add(role.getRoleName());
		roleParamList.add(role.getRoleResource());
		roleParamList.add(role.getRoleDescription());

		String sql = "insert into t_monitor_role(fid,frolename,froleresource,froledescription) values(?,?,?,?)";
		DBRequest dbRequest = new DBRequest();
		dbRequest.setInsertRequest(new InsertRequest(sql, roleParamList));

		MetadataFactory.getStatement().executeInsert(dbRequest);
	}

	public void initAdminRole() {
		DLock dLock = null;
		try {
			// 将数据插入t_monitor_role
			dLock = DLock.create(LOCK_PATH);
			// If another node holds the lock, this call does nothing and relies on that node to
			// create the role.
			if (!dLock.tryLock()) {
				return;
			}
			// The existence check runs while the lock is held, so two nodes cannot both see no
			// admin and insert two rows.
			Role role = getRoleByName("admin");
			if (role != null) {
				return;
			}
			role = new Role();
			role.setId(DB.genStringId("t_monitor_role"));
			role.setRoleName("admin");
			role.setRoleResource(getAllPermission());
			role.setRoleDescription(BosRes.get("bos-eye", "RoleInit", "系统管理员角色"));
			// addRole replaces the id set above with another generated id.
			addRole(role);
		} catch (Exception e) {
			// Failures are logged and swallowed, so startup continues even if the admin role could
			// not be created.
			log.error("initAdminRole init error", e);
		} finally {
			if (dLock != null) {
				dLock.unlock();
			}
		}
	}

	/**
	 * Updates the row with the role's id; the parameter order name, resource, description, id
	 * matches the placeholders.
	 */
	public void editRole(Role role) {
		DBRequest dbRequest = new DBRequest();

		List<Object> roleParamList = new ArrayList<>(6);
		roleParamList.add(role.getRoleName());
		roleParamList.add(role.getRoleResource());
		roleParamList.add(role.getRoleDescription());
		roleParamList.add(role.getId());

		String sql = "update t_monitor_role set frolename=?,froleresource=?,froledescription=? where fid=?";
		dbRequest.setUpdateRequest(new UpdateRequest(sql, roleParamList));
		MetadataFactory.getStatement().executeUpdate(dbRequest);
	}

	/**
	 * Returns false and deletes nothing while any user still has this role; returns true after the
	 * delete is issued.
	 */
	public boolean deleteRole(Role role) {
		UserDao userDao = new UserDao();
		// Users store the role name in fuserrole, so the count is looked up by name, not id.
		int userCount = userDao.getUserCountByRole(role.getRoleName());
		if (userCount != 0) {
			return false;
		}
		List<Object> roleParamList = new ArrayList<>(1);
		roleParamList.add(role.getId());

		DBRequest dbRequest = new DBRequest();
		String sql = "delete from t_monitor_role where fid=?";
		dbRequest.setUpdateRequest(new UpdateRequest(sql, roleParamList));
		MetadataFactory.getStatement().executeUpdate(dbRequest);
		return true;
	}
}
