/*
 * Describes a global sort over a source data set: each spec is split into a field and a direction,
 * and the row layout passes through from the source unchanged.
 */
package kd.bos.algox.core;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;

public class SortGlobalDataSetX extends AbstractDataSetX {
    private String[] fields;
    private boolean[] desces;

    public SortGlobalDataSetX(JobContext context, DataSetX source, String[] exprs) {
        super(context, source);
        if (exprs == null) {
            throw new AlgoException("sort exprs can't be null.");
        }
        parse(exprs);
    }
    
    private void parse(String[] exprs) {
        fields = new String[exprs.length];
        desces = new boolean[exprs.length];
        
        for (int i = 0; i < exprs.length; i++) {
            // A spec is split on single spaces, and a missing second token sorts ascending. Only a
            // second token equal to asc, in any case, also sorts ascending. For example, "amount
            // desc" gives field amount with desces true, and so does any other second token.
            String[] parts = exprs[i].split(" ");
            fields[i] = parts[0];
            boolean asc = true;
            if (parts.length > 1) {
                asc = "asc".equalsIgnoreCase(parts[1]);
            }
            desces[i] = !asc;
        }
        
    }

    @Override
    protected RowMeta createRowMeta() {
        return ((AbstractDataSetX)getSource()).getRowMeta();
    }

    public String[] getFields() {
        return fields;
    }

    public boolean[] getDesces() {
        return desces;
    }
}
