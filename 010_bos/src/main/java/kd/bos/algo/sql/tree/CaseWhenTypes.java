/*
 * Works out the single result type of a CASE expression from the result types of its WHEN clauses
 * and, if present, its ELSE. A single distinct type wins and null-typed results are ignored.
 * Differing numeric types widen to BigDecimal or Long, and any other mix throws with a hint to use
 * a cast.
 */
package kd.bos.algo.sql.tree;

import java.util.Arrays;
import java.util.HashSet;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.datatype.FractionalType;
import kd.bos.algo.datatype.IntegralType;
import kd.bos.algo.datatype.NullType;
import kd.bos.algo.datatype.NumericType;

public class CaseWhenTypes {
	public static DataType guessDataType(Expr caseWhenExpr, CaseWhenClause[] clauses, boolean hasElse) {
		// One slot per clause plus one for the ELSE, which is read as the last child of the CASE
		// node.
		DataType[] types = new DataType[clauses.length + (hasElse ? 1 : 0)];
		for (int i=0; i<clauses.length; i++) {
			types[i] = clauses[i].getResultExpr().getDataType();
		}
		if (hasElse) {
			Expr elseExpr = caseWhenExpr.getChild(caseWhenExpr.getChildrenCount() - 1);
			types[types.length - 1] = elseExpr.getDataType();
		}
		
		return guessTypes(caseWhenExpr, types);
	}
	
	private static DataType guessTypes(Expr caseWhenExpr, DataType[] types) {
		boolean hasIntegral = false;
		boolean hasFractionalType = false;
		boolean hasNotNumber = false;
		HashSet<DataType> set = new HashSet<>();
		HashSet<DataType> anySet = new HashSet<>();
		int anyCount = 0;
		
		// AnyType entries are only counted; null-typed entries still set flags but never enter
		// set.
		for (int i=0; i<types.length; i++) {
			DataType type =types[i];
			
			if (type == AnyType.instance) {
				anySet.add(type);
				anyCount++;
				continue;
			}
			
			if (type != DataType.NullType) {
				set.add(type);
			}
			
			if (!(type instanceof NumericType || type instanceof AnyType || type instanceof NullType)) {
				hasNotNumber = true;
			} 

			if (type instanceof IntegralType) {
				hasIntegral = true;
			} 
			
			if (type instanceof FractionalType) {
				hasFractionalType = true;
			}
		}
		
		// e.g. [Integer, Null] leaves set holding only Integer, so Integer is returned; all-null
		// results give NullType.
		if (anyCount == types.length) {
			return AnyType.instance;
		} else if (set.isEmpty()) {
			return DataType.NullType;
		} else if (set.size() == 1) {
			for (int i=0; i<types.length; i++) {
				if (!(types[i] instanceof NullType)) {
					return types[i];
				}
			}
		}
		
		// Reached only with two or more distinct non-null types.
		if (hasNotNumber) {
			throw new AlgoException("Case when only support same datatypes, but " + Arrays.toString(types) + " found, you can use cast(expr as datatype) to cast the same types.\r\n" + caseWhenExpr);
		}
		
		// e.g. an integral and a fractional type give BigDecimalType, two distinct integral types
		// give LongType, and numeric types that are neither fall through to the error.
		if (hasFractionalType) {
			return DataType.BigDecimalType;
		} else if (hasIntegral) {
			return DataType.LongType;
		} 
		
		throw new AlgoException("Can't guess dataType for: " + caseWhenExpr.sql());
	}
}
