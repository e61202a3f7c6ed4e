/*
 * Holds branch response values in a map keyed by any object, with typed getters that parse the
 * string form of the stored value.
 */
package kd.bos.kdtx.common.invoke;

import java.util.HashMap;
import java.util.Map;

public class CommonDtxResponse implements DtxResponse {

    private static final long serialVersionUID = -8976499848683396313L;

    private HashMap fieldMap = new HashMap();

    public void put(Object filed, Object value){
        fieldMap.put(filed, value);
    }

    public Object get(Object filed){
        return fieldMap.get(filed);
    }

    /**
     * A missing key yields the string "null" through String.valueOf, so getLong and getInt then
     * throw NumberFormatException; a stored Integer 7 reads back as "7" and as 7L.
     */
    public String getString(Object filed){
        return String.valueOf(get(filed));
    }

    public long getLong(Object filed){
        return Long.parseLong(getString(filed));
    }

    public int getInt(Object filed){
        return Integer.parseInt(getString(filed));
    }

    public void putAll(Map map) {
        this.fieldMap.putAll(map);
    }

    /**
     * Returns the backing map itself, so changes made through it affect this response.
     */
    public Map getAll() {
        return this.fieldMap;
    }

}
