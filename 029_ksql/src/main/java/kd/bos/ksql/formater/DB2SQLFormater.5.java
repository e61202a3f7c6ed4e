package kd.bos.ksql.formater;

import java.util.Locale;
import kd.bos.ksql.datatype.DataType;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDoubleExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlLongExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;

/**
 * Formats KSQL expressions as DB2 SQL.
 */
public class DB2SQLFormater extends SQLFormater {

    // <method name="formatMethodInvokeExpr">
    //     <desc>Formats a method invocation expression as a DB2 function call.</desc>
    //     <step>Emit expr.owner followed by "." when present.</step>
    //     <step>If methodName equals "ABS" and there is exactly one argument: emit "ABS(" + arg0 + ")".</step>
    //     <step>If methodName equals "ABS" but the size is not 1: throw FormaterException with message "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "ACOS" and there is exactly one argument: emit "ACOS(" + arg0 + ")".</step>
    //     <step>If methodName equals "ACOS" but the size is not 1: throw FormaterException with message "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "ASIN" and there is exactly one argument: emit "ASIN(" + arg0 + ")".</step>
    //     <step>If methodName equals "ASIN" but the size is not 1: throw FormaterException with message "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "ATAN" and there is exactly one argument: emit "ATAN(" + arg0 + ")".</step>
    //     <step>If methodName equals "ATAN" but the size is not 1: throw FormaterException with message "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "ATN2": if there are exactly two arguments emit "ATAN2(" + arg1 + ", " + arg0 + ")"; otherwise throw FormaterException "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "CEILING" with one argument: emit "CEILING(" + arg0 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "COS" with one argument: emit "COS(" + arg0 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "EXP" with one argument: emit "EXP(" + arg0 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "FLOOR" with one argument: emit "FLOOR(" + arg0 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "MOD" with two arguments: emit "MOD(" + arg0 + ", " + arg1 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "LOG" with one argument: emit "LOG(" + arg0 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "POWER" with two arguments: emit "POWER(" + arg0 + ", " + arg1 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "ROUND" with two arguments: emit "ROUND(" + arg0 + ", " + arg1 + ")".</step>
    //     <step>Else if methodName equals "ROUND" with three arguments: require the third argument to be an SqlIntExpr, else throw FormaterException "ERROR".</step>
    //     <step>From that third argument's text, parse value. When value is 0, emit "ROUND(" + arg0 + ", " + arg1 + ")".</step>
    //     <step>Otherwise emit "TRUNC(" + arg0 + ", " + arg1 + ")" — note the third argument is not printed.</step>
    //     <step>If methodName equals "ROUND" with any other parameter count: throw FormaterException "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "SIGN" with one argument: emit "SIGN(" + arg0 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "SIN" with one argument: emit "SIN(" + arg0 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "SQRT" with one argument: emit "SQRT(" + arg0 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "TAN" with one argument: emit "TAN(" + arg0 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "ASCII" with one argument: emit "ASCII(" + arg0 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "CHAR" with one argument: emit "CHR(" + arg0 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "CHARINDEX": with two arguments emit "LOCATE(" + arg0 + ", " + arg1 + ")"; with three arguments emit "LOCATE(" + arg0 + ", " + arg1 + ", " + arg2 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "CONCAT" with two arguments: emit "CONCAT(" + arg0 + ", " + arg1 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "LEFT" with two arguments: emit "LEFT(" + arg0 + ", " + arg1 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "LEN" with one argument: emit "LENGTH(" + arg0 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "LENGTH" with one argument: emit "LENGTH(" + arg0 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "LOWER" with one argument: emit "LCASE(" + arg0 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "LCASE" with one argument: emit "LCASE(" + arg0 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "LTRIM" with one argument: emit "LTRIM(" + arg0 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "REPLACE" with three arguments: emit "REPLACE(" + arg0 + ", " + arg1 + ", " + arg2 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "RIGHT" with two arguments: emit "RIGHT(" + arg0 + ", " + arg1 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "RTRIM" with one argument: emit "RTRIM(" + arg0 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "SOUNDEX" with one argument: emit "SOUNDEX(" + arg0 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "SUBSTRING" with three arguments: emit "SUBSTR(" + arg0 + ", " followed by the second argument and then ", " and the third argument and ")"; an integer literal start index of 0 is replaced by 1 and a negative one throws; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "TRIM" with one argument: emit "LTRIM(RTRIM(" + arg0 + "))"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "UCASE" with one argument: emit "UCASE(" + arg0 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "UPPER" with one argument: emit "UCASE(" + arg0 + ")"; otherwise throw "unexcept parameters size: " + expr.parameters.size().</step>
    //     <step>If methodName equals "CONVERT": the first argument must be an SqlIdentifierExpr (otherwise emits nothing). Read targetTypeName from its value: "DATETIME" → "TIMESTAMP(" + arg1 + ")"; "VARCHAR" → "CHAR(" + arg1 + ")"; any other target type throws FormaterException "not support Type:" + targetTypeName.</step>
    //     <step>If methodName equals "CURDATE": when the parameter count is 0 emit "CURRENT DATE"; otherwise throw FormaterException "ERROR".</step>
    //     <step>If methodName equals "CURTIME": when the parameter count is 0 emit "CHAR(CURRENT TIME)"; otherwise throw FormaterException "ERROR".</step>
    //     <step>If methodName equals "DATEADD" or "DATETIMEADD": for exactly two arguments emit "arg1 + arg0 SECOND"; for exactly three arguments the first argument must be an SqlIdentifierExpr (otherwise emits nothing) whose value is non-empty (else throw FormaterException "illegal datepart."), take its uppercase form and emit "arg2 + arg1" followed by an appropriate unit keyword: "YEAR"/"YY"/"YYYY" → YEAR; "MONTH"/"MM"/"M" → MONTH; "DAY"/"DD"/"D" → DAY; "HOUR"/"HH" → HOUR; "MINUTE"/"MI"/"N" → MINUTE; "SECOND"/"SS"/"S" → SECOND; any other value throws FormaterException "not support datepart:" + datepart.</step>
    //     <step>For any other arity on DATEADD/DATETIMEADD throw FormaterException "ERROR".</step>
    //     <step>If methodName equals "DATEDIFF": with two arguments emit "(DAYS(arg1) - DAYS(arg0)) * 60 * 60 * 24 + MIDNIGHT_SECONDS(arg1) - MIDNIGHT_SECONDS(arg0)"; with three arguments require the first argument to be an SqlIdentifierExpr (otherwise throw "illegal datepart."), take its value, and when null or zero-length throw "illegal datepart."; match the uppercase form against year aliases ("YEAR","YY","YYYY") emitting "(YEAR(arg2) - YEAR(arg1))"; month aliases ("MONTH","MM","M") emitting "((YEAR(arg2) - YEAR(arg1)) * 12 + MONTH(arg2) - MONTH(arg1))"; day aliases ("DAY","DD","D") emitting "(DAYS (arg2) - DAYS (arg1))"; hour aliases ("HOUR","HH") emitting "((DAYS (arg2) - DAYS (arg1)) * 24)"; minute aliases ("MINUTE","MI","N") emitting "((DAYS (arg2) - DAYS (arg1)) * 24 * 60)"; second aliases ("SECOND","SS","S") emitting "((DAYS (arg2) - DAYS (arg1)) * 24 * 60 * 60)"; any other datepart value throws "not support datepart:" + datepart.</step>
    //     <step>For any other arity on DATEDIFF nothing is emitted.</step>
    //     <step>If methodName equals "DAYNAME" with one argument: emit "DAYNAME(" + arg0 + ")"; otherwise throw FormaterException "ERROR".</step>
    //     <step>If methodName equals "DATENAME" with two arguments: emit "DAYNAME(" + arg1 + ")"; otherwise throw FormaterException "ERROR".</step>
    //     <step>If methodName equals "DAYOFMONTH" with one argument: emit "DAY(" + arg0 + ")"; otherwise throw FormaterException "ERROR".</step>
    //     <step>If methodName equals "DAYOFWEEK" with one argument: emit "DAYOFWEEK(" + arg0 + ")"; otherwise throw FormaterException "ERROR".</step>
    //     <step>If methodName equals "DAYOFYEAR" with one argument: emit "DAYOFYEAR(" + arg0 + ")"; otherwise throw FormaterException "ERROR".</step>
    //     <step>If methodName equals "GETDATE": when the parameter count is 0 emit "CURRENT TIMESTAMP"; otherwise throw FormaterException "ERROR".</step>
    //     <step>If methodName equals "HOUR" with one argument: emit "HOUR(" + arg0 + ")"; otherwise throw FormaterException "ERROR".</step>
    //     <step>If methodName equals "MINUTE" with one argument: emit "MINUTE(" + arg0 + ")"; otherwise throw FormaterException "ERROR".</step>
    //     <step>If methodName equals "MONTH" with one argument: emit "MONTH(" + arg0 + ")"; otherwise throw FormaterException "ERROR".</step>
    //     <step>If methodName equals "MONTHNAME" with one argument: emit "MONTHNAME(" + arg0 + ")"; otherwise throw FormaterException "ERROR".</step>
    //     <step>If methodName equals "NOW": when the parameter count is 0 emit "CURRENT TIMESTAMP"; otherwise throw FormaterException "ERROR".</step>
    //     <step>If methodName equals "QUARTER" with one argument: emit "QUARTER(" + arg0 + ")"; otherwise throw FormaterException "ERROR".</step>
    //     <step>If methodName equals "SECOND" with one argument: emit "SECOND(" + arg0 + ")"; otherwise throw FormaterException "ERROR".</step>
    //     <step>If methodName equals "WEEK" with one argument: emit "WEEK(" + arg0 + ")"; otherwise throw FormaterException "ERROR".</step>
    //     <step>If methodName equals "YEAR" with one argument: emit "YEAR(" + arg0 + ")"; otherwise throw FormaterException "ERROR".</step>
    //     <step>If methodName equals "TO_DATE": delegate wholesale to format_TO_DATE_Invoke(expr).</step>
    //     <step>If methodName equals "MONTHS_BETWEEN": with two arguments emit "((YEAR(arg0) - YEAR(arg1)) * 12 +MONTH(arg0) - MONTH(arg1))"; otherwise throw "ERROR".</step>
    //     <step>If methodName equals "ADD_MONTHS": with two arguments emit "(" + arg0 + " + " + arg1 + " MONTH)"; otherwise throw "ERROR".</step>
    //     <step>If methodName equals "ADD_YEARS": with two arguments emit "(" + arg0 + " + " + arg1 + " YEAR)"; otherwise throw "ERROR".</step>
    //     <step>If methodName equals "ADD_DAYS": with two arguments emit "(" + arg0 + " + " + arg1 + " DAY)"; otherwise throw "ERROR".</step>
    //     <step>If methodName equals "ADD_HOURS": with two arguments emit "(" + arg0 + " + " + arg1 + " HOUR)"; otherwise throw "ERROR".</step>
    //     <step>If methodName equals "ADD_MINUTES": with two arguments emit "(" + arg0 + " + " + arg1 + " MINUTE)"; otherwise throw "ERROR".</step>
    //     <step>If methodName equals "ADD_SECONDS": with two arguments emit "(" + arg0 + " + " + arg1 + " SECOND)"; otherwise throw "ERROR".</step>
    //     <step>If methodName equals "ISNULL" with two arguments: emit "coalesce(" + arg0 + ", " + arg1 + ")"; otherwise throw "ERROR".</step>
    //     <step>If methodName equals "NULLIF" with two arguments: emit "NULLIF(" + arg0 + ", " + arg1 + ")"; otherwise throw "ERROR".</step>
    //     <step>If methodName equals "TOCHAR" or "TO_CHAR": with one argument emit "CAST (" + null + " AS CHAR(1))" for an SqlNullExpr, "LTRIM(RTRIM(CAST(" + arg0 + " AS CHAR(50))))" for a numeric literal and "LTRIM(RTRIM(CHAR(" + arg0 + ")))" otherwise; with two arguments and a "YYYY-MM-DD HH24:MI:SS" format emit "VARCHAR_FORMAT(" + arg0 + ", 'YYYY-MM-DD HH24:MI:SS')"; with two arguments and a "YYYY-MM-DD" format emit "SUBSTR(TO_CHAR(" + arg0 + ", 'YYYY-MM-DD HH24:MI:SS'), 1, 10)"; with three arguments where the second is "NUMBER" format arg0 as a decimal using a character style or an integer scale as the third argument; otherwise throw "ERROR".</step>
    //     <step>If methodName equals "TO_DECIMAL", "DECIMAL" or "DEC": with one argument emit "CAST (" + null + " AS DECIMAL(1))" if the argument is an SqlNullExpr, otherwise "DECIMAL(" + argument + ")"; with three arguments emit "DECIMAL(" + arg0 + ", " + arg1 text + ", " + arg2 text + ")"; with any other count throw FormaterException "TO_DECIMAL's parameters num: " + the parameter size.</step>
    //     <step>If methodName equals "TO_BLOB" or "BLOB": with one argument emit "CAST (" + null + " AS BLOB)" if the argument is an SqlNullExpr, otherwise nothing; otherwise throw "ERROR".</step>
    //     <step>If methodName equals "TO_NUMBER" or "DOUBLE": with one argument emit "DOUBLE(" + arg0 + ")"; otherwise throw "ERROR".</step>
    //     <step>If methodName equals "TO_INTEGER", "INT", "INTEGER" or "TO_INT": with one argument emit "CAST (" + null + " AS INT)" if the argument is an SqlNullExpr, otherwise "FLOOR(INT(" + argument + "))"; otherwise throw "ERROR".</step>
    //     <step>If methodName equals "TO_NVARCHAR" or "TONVARCHAR": with one argument emit "CAST(" + arg0 + " AS VARGRAPHIC(1))"; with two arguments emit "CAST(" + arg0 + " AS VARGRAPHIC(" + arg1 + ")" plus one trailing ")"; otherwise throw FormaterException "Unrecognized parameters".</step>
    //     <step>If methodName equals "TO_VARCHAR" or "TOVARCHAR": with one argument emit "CAST(" + arg0 + " AS VARCHAR(1))"; with two arguments emit "CAST(" + arg0 + " AS VARCHAR(" + arg1 + ")" plus one trailing ")"; otherwise throw FormaterException "Unrecognized parameters".</step>
    //     <step>If methodName equals "NEWID": when the parameter count is 0 emit "LOWER(NEWID())"; otherwise throw FormaterException "ERROR".</step>
    //     <step>If methodName equals "NEWBOSID": with one argument emit "NEWBOSID(" + arg0 + ")"; otherwise throw FormaterException "Unrecognized parameters".</step>
    //     <step>If methodName equals "NATIVE_TYPE": with one argument, read it as an SqlCharExpr, translate cexpr.text through DataType.getDataType(1).nativeType(type) and emit the translated text as a character literal via formatExpr(new SqlCharExpr(type)); otherwise throw FormaterException "ERROR parameterNATIVE_TYPE".</step>
    //     <step>Otherwise call formeatUnkownMethodInvokeExpr(expr).</step>
    // </method>
    @Override
    protected void formatMethodInvokeExpr(SqlMethodInvokeExpr expr) throws FormaterException {
        // The owner prefix is written before any name is checked. Every branch below therefore
        // runs with "owner." already in the buffer, including branches that emit nothing or throw.
        if(expr.owner != null) {
            formatExpr(expr.owner);
            buffer.append('.');
        }
        // All matching below uses this upper-cased name, so "abs", "Abs" and "ABS" take the same
        // branch. Locale.ENGLISH keeps the upper-casing independent of the default locale, so
        // names containing "i", such as SIN, MINUTE or ISNULL, still match.
        String methodName = expr.methodName.toUpperCase(Locale.ENGLISH);
        // compareTo(...)==0 is an exact, case-sensitive match, the same as equals;
        // case-insensitivity comes only from the upper-casing above.
        if(methodName.compareTo("ABS")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("ABS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("ACOS")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("ACOS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("ASIN")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("ASIN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("ATAN")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("ATAN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("ATN2")==0) {
            // Arguments are written in reverse: ATN2(a, b) becomes ATAN2(b, a). Keep this order if
            // the branch is reshaped.
            if(expr.parameters.size() == 2) {
                buffer.append("ATAN2(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("CEILING")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("CEILING(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("COS")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("COS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("EXP")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("EXP(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("FLOOR")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("FLOOR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("MOD")==0) {
            if(expr.parameters.size() == 2) {
                buffer.append("MOD(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("LOG")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("LOG(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("POWER")==0) {
            if(expr.parameters.size() == 2) {
                buffer.append("POWER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("ROUND")==0) {
            if(expr.parameters.size() == 2) {
                buffer.append("ROUND(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            }  else if(expr.parameters.size() == 3) {
                // Only an integer literal is accepted here, because its value picks the emitted
                // function while formatting, not while the query runs.
                SqlExpr thirdExpr = (SqlExpr) expr.parameters.get(2);
                if(!(thirdExpr instanceof SqlIntExpr)) {
                    throw new FormaterException("ERROR");
                }
                // The literal's text is parsed, not its value field. Integer.parseInt throws
                // NumberFormatException, not FormaterException, for text it cannot read.
                int val = Integer.parseInt(((SqlIntExpr)thirdExpr).text);
                if( val==0) {
                    buffer.append("ROUND(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(", ");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    buffer.append(")");
                } else {
                    // Any non-zero third argument selects truncation: ROUND(x, 2, 1) becomes
                    // TRUNC(x, 2), while ROUND(x, 2, 0) stays ROUND(x, 2). The third argument
                    // never reaches the output.
                    buffer.append("TRUNC(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(", ");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    buffer.append(")");
                }
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("SIGN")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("SIGN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("SIN")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("SIN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("SQRT")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("SQRT(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("TAN")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("TAN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("ASCII")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("ASCII(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("CHAR")==0) {
            // CHAR with one argument emits CHR; the DB2 CHAR function is emitted by CONVERT,
            // CURTIME and TO_CHAR instead.
            if(expr.parameters.size() == 1) {
                buffer.append("CHR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("CHARINDEX")==0) {
            if(expr.parameters.size() == 2) {
                // Argument order is kept: CHARINDEX(a, b) becomes LOCATE(a, b), and a third
                // argument is passed on as LOCATE's third.
                buffer.append("LOCATE(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else if(expr.parameters.size() == 3) {
                buffer.append("LOCATE(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(2));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("CONCAT")==0) {
            if(expr.parameters.size() == 2) {
                buffer.append("CONCAT(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("LEFT")==0) {
            if(expr.parameters.size() == 2) {
                buffer.append("LEFT(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("LEN")==0) {
            // LEN and LENGTH emit the same function, as do LOWER and LCASE, and UPPER and UCASE;
            // changing one of a pair without the other makes the aliases disagree.
            if(expr.parameters.size() == 1) {
                buffer.append("LENGTH(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("LENGTH")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("LENGTH(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("LOWER")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("LCASE(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("LCASE")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("LCASE(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("LTRIM")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("LTRIM(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("REPLACE")==0) {
            if(expr.parameters.size() == 3) {
                buffer.append("REPLACE(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(2));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("RIGHT")==0) {
            if(expr.parameters.size() == 2) {
                buffer.append("RIGHT(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("RTRIM")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("RTRIM(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("SOUNDEX")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("SOUNDEX(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("SUBSTRING")==0) {
            // There is no two-argument form; SUBSTRING(s, 2) fails this size check.
            if(expr.parameters.size() == 3) {
                buffer.append("SUBSTR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                // Only a literal start index is checked; a column or other expression is passed
                // through as written.
                if(expr.parameters.get(1) instanceof SqlIntExpr) {
                    int startIndex = ((SqlIntExpr)expr.parameters.get(1)).value;
                    if(startIndex<1) {
                        if(startIndex == 0) {
                            // This writes a new literal into the expression's own parameter list,
                            // so the start index stays 1 for anything that formats or inspects
                            // this expression later. It must happen before the parameter is read
                            // back and formatted below. Example: SUBSTRING(s, 0, 3) becomes
                            // SUBSTR(s, 1, 3).
                            expr.parameters.set(1, new SqlIntExpr(1));
                        }
                        // Negative literals throw; zero was already rewritten above, so the two
                        // cases never overlap.
                        if(startIndex<0) {
                            throw new FormaterException("SUBSTRING parameter2 cannot not smaller then 0.");
                        }
                    }
                }
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(2));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("TRIM")==0) {
            if(expr.parameters.size() == 1) {
                // Both ends are trimmed by nesting RTRIM inside LTRIM.
                buffer.append("LTRIM(RTRIM(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append("))");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("UCASE")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("UCASE(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("UPPER")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("UCASE(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("CONVERT")==0) {
            // No size check comes before get(0) and get(1). The first argument must be the target
            // type identifier and the second the value; arguments after the second are ignored. If
            // the first argument is not an identifier, nothing at all is emitted for the call.
            if(expr.parameters.get(0) instanceof SqlIdentifierExpr) {
                String targetTypeName = ((SqlIdentifierExpr)expr.parameters.get(0)).value;
                // The target type is compared ignoring case, so "datetime" and "DateTime" both
                // become TIMESTAMP.
                if(targetTypeName.compareToIgnoreCase("DATETIME")==0) {
                    buffer.append("TIMESTAMP(");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    buffer.append(")");
                } else if(targetTypeName.compareToIgnoreCase("VARCHAR")==0) {
                    buffer.append("CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    buffer.append(")");
                } else {
                    throw new FormaterException("not support Type:" + targetTypeName);
                }
            }
        } else if(methodName.compareTo("CURDATE")==0) {
            // Only the empty call is accepted; CURDATE(x) throws.
            if(expr.parameters.size() == 0) {
                buffer.append("CURRENT DATE");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("CURTIME")==0) {
            if(expr.parameters.size() == 0) {
                // Wrapping CURRENT TIME in CHAR makes CURTIME return a character value, not a
                // time.
                buffer.append("CHAR(CURRENT TIME)");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("DATEADD")==0 || methodName.compareTo("DATETIMEADD")==0) {
            if(expr.parameters.size() == 2) {
                // In the two-argument form the amount comes first, the date second, and seconds is
                // the implied unit: DATEADD(30, d) becomes "d + 30 SECOND". Neither DATEADD form
                // is wrapped in parentheses, unlike the ADD_* branches below.
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" + ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" SECOND");
            }  else if(expr.parameters.size() == 3) {
                SqlExpr datepartExpr = (SqlExpr) expr.parameters.get(0);
                // A datepart that is not an identifier emits nothing and throws nothing here,
                // while DATEDIFF throws in the same case.
                if(datepartExpr instanceof SqlIdentifierExpr) {
                    String datepart = ((SqlIdentifierExpr)datepartExpr).value;
                    // The null test must come before length(), or an identifier with no value
                    // would raise NullPointerException instead of this message.
                    if(null==datepart || datepart.length()==0) {
                        throw new FormaterException("illegal datepart.");
                    }
                    // Aliases are compared exactly after upper-casing, so "yy" and "Yy" both mean
                    // YEAR; any part not listed, such as a week or quarter code, reaches the final
                    // throw.
                    datepart = datepart.toUpperCase(Locale.ENGLISH);
                    if("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart)) {
                        // The three-argument order is (datepart, amount, date), and the date is
                        // written first: DATEADD(MM, 2, d) becomes "d + 2 MONTH".
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" + ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(" YEAR");
                    } else if("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart)) {
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" + ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(" MONTH");
                    } else if("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart)) {
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" + ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(" DAY");
                    } else if("HOUR".equals(datepart) || "HH".equals(datepart)) {
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" + ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(" HOUR");
                    } else if("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart)) {
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" + ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(" MINUTE");
                    } else if("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart)) {
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" + ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(" SECOND");
                    } else {
                        throw new FormaterException("not support datepart:" + datepart);
                    }
                }
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("DATEDIFF")==0) {
            if(expr.parameters.size() == 2) {
                // Seconds from arg0 to arg1: the whole-day difference times 86400 (60 * 60 * 24),
                // plus the difference in seconds since midnight. Example: arg0 at 23:00:00 on one
                // day and arg1 at 01:00:00 the next give 1 * 86400 + 3600 - 82800 = 7200.
                buffer.append("(DAYS(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(") - DAYS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")) * 60 * 60 * 24 + MIDNIGHT_SECONDS(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(") - MIDNIGHT_SECONDS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else if(expr.parameters.size() == 3) {
                if(expr.parameters.size() == 3) {
                    SqlExpr datepartExpr = (SqlExpr) expr.parameters.get(0);
                    // Unlike DATEADD, a datepart that is not an identifier throws here.
                    if(!(datepartExpr instanceof SqlIdentifierExpr)) {
                        throw new FormaterException("illegal datepart.");
                    }
                    String datepart = ((SqlIdentifierExpr)datepartExpr).value;
                    if(null==datepart || datepart.length()==0) {
                        throw new FormaterException("illegal datepart.");
                    }
                    datepart = datepart.toUpperCase(Locale.ENGLISH);
                    // The three-argument form is (datepart, start, end) and computes end minus
                    // start, so a later end gives a positive result.
                    if("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart)) {
                        // Only the year numbers are subtracted, so 31 December of one year to 1
                        // January of the next gives 1.
                        buffer.append("(YEAR(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(") - YEAR(");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append("))");
                    } else if("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart)) {
                        // The month count ignores the day of month: November 2020 to February 2021
                        // gives (2021 - 2020) * 12 + 2 - 11 = 3.
                        buffer.append("((YEAR(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(") - YEAR(");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")) * 12 + MONTH(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(") - MONTH(");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append("))");
                    } else if("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart)) {
                        buffer.append("(DAYS (");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(") - DAYS (");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append("))");
                    } else if("HOUR".equals(datepart) || "HH".equals(datepart)) {
                        // Hours, minutes and seconds come from whole-day differences only. The
                        // time of day is ignored, the result is always a multiple of 24, 1440 or
                        // 86400, and two values on the same day give 0.
                        buffer.append("((DAYS (");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(") - DAYS (");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")) * 24)");
                    } else if("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart)) {
                        buffer.append("((DAYS (");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(") - DAYS (");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")) * 24 * 60)");
                    } else if("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart)) {
                        buffer.append("((DAYS (");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(") - DAYS (");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")) * 24 * 60 * 60)");
                    } else {
                        throw new FormaterException("not support datepart:" + datepart);
                    }
                } else {
                    throw new FormaterException("ERROR");
                }
            }
        } else if(methodName.compareTo("DAYNAME")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("DAYNAME(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("DATENAME")==0) {
            // The first argument is never written, so DATENAME(x, d) always becomes DAYNAME(d),
            // whatever x is.
            if(expr.parameters.size() == 2) {
                buffer.append("DAYNAME(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("DAYOFMONTH")==0) {
            if(expr.parameters.size() == 1) {
                // DAYOFMONTH maps to DB2's DAY function.
                buffer.append("DAY(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("DAYOFWEEK")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("DAYOFWEEK(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("DAYOFYEAR")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("DAYOFYEAR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }  else if(methodName.compareTo("GETDATE")==0) {
            if(expr.parameters.size() == 0) {
                // GETDATE and NOW emit the same CURRENT TIMESTAMP text.
                buffer.append("CURRENT TIMESTAMP");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("HOUR")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("HOUR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("MINUTE")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("MINUTE(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("MONTH")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("MONTH(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("MONTHNAME")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("MONTHNAME(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }  else if(methodName.compareTo("NOW")==0) {
            if(expr.parameters.size() == 0) {
                buffer.append("CURRENT TIMESTAMP");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("QUARTER")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("QUARTER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("SECOND")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("SECOND(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("WEEK")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("WEEK(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("YEAR")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("YEAR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("TO_DATE")==0) {
            // TO_DATE gets no arity check here; its checks and output are left to
            // format_TO_DATE_Invoke, which runs after any owner prefix.
            format_TO_DATE_Invoke(expr);
        } else if(methodName.compareTo("MONTHS_BETWEEN")==0){
            if(expr.parameters.size() == 2) {
                // The operand order is the reverse of DATEDIFF: MONTHS_BETWEEN(a, b) is a minus b.
                // Days are ignored, so a = 1 February 2021 and b = 30 November 2020 give 12 + 2 -
                // 11 = 3.
                buffer.append("((YEAR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(") - YEAR(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")) * 12 +");
                buffer.append("MONTH(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(") - MONTH(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append("))");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("ADD_MONTHS")==0){
            if(expr.parameters.size() == 2) {
                buffer.append("(");
                // The date operand goes through formateDateExpr, while the amount goes through
                // formatExpr. The whole sum is parenthesised so it can sit inside a larger
                // expression.
                formateDateExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" + ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" MONTH)");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("ADD_YEARS")==0){
            if(expr.parameters.size() == 2) {
                buffer.append("(");
                formateDateExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" + ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" YEAR)");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("ADD_DAYS")==0){
            if(expr.parameters.size() == 2) {
                buffer.append("(");
                formateDateExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" + ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" DAY)");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("ADD_HOURS")==0){
            if(expr.parameters.size() == 2) {
                buffer.append("(");
                formateDateExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" + ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" HOUR)");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("ADD_MINUTES")==0){
            if(expr.parameters.size() == 2) {
                buffer.append("(");
                formateDateExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" + ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" MINUTE)");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("ADD_SECONDS")==0){
            if(expr.parameters.size() == 2) {
                buffer.append("(");
                formateDateExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" + ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" SECOND)");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("ISNULL")==0){
            if(expr.parameters.size() == 2) {
                // ISNULL maps to coalesce with exactly two arguments; a third fallback value is
                // rejected.
                buffer.append("coalesce(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("NULLIF")==0){
            if(expr.parameters.size() == 2) {
                buffer.append("NULLIF(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("TOCHAR")==0 || methodName.compareTo("TO_CHAR")==0) {
            if(expr.parameters.size() == 1) {
                // A bare NULL gets an explicit CHAR(1) type, so the result has a character type
                // even though it holds no value.
                if(expr.parameters.get(0) instanceof SqlNullExpr) {
                    buffer.append("CAST (");
                    formatNullExpr((SqlNullExpr) expr.parameters.get(0));
                    buffer.append(" AS CHAR(1))");
                } else if(expr.parameters.get(0) instanceof SqlIntExpr
                        || expr.parameters.get(0) instanceof SqlLongExpr
                        || expr.parameters.get(0) instanceof SqlDoubleExpr) {
                    // Numeric literals are cast to a fixed CHAR(50), and the trims strip the blank
                    // padding of that fixed length: 42 gives '42', not 42 followed by 48 blanks.
                    buffer.append("LTRIM(RTRIM(");
                    buffer.append("CAST(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(" AS CHAR(50)");
                    buffer.append(")))");
                } else {
                    buffer.append("LTRIM(RTRIM(CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(")))");
                }
            } else if(expr.parameters.size() == 2 && expr.parameters.get(1).toString().equalsIgnoreCase("YYYY-MM-DD HH24:MI:SS")) {
                buffer.append("VARCHAR_FORMAT(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", 'YYYY-MM-DD HH24:MI:SS')");
            } else if(expr.parameters.size() == 2 && expr.parameters.get(1).toString().equalsIgnoreCase("YYYY-MM-DD")) {
                // This reuses the full timestamp pattern and keeps the first 10 characters, the
                // length of "YYYY-MM-DD": '2021-03-04 05:06:07' becomes '2021-03-04'.
                buffer.append("SUBSTR(TO_CHAR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", 'YYYY-MM-DD HH24:MI:SS'), 1, 10)");
            } else if(expr.parameters.size() == 3 && expr.parameters.get(1).toString().equalsIgnoreCase("NUMBER")) {
                if(expr.parameters.get(2) instanceof SqlCharExpr) {
                    // the '9' digits before and after the 'D' marker give precision and scale
                    String style = expr.parameters.get(2).toString();
                    // The split is case-sensitive, and String.split drops trailing empty parts.
                    // "9999D99" gives ["9999", "99"], "999" gives ["999"] with scale 0, and "99D"
                    // gives ["99"]. Two separate "D" markers give three parts and are rejected
                    // below.
                    String[] styleParts = style.split("D");
                    if(styleParts.length > 0 && styleParts.length < 3) {
                        char[] integerStyle = styleParts[0].toCharArray();
                        char[] radixStyle = styleParts.length > 1 ? styleParts[1].toCharArray() : new char[0];
                        int countInteger = 0;
                        for(int i = 0; i < integerStyle.length; i++) {
                            // Only '9' characters count; any other character, such as ',' or '0',
                            // adds nothing to precision or scale.
                            if(integerStyle[i] == '9') {
                                countInteger++;
                            }
                        }
                        int countradix = 0;
                        for(int i = 0; i < radixStyle.length; i++) {
                            if(radixStyle[i] == '9') {
                                countradix++;
                            }
                        }
                        buffer.append("LTRIM(RTRIM(CHAR(");
                        buffer.append("DECIMAL(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(", ");
                        // Precision is every counted digit and scale is the digits after "D", so
                        // "9999D99" becomes DECIMAL(x, 6, 2). The outer trims remove the blanks
                        // CHAR adds.
                        buffer.append(countInteger + countradix);
                        buffer.append(", ");
                        buffer.append(countradix);
                        buffer.append("))))");
                    } else {
                        throw new FormaterException("TO_CHAR()'s NUMBER style: "
                                + expr.parameters.get(2) + " is not valid.");
                    }
                } else if(expr.parameters.get(2) instanceof SqlIntExpr) {
                    SqlIntExpr intExpr = (SqlIntExpr) expr.parameters.get(2);
                    if(intExpr.value <= 0) {
                        // A scale of zero or less rounds to that many places and keeps no
                        // fraction: a third argument of -2 turns 1234.5 into "1200".
                        buffer.append("RTRIM(LTRIM(CHAR(BIGINT(DECIMAL(ROUND(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(",");
                        formatExpr(intExpr);
                        buffer.append("), 31, 0)))))");
                    } else {
                        // BIGINT drops the sign of values between -1 and 0, so it is prepended here
                        buffer.append("CASE WHEN ((");
                        // For a positive scale the text is built as integer part, '.', fraction.
                        // arg0 is written six times and the scale eight times, so each copy
                        // appears verbatim in the SQL. Example: -0.5 with scale 2 has integer part
                        // 0, so the '-' is added here, giving "-0.50".
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append("<0) AND (");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(">-1)) THEN ");
                        buffer.append("'-' || RTRIM(LTRIM(CHAR(BIGINT(DECIMAL(ROUND(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append("), 31,");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(")))))");
                        buffer.append(" ELSE RTRIM(LTRIM(CHAR(BIGINT(DECIMAL(ROUND(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append("), 31,");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append("))))) END");
                        // The fraction is everything after the first '.' in CHAR(DECIMAL(...)), so
                        // this depends on CHAR using '.' as the separator. The scale fixes how
                        // many digits follow, padded with zeros: 3.1 with scale 2 gives "3.10",
                        // and 3.14159 gives "3.14".
                        buffer.append("||'.'||RTRIM(LTRIM(SUBSTR(CHAR(DECIMAL(ROUND(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append("), 31,");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(")),LOCATE('.' ,CHAR(DECIMAL(ROUND(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append("), 31,");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(")))+1)))");
                    }
                }
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("TO_DECIMAL")==0 || methodName.compareTo("DECIMAL")==0 || methodName.compareTo("DEC")==0) {
            if (expr.parameters.size() == 1) {
                if (expr.parameters.get(0) instanceof SqlNullExpr) {
                    buffer.append("CAST (");
                    formatNullExpr((SqlNullExpr) expr.parameters.get(0));
                    buffer.append(" AS DECIMAL(1))");
                } else {
                    buffer.append("DECIMAL(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(")");
                }
            } else if (expr.parameters.size() == 3) {
                buffer.append("DECIMAL(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                // Precision and scale are appended through their toString() text, not formatExpr,
                // so they are written as they stand rather than through this formatter.
                buffer.append(expr.parameters.get(1));
                buffer.append(", ");
                buffer.append(expr.parameters.get(2));
                buffer.append(")");
            } else {
                // The message names TO_DECIMAL even when the call was DECIMAL or DEC; two
                // arguments, for example, report "TO_DECIMAL's parameters num: 2".
                throw new FormaterException("TO_DECIMAL's parameters num: "
                        + expr.parameters.size());
            }
        }  else if(methodName.compareTo("TO_BLOB")==0 || methodName.compareTo("BLOB")==0) {
            if(expr.parameters.size() == 1) {
                // Only a NULL argument produces output; any other single argument emits nothing
                // and throws nothing.
                if(expr.parameters.get(0) instanceof SqlNullExpr) {
                    buffer.append("CAST (");
                    formatNullExpr((SqlNullExpr) expr.parameters.get(0));
                    buffer.append(" AS BLOB)");
                }
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("TO_NUMBER")==0||methodName.compareTo("DOUBLE")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("DOUBLE(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("TO_INTEGER")==0||methodName.compareTo("INT")==0
                ||methodName.compareTo("INTEGER")==0||methodName.compareTo("TO_INT")==0) {
            if(expr.parameters.size() == 1) {
                if(expr.parameters.get(0) instanceof SqlNullExpr) {
                    buffer.append("CAST (");
                    formatNullExpr((SqlNullExpr) expr.parameters.get(0));
                    buffer.append(" AS INT)");
                } else {
                    buffer.append("FLOOR(INT(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append("))");
                }
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("TO_NVARCHAR")==0||methodName.compareTo("TONVARCHAR")==0) {
            if(expr.parameters.size()==1) {
                buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                // With no length argument the target length is fixed at 1, not taken from the
                // value.
                buffer.append(" AS VARGRAPHIC(1)");
                buffer.append(")");
            } else if(expr.parameters.size() == 2) {
                buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" AS VARGRAPHIC(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
                // The first ")" closes the length and the second closes the CAST: TO_NVARCHAR(s,
                // 20) becomes CAST(s AS VARGRAPHIC(20)).
                buffer.append(")");
            }else {
                throw new FormaterException("Unrecognized parameters");
            }
        } else if(methodName.compareTo("TO_VARCHAR")==0||methodName.compareTo("TOVARCHAR")==0) {
            if(expr.parameters.size()==1) {
                buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                // As with TO_NVARCHAR, the one-argument form always uses length 1.
                buffer.append(" AS VARCHAR(1)");
                buffer.append(")");
            } else if(expr.parameters.size() == 2) {
                buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" AS VARCHAR(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
                // The first ")" closes the length and the second closes the CAST: TO_VARCHAR(s,
                // 20) becomes CAST(s AS VARCHAR(20)).
                buffer.append(")");
            }else {
                throw new FormaterException("Unrecognized parameters");
            }
        } else if(methodName.compareTo("NEWID")==0) {
            if(expr.parameters.size() == 0) {
                // LOWER makes the generated identifier text lower-case.
                buffer.append("LOWER(NEWID())");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("NEWBOSID")==0) {
            if(expr.parameters.size()==1) {
                buffer.append("NEWBOSID(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("Unrecognized parameters");
            }
        } else if(methodName.compareTo("NATIVE_TYPE")==0) {
            if(expr.parameters.size() == 1) {
                // The argument must be a character literal; any other expression type ends in
                // ClassCastException, not FormaterException.
                SqlCharExpr cexpr = (SqlCharExpr) expr.parameters.get(0);
                String type = cexpr.text;
                type = DataType.getDataType(1).nativeType(type);
                formatExpr(new SqlCharExpr(type));
            } else {
                throw new FormaterException("ERROR parameterNATIVE_TYPE");
            }
        } else {
            // Any name not matched above, after upper-casing, is handed on unchanged. The owner
            // prefix is already in the buffer at this point.
            formeatUnkownMethodInvokeExpr(expr);
        }
    }

}
