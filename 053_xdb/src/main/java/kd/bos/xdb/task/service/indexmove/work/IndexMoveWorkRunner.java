/*
 * Wraps one IndexMoveWork as a Callable so it can run on a pool thread, with doWork's result as
 * the Boolean. call runs the work inside the xdb table manager context of the given route.
 * getProgressEntity hands back the progress row the work was built for.
 */
package kd.bos.xdb.task.service.indexmove.work;

import java.util.concurrent.Callable;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.entity.ShardProgressEntity;

/**
 * Runs an index move work on a pool thread, with the xdb table manager of the route.
 */
public class IndexMoveWorkRunner implements Callable<Boolean> {

	private final IndexMoveWork work;
	private final DBRoute route;
	private final ShardProgressEntity progressEntity;

	public IndexMoveWorkRunner(IndexMoveWork work, DBRoute route, ShardProgressEntity progressEntity) {
		this.work = work;
		this.route = route;
		this.progressEntity = progressEntity;
	}

	public ShardProgressEntity getProgressEntity() {
		return progressEntity;
	}

	@Override
	public Boolean call() throws Exception {
		return DB.__setupExtContextForUsingXdbTableManager(route, false, () -> work.doWork());
	}
}
