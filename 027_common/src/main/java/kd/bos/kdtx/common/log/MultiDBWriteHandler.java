/*
 * Runs a database write callback inside a TX.requiresNew() handle, closing the handle on return or
 * exception, and returns the callback's result.
 */
package kd.bos.kdtx.common.log;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class MultiDBWriteHandler {

    public static Object execute(TxHandler txHandler) {
        try (TXHandle tx = TX.requiresNew()) {
            return txHandler.updateDb();
        }
    }

    public interface TxHandler {
        public Object updateDb();
    }
}
