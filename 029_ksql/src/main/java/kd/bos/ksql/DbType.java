/*
 * Turns a numeric database type code into a display name with one switch case per code.
 */
package kd.bos.ksql;

/**
 * Names of the database type codes that KDConnection.getDbType() gives, after the dialect
 * TransUtil.createFormater picks for each code.
 */
public class DbType {

	/**
	 * The dialect name, e.g. 5 gives "PostgreSQL"; an unknown code gives the code itself.
	 */
	public static String getName(int dbType) {
		switch (dbType) {
		case 1:
			return "DB2";
		case 2:
			return "Oracle";
		case 3:
			return "SQLServer";
		case 5:
			return "PostgreSQL";
		case 9:
			return "DB2AS400";
		case 10:
			return "Derby";
		case 11:
			return "DM";
		case 12:
			return "GS";
		case 14:
			return "GaussDB";
		case 15:
			return "KingBase";
		case 16:
			return "Vastbase";
		case 18:
			return "GBase";
		case 20:
			return "YasDB";
		case 21:
			return "OceanBaseForOracle";
		case 101:
			return "HANA";
		// Codes with no name come back as digits. These include 6, 13, 17 and 19, which
		// createFormater still accepts, so 6 gives "6" and 13 gives "13".
		default:
			return String.valueOf(dbType);
		}
	}
}
