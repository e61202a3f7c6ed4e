/*
 * Rewrites and checks file paths so that, in public mode, each request's files sit under a
 * "/tenantId/accountId" prefix taken from the current request. Both entry points normalize the
 * path, read the tenant and account through TAUtil, and then do one of two things: confirm that an
 * already prefixed path belongs to the current pair, or prepend the pair. Download falls back to
 * the unprefixed path when only that exists and records it through IllegalPathStorage. Upload
 * first runs FilePathCheckUtil. Switches are system properties, looked up first under a
 * tenant-specific key.
 */
package kd.bos.fileservice.permission;

import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.utils.FilePathCheckUtil;
import kd.bos.fileservice.utils.TAUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class FilePermissionManager {

	private static final String FILESERVER_CHECK_ENABLE = "permission.check.fileserver.enable";//开关
	private static final String FILESERVER_CHECK_IS_PUBLIC = "permission.check.isPublic";//是否SAAS or 私有云

	public static final String TRUE_STR = "true";
	public static final String PATH_PREFIX = "/";
	private static final Log logger = LogFactory.getLog(FilePermissionManager.class);


	/**
	 * 下载文件路径治理
	 * path--->finalPath
	 * 1."/100/200/2023-" ---> "/123432329_T/423432151_A/100/200/2023-"
	 * 2."aaa" ---> "/123432329_T/423432151_A/aaa"
	 * 3."/bbb/ccc.txt" ---> "/123432329_T/423432151_A/bbb/ccc.txt"
	 * 4."/123432329_T/423432151_A/100/200/2023-" ---> "/123432329_T/423432151_A/100/200/2023-"
	 */
	public static String checkDownloadPath(String path, FileService fileService){
		try {
			// Outside public mode the path is returned unchanged and no check runs.
			if (!isPublic()) {
				return path;
			}
			//前置: 标准化文件路径(增加"/"前缀)
			String finalPath = formatPath(path);
			//前置: 获取当前请求中的数据中心租户ID和账套ID
			String tenantId = TAUtil.getTenantId();
			String accountId = TAUtil.getAccountId();

			String currentTAPrefix = getCurrentTAPrefix(tenantId, accountId);//当前租户账套组合

			//分支1: 【path以数据中心开头：直接使用此路径】
			if (isStartWithTAPrefix(finalPath)) {
				//禁止跨数据中心访问文件服务器
				if (!finalPath.equals(currentTAPrefix) && !finalPath.startsWith(currentTAPrefix + PATH_PREFIX)) {
					throw new KDException(BosErrorCode.fileserviceException, new Object[]{"禁止跨数据中心访问文件服务器！path=" + path + " CurrentTA=" + currentTAPrefix});
				}
			}
			//分支2 【path不以数据中心开头：通过数据中心组装】
			else {
				finalPath = buildPathWithCurrentTAPrefix(finalPath, tenantId, accountId);
				//新文件路径无文件，再使用原文件路径，若存在，记录非法文件路径
				if (!fileService._existsNopm(finalPath)) {
					finalPath = path;
					if (isEnable() && fileService._existsNopm(finalPath)) {
						IllegalPathStorage pathStorage = IllegalPathStorageFactory.getIllegalPathStorage();
						pathStorage.write(formatPath(path), tenantId, accountId);
					}
				}

			}
			return finalPath;
		}catch(Throwable t){
			// With the enable switch off, any failure, including the cross-center rejection, is
			// swallowed and the original path returned; with it on, KDExceptions pass through and
			// others are wrapped.
			if (isEnable()) {
				if(t instanceof  KDException){
					throw t;
				}
				throw new KDException(BosErrorCode.fileserviceException, new Object[]{t});
			}
			return path;
		}
	}

	/**
	 * 上传文件路径治理
	 * path--->finalPath
	 * 1."/100/200/2023-" ---> "/123432329_T/423432151_A/100/200/2023-"
	 * 2."/bbb/ccc.txt" ---> "/123432329_T/423432151_A/bbb/ccc.txt"
	 * 3."/123432329_T/423432151_A/100/200/2023-" ---> "/123432329_T/423432151_A/100/200/2023-"
	 *
	 */
	public static String checkUploadPath(String path){
		// Runs before any switch is read, so FilePathCheckUtil's own enable flag alone decides
		// whether an illegal path blocks the upload.
		fileUploadPathGovern(path);
		// Unlike download, the rewrite needs both the enable and the public switch, and failures
		// here are not caught.
		if (!isEnable() || !isPublic()) {
			return path;
		}
		//前置: 标准化文件路径(增加"/"前缀)
		String finalPath = formatPath(path);
		//前置: 获取当前请求中的数据中心租户ID和账套ID
		String tenantId = TAUtil.getTenantId();
		String accountId = TAUtil.getAccountId();

		String currentTAPrefix = getCurrentTAPrefix(tenantId, accountId);//当前租户账套组合
		//分支1: 【path以数据中心开头：直接使用此路径】
		if (isStartWithTAPrefix(finalPath)) {
			//禁止跨数据中心访问文件服务器
			if (!finalPath.equals(currentTAPrefix) && !finalPath.startsWith(currentTAPrefix + PATH_PREFIX)) {
				throw new KDException(BosErrorCode.fileserviceException, new Object[]{"禁止跨数据中心访问文件服务器！path=" + path + " CurrentTA=" + currentTAPrefix});
			}
		}
		//分支2 【path不以数据中心开头：通过数据中心组装】
		else {
			finalPath = buildPathWithCurrentTAPrefix(finalPath, tenantId, accountId);
		}

		return finalPath;
	}

	/**
	 * 获得当前租户账套组合
	 * @param tenantId 租户id
	 * @param accountId 账套id
	 * @return 当前租户账套组合
	 */
	private static String getCurrentTAPrefix(String tenantId, String accountId) {
		// Without both ids there is no prefix to confine paths to, so access is refused.
		if( StringUtils.isEmpty(tenantId) || StringUtils.isEmpty(accountId)){
			throw new KDException(BosErrorCode.fileserviceException, new Object[]{"当前线程中无RequestContext信息，禁止访问文件服务器！"});
		}
		String currentTAPrefix = PATH_PREFIX + tenantId + PATH_PREFIX + accountId;
		return currentTAPrefix;
	}

	/**
	 * 判断路径是否以数据中心前缀开头
	 * @param path 路径
	 * @return 是否以数据中心前缀开头
	 */
	private static boolean isStartWithTAPrefix(String path) {
		// Matches against every known prefix, not just the current one, so a path of another
		// tenant/account pair takes the first branch and is rejected there.
		List<String> taPrefixList = TAUtil.getAllTAPrefixList(PATH_PREFIX);
		if(taPrefixList.isEmpty()){
			throw new KDException(BosErrorCode.fileserviceException, new Object[]{"无法获取当前环境数据中心信息！"});
		}
		for (String taPrefix : taPrefixList) {
			if (path.startsWith(taPrefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 通过数据中心前缀，组装正确路径
	 * @param finalPath 路径
	 * @param tenantId 租户id
	 * @param accountID 账套id
	 * @return 组装后的路径
	 */
	@NotNull
	private static String buildPathWithCurrentTAPrefix(String finalPath, String tenantId, String accountID) {
		// Each part is added only when missing at the front, e.g. "/x.txt" becomes "/A/x.txt" then
		// "/T/A/x.txt", while "/A/x.txt" becomes "/T/A/x.txt" without doubling the account part.
		String pathA = PATH_PREFIX + accountID;
		String pathT = PATH_PREFIX + tenantId;
		///path.txt---> /789/path.txt
		if (!finalPath.startsWith(pathA)) {
			finalPath = pathA + finalPath;
		}
		///789/path.txt---> /123/789/path.txt
		if (!finalPath.startsWith(pathT)) {
			finalPath = pathT + finalPath;
		}
		return finalPath;
	}

	private static void fileUploadPathGovern(String path) {
		try{
			FilePathCheckUtil.FilePathCheckInfo filePathCheckInfo = FilePathCheckUtil.check(path);
			if (!filePathCheckInfo.isLegal()) {
				StringBuilder msg = new StringBuilder();
				msg.append("文件上传路径非法：\n")
					.append("path=").append(path).append("\n")
					.append("合法文件路径规则：")
					.append("'/租户ID/账套ID/日期'作为前缀\n")
					.append("非法原因：").append(filePathCheckInfo.getMsg());
				throw new KDException(BosErrorCode.fileserviceException, new Object[]{msg.toString()});
			}
		}catch (Throwable e){
			logger.error(e);
			if(FilePathCheckUtil.isEnable()) {
				if(e instanceof  KDException){
					throw e;
				}
				throw new KDException(BosErrorCode.fileserviceException, new Object[]{e});
			}
		}
	}

	private static boolean isEnable(){
		return TRUE_STR.equals(getProperty(FILESERVER_CHECK_ENABLE));
	}
	private static boolean isPublic(){
		return TRUE_STR.equals(getProperty(FILESERVER_CHECK_IS_PUBLIC));
	}

	/**
	 * 标准化路径：增加"/" 前缀
	 * @param path 路径
	 * @return 标准化路径
	 */
	@NotNull
	private static String formatPath(String path) {
		// A leading "//" loses one slash, so "//a" becomes "/a", and "aaa" becomes "/aaa".
		if(path.startsWith("//")){
			path = path.substring(1);
		}
		if (!path.startsWith(PATH_PREFIX)) {
			path = PATH_PREFIX + path;
		}
		return path;
	}

	private static String getProperty(String key){
		// A value under "tenantId_key" overrides the global key, e.g.
		// "100_permission.check.isPublic" wins over "permission.check.isPublic" for tenant 100.
		String tenantId = TAUtil.getTenantId();
		String pValue = System.getProperty(tenantId + '_'+key);
		if(StringUtils.isEmpty(pValue)){
			pValue = System.getProperty(key);
		}
		return pValue;
	}
}
