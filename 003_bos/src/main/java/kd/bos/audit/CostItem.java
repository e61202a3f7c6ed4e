/*
 * Accumulates the call count, total time and longest single time for one named operation, and
 * compares them with a CostThreshold. Timings arrive through cost(), whose returned callback
 * measures elapsed milliseconds, or through costDirect() with ready totals. Both paths feed
 * checkCost. When detail logging is on, checkCost groups calls by stack-trace hash in countMap and
 * keeps each path's short and full stack text in the two out maps. getWarnning later reads these
 * maps to report the most frequent call paths. The maps are shared state guarded by a flag that
 * throws rather than waits when it is already held.
 */
package kd.bos.audit;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bundle.Resources;
import kd.bos.util.DisCardUtil;
import kd.bos.util.StringUtils;

public class CostItem implements Serializable {
    private static final long serialVersionUID = 7537492392512314687L;

	/**
	 * Matches the text form "name=times,costs,maxCost,warnImmediately,throwException". The first
	 * group is greedy, so a name containing '=' keeps everything up to the last '='.
	 */
	private static Pattern p = Pattern.compile("(.+)\\=(-?\\d+)\\,(-?\\d+)\\,(-?\\d+),(.+),(.+)");

    private String name;
    private int times = 0;
    private long costs = 0;
    private long maxCost = 0;
    /**
     * Read from system properties each time an item is built, and a non-numeric value makes the
     * constructor fail with NumberFormatException. outTimes is how many hits a call path needs
     * before its stack is kept, outTop is how many paths a warning lists, and simpleTop is how
     * many frames go into the short form.
     */
    private int outTimes = Integer.parseInt(System.getProperty("audit.out.times", "1"));
    private int outTop = Integer.parseInt(System.getProperty("audit.out.topsize", "10"));
    private int simpleTop = Integer.parseInt(System.getProperty("audit.out.simpletopsize", "5"));

    /**
     * Each map is keyed by the stack-trace hash string: the hit count per call path, the short
     * frames plus parameters, and the full stack text.
     */
    private TreeMap<String, Integer> countMap = new TreeMap<>();
    private TreeMap<String, String> outParamsMap = new TreeMap<>();
    private TreeMap<String, String> outStackMsgMap = new TreeMap<>();
    private CostThreshold ct;

    /**
     * Set while one of the maps is in use; requireLock throws instead of waiting when it is
     * already set.
     */
    private AtomicBoolean locking = new AtomicBoolean();

    private boolean warnedImmediately = false;
    
    private static final String BOS_APM = "bos-apm";
    
    private static final String AUDIT_IGNORE_METHODS = "audit.ignore.methods";

    public CostItem(String name, CostThreshold ct) {
        this.name = name;
        this.ct = ct;
    }

    /**
     * Example: "query=100,5000,800,true,false" gives limits of 100 calls, 5000 ms in total and 800
     * ms for one call, warning immediately and not throwing. Any boolean text other than "true"
     * (case ignored) reads as false, and a non-matching string throws IllegalArgumentException.
     */
    public static CostItem of(String s) {
        Matcher m = p.matcher(s);
        if (m.matches()) {
            String name = m.group(1);
            int times = Integer.parseInt(m.group(2).trim());
            long costs = Long.parseLong(m.group(3).trim());
            long maxCost = Long.parseLong(m.group(4).trim());
            boolean warnningImmediately = Boolean.parseBoolean(m.group(5).trim());
            boolean throwException = Boolean.parseBoolean(m.group(6).trim());
            return new CostItem(name, new CostThreshold(times, costs, maxCost, warnningImmediately, throwException));
        } else {
            throw new IllegalArgumentException(Resources.getString(BOS_APM, "CostItem_0", new Object[0]) + s);
        }
    }

    /**
     * Starts the clock now; each time the returned callback runs, it adds the elapsed milliseconds
     * as one call, so running it twice counts two calls.
     */
    Auditable cost(Object... params) {
        long ts = System.currentTimeMillis();
        return () -> cost(System.currentTimeMillis() - ts, params);
    }

    /**
     * Example: calls of 10, 40 and 20 ms leave times 3, costs 70 and maxCost 40. Passing true lets
     * throwTrace log this item's own cost before throwing.
     */
    private void cost(long ts, Object... params) {
        times++;
        costs += ts;
        if (maxCost < ts) {
            maxCost = ts;
        }
        checkCost(true, params);
    }

    /**
     * @param times    调用次数
     * @param costs    调用总耗时
     * @param maxCost  最大耗时
     * @param params   调用参数
     */
    void costDirect(int times, long costs, long maxCost, Object... params) {
        // Replaces the totals rather than adding to them, and passes false so that a throw does
        // not log this item's own cost.
        this.times = times;
        this.costs = costs;
        this.maxCost = maxCost;
        checkCost(false, params);
    }

    private void checkCost(boolean logCostSelf, Object... params) {
        // Stack capture and map updates run only with detail logging on; the threshold check below
        // runs regardless.
        if (Audit.isLogDetail()) {
            requireLock();
            try {
                StackTraceElement[] stes = Thread.currentThread().getStackTrace();
                // 如果栈中包含忽略的方法跳过记录
                if(isContainIgnoreMethod(stes)) {return;}
                
                // Calls that arrive through the same frames produce equal hashes and so share one
                // counter.
                String hash = String.valueOf(Arrays.hashCode(stes));

                Integer count = countMap.get(hash);
                count = count == null ? 1 : count + 1;
                countMap.put(hash, count);

                // With the default outTimes of 1, every path is stored from its first hit. A
                // path's entries are overwritten on each later hit, so they hold its latest
                // parameters.
                if (count >= outTimes) {
                    int len = stes.length;
                    int simpleCount = 0;
                    StringBuilder stackMsg = new StringBuilder();
                    StringBuilder param = new StringBuilder();
                    // The five innermost frames are skipped. A frame such as "a.B.m(B.java:42)"
                    // becomes "a.B.m:42"; the first simpleTop frames go into the short form and
                    // all of them go into the full stack.
                    for (int startIndex = 5; startIndex < len; startIndex++) {
                        String stack = stes[startIndex].toString();
                        int p = stack.lastIndexOf('(');
                        if (p != -1) {
                            stack = stack.substring(0, p) + ':' + stes[startIndex].getLineNumber();
                        }
                        if (simpleCount < simpleTop) {
                            param.append('\t').append(stack).append('\n');
                            simpleCount++;
                        }
                        stackMsg.append('\t').append(stack).append('\n');
                    }
                    // 将换行符和回车符转换成空格
                    // 为了每条记录占一行
                    param.append("\n\t").append(parameter2String(params).replace('\n', ' ').replace('\r', ' '));
                    outParamsMap.put(hash, param.toString());
                    outStackMsgMap.put(hash, stackMsg.toString());
                }
            } catch (Exception e) {
                // Failures while recording are dropped, and finally releases the lock, including
                // on the early return above.
                DisCardUtil.discard();
            } finally {
                releaseLock();
            }
        }
        // An item set to warn immediately reports its first breach at once, and throws if so set.
        if (ct.isWarnningImmediately() && !warnedImmediately) {
            List<String> warnnings = fireWarnning();
            if (!warnnings.isEmpty()) {
                warnedImmediately = true;
                throwTrace(AuditDesc.getCostItemNameDesc(name) + "," + String.join(",", warnnings), logCostSelf);
            }
        }
    }
    
    private boolean isContainIgnoreMethod(StackTraceElement[] stes) {
		// Read on every check, so a change to the property takes effect at once. Entries are
		// comma-separated "Class.method" names, trimmed and compared exactly with every frame.
		String auditIgnoreMethods = System.getProperty(AUDIT_IGNORE_METHODS);
		if(StringUtils.isNotEmpty(auditIgnoreMethods)) {
			String[] ignoreMethodArr = auditIgnoreMethods.split(",");
			for (String ignoreMethod : ignoreMethodArr) {
				String tempStr = ignoreMethod.trim();
				for (StackTraceElement ste : stes) {
					if(tempStr.equals(ste.getClassName()+"."+ste.getMethodName()))return true;
				}
			}
		}
		return false;
	}

    private void throwTrace(String msg, boolean logCostSelf) {
        // The report is made whether or not an exception follows.
        boolean costItemReported = AuditLogger.report(this, msg);
        if (ct.isThrowException()) {
            // Only the timed path logs its own cost here, and only when the report above did not
            // already include this item.
            if (!costItemReported && logCostSelf && Audit.isLogCost()) {
                Audit.logCost(this);
            }
            try {
                // The trace id goes into the message before Audit.reset runs in finally, and the
                // reset happens before the exception leaves.
                throw new OverCostException("[traceId=" + Audit.get().getTraceId() + "]" + msg);
            } finally {
                Audit.reset();
            }
        }
    }

    public String getName() {
        return name;
    }
    
    public int getTimes() {
        return times;
    }

    public long getCosts() {
        return costs;
    }

    public long getMaxCost() {
        return maxCost;
    }

    public CostThreshold getCostThreshold() {
        return ct;
    }

    @Override
    public String toString() {
        return "{name: " + name + ", times: " + times + ", costs: " + costs + ", maxCost: " + maxCost + "}";
    }

    public String toSimpleString() {
        // Right-aligns the name in 25 columns; a longer name gets no padding because the loop
        // count is negative.
        final int N = 25;
        StringBuilder sb = new StringBuilder(N);
        int n = N - name.length();
        for (int i = 0; i < n; i++) {
            sb.append(' ');
        }
        sb.append(name);
        sb.append(" times=").append(times).append(", costs=").append(costs)
                .append(", maxCost=").append(maxCost)
                .append(", params=").append(getDetail());
        return sb.toString();
    }

    /**
     * Lists the stored short entries in key order as "[a, b]" and cuts the result to 80 characters
     * plus "..." when it is longer than 83, so 100 characters become 83. Because it takes the
     * lock, it throws while a record is in progress.
     */
    public String getDetail() {
        if (outParamsMap.isEmpty()) {
            return "";
        }
        final int LEN = 80;
        requireLock();
        List<String> paramList = new ArrayList<>(outParamsMap.size());
        for (Map.Entry<String, String> entry : outParamsMap.entrySet()) {
            paramList.add(entry.getValue());
        }
        String ps = paramList.toString();
        releaseLock();

        if (ps.length() > LEN + 3) {
            ps = ps.substring(0, LEN) + "...";
        }
        return ps;
    }

    /**
     * Joins parameters with commas and spreads arrays one level. A null element prints "null", a
     * null varargs array yields "", and text beyond Audit.getLogMaxSize is cut with "..."
     * appended.
     */
    String parameter2String(Object... params) {
        if (params != null) {
            StringBuilder sb = new StringBuilder(64);
            int n = params.length;
            for (int j = 0; j < n; j++) {
                Object p = params[j];
                if (j > 0) {
                    sb.append(',');
                }
                if (p != null && p.getClass().isArray()) {
                    paramAppend(p, sb);
                } else {
                    sb.append(p);
                }
            }
            if (sb.length() > Audit.getLogMaxSize()) {
                sb.setLength(Audit.getLogMaxSize());
                sb.append("...");
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    private void paramAppend(Object p, StringBuilder sb) {
        int m = Array.getLength(p);
        for (int k = 0; k < m; k++) {
            if (k > 0) {
                sb.append(',');
            }
            Object q = Array.get(p, k);
            if (q != null && q.getClass().isArray()) {
                // A nested array goes through a one-element list's toString, so it appears in
                // brackets.
                sb.append(Collections.singletonList(q));
            } else {
                sb.append(q);
            }
        }
    }

    /**
     * Returns empty when no threshold is breached, and also when one is breached but no call path
     * was stored.
     */
    Optional<WarnningInfo> getWarnning() {
        List<String> warnnings = fireWarnning();
        if (!warnnings.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(AuditDesc.getCostItemNameDesc(this.name)).append(',');;
            for (String s : warnnings) {
                sb.append(s).append(',');
            }
            WarnningInfo warnningInfo = new WarnningInfo(sb.toString());
            if (!countMap.isEmpty()) {
                sb.append(Resources.getString(BOS_APM, "CostItem_2", new Object[0]));
                sb.append(Resources.getString(BOS_APM, "CostItem_10", new Object[0])
                		.replace("{{outTimes}}", String.valueOf(outTimes))
                		.replace("{{outTop}}", String.valueOf(outTop)));
                // Replaces the plain info with one that also lists the top call paths. This
                // removes the listed keys from countMap, so a second call reports only the
                // remaining paths.
                warnningInfo = getWarnnigInfo(sb);
            }
            if (outParamsMap.isEmpty()) {
                return Optional.empty();
            } else {
                return Optional.of(warnningInfo);
            }
        } else {
            return Optional.empty();
        }
    }

	private WarnningInfo getWarnnigInfo(StringBuilder sb) {
		WarnningInfo warnInfo = new WarnningInfo("");
		if (!countMap.isEmpty()) {
			// Picks up to outTop paths by repeatedly taking the highest count; ties go to the
			// first key in sort order because the comparison is strict. Example: counts a=3, b=7,
			// c=1 with outTop 2 list b, then a.
			int top = (countMap.size() > outTop ? outTop : countMap.size());
			for (int i = 0; i < top; i++) {
			    int maxCount = 0;
			    String maxKey = null;
			    for (Map.Entry<String, Integer> p : countMap.entrySet()) {
			        int count = p.getValue();
			        if (count > maxCount) {
			            maxCount = count;
			            maxKey = p.getKey();
			        }
			    }
			    // A path below outTimes is not listed but is still removed, so it still uses up
			    // one of the top slots.
			    if (maxCount >= outTimes) {
			        sb.append("\n\t");
			        StringBuilder tempSb = new StringBuilder();
			        tempSb.append(Resources.getString(BOS_APM, "CostItem_3", new Object[0])).append(maxCount).append(Resources.getString(BOS_APM, "CostItem_4", new Object[0]));
			        String param = outParamsMap.get(maxKey);
			        if (param != null) {
			            tempSb.append(param);
			        }
			        // 主日志打印精简日志
			        sb.append(tempSb);
			        // 附加完整堆栈信息
			        String stackMsg = outStackMsgMap.get(maxKey);
			        if (stackMsg != null) {
			            // The detailed copy gets a leading newline and the full stack, while the
			            // main message keeps only the short form.
			            tempSb.insert(0, "\n");
			            tempSb.append("\n").append(stackMsg);
			            warnInfo.addTopStackMsg(tempSb.toString());
			        }
			    }
			    countMap.remove(maxKey);
			}
		}
		warnInfo.setMsg(sb.toString());
		return warnInfo;
	}

    /**
     * 检测是否达到warnning threshold
     *
     * @return 触发的阈值描述列表，未触发时为空列表
     */
    private List<String> fireWarnning() {
        // Each enabled limit that is strictly exceeded adds one entry. For example, 12 calls
        // against a limit of 10 adds an entry ending "12>10)", while exactly 10 adds nothing.
        List<String> ret = new ArrayList<>(3);
        if (ct.withTimes() && times > ct.getTimes()) {
            ret.add(Resources.getString(BOS_APM, "CostItem_5", new Object[0]) + times + ">" + ct.getTimes() + ")");
        }
        if (ct.withCosts() && costs > ct.getCosts()) {
            ret.add(Resources.getString(BOS_APM, "CostItem_6", new Object[0]) + costs + ">" + ct.getCosts() + "ms)");
        }
        if (ct.withMaxCost() && maxCost > ct.getMaxCost()) {
            ret.add(Resources.getString(BOS_APM, "CostItem_7", new Object[0]) + maxCost + ">" + ct.getMaxCost() + "ms)");
        }
        return ret;
    }

    /**
     * Gives zeroed counters and empty maps, with the same name and the same threshold object.
     */
    CostItem copy() {
        return new CostItem(this.name, this.ct);
    }

    boolean hasCost() {
        return times > 0 || costs > 0 || maxCost > 0;
    }

    /**
     * Runs under the lock so the maps cannot change mid-write; readObject must read the values in
     * exactly this order.
     */
    private void writeObject(ObjectOutputStream os) throws IOException {
        requireLock();
        try {
            os.defaultWriteObject();
            os.writeUTF(name);
            os.writeInt(times);
            os.writeLong(costs);
            os.writeLong(maxCost);
            os.writeObject(countMap);
            os.writeObject(outParamsMap);
            os.writeObject(outStackMsgMap);
            os.writeObject(ct);
        } finally {
            releaseLock();
        }
    }

    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
        is.defaultReadObject();
        this.name = is.readUTF();
        this.times = is.readInt();
        this.costs = is.readLong();
        this.maxCost = is.readLong();
        this.countMap = (TreeMap<String, Integer>) is.readObject();
        this.outParamsMap = (TreeMap<String, String>) is.readObject();
        this.outStackMsgMap = (TreeMap<String, String>) is.readObject();
        this.ct = (CostThreshold) is.readObject();
        // The restored item gets a new, unset lock flag.
        this.locking = new AtomicBoolean();
    }
    
    /**
     * Not reentrant: a nested or concurrent call while the flag is set logs a message with the
     * thread name and throws RuntimeException.
     */
    private void requireLock() {
        if (locking.get())  {
            String message = Audit.getAudit_log_key() +
            		Resources.getString(BOS_APM, "CostItem_8", new Object[0]) +
                    Thread.currentThread().getName()
                    + Resources.getString(BOS_APM, "CostItem_9", new Object[0]);
            //输出日志
            AuditLogger.log(message);
            //锁已被占用时抛异常
            throw new RuntimeException(message);
        }
        locking.set(true);
    }

    private void releaseLock() {
        locking.set(false);
    }
}
