/*
 * A value object pairing SQL text with a trimmed call stack, used as the deduplication key for
 * stored alarms.
 */
package kd.bos.xdb.xpm.exporter.alarm.stack;

import java.util.Objects;

public class MetricStack {
    private String sql;
    private String mainStack;

    private static final String  beginStr = "at kd.bos.db.";
    private static final String endStr = "at sun.reflect.";
    public MetricStack(String sql, String mainStack) {
        this.sql = sql;
        this.mainStack = mainStack;
    }

    /**
     * When isMainStack is false the stack is cut down before it is stored; when true it is kept
     * exactly as given.
     */
    public MetricStack(String sql,String stack,boolean isMainStack) {
        this.sql = sql;
        if(isMainStack){
            this.mainStack = stack;
        }else {
            init(stack);
        }
    }

    /**
     * Keeps the text from the first "at kd.bos.db." up to, but not including, the first "at
     * sun.reflect.", and a missing marker falls back to the start or the end. For example, "Q\nat
     * kd.bos.db.A\nat sun.reflect.B" gives "at kd.bos.db.A\n". If the end marker comes before the
     * begin marker, substring throws StringIndexOutOfBoundsException.
     */
    private  void  init(String stack){
        int beginIndex = stack.indexOf(beginStr);
        int endIndex = stack.indexOf(endStr);
        beginIndex = beginIndex != -1 ? beginIndex : 0;
        endIndex = endIndex != -1 ? endIndex : stack.length();
        this.mainStack = stack.substring(beginIndex, endIndex);
    }


    public String getSql() {
        return sql;
    }




    public String getMainStack() {
        return mainStack;
    }


    /**
     * Equality on both fields drives the cache lookups, so any textual difference in the trimmed
     * stack counts as a distinct entry.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MetricStack that = (MetricStack) o;
        return Objects.equals(sql, that.sql) && Objects.equals(mainStack, that.mainStack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sql, mainStack);
    }
}
