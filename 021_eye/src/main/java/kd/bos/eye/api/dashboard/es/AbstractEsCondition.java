/*
 * Holds what every dashboard query on Elasticsearch needs. The search code takes the index prefix
 * and the start and end to name the daily indexes, filters on the time range, and uses the page
 * size and extra fields when building requests.
 */
package kd.bos.eye.api.dashboard.es;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Common part of a dashboard query on Elasticsearch: the daily index prefix, the time range, the
 * page size and the fields returned.
 */
public abstract class AbstractEsCondition {

    /** Format of the start and end times sent by the console, in UTC. */
    public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Prefix of the daily index names; the search turns it, with start and end, into the list of
     * indexes to query.
     */
    private String indexPre;
    /**
     * Both bounds are required: the time filter calls getTime on them with no null check.
     */
    private Date start;
    private Date end;
    /**
     * Default hit limit of 10000; searches return no more hits than this.
     */
    private int pageSize = 10000;
    /**
     * Null means no extra fields beyond the fixed ones the metrics query always fetches.
     */
    private String[] includeFieldsResult;

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe. The 'Z'
     * is a quoted literal, not a zone, so the zone must be set to GMT+0 or the text would be read
     * as local time. Text not matching the pattern, such as one without milliseconds, throws
     * ParseException.
     */
    public Date stringToDate(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return format.parse(date);
    }

    public String getIndexPre() {
        return indexPre;
    }

    public void setIndexPre(String indexPre) {
        this.indexPre = indexPre;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String[] getIncludeFieldsResult() {
        return includeFieldsResult;
    }

    public void setIncludeFieldsResult(String[] includeFieldsResult) {
        this.includeFieldsResult = includeFieldsResult;
    }
}
