/*
 * Holds the group-by specification shared by the builder and the data sets it creates: group field
 * names and aggregate expressions, each kept in call order, plus per-group sort directions and an
 * optional select list.
 */
package kd.bos.algo.dataset.groupby;

import java.util.ArrayList;

import kd.bos.algo.sql.tree.Expr;

public class GroupbyInfo {
    private boolean[] orderByDescs;
    private ArrayList<String> groups = new ArrayList<String>();
    private ArrayList<Expr> aggExprs = new ArrayList<Expr>();
    private String[] selectItems;
    
    public void addGroup(String field) {
        groups.add(field);
    }
    
    public void addAgg(Expr expr) {
        aggExprs.add(expr);
    }
    
    /**
     * Returns null, not an empty array, when no groups were added; callers test for null to detect
     * ungrouped aggregation. Each call builds a new array.
     */
    public String[] getGroups() {
        if (groups.isEmpty()) {
            return null;
        }
        return groups.toArray(new String[groups.size()]);
    }
    
    public Expr[] getAggExprs() {
        return aggExprs.toArray(new Expr[aggExprs.size()]);
    }

    public boolean[] getOrderByDescs() {
        return orderByDescs;
    }
    
    /**
     * A null direction array means ascending for every index; otherwise i must lie within the
     * array given to setOrderByDescs.
     */
    public boolean isOrderByDesc(int i) {
        return (orderByDescs == null ? false : orderByDescs[i]);
    }

    public void setOrderByDescs(boolean[] orderByDescs) {
        this.orderByDescs = orderByDescs;
    }
    
    public void addSelects(String[] fields) {
        selectItems = fields;
    }
    
    public String[] getSelects() {
        return selectItems;
    }
}
