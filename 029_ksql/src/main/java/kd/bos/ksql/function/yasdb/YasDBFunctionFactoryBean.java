/*
 * Maps each KSQLFunctionType to the translator that renders it for this dialect, building a new
 * instance on every call. Several types share one translator, which then tells them apart by the
 * method name in the call; the log, trim and date-part classes work this way. A type with no case
 * throws IllegalArgumentException, and the message carries the function's name.
 */
package kd.bos.ksql.function.yasdb;

import kd.bos.ksql.function.FunctionFactoryBean;
import kd.bos.ksql.function.KSQLFunction;
import kd.bos.ksql.function.KSQLFunctionType;

public class YasDBFunctionFactoryBean implements FunctionFactoryBean {

  /**
   * No instance is cached, so two calls never return the same object.
   */
  @Override
  public KSQLFunction getFunction(KSQLFunctionType functionType) {
    switch (functionType) {
      case ABS:
        return new YasDBABSFunction();
      case ASCII:
        return new YasDBASCIIFunction();
      case ACOS:
        return new YasDBACOSFunction();
      case ASIN:
        return new YasDBASINFunction();
      case ATAN:
        return new YasDBATANFunction();
      case ATN2:
        return new YasDBATN2Function();
      case CEILING:
        return new YasDBCeilingFunction();
      case COS:
        return new YasDBCOSFunction();
      case EXP:
        return new YasDBEXPFunction();
      case FLOOR:
        return new YasDBFloorFunction();
      case MOD:
        return new YasDBModFunction();
      case PI:
        return new YasDBPIFunction();
      // LOG and LOG10 share one class, which emits LN(x) for LOG and LOG(10, x) for LOG10 based on
      // the method name.
      case LOG:
      case LOG10:
          return new YasDBLogFunction();
      case POWER:
        return new YasDBPowerFunction();
      case ROUND:
        return new YasDBRoundFunction();
      case SIGN:
        return new YasDBSignFunction();
      case SQRT:
        return new YasDBSQRTFunction();
      case TAN:
        return new YasDBTANFunction();
      case CHAR:
        return new YasDBCharFunction();
      case CHARINDEX:
        return new YasDBCharIndexFunction();
      case CONCAT:
        return new YasDBConcatFunction();
      // LEFT, RIGHT and SUBSTRING all share a single translator.
      case LEFT:
      case RIGHT:
      case SUBSTRING:
        return new YasDBSubstrFunction();
      // LEN and LENGTH both map to YasDBLenFunction, which emits LENGTH(x).
      case LEN:
      case LENGTH:
        return new YasDBLenFunction();
      case LOWER:
      case LCASE:
        return new YasDBLowerFunction();
      // TRIM reuses the LTRIM translator, which rewrites it as LTRIM(RTRIM(x)) after checking the
      // method name.
      case LTRIM:
      case TRIM:
      case RTRIM:
        return new YasDBLtrimFunction();
      case REPLACE:
        return new YasDBReplaceFunction();
      case TOCHAR:
      case TO_CHAR:
        return new YasDBToCharFunction();
      case CONVERT:
        return new YasDBConvertFunction();
      case UPPER:
      case UCASE:
        return new YasDBUpperFunction();
      case CURTIME:
        return new YasDBCurtimeFunction();
      case CURDATE:
        return new YasDBCurdateFunction();
        
      // These ten date-part types share YasDBDayOfFunction, which reads the method name to pick
      // its TO_CHAR mask, so a type added here needs a matching branch there.
      case DAYOFYEAR:
      case DAYOFWEEK:
      case DAYOFMONTH:
      case MINUTE:
      case MONTH:
      case HOUR:
      case YEAR:
      case WEEK:
      case SECOND:
      case QUARTER:
        return new YasDBDayOfFunction();
      
      case DAYNAME:
      case MONTHNAME:
        return new YasDBNameFunction();
        
      case DATEDIFF:
        return new YasDBDateDiffFunction();
      case DATETIMEADD:
      case DATEADD:
        return new YasDBDateAddFunction();
        
      case SIN:
        return new YasDBSinFunction();
      // GETDATE and NOW both become SYSDATE and reject any arguments.
      case GETDATE:
      case NOW:
        return new YasDBGetDateFunction();
      // DATENAME is kept apart from the date-part group: it returns text from TO_CHAR, while the
      // group wraps TO_CHAR in TO_NUMBER.
      case DATENAME:
        return new YasDBDateNameFunction();
      case ADD_YEARS:
      case ADD_MONTHS:
      case ADD_SECONDS:
      case ADD_MINUTES:
      case ADD_HOURS:
      case ADD_DAYS:
          return new YasDBAddDaysFunction();
        
      // DAYS_BETWEEN and MONTHS_BETWEEN each take two arguments and subtract the first from the
      // second.
      case DAYS_BETWEEN:
          return new YasDBDaysBetweenFunction();
      case MONTHS_BETWEEN:
          return new YasDBMonthBetweenFunction();
          
      case TO_DATE:
          return new YasDBToDateFunction();
      case TO_INTEGER:
      case TO_INT:
          return new YasDBToIntFunction();
      case BLOB:
      case TO_BLOB:
        return new YasDBToBlobFunction();
      case TO_NUMBER:
        return new YasDBToNumberFunction();
      case DEC:
      case DECIMAL:
      case TO_DECIMAL:
        return new YasDBToDecimalFunction();
      case NULLIF:
        return new YasDBNullIfFunction();
      case ISNULL:
        return new YasIsNullFunction();
      case TOVARCHAR:
      case TO_VARCHAR:
      case TO_NVARCHAR:
      case TONVARCHAR:
        return new YasDBToVarcharFunction();
      case NATIVE_TYPE:
        return new YasDBNativeTypeFunction();
      // Any type not listed above reaches this branch.
      default:
        throw new IllegalArgumentException("not support this function [" + functionType.getFunctionName() + " ]");
    }
  }
}
