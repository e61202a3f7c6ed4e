/*
 * Runs one SQL statement against a database route only to collect metrics about it, and returns
 * the SQL and collectors in an XDBInspectResult. First a short-lived collector classifies the
 * statement as a query or not, and DDL is rejected. Then a listener that copies its arguments into
 * the result is placed in the thread's MetricsListenerContext, the SQL gets a metrics hint, and it
 * runs inside a new XDBExternal, with markRollback called in every case. If nothing called the
 * listener, the result falls back to the hinted SQL and the current collector.
 */
package kd.bos.xdb.xpm.metrics.inspector;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;

import java.util.Collections;
import java.util.List;

import kd.bos.exception.KDExceptionKit;
import kd.bos.ksql.parser.Lexer;
import kd.bos.ksql.parser.Token;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.hint.ExtractHeadCommentAndTrim;
import kd.bos.xdb.hint.HintUtil;
import kd.bos.xdb.sharding.sql.parser.SQLParser;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.listener.MetricsListener;
import kd.bos.xdb.xpm.metrics.listener.MetricsListenerContext;

public final class XDBInspector
{
  public static XDBInspectResult inspect(String dbRoute, String sql, Object[] params)
  {
    boolean select = false;
    MetricsCollector collector;
    Throwable collectorError = null;
    // This collector serves only the classification and is closed before execution. A close
    // failure is attached as suppressed to any earlier error rather than replacing it.
    collector = MetricsCollector.createCollector();
    try
    {
      ExtractHeadCommentAndTrim extractor = new ExtractHeadCommentAndTrim(collector);
      extractor.extract(sql);
      // Dialect SQL is not handed to the SQLParser; only its first meaningful token is checked
      // against "select", ignoring case.
      if (collector.sqlFeature().isDialect())
      {
        Lexer lexer = new Lexer(sql, true);
        try
        {
          Token token = lexer.next();
          // Blank and line-comment tokens are skipped, so the first token of another type decides.
          while ((token.type == Token.BLANK) || (token.type == Token.LINE_COMMENT)) {
            token = lexer.next();
          }
          if ("select".equals(token.value.toLowerCase())) {
            select = true;
          }
        }
        catch (Exception e)
        {
          throw KDExceptionKit.wrapRuntimeException(e);
        }
      }
      else
      {
        // Other SQL is parsed fully: a SELECT runs as a query, a DDL statement is refused, and
        // anything else runs through execute.
        SQLStatement stmt = SQLParser.parse1_stmt(sql);
        if ((stmt instanceof SQLSelectStatement)) {
          select = true;
        } else if ((stmt instanceof SQLDDLStatement)) {
          throw new UnsupportedOperationException("Unsupport inspect sql: " + sql);
        }
      }
    }
    catch (Throwable ex)
    {
      collectorError = ex;
      throw ex;
    }
    finally
    {
      if (collector != null) {
        if (collectorError != null) {
          try
          {
            collector.close();
          }
          catch (Throwable closeError)
          {
            collectorError.addSuppressed(closeError);
          }
        } else {
          collector.close();
        }
      }
    }
    XDBInspectResult result = new XDBInspectResult();
    
    // Fills the result only if it is invoked while this thread's context holds it; the fallback
    // below covers the case where it never is.
    MetricsListener listener = new MetricsListener()
    {
      public void onExecuted(List<String> allSQL, MetricsCollector... mcs)
      {
        result.setAllSQL(allSQL);
        result.setMetricsCollectors(mcs);
      }
    };
    XDBExternal external;
    Throwable externalError = null;
    external = XDBExternal.requiresNew("xdb-inspector");
    try
    {
      MetricsListenerContext ctx;
      Throwable ctxError = null;
      ctx = MetricsListenerContext.createAndSet(listener);
      try
      {
        sql = HintUtil.addMetricsHint(sql, true, true);
        try
        {
          if (select) {
            // The row callback does nothing, since only the metrics matter, not the rows.
            external.query(dbRoute, sql, params, rs -> {});
          } else {
            external.execute(dbRoute, sql, params);
          }
        }
        finally
        {
          // Runs in finally, so markRollback happens whether the statement succeeds or throws.
          external.markRollback();
        }
      }
      catch (Throwable ex)
      {
        ctxError = ex;
        throw ex;
      }
      finally
      {
        if (ctx != null) {
          if (ctxError != null) {
            try
            {
              ctx.close();
            }
            catch (Throwable closeError)
            {
              ctxError.addSuppressed(closeError);
            }
          } else {
            ctx.close();
          }
        }
      }
    }
    catch (Throwable ex)
    {
      externalError = ex;
      throw ex;
    }
    finally
    {
      if (external != null) {
        if (externalError != null) {
          try
          {
            external.close();
          }
          catch (Throwable closeError)
          {
            externalError.addSuppressed(closeError);
          }
        } else {
          external.close();
        }
      }
    }
    // Uses the hinted sql, because sql was reassigned above.
    if (result.getMetricsCollectors() == null)
    {
      result.setAllSQL(Collections.singletonList(sql));
      result.setMetricsCollectors(new MetricsCollector[] { MetricsCollector.getCurrent() });
    }
    return result;
  }
}
