/*
 * Scans a zip stream entry by entry, comparing each file entry's name with filePath using
 * backslashes and ignoring case, and returns the same stream stopped at the first match.
 */
package kd.bos.excelpreview.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class ZipOptUtils {
    /**
     * 在zip中查找名称与filePath相同（忽略大小写，"/"与"\"视为相同）的文件条目，filePath中的"/"会先替换为"\"
     * @param filePath 要查找的条目路径
     * @return 定位到该条目的zip流；输入流为空或未找到时返回null
     */
    public static InputStream getInputStreamByFilePath(InputStream inputstream, Charset charset, String filePath){
        if(inputstream == null){
            return null;
        }

        ZipInputStream zipInputStream = new ZipInputStream(inputstream, charset);
        // The replacement "\\\\" yields one backslash, so "a/B.xml" becomes "a\B.xml".
        filePath = filePath.replaceAll("/","\\\\");
        ZipEntry zipEntry = null;
        try{
            while((zipEntry = zipInputStream.getNextEntry()) != null){
                if(zipEntry.isDirectory()){ //文件夹忽略
                    continue;
                }
                if(zipEntry.getName().replace('/', '\\').equalsIgnoreCase(filePath)){
                    // The stream is returned open at this entry, so reading it gives only this
                    // entry's bytes.
                    return zipInputStream;
                }
            }
        }catch(IOException e){
            throw new KDException(BosErrorCode.previewFailed, "get InputStrem from Zip error:filePath="+filePath, e);
        }


        // No entry matched, and the stream was consumed without being closed.
        return null;
    }
}
