/*
 * Loads and caches, per region and tenant account, the full-text field layout stored in the
 * region's monitor index, as a map from table name to entity name to TableMeta. init reads every
 * record by search_after paging and sets a refresh flag in NotifyCache; while that flag is present
 * the cached map is reused, and containsTable reloads once it is gone. Callers use get(region),
 * then init or containsTable, before the getters.
 */
package kd.bos.dts.impl.fulltext.mapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.impl.NotifyCache;
import kd.bos.dts.impl.fulltext.access.ESAccess;
import kd.bos.fulltext.common.util.CommonUtil;

public class EsConfigMonitor {
	private static Map<String, EsConfigMonitor> instances = new ConcurrentHashMap<>(2);

	private static final String PY = "py";
	private static final String FULLTEXT_INDEX_TYPE = "t_monitor";
	private static final String[] TMONITORFIELDS = { "fpropertyName", "entityName", "tableName", "fieldName", "flang",
			"fdataType" };

	private Map<String, Map<String, TableMeta>> tablesMap;
	private String region;

	public static EsConfigMonitor get(String region) {
		// The key joins region and the current request's account id, so each tenant gets its own
		// cached layout.
		return instances.computeIfAbsent(region + RequestContext.get().getAccountId(),
				key -> new EsConfigMonitor(region));
	}

	EsConfigMonitor(String region) {
		this.region = region;
	}

	private String getMonitorIndexName() {
		return CommonUtil.getIndexNamePrefix(this.region) + "_monitor";
	}

	public void init() {
		// Reloads when nothing is loaded yet or when the refresh flag is absent from NotifyCache;
		// _init sets the flag again after a successful load.
		if (tablesMap == null || !NotifyCache.get().contains("fulltext_metaconfig_needRefresh")) {
			tablesMap = _init();
		}
	}

	private Map<String, Map<String, TableMeta>> _init() {
		try {
			List<Map<String, String>> configures = new ArrayList<>();

			int batchSize = 1000;
			// 深度分页
			Object lastSearchAfter = null;
			// Reads at most 1000 pages of 1000 records, passing the last record's _id as the
			// search_after cursor; an empty or short page ends the loop.
			for (int i = 0; i < batchSize; i++) {
				List<Map<String, String>> configures_step = null;
				configures_step = ESAccess.get(region).querySearchAfter(getMonitorIndexName(), FULLTEXT_INDEX_TYPE,
						TMONITORFIELDS, null, lastSearchAfter, batchSize);
				if (!configures_step.isEmpty()) {
					lastSearchAfter = configures_step.get(configures_step.size() - 1).get("_id");
				}

				if (configures_step.isEmpty()) {
					break;
				}

				configures.addAll(configures_step);

				if (configures_step.size() < batchSize) {
					break;

				}
			}

			Map<String, Map<String, TableMeta>> tableMetas = new HashMap<>();

			for (Map<String, String> configure : configures) {

				String propertyName = configure.get("fpropertyName");
				String entityName = configure.get("entityName");
				String _tmpTabName = configure.get("tableName");
				if (_tmpTabName == null) {
					continue;
				}
				// 表名称  
				String orignTableName = _tmpTabName.toLowerCase();
				// A missing field name or the literal text null becomes the empty string.
				String filedName = configure.get("fieldName") != null && !"null".equals(configure.get("fieldName"))
						? configure.get("fieldName").toLowerCase()
						: "";
				String flang = configure.get("flang");
				String dataType = configure.get("fdataType");

				// flang py marks a pinyin record; any other non-blank flang marks a multilingual
				// record whose table key gets the _l suffix, e.g. t_a with zh_CN goes under t_a_l.
				boolean isPy = PY.equals(flang);

				boolean isMultLnag = flang != null && flang.trim().length() != 0 && !isPy;

				String tableName = orignTableName;

				if (isMultLnag) {
					tableName = orignTableName + "_l";
				}

				String _tableName = tableName;
				Map<String, TableMeta> entityTableMeta = tableMetas.computeIfAbsent(_tableName,
						k -> new HashMap<String, TableMeta>(2));

				TableMeta table = entityTableMeta.computeIfAbsent(entityName, k -> {
					TableMeta tableM = new TableMeta(_tableName, isMultLnag);
					tableM.setEntityName(entityName);
					return tableM;
				});

				FieldMeta fm = table.getField(filedName);
				// A field is created once per table and entity; later records for it keep the
				// first record's property name and data type.
				if (fm == null) {
					fm = new FieldMeta();
					fm.setPropertyName(propertyName);
					fm.setFiledName(filedName);
					fm.setDatatype(dataType);
					table.addField(fm);
				}
				// 处理拼音需要特殊处理
				if (isMultLnag) {
					fm.addLangStr(flang);
					Map<String, TableMeta> entityTableMap = tableMetas.get(orignTableName);
					if (entityTableMap != null) {
						TableMeta tm = entityTableMap.get(entityName);
						if (tm != null) {
							FieldMeta f = tm.getField(filedName);
							if (f != null && f.isPy()) {
								fm.setPy(true);
							}
						}
					}
				} else if (isPy) {
					Map<String, TableMeta> entityTableMap = tableMetas.get(orignTableName + "_l");
					if (entityTableMap != null) {
						TableMeta tm = entityTableMap.get(entityName);
						if (tm != null) {
							FieldMeta f = tm.getField(filedName);
							if (f != null) {
								f.setPy(true);
							}
						}
					}
				}
				fm.setPy(fm.isPy() || isPy);
			}

			NotifyCache.get().put("fulltext_metaconfig_needRefresh",
					"fulltext_metaconfig_needRefresh");

			return tableMetas;
		} catch (Throwable e) {
			ExceptionLogger.error(ESFullTextMapper.class, "EsSyncFullTextMapping init error:", e);
		}

		return new HashMap<>();
	}

	public TableMeta getTableMeta(String tableName, String entityName) {
		return tablesMap.get(tableName).get(entityName);
	}

	public Map<String, TableMeta> getTableMetaMap(String tableName) {
		return tablesMap.get(tableName);
	}

	public TableMeta getTableMeta(String tableName) {
		// Returns the metadata of the first entity in HashMap order; an unknown table throws
		// NullPointerException.
		return tablesMap.get(tableName).values().iterator().next();
	}

	public boolean containsTable(String tableName) {
		// Double-checked so only one thread per monitor reloads while the refresh flag is missing.
		if (!NotifyCache.get().contains("fulltext_metaconfig_needRefresh")) {
			synchronized (this) {
				if (!NotifyCache.get().contains("fulltext_metaconfig_needRefresh")) {
					init();
				}
			}
		}

		return tablesMap.containsKey(tableName);
	}

	public Set<String> getEntityNames(String tableName) {
		Map<String, TableMeta> entityMetas = tablesMap.get(tableName);
		if (entityMetas != null) {
			return Collections.unmodifiableSet(entityMetas.keySet());
		}

		return Collections.emptySet();
	}

}
