package kd.bos.dts.config.change;

import kd.bos.db.DB;
import kd.bos.db.RequestContextInfo;

public interface DtsConfigChangeListener {
	void onConfigChange(DtsConfigChangeInfo changeInfo);

	/**
	 * Builds tenant#account#businessType#entityName#appid followed by '#' and a new global long id, so
	 * every call gives a distinct value.
	 */
	static String currentKey(String businessType, String entityName, String appid) {
		RequestContextInfo rci = RequestContextInfo.get();
		return rci.getTenantId() + '#' + rci.getAccountId() + '#' + businessType + '#' + entityName + '#' + appid
				+ '#' + DB.genGlobalLongId();
	}

	/**
	 * Splits on '#', so any field containing '#' shifts the later fields.
	 */
	static DtsConfigChangeInfo fromKey(String key) {
		String[] segs = key.split("#");
		return new DtsConfigChangeInfo(segs[0], segs[1], segs[2], segs[3], segs[4]);
	}
}
