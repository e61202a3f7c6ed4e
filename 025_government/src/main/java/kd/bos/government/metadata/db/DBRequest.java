/*
 * Groups up to four SQL statements about the same data, and DBStatement picks the one each call
 * needs. executeQuery reads the query part, execute reads the query and then the insert or update
 * part, and the batch and delete methods read their own part.
 */
package kd.bos.government.metadata.db;

import java.util.List;

import kd.bos.government.metadata.Request;

/**
 * 数据库请求: 同一条数据的查询、插入、更新、删除语句及参数
 */
public class DBRequest implements Request {

	/**
	 * A part must be set before calling a DBStatement method that reads it.
	 */
	private QueryRequest queryRequest;
	private InsertRequest insertRequest;
	private UpdateRequest updateRequest;
	private DeleteRequest deleteRequest;

	public QueryRequest getQueryRequest() {
		return queryRequest;
	}

	public void setQueryRequest(QueryRequest queryRequest) {
		this.queryRequest = queryRequest;
	}

	public InsertRequest getInsertRequest() {
		return insertRequest;
	}

	public void setInsertRequest(InsertRequest insertRequest) {
		this.insertRequest = insertRequest;
	}

	public UpdateRequest getUpdateRequest() {
		return updateRequest;
	}

	public void setUpdateRequest(UpdateRequest updateRequest) {
		this.updateRequest = updateRequest;
	}

	public DeleteRequest getDeleteRequest() {
		return deleteRequest;
	}

	public void setDeleteRequest(DeleteRequest deleteRequest) {
		this.deleteRequest = deleteRequest;
	}

	/**
	 * sql及其参数(按?顺序), 参数可为null
	 */
	public static class SqlRequest {
		private final String sql;
		private final List<?> params;

		/**
		 * Package-private, so statements are built through the four subclasses below, which only
		 * tag the statement's kind.
		 */
		SqlRequest(String sql, List<?> params) {
			this.sql = sql;
			this.params = params;
		}

		public String getSql() {
			return sql;
		}

		public List<?> getParams() {
			return params;
		}
	}

	public static class QueryRequest extends SqlRequest {
		public QueryRequest(String sql, List<?> params) {
			super(sql, params);
		}
	}

	public static class InsertRequest extends SqlRequest {
		public InsertRequest(String sql, List<?> params) {
			super(sql, params);
		}
	}

	public static class UpdateRequest extends SqlRequest {
		public UpdateRequest(String sql, List<?> params) {
			super(sql, params);
		}
	}

	public static class DeleteRequest extends SqlRequest {
		public DeleteRequest(String sql, List<?> params) {
			super(sql, params);
		}
	}
}
