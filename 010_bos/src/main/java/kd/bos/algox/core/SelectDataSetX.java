/*
 * Builds the output row layout for a select over a source data set and accepts only plain column
 * references. createRowMeta parses each requested field against the source layout and resolves it
 * into an alias. It produces a visible layout named by the aliases and a reference layout named by
 * the source columns those aliases read. The reference layout is stored as a side effect, so
 * getRefRowMeta runs createRowMeta itself when that layout has not yet been built.
 */
package kd.bos.algox.core;

import java.util.HashSet;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.sql.resolve.ColumnAliasTransformer;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.bind.ColumnRef;
import kd.bos.algox.DataSetX;

public class SelectDataSetX extends AbstractDataSetX {
    private String[] fields;
    private RowMeta refRowMeta;
    
    public SelectDataSetX(JobContext context, DataSetX source, String[] fields) {
        super(context, source);
        this.fields = fields;
    }
    
    public String[] getFields() {
        return fields;
    }
    
    @Override
    protected RowMeta createRowMeta() {
        RowMeta rowMeta = ((AbstractDataSetX)getSource()).getRowMeta();

        ExprParser parser = new ExprParser(rowMeta);
        Expr[] exprs = new Expr[fields.length];
        for (int i = 0; i < fields.length; i++) {
            exprs[i] = parser.parse(fields[i]);
        }
        
        Field[] targetFields = new Field[fields.length];
        Field[] newFields = new Field[fields.length];
        Alias[] newExprs = new Alias[fields.length];
        
        boolean hasExpr = false;
        for (int i = 0; i < fields.length; i++) {
            Expr expr = exprs[i];
            // Resolving turns each parsed expression into an Alias whose child is what the output
            // column is taken from.
            newExprs[i] = (Alias)expr.resolve(ColumnAliasTransformer.instance);
            String newFieldName = null;
            Expr child = newExprs[i].getChild();
            // Only a bare column reference yields a source name; anything else flags the select,
            // and the check waits until every field has been parsed.
            if (child instanceof ColumnRef) {
                newFieldName = ((ColumnRef)child).getName();
            } else {
                hasExpr = true;
            }
            DataType dataType = expr.getDataType();
            // Both fields share the parsed type, so an alias x over column a gives target field x
            // and reference field a.
            targetFields[i] = new Field(newExprs[i].getAlias(), dataType);
            newFields[i] = new Field(newFieldName, dataType);
        }
        
        if (hasExpr) {
            throw new AlgoException("Algox don't support expression in select(), only field reference supported.");
        }
        
        // HashSet.add returns false on a repeat, so the second of two fields with the same alias
        // throws.
        checkDuplicateName(targetFields);
        
        // This is assigned only after both checks pass, so a failing call leaves refRowMeta null
        // and the next getRefRowMeta repeats the checks.
        this.refRowMeta = new RowMeta(newFields);
        
        return new RowMeta(targetFields);
    }
    
    private void checkDuplicateName(Field[] targetFields) {
        HashSet<String> set = new HashSet<>();
        for (int i = 0; i < targetFields.length; i++) {
            if (!set.add(targetFields[i].getAlias()))
                throw new AlgoException("Duplicated field alias: " + targetFields[i].getAlias());
        }
    }
    
    public RowMeta getRefRowMeta() {
        if (refRowMeta == null) {
            createRowMeta(); 
        }
        return refRowMeta;
    }

}
