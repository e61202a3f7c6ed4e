package kd.bos.stubs.es;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for an Elasticsearch 7.17 node (no embeddable 7.17 node is served), for tests and for the
 * README's starts ({@code java -cp "target/lib/*" kd.bos.stubs.es.EsTestServer [port]}, 9200 by default): a JDK
 * HttpServer on 127.0.0.1 that keeps documents per index in memory and answers the REST calls of
 * the high-level client: GET /, index a document, _bulk, _search and _count (bool, term, terms,
 * range, match, match_phrase, prefix, wildcard, exists, match_all; from, size, sort, _source; terms
 * and avg/sum/min/max/value_count/cardinality aggregations), _delete_by_query, _cat/indices, index
 * create, exists and delete. Index names in paths may hold '*' and ',' lists.
 */
public class EsTestServer {

    private static final String VERSION = "7.17.15";

    private final Map<String, Map<String, JSONObject>> indices = new TreeMap<>();
    /** scroll id: {the whole search answer, position, page size} */
    private final Map<String, Object[]> scrolls = new HashMap<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        EsTestServer es = start(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
        System.out.println("Elasticsearch stand-in on " + es.getUrl());
    }

    public static EsTestServer start() throws IOException {
        return start(0);
    }

    /** @param port 0 takes a free port */
    public static EsTestServer start(int port) throws IOException {
        EsTestServer es = new EsTestServer();
        es.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        es.server.createContext("/", es::handle);
        es.server.setExecutor(Executors.newCachedThreadPool());
        es.server.start();
        return es;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        try {
            URI uri = ex.getRequestURI();
            Map<String, String> params = params(uri.getRawQuery());
            String method = ex.getRequestMethod();
            String body = read(ex.getRequestBody());
            List<String> seg = new ArrayList<>();
            for (String s : uri.getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    seg.add(URLDecoder.decode(s, "UTF-8"));
                }
            }
            // Every request runs under one lock on the index map, and a stored document is found
            // by the very next search; real Elasticsearch shows new documents to searches only
            // after a refresh.
            synchronized (indices) {
                Object[] res = route(method, seg, params, body);
                status = (Integer) res[0];
                answer = res[1];
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = error("parsing_exception", String.valueOf(e.getMessage()), 400);
        }
        byte[] out = answer == null ? new byte[0] : JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : out.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private Object[] route(String method, List<String> seg, Map<String, String> params, String body) {
        String last = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
        if (seg.isEmpty()) {
            JSONObject info = new JSONObject(true);
            info.put("name", "es-test");
            info.put("cluster_name", "es-test");
            info.put("cluster_uuid", "es-test-uuid");
            JSONObject v = new JSONObject(true);
            v.put("number", VERSION);
            v.put("build_flavor", "default");
            v.put("build_type", "tar");
            v.put("build_hash", "0000000");
            v.put("build_date", "2023-11-10T00:00:00.000Z");
            v.put("build_snapshot", false);
            v.put("lucene_version", "8.11.1");
            v.put("minimum_wire_compatibility_version", "6.8.0");
            v.put("minimum_index_compatibility_version", "6.0.0-beta1");
            info.put("version", v);
            info.put("tagline", "You Know, for Search");
            return ok(info);
        }
        if ("_bulk".equals(last)) {
            return ok(bulk(seg.size() > 1 ? seg.get(0) : null, body));
        }
        // The _cat answer is always a JSON array with only index and docs.count, whereas real
        // Elasticsearch answers in text unless format=json is asked, and with more columns.
        if ("_cat".equals(seg.get(0))) {
            JSONArray arr = new JSONArray();
            for (String name : resolve(seg.size() > 2 ? seg.get(2) : "*")) {
                JSONObject row = new JSONObject(true);
                row.put("index", name);
                row.put("docs.count", String.valueOf(indices.get(name).size()));
                arr.add(row);
            }
            return ok(arr);
        }
        if (seg.size() >= 2 && "_doc".equals(seg.get(1)) || seg.size() == 3 && !seg.get(1).startsWith("_")) {
            String id = seg.size() > 2 ? seg.get(2) : UUID.randomUUID().toString();
            // The status is 201 even when the id already held a document, while real Elasticsearch
            // answers 200 for such an overwrite.
            return new Object[]{201, indexDoc(seg.get(0), id, JSON.parseObject(body, Feature.OrderedField))};
        }
        if (seg.size() == 2 && "_search".equals(seg.get(0)) && "scroll".equals(last)) {
            JSONObject req = body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
            Object ids = req.containsKey("scroll_id") ? req.get("scroll_id") : params.get("scroll_id");
            if ("DELETE".equals(method)) {
                int freed = 0;
                for (Object id : ids instanceof JSONArray ? (JSONArray) ids : java.util.List.of(String.valueOf(ids))) {
                    freed += scrolls.remove(String.valueOf(id)) == null ? 0 : 1;
                }
                JSONObject r = new JSONObject(true);
                r.put("succeeded", true);
                r.put("num_freed", freed);
                return ok(r);
            }
            Object[] scroll = scrolls.get(String.valueOf(ids));
            if (scroll == null) {
                return new Object[]{404, error("search_context_missing_exception", "No search context found for id [" + ids + "]", 404)};
            }
            return ok(page(String.valueOf(ids), scroll));
        }
        if ("_search".equals(last) || "_count".equals(last) || "_delete_by_query".equals(last)) {
            JSONObject req = body.isEmpty() ? new JSONObject() : JSON.parseObject(body, Feature.OrderedField);
            List<String> names = resolve(seg.size() > 1 ? seg.get(0) : "*");
            // A comma list is rejected only when no name in it resolves, whereas real
            // Elasticsearch answers index_not_found_exception when any concrete name is missing,
            // unless ignore_unavailable is set.
            if (names.isEmpty() && seg.size() > 1 && !seg.get(0).contains("*")
                    && !"true".equals(params.get("ignore_unavailable"))) {
                return new Object[]{404, error("index_not_found_exception", "no such index [" + seg.get(0) + "]", 404)};
            }
            List<JSONObject[]> hits = match(names, req.getJSONObject("query"));
            if ("_count".equals(last)) {
                JSONObject r = new JSONObject(true);
                r.put("count", hits.size());
                r.put("_shards", shards());
                return ok(r);
            }
            if ("_delete_by_query".equals(last)) {
                for (JSONObject[] h : hits) {
                    indices.get(h[0].getString("_index")).remove(h[0].getString("_id"));
                }
                JSONObject r = new JSONObject(true);
                r.put("took", 1);
                r.put("timed_out", false);
                r.put("total", hits.size());
                r.put("deleted", hits.size());
                r.put("batches", 1);
                r.put("version_conflicts", 0);
                r.put("noops", 0);
                JSONObject retries = new JSONObject(true);
                retries.put("bulk", 0);
                retries.put("search", 0);
                r.put("retries", retries);
                r.put("throttled_millis", 0);
                r.put("requests_per_second", -1.0);
                r.put("throttled_until_millis", 0);
                r.put("failures", new JSONArray());
                return ok(r);
            }
            // A scroll stays until it is cleared, while real Elasticsearch drops it once its
            // keep-alive, the scroll parameter, runs out.
            if (params.containsKey("scroll")) {
                String id = UUID.randomUUID().toString();
                sort(hits, req);
                JSONObject noPaging = new JSONObject(req);
                noPaging.remove("from");
                noPaging.put("size", Integer.MAX_VALUE);
                JSONObject first = search(hits, noPaging);
                scrolls.put(id, new Object[]{first, 0, req.containsKey("size") ? req.getIntValue("size") : 10});
                return ok(page(id, scrolls.get(id)));
            }
            return ok(search(hits, req));
        }
        String index = seg.get(0);
        if ("DELETE".equals(method)) {
            List<String> names = resolve(index);
            if (names.isEmpty() && !index.contains("*")) {
                return new Object[]{404, error("index_not_found_exception", "no such index [" + index + "]", 404)};
            }
            for (String n : names) {
                indices.remove(n);
            }
            return ok(acknowledged());
        }
        if ("HEAD".equals(method) || "GET".equals(method)) {
            // GET of an index answers an empty object, whereas real Elasticsearch answers its
            // aliases, mappings and settings.
            return new Object[]{resolve(index).isEmpty() ? 404 : 200, new JSONObject()};
        }
        // Creating an index that exists is acknowledged again, and settings or mappings in the
        // body are ignored; real Elasticsearch answers resource_already_exists_exception.
        if ("PUT".equals(method) && seg.size() == 1) {
            indices.computeIfAbsent(index, k -> new LinkedHashMap<>());
            JSONObject r = acknowledged();
            r.put("shards_acknowledged", true);
            r.put("index", index);
            return ok(r);
        }
        // _refresh, _mapping and the like change nothing here
        return ok(acknowledged());
    }

    private JSONObject bulk(String defaultIndex, String body) {
        JSONArray items = new JSONArray();
        String[] lines = body.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().isEmpty()) {
                continue;
            }
            JSONObject action = JSON.parseObject(lines[i]);
            String op = action.keySet().iterator().next();
            JSONObject meta = action.getJSONObject(op);
            String index = meta.getString("_index") != null ? meta.getString("_index") : defaultIndex;
            String id = meta.getString("_id") != null ? meta.getString("_id") : UUID.randomUUID().toString();
            JSONObject item = new JSONObject(true);
            if ("delete".equals(op)) {
                Map<String, JSONObject> docs = indices.get(index);
                boolean found = docs != null && docs.remove(id) != null;
                JSONObject r = docResult(index, id, found ? "deleted" : "not_found", found ? 200 : 404);
                item.put(op, r);
            } else {
                JSONObject source = JSON.parseObject(lines[++i], Feature.OrderedField);
                if ("update".equals(op)) {
                    // An update of a missing id creates the document here, while real
                    // Elasticsearch answers document_missing_exception unless doc_as_upsert or an
                    // upsert is given.
                    JSONObject doc = indices.computeIfAbsent(index, k -> new LinkedHashMap<>()).get(id);
                    JSONObject merged = doc == null ? new JSONObject(true) : doc;
                    merged.putAll(source.getJSONObject("doc") != null ? source.getJSONObject("doc") : source);
                    source = merged;
                }
                item.put(op, indexDoc(index, id, source));
            }
            items.add(item);
        }
        JSONObject r = new JSONObject(true);
        r.put("took", 1);
        r.put("errors", false);
        r.put("items", items);
        return r;
    }

    private JSONObject indexDoc(String index, String id, JSONObject source) {
        Map<String, JSONObject> docs = indices.computeIfAbsent(index, k -> new LinkedHashMap<>());
        boolean created = docs.put(id, source) == null;
        return docResult(index, id, created ? "created" : "updated", created ? 201 : 200);
    }

    private static JSONObject docResult(String index, String id, String result, int status) {
        JSONObject r = new JSONObject(true);
        r.put("_index", index);
        r.put("_type", "_doc");
        r.put("_id", id);
        // _version stays 1 and _seq_no 0 on every write, whereas real Elasticsearch raises both
        // each time a document is written.
        r.put("_version", 1);
        r.put("result", result);
        r.put("_shards", shards());
        r.put("_seq_no", 0);
        r.put("_primary_term", 1);
        r.put("status", status);
        return r;
    }

    /** Each hit as {meta, source}. */
    private List<JSONObject[]> match(List<String> names, JSONObject query) {
        List<JSONObject[]> hits = new ArrayList<>();
        for (String name : names) {
            for (Map.Entry<String, JSONObject> e : indices.get(name).entrySet()) {
                if (query == null || matches(query, e.getValue())) {
                    JSONObject meta = new JSONObject(true);
                    meta.put("_index", name);
                    meta.put("_id", e.getKey());
                    hits.add(new JSONObject[]{meta, e.getValue()});
                }
            }
        }
        return hits;
    }

    private JSONObject search(List<JSONObject[]> hits, JSONObject req) {
        List<String[]> sort = sort(hits, req);
        int matched = hits.size();
        JSONArray after = req.getJSONArray("search_after");
        if (after != null && sort != null) {
            List<JSONObject[]> rest = new ArrayList<>();
            for (JSONObject[] hit : hits) {
                int c = 0;
                for (int i = 0; i < sort.size() && c == 0; i++) {
                    c = compare(sortValue(hit, sort.get(i)[0]), after.get(i)) * ("desc".equals(sort.get(i)[1]) ? -1 : 1);
                }
                if (c > 0) {
                    rest.add(hit);
                }
            }
            hits = rest;
        }
        int from = req.getIntValue("from");
        int size = req.containsKey("size") ? req.getIntValue("size") : 10;
        JSONArray page = new JSONArray();
        List<String> includes = includes(req.get("_source"));
        // from + size has no bound here, while real Elasticsearch rejects pages reaching past
        // index.max_result_window, 10000 by default.
        for (int i = from; i < hits.size() && i < from + size; i++) {
            JSONObject hit = new JSONObject(true);
            hit.putAll(hits.get(i)[0]);
            hit.put("_type", "_doc");
            // Every hit scores 1.0, and without a sort hits keep index-name order and then the
            // order ids were first stored; real Elasticsearch scores by relevance and sorts by
            // score.
            hit.put("_score", 1.0);
            JSONObject src = hits.get(i)[1];
            // _source false yields no includes and so the whole source, and includes name
            // top-level keys only, with no patterns or excludes, unlike real Elasticsearch.
            if (includes != null) {
                JSONObject part = new JSONObject(true);
                for (String f : includes) {
                    if (src.containsKey(f)) {
                        part.put(f, src.get(f));
                    }
                }
                src = part;
            }
            hit.put("_source", src);
            if (sort != null) {
                JSONArray values = new JSONArray();
                for (String[] f : sort) {
                    values.add(sortValue(hits.get(i), f[0]));
                }
                hit.put("sort", values);
            }
            page.add(hit);
        }
        JSONObject total = new JSONObject(true);
        total.put("value", matched);
        // The total is always exact with relation eq, whereas real Elasticsearch stops counting at
        // 10000 by default and then answers gte.
        total.put("relation", "eq");
        JSONObject h = new JSONObject(true);
        h.put("total", total);
        h.put("max_score", hits.isEmpty() ? null : 1.0);
        h.put("hits", page);
        JSONObject r = new JSONObject(true);
        r.put("took", 1);
        r.put("timed_out", false);
        r.put("_shards", shards());
        r.put("hits", h);
        JSONObject aggs = req.containsKey("aggregations") ? req.getJSONObject("aggregations") : req.getJSONObject("aggs");
        if (aggs != null) {
            r.put("aggregations", aggregate(aggs, hits));
        }
        return r;
    }

    /** Sorts the hits by the request's sort; gives the sort fields with their orders, or null. */
    private static List<String[]> sort(List<JSONObject[]> hits, JSONObject req) {
        Object sortDef = req.get("sort");
        if (!(sortDef instanceof JSONArray)) {
            return null;
        }
        List<String[]> fields = new ArrayList<>();
        Comparator<JSONObject[]> cmp = null;
        for (Object s : (JSONArray) sortDef) {
            String field;
            String order = "asc";
            if (s instanceof String) {
                field = (String) s;
            } else {
                JSONObject so = (JSONObject) s;
                field = so.keySet().iterator().next();
                Object o = so.get(field);
                order = String.valueOf(o instanceof JSONObject ? ((JSONObject) o).getString("order") : o);
            }
            if ("_score".equals(field) || "_doc".equals(field)) {
                continue;
            }
            fields.add(new String[]{field, "desc".equals(order) ? "desc" : "asc"});
            // A missing value sorts first ascending and last descending, while real Elasticsearch
            // puts missing values last in both orders by default.
            Comparator<JSONObject[]> c = (a, b) -> compare(sortValue(a, field), sortValue(b, field));
            c = "desc".equals(order) ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            hits.sort(cmp);
        }
        return fields.isEmpty() ? null : fields;
    }

    private static Object sortValue(JSONObject[] hit, String field) {
        return "_id".equals(field) ? hit[0].get("_id") : value(hit[1], field);
    }

    /** The next page of a scroll: its answer with that page of hits and the scroll id. */
    private static JSONObject page(String id, Object[] scroll) {
        JSONObject all = (JSONObject) scroll[0];
        JSONArray hits = all.getJSONObject("hits").getJSONArray("hits");
        int pos = (Integer) scroll[1];
        int size = (Integer) scroll[2];
        JSONObject r = new JSONObject(true);
        r.putAll(all);
        JSONObject h = new JSONObject(true);
        h.putAll(all.getJSONObject("hits"));
        h.put("hits", new JSONArray(hits.subList(Math.min(pos, hits.size()), Math.min(pos + size, hits.size()))));
        r.put("hits", h);
        r.put("_scroll_id", id);
        scroll[1] = pos + size;
        return r;
    }

    private static List<String> includes(Object source) {
        if (source instanceof JSONArray) {
            return ((JSONArray) source).toJavaList(String.class);
        }
        if (source instanceof JSONObject && ((JSONObject) source).containsKey("includes")) {
            List<String> l = ((JSONObject) source).getJSONArray("includes").toJavaList(String.class);
            return l.isEmpty() ? null : l;
        }
        return null;
    }

    private JSONObject aggregate(JSONObject aggs, List<JSONObject[]> hits) {
        JSONObject out = new JSONObject(true);
        for (String name : aggs.keySet()) {
            JSONObject def = aggs.getJSONObject(name);
            JSONObject sub = def.containsKey("aggregations") ? def.getJSONObject("aggregations") : def.getJSONObject("aggs");
            String type = null;
            for (String k : def.keySet()) {
                if (!"aggregations".equals(k) && !"aggs".equals(k) && !"meta".equals(k)) {
                    type = k;
                }
            }
            JSONObject body = def.getJSONObject(type);
            String field = body.getString("field");
            if ("terms".equals(type)) {
                Map<Object, List<JSONObject[]>> groups = new LinkedHashMap<>();
                boolean numeric = true;
                for (JSONObject[] hit : hits) {
                    // An array field makes one key of the whole array, whereas real Elasticsearch
                    // puts the document in a bucket for each of its values.
                    Object v = value(hit[1], field);
                    if (v == null) {
                        continue;
                    }
                    numeric &= v instanceof Number;
                    groups.computeIfAbsent(v, k -> new ArrayList<>()).add(hit);
                }
                List<Map.Entry<Object, List<JSONObject[]>>> list = new ArrayList<>(groups.entrySet());
                list.sort((a, b) -> b.getValue().size() != a.getValue().size() ? b.getValue().size() - a.getValue().size()
                        : compare(a.getKey(), b.getKey()));
                int size = body.containsKey("size") ? body.getIntValue("size") : 10;
                JSONArray buckets = new JSONArray();
                int other = 0;
                for (int i = 0; i < list.size(); i++) {
                    if (i >= size) {
                        other += list.get(i).getValue().size();
                        continue;
                    }
                    JSONObject b = new JSONObject(true);
                    b.put("key", list.get(i).getKey());
                    b.put("doc_count", list.get(i).getValue().size());
                    if (sub != null) {
                        b.putAll(aggregate(sub, list.get(i).getValue()));
                    }
                    buckets.add(b);
                }
                JSONObject t = new JSONObject(true);
                t.put("doc_count_error_upper_bound", 0);
                t.put("sum_other_doc_count", other);
                t.put("buckets", buckets);
                // Keys always carry the type prefix, and any number gives lterms; real
                // Elasticsearch prefixes only when typed_keys is asked and uses dterms for
                // floating-point fields.
                out.put((numeric && !groups.isEmpty() ? "lterms" : "sterms") + "#" + name, t);
                continue;
            }
            List<Object> values = new ArrayList<>();
            for (JSONObject[] hit : hits) {
                Object v = value(hit[1], field);
                if (v != null) {
                    values.add(v);
                }
            }
            Double result = null;
            if ("value_count".equals(type)) {
                // An array field counts as one value here, while real Elasticsearch counts each
                // value of a multi-valued field.
                result = (double) values.size();
            } else if ("cardinality".equals(type)) {
                // The count is exact, with values equal as text counted once, whereas real
                // Elasticsearch gives an approximate count.
                result = (double) values.stream().map(String::valueOf).distinct().count();
            } else if (!values.isEmpty() || "sum".equals(type)) {
                double acc = "min".equals(type) ? Double.MAX_VALUE : "max".equals(type) ? -Double.MAX_VALUE : 0;
                for (Object v : values) {
                    double d = Double.parseDouble(String.valueOf(v));
                    acc = "min".equals(type) ? Math.min(acc, d) : "max".equals(type) ? Math.max(acc, d) : acc + d;
                }
                result = "avg".equals(type) ? acc / values.size() : acc;
            }
            JSONObject m = new JSONObject(true);
            m.put("value", result);
            out.put(type + "#" + name, m);
        }
        return out;
    }

    private boolean matches(JSONObject query, JSONObject doc) {
        String type = query.keySet().iterator().next();
        JSONObject body = query.getJSONObject(type);
        switch (type) {
            case "match_all":
                return true;
            case "bool":
                for (Object q : clauses(body, "must")) {
                    if (!matches((JSONObject) q, doc)) return false;
                }
                for (Object q : clauses(body, "filter")) {
                    if (!matches((JSONObject) q, doc)) return false;
                }
                for (Object q : clauses(body, "must_not")) {
                    if (matches((JSONObject) q, doc)) return false;
                }
                List<Object> should = clauses(body, "should");
                if (should.isEmpty()) {
                    return true;
                }
                int need = body.containsKey("minimum_should_match") ? body.getIntValue("minimum_should_match")
                        : clauses(body, "must").isEmpty() && clauses(body, "filter").isEmpty() ? 1 : 0;
                int n = 0;
                for (Object q : should) {
                    if (matches((JSONObject) q, doc)) n++;
                }
                return n >= need;
            case "exists":
                return value(doc, body.getString("field")) != null;
            default:
        }
        String field = null;
        for (String k : body.keySet()) {
            if (!"boost".equals(k) && !"_name".equals(k)) {
                field = k;
            }
        }
        Object arg = body.get(field);
        Object v = value(doc, field);
        switch (type) {
            case "term":
                // The whole field value is compared, numerically when either side is a number;
                // real Elasticsearch compares indexed terms, so an element of an array matches and
                // analyzed text rarely does.
                return v != null && compare(v, arg instanceof JSONObject ? ((JSONObject) arg).get("value") : arg) == 0;
            case "terms":
                for (Object t : (JSONArray) arg) {
                    if (v != null && compare(v, t) == 0) return true;
                }
                return false;
            case "range":
                return v != null && inRange(v, (JSONObject) arg);
            case "match":
            case "match_phrase":
                // Match lower-cases the query, splits it on white space and hits on any whole
                // word, and match_phrase is a lower-case substring test; real Elasticsearch runs
                // the field's analyzer and, for phrases, checks token positions.
                String text = String.valueOf(arg instanceof JSONObject ? ((JSONObject) arg).get("query") : arg).toLowerCase();
                if (v == null) return false;
                String have = String.valueOf(v).toLowerCase();
                if ("match_phrase".equals(type)) return have.contains(text);
                for (String word : text.split("\\s+")) {
                    if (have.equals(word) || have.matches("(?s).*\\b" + Pattern.quote(word) + "\\b.*")) return true;
                }
                return false;
            case "prefix":
                return v != null && String.valueOf(v).startsWith(String.valueOf(arg instanceof JSONObject ? ((JSONObject) arg).get("value") : arg));
            case "wildcard":
                String w = String.valueOf(arg instanceof JSONObject ? ((JSONObject) arg).getString("wildcard") != null
                        ? ((JSONObject) arg).get("wildcard") : ((JSONObject) arg).get("value") : arg);
                // Only '*' is a wildcard here, while real Elasticsearch's wildcard query also
                // takes '?' for one character.
                return v != null && glob(w).matcher(String.valueOf(v)).matches();
            default:
                throw new IllegalArgumentException("unknown query [" + type + "]");
        }
    }

    private static boolean inRange(Object v, JSONObject r) {
        // Bounds compare numerically or as text, and date math and format are not read, unlike
        // real Elasticsearch.
        Object lower = r.containsKey("gte") ? r.get("gte") : r.containsKey("gt") ? r.get("gt") : r.get("from");
        Object upper = r.containsKey("lte") ? r.get("lte") : r.containsKey("lt") ? r.get("lt") : r.get("to");
        boolean incLower = r.containsKey("gte") || !r.containsKey("gt") && r.getBooleanValue("include_lower") | !r.containsKey("include_lower");
        boolean incUpper = r.containsKey("lte") || !r.containsKey("lt") && r.getBooleanValue("include_upper") | !r.containsKey("include_upper");
        if (lower != null) {
            int c = compare(v, lower);
            if (c < 0 || c == 0 && !incLower) return false;
        }
        if (upper != null) {
            int c = compare(v, upper);
            if (c > 0 || c == 0 && !incUpper) return false;
        }
        return true;
    }

    private static List<Object> clauses(JSONObject bool, String key) {
        Object o = bool.get(key);
        List<Object> l = new ArrayList<>();
        if (o instanceof JSONArray) {
            l.addAll((JSONArray) o);
        } else if (o != null) {
            l.add(o);
        }
        return l;
    }

    /** A field by dotted path; ".keyword" sub-fields read the field itself. */
    private static Object value(JSONObject doc, String field) {
        if (field == null) {
            return null;
        }
        if (field.endsWith(".keyword")) {
            field = field.substring(0, field.length() - ".keyword".length());
        }
        if (doc.containsKey(field)) {
            return doc.get(field);
        }
        Object cur = doc;
        for (String p : field.split("\\.")) {
            if (!(cur instanceof JSONObject)) {
                return null;
            }
            cur = ((JSONObject) cur).get(p);
        }
        return cur;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return Double.compare(Double.parseDouble(String.valueOf(a)), Double.parseDouble(String.valueOf(b)));
            } catch (NumberFormatException e) {
                // compared as text below
            }
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private List<String> resolve(String expr) {
        List<String> names = new ArrayList<>();
        // Only stored index names match, and aliases and a leading '-' that excludes are not read,
        // unlike real Elasticsearch.
        for (String part : expr.split(",")) {
            if ("_all".equals(part)) {
                part = "*";
            }
            Pattern p = glob(part);
            for (String name : indices.keySet()) {
                if (p.matcher(name).matches() && !names.contains(name)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    private static Pattern glob(String g) {
        StringBuilder sb = new StringBuilder();
        for (String piece : g.split("\\*", -1)) {
            if (sb.length() > 0 || g.startsWith("*")) {
                sb.append(".*");
            }
            sb.append(Pattern.quote(piece));
        }
        return Pattern.compile(g.startsWith("*") ? sb.substring(2) : sb.toString());
    }

    private static JSONObject shards() {
        JSONObject s = new JSONObject(true);
        s.put("total", 1);
        s.put("successful", 1);
        s.put("skipped", 0);
        s.put("failed", 0);
        return s;
    }

    private static JSONObject acknowledged() {
        JSONObject r = new JSONObject(true);
        r.put("acknowledged", true);
        return r;
    }

    private static JSONObject error(String type, String reason, int status) {
        JSONObject cause = new JSONObject(true);
        cause.put("type", type);
        cause.put("reason", reason);
        JSONArray root = new JSONArray();
        root.add(new JSONObject(cause));
        cause.put("root_cause", root);
        JSONObject r = new JSONObject(true);
        r.put("error", cause);
        r.put("status", status);
        return r;
    }

    private static Object[] ok(Object body) {
        return new Object[]{200, body};
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (query != null) {
            for (String kv : query.split("&")) {
                int eq = kv.indexOf('=');
                m.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        in.transferTo(bo);
        return bo.toString(StandardCharsets.UTF_8);
    }
}
