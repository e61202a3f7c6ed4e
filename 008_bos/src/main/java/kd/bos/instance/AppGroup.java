/*
 * Holds this node's gray-upgrade grouping state, parsed from system properties: the main group of
 * each app, the node's own current group, pre-switch main groups, and graying groups per app and
 * per account. The static block runs init once and then watches configuration keys, rebuilding the
 * matching map on each change. A mainAppGroup change also notifies the registered
 * MainGroupChangeListeners before the new map is published. The query methods combine
 * isGrayUpgrade, curAppGroup and these maps to choose which group a node registers under, caches
 * metadata in or accepts, and fall back to defaultGroup. The maps are replaced whole rather than
 * mutated.
 */
package kd.bos.instance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.SystemProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppGroup {
    private static final String KEY_MAINAPPGROUP = "mainAppGroup";
    private static final String KEY_CURAPPGROUP = "curAppGroup";
    private static final String KEY_ISGRAYUPGRADE = "isGrayUpgrade";
    private static final String KEY_PREMAINGRAYGROUP = "preMainAppGroup";
    private static final String KEY_GRAYINGAPPGROUP = "grayingAppGroup";
    private static final String KEY_GRAYINGGROUPWITHACCOUNT = "grayingGroupWithAccount";
    private static Map<String, String> mainGroups; //当前group下appid对应的主分组
    /**
     * Maps appid to group names, built by _initMapSet from the preMainAppGroup property.
     */
    private static Map<String, Set<String>> preMainAppGroupMap;
    private static Map<String, Set<String>> grayingAppGroup;
    private static Map<String, Set<String>> grayingGroupWithAccount;
    private static String curAppGroup;
    private static boolean grayUpgrade;
    /**
     * For each appid, this is true when the app's main group differs from curAppGroup, and it is
     * always false when curAppGroup is null. The mainAppGroup listener uses it to tell gray apps
     * from production apps.
     */
    private static Map<String, Boolean> isGrayAppMap = new ConcurrentHashMap<>(2);
    public static final String DEFAULTAPPGROUP = "defaultGroup";
    public static final String ALL = "*";
    private final static Logger log = LoggerFactory.getLogger(AppGroup.class);
    private final static List<MainGroupChangeListener> groupChangeListeners = new ArrayList<>(2);
    /**
     * The first app from appIds, or from appIdsFromAppStore, that is not bos, bd or base. The
     * no-argument query variants use it.
     */
    private static String metaGroupAppid;

    static {
        init();
        // Each listener builds a fresh map and swaps the field, so readers see either the old map
        // or the new one, never a half-built map.
        ConfigurationUtil.observeChange(KEY_GRAYINGAPPGROUP, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                AppGroup.grayingAppGroup = AppGroup.initGrayingAppGroup();
            }
        });
        ConfigurationUtil.observeChange(KEY_PREMAINGRAYGROUP, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                AppGroup.preMainAppGroupMap = AppGroup.initPreMainAppGroup();
            }
        });
        ConfigurationUtil.observeChange(KEY_GRAYINGGROUPWITHACCOUNT, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                AppGroup.grayingGroupWithAccount = AppGroup.initGrayingGroupWithAccount();
            }
        });
        ConfigurationUtil.observeChange(KEY_MAINAPPGROUP, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                Map<String, String> inner_mainGroups = AppGroup.initMainGroup();
                AtomicBoolean isDealyToEliminate = new AtomicBoolean(false);
                // Only apps present in the new map whose group changed are visited. Apps removed
                // from the config fire no callback.
                inner_mainGroups.forEach((app, group) -> {
                    if (group.equals(mainGroups.get(app))) {
                        return;
                    }
                    // 默认值：是否是灰度节点  true（灰度节点），false（生产节点），
                    boolean isGrayApp = isGrayAppMap.getOrDefault(app, curAppGroup != null);
                    // A gray app whose new main group is this node's own group means this node is
                    // becoming the production node for it.
                    if ((isGrayApp) && group.equals(curAppGroup)) {
                        groupChangeListeners.forEach(listener -> {
                            listener.grayToProductionNode(app, group);
                        });
                    }
                    // Any change to a production app's main group notifies the listeners that this
                    // node is being eliminated for that app.
                    if (!isGrayApp) {
                        groupChangeListeners.forEach(listener -> {
                            listener.productionToEliminateNode(app, group);
                        });
                        isDealyToEliminate.set(true);
                    }
                    // The flag is recomputed against the new group. For example, with curAppGroup
                    // "g2" and a new group "g2", the flag becomes false.
                    isGrayAppMap.put(app, curAppGroup==null?false:!group.equals(curAppGroup));

                });
                if (isDealyToEliminate.get()) {
                    // Waits gray.waitToEliminateNode seconds, 5 by default. Because the callbacks
                    // fire before mainGroups is swapped, getMainAppGroup keeps returning the old
                    // groups during this wait.
                    LockSupport.parkNanos(1000_000_000L * (Integer.getInteger("gray.waitToEliminateNode", 5)));//延迟5s响应
                }
                mainGroups = inner_mainGroups;
            }
        });
    }

    /**
     * curAppGroup must be set before isGrayAppMap is filled from mainGroups. An exception ends
     * init at that step and is only logged, so later fields keep their defaults.
     */
    private static void init() {
        try {
            preMainAppGroupMap = initPreMainAppGroup();
            mainGroups = initMainGroup();
            metaGroupAppid = initMetaGroupAppid();
            grayingAppGroup = initGrayingAppGroup();
            grayingGroupWithAccount = initGrayingGroupWithAccount();
            curAppGroup = GrayUpdateExtension.getExtension().preHandleCurAppGroup(SystemProperties.getWithEnv(KEY_CURAPPGROUP));
            mainGroups.forEach((k, v) -> {
                isGrayAppMap.put(k, curAppGroup==null?false:!v.equals(curAppGroup));
            });
            grayUpgrade = Boolean.parseBoolean(SystemProperties.getWithEnv(KEY_ISGRAYUPGRADE));
        } catch (Exception e) {
            log.error("AppGroup init error", e);
        }
    }

    public synchronized static void registGroupListener(MainGroupChangeListener listener) {
        groupChangeListeners.add(listener);
    }

    /**
     * mainAppGroup=与mainAppGroup格式相反，主要用于灰度升级非第一批的过程中，灰度节点需要兼容接受原项目resource、服务注册的信息
     */
    private static Map<String, Set<String>> initGrayingAppGroup() {
        return _initMapSet(KEY_GRAYINGAPPGROUP);
    }

    /**
     * 灰度升级时，可以指定拥有特殊灰度产品分组的账号，拥有其对应分组进行数据、交互灰度升级。
     * 注意：
     * 1：groupName下应用appid须在grayAppGroup中对应配置。
     * 2：灰度过程中，可以把某些集成商纳入特殊分组进行升级。
     * groupName=appid1#appid2#appid3,groupName=appid2#appid4
     * groupName2=appid1#appid3,groupName2=appid2#appid4
     * account=groupName#groupName2,account2=groupName3,account3=groupName3#groupName5
     */
    private static Map<String, Set<String>> initGrayingGroupWithAccount() {
        final Map<String, Set<String>> s = new HashMap<>(2);
        String str = System.getProperty(KEY_GRAYINGGROUPWITHACCOUNT);
        if (null != str && str.length() > 0) {
            // Entries are split on ',' or ';'. For example, "g1=a#b;g2=a" gives g1 mapped to {a,
            // b} and g2 mapped to {a}, keyed by the left side, unlike _initMapSet.
            String[] arr = str.split(",|;");
            for (String groupOne : arr) {
                String[] groupOnes = groupOne.split("=");
                // Entries without exactly one '=' are skipped silently.
                if (groupOnes.length != 2) {
                    continue;
                }
                String groupName = groupOnes[0];
                String[] appids = groupOnes[1].split("#");
                for (String appid : appids) {
                    Set<String> groupSet = s.computeIfAbsent(groupName, k -> new HashSet<String>(1));
                    groupSet.add(appid);
                }
            }
        }
        return s;
    }

    /**
     * 使用preMainAppGroup解决灰度升级时数据同步期间，原主灰度分组如何处理
     */
    private static Map<String, Set<String>> initPreMainAppGroup() {
        return _initMapSet(KEY_PREMAINGRAYGROUP);
    }

    private static String initMetaGroupAppid() {
        String str = SystemProperties.getWithEnv("appIds");
        String _id = null;
        if (str != null) {
            String[] ids = Instance.parseAppIds(str);
            _id = getIds(ids);
        }
        // appIdsFromAppStore is consulted only when appIds yields no usable id.
        if (_id == null) {
            str = System.getProperty("appIdsFromAppStore");
            if (str != null) {
                String[] ids = Instance.parseAppIds(str);
                _id = getIds(ids);
            }
        }
        return _id;
    }

    /**
     * Returns the first id that is not blank and is not bos, bd or base, or null if there is none.
     * For example, ["bos", " ", "fi", "hr"] gives "fi".
     */
    private static String getIds(String[] ids) {
        String _id = null;
        for (String id : ids) {
            if (id.trim().length() == 0) {
                continue;
            }
            if ("bos".equals(id)) {
                continue;
            }
            if ("bd".equals(id)) {
                continue;
            }
            if ("base".equals(id)) {
                continue;
            }
            _id = id;
            break;
        }
        return _id;
    }

    public synchronized static void unRegistGroupListener(MainGroupChangeListener listener) {
        groupChangeListeners.remove(listener);
    }

    public static String getMainAppGroup(String appid) {
        String mainGroup = mainGroups.get(appid);
        return mainGroup == null ? DEFAULTAPPGROUP : mainGroup;
    }

    /**
     * appid相关元数据在redis中所处的分组
     */
    public static String getRegistyAppGroup(String appid) {
        // During a gray upgrade the node registers under its own group, or under the app's main
        // group when it has none. Otherwise it always uses defaultGroup.
        if (isGrayUpgrade()) {
            String curAppGroup = getCurAppGroup();
            if (curAppGroup == null) {
                return getMainAppGroup(appid);
            }
            return curAppGroup;
        }
        return DEFAULTAPPGROUP;
    }

    /**
     * appid相关对应的主灰度的元数据需要在此分组相应节点上进行二级缓存
     */
    public static String getMetaLookupAppGroup(String appid) {
        if (isGrayUpgrade()) {
            String curAppGroup = getCurAppGroup();
            if (curAppGroup == null) {
                return DEFAULTAPPGROUP;
            }
            String mainGroup = getMainAppGroup(appid);
            Set<String> preMainGroup = preMainAppGroupMap.get(appid);//当前appid相关未切流量前主灰度分组状态
            // Example: with a current group of "g2" and a main group of "g1", the method returns
            // "g2" unless preMainAppGroup lists "g2" for this app, in which case it returns
            // defaultGroup.
            if (!curAppGroup.equals(mainGroup) && (preMainGroup == null || !preMainGroup.contains(curAppGroup))) {
                return curAppGroup; //当前节点所处为主灰度节点
            }
            return DEFAULTAPPGROUP; //当前节点不是主灰度节点，则直接读写默认分组缓存，二级缓存元数据关闭，不使用二级缓存
        }
        return DEFAULTAPPGROUP;
    }

    /**
     * 获取元数据所在的日志分组
     */
    public static String getMetaLookupAppGroup() {
        // Returns defaultGroup when there is no metaGroupAppid.
        if (isGrayUpgrade() && (metaGroupAppid != null)) {
            return getMetaLookupAppGroup(metaGroupAppid);
        } else {
            return DEFAULTAPPGROUP;
        }
    }

    public static String getCurAppGroup() {
        return curAppGroup;
    }

    /**
     * 当前节点是否是灰度升级中，涉及到的灰色节点
     */
    public static boolean isCurrentGrayNode(String appid) {
        // A node counts as gray only while gray-upgrading, with a current group that is not the
        // app's main group.
        if (isGrayUpgrade()) {
            String curAppGroup = getCurAppGroup();
            if (curAppGroup == null) {
                return false;
            }
            String mainGroup = getMainAppGroup(appid);
            if (curAppGroup.equals(mainGroup)) {
                return false; //如果当前节点属于主灰度节点，不进入此逻辑
            }
            return true;
        } else {
            return false;
        }
    }

    public static String getCurrentGrayAppGroup(String appid) {
        if (isCurrentGrayNode(appid)) {
            return getCurAppGroup();
        }
        return null;
    }

    public static String getCurrentGrayAppGroup() {
        // With a null metaGroupAppid, the map lookup yields null and getMainAppGroup returns
        // defaultGroup, so any non-null current group other than defaultGroup counts as gray.
        if (isCurrentGrayNode(metaGroupAppid)) {
            return getCurAppGroup();
        }
        return null;
    }

    public static boolean isCurrentGrayNode() {
        return isCurrentGrayNode(metaGroupAppid);
    }

    /**
     * 获取appid所在的可接受注册到灰色节点上的分组集合
     */
    public static Set<String> getGrayingAppGroup(String appid) {
        // A "*" key overrides per-app entries, so every app reads that one entry.
        if (grayingAppGroup.containsKey(ALL)) {
            appid = ALL;
        }
        Set<String> s = grayingAppGroup.get(appid);
        return s == null ? Collections.emptySet() : s;
    }

    /**
     * 获取指定帐号可接受注册到灰色节点上的灰色分组集合
     */
    public static Set<String> getGrayingAccountGroup(String accountid) {
        Set<String> s = grayingGroupWithAccount.get(accountid);
        return s == null ? Collections.emptySet() : s;
    }

    /**
     * @return 返回appId关联的灰色节点的分组名称，在没有特殊账号下只可能返回唯一的灰色分组名称，有一个特殊账号下如果属于特殊分组，
     *         则返回该特殊账号的分组名称
     */
    public static String getGrayingAccountGroup(String appid, String accountid) {
        if (grayingAppGroup.containsKey(ALL)) {
            appid = ALL;
        }
        Set<String> s = grayingAppGroup.get(appid);
        if (s == null) {
            return null;
        } else if (s.size() == 1) {
            return s.iterator().next();
        }
        Set<String> accountGroupSet = grayingGroupWithAccount.get(accountid);
        if (accountGroupSet != null) {
            // With several groups, the result is one of those also listed for the account. If
            // several match, which one is returned depends on HashSet iteration order.
            Set<String> retain = new HashSet<>(2);
            retain.addAll(s);
            retain.retainAll(accountGroupSet);
            if (!retain.isEmpty()) {
                return retain.iterator().next();
            }
        }
        return null;
    }

    public static boolean isGrayUpgrade() {
        // Returns false unless Instance.isAppSplit() is true, whatever the isGrayUpgrade property
        // says.
        if (!Instance.isAppSplit()) {
            return false;
        }
        return grayUpgrade;
    }

    private static Map<String, String> initMainGroup() {
        Map<String, String> groups = new HashMap<>();
        String groupsStr = System.getProperty(KEY_MAINAPPGROUP);
        if (null != groupsStr && groupsStr.length() > 0) {
            try {
                // For example, "a=g1,b=g2" gives a mapped to g1 and b mapped to g2. A pair without
                // '=' throws inside the try, so parsing stops there, the error is logged, and the
                // pairs read before it are kept.
                String[] groupPairs = groupsStr.split(",|;");
                for (String groupPair : groupPairs) {
                    String[] result = groupPair.split("=");
                    String appid = result[0];
                    String appgroup = result[1];
                    groups.put(appid, appgroup);
                }
            } catch (Exception e) {
                log.error("AppGroup parse mainAppGroup error :" + groupsStr, e);
            }
        }
        return groups;
    }

    /**
     * Inverts each "group=app#app" entry into an app-to-groups map. For example, "g1=a#b;g2=a"
     * gives a mapped to {g1, g2} and b mapped to {g1}. Entries without exactly one '=' are
     * skipped.
     */
    private static Map<String, Set<String>> _initMapSet(String propertyKey) {
        final Map<String, Set<String>> s = new HashMap<>(2);
        String str = System.getProperty(propertyKey);
        if (null != str && str.length() > 0) {
            String[] arr = str.split(",|;");
            for (String groupOne : arr) {
                String[] groupOnes = groupOne.split("=");
                if (groupOnes.length != 2) {
                    continue;
                }
                String groupName = groupOnes[0];
                String[] appids = groupOnes[1].split("#");
                for (String appid : appids) {
                    Set<String> groupSet = s.computeIfAbsent(appid, k -> new HashSet<String>(1));
                    groupSet.add(groupName);
                }
            }
        }
        return s;
    }
}
