/*
 * Builds DB delete requests for the t_monitor_api_metadata table and runs them through the
 * metadata statement; clear deletes rows whose update time is older than the configured age.
 */
package kd.bos.government.metadata.api;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBRequest;

/**
 * 清理掉超过设定时间的apiMetaData数据
 */
public class ApiMetadataHistoricalDataClean {
	
	/**
	 * 执行清理
	 */
	public static void clear() {
		DBRequest dbRequest = getClearHystroyRequest();
		MetadataFactory.getStatement().executeDelete(dbRequest);
	}
	
	private static DBRequest getClearHystroyRequest() {
		DBRequest dbRequest = new DBRequest();
		String deleteSql = "delete from t_monitor_api_metadata where fid in (select top 2000,0 fid from t_monitor_api_metadata where fupdatetime < ?)";
		List<LocalDate> deleteList = new ArrayList<>(1);
		// The cutoff is today minus gov.api.metadata.Historical.month months, default 2, so with
		// no property set only rows not updated for over two months are selected.
		Collections.addAll(deleteList,LocalDate.now().minusMonths(Integer.getInteger("gov.api.metadata.Historical.month", 2)));
		dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(deleteSql, deleteList));
		return dbRequest;
	}
	
	/**
	 * 清理重复的数据
	 * @return
	 */
	private static DBRequest getClearDuplicateDataRequest() {
		DBRequest dbRequest = new DBRequest();
		// Keeps the smallest fid for each fappid and fapiname pair and deletes every other row;
		// this statement has no bind parameters.
		String deleteSql = "DELETE FROM t_monitor_api_metadata WHERE fid NOT IN (SELECT b.bid FROM (SELECT min(fid) bid FROM t_monitor_api_metadata group BY fappid,fapiname)b)";
		dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(deleteSql, null));
		return dbRequest;
	}
}
