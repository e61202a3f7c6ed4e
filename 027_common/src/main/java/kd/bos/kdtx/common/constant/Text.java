/*
 * Holds string constants shared across the transaction code: the resource project name used by the
 * enums' BosRes lookups, configuration keys, fully qualified class names, region, queue and app
 * identifiers, branch method names and key prefixes. Nothing here is computed.
 */
package kd.bos.kdtx.common.constant;

public class Text {

	/**
	 * This is passed as the project to every BosRes.get call in ActionType, AssignType,
	 * GlobalTxStatus, TriggerType and TxOperationResult, so renaming it changes where all their
	 * names are looked up.
	 */
	public static final String PROJECT_NAME = "bos_kdtx_common";

	/**
	 * 是否允许允许MQ模式--配置项
	 */
	public static final String ALLOW_MQ_MODE = "kdtx.ec.mqmode";
	/**
	 * 指定租户开启MQ模式--配置项
	 */
	public static final String ALLOW_MQ_MODE_TENANT = "kdtx.ec.mqmode.tenantids";

	/**
	 * 事务管理器分发服务本地路径
	 */
	public static final String TX_DISPATCH_SERVICE_IMPL = "kd.bos.kdtx.server.service.impl.TxDispatchServiceImpl";
	/**
	 * 分支事务分发服务本地路径
	 */
	public static final String BRANCH_DISPATCH_SERVICE_IMPL = "kd.bos.kdtx.sdk.service.impl.KdtxBranchDispatchServiceImpl";
	/**
	 * kdtx的region
	 */
	public static final String KDTX_REGION = "kdtx";
	/**
	 * 默认队列
	 */
	public static final String DEFAULT_QUEUE = "kdtxDefaultQueue";
	/**
	 * kdtx中路由到事务管理器使用的APPID
	 */
	public static final String DEFAULT_APPID = "bos";
	/**
	 * 事务管理器消息回调事务队列名称
	 */
	public static final String CALLBACK_QUEUE_NAME = "callback";
	/**
	 * 与事务管理器交互走rpc的默认impl
	 */
	public static final String BRANCH_DISPATCH_SERVICE_IMPL_NEW = "kd.bos.service.DispatchServiceImpl";
	/**
	 * 通过全路径找到接口类
	 */
	public static final String BRANCH_PROXY = "kd.bos.kdtx.sdk.service.ServiceFactory";
	/**
	 * 处理RPC调用分支事务的impl name
	 */
	public static final String BRANCH_IMPL = "branchDispatch";
	/**
	 * These are plain method-name strings for the three branch phases; nothing in this class ties
	 * them to real methods, so a rename elsewhere must be mirrored here by hand.
	 */
	public static final String BRANCH_METHOD_PREPARE = "prepare";
	public static final String BRANCH_METHOD_COMMIT = "commit";
	public static final String BRANCH_METHOD_ROLLBACK = "rollback";
	/**
	 * 分布式事务场景MQ队列负载均衡配置项（需要将队列拆分多个子队列进行负载均衡的场景）
	 */
	public static final String BALANCE_SCENES = "kdtx.mq.balance.scenes";

	public static final String TCC_DEFAULT_LOCK_TYPE = "TCC_DEFAULT_LOCK_TYPE";

	/**
	 * It has the same value as KDTX_REGION, "kdtx", but is a separate constant, so changing one
	 * leaves the other as it is.
	 */
	public static final String KDTX_REDIS_REGION = "kdtx";

	/**
	 * The prefix ends in an underscore, so any value appended to it stays visibly separated.
	 */
	public static final String KDTX_BRANCH_LONG_TRY_PREFIX = "kdtx_branchLongTry_";

}
