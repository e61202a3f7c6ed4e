/*
 * Rejects local paths that climb to a parent folder or hold a NUL character.
 */
package kd.bos.util;

/**
 * 文件路径工具
 */
public class FileUtils {

	/**
	 * 检查本地文件路径: 不允许跳到上级目录("..")或含空字符, 合法时原样返回
	 *
	 * @throws IllegalArgumentException 路径不合法
	 */
	public static String checkFileUrl(String fileUrl) {
		if (fileUrl == null) {
			// Null passes through unchanged.
			return null;
		}
		// Backslashes are normalized only for the check, so "a\..\b" is rejected too, while the
		// original text is returned. Only whole ".." segments are caught, so "a..b" passes.
		String path = fileUrl.replace('\\', '/');
		if (path.indexOf('\0') >= 0 || path.equals("..") || path.startsWith("../") || path.endsWith("/..")
				|| path.contains("/../")) {
			throw new IllegalArgumentException("illegal file path: " + fileUrl);
		}
		return fileUrl;
	}
}
