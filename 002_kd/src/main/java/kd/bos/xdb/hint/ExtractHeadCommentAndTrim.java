/*
 * Separates the comments that lead a SQL statement from the statement itself, turns recognised
 * hint comments into flags on the collector's SQL feature, and rebuilds the statement with only
 * the comments that must stay. Construct it with a collector, call extract once per statement,
 * then read getSql and getShardingHintContext, which hold the results of the latest extract call.
 */
package kd.bos.xdb.hint;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.feature.SQLFeature;

public final class ExtractHeadCommentAndTrim {

    private static final String hint_no_sharding = "/*XDB:NO_SHARDING*/";
    private static final String hint_dialect = "/*dialect*/";
    private static final String hint_performance_metrics = "/*XDB:PERFORMANCE_METRICS*/";
    private static final String hint_action_metrics = "/*XDB:ACTION_METRICS*/";

    private SQLFeature feature;
    /**
     * Set only when a comment parses as a sharding hint; extract never clears it, so a call
     * without such a hint leaves the value from an earlier call.
     */
    private ShardingHintContext shardingHintContext;
    private String sql;

    public ExtractHeadCommentAndTrim(MetricsCollector mc) {
        this.feature = mc.sqlFeature();
    }

    // Splits the leading comments off the SQL, records the known hints and puts the other comments back in front.
    public void extract(String sql) {
        char[] chs = sql.toCharArray();
        StringBuilder all = new StringBuilder(sql.length());
        List<String> commentList = new ArrayList<>();
        boolean sqlBegined = false;
        boolean inDoubleQuote = false;
        boolean inComment = false;
        int n = chs.length;
        StringBuilder seg = new StringBuilder(128);

        // Until the first SQL character is seen, whitespace outside comments is dropped, comment
        // text is gathered in seg and moved to commentList on close, and other pending text goes
        // to all; after that every character is copied as is.
        for (int i = 0; i < n; i++) {
            char ch = chs[i];
            if (!sqlBegined) {
                switch (ch) {
                    case ' ':
                    case '\n':
                    case '\r':
                    case '\t':
                        if (sqlBegined || inComment) {
                            break;
                        } else {
                            continue;
                        }
                    case '"':
                        inDoubleQuote = !inDoubleQuote;
                        break;
                    case '*':
                        if (inComment) {
                            if (!inDoubleQuote && i + 1 < n && chs[i + 1] == '/') {
                                inComment = false;
                                seg.append('*').append('/');
                                commentList.add(seg.toString());
                                seg.setLength(0);
                                i++;
                                continue;
                            }
                        }
                        break;
                    case '/':
                        // Opening a comment first flushes pending non-comment text, such as a
                        // stray double quote, into all so it is not merged into the comment.
                        if (!inComment && !inDoubleQuote && i + 1 < n && chs[i + 1] == '*') {
                            inComment = true;
                            if (seg.length() > 0) {
                                all.append(seg);
                                seg.setLength(0);
                            }
                            seg.append('/').append('*');
                            i++;
                            continue;
                        }
                        break;
                    // Any other character outside a comment marks the start of the statement;
                    // inside a comment it is just comment text.
                    default:
                        if (!inComment) {
                            sqlBegined = true;
                        }
                }
                seg.append(ch);
            } else {
                seg.append(ch);
            }
        }

        // An unclosed comment never reaches commentList and stays in the output as ordinary text.
        if (seg.length() > 0) {
            all.append(seg);
        }

        this.sql = all.toString().trim();
        // Trailing semicolons are removed one at a time with trimming between, so "select 1 ; ;"
        // becomes "select 1".
        while (!this.sql.isEmpty() && this.sql.charAt(this.sql.length() - 1) == ';') {
            this.sql = this.sql.substring(0, this.sql.length() - 1).trim();
        }

        if (!commentList.isEmpty()) {
            List<String> keepComments = new ArrayList<>();
            for (String comment : commentList) {
                // Hints must match exactly, case included; the no-sharding and metrics hints are
                // dropped from the SQL while the dialect hint is kept.
                switch (comment) {
                    case hint_no_sharding: {
                        feature.setWithNoShardingHint(true);
                        break;
                    }
                    case hint_dialect: {
                        feature.setDialect(true);
                        keepComments.add(comment);
                        break;
                    }
                    case hint_performance_metrics: {
                        feature.setWithPerformanceMetricHint(true);
                        break;
                    }
                    case hint_action_metrics: {
                        feature.setWithActionMetricHint(true);
                        break;
                    }
                    default: {
                        // If several comments parse as sharding hints, the last one wins.
                        ShardingHintContext ctx = ShardingHintContext.fromShardingHintString(comment);
                        if (ctx != null) {
                            this.shardingHintContext = ctx;
                            feature.setWithShardingHint(true);
                        } else {
                            keepComments.add(comment);
                        }
                    }
                }
            }
            if (!keepComments.isEmpty()) {
                for (int i = keepComments.size() - 1; i >= 0; i--) {
                    this.sql = keepComments.get(i) + this.sql;
                }
            }
        }
    }

    public String getSql() {
        return sql;
    }

    public ShardingHintContext getShardingHintContext() {
        return shardingHintContext;
    }
}
