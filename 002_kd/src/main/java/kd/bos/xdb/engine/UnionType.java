/*
 * Union operators for combining select results, each carrying its SQL keyword.
 */
package kd.bos.xdb.engine;

public enum UnionType {
    unoin("UNION"),
    unoin_all("UNION ALL");
    
    private String key;
    
    UnionType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
   
}
