/*
 * Stores rows as MongoDB documents, one collection per table. Queries and deletes are parsed with
 * the KSQL parser, and filter() then recursively turns the parsed condition into a MongoDB filter,
 * using name() for columns and value() for literals. Collection, filter, projection and lookup
 * names are lower-cased, whereas the column keys written by add and store are kept exactly as the
 * rows give them.
 */
package kd.bos.nosql.mongo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.conversions.Bson;

import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.WriteModel;

import kd.bos.ksql.TransUtil;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.expr.SqlAllColumnExpr;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDoubleExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlInListExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlLongExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.expr.SqlNotExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.dom.stmt.SqlSelectStmt;
import kd.bos.nosql.IndexableTableStorage;
import kd.bos.nosql.ResultSet;
import kd.bos.nosql.Row;

/**
 * The tables as MongoDB collections of one database (the URL's, else "dts"); SQL conditions, read by
 * the KSQL parser, become MongoDB filters, column names in lower case.
 */
public class MongoTableStorage implements IndexableTableStorage {

	private final MongoClient client;

	private final MongoDatabase db;

	public MongoTableStorage(String url) {
		ConnectionString cs = new ConnectionString(url);
		client = MongoClients.create(cs);
		// A URL without a database path uses "dts".
		db = client.getDatabase(cs.getDatabase() == null ? "dts" : cs.getDatabase());
	}

	private MongoCollection<Document> table(String table) {
		// "T_A" and "t_a" name the same collection.
		return db.getCollection(table.toLowerCase(Locale.ENGLISH));
	}

	@Override
	public void add(String table, Iterator<Row> rows) {
		List<Document> docs = new ArrayList<>();
		// A document without "_id" gets one generated by the driver on insert.
		rows.forEachRemaining(r -> docs.add(new Document(r.getValues())));
		// An empty input sends nothing, since insertMany rejects an empty list.
		if (!docs.isEmpty()) {
			table(table).insertMany(docs);
		}
	}

	@Override
	public void store(String table, Iterator<Row> rows) {
		List<WriteModel<Document>> writes = new ArrayList<>();
		rows.forEachRemaining(r -> {
			Document set = new Document(r.getValues());
			// "_id" is taken out of the $set and used as the match key; a row without one matches
			// on a null id.
			Object id = set.remove("_id");
			// The upsert sets only the given columns and leaves the others intact; when no
			// document matches, a new one is created.
			writes.add(new UpdateOneModel<>(Filters.eq("_id", id), new Document("$set", set),
					new UpdateOptions().upsert(true)));
		});
		if (!writes.isEmpty()) {
			table(table).bulkWrite(writes);
		}
	}

	@Override
	public void delete(String table, String where) {
		// A dummy select is built only to reuse the parser for the condition, so an empty where
		// fails to parse and raises IllegalArgumentException.
		table(table).deleteMany(filter(select("select * from " + table + " where " + where).condition));
	}

	@Override
	public void drop(String table) {
		table(table).drop();
	}

	@Override
	public ResultSet query(String sql) {
		SqlSelect select = select(sql);
		List<String> fields = new ArrayList<>();
		for (Object item : select.selectList) {
			SqlExpr expr = ((SqlSelectItem) item).expr;
			// "*" anywhere in the list turns off the projection. Otherwise only the named
			// lower-case columns come back, plus "_id", which MongoDB includes by default.
			fields.add(expr instanceof SqlAllColumnExpr ? "*" : name(expr));
		}
		// No WHERE clause gives an empty filter, which matches every document.
		Bson filter = select.condition == null ? new Document() : filter(select.condition);
		MongoCursor<Document> cursor = table(((SqlTableSource) select.tableSource).name).find(filter)
				.projection(fields.contains("*") ? null : Projections.include(fields)).iterator();
		return new ResultSet() {
			private Document current;

			@Override
			public boolean next() {
				// The cursor is closed once it runs out, so the caller only needs to read to the
				// end.
				current = cursor.hasNext() ? cursor.next() : null;
				if (current == null) {
					cursor.close();
				}
				return current != null;
			}

			@Override
			public Object getValue(String name) {
				// Must follow a next() that returned true, since current is null otherwise. The
				// name is lower-cased the same way name() does.
				return current.get(name.toLowerCase(Locale.ENGLISH));
			}
		};
	}

	/**
	 * The query parsed by the KSQL parser.
	 */
	private static SqlSelect select(String sql) {
		try {
			// Only the first statement is used; any text that is not a select ends up in the
			// wrapped exception.
			return (SqlSelect) ((SqlSelectStmt) TransUtil.parse(sql).get(0)).select;
		} catch (Exception e) {
			throw new IllegalArgumentException("unsupported query: " + sql, e);
		}
	}

	/**
	 * A parsed SQL condition as a MongoDB filter: comparisons, IN, LIKE, IS [NOT] NULL, NOT, AND, OR.
	 */
	private static Bson filter(SqlExpr e) {
		if (e instanceof SqlNotExpr) {
			// $nor with a single clause matches exactly the documents the inner filter does not
			// match.
			return Filters.nor(filter(((SqlNotExpr) e).expr));
		}
		if (e instanceof SqlInListExpr) {
			SqlInListExpr in = (SqlInListExpr) e;
			List<Object> values = new ArrayList<>();
			for (Object v : in.targetList) {
				values.add(value((SqlExpr) v));
			}
			// "status in ('A','B')" becomes $in on status with ["A","B"], and NOT IN becomes $nin.
			return in.not ? Filters.nin(name(in.expr), values) : Filters.in(name(in.expr), values);
		}
		if (!(e instanceof SqlBinaryOpExpr)) {
			throw new IllegalArgumentException("unsupported condition " + e);
		}
		SqlBinaryOpExpr b = (SqlBinaryOpExpr) e;
		switch (b.operator) {
		case SqlBinaryOpExpr.BooleanAnd:
			return Filters.and(filter(b.left), filter(b.right));
		case SqlBinaryOpExpr.BooleanOr:
			return Filters.or(filter(b.left), filter(b.right));
		case SqlBinaryOpExpr.Is:
			// In MongoDB, equality with null also matches documents that lack the field, so IS
			// NULL covers missing columns and IS NOT NULL excludes them.
			return Filters.eq(name(b.left), null);
		case SqlBinaryOpExpr.IsNot:
			return Filters.ne(name(b.left), null);
		case SqlBinaryOpExpr.Like:
		case SqlBinaryOpExpr.NotLike:
			// Each ordinary character is quoted; for example 'ab%_' becomes ^\Qa\E\Qb\E.*.$. The
			// anchors make the match cover the whole value, and it is case-sensitive.
			StringBuilder regex = new StringBuilder("^");
			for (char c : String.valueOf(value(b.right)).toCharArray()) {
				regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
			}
			Bson like = Filters.regex(name(b.left), regex.append('$').toString());
			// NOT LIKE wraps the same regex in $not.
			return b.operator == SqlBinaryOpExpr.Like ? like : Filters.not(like);
		case SqlBinaryOpExpr.Equality:
			return Filters.eq(name(b.left), value(b.right));
		case SqlBinaryOpExpr.NotEqual:
		// "<>" and "!=" both mean not equal.
		case SqlBinaryOpExpr.LessThanOrGreater:
			return Filters.ne(name(b.left), value(b.right));
		case SqlBinaryOpExpr.LessThan:
			return Filters.lt(name(b.left), value(b.right));
		case SqlBinaryOpExpr.LessThanOrEqual:
			return Filters.lte(name(b.left), value(b.right));
		case SqlBinaryOpExpr.GreaterThan:
			return Filters.gt(name(b.left), value(b.right));
		case SqlBinaryOpExpr.GreaterThanOrEqual:
			return Filters.gte(name(b.left), value(b.right));
		default:
			throw new IllegalArgumentException("unsupported operator " + b.operator);
		}
	}

	/**
	 * A column, in lower case ("t.f" for a qualified one).
	 */
	private static String name(SqlExpr e) {
		if (e instanceof SqlIdentifierExpr) {
			return ((SqlIdentifierExpr) e).value.toLowerCase(Locale.ENGLISH);
		}
		if (e instanceof SqlBinaryOpExpr && ((SqlBinaryOpExpr) e).operator == SqlBinaryOpExpr.Dot) {
			// A qualified "t.f" becomes "t.f", which MongoDB reads as a path into an embedded
			// document.
			return name(((SqlBinaryOpExpr) e).left) + "." + name(((SqlBinaryOpExpr) e).right);
		}
		throw new IllegalArgumentException("expected a column, found " + e);
	}

	/**
	 * A literal: text, an integer as Long, a decimal as Double, or null.
	 */
	private static Object value(SqlExpr e) {
		if (e instanceof SqlCharExpr) {
			// A doubled single quote in the literal text becomes one.
			return ((SqlCharExpr) e).text.replace("''", "'");
		}
		if (e instanceof SqlNCharExpr) {
			return ((SqlNCharExpr) e).text.replace("''", "'");
		}
		if (e instanceof SqlIntExpr) {
			// Int literals are widened, so every integer reaches MongoDB as a Long.
			return (long) ((SqlIntExpr) e).value;
		}
		if (e instanceof SqlLongExpr) {
			return ((SqlLongExpr) e).value;
		}
		if (e instanceof SqlDoubleExpr) {
			return ((SqlDoubleExpr) e).value;
		}
		if (e instanceof SqlNullExpr) {
			return null;
		}
		throw new IllegalArgumentException("expected a value, found " + e);
	}
}
