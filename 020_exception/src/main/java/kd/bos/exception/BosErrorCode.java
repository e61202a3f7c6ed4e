/*
 * Holds the platform's shared error codes as static ErrorCode constants, each built once at class
 * load by bosErr. A code is "bos." plus its name, e.g. "bos.redisRead", and its message is only
 * the template "%s". The readable text therefore comes entirely from the arguments a thrower gives
 * to KDException, whose getMessage passes code and arguments to KDExceptionKit.formatErrorMessage.
 * These codes are built with the plain constructor, not ErrorCode.of, so their message never goes
 * through a bundle lookup.
 */
package kd.bos.exception;

/**
 * 平台通用错误码，全部带上"bos."前缀。错误信息为调用方传入的第一个参数。
 */
public class BosErrorCode {
    /**
     * A compile-time constant, so it is already in place while the fields below run bosErr during
     * static initialization. Changing it changes every code string that callers see, including the
     * value ResponseHeader.error writes to "Cosmic-ErrorCode".
     */
    private static final String BOS_ERROR_CODE_PREFIX = "bos.";

    /**
     * Each call builds a fresh ErrorCode, so no two constants share an instance. Every constant
     * below passes its own field name letter for letter, so the code is always "bos." plus the
     * field name: nullError gives "bos.nullError", and sQL gives "bos.sQL".
     */
    private static ErrorCode bosErr(String errorCode) {
        // project and key stay null, so ErrorCode.getMessage returns this "%s" unchanged and the
        // single placeholder is filled from the exception's arguments.
        return new ErrorCode(BOS_ERROR_CODE_PREFIX + errorCode, "%s");
    }

    /**
     * Private, so the class is used only through its constants and is never instantiated.
     */
    private BosErrorCode() {
    }

    /** 平台通用错误 */
    public static final ErrorCode bOS = bosErr("bOS");

    /** 功能未实现 */
    public static final ErrorCode bOSNotImplemented = bosErr("bOSNotImplemented");

    /** 系统内部异常 */
    public static final ErrorCode systemError = bosErr("systemError");

    /** 未知异常 */
    public static final ErrorCode otherUnknow = bosErr("otherUnknow");

    /** 空值错误 */
    public static final ErrorCode nullError = bosErr("nullError");

    /** 参数错误 */
    public static final ErrorCode paramError = bosErr("paramError");

    /** 解析错误 */
    public static final ErrorCode parse = bosErr("parse");

    /** JSON解析错误 */
    public static final ErrorCode jSONParsing = bosErr("jSONParsing");

    /** 方法调用错误 */
    public static final ErrorCode methodInvocation = bosErr("methodInvocation");

    /** 无法加载类 */
    public static final ErrorCode cannotLoadBeanClass = bosErr("cannotLoadBeanClass");

    /** 查找属性失败 */
    public static final ErrorCode findPropertyFailed = bosErr("findPropertyFailed");

    /** 未找到Action */
    public static final ErrorCode actionNotFound = bosErr("actionNotFound");

    /** 未找到Action方法 */
    public static final ErrorCode actionMethodNotFound = bosErr("actionMethodNotFound");

    /** API通用错误 */
    public static final ErrorCode apiCommon = bosErr("apiCommon");

    /** API读写错误 */
    public static final ErrorCode apiIO = bosErr("apiIO");

    /** 配置不存在 */
    public static final ErrorCode configNotFound = bosErr("configNotFound");

    /** 配置解析错误 */
    public static final ErrorCode configParseException = bosErr("configParseException");

    /** ZooKeeper配置错误 */
    public static final ErrorCode configZookeepConfig = bosErr("configZookeepConfig");

    /** ID服务错误 */
    public static final ErrorCode bosId = bosErr("bosId");

    /** 分布式锁错误 */
    public static final ErrorCode dlock = bosErr("dlock");

    /** 超过最大限流数 */
    public static final ErrorCode limitOverMaxCount = bosErr("limitOverMaxCount");

    /** 获取票据失败 */
    public static final ErrorCode getTicketFailed = bosErr("getTicketFailed");

    /** SQL执行错误 */
    public static final ErrorCode sQL = bosErr("sQL");

    /** SQL唯一性约束冲突 */
    public static final ErrorCode sQLDuplicateKey = bosErr("sQLDuplicateKey");

    /** SQL读写超时 */
    public static final ErrorCode sQLRWTimeOut = bosErr("sQLRWTimeOut");

    /** Redis连接错误 */
    public static final ErrorCode redisConnection = bosErr("redisConnection");

    /** Redis不可用 */
    public static final ErrorCode redisNotAvailable = bosErr("redisNotAvailable");

    /** Redis读错误 */
    public static final ErrorCode redisRead = bosErr("redisRead");

    /** Redis写错误 */
    public static final ErrorCode redisWrite = bosErr("redisWrite");

    /** Redis缓存超过最大个数 */
    public static final ErrorCode redisCacheOverMaxCount = bosErr("redisCacheOverMaxCount");

    /** Redis缓存超过最大大小 */
    public static final ErrorCode redisCacheOverMaxSize = bosErr("redisCacheOverMaxSize");

    /** Redis缓存超过最大总大小 */
    public static final ErrorCode redisCacheOverMaxTotalSize = bosErr("redisCacheOverMaxTotalSize");

    /** Jedis异常 */
    public static final ErrorCode jedisException = bosErr("jedisException");

    /** Jedis未知异常 */
    public static final ErrorCode jedisUnkownException = bosErr("jedisUnkownException");

    /** Jedis ASK重定向 */
    public static final ErrorCode jedisAskDataException = bosErr("jedisAskDataException");

    /** Redis忙 */
    public static final ErrorCode jedisBusyException = bosErr("jedisBusyException");

    /** Redis集群异常 */
    public static final ErrorCode jedisClusterException = bosErr("jedisClusterException");

    /** Redis数据异常 */
    public static final ErrorCode jedisDataException = bosErr("jedisDataException");

    /** Redis地址无效 */
    public static final ErrorCode jedisInvalidURIException = bosErr("jedisInvalidURIException");

    /** Jedis MOVED重定向 */
    public static final ErrorCode jedisMovedDataException = bosErr("jedisMovedDataException");

    /** Redis脚本不存在 */
    public static final ErrorCode jedisNoScriptException = bosErr("jedisNoScriptException");

    /** Jedis重定向异常 */
    public static final ErrorCode jedisRedirectionException = bosErr("jedisRedirectionException");

    /** 消息队列异常 */
    public static final ErrorCode mqException = bosErr("mqException");

    /** 消息队列配置错误 */
    public static final ErrorCode mqConfiguration = bosErr("mqConfiguration");

    /** 消息队列服务配置错误 */
    public static final ErrorCode mqServerConfiguration = bosErr("mqServerConfiguration");

    /** 消息队列元数据错误 */
    public static final ErrorCode zkMqMeta = bosErr("zkMqMeta");

    /** RabbitMQ异常 */
    public static final ErrorCode rabbitmqException = bosErr("rabbitmqException");

    /** RocketMQ异常 */
    public static final ErrorCode rocketmqException = bosErr("rocketmqException");

    /** RocketMQ配置错误 */
    public static final ErrorCode rocketmqConfiguration = bosErr("rocketmqConfiguration");

    /** 文件服务异常 */
    public static final ErrorCode fileserviceException = bosErr("fileserviceException");

    /** 文件服务器未配置 */
    public static final ErrorCode fileServerNotConfigured = bosErr("fileServerNotConfigured");

    /** 上传失败 */
    public static final ErrorCode uploadFailed = bosErr("uploadFailed");

    /** 不允许上传的文件类型 */
    public static final ErrorCode uploadExtentionNotAllowed = bosErr("uploadExtentionNotAllowed");

    /** 下载失败 */
    public static final ErrorCode downloadFailed = bosErr("downloadFailed");

    /** 删除失败 */
    public static final ErrorCode deleteFailed = bosErr("deleteFailed");

    /** 判断文件是否存在失败 */
    public static final ErrorCode fileIsExistFailed = bosErr("fileIsExistFailed");

    /** 创建目录失败 */
    public static final ErrorCode createDirectoryFailed = bosErr("createDirectoryFailed");

    /** 存储文件保存失败 */
    public static final ErrorCode storageFileSaveFailed = bosErr("storageFileSaveFailed");

    /** 预览失败 */
    public static final ErrorCode previewFailed = bosErr("previewFailed");

    /** 临时文件超时 */
    public static final ErrorCode tempfileTimeout = bosErr("tempfileTimeout");

    /** MinIO初始化错误 */
    public static final ErrorCode minioInitError = bosErr("minioInitError");

    /** MinIO存储桶不存在 */
    public static final ErrorCode minioBucketNotExist = bosErr("minioBucketNotExist");
}
