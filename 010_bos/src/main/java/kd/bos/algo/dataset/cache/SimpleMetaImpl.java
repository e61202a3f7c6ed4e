/*
 * Serializable description of a cached dataset. The constructor fills every field except the
 * compressor, which stays null until setCompressor is called.
 */
package kd.bos.algo.dataset.cache;

import java.io.Serializable;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.RowMeta;

public class SimpleMetaImpl implements DataSetCacheMeta, Serializable {
	private static final long serialVersionUID = 1092929436311779822L;
	private String id;
	private RowMeta rowMeta;
	private int rowCount;
	private int pageSize;
	private String storageType;
	private String compressor;

	public SimpleMetaImpl(String id, RowMeta rowMeta, int rowCount, int pageSize, String storageType) {
		this.id = id;
		this.rowMeta = rowMeta;
		this.rowCount = rowCount;
		this.pageSize = pageSize;
		this.storageType = storageType;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public int getPageSize() {
		return pageSize;
	}

	@Override
	public int getRowCount() {
		return rowCount;
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * getId then reports the new id, and a CachedDataSetImpl built from this meta copies it.
	 */
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getStorageType() {
		return storageType;
	}

	public void setCompressor(String compressor) {
		this.compressor = compressor;
	}

	@Override
	public String getCompressor() {
		return compressor;
	}

	@Override
	public CachedDataSet getCachedDataSet() {
		// Each call builds a new CachedDataSetImpl whose SPI comes from this meta's storage type,
		// so a null type selects the key-value SPI.
		return new CachedDataSetImpl(this);
	}
}
