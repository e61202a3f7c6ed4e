/*
 * Serves a JSON snapshot of the DTS service over the eye HTTP server: whether it is enabled, the
 * app id it runs under, the accounts that have it enabled, and the monitored nodes that carry it,
 * with master nodes listed first. handle0 builds the account list before its try block, then
 * getDtsAppList reads node records from ZooKeeper through getSortedNodeInfos and marks each node
 * that getMasters names as master for some app id. If the node lookup fails, the response gets
 * code -1 and the exception message, and "data" is left out. Each request is written to the
 * operation log.
 */
package kd.bos.eye.api.dts.handle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.service.DtsMQueueDefManager;
import kd.bos.dts.service.DtsService;
import kd.bos.eye.api.EyeExtendedHandlerHolder;
import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.api.dts.vo.DtsAccountVO;
import kd.bos.eye.api.dts.vo.DtsAllInfoVO;
import kd.bos.eye.api.dts.vo.DtsAppVO;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.JSONUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

public class DtsNodeHandel extends AbstractHttpHandler implements EyeExtendedHandlerHolder {
   private static final OpLogger opLogger = OpLogManager.getLogger();
   private final Charset charset = Charset.forName("UTF-8");
   private static final Log LOGGER = LogFactory.getLog(DtsNodeHandel.class);
   /**
    * One shared instance is returned by getHandler, so the same object serves every request;
    * charset is its only instance field.
    */
   private static final DtsNodeHandel instance = new DtsNodeHandel();

   /**
    * The path is registered both with and without the trailing slash.
    */
   public String[] getPaths() {
      return new String[]{"/eye/dtsNode/", "/eye/dtsNode"};
   }

   public HttpHandler getHandler() {
      return instance;
   }

   @Override
   protected void handle0(HttpExchange exchange) throws IOException {
      Map<String, Object> response = new HashMap(3);
      DtsAllInfoVO allInfoVO = new DtsAllInfoVO();
      allInfoVO.setIsEnable(Boolean.valueOf(DtsUtils.dtsEnable()));
      allInfoVO.setDtsRunAppid(DtsService.DTS_RUNNING_APPID);
      allInfoVO.setBizRunEnable(DtsUtils.dtsBizRunEnable());
      allInfoVO.setDtsAccountVOS(this.getEnableAccounts());
      // Code 0 is set up front and replaced with -1 in the catch block, so the success path needs
      // no extra step.
      response.put("code", 0);

      try {
         allInfoVO.setDtsAppVOS(this.getDtsAppList(allInfoVO.getDtsRunAppid()));
         response.put("data", allInfoVO);
         opLogger.opLog(exchange, OpType.OPEN, "DTS", "打开DTS页面");
      } catch (Exception e) {
         LOGGER.error("query dts node error: ", e);
         response.put("code", -1);
         response.put("errorMsg", e.getMessage());
         opLogger.opLog(exchange, OpType.OPEN, "DTS", "打开DTS页面异常: " + e.getMessage());
      }

      String str = JSONUtils.toString(response);
      this.writeJson(str, exchange);
   }

   /**
    * Builds one entry per monitored node, filtered by mode. With app split on and business run
    * off, only nodes that deploy the given app id are kept. With business run on, nodes deploying
    * any app id from getMasters are kept. Master nodes also get their comma-joined app ids.
    */
   private List<DtsAppVO> getDtsAppList(String appId) {
      ArrayList dtsAppVOList = new ArrayList(4);
      Map<String, Set<String>> masterAppidsMap = this.getMasters();
      Set<String> masterIds = new HashSet(3);
      Set<String> appIds = new HashSet(3);

      for(Map.Entry<String, Set<String>> entry : masterAppidsMap.entrySet()) {
         masterIds.add(entry.getKey());
         appIds.addAll(entry.getValue());
      }

      List<EyeNodeInfo> serverNodes = this.getSortedNodeInfos();
      // Without app split the DTS app is not separated from the other apps, so no filtering by app
      // id is done here.
      if (Instance.isAppSplit() && !DtsUtils.dtsBizRunEnable()) {
         serverNodes = serverNodes.stream().filter((o) -> ArrayUtils.contains(o.getAppIds(), appId)).collect(Collectors.toList());
      }

      if (DtsUtils.dtsBizRunEnable()) {
         serverNodes = serverNodes.stream().filter((o) -> containsOneof(o.getAppIds(), appIds)).collect(Collectors.toList());
      }

      if (CollectionUtils.isEmpty(serverNodes)) {
         return dtsAppVOList;
      } else {
         for(EyeNodeInfo nodeInfo : serverNodes) {
            DtsAppVO dtsAppVO = new DtsAppVO();
            dtsAppVO.setAppIds(nodeInfo.getAppIds());
            dtsAppVO.setHostIp(nodeInfo.getHostIp());
            dtsAppVO.setPort(nodeInfo.getMonitorPort());
            dtsAppVO.setInstanceId(nodeInfo.getInstanceId());
            if (masterIds.contains(nodeInfo.getInstanceId())) {
               dtsAppVO.setIsMaster(Integer.valueOf(1));
               // This is never null, because masterIds was filled from the keys of this same map.
               Set<String> appids = masterAppidsMap.get(nodeInfo.getInstanceId());
               // For example, a node that is master for "dts" and "fi" gets "dts,fi", or the
               // reverse, since HashSet order is not fixed.
               dtsAppVO.setDtsRunAppids(joinArray(appids.toArray(new String[appids.size()]), ","));
            } else {
               dtsAppVO.setIsMaster(Integer.valueOf(0));
            }

            dtsAppVO.setStartTime(nodeInfo.getStartTime());
            dtsAppVOList.add(dtsAppVO);
         }

         // Reversed on isMaster, so 1 sorts before 0. Collections.sort is stable, so nodes within
         // each group keep the order ZooKeeper listed them in.
         Collections.sort(dtsAppVOList, Comparator.comparing(DtsAppVO::getIsMaster).reversed());
         return dtsAppVOList;
      }
   }

   /**
    * Maps each master instance id to the app ids it is master for. With business run on, it asks
    * about every queue-defined app id plus the DTS running app id; otherwise it asks only about
    * the running app id. App ids with no current master are skipped.
    */
   private Map<String, Set<String>> getMasters() {
      Set<String> dtsAppids = new HashSet(2);
      if (DtsUtils.dtsBizRunEnable()) {
         dtsAppids = DtsMQueueDefManager.getDtsAppids();
         dtsAppids.add(DtsService.DTS_RUNNING_APPID);
      } else {
         dtsAppids.add(DtsService.DTS_RUNNING_APPID);
      }

      Map<String, Set<String>> masterAppidsMap = new HashMap(3);

      for(String appid : dtsAppids) {
         String instanceId = DtsService.getMasterByAppId(appid);
         if (instanceId != null) {
            Set<String> appids = masterAppidsMap.get(instanceId);
            if (appids == null) {
               appids = new HashSet(2);
               masterAppidsMap.put(instanceId, appids);
            }

            // The running app id is stored under the name "dts" (compared without regard to case),
            // which is what the node filter and the joined list then see.
            if (appid.equalsIgnoreCase(DtsService.DTS_RUNNING_APPID)) {
               appids.add("dts");
            } else {
               appids.add(appid);
            }
         }
      }

      return masterAppidsMap;
   }

   /**
    * Joins the items with the delimiter, adding it only between items. An empty array yields an
    * empty string.
    */
   private static String joinArray(String[] array, String delim) {
      StringBuilder sb = new StringBuilder();
      int n = array.length;

      for(int i = 0; i < n; ++i) {
         if (i > 0) {
            sb.append(delim);
         }

         sb.append(array[i]);
      }

      return sb.toString();
   }

   /**
    * Returns true at the first set element found in the array. An empty set gives false.
    */
   private static boolean containsOneof(Object[] array, Set<String> objectToFindArray) {
      for(Object objectToFind : objectToFindArray) {
         if (ArrayUtils.indexOf(array, objectToFind) != -1) {
            return true;
         }
      }

      return false;
   }

   private static String getRootPath() {
      String hosts = System.getProperty("configUrl");
      // The path is the ZooKeeper root for the configured hosts, followed by the cluster name and
      // "/runtime/monitor/nodes".
      String root = ZKFactory.getZkRootPath(hosts) + Instance.getClusterName() + "/runtime" + "/monitor/nodes";
      return root;
   }

   /**
    * Reads every child of the monitor path as UTF-8 JSON into an EyeNodeInfo. The list keeps the
    * order getChildren returns; no sorting is done here. Any ZooKeeper or parse failure is wrapped
    * in a RuntimeException, which handle0 reports as code -1.
    */
   private List<EyeNodeInfo> getSortedNodeInfos() {
      ArrayList list = new ArrayList();

      try {
         String hosts = System.getProperty("configUrl");
         CuratorFramework client = ZKFactory.getZKClient(hosts);
         String path = getRootPath();
         List<String> child = client.getChildren().forPath(path);

         for(String hk : child) {
            String json = new String(client.getData().forPath(path + "/" + hk), this.charset);
            EyeNodeInfo nodeInfo = (EyeNodeInfo)JSONUtils.cast(json, EyeNodeInfo.class, true);
            list.add(nodeInfo);
         }

         return list;
      } catch (Exception e) {
         throw new RuntimeException("Get monitor node error", e);
      }
   }

   /**
    * For each account in the current environment, sets up a request context with that account and
    * tenant, so the isAccountDtsEnable check is evaluated for that account. Only accounts that
    * pass are returned.
    */
   private List<DtsAccountVO> getEnableAccounts() {
      List<DtsAccountVO> dtsAccountDTOS = new ArrayList();
      List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
      accounts.forEach((account) -> {
         ThreadLifeCycleManager.start();
         RequestContext context = RequestContext.create();
         context.setAccountId(account.getAccountId());
         context.setTenantId(account.getTenantId());

         try {
            if (DtsAccountPower.isAccountDtsEnable()) {
               DtsAccountVO dtsAccountDTO = new DtsAccountVO();
               dtsAccountDTO.setAccountId(account.getAccountId());
               dtsAccountDTO.setAccountName(account.getAccountName());
               dtsAccountDTO.setTenantId(account.getTenantId());
               dtsAccountDTOS.add(dtsAccountDTO);
            }
         } finally {
            // Ending the lifecycle in finally pairs it with each start, even when the DTS check
            // throws.
            ThreadLifeCycleManager.end();
         }

      });
      return dtsAccountDTOS;
   }
}
