/*
 * DBStatement implements these over DBRequest; execute upserts after querying first, and batch
 * results follow request order.
 */
package kd.bos.government.metadata;

import java.util.List;

/**
 * 元数据存储的执行器: 查询、插入、更新、删除及其批量形式
 */
public interface Statement {

	List<Result> executeQuery(Request request);

	int executeInsert(Request request);

	int executeUpdate(Request request);

	int executeDelete(Request request);

	/**
	 * 按查询请求判断数据是否存在: 存在则执行更新, 否则执行插入
	 *
	 * @return 更新或插入了数据
	 */
	boolean execute(Request request);

	int[] executeInsertBatch(List<Request> requests);

	int[] executeUpdateBatch(List<Request> requests);
}
