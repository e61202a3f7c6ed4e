/*
 * Serves the HTML, script, style and image files of a cached spreadsheet preview for any request
 * URL containing /excelpreview/. doFilter splits the path into a cache id and a file name, checks
 * a view permission when the id has three or more dash-separated pieces, picks a content type from
 * the extension, and reads the named file from the bytes cached under the id. The file goes out
 * through one of two writeResponse overloads. For HTML pages it also looks up a watermark entry
 * stored under the id plus "watermark" and, when one is present and enabled, puts it before the
 * closing head tag. Any failure becomes a JSON error body, and the cached streams are closed in
 * the finally block.
 */
package kd.bos.excelpreview;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.excelpreview.storage.ExcelPreviewStorageFactory;
import kd.bos.excelpreview.utils.ZipOptUtils;
import kd.bos.exception.KDException;
import kd.bos.fileservice.config.FileServiceConfig;
import kd.bos.fileservice.utils.WatermarkUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class ExcelPreviewFilter implements Filter {

    private final static String EXCEL_PREVIEW_ROOT_PATH = "/excelpreview/";

    private final static String WATERMARK = "watermark";

    private static final Log log = LogFactory.getLog(ExcelPreviewFilter.class);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse rep = (HttpServletResponse) response;
        String url = req.getRequestURL().toString();
        // Only URLs under the preview root are handled here; for any other URL the method returns
        // without touching the response.
        if (StringUtils.isNotEmpty(url) && url.contains(EXCEL_PREVIEW_ROOT_PATH)) {
            String[] tempStrArr;
            String contentTypeStr = "";
            InputStream redisCache = null;
            InputStream iconInputStream = null;
            try {
                // Example: ".../excelpreview/app-form-abc/abc.html&x=1" gives tempStr
                // "app-form-abc/abc.html&x=1", so the file name is "abc.html" and the id is
                // "app-form-abc".
                tempStrArr = url.split(EXCEL_PREVIEW_ROOT_PATH);
                if (tempStrArr.length > 1) {
                    String tempStr = tempStrArr[1];
                    int firstIndex = tempStr.indexOf('/');
                    String fileName = tempStr.substring(firstIndex + 1);
                    // A trailing "&..." part is dropped from the file name so that the extension
                    // checks below see the bare name.
                    if (fileName.contains("&")) {
                        fileName = fileName.substring(0, fileName.indexOf('&'));
                    }

                    //权限校验
                    String id = tempStr.substring(0, firstIndex);
                    String[] part = id.split("-");
                    // Only ids with at least three dash-separated pieces, which the preview
                    // service builds from appId and fId, get a permission check, and css requests
                    // skip it. For "app-form-abc", part[1] "form" is the entity passed to the
                    // check.
                    if (part.length > 2 && !url.endsWith("css")) {
                        String appId = part[0];
                        String entityNum = part[1];
                        long currUserId = RequestContext.get().getCurrUserId();
                        Set<String> permSet = new HashSet<>();
                        String permItem = "2NJ5VA7D2ONF";
                        permSet.add(permItem);
                        //获取PermissionServiceHelper
                        Class<?> aClass = Class.forName("kd.bos.servicehelper.permission.PermissionServiceHelper");
                        Method hasViewPermissionMethod = aClass.getMethod("checkMultiPermItemInfos", long.class, String.class, Set.class);
                        @SuppressWarnings("unchecked")
                        Map<String, Boolean> permMap = (Map<String, Boolean>) hasViewPermissionMethod.invoke(null, currUserId, entityNum, permSet);
                        // A denied item ends the request with a JSON error body before any cached
                        // content is read.
                        if (!permMap.get(permItem)) {
                            contentTypeStr = "application/json; charset=utf-8";
                            Map<String, Object> result = new HashMap<>();
                            result.put("status", "error");
                            result.put("description", "You don't have permission to this file.");
                            writeResponse(rep, contentTypeStr, new ByteArrayInputStream(JSONUtils.toString(result).getBytes()));
                            return;
                        }
                    }

                    // An extension not listed here leaves the content type empty.
                    if (fileName.endsWith(".js")) {
                        contentTypeStr = "text/javascript";
                    } else if (fileName.endsWith(".css")) {
                        contentTypeStr = "text/css";
                    } else if (fileName.endsWith(".html")) {
                        contentTypeStr = "text/html; charset=gb2312";
                    } else if (fileName.endsWith(".htm")) {
                        contentTypeStr = "text/html; charset=gb2312";
                    }else if(fileName.endsWith(".png")){
                        contentTypeStr="image/png";
                    }
                    // Reading by id throws KDException when the key is absent, which leads to the
                    // generic error in the catch block. The named file is then taken from the
                    // cached bytes through ZipOptUtils.
                    redisCache = ExcelPreviewStorageFactory.getRedisStorage().getInputStream(id);
                    InputStream htmlInputStream = ZipOptUtils.getInputStreamByFilePath(redisCache, Charset.forName("utf-8"), fileName);


                    if(fileName.endsWith(".html")||fileName.endsWith(".htm")){
                        try{
                            //把水印输入流移出里面增加容错,在不能获取到水印文件的情况下依然允许打印文档
                            iconInputStream = ExcelPreviewStorageFactory.getRedisStorage().getInputStream(id + WATERMARK);
                        }catch (KDException e){
                            log.warn("this time do not print watermark", e);
                        }
                        // The watermark is added only when its entry exists, the config flag is on
                        // and WatermarkUtil returns non-empty markup. Otherwise the page goes out
                        // unchanged through the plain writer.
                        if (iconInputStream != null && FileServiceConfig.PREVIEW_WATERMARK_EXCEL_ENABLE.getBoolean()) {
                            String iconStr = WatermarkUtil.iconHtmlStr(iconInputStream);
                            if(StringUtils.isNotEmpty(iconStr)){
                                writeResponse(rep, contentTypeStr, htmlInputStream,iconStr );
                                return;
                            }

                        }
                    }

                    writeResponse(rep, contentTypeStr, htmlInputStream);
                }


            } catch (Exception e) {
                // Any failure reaches this block, such as a missing cache key or a reflection
                // error, and the client gets a generic JSON error.
                log.error("File preview failed.", e);
                contentTypeStr = "application/json; charset=utf-8";
                Map<String, Object> result = new HashMap<>();
                result.put("status", "error");
                result.put("description", "File preview failed.");
                writeResponse(rep, contentTypeStr, new ByteArrayInputStream(JSONUtils.toString(result).getBytes()));
            } finally {
                // Both cached streams are closed here whichever branch returned. The writers close
                // only the stream they were given.
                if (redisCache != null) {
                    redisCache.close();
                }
                if (iconInputStream != null) {
                    iconInputStream.close();
                }
            }
        }

    }

    @Override
    public void destroy() {
    }

    /**
     * Copies the stream to the response in 8 KB chunks after setting the content type. A null
     * stream writes nothing and sets no header. Errors while copying are only logged, and both
     * streams are closed afterwards.
     */
    private void writeResponse(HttpServletResponse rep, String contentTypeStr, InputStream inputStream) throws IOException {
        ServletOutputStream stream = null;
        try {
            if (inputStream != null) {
                rep.setHeader("Content-Type", contentTypeStr);
                stream = rep.getOutputStream();
                byte[] buffer = new byte[8192];
                int len = 0;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = inputStream.read(buffer)) > 0) {
                    stream.write(buffer, 0, len);
                }
            }
        } catch (Exception e) {
            log.error(e);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Decodes the page as GBK line by line and writes each line back in GBK, putting the watermark
     * markup before the first line that is exactly "</head>". A head tag that shares a line with
     * other text is not matched, so such a page goes out without the mark. Every line, including
     * the last, gets the platform line separator.
     */
    private void writeResponse(HttpServletResponse rep, String contentTypeStr, InputStream inputStream,String iconStr)throws IOException {
        ServletOutputStream stream = null;
        try {
            if (inputStream != null) {
                rep.setHeader("Content-Type", contentTypeStr);
                stream = rep.getOutputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,Charset.forName("GBK")));
                String line;
                boolean added = false;
                while ((line = reader.readLine()) != null) {
                    // added makes sure the markup is inserted only once.
                    if(!added&&"</head>".equals(line)){
                        added = true;
                        line = System.getProperty("line.separator")+iconStr+System.getProperty("line.separator")+"</head>";
                    }
                    stream.write((line + System.getProperty("line.separator")).getBytes(Charset.forName("GBK")));
                }

            }
        } catch (Exception e) {
            log.error(e);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (stream != null) {
                stream.close();
            }
        }
    }

}
