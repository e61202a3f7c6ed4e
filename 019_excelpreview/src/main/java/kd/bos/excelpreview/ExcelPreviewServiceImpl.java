/*
 * Stores an uploaded preview archive in the distributed cache for two hours and returns the URL
 * where ExcelPreviewFilter serves its HTML page. preview builds the cache key from the current
 * request's appId and fId query parameters plus the given id, or from an escaped id when those are
 * missing. remove deletes a key. addWartermarkData stores a watermark under the id with
 * "watermark" appended, which is the key the filter reads for HTML pages.
 */
package kd.bos.excelpreview;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.excelpreview.storage.ExcelPreviewStorageFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.excelpreview.ExcelPreview;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

/**
 * preview service
 *
 *
 */
public class ExcelPreviewServiceImpl implements ExcelPreview {
    private static final String STATUS = "status";
    /**
     * 缓存超时时间,2小时
     */
    private static final int TIMEOUT = 2*60*60;
    private static final String EXCELPREVIEWROOTPATH = "/excelpreview/";
    private static final String WATERMARK = "watermark";

    @Override
    public Map<String, Object> preview(String id, InputStream in) {
        Map<String, Object> result = new HashMap<>();
        String basePath = UrlService.getDomainContextUrl();
        // Both the id and the domain context URL are required; if either is empty, the method
        // returns an error map instead of throwing.
        if (StringUtils.isEmpty(id)||StringUtils.isEmpty(basePath)) {
            result.put(STATUS, "error");
            result.put("description", "param can not be null! id=" + id + ", basePath=" + basePath);
        } else {
            try {
                // A trailing slash is dropped so that joining with the root path gives no double
                // slash.
                if(basePath.endsWith("/")){
                    basePath=basePath.substring(0,basePath.length()-1);
                }
                String queryString = RequestContext.get().getQueryString();
                // Values are split on "=" without URL decoding. A parameter with no "=" maps to
                // null, and a repeated name keeps its last value.
                String[] parameters = queryString == null ? new String[0] : queryString.split("&");
                Map<String, String> parameterMap = new HashMap<>(4);
                for (String parameter : parameters) {
                    String[] part = parameter.split("=");
                    parameterMap.put(part[0], part.length > 1 ? part[1] : null);
                }
                String appId = parameterMap.get("appId");
                String fId = parameterMap.get("fId");
                StringBuilder sb = new StringBuilder(32);
                if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(fId)) {
                    // With appId "a", fId "f" and id "x", the key is "a-f-x", the three-piece form
                    // that the filter checks permissions for.
                    sb.append(appId).append("-").append(fId).append("-").append(id);
                }else {
                    // No dash may stay, or the filter reads the id's pieces as appId and entity
                    sb.append(id.replace("~", "~0").replace("-", "~1"));
                }

                String authId = sb.toString();
                ExcelPreviewStorageFactory.getRedisStorage().storage(authId, in, TIMEOUT);
                String fileName = id + ".html";
                // In that example the URL is basePath + "/excelpreview/a-f-x/x.html"; the filter
                // uses its first path segment as the cache key.
                String filePath = basePath + EXCELPREVIEWROOTPATH + authId + "/" + fileName;
                result.put("url", filePath);
                result.put(STATUS, "success");
                result.put("id", authId);
            } catch (Exception e) {
                result.put(STATUS, "error");
                result.put("description", ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        return result;
    }

    @Override
    public void remove(String id) {
        if (StringUtils.isEmpty(id)) {
            throw new KDException(BosErrorCode.previewFailed, "param(id) can not be null!+ id=" + id);
        }
        ExcelPreviewStorageFactory.getRedisStorage().remove(id);
    }

    @Override
    public void addWartermarkData(String id, InputStream iconStream) {
        // A null stream is ignored, and the filter then serves the page without a watermark.
        if (iconStream != null) {
            ExcelPreviewStorageFactory.getRedisStorage().storage(id+WATERMARK, iconStream, TIMEOUT);
        }

    }

}
