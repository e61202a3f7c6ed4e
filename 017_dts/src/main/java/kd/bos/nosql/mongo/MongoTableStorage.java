package kd.bos.nosql.mongo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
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

import kd.bos.nosql.IndexableTableStorage;
import kd.bos.nosql.ResultSet;
import kd.bos.nosql.Row;

/**
 * The tables as MongoDB collections of one database (the URL's, else "dts"); SQL conditions
 * become MongoDB filters, column names in lower case.
 */
public class MongoTableStorage implements IndexableTableStorage {

	private static final Pattern SELECT = Pattern
			.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\S+)(?:\\s+where\\s+(.*))?");

	private final MongoClient client;

	private final MongoDatabase db;

	public MongoTableStorage(String url) {
		ConnectionString cs = new ConnectionString(url);
		client = MongoClients.create(cs);
		db = client.getDatabase(cs.getDatabase() == null ? "dts" : cs.getDatabase());
	}

	private MongoCollection<Document> table(String table) {
		return db.getCollection(table.toLowerCase(Locale.ENGLISH));
	}

	@Override
	public void add(String table, Iterator<Row> rows) {
		List<Document> docs = new ArrayList<>();
		rows.forEachRemaining(r -> docs.add(new Document(r.getValues())));
		if (!docs.isEmpty()) {
			table(table).insertMany(docs);
		}
	}

	@Override
	public void store(String table, Iterator<Row> rows) {
		List<WriteModel<Document>> writes = new ArrayList<>();
		rows.forEachRemaining(r -> {
			Document set = new Document(r.getValues());
			Object id = set.remove("_id");
			writes.add(new UpdateOneModel<>(Filters.eq("_id", id), new Document("$set", set),
					new UpdateOptions().upsert(true)));
		});
		if (!writes.isEmpty()) {
			table(table).bulkWrite(writes);
		}
	}

	@Override
	public void delete(String table, String where) {
		table(table).deleteMany(new Condition(where).parse());
	}

	@Override
	public void drop(String table) {
		table(table).drop();
	}

	@Override
	public ResultSet query(String sql) {
		Matcher m = SELECT.matcher(sql);
		if (!m.matches()) {
			throw new IllegalArgumentException("unsupported query: " + sql);
		}
		List<String> fields = new ArrayList<>();
		for (String f : m.group(1).split(",")) {
			fields.add(f.trim().toLowerCase(Locale.ENGLISH));
		}
		Bson filter = m.group(3) == null ? new Document() : new Condition(m.group(3)).parse();
		MongoCursor<Document> cursor = table(m.group(2)).find(filter)
				.projection(fields.contains("*") ? null : Projections.include(fields)).iterator();
		return new ResultSet() {
			private Document current;

			@Override
			public boolean next() {
				current = cursor.hasNext() ? cursor.next() : null;
				if (current == null) {
					cursor.close();
				}
				return current != null;
			}

			@Override
			public Object getValue(String name) {
				return current.get(name.toLowerCase(Locale.ENGLISH));
			}
		};
	}

	/**
	 * A recursive-descent parser of a SQL condition into a MongoDB filter.
	 */
	static class Condition {
		private static final Pattern TOKEN = Pattern.compile(
				"\\s*(?:('(?:[^']|'')*')|(-?\\d+(?:\\.\\d+)?)|([A-Za-z_][\\w.]*)|(<>|!=|<=|>=|=|<|>|\\(|\\)|,))");

		private final List<Object[]> tokens = new ArrayList<>();

		private int pos;

		Condition(String text) {
			Matcher m = TOKEN.matcher(text);
			int end = 0;
			while (m.lookingAt()) {
				if (m.group(1) != null) {
					String s = m.group(1);
					tokens.add(new Object[] { "str", s.substring(1, s.length() - 1).replace("''", "'") });
				} else if (m.group(2) != null) {
					String n = m.group(2);
					tokens.add(new Object[] { "num", n.contains(".") ? (Object) Double.valueOf(n) : (Object) Long.valueOf(n) });
				} else if (m.group(3) != null) {
					tokens.add(new Object[] { "id", m.group(3) });
				} else {
					tokens.add(new Object[] { "op", m.group(4) });
				}
				end = m.end();
				m.region(end, text.length());
			}
			if (text.substring(end).trim().length() > 0) {
				throw new IllegalArgumentException("unsupported condition: " + text);
			}
		}

		Bson parse() {
			Bson result = or();
			if (pos < tokens.size()) {
				throw new IllegalArgumentException("unexpected " + tokens.get(pos)[1]);
			}
			return result;
		}

		private boolean word(String w) {
			if (pos < tokens.size() && "id".equals(tokens.get(pos)[0]) && w.equalsIgnoreCase((String) tokens.get(pos)[1])) {
				pos++;
				return true;
			}
			return false;
		}

		private boolean op(String o) {
			if (pos < tokens.size() && "op".equals(tokens.get(pos)[0]) && o.equals(tokens.get(pos)[1])) {
				pos++;
				return true;
			}
			return false;
		}

		private Object[] next() {
			if (pos >= tokens.size()) {
				throw new IllegalArgumentException("condition ends too early");
			}
			return tokens.get(pos++);
		}

		private Bson or() {
			List<Bson> list = new ArrayList<>();
			list.add(and());
			while (word("or")) {
				list.add(and());
			}
			return list.size() == 1 ? list.get(0) : Filters.or(list);
		}

		private Bson and() {
			List<Bson> list = new ArrayList<>();
			list.add(unary());
			while (word("and")) {
				list.add(unary());
			}
			return list.size() == 1 ? list.get(0) : Filters.and(list);
		}

		private Bson unary() {
			if (word("not")) {
				return Filters.nor(unary());
			}
			if (op("(")) {
				Bson inner = or();
				expect(")");
				return inner;
			}
			return predicate();
		}

		private void expect(String o) {
			if (!op(o)) {
				throw new IllegalArgumentException("expected " + o);
			}
		}

		private Object value() {
			Object[] t = next();
			if ("id".equals(t[0]) && "null".equalsIgnoreCase((String) t[1])) {
				return null;
			}
			if ("op".equals(t[0]) || "id".equals(t[0])) {
				throw new IllegalArgumentException("expected a value, found " + t[1]);
			}
			return t[1];
		}

		private Bson predicate() {
			Object[] t = next();
			if (!"id".equals(t[0])) {
				throw new IllegalArgumentException("expected a column, found " + t[1]);
			}
			String field = ((String) t[1]).toLowerCase(Locale.ENGLISH);
			if (word("is")) {
				boolean not = word("not");
				if (!word("null")) {
					throw new IllegalArgumentException("expected null");
				}
				return not ? Filters.ne(field, null) : Filters.eq(field, null);
			}
			boolean not = word("not");
			if (word("in")) {
				expect("(");
				List<Object> values = new ArrayList<>();
				do {
					values.add(value());
				} while (op(","));
				expect(")");
				return not ? Filters.nin(field, values) : Filters.in(field, values);
			}
			if (word("like")) {
				StringBuilder regex = new StringBuilder("^");
				for (char c : String.valueOf(value()).toCharArray()) {
					regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
				}
				Bson like = Filters.regex(field, regex.append('$').toString());
				return not ? Filters.not(like) : like;
			}
			String o = (String) next()[1];
			Object v = value();
			switch (o) {
			case "=":
				return Filters.eq(field, v);
			case "<>":
			case "!=":
				return Filters.ne(field, v);
			case "<":
				return Filters.lt(field, v);
			case "<=":
				return Filters.lte(field, v);
			case ">":
				return Filters.gt(field, v);
			case ">=":
				return Filters.gte(field, v);
			default:
				throw new IllegalArgumentException("unsupported operator " + o);
			}
		}
	}
}
