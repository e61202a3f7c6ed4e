/*
 * Writes data-sync log rows into T_DTS_LOG on the basedata route through a lazily created
 * singleton. The public error, recordTask, recordInitImport and record methods each build a
 * sync-object label and a title, then pass them to writeRecord. writeRecord shortens the text and
 * inserts one row with a new global id and the current time. The error overloads send the
 * description to ExceptionLogger first, and record can sample its writes down to about one in ten.
 */
package kd.bos.dts.oplog;

import java.util.Date;
import java.util.Random;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.orm.datasync.OperationType;

/**
 * 本类写同步日志，日志表:t_dts_log，位于基础库。
 */
public class Oplog {

	private static final String INSERT_SQL = "INSERT into T_DTS_LOG(FID,fsyncobject,Ftitle,fsynclog,flogtime) values(?,?,?,?,?);";
	
	private Oplog() {
		
	}
	
	private static class OplogHolder{
		/**
		 * The JVM builds the instance the first time get touches this nested class, so creation is
		 * lazy and happens once.
		 */
		private static Oplog instance =new Oplog();
	}
	
	public static Oplog get() {
		return OplogHolder.instance;
	}
	
	public void error(SyncConfigCompareInfo info,String desc){
		ExceptionLogger.log(Oplog.class, "dtslog:"+desc);
		recordTask(info, desc);
	}	
	
	public void error(String destinationType,String optype,String entityNumber,int count,String desc){
		ExceptionLogger.log(Oplog.class, "dtslog:"+desc);
		// The title is the operation type with " error" added, so "insert" gives "insert error".
		recordError(destinationType, optype+" error", entityNumber, count, desc);
	}
	
	private void recordError(String destinationType,String optype,String entityNumber,int count,String desc){
		String syncobj=entityNumber+"["+destinationType+"]";
		String description="count: "+count +" [" +desc+"]";
		writeRecord(syncobj, optype, description);
	}	
	
	public void recordTask(SyncConfigCompareInfo info,String desc){
		// The label joins entity number, destination type and region, so entity "e1" with type "t"
		// and region "r" gives "e1[t-r]".
		String syncobj=info.getEntitynumber()+"["+info.getDestinationtype()+"-"+info.getRegion()+"]";
		String title=info.getOperationStates().getName()+"Config";
		if(OperationType.UPDATE==info.getOperationStates()){//如果为修改配置，则记录配置字段的变化
			title+=",from ["+info.getConfiggedEntityfields()+"] to ["+info.getConfiggedNewEntityFileds()+"]";
		}
		writeRecord(syncobj, title, desc);
	}
	
	/**
	 * 导入日志
	 * @param destinationType 目标类型
	 * @param optype 消息类型
	 * @param entityNumber 实体标识
	 * @param count 数量
	 * @param desc 描述
	 */
	public void recordInitImport(String destinationType,String optype,String entityNumber,int count,String desc){
		String syncobj=entityNumber+"["+destinationType+"]";
		String description="count: "+count +" [" +desc+"]";
		writeRecord(syncobj, optype, description);
	}
	
	/**
	 * Seeded with 1, so the sampling sequence is the same after every start.
	 */
	private Random r=new Random(1);

	/**
	 * 记录同步日志，开启 dts.record.opt.log 时按十分之一抽样记录
	 * @param destinationType 目标类型
	 * @param optype 消息类型
	 * @param entityNumber 实体标识
	 * @param count 数量
	 * @param desc 描述
	 */
	public void record(String destinationType,String optype,String entityNumber,int count,String desc){
		String syncobj=entityNumber+"["+destinationType+"]";
		String description="count: "+count +" [" +desc+"]";
		
		// Boolean.getBoolean reads the JVM system property. When it is true, a row is written only
		// when nextInt(10) returns 3, so about one call in ten is logged; otherwise every call
		// writes.
		if(Boolean.getBoolean("dts.record.opt.log")) {
			int  i=r.nextInt(10);
			if(i==3) {
				writeRecord(syncobj, optype, description);
			}		
		}else {
			writeRecord(syncobj, optype, description);
		}	
	}
	
	private void writeRecord(String syncobj,String type,String desc){
		// Descriptions over 500 characters are cut to their first 490, and titles over 100
		// characters to their first 99.
		if(desc.length()>500){
			desc=desc.substring(0, 490);
		}
		if(type.length()>100){
			type=type.substring(0,99);
		}
		long id=DB.genGlobalLongId();
		// The insert runs under a handle opened with TX.requiresNew and closed by
		// try-with-resources.
		try(TXHandle h=TX.requiresNew("bos_dts_Oplog")){
			DB.execute(DBRoute.basedata,INSERT_SQL,new Object[]{id,syncobj,type,desc,new Date()});
		}
		
	}
}
