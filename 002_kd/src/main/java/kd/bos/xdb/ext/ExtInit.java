/*
 * Registers with XDBConfig a connection provider that takes the connection holder from the calling
 * thread's current ExtContext. Because of that, XDB calls only work inside a setupThread scope.
 */
package kd.bos.xdb.ext;

import java.sql.SQLException;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.exception.ExceptionUtil;

class ExtInit {
	static void init() {
		try {
			XDBConfig.setup(null, null, null, new ConnectionProvider() {
                @Override
                public ParallelConnectionHolder getConnectionHolder() {
					ExtContext ctx = ExtContext.get();
					// With no current context, the call fails with an XdbException whose message
					// starts with the current thread.
					if (ctx == null) {
						throw ExceptionUtil.wrap(Thread.currentThread() + BosRes.get("bos-xdb", "ExtInit_0", " xdb ExtContext上下文不存在。", new Object[0]));
					}
					return ctx.getConnectionHolder();
                }

				// Nothing is closed here, because the holders belong to each ExtContext.
				@Override
				public void close() throws SQLException {

				}
			}, null);
		}
		catch (Exception e) {
			// Any setup failure is rethrown as an XdbException, which aborts the ExtContext class
			// load that triggered it.
			throw ExceptionUtil.wrap(e);
		}
	}
}
