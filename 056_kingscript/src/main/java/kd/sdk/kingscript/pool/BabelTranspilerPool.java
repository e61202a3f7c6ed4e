/*
 * Lends out transpilers that return to the pool when closed. acquire takes a free transpiler or
 * builds one from the prototype, then wraps it so that close calls release instead of closing the
 * transpiler. freeList, all and destroyed share the freeList lock. destroy closes every transpiler
 * ever created, and transpilers released after that are closed instead of being kept.
 */
package kd.sdk.kingscript.pool;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.sdk.kingscript.transpiler.BabelTranspiler;
import kd.sdk.kingscript.transpiler.TransResult;

/**
 * 转译器池: acquire 取出一个转译器(不够时按原型新建), 关闭它即归还。
 */
final class BabelTranspilerPool {

    private final BabelTranspiler proto;
    private final LinkedList<BabelTranspiler> freeList = new LinkedList<>();
    /**
     * Every transpiler created, whether idle or lent out, so that destroy can close them all.
     */
    private final List<BabelTranspiler> all = new ArrayList<>();
    private boolean destroyed;

    BabelTranspilerPool(BabelTranspiler proto) {
        this.proto = proto;
        freeList.add(proto);
        all.add(proto);
    }

    BabelTranspiler acquire() {
        BabelTranspiler transpiler;
        synchronized (freeList) {
            // The lock covers only the poll, so a new transpiler is built outside it, and
            // concurrent callers may each build one.
            transpiler = freeList.pollFirst();
        }
        if (transpiler == null) {
            // The pool has no upper bound: it grows by one each time acquire finds the free list
            // empty.
            transpiler = BabelTranspiler.create(proto);
            synchronized (freeList) {
                all.add(transpiler);
            }
        }
        return new PooledTranspiler(transpiler);
    }

    private void release(BabelTranspiler transpiler) {
        synchronized (freeList) {
            // After destroy, a returned transpiler is closed at once instead of being reused.
            if (destroyed) {
                transpiler.close();
            } else {
                // addFirst together with pollFirst reuses transpilers last-in first-out, so the
                // most recently returned one is lent next.
                freeList.addFirst(transpiler);
            }
        }
    }

    void destroy() {
        synchronized (freeList) {
            destroyed = true;
            for (BabelTranspiler transpiler : all) {
                transpiler.close();
            }
            all.clear();
            freeList.clear();
        }
    }

    /**
     * Handed out by acquire; close returns the transpiler once.
     */
    private final class PooledTranspiler implements BabelTranspiler {
        /**
         * Set to null on the first close, so a second close does nothing instead of returning the
         * same transpiler twice.
         */
        private BabelTranspiler transpiler;

        PooledTranspiler(BabelTranspiler transpiler) {
            this.transpiler = transpiler;
        }

        @Override
        public TransResult trans(String ts, boolean debugMode) {
            return transpiler.trans(ts, debugMode);
        }

        @Override
        public void close() {
            if (transpiler != null) {
                release(transpiler);
                transpiler = null;
            }
        }
    }
}
