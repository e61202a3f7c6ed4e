/*
 * Times a block from construction until close, for use with try-with-resources. close stores the
 * elapsed milliseconds, then optionally logs the cost or checks it against the warning threshold.
 * It passes the cost to Stat when an account id was captured.
 */
package kd.sdk.kingscript.performance;

import kd.sdk.kingscript.config.AccountProvider;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.stat.Stat;

import org.slf4j.Logger;

public class Cost implements AutoCloseable {

    private final static Logger logger = Logs.getLogger();
    private long cost;
    /**
     * The start time is taken when the object is created, so a Cost built well before use also
     * counts that gap.
     */
    private long beginTS = System.currentTimeMillis();
    private final String type;
    private final String name;
    private final String accountId;
    private transient boolean checkWarn;
    private transient boolean logOnClose;

    public Cost(String type, String name) {
        this.type = type;
        this.name = name;
        // The account is captured at creation, not at close.
        this.accountId = AccountProvider.get().getAccountId();
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getAccountId() {
        return accountId;
    }

    public String toString() {
        return "Cost{" +
                "type='" + type + '\'' +
                ", cost=" + cost +
                ", name='" + name + '\'' +
                ", accountId=" + accountId +
                '}';
    }

    public Cost logOnClose() {
        this.logOnClose = true;
        return this;
    }

    public Cost warnOnClose() {
        this.checkWarn = true;
        return this;
    }

    public void close() {
        cost = System.currentTimeMillis() - beginTS;

        if (logOnClose) {
            logger.info(toString());
        }
        if (checkWarn) {
            Stat.warnCost(this);
        }

        // Costs without an account are never aggregated, though logging and the warning check
        // still apply to them.
        if (accountId != null) {
            Stat.stat(this);
        }
    }

    public long getCost() {
        return cost;
    }
}
