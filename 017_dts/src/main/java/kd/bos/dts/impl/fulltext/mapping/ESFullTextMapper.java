/*
 * Converts database rows into documents for the full-text store of one region, using the table and
 * field layout loaded by EsConfigMonitor. Each document holds pkid and entityname plus one entry
 * per configured field, named property_datatype or, for multilingual tables,
 * property_lang_datatype, with an extra pinyin entry for fields marked as pinyin. All tables of a
 * region go to one shared index, and ids join entity name and key so rows of different entities
 * stay apart. Property add and delete requests go to a FullTextUpdaterImpl built per call.
 */
package kd.bos.dts.impl.fulltext.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dts.RowInfo;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.impl.fulltext.Mapper;
import kd.bos.fulltext.FullTextUpdater;
import kd.bos.fulltext.MatchProperty;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.fulltext.common.util.PinYinUtil;
import kd.bos.fulltext.impl.FullTextUpdaterImpl;
import kd.bos.fulltext.storage.FieldValue;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class ESFullTextMapper implements Mapper {
	public static final String FULLTEXT_DATA_TYPE = "t_data";
	/**
	 * Maximum number of characters turned into pinyin, read once from dts.fulltext.py.maxtranssize
	 * with default 10; a non-numeric value makes class initialization fail with
	 * NumberFormatException.
	 */
	private static final int PYMAXSTRING = Integer
			.parseInt(System.getProperty("dts.fulltext.py.maxtranssize", "10"));
	protected String region;

	public ESFullTextMapper() {
	}

	public ESFullTextMapper(String region) {
		// A null or empty region falls back to quicksearch, and the region's layout is loaded
		// right away so later lookups find table metadata.
		if (region == null || region.length() == 0) {
			region = "quicksearch";
		}

		this.region = region;
		EsConfigMonitor.get(region).init();
	}

	@Override
	public Map<?, ?> convert2Es(String tableName, RowInfo row) {
		// The table must have metadata; an unconfigured table makes getTableMeta throw
		// NullPointerException, which a prior checkTable call avoids.
		TableMeta tableMeta = EsConfigMonitor.get(this.region).getTableMeta(tableName, row.getEntityNumber());
		return _convert2Es(tableMeta, row);
	}

	@Override
	public String getKeyId(RowInfo row) {
		String table = row.getTable();
		TableMeta tableMeta = EsConfigMonitor.get(this.region).getTableMeta(table, row.getEntityNumber());
		// Example: entity name abc and key 42 give the id abc42, with no separator.
		String id = CommonUtils.getIdByEntityNamePkId(tableMeta.getEntityName(), row.getKey());
		return id;
	}

	private Map<String, Object> _convert2Es(TableMeta tableMeta, RowInfo row) {
		Map<String, Object> data = row.getData();
		Map<String, Object> result = new HashMap<>();

		List<FieldValue> fvList = new ArrayList<FieldValue>();
		Object pkId = row.getKey();

		FieldValue fvPkId = new FieldValue("pkid", String.valueOf(pkId));
		fvList.add(fvPkId);

		FieldValue fvEntityName = new FieldValue("entityname", tableMeta.getEntityName());
		fvList.add(fvEntityName);

		FieldMeta[] fields = tableMeta.getFields();
		// Multilingual rows carry their language in flocaleid; field names are lowercased before
		// lookup here, while the plain branch uses them as stored.
		if (tableMeta.isMultLangTable()) {
			String lang = (String) data.get("flocaleid");
			for (FieldMeta field : fields) {
				String filedName = field.getFiledName().toLowerCase();

				if (data.containsKey(filedName)) {
					FieldValue fvFieldName = new FieldValue(
							CommonUtils.getLangPN(field.getPropertyName(), lang) + "_" + field.getDatatype(),
							data.get(filedName));
					fvList.add(fvFieldName);

					// 多语言中文时也需要保持一个拼音属性
					if (field.isPy() && "zh_CN".equalsIgnoreCase(lang)) {
						Object pyValue = data.get(filedName);

						try {
							// If conversion fails the error is logged and the raw column value is
							// stored as the pinyin value.
							pyValue = getPYValue(pyValue + "");
						} catch (BadHanyuPinyinOutputFormatCombination e) {
							ExceptionLogger.error(ESFullTextMapper.class, "trans py error ", e);
						}

						FieldValue fvFieldNamePY = new FieldValue(
								CommonUtils.getPinyinPN(field.getPropertyName()) + "_" + field.getDatatype(),
								pyValue);
						fvList.add(fvFieldNamePY);
					}
				}
			}

		} else {
			for (FieldMeta field : fields) {
				String filedName = field.getFiledName();
				if (data.containsKey(filedName)) {
					Object fieldData = data.get(filedName);
					// Null and empty values are skipped in this branch only; the multilingual
					// branch stores them as they are.
					if (fieldData != null && !"".equals(fieldData)) {
						FieldValue fvFieldName = new FieldValue(field.getPropertyName() + "_" + field.getDatatype(),
								fieldData);
						fvList.add(fvFieldName);
					}

					// 添加拼音属性
					if (field.isPy()) {
						Object pyValue = data.get(filedName);

						try {
							pyValue = getPYValue(pyValue + "");
						} catch (BadHanyuPinyinOutputFormatCombination e) {
							ExceptionLogger.error(ESFullTextMapper.class, "trans py error ", e);
						}

						FieldValue fvFieldNamePY = new FieldValue(
								CommonUtils.getPinyinPN(field.getPropertyName()) + "_" + field.getDatatype(),
								pyValue);
						fvList.add(fvFieldNamePY);
					}
				}
			}
		}
		// Entries are applied in list order, so a later entry with the same name overwrites an
		// earlier one.
		fvList.forEach(v -> {
			result.put(v.getName(), v.getValue());
		});

		return result;
	}

	/**
	 * 默认只转换前10
	 * 
	 * @param pyValue
	 */
	protected Object getPYValue(String pyValue) throws BadHanyuPinyinOutputFormatCombination {
		// Example: with the default limit of 10, a 14-character value is cut to its first 10
		// characters before PinYinUtil merges it.
		if (pyValue.length() > PYMAXSTRING) {
			pyValue = pyValue.substring(0, PYMAXSTRING);
		}
		return PinYinUtil.getMergePinyin(pyValue);
	}

	@Override
	public boolean checkTable(String tableName) {

		if (EsConfigMonitor.get(this.region).containsTable(tableName)
				&& !DataSyncConfigCache.get().isRelationtable(tableName)) {
			return true;
		}

		return false;
	}

	@Override
	public String getFieldStoredName(String tableName, String filed) {
		// Uses the metadata of whichever entity comes first for the table; a field without
		// metadata keeps its given name.
		TableMeta tableMeta = EsConfigMonitor.get(this.region).getTableMeta(tableName);

		FieldMeta fieldMeta = tableMeta.getField(filed);
		if (fieldMeta == null) {
			return filed;
		}

		return fieldMeta.getPropertyName() + "_" + fieldMeta.getDatatype();
	}

	@Override
	public String getIndexName(String object) {
		// The table argument is ignored: every table of the region shares the prefix plus _data
		// index.
		return CommonUtil.getIndexNamePrefix(this.region) + "_data";
	}

	@Override
	public String getESDataType() {
		return FULLTEXT_DATA_TYPE;
	}

	@Override
	public void setRegion(String region) {
		this.region = region;

	}

	@Override
	public List<RowInfo> preHandle(List<RowInfo> rowInfos) {

		return rowInfos;
	}

	@Override
	public void deleteEntity(String entityNumber) {

		getUpdate(region).deleteAll(entityNumber);
	}

	@Override
	public void deleteEntityFileds(String entityNumber, List<MatchProperty> match) {
		getUpdate(region).deleteProperty(entityNumber, match.toArray(new MatchProperty[0]));
	}

	@Override
	public void initCreateEntityMeta(String entityNumber, List<MatchProperty> match) {
		FullTextUpdater ftu = getUpdate(region);
		ftu.addProperty(entityNumber, match.toArray(new MatchProperty[0]));
	}

	private FullTextUpdater getUpdate(String region) {
		return new FullTextUpdaterImpl(region);

	}
}
