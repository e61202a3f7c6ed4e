/*
 * Describes how a service is registered or consumed. A config holds either an interface name plus
 * an implementation class, or an interface name plus per-method timeout and retry settings. The
 * two consumer factories read DtxConfig when called and build method lists for the transaction and
 * branch dispatch services. toString renders the fields that are set as key=value text. appId,
 * serviceTimeout and serviceRetries are filled only through their setters.
 */
package kd.bos.kdtx.common.config;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kdtx.common.service.DtxBranchDispatchService;
import kd.bos.kdtx.common.service.DtxTxDispatchService;

public class MServiceRegisterConfig {
  private String interfaceName;

  private String clazz;

  private String serviceTimeout;

  private String serviceRetries;

  /**
   * Null for configs built from an interface and class; only the consumer factories set it.
   */
  private List<MServiceRegisterConfig.MethodConfig> consumerRefMethods;

    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceTimeout() {
        return serviceTimeout;
    }

    public void setServiceTimeout(String serviceTimeout) {
        this.serviceTimeout = serviceTimeout;
    }

    public String getServiceRetries() {
        return serviceRetries;
    }

    public void setServiceRetries(String serviceRetries) {
        this.serviceRetries = serviceRetries;
    }

    /**
     * Returns an empty string unless interfaceName is set. Field lines end in a real newline, but
     * inside methods=[...] each value is followed by the two characters backslash and n, and
     * method entries are separated by commas.
     */
    @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (interfaceName != null) {
      sb.append("interface=").append(interfaceName).append("\n");
      if (clazz != null) {
        sb.append("class=").append(clazz).append("\n");
      }
      if (serviceTimeout != null) {
        sb.append("timeout=").append(serviceTimeout).append("\n");
      }
      if (serviceRetries != null) {
        sb.append("retries=").append(serviceRetries).append("\n");
      }

      if (appId != null) {
          sb.append("appIds").append("=").append(appId).append("\n");
      }

      if (consumerRefMethods != null && !consumerRefMethods.isEmpty()) {
        sb.append("methods=[");
        for (MethodConfig methodConfig : consumerRefMethods) {
          String methodName = methodConfig.getMethodName();
          if (methodName != null) {
            sb.append("name=").append(methodName).append("\\n");
            long methodTimeout = methodConfig.getTimeout();
            long methodRetries = methodConfig.getRetries();
            // Zero values are omitted, so with defaults the begin entry prints no retries part
            // because its retry count is 0.
            if (methodTimeout != 0) {
              sb.append("timeout=").append(methodTimeout).append("\\n");
            }
            if (methodRetries != 0) {
              sb.append("retries=").append(methodRetries).append("\\n");
            }
            sb.append(',');
          }
        }
        // Removes the trailing comma. If no method has a name, nothing follows "methods=[", so
        // this removes the '[' instead.
        sb.deleteCharAt(sb.length() - 1);
        sb.append("]");
      }
    }
    return sb.toString();
  }

  /**
   * Private; instances come only from the static factories.
   */
  private MServiceRegisterConfig(String interfaceName,
                                 List<MServiceRegisterConfig.MethodConfig> consumerRefMethods) {
    this.interfaceName = interfaceName;
    this.consumerRefMethods = consumerRefMethods;
  }

  private MServiceRegisterConfig(String interfaceName, String clazz) {
    this.interfaceName = interfaceName;
    this.clazz = clazz;
  }

  public static MServiceRegisterConfig getMServiceServiceConfig(String interfaceName,
                                                                String clazzName) {
    return new MServiceRegisterConfig(interfaceName, clazzName);
  }

  /**
   * Builds four entries: begin, commit, rollback and branchRegister. With defaults their
   * timeout/retries are 30000/0, 120000/1, 120000/1 and 30000/1. Values are read now, so a later
   * property change needs a new config.
   */
  public static MServiceRegisterConfig getTCCTxDispatchServiceConsumerConfig() {
    List<MServiceRegisterConfig.MethodConfig> methodConfigs = new ArrayList<MServiceRegisterConfig.MethodConfig>(
        4);

    MethodConfig txBeginMethodConfig = new MethodConfig("begin", DtxConfig.getTxBeginTimeout(),
        DtxConfig.getTxBeginRetries());
    methodConfigs.add(txBeginMethodConfig);

    MethodConfig txCommitMethodConfig = new MethodConfig("commit", DtxConfig.getTxCommitTimeout(),
        DtxConfig.getTxCommitRetries());
    methodConfigs.add(txCommitMethodConfig);

    MethodConfig txRollbackMethodConfig = new MethodConfig("rollback",
        DtxConfig.getTxRollbackTimeout(), DtxConfig.getTxRollbackRetries());
    methodConfigs.add(txRollbackMethodConfig);

    MethodConfig branchRegisterMethodConfig = new MethodConfig("branchRegister",
        DtxConfig.getBranchRegisterTimeout(), DtxConfig.getBranchRegisterRetries());
    methodConfigs.add(branchRegisterMethodConfig);

    return new MServiceRegisterConfig(DtxTxDispatchService.class.getName(), methodConfigs);
  }

  /**
   * Builds three entries: prepare, commit and rollback. With defaults their timeout/retries are
   * 540000/3, 600000/3 and 8000/3.
   */
  public static MServiceRegisterConfig getTCCBranchDispatchServiceConsumerConfig() {
    List<MServiceRegisterConfig.MethodConfig> methodConfigs = new ArrayList<MServiceRegisterConfig.MethodConfig>(
        3);

    MethodConfig branchPrepareMethodConfig = new MethodConfig("prepare",
        DtxConfig.getBranchPrepareTimeout(), DtxConfig.getBranchPrepareRetries());
    methodConfigs.add(branchPrepareMethodConfig);

    MethodConfig branchCommitMethodConfig = new MethodConfig("commit",
        DtxConfig.getBranchCommitTimeout(), DtxConfig.getBranchCommitRetries());
    methodConfigs.add(branchCommitMethodConfig);

    MethodConfig branchRollbackMethodConfig = new MethodConfig("rollback",
        DtxConfig.getBranchRollbackTimeout(), DtxConfig.getBranchRollbackRetries());
    methodConfigs.add(branchRollbackMethodConfig);

    return new MServiceRegisterConfig(DtxBranchDispatchService.class.getName(), methodConfigs);
  }

  /**
   * Stores timeout and retries as long while its setters take int; toString treats 0 as unset.
   */
  public static class MethodConfig {
    private String methodName;

    private long timeout;

    private long retries;

    public MethodConfig(String methodName, long timeout, long retries) {
      this.methodName = methodName;
      this.timeout = timeout;
      this.retries = retries;
    }

    public String getMethodName() {
      return methodName;
    }

    public void setMethodName(String methodName) {
      this.methodName = methodName;
    }

    public long getTimeout() {
      return timeout;
    }

    public void setTimeout(int timeout) {
      this.timeout = timeout;
    }

    public long getRetries() {
      return retries;
    }

    public void setRetries(int retries) {
      this.retries = retries;
    }
  }
}
