/*
 * Provides one shared Jackson ObjectMapper for the helper package and works out the query time
 * window for API requests. By default the window is the last day up to now; otherwise it is the
 * two time strings the caller supplied.
 */
package kd.bos.eye.api.appha.helper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.eye.api.appha.entity.TimeRangeParam;

public class Utils {

    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static Date[] getQueryDateTimeRange(TimeRangeParam timeRangeParam) throws ParseException {
        // A new instance is created per call because SimpleDateFormat keeps mutable parse state.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        //未传或未选择时间范围时，默认为近一天的。。。。
        LocalDateTime localDateTime = LocalDateTime.now();
        LocalDateTime oneDayAgoDateTime = localDateTime.minusDays(1);
        Date dateTimeStart = Date.from(oneDayAgoDateTime.atZone(ZoneId.systemDefault()).toInstant());
        Date dateTimeEnd = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());

        // Both bounds are replaced only when the parameter and its list are non-empty; the list
        // must then hold at least two yyyy-MM-dd HH:mm:ss strings, or get(1) or parse throws.
        if (!(timeRangeParam == null) && !timeRangeParam.getDateTimeRange().isEmpty()) {
            dateTimeStart = format.parse(timeRangeParam.getDateTimeRange().get(0));
            dateTimeEnd = format.parse(timeRangeParam.getDateTimeRange().get(1));
        }
        return new Date[]{dateTimeStart, dateTimeEnd};
    }
}
