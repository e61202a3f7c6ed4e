/*
 * Joins the codes of a Status array with commas, returning null for null and an empty string for
 * an empty array; e.g. codes 1 and 2 give "1,2".
 */
package kd.bos.kdtx.common.util;

import kd.bos.kdtx.common.constant.Status;

public class EnumUtils {
    public static String toString(Status[] status){
        if(status == null){
            return null;
        }
        if(status.length == 0){
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < status.length; i++) {
            stringBuilder.append(status[i].getCode());
            if(i <  status.length - 1){
                stringBuilder.append(",");
            }
        }
        return stringBuilder.toString();
    }
}
