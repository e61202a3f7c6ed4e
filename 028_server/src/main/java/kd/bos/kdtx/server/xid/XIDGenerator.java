/*
 * Eager singleton whose generate returns the decimal text of ID.genLongId(), so a long 123 gives
 * "123".
 */
package kd.bos.kdtx.server.xid;

import kd.bos.id.ID;

/**
 * Global transaction ids: the text of a distributed long id.
 */
public class XIDGenerator {

    private static final XIDGenerator INSTANCE = new XIDGenerator();

    public static XIDGenerator getXIDGenerator() {
        return INSTANCE;
    }

    public String generate() {
        return String.valueOf(ID.genLongId());
    }
}
