/*
 * Reports whether each row is the first or a repeated occurrence of its group-plus-distinct key.
 * It builds a text key from row1 and remembers the keys it has seen in a trie. The trie lives as
 * long as the instance, so every row of one counting pass must go through the same instance. The
 * returned ResultEnum tells the caller whether the key was already present.
 */
package kd.bos.algo.sql.tree.calc;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.RowFeature;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.util.ResultEnum;
import kd.bos.algo.util.trie.TrieTree;

/**
 * Count distinct计算法
 */
public class CountDistinctCalc extends Calc {

    private int[] groupFieldIndices;

    private int[] distinctFieldIndices;

    private TrieTree tree;

    /**
     * SimpleDateFormat is not thread-safe, so one instance must not be executed from several
     * threads at the same time.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The cap on stored keys, read from configuration when the calculator is built.
     */
    private int maxSize;

    public CountDistinctCalc(Expr expr, int[] groupFieldIndices, int[] distinctFieldIndices) {
        super(expr);
        this.maxSize = AlgoConfiguration.COUNTDISTINCT_TRIE_MAXSIZE.getInt();
        this.groupFieldIndices = groupFieldIndices;
        this.distinctFieldIndices = distinctFieldIndices;
        this.tree = new TrieTree();
    }

    @Override
    protected Object executeImpl(RowFeature row1, RowFeature row2) {
        StringBuilder builder = new StringBuilder();
        for (int index : groupFieldIndices) {
            // Each part is followed by a backquote, so group values 1 and 2 give "1`2`", which
            // differs from a single value 12 giving "12`".
            builder.append(row1.get(index)).append("`");
        }
        for (int index : distinctFieldIndices) {
            // Distinct values go through getKey first, so equal numbers or times written
            // differently produce the same text.
            builder.append(getKey(row1.get(index))).append("`");
        }
        String value = builder.toString();
        if (!tree.search(value)) {
            long size = tree.size();
            // Once the trie holds maxSize keys, new keys are no longer stored. A later repeat of
            // such a key is again reported as NOT_EXISTS.
            if (size < maxSize) {
                tree.insert(value);
            }
            return ResultEnum.NOT_EXISTS;
        }
        return ResultEnum.EXISTS;
    }

    private Object getKey(Object o) {
        if(o instanceof BigDecimal) {
            // stripTrailingZeros followed by toPlainString turns both 1.50 and 1.5 into "1.5", and
            // keeps 100 as "100" rather than "1E+2".
            return ((BigDecimal) o).stripTrailingZeros().toPlainString();
        }else if (o instanceof Date){
            // Dates are formatted to the second, so two values that differ only in milliseconds
            // share a key.
            return sdf.format((Date) o);
        }else if (o instanceof Timestamp){
            return sdf.format((Timestamp)o);
        }
        return o;
    }

    public long getTrieTreeSize() {
        return this.tree.size();
    }

    public int[] getDistinctFieldIndices() {
        return distinctFieldIndices;
    }
}
