/*
 * Decides whether a file-service path is allowed. The path is first normalised to one leading
 * slash and tested against a standard layout of /tenantId/accountId/segment/..., where the segment
 * must start with the current year and month or name a known module. Only if that fails is the
 * path matched against wildcard whitelist rules, taken from built-in defaults plus a configured
 * property. Tenant and account IDs come from the request context through TAUtil, and settings are
 * JVM system properties, with a tenant-specific value taking precedence. check does not consult
 * isEnable itself, so callers decide whether to run it.
 */
package kd.bos.fileservice.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class FilePathCheckUtil {
    /**
     * In whitelist rules this character matches any run of characters, including none (see
     * isMatch).
     */
    public static final char ASTERISK_CHAR = '*';
    /**
     * These are regex patterns, with the brace escaped, that are replaced in whitelist rules by
     * the current tenant, account, year and two-digit month.
     */
    private static final String TENANT_ID = "\\{TenantId}";
    private static final String ACCOUNT_ID = "\\{AccountId}";
    private static final String YEAR = "\\{Year}";
    private static final String MONTH = "\\{Month}";
    private static final String CHECK_ENABLE_KEY = "audit.fileservice.pathcheck.enable";
    private static final String RULE_WHITELIST_KEY = "audit.fileservice.pathcheck.rule.whitelist";
    /**
     * Comma-separated rules that are always added before any configured ones.
     */
    private static final String DEFAULT_RULE_WHITELIST = "/tempfile/*,/previewcache/*,/rim/*";
    /**
     * Exact names accepted as the third path segment in place of a year-month prefix.
     */
    private static final String[] DEFAULT_WHITE_MOUDULES = {"printfile", "printtpl", "importfile", "exportfile", "reportExcel"};
    public static final String PATH_PREFIX = "/";
    private static final Log logger = LogFactory.getLog(FilePathCheckUtil.class);
    public static final String TRUE_STR = "true";
    public static final String EMPTY_STR = "";

    /**
     * True only when the property is exactly "true" (case-sensitive); an absent property or "TRUE"
     * leaves checking off.
     */
    public static boolean isEnable() {
        return TRUE_STR.equals(getProperty(CHECK_ENABLE_KEY));
    }

    public static FilePathCheckInfo check(String path) {
        // 使用内部调用，可能传入的地址都是//xxxx，需要消除一个斜线
        if (path.startsWith("//")) {
            // Only one slash is dropped, e.g. "//t1/a1/x/f" becomes "/t1/a1/x/f".
            path = path.substring(1);
        }
        // 可能不带一个斜线
        if (!path.startsWith(PATH_PREFIX)) {
            // A leading slash is added so that the split in checkStandardRule yields an empty
            // first element and the tenant lands at index 1, e.g. "t1/a1/x/f" becomes
            // "/t1/a1/x/f".
            path = PATH_PREFIX + path;
        }
        FilePathCheckInfo filePathCheckInfo = checkStandardRule(path);
        // A match here flips the failed result to legal and clears its message; the first matching
        // rule ends the loop.
        if (!filePathCheckInfo.isLegal) {
            List<String> ruleWhitelist = getRuleWhitelist();
            for (String rule : ruleWhitelist) {
                if (isMatch(path, rule)) {
                    filePathCheckInfo.isLegal = true;
                    filePathCheckInfo.msg = EMPTY_STR;
                    break;
                }
            }
        }

        return filePathCheckInfo;
    }

    private static FilePathCheckInfo checkStandardRule(String path) {
        boolean isLegal = true;
        String msg = EMPTY_STR;
        if (!StringUtils.isEmpty(path)) {
            // 至少/tenantId/accountId/xxx/fileName
            String[] strArr = path.split(PATH_PREFIX);
            if (strArr.length < 4) {
                isLegal = false;
                msg = "path目录层级小于3级！";
            } else {
                String tenantId = TAUtil.getTenantId();
                String accountId = TAUtil.getAccountId();

                // This message can be overwritten by the comparisons below, because an empty
                // tenant or account normally won't equal the path segment.
                if (StringUtils.isEmpty(tenantId) || StringUtils.isEmpty(accountId)) {
                    isLegal = false;
                    msg = "无法从请求上下文中获取到租户ID和数据中心ID！";
                }
                Calendar calendar = Calendar.getInstance();
                String year = String.valueOf(calendar.get(Calendar.YEAR));
                int tempMonth = calendar.get(Calendar.MONTH) + 1;
                // The month is zero-padded, e.g. March gives "03", so the prefix is the four-digit
                // year followed by "03". Calendar uses the JVM default time zone.
                String month = tempMonth >= 10 ? String.valueOf(tempMonth) : "0" + tempMonth;
                if (!strArr[1].equals(tenantId)) {
                    isLegal = false;
                    msg = "租户ID格式不正确！";
                } else if (!strArr[2].equals(accountId)) {
                    isLegal = false;
                    msg = "数据中心ID格式不正确！";
                } else if (!(strArr[3].startsWith(year + month)) && !isWhiteMoudule(strArr[3])) {
                    isLegal = false;
                    msg = "日期格式不正确！";
                }
            }
        } else {
            isLegal = false;
            msg = "path不能为空！";
        }
        return new FilePathCheckInfo(isLegal, msg);
    }

    private static boolean isWhiteMoudule(String module) {
        boolean isWhiteMoudule = false;
        for (String str : DEFAULT_WHITE_MOUDULES) {
            if (str.equals(module)) {
                isWhiteMoudule = true;
                break;
            }
        }
        return isWhiteMoudule;
    }

    private static List<String> getRuleWhitelist() {
        try {
            String tenantId = TAUtil.getTenantId();
            String accountId = TAUtil.getAccountId();

            if (StringUtils.isEmpty(tenantId) || StringUtils.isEmpty(accountId)) {
                // This exception is caught by the outer handler, which returns an empty list, so
                // check leaves the path illegal.
                throw new KDException(BosErrorCode.fileserviceException, new Object[]{"无法从请求上下文中获取到租户ID和数据中心ID！"});
            }
            Calendar calendar = Calendar.getInstance();
            String year = String.valueOf(calendar.get(Calendar.YEAR));
            int tempMonth = calendar.get(Calendar.MONTH) + 1;
            String month = tempMonth >= 10 ? String.valueOf(tempMonth) : "0" + tempMonth;

            // 1、获取默认的白名单规则
            List<String> whitelistRule = new ArrayList<>(5);
            for (String rule : DEFAULT_RULE_WHITELIST.split(",")) {
                // Placeholders are replaced with regex replaceAll. The defaults contain none, so
                // they pass through unchanged.
                rule = rule.replaceAll(TENANT_ID, tenantId);
                rule = rule.replaceAll(ACCOUNT_ID, accountId);
                rule = rule.replaceAll(YEAR, year);
                rule = rule.replaceAll(MONTH, month);
                whitelistRule.add(rule);
            }
            // 2、获取mc配置的白名单规则
            try {
                String whitelistRuleStr = getProperty(RULE_WHITELIST_KEY);

                if (!StringUtils.isEmpty(whitelistRuleStr)) {
                    for (String rule : whitelistRuleStr.split(",")) {
                        rule = rule.replaceAll(TENANT_ID, tenantId);
                        rule = rule.replaceAll(ACCOUNT_ID, accountId);
                        rule = rule.replaceAll(YEAR, year);
                        rule = rule.replaceAll(MONTH, month);
                        whitelistRule.add(rule);
                    }
                }
            } catch (Exception e) {
                // A failure while reading the configured rules is only logged; the default rules
                // already collected are still returned.
                logger.error("analyze mc whitelist " + RULE_WHITELIST_KEY + " error!", e);
            }
            return whitelistRule;
        } catch (Exception e) {
            logger.error("analyze " + RULE_WHITELIST_KEY + " error!", e);
            return Collections.emptyList();
        }
    }

    /**
     * The fields are package-visible so that check can change a failed result to legal in place.
     */
    public static class FilePathCheckInfo {
        boolean isLegal;
        String msg;

        public FilePathCheckInfo(boolean isLegal, String msg){
            this.isLegal = isLegal;
            this.msg = msg;
        }

        public boolean isLegal() {
            return isLegal;
        }

        public String getMsg() {
            return msg;
        }
    }

    private static String getProperty(String key) {
        String tenantId = TAUtil.getTenantId();
        // A tenant-specific property named "<tenantId>_<key>" takes precedence over the plain key.
        String pValue = System.getProperty(tenantId + "_" + key);
        if (StringUtils.isEmpty(pValue)) {
            pValue = System.getProperty(key);
        }
        return pValue;
    }

    // 通配符匹配：'?' 匹配单个字符，'*' 匹配任意长度字符
    private static boolean isMatch(String s, String p) {
        // An empty path or rule never matches.
        if (StringUtils.isEmpty(s) || StringUtils.isEmpty(p)) {
            return false;
        }
        int sn = s.length(), pn = p.length(), i = 0, j = 0, start = -1, match = 0;
        while (i < sn) {
            if (j < pn && (s.charAt(i) == p.charAt(j) || p.charAt(j) == '?')) {
                i++;
                j++;
            } else if (j < pn && p.charAt(j) == ASTERISK_CHAR) {
                start = j;
                match = i;
                j++;
            } else {
                if (start == -1) {
                    return false;
                }
                j = start + 1;
                match++;
                i = match;
            }
        }
        while (j < pn && p.charAt(j) == ASTERISK_CHAR) {
            j++;
        }
        return j == pn;
    }

}
