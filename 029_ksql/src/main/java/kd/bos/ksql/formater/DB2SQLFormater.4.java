package kd.bos.ksql.formater;

import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlSubQueryTableSource;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlTableSourceBase;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.parser.Token;
import kd.bos.util.DisCardUtil;

/**
 * Formats statements for DB2, overriding how table sources and date/time literals are written.
 */
public class DB2SQLFormater extends SQLFormater {

	@Override
	protected void formatTableSource(SqlTableSourceBase tableSource) throws FormaterException {
		if (tableSource instanceof SqlTableSource) {

			SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
			// Catalog pseudo-table names are matched ignoring case and mapped into the system
			// schema; the GZT prefix check further down is case-sensitive.
			if(simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)){
				buffer.append(sysSchema()).append(".SYSTABLES");
			}
			else if(simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)){
				buffer.append(sysSchema()).append(".SYSCOLUMNS");
			}
			else if(simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)){
				buffer.append(sysSchema()).append(".SYSINDEXES");
			}
			else if(simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)){
				buffer.append(sysSchema()).append(".").append(constraintTable());
			}
			else if(simpleTableSource.name.startsWith("GZT")){
				// tables named GZT* are qualified with the session schema
				buffer.append("session.").append(simpleTableSource.name);
			} else {
				buffer.append(simpleTableSource.name);
			}
			if (simpleTableSource.alias != null && simpleTableSource.alias.length() != 0) {
				buffer.append(" ");
				buffer.append(simpleTableSource.alias.toUpperCase());
			}
		} else if (tableSource instanceof SqlJoinedTableSource) {
			SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;

			if (joinedTable.joinType == 4) {
				DisCardUtil.discard();
			}

			formatTableSource(joinedTable.left);
			// Subqueries found in each side are copied onto the join node, so the top-level source
			// ends up holding every nested subquery.
			tableSource.subQueries.addAll(joinedTable.left.subQueries);
			// Type 4 writes a comma join, but ON is still appended whenever a condition is set.
			switch (joinedTable.joinType) {
			case 0:
				buffer.append(" INNER JOIN ");
				break;
			case 1:
				buffer.append(" LEFT OUTER JOIN ");
				break;
			case 2:
				buffer.append(" RIGHT OUTER JOIN ");
				break;
			case 3:
				buffer.append(" FULL OUTER JOIN ");
				break;
			case 4:
				buffer.append(", ");
				break;
			default:
				// The left side is already in the buffer when an unknown join type throws.
				throw new FormaterException("error");
			}
			formatTableSource(joinedTable.right);
			tableSource.subQueries.addAll(joinedTable.right.subQueries);
			if (joinedTable.condition != null) {
				buffer.append(" ON ");
				formatExpr(joinedTable.condition);
			}
		} else if (tableSource instanceof SqlSubQueryTableSource) {
			SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;
			buffer.append("(");
			formatSelectBase(subQueryTableSource.subQuery);
			tableSource.subQueries.addAll(subQueryTableSource.subQuery.subQueries);
			buffer.append(")");
			if (tableSource.alias != null) {
				buffer.append(" ");
				buffer.append(tableSource.alias.toUpperCase());
			}
		} else {
			throw new FormaterException("not support tableSource:" + tableSource);
		}
	}

	@Override
	protected void formatDateTimeExpr(SqlDateTimeExpr expr) throws FormaterException {
		// A timeType other than the three handled codes yields an empty literal ''.
		buffer.append("'");
		// date and time
		if(expr.timeType()==-19000){
			// Each field is zero-padded to two digits only, e.g. 2024-03-07 09:05:00 prints as
			// '2024-03-07 09:05:00', while year 5 prints as 05.
			buffer.append(expr.getYear()<10?"0":"");
			buffer.append(expr.getYear());
			buffer.append(expr.getMonth()<10?"-0":"-");
			buffer.append(expr.getMonth());
			buffer.append(expr.getDate()<10?"-0":"-");
			buffer.append(expr.getDate());
			buffer.append(expr.getHour()<10?" 0":" ");
			buffer.append(expr.getHour());
			buffer.append(expr.getMinute()<10?":0":":");
			buffer.append(expr.getMinute());
			buffer.append(expr.getSecond()<10?":0":":");
			buffer.append(expr.getSecond());
		}
		// date only, written with midnight as time
		else if(expr.timeType()==-19001){
			buffer.append(expr.getYear()<10?"0":"");
			buffer.append(expr.getYear());
			buffer.append(expr.getMonth()<10?"-0":"-");
			buffer.append(expr.getMonth());
			buffer.append(expr.getDate()<10?"-0":"-");
			buffer.append(expr.getDate());
			buffer.append(" 00:00:00");
		}
		// time only
		else if(expr.timeType()==-19002){
			buffer.append(expr.getHour()<10?"0":"");
			buffer.append(expr.getHour());
			buffer.append(expr.getMinute()<10?":0":":");
			buffer.append(expr.getMinute());
			buffer.append(expr.getSecond()<10?":0":":");
			buffer.append(expr.getSecond());
		}
		buffer.append("'");
	}	
}
