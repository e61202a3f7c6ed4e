/*
 * Describes a join between two data sets: the constructor fixes both sides and the join type, on
 * adds key pairs, and select or withFunc shape the output. The stored key pairs, selected fields
 * and function are read back through the getters when the join is executed. createRowMeta derives
 * the output layout: a join function's result meta wins, else the selected fields in call order,
 * else every left field followed by every right field. Field names resolve to column indexes at
 * selection time, so select fails fast on unknown names.
 */
package kd.bos.algox;

import java.util.ArrayList;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.core.AbstractDataSetX;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.core.JoinSelectedField;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 用于对左右两个DataSet进行join链接的处理类，可以对结果进行过滤查询处理
 */
@SdkPublic
public class JoinDataSetX extends AbstractDataSetX {

    private JoinType joinType;
    /**
     * Key pairs in call order; each on call appends one pair, so repeated calls build a
     * multi-column join key.
     */
    private ArrayList<Tuple2<String, String>> onList = new ArrayList<>();
    private AbstractDataSetX leftDataSet, rightDataSet;
    private ArrayList<JoinSelectedField> selectFields = new ArrayList<>();
    private JoinFunction func;

    @SdkInternal
    public JoinDataSetX(JobContext context, DataSetX source1, DataSetX source2, JoinType joinType) {
        super(context, source1, source2);
        // Both sides must be AbstractDataSetX, since their row metas are consulted while
        // selecting; any other DataSetX fails here with ClassCastException.
        this.leftDataSet = (AbstractDataSetX) source1;
        this.rightDataSet = (AbstractDataSetX) source2;
        this.joinType = joinType;
    }

    /**
     * 进行join链接字段设置
     * @param leftField     左部字段
     * @param rightField    右部字段
     * @return
     */
    public JoinDataSetX on(String leftField, String rightField) {
        this.onList.add(new Tuple2<>(leftField, rightField));
        return this;
    }

    /**
     * 进行结果字段搜索
     * @param leftFields    左部匹配字段
     * @param rightFields   右部匹配字段
     * @return
     */
    public JoinDataSetX select(String[] leftFields, String[] rightFields) {
        if (leftFields != null) {

            for (String expr : leftFields) {
                String name, alias = null;
                // The left. prefix is optional here because the array already says which side the
                // field belongs to; e.g. "left.amt total" becomes name amt with alias total.
                if (expr.startsWith("left.")) {
                    name = expr.substring(5);
                } else {
                    name = expr;
                }
                String[] parts = name.split(" ");
                // Only "name" or "name alias" is accepted in this form; an AS keyword gives three
                // parts and is rejected.
                if (parts.length > 2) {
                    throw new AlgoException("Illegal field: " + expr);
                }
                if (parts.length == 2) {
                    name = parts[0];
                    alias = parts[1];
                }

                addField(true, name, alias, expr);
            }
        }

        if (rightFields != null) {

            for (String expr : rightFields) {
                String name, alias = null;
                if (expr.startsWith("right.")) {
                    name = expr.substring(6);
                } else {
                    name = expr;
                }
                String[] parts = name.split(" ");
                if (parts.length > 2) {
                    throw new AlgoException("Illegal field: " + expr);
                }
                if (parts.length == 2) {
                    name = parts[0];
                    alias = parts[1];
                }
                // Right fields are resolved inline against the right row meta, the same check
                // addField performs for the left side.
                int index = rightDataSet.getRowMeta().getFieldIndex(name, false);
                if (index < 0) {
                    throw new AlgoException("Field " + expr + " not found.");
                }
                selectFields.add(new JoinSelectedField(false, name, index, alias));
            }
        }
        return this;
    }

    private void addField(boolean left, String name, String alias, String expr) {
        AbstractDataSetX x = left ? leftDataSet : rightDataSet;
        int index = x.getRowMeta().getFieldIndex(name, false);
        if (index < 0) {
            throw new AlgoException("Field " + expr + " not found.");
        }
        selectFields.add(new JoinSelectedField(left, name, index, alias));
    }

    @Override
    public JoinDataSetX select(String... fields) {
        // Each expression may be "name", "name alias" or "name AS alias", with AS matched
        // case-insensitively. Splitting is on single spaces, so doubled spaces produce empty
        // parts; e.g. "left.a  b" splits into three parts whose middle part is not AS and is
        // rejected.
        for (String expr : fields) {
            String name, alias = null;
            String[] parts = expr.split(" ");
            if (parts.length > 3) {
                throw new AlgoException("Illegal field: " + expr);
            }

            if (parts.length == 2) {
                name = parts[0];
                alias = parts[1];
            } else if (parts.length == 3) {
                if (!"AS".equalsIgnoreCase(parts[1])) {
                    throw new AlgoException("Illegal field: " + expr);
                }
                name = parts[0];
                alias = parts[2];
            } else {
                name = expr;
                alias = null;
            }

            if (name.startsWith("left.")) {
                addField(true, name.substring(5), alias, name);
            } else if (name.startsWith("right.")) {
                addField(false, name.substring(6), alias, name);
            } else {
                // Without a prefix the left side is searched first, so a name present on both
                // sides binds to the left column; e.g. id on both sides resolves to the left id.
                int index = leftDataSet.getRowMeta().getFieldIndex(name, false);
                if (index < 0) {
                    index = rightDataSet.getRowMeta().getFieldIndex(name, false);
                    if (index < 0) {
                        throw new AlgoException("Field " + name + " not found.");
                    }
                    selectFields.add(new JoinSelectedField(false, name, index, alias));
                } else {
                    selectFields.add(new JoinSelectedField(true, name, index, alias));
                }
            }
        }

        return this;
    }

    /**
     * 设置join时对左右两行数据进行处理的自定义函数
     * @param func  自定义的join处理函数
     * @return
     */
    public JoinDataSetX withFunc(JoinFunction func) {
        this.func = func;
        // The left meta is set twice, since setLeftSourceRowMeta also stores it as the source row
        // meta; the function thus sees both input layouts before it reports its result meta.
        func.setSourceRowMeta(leftDataSet.getRowMeta());
        func.setLeftSourceRowMeta(leftDataSet.getRowMeta());
        func.setRightSourceRowMeta(rightDataSet.getRowMeta());
        return this;
    }

    @SdkInternal
    @Override
    protected RowMeta createRowMeta() {
        // A join function overrides any selected fields: its own result meta is used even if
        // select was also called.
        if (func != null) {
            return func.getResultRowMeta();
        }
        if (selectFields.isEmpty()) {
            return createFullRowMeta();
        }
        ArrayList<Field> fields = new ArrayList<>();
        for (JoinSelectedField sf : selectFields) {
            if (sf.left) {
                Field f = leftDataSet.getRowMeta().getField(sf.fieldIndex);
                // The output column takes the alias as its name and keeps the source column's data
                // type.
                fields.add(new Field(sf.alias, f.getDataType()));
            } else {
                Field f = rightDataSet.getRowMeta().getField(sf.fieldIndex);
                fields.add(new Field(sf.alias, f.getDataType()));
            }
        }

        return new RowMeta(fields.toArray(new Field[fields.size()]));
    }

    private RowMeta createFullRowMeta() {
        ArrayList<Field> fields = new ArrayList<>();
        // Fields are added unchanged, so a name present on both sides appears twice in the full
        // layout.
        for (Field field : leftDataSet.getRowMeta().getFields()) {
            fields.add(field);
        }
        for (Field field : rightDataSet.getRowMeta().getFields()) {
            fields.add(field);
        }
        return new RowMeta(fields.toArray(new Field[fields.size()]));
    }

    @SdkInternal
    public JoinType getJoinType() {
        return this.joinType;
    }

    @SdkInternal
    public ArrayList<Tuple2<String, String>> getOnList() {
        return this.onList;
    }

    @SdkInternal
    public ArrayList<JoinSelectedField> getSelectFields() {
        return this.selectFields;
    }

    @SdkInternal
    public JoinFunction getFunc() {
        return this.func;
    }
}
