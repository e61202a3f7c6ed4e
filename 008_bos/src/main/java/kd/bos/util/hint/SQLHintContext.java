/*
 * Keeps a per-thread stack of SQL hint contexts. Creating a context makes it the thread's current
 * one and remembers the previous current context as its parent. close() restores that parent, or
 * clears the slot at the root. Contexts must therefore be closed in reverse order of creation, as
 * try-with-resources does, or the chain left on the thread no longer matches the open scopes.
 */
package kd.bos.util.hint;

import kd.bos.util.ThreadLocals;

/**
 * SQL注释上下文，通过静态工厂方法创建上下文，最终通过SQLHintUtils产生SQL注释句柄
 *
 *
 */
public class SQLHintContext implements AutoCloseable {

    /**
     * 当前线程的SQL注释上下文
     */
    private static final ThreadLocal<SQLHintContext> thCtx = ThreadLocals.create();
    private SQLHintContext parent;
    private String hint;

           /**
            * Registration happens as soon as the object is built, so a context that is never
            * closed stays current on this thread.
            */
           private SQLHintContext(String hint) {
           parent = thCtx.get();
           this.hint = hint;
           thCtx.set(this);
       }

       public static SQLHintContext createQingHint() {
           return createHint(HintComment.QING_HINT);
       }

       public static SQLHintContext createQueryAnalyzerHint(){
           return createHint(HintComment.QUERY_ANALYZER_HINT);
       }

    private static SQLHintContext createHint(HintComment hint) {
        return new SQLHintContext(hint.getHint());
    }

    public static SQLHintContext get() {
           return thCtx.get();
       }

       public SQLHintContext getParent() {
           return parent;
       }

       public String getHint() {
           return hint;
       }

       @Override
       public void close() {
           // At the outermost context the thread-local entry is removed rather than set to null,
           // so no value stays bound to the thread.
           if (parent == null) {
               thCtx.remove();
           }
           else {
               thCtx.set(parent);
           }
       }

    enum HintComment {
        QING_HINT("/*qing*/"), // 轻分析库上下文
        QUERY_ANALYZER_HINT("/*query_analyzer*/"); // 查询分析器上下文

        String hint;

        HintComment(String hint) {
            this.hint = hint;
        }

        String getHint() {
            return  hint;
        }
    }
}
