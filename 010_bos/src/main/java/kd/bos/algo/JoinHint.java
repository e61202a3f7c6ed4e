/*
 * Join options for two-table joins. The merge, nested and HHJ choices are plain boolean fields
 * that default to false, while nullAsZero is kept in the inherited Hint key-value entries.
 */
package kd.bos.algo;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * ２表Join的参数
 */
@SdkPublic
public class JoinHint extends Hint {

	private static final String NULL_AS_ZERO = "nullAsZero";

	/** 内部使用的参数. */
	private boolean useHHJ = false;

	private boolean useNest = false;

	/** 使用Merge Join Algorithm.(须右表以leftField排序，且leftFiled必须为int) */
	private boolean useMerge = false;

	public boolean isUseMerge() {
		return useMerge;
	}

	public void setUseMerge(boolean useMerge) {
		this.useMerge = useMerge;
	}

	@SdkInternal
	public void setUseHHJ(boolean useHHJ) {
		this.useHHJ = useHHJ;
	}

	@SdkInternal
	public boolean isUseHHJ() {
		return useHHJ;
	}

	public void setUseNest(boolean useNest) {
		this.useNest = useNest;
	}

	public boolean isUseNest() {
		return useNest;
	}


    public void setNullAsZero(boolean nullAsZero){
        // Stored under the key nullAsZero in the inherited Hint entries; isNullAsZero reads it
        // back and returns false when it was never set.
        super.put(NULL_AS_ZERO, nullAsZero);
    }

    public boolean isNullAsZero(){
        return super.getBoolean(NULL_AS_ZERO, false);
    }
}
