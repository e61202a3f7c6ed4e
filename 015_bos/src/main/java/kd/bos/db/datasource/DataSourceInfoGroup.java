/*
 * Holds the data sources behind one key: at most one write source and a list of read candidates,
 * chosen by a SmoothWeightedBalancing weighted by each config's load factor. The constructor and
 * add both pass each source through doAdd and then rebuild the balancer and the immutable
 * read-only config list in initBalancing. serve hands out sources, and the two find methods locate
 * a source that can share with a new config. changePWD and close act on the write source and the
 * read sources together.
 */
package kd.bos.db.datasource;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bundle.Resources;
import kd.bos.db.datasource.x.XDataSource;
import kd.bos.ksql.CONSTANT;

class DataSourceInfoGroup implements AutoCloseable {

	private String key;
	private SmoothWeightedBalancing balancing;
	private DataSourceInfo rw;
	private List<DataSourceInfo> rList = new ArrayList<DataSourceInfo>();
	private List<DBConfig> readOnlyDBConfigs; 

	DataSourceInfoGroup(String key, DataSourceInfo... dss) {
		this.key = key;
		for (DataSourceInfo ds : dss) {
			doAdd(ds);
		}
		initBalancing();
	}
	
	/**
	 * Only sources with a load factor above zero enter rList; when there are none, the write
	 * source serves reads too. Example: rw has load factor 0 and there are no readers, so rList is
	 * [rw] with weight 0, which is forced to 1 so the balancer gets a positive weight.
	 */
	private void initBalancing() {
		readOnlyDBConfigs = new ArrayList<DBConfig>();
		if(rList.size() == 0 && rw != null) {
			rList.add(rw);
		}
		int i=0;
		int[] weights  = new int[rList.size()];
		for (DataSourceInfo ds : rList) {
			weights[i++] = ds.getDBConfig().getLoadFactor();
			if (ds.getDBConfig().isReadOnly()) {
				readOnlyDBConfigs.add(ds.getDBConfig());
			}
		}
		if(weights.length == 1 && rList.get(0) == rw && weights[0] <=0) {
			weights[0]=1;
		}
		balancing = new SmoothWeightedBalancing(weights);
		readOnlyDBConfigs = ImmutableList.copyOf(readOnlyDBConfigs);
	}
	
	/**
	 * A write source sets rw, and any source with a positive load factor joins the read list. A
	 * second write source while rw is set reaches the RuntimeException that names both, except
	 * that in shard mode re-adding the same rw instance returns quietly.
	 */
	private void doAdd(DataSourceInfo ds) {
		if(!ds.getDBConfig().isReadOnly()) {
			if (rw != null) {
				if(CONSTANT.CONNECTION_SHARD) {
					if(ds == rw) {
						return;
					}
					if (ds.getDBConfig().getLoadFactor()>0) {
						rList.add(ds);
					}
					
				}
				String msg = key + Resources.get("bos-dbengine", "DataSourceInfoGroup_0", "不允许有两个或以上的写库: 新加入=")
				+ ds.getRouteKey() + '#' + ds.getDBConfig().getId() + '#' + ds.getDBConfig().getSharingId() + '#' + ds
						+ Resources.get("bos-dbengine", "DataSourceInfoGroup_1", ", 已存在=") + rw.getRouteKey() + '#' + rw.getDBConfig().getId() + '#'
						+ rw.getDBConfig().getSharingId() + '#' + rw;
				RuntimeException e = new RuntimeException(msg);
				throw e;
			} 
			rw = ds;
			if (ds.getDBConfig().getLoadFactor()>0) {
				rList.add(ds);
			}
		} else{
			if (ds.getDBConfig().getLoadFactor()>0) {
				rList.add(ds);
			}
		}
		
	}
	
	void add(DataSourceInfo ds) {
		doAdd(ds);
		initBalancing();

	}

	/**
	 * Reads are balanced over rList, which may hold rw itself as the fallback; writes, and reads
	 * when rList is empty, need rw.
	 */
	DataSourceInfo serve(boolean readOnly) {
		if (readOnly && !rList.isEmpty()) {
			return rList.get(balancing.getNextIndex());
		}
		if (rw == null) {
			String msg = Resources.get("bos-dbengine", "DataSourceInfoGroup_2", "数据中心未配置写库: ") + key;
			throw new RuntimeException(msg);
		} else {
			return rw;
		}
	}
	
	List<DBConfig> getReadOnlyDBConfigs() {
		return readOnlyDBConfigs;
	}
	
	boolean hasWriteDataSource() {
		return rw != null;
	}
	
	/**
	 * A writable config is matched only against rw, and a read-only one against rList in order;
	 * the first match is returned, or null. findSharedDataSource below does the same using
	 * canSharingDB instead of askForSharing.
	 */
	DataSourceInfo findForSharing(DBConfig conf) {
		if (!conf.isReadOnly()) {
			if (rw != null && rw.askForSharing(conf)) {
				return rw;
			}
		} else {
			for (DataSourceInfo ds : rList) {
				if (ds.askForSharing(conf)) {
					return ds;
				}
			}
		}
		return null;
	}

	DataSourceInfo findSharedDataSource(DBConfig config) {
		if(!config.isReadOnly()) {
			if (rw != null) {
				DBConfig dbConfig = rw.getDBConfig();
				if (dbConfig.canSharingDB(config)) {
					return rw;
				}
			}
		} else {
			for (DataSourceInfo ds : rList) {
				DBConfig dbConfig = ds.getDBConfig();
				if (dbConfig.canSharingDB(config)) {
					return ds;
				}
			}
		}
		
		return null;
	}
	
	@Override
	public void close() throws Exception {
		// rw can also sit in rList, so it is closed once here and skipped in the loop.
		if(rw != null) {
			rw.close();			
		}
		for (DataSourceInfo r : rList) {
			if(r != rw) {
				r.close();
			}
		}
		
	}
	
	/**
	 * The set drops the duplicate when rw is also a read entry.
	 */
	Set<XDataSource> getXDataSourceSet() {
		Set<XDataSource> set = new HashSet<XDataSource>();
		if(rw != null) {
			set.add(rw.getXDataSource());
		}
		if(rList.size() > 0) {
			for (DataSourceInfo dsi : rList) {
				set.add(dsi.getXDataSource());
			}
		}
		return set;
	}

	DataSourceInfo getRw() {
		return rw;
	}

	List<DataSourceInfo> getReadList() {
		return Collections.unmodifiableList(rList);
	}
	
	/**
	 * Updates the password on every source of the same read or write kind that canSharing accepts,
	 * changing the XDataSource and the config and logging only when the password actually differs;
	 * the set keeps rw from being handled twice.
	 */
	void changePWD(DBConfig config) {
		boolean readOnly = config.isReadOnly();
		String pwd = config.getPassword();
		Set<DataSourceInfo> set = new HashSet<DataSourceInfo>(rList.size()+1);
		if (rw != null) {
			set.add(rw);
		}
		set.addAll(rList);
		for (DataSourceInfo ds : set) {
			DBConfig dbConfig = ds.getDBConfig();
			if (((readOnly && dbConfig.isReadOnly())||(!readOnly &&!dbConfig.isReadOnly())) && dbConfig.canSharing(config)) {
				if(!dbConfig.getPassword().equals(pwd)) {
					ds.getXDataSource().setPassword(pwd);
					dbConfig.setPassword(pwd);
					DataSourceChangedLogger.log("change pwd: " + dbConfig.getSharingId());
				}
			}
		}
		
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("balancing(" + balancing + ")");
		sb.append(", rw(" + rw + ")");
		// A read list holding only rw is printed as r=rw.
		if (rList.size() == 1 && rList.get(0) == rw) {
			sb.append(", r=rw");
		} else {
			sb.append(", r=([" + rList + "])");
			
			int n = rList.size();
			for (int i = 0; i< n; i++) {
				if (i>0) {
					sb.append(", ");
				}
				DataSourceInfo dsi = rList.get(i);
				sb.append((dsi == rw) ? "rw" : dsi);
			}
		}
		return sb.toString();
	}
	
	
}
