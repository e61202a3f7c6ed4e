/*
 * Holds one data sync config entry: which entity syncs to which destination type and region, under
 * which mapping rule and business type, and with which fields. create fills an entry from a row
 * map keyed by the column-name constants, and setMappingrule turns a blank mapping rule into "".
 * Fields added at runtime through addDynFiled are kept apart from the configured list and merged
 * in only when getEntityfields is read.
 */
package kd.bos.dts.syncconfig;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.datasync.ConfigureItemStatus;

public class SyncConfigInfo implements Serializable {
	private static final long serialVersionUID = 2311059640800089030L;

	public static final String col_entitynumber = "fentitynumber";
	public static final String col_destinationtype = "fdestinationtype";
	public static final String col_region = "fregion";
	public static final String col_mappingrule = "fmappingrule";
	public static final String col_entityfields = "fentityfields";
	public static final String col_ftimingsequence = "ftimingsequence";
	public static final String col_fid = "fid";
	public static final String col_status = "fstatus";
	public static final String col_businesstype= "fbusinesstype";
	private String entitynumber;
	private String destinationtype;
	private String region;

	private String mappingrule;
	private String configgedEntityfields;//配置的实体字段
    private String dynEntityfields;//dynamic db fileds
	private String businessType;
	private ConfigureItemStatus status;

	/**
	 * When unset, the id reads as 0 through getFid, which boxes it to Long.
	 */
	private long _id;

	private String timingSequenceField;

	/**
	 * A null map yields an entry with every field unset. Fid, timing sequence field and status are
	 * never read from the map, so they stay unset here.
	 */
	public static SyncConfigInfo create(Map<String, Object> value) {
		SyncConfigInfo scinfo = new SyncConfigInfo();
		if (value != null) {
			scinfo.setDestinationtype((String) value.get(SyncConfigInfo.col_destinationtype));
			scinfo.setConfiggedEntityfields((String) value.get(SyncConfigInfo.col_entityfields));
			scinfo.setEntitynumber((String) value.get(SyncConfigInfo.col_entitynumber));
			scinfo.setMappingrule((String) value.get(SyncConfigInfo.col_mappingrule));
			scinfo.setRegion((String) value.get(SyncConfigInfo.col_region));
			scinfo.setBusinessType((String)value.get(SyncConfigInfo.col_businesstype));
			
		}

		return scinfo;
	}

	public String getEntitynumber() {
		return entitynumber;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

	public String getDestinationtype() {
		return destinationtype;
	}

	public void setDestinationtype(String destinationtype) {
		this.destinationtype = destinationtype;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getMappingrule() {
		return mappingrule;
	}

	public void setMappingrule(String mappingrule) {
		// Null and whitespace-only input both become "", so once this setter has run,
		// getMappingrule never returns null and can be compared with equals directly.
		if (mappingrule == null || mappingrule.trim().length() == 0) {
			this.mappingrule = "";
		} else {
			this.mappingrule = mappingrule;
		}
	}

	// 非全字段时,合并配置字段与动态字段(去重)
	public String getEntityfields() {


		// With all fields configured, none (null, read as all fields by the callers) or no
		// dynamic fields, the configured list is returned unchanged.
		if(isAllFields() || configgedEntityfields == null || dynEntityfields == null || dynEntityfields.length()==0) {
			return configgedEntityfields;
		}

		if(configgedEntityfields.length() == 0) {
			return dynEntityfields;
		}

		// The merge goes through a HashSet, so duplicates are dropped case-sensitively and empty
		// items from stray commas are skipped. For configured "a,b" and dynamic "b,c" the result
		// holds a, b and c, in the set's order rather than the input order.
		Set<String> s = new HashSet<>();
		for(String item : configgedEntityfields.split(",")) {
			if(item.length() > 0) {
				s.add(item);
			}
		}

		for(String item: dynEntityfields.split(",")) {
			if(item.length() > 0) {
				s.add(item);
			}

		}
		return s.stream().collect(Collectors.joining(","));

	}

    public String getConfiggedEntityfields() {
        return configgedEntityfields;
    }

	public void setFid(long id) {
		this._id = id;
	}

	public Long getFid() {
		return this._id;
	}


	public void setConfiggedEntityfields(String entityfields) {
        this.configgedEntityfields = entityfields;
	}


	/**
	 * Only entity number, configured fields, destination type, mapping rule and region are
	 * printed; dynamic fields, business type, fid and status are left out.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("entitynumber:");
		sb.append(entitynumber);
		sb.append(",");
		sb.append("entityfields:");
		sb.append(configgedEntityfields);
		sb.append(",");
		sb.append("destinationtype:");
		sb.append(destinationtype);
		sb.append(",");
		sb.append("mappingrule:");
		sb.append(mappingrule);
		sb.append(",");
		sb.append("region:");
		sb.append(region);
		sb.append(",");

		return sb.toString();
	}


    /**
     * "*" and "" both mean all fields; null is not treated as all fields here.
     */
    public boolean isAllFields() {
        return "*".equals(configgedEntityfields) || "".equals(configgedEntityfields);
    }


	/**
	 * Null input is ignored, and nothing is recorded while all fields are configured, since the
	 * full set already covers any added field.
	 */
	public void addDynFiled(String filed) {
		if(filed == null || isAllFields()) {
			return;
		}
		if(this.dynEntityfields == null) {
			this.dynEntityfields = filed;
		}else {
			// Duplicates are checked case-insensitively, unlike the merge in getEntityfields: with
			// "A" stored, adding "a" changes nothing, while adding "b" gives "A,b".
			String[] filedsSet = this.dynEntityfields.split(",");
			for(String fd: filedsSet) {
				if(filed.equalsIgnoreCase(fd)) {
					return;
				}
			}

			this.dynEntityfields += "," + filed;

		}
	}

	public String getDynEntityfields() {
		return this.dynEntityfields;
	}

	public String getTimingSequenceField() {
		return this.timingSequenceField;
	}
	public void setTimingSequenceField(String timingSequenceField) {
		this.timingSequenceField=timingSequenceField;
	}

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }


	public ConfigureItemStatus getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = ConfigureItemStatus.getType(status);
	}
}
