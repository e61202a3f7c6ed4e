/*
 * Serializable base for generators that turn a query Row and its field names into RowInfo entries
 * buffered in consumrDatas. consumDatas hands the buffer to a consumer only when it is non-empty,
 * and clear empties it for the next batch.
 */
package kd.bos.dts.init;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.algo.Row;
import kd.bos.dts.RowInfo;

public abstract class AbstractRowGenerator implements Serializable{

	private static final long serialVersionUID = 4082124163118795035L;
	
	protected List<RowInfo> consumrDatas = new ArrayList<RowInfo>();

	public  void consumDatas(Consumer<List<RowInfo>> consumer){
		if(consumrDatas.size()>0){
			consumer.accept(consumrDatas);
		}
	}
	
	public void clear(){
		consumrDatas.clear();
	}
	
	public abstract void gen(Row row,String[] allFields);
	
	public abstract String getName();
	
	protected int getBatchSize() {
		// Reads the system property dts.fulltext.init.batchsize, defaulting to 1000.
		return Integer.getInteger("dts.fulltext.init.batchsize", 1000);
	}
	
}
