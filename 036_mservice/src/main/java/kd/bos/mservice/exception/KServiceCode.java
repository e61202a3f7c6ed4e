/*
 * Defines the service layer's error codes as shared ErrorCode constants, each pairing a code
 * string with an English message. The 2xx, 3xx, 4xx and 5xx groups follow HTTP status numbering.
 * Further groups cover data problems (6xx) and script, plugin and signature failures (7xx), with
 * 999 as the fallback. Only HTTP_INTERNAL_ERROR's message holds a %s placeholder.
 */
package kd.bos.mservice.exception;

import kd.bos.exception.ErrorCode;

public class KServiceCode {

    // 200~299
    public static final ErrorCode OK = createCode("200", "OK");
    // 201 已创建。成功请求并创建了新的资源
    public static final ErrorCode CREATED = createCode("201", "Created");
    // 202 已接受。已经接受请求，但未处理完成
    public static final ErrorCode ACCEPTED = createCode("202", "Accepted");
    // 204 无内容。服务器成功处理，但未返回内容
    public static final ErrorCode NO_CONTENT = createCode("204", "No Content");
    // 300~399 重定向
    // 301 永久移动。请求的资源已被永久的移动到新URI，返回信息会包括新的URI
    public static final ErrorCode MOVED_PERMANENTLY = createCode("301", "Moved Permanently");
    // 303 查看其它地址。使用GET和POST请求查看
    public static final ErrorCode SEE_OTHER = createCode("303", "See Other");
    // 304 未修改。所请求的资源未修改，服务端不会返回请求的资源
    public static final ErrorCode NOT_MODIFIED = createCode("304", "Not Modified");
    //默认
    public static final ErrorCode ERROR = createCode("999", "Unknown");

    /**
     * Data errors: 601 to 604 cover duplicate, missing, invalid or repeated-request data, and 611
     * and 612 cover failed updates and missing permission.
     */
    public static final ErrorCode Data_Duplicate = createCode("601", "Find duplicate data");
    public static final ErrorCode Data_NotFound = createCode("602", "No data found");
    public static final ErrorCode Data_Invalid = createCode("603", "Data is invalid");
    public static final ErrorCode Data_Repeat_Execute=createCode("604","The server rejected your request because of repeated requests");
    public static final ErrorCode Data_UpdateFail = createCode("611", "Failed to update the data");
    public static final ErrorCode Data_NoAuth = createCode("612", "No data operation permission");
    // 脚本错误
    public static final ErrorCode SCRIPT_ERROR = createCode("701", "Script execution error");
    // 插件错误
    public static final ErrorCode PLUGIN_ERROR = createCode("702", "Plugin execution error");
    // 签名失败
    public static final ErrorCode SIGN_ERROR = createCode("703", "Signature failure");

    //客户端错误 400~499
    /**  服务器不理解请求的语法。*/
    public static final ErrorCode HTTP_BAD_REQUEST = createCode("400", "Bad Request or Parameters is invalid");
    /**
     * 401 and 404 widen the plain HTTP meaning: their messages also cover an invalid token and a
     * disabled API.
     */
    public static final ErrorCode HTTP_UNAUTHORIZED = createCode("401", "Unauthorized or Token is invalid");
    /**  服务器拒绝请求。*/
    public static final ErrorCode HTTP_FORBIDDEN = createCode("403", "Forbidden; Access is denied");
    public static final ErrorCode HTTP_NOT_FOUND = createCode("404", "Not Found or Api is disabled");
    public static final ErrorCode HTTP_NOT_ALLOWED = createCode("405", "Method Not Allowed");
    public static final ErrorCode HTTP_NOT_ACCEPTABLE = createCode("406", "Not Acceptable");

    /**
     * 429 signals too many requests; it is declared between 406 and 415, so the constants are not
     * in numeric order.
     */
    public static final ErrorCode HTTP_TOO_MANY_REQUEST = createCode("429", "Too many request");

    /**  服务器拒绝服务，因为请求实体的格式不是所请求的页面支持的格式*/
    public static final ErrorCode HTTP_UNSUPPORTED_MEDIA_TYPE = createCode("415", "Unsupported Media Type");
    //服务端错误 500~599
    public static final ErrorCode HTTP_INTERNAL_ERROR = createCode("500", "Internal Server Error: %s");
    public static final ErrorCode SERVICE_UNAVAILABLE = createCode("503", "Service Unavailable");



    /**
     * Each call builds a new ErrorCode, so each constant is created once at class load and then
     * shared by reference.
     */
    private static final ErrorCode createCode(String code, String message) {
        return new ErrorCode(code, message);
    }
}
