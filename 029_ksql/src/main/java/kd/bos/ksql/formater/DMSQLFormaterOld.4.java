package kd.bos.ksql.formater;
import java.util.Locale;

import kd.bos.ksql.datatype.DataType;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;

/**
 * 将SQL中使用的函数转换成达梦格式，使用此类。<br>
 * 如果要相对部分函数的格式，建议继承该类，覆盖特定函数的format方法即可。
 *
 */
public class DMSQLFormaterOld extends SQLFormater
{

    /**
     * This translates one function call into the target dialect by appending to buffer. Method
     * names are matched in upper case, so abs and Abs also match ABS. A known function whose
     * argument count does not fit throws FormaterException, and any name not listed goes to
     * formeatUnkownMethodInvokeExpr. At most one translation is written per call.
     */
    @Override
    protected void formatMethodInvokeExpr(SqlMethodInvokeExpr expr) throws FormaterException {
        // The owner and its dot are written before any argument count check. A branch that throws
        // afterwards leaves this prefix in buffer.
        if (expr.owner != null)
        {
            formatExpr(expr.owner);
            buffer.append('.');
        }
        String methodNameI = expr.methodName.toUpperCase(Locale.ENGLISH);
        if (methodNameI.compareTo("ABS") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("ABS(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("ACOS") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("ACOS(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("ASIN") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("ASIN(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("ATAN") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("ATAN(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("ATN2") == 0)
        {
            if (expr.parameters.size() == 2)
            {
                // The source name ATN2 is written as ATAN2. The argument order is kept.
                buffer.append("ATAN2(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", ");
                formatExpr(expr.parameters.get(1));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // CEILING 向上取整
        else if (methodNameI.compareTo("CEILING") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                // CEILING is written as CEIL.
                buffer.append("CEIL(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("COS") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("COS(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // EXP
        else if (methodNameI.compareTo("EXP") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("EXP(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // FLOOR 向下取整
        else if (methodNameI.compareTo("FLOOR") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("FLOOR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("MOD") == 0)
        {
            if (expr.parameters.size() == 2)
            {
                buffer.append("MOD(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", ");
                formatExpr(expr.parameters.get(1));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("LOG") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                // A single-argument LOG is the natural logarithm and is written as LN.
                buffer.append("LN(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("POWER") == 0)
        {
            if (expr.parameters.size() == 2)
            {
                buffer.append("POWER(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", ");
                formatExpr(expr.parameters.get(1));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("ROUND") == 0)
        {
            if (expr.parameters.size() == 2)
            {
                buffer.append("ROUND(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", ");
                formatExpr(expr.parameters.get(1));
                buffer.append(")");
                return;
            }
            else if (expr.parameters.size() == 3)
            {
                // The three-argument ROUND takes its mode from the third argument, which must be
                // an integer literal. Anything else throws. Mode 0 rounds; any other value
                // truncates to the given digits. For example, ROUND(2.567, 2, 1) becomes
                // TRUNC(2.567, 2) = 2.56, and ROUND(2.567, 2, 0) becomes ROUND(2.567, 2) = 2.57.
                SqlExpr thirdExpr = expr.parameters.get(2);
                if (thirdExpr instanceof SqlIntExpr)
                {
                    // The mode is read from the literal's text, not from its value field, which
                    // SUBSTRING below uses.
                    int val = Integer.parseInt(((SqlIntExpr) thirdExpr).text);
                    if (val == 0)
                    {
                        buffer.append("ROUND(");
                        formatExpr(expr.parameters.get(0));
                        buffer.append(", ");
                        formatExpr(expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    }
                    else
                    {
                        buffer.append("TRUNC(");
                        formatExpr(expr.parameters.get(0));
                        buffer.append(", ");
                        formatExpr(expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    }
                }else
                    throw new FormaterException("ERROR");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("SIGN") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("SIGN(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("SIN") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("SIN(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("SQRT") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("SQRT(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("TAN") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TAN(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // ASCII
        else if (methodNameI.compareTo("ASCII") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("ASCII(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // CHAR
        else if (methodNameI.compareTo("CHAR") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                // CHAR(code) is written as CHR.
                buffer.append("CHR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // CHARINDEX INSTR
        else if (methodNameI.compareTo("CHARINDEX") == 0)
        {
            // CHARINDEX takes (search, string[, start]) but INSTR takes (string, search[, start]),
            // so the first two arguments are swapped. The optional start stays last. For example,
            // CHARINDEX('b', 'abc') becomes INSTR('abc', 'b') = 2.
            if (expr.parameters.size() == 2)
            {
                buffer.append("INSTR(");
                formatExpr(expr.parameters.get(1));
                buffer.append(", ");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else if (expr.parameters.size() == 3)
            {
                buffer.append("INSTR(");
                formatExpr(expr.parameters.get(1));
                buffer.append(", ");
                formatExpr(expr.parameters.get(0));
                buffer.append(", ");
                formatExpr(expr.parameters.get(2));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // CONCAT
        else if (methodNameI.compareTo("CONCAT") == 0)
        {
            if (expr.parameters.size() == 2)
            {
                buffer.append("CONCAT(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", ");
                formatExpr(expr.parameters.get(1));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // LEFT
        else if (methodNameI.compareTo("LEFT") == 0)
        {
            if (expr.parameters.size() == 2)
            {
                // The start position is written as the literal 0; only the length comes from the
                // second argument.
                buffer.append("SUBSTR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 0, ");
                formatExpr(expr.parameters.get(1));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // LEN length
        else if (methodNameI.compareTo("LEN") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                // LEN and LENGTH produce the same output.
                buffer.append("LENGTH(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        else if (methodNameI.compareTo("LENGTH") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("LENGTH(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // LOWER
        else if (methodNameI.compareTo("LOWER") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("LOWER(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // LCASE LOWER
        else if (methodNameI.compareTo("LCASE") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                // LCASE is written as LOWER; UCASE below is written as UPPER.
                buffer.append("LOWER(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // LTRIM
        else if (methodNameI.compareTo("LTRIM") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("LTRIM(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // REPLACE
        else if (methodNameI.compareTo("REPLACE") == 0)
        {
            if (expr.parameters.size() == 3)
            {
                buffer.append("REPLACE(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", ");
                formatExpr(expr.parameters.get(1));
                buffer.append(", ");
                formatExpr(expr.parameters.get(2));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // RIGHT
        else if (methodNameI.compareTo("RIGHT") == 0)
        {
            if (expr.parameters.size() == 2)
            {
                // RIGHT(s, n) becomes SUBSTR with a negative start counted from the end. The CASE
                // limits the start to -LENGTH(s), so a count longer than the string yields the
                // whole string. For example, RIGHT('abcde', 2) gives SUBSTR('abcde', -2, 2) =
                // 'de', and RIGHT('abc', 5) gives SUBSTR('abc', -3, 5) = 'abc'. The string is
                // written three times and n three times, so both are evaluated more than once.
                buffer.append("SUBSTR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", CASE WHEN LENGTH(");
                formatExpr(expr.parameters.get(0));
                buffer.append(") >= ");
                formatExpr(expr.parameters.get(1));
                buffer.append(" THEN ");
                formatExpr(expr.parameters.get(1));
                buffer.append(" * -1 ELSE LENGTH(");
                formatExpr(expr.parameters.get(0));
                buffer.append(") * -1 END, ");
                formatExpr(expr.parameters.get(1));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // RTRIM
        else if (methodNameI.compareTo("RTRIM") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("RTRIM(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // SOUNDEX
        else if (methodNameI.compareTo("SOUNDEX") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("SOUNDEX(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // SUBSTRING SUBSTR
        else if (methodNameI.compareTo("SUBSTRING") == 0)
        {
            if (expr.parameters.size() == 3)
            {
                buffer.append("SUBSTR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", ");
                // SUBSTRING's start is adjusted only when it is an integer literal. A literal 0 is
                // replaced by 1 in expr.parameters itself, so the tree stays changed for anyone
                // who formats it again. A negative literal throws. A start given as a column or
                // expression is passed through unchecked.
                if (expr.parameters.get(1) instanceof SqlIntExpr)
                {
                    int startIndex = ((SqlIntExpr) expr.parameters.get(1)).value;
                    if (startIndex < 1)
                    {
                        if (startIndex == 0)
                        {
                            // This writes into the caller's parameter list instead of formatting a
                            // temporary 1, so the replacement is visible after this method
                            // returns.
                            expr.parameters.set(1, new SqlIntExpr(1));
                        }
                        if (startIndex < 0)
                        {
                            throw new FormaterException("SUBSTRING parameter2 cannot not smaller then 1S.");
                        }
                    }
                }
                formatExpr(expr.parameters.get(1));
                buffer.append(", ");
                formatExpr(expr.parameters.get(2));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // TRIM
        else if (methodNameI.compareTo("TRIM") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                // TRIM is built from the two one-sided trims, so it removes blanks from both ends.
                buffer.append("LTRIM(RTRIM(");
                formatExpr(expr.parameters.get(0));
                buffer.append("))");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // UCASE UPPER
        else if (methodNameI.compareTo("UCASE") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("UPPER(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        // UPPER
        else if (methodNameI.compareTo("UPPER") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("UPPER(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
                return;
            }
            else
            {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }
        else if(methodNameI.compareTo("TOCHAR")==0 || methodNameI.compareTo("TO_CHAR")==0)
        {
            format_TOCHAR_Invoke(expr);
        }
        // CONVERT
        else if (methodNameI.compareTo("CONVERT") == 0)
        {
            // CONVERT's argument count is not checked. The first argument must be a type
            // identifier and the second is the value. Any further argument, such as a style, is
            // not read.
            if (expr.parameters.get(0) instanceof SqlIdentifierExpr)
            {
                SqlIdentifierExpr identExpr = ((SqlIdentifierExpr) expr.parameters.get(0));
                if (identExpr.value.compareToIgnoreCase("DATETIME") == 0)
                {
                    // DATETIME conversion always parses with the fixed mask 'YYYY-MM-DD
                    // HH24:MI:SS', so the input text must match that layout.
                    buffer.append("TO_DATE(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'YYYY-MM-DD HH24:MI:SS')");
                }
                else if (identExpr.value.compareToIgnoreCase("VARCHAR") == 0
                    || identExpr.value.compareToIgnoreCase("NVARCHAR") == 0
                    || identExpr.value.compareToIgnoreCase("CHAR") == 0
                    || identExpr.value.compareToIgnoreCase("NCHAR") == 0)
                {
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(")");
                }
                else
                {
                    throw new FormaterException("unexpect expression:" + identExpr.value);
                }
            }
            else
            {
                throw new FormaterException("unexpect parameter:" + expr.parameters.get(0));
            }
            return;
        }
        // CURDATE
        else if (methodNameI.compareTo("CURDATE") == 0)
        {
            if (expr.parameters.size() == 0)
            {
                // The TO_CHAR then TO_DATE round trip drops the time part, so the result is
                // today's date at midnight.
                buffer.append("TO_DATE(TO_CHAR(SYSDATE, 'YYYY-MM-DD'), 'YYYY-MM-DD')");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // CURTIME
        else if (methodNameI.compareTo("CURTIME") == 0)
        {
            if (expr.parameters.size() == 0)
            {
                // CURTIME yields a 'HH24:MI:SS' string, not a date value.
                buffer.append("TO_CHAR(SYSDATE,'HH24:MI:SS')");
                return;
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // DATEADD A
        else if (methodNameI.compareTo("DATEADD") == 0)
        {
            SqlExpr datepartExpr;
            if (expr.parameters.size() == 2)
            {
                //两参数时按秒相加
                buffer.append("DATEADD(SECOND,");
                // With two arguments the source order is (date, seconds). The output puts the
                // amount first and the date last, and the unit is fixed to SECOND.
                formatExpr(expr.parameters.get(1));
                buffer.append(',');
                formatExpr(expr.parameters.get(0));
                buffer.append(')');
            }
            else if (expr.parameters.size() == 3)
            {
                // The three-argument form is (datepart, amount, date). The datepart must be a bare
                // identifier such as DAY; a quoted string like 'DAY' is not an identifier and
                // throws "illegal datepart".
                datepartExpr = expr.parameters.get(0);
                String datepart;
                if (datepartExpr instanceof SqlIdentifierExpr)
                {
                    datepart = ((SqlIdentifierExpr) datepartExpr).value;
                }
                else
                {
                    throw new FormaterException("illegal datepart.");
                }
                // 为空
                if ((datepart == null) || (datepart.length() == 0))
                {
                    throw new FormaterException("illegal datepart.");
                }
                // The datepart is upper-cased so aliases such as yy and YY both match.
                datepart = datepart.toUpperCase(Locale.ENGLISH);

                if ("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart))
                {
                    // The amount is passed through TRUNC in every DATEADD unit, so fractions are
                    // dropped before adding. Years become months: an amount of 2 gives
                    // ADD_MONTHS(date, 2 * 12).
                    buffer.append("ADD_MONTHS(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(", TRUNC(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(") * 12)");
                }
                else if ("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart))
                {
                    buffer.append("ADD_MONTHS(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(", TRUNC(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(" ))");
                }
                else if ("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart))
                {
                    buffer.append("(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(" + TRUNC(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append("))");
                }
                else if ("HOUR".equals(datepart) || "HH".equals(datepart))
                {
                    // Sub-day units are added as fractions of a day. For example, 6 hours adds
                    // 6/24 = 0.25, and 90 minutes adds 90/24/60 = 0.0625.
                    buffer.append("(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(" + TRUNC(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(") / 24)");
                }
                else if ("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart))
                {
                    buffer.append("(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(" + TRUNC(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(") / 24 / 60)");
                }
                else if ("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart))
                {
                    buffer.append("(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(" + TRUNC(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(") / 24 / 60 / 60)");
                }
                else
                {
                    throw new FormaterException("not support datepart:" + datepart);
                }
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // DATETIMEADD
        else if (methodNameI.compareTo("DATETIMEADD") == 0)
        {
            SqlExpr datepartExpr;
            String datepart;
            if (expr.parameters.size() == 3)
            {
                datepartExpr = expr.parameters.get(0);
                if (datepartExpr instanceof SqlIdentifierExpr)
                {
                    datepart = ((SqlIdentifierExpr) datepartExpr).value;
                }
                else
                {
                    throw new FormaterException("illegal datepart.");
                }
                if ((datepart == null) || (datepart.length() == 0))
                {
                    throw new FormaterException("illegal datepart.");
                }
                // The datepart is upper-cased here as well, so alias matching ignores case.
                datepart = datepart.toUpperCase(Locale.ENGLISH);

                if ("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart))
                {
                    // The formatted amount is placed between the quotes of an INTERVAL literal, so
                    // it has to format to a bare number. For example, 3 with MONTH gives (date +
                    // INTERVAL '3' MONTH). Unlike DATEADD, the amount is not truncated here.
                    buffer.append("(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(" + INTERVAL '");
                    formatExpr(expr.parameters.get(1));
                    buffer.append("' YEAR)");
                }
                else if ("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart))
                {
                    buffer.append("(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(" + INTERVAL '");
                    formatExpr(expr.parameters.get(1));
                    buffer.append("' MONTH)");
                }
                else if ("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart))
                {
                    buffer.append("(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(" + INTERVAL '");
                    formatExpr(expr.parameters.get(1));
                    buffer.append("' DAY)");
                }
                else if ("HOUR".equals(datepart) || "HH".equals(datepart))
                {
                    buffer.append("(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(" + INTERVAL '");
                    formatExpr(expr.parameters.get(1));
                    buffer.append("' HOUR)");
                }
                else if ("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart))
                {
                    buffer.append("(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(" + INTERVAL '");
                    formatExpr(expr.parameters.get(1));
                    buffer.append("' MINUTE)");
                }
                else if ("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart))
                {
                    buffer.append("(");
                    formatExpr(expr.parameters.get(2));
                    buffer.append(" + INTERVAL '");
                    formatExpr(expr.parameters.get(1));
                    buffer.append("' SECOND)");
                }
                else
                {
                    throw new FormaterException("unexpect datepart:" + datepart);
                }
            }
            else
            {
                throw new FormaterException("unexpect parameters.");
            }
        }
        // DATEDIFF
        else if (methodNameI.compareTo("DATEDIFF") == 0)
        {
            if (expr.parameters.size() == 2)
            {
                // The two-argument DATEDIFF returns whole seconds from the first argument to the
                // second. The day difference times 86400 is floored, so 1.5 days gives 129600.
                buffer.append("FLOOR((");
                formatExpr(expr.parameters.get(1));
                buffer.append(" - ");
                formatExpr(expr.parameters.get(0));
                buffer.append(") * 60 * 60 * 24)");
            }
            else if (expr.parameters.size() == 3)
            {
                if (expr.parameters.size() == 3)
                {
                    SqlExpr datepartExpr = expr.parameters.get(0);
                    String datepart;
                    if (datepartExpr instanceof SqlIdentifierExpr)
                    {
                        datepart = ((SqlIdentifierExpr) datepartExpr).value;
                    }
                    else
                    {
                        throw new FormaterException("illegal datepart.");
                    }
                    // 为空
                    if ((datepart == null) || (datepart.length() == 0))
                    {
                        throw new FormaterException("illegal datepart.");
                    }
                    // Upper-casing lets lower-case dateparts use the same alias list.
                    datepart = datepart.toUpperCase(Locale.ENGLISH);

                    // The three-argument DATEDIFF is (datepart, start, end) and yields end minus
                    // start. Both dates are cast to DATE and truncated to the unit before
                    // subtracting, so partial units are ignored. For example, an HOUR difference
                    // between 10:59 and 11:01 is 1, and between 10:01 and 10:59 it is 0.
                    if ("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart))
                    {
                        // Years are counted as months between year starts, divided by 12 and
                        // rounded. Because both sides are truncated to January first, the quotient
                        // is already a whole number.
                        buffer.append("ROUND(MONTHS_BETWEEN(");

                        buffer.append("TRUNC( CAST(");
                        formatExpr(expr.parameters.get(2));
                        buffer.append(" AS DATE), 'YYYY')");

                        buffer.append(", ");

                        buffer.append("TRUNC( CAST(");
                        formatExpr(expr.parameters.get(1));
                        buffer.append(" AS DATE), 'YYYY')");

                        buffer.append(")/12)");
                    }
                    else if ("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart))
                    {
                        buffer.append("ROUND(MONTHS_BETWEEN(");

                        buffer.append("TRUNC( CAST(");
                        formatExpr(expr.parameters.get(2));
                        buffer.append(" AS DATE), 'MM')");

                        buffer.append(", ");

                        buffer.append("TRUNC( CAST(");
                        formatExpr(expr.parameters.get(1));
                        buffer.append(" AS DATE), 'MM')");

                        buffer.append("))");
                    }
                    else if ("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart))
                    {
                        buffer.append("ROUND( TRUNC( CAST(");
                        formatExpr(expr.parameters.get(2));
                        buffer.append(" AS DATE), 'DD')");

                        buffer.append(" - ");

                        buffer.append("TRUNC( CAST(");
                        formatExpr(expr.parameters.get(1));
                        buffer.append(" AS DATE), 'DD')");

                        buffer.append(")");
                    }
                    else if ("HOUR".equals(datepart) || "HH".equals(datepart))
                    {
                        // After truncation, the day difference is scaled to the unit: times 24 for
                        // hours, 24 * 60 for minutes and 24 * 60 * 60 for seconds.
                        buffer.append("((");
                        buffer.append("TRUNC( CAST(");
                        formatExpr(expr.parameters.get(2));
                        buffer.append(" AS DATE), 'HH') ");

                        buffer.append(" - ");

                        buffer.append("TRUNC( CAST(");
                        formatExpr(expr.parameters.get(1));
                        buffer.append(" AS DATE), 'HH') ");

                        buffer.append(") * 24)");

                    }
                    else if ("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart))
                    {
                        buffer.append("(( ");

                        buffer.append("TRUNC( CAST(");
                        formatExpr(expr.parameters.get(2));
                        buffer.append(" AS DATE), 'MI')");

                        buffer.append(" - ");

                        buffer.append("TRUNC( CAST(");
                        formatExpr(expr.parameters.get(1));
                        buffer.append(" AS DATE), 'MI')");

                        buffer.append(") * 24 * 60)");
                    }
                    else if ("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart))
                    {
                        buffer.append("((");

                        buffer.append("TRUNC( CAST(");
                        formatExpr(expr.parameters.get(2));
                        buffer.append(" AS DATE), 'SS')");

                        buffer.append(" - ");

                        buffer.append("TRUNC( CAST(");
                        formatExpr(expr.parameters.get(1));
                        buffer.append(" AS DATE), 'SS')");

                        buffer.append(") * 24 * 60 * 60)");
                    }
                    else
                    {
                        throw new FormaterException("not support datepart:" + datepart);
                    }
                }
                else
                {
                    throw new FormaterException("unexpect parameters.");
                }
            }
        }
        // DAYNAME DATEPART A
        else if (methodNameI.compareTo("DAYNAME") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                // 'DAY' gives the weekday name as text, not a number.
                buffer.append(", 'DAY')");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // DAYOFMONTH DATAPART A
        else if (methodNameI.compareTo("DAYOFMONTH") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'DD'))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // DAYOFWEEK DATAPART A
        else if (methodNameI.compareTo("DAYOFWEEK") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                // 'D' gives the weekday as a number.
                buffer.append(", 'D'))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // DAYOFYEAR DATAPART A
        else if (methodNameI.compareTo("DAYOFYEAR") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'DDD'))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // GETDATE
        else if (methodNameI.compareTo("GETDATE") == 0)
        {
            if (expr.parameters.size() == 0)
            {
                // GETDATE and NOW both become SYSDATE, which keeps the time of day, unlike
                // CURDATE.
                buffer.append("SYSDATE");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // HOUR DATAPART B
        else if (methodNameI.compareTo("HOUR") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'HH24'))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // MINUTE DATAPART B
        else if (methodNameI.compareTo("MINUTE") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'MI'))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // MONTH DATAPART A
        else if (methodNameI.compareTo("MONTH") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'MM'))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // MONTHNAME DATAPART A
        else if (methodNameI.compareTo("MONTHNAME") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'MON')");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // NOW DATAPART A
        else if (methodNameI.compareTo("NOW") == 0)
        {
            if (expr.parameters.size() == 0)
            {
                buffer.append("SYSDATE");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // QUARTER DATAPART B
        else if (methodNameI.compareTo("QUARTER") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'Q'))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // SECOND DATAPART A
        else if (methodNameI.compareTo("SECOND") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'SS'))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // WEEK DATAPART A
        else if (methodNameI.compareTo("WEEK") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                // WW numbers weeks from January 1 of the date's own year.
                buffer.append("TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'WW'))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // YEAR DATAPART A
        else if (methodNameI.compareTo("YEAR") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'YYYY'))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // TO_DATE
        else if (methodNameI.compareTo("TO_DATE") == 0)
        {
            format_TO_DATE_Invoke(expr);
        }
        // MONTHS_BETWEEN B
        else if (methodNameI.compareTo("MONTHS_BETWEEN") == 0)
        {
            if (expr.parameters.size() == 2)
            {
                // The month count uses only the calendar year and month fields, first argument
                // minus second, and ignores the day. For example, March of year N+1 minus November
                // of year N gives (1 * 12) + 3 - 11 = 4, even if the days are the 1st and the
                // 30th.
                buffer.append("((TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'YYYY')) - TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(1));
                buffer.append(", 'YYYY'))) * 12 + TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", 'MM')) - TO_NUMBER(TO_CHAR(");
                formatExpr(expr.parameters.get(1));
                buffer.append(", 'MM')))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // DAYS_BETWEEN
        else if (methodNameI.compareTo("DAYS_BETWEEN") == 0)
        {
            if (expr.parameters.size() == 2)
            {
                // The day count is first minus second. Both are truncated to midnight, so the time
                // of day never contributes. For example, 23:00 one day to 01:00 the next counts as
                // 1.
                buffer.append("ROUND((TRUNC( CAST(");
                formatExpr(expr.parameters.get(0));
                buffer.append(" AS DATE), 'DD') - TRUNC( CAST(");
                formatExpr(expr.parameters.get(1));
                buffer.append(" AS DATE), 'DD')))");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // ADD_DAYS
        else if (methodNameI.compareTo("ADD_DAYS") == 0)
        {
            if (expr.parameters.size() == 2)
            {
                // Days are added directly, because date plus a number adds whole or fractional
                // days.
                buffer.append("(");
                formatExpr(expr.parameters.get(0));
                buffer.append(" + ");
                formatExpr(expr.parameters.get(1));
                buffer.append(")");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // ADD_HOURS
        else if (methodNameI.compareTo("ADD_HOURS") == 0)
        {
            if (expr.parameters.size() == 2)
            {
                // The hour amount is added as a fraction of a day and is not truncated, so 1.5
                // hours adds 1.5/24.
                buffer.append("(");
                formatExpr(expr.parameters.get(0));
                buffer.append(" + ");
                formatExpr(expr.parameters.get(1));
                buffer.append("/24)");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // ADD_MINUTES
        else if (methodNameI.compareTo("ADD_MINUTES") == 0)
        {
            if (expr.parameters.size() == 2)
            {
                // 1440 is the number of minutes in a day.
                buffer.append("(");
                formatExpr(expr.parameters.get(0));
                buffer.append(" + ");
                formatExpr(expr.parameters.get(1));
                buffer.append("/1440)");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // ADD_SECONDS
        else if (methodNameI.compareTo("ADD_SECONDS") == 0)
        {
            if (expr.parameters.size() == 2)
            {
                // 86400 is the number of seconds in a day.
                buffer.append("(");
                formatExpr(expr.parameters.get(0));
                buffer.append(" + ");
                formatExpr(expr.parameters.get(1));
                buffer.append("/86400)");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // ADD_MONTHS
        else if (methodNameI.compareTo("ADD_MONTHS") == 0)
        {
            if (expr.parameters.size() == 2)
            {
                buffer.append("ADD_MONTHS(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", ");
                formatExpr(expr.parameters.get(1));
                buffer.append(")");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // ADD_YEARS
        else if (methodNameI.compareTo("ADD_YEARS") == 0)
        {
            if (expr.parameters.size() == 2)
            {
                // Years are added as months, so 2 becomes 24 months.
                buffer.append("ADD_MONTHS(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", ");
                formatExpr(expr.parameters.get(1));
                buffer.append(" * 12)");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // DATENAME
        else if (methodNameI.compareTo("DATENAME") == 0)
        {
            SqlExpr datepartExpr;
            String datepart;
            if (expr.parameters.size() == 2)
            {
                // A DATENAME datepart that is not an identifier ends the method with nothing
                // written and no exception raised.
                datepartExpr = expr.parameters.get(0);
                if (datepartExpr instanceof SqlIdentifierExpr)
                {
                    datepart = ((SqlIdentifierExpr) datepartExpr).value;
                }
                else
                {
                    // 非标识符的datepart不输出任何内容
                    return;
                }
                if ((datepart == null) || (datepart.length() == 0))
                {
                    throw new FormaterException("illegal datepart.");
                }
                // Upper-casing lets lower-case dateparts match the alias list.
                datepart = datepart.toUpperCase(Locale.ENGLISH);

                if ("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart))
                {
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'YYYY')");
                }
                else if ("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart))
                {
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'MM')");
                }
                else if ("QUARTER".equals(datepart) || "QQ".equals(datepart) || "Q".equals(datepart))
                {
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'Q')");
                }
                else if ("DAYOFYEAR".equals(datepart) || "DY".equals(datepart) || "Y".equals(datepart))
                {
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'DDD')");
                }
                else if ("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart))
                {
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'DD')");
                }
                else if ("WEEK".equals(datepart) || "WK".equals(datepart) || "WW".equals(datepart))
                {
                    // DATENAME(WEEK) uses ISO weeks (IW), while WEEK() above uses WW, which counts
                    // weeks from January 1. The two can disagree near the turn of a year.
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'IW')");
                }
                else if ("WEEKDAY".equals(datepart) || "DW".equals(datepart))
                {
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'DAY')");
                }
                else if ("HOUR".equals(datepart) || "HH".equals(datepart))
                {
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'HH24')");
                }
                else if ("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart))
                {
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'MI')");
                }
                else if ("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart))
                {
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'SS')");
                }
                else if ("MILLISECOND".equals(datepart) || "MS".equals(datepart))
                {
                    // Milliseconds are written as the seconds field followed by a three-digit
                    // fraction. The result is text, not a number of milliseconds.
                    buffer.append("TO_CHAR(");
                    formatExpr(expr.parameters.get(1));
                    buffer.append(", 'SSxFF3')");
                }
                else
                {
                    throw new FormaterException("not support datepart:" + datepart);
                }
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // ISNULL
        else if (methodNameI.compareTo("ISNULL") == 0)
        {
            if (expr.parameters.size() == 2)
            {
                // ISNULL(a, b) becomes NVL(a, b), which returns b when a is NULL.
                buffer.append("NVL(");
                formatExpr(expr.parameters.get(0));
                buffer.append(", ");
                formatExpr(expr.parameters.get(1));
                buffer.append(")");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // NULLIF
        else if (methodNameI.compareTo("NULLIF") == 0)
        {
            // NULLIF(a, b) becomes DECODE(a, b, NULL, a). It yields NULL when a equals b and a
            // otherwise. The argument count is not checked, and only the first two arguments are
            // read.
            buffer.append("DECODE(");
            formatExpr(expr.parameters.get(0));
            buffer.append(", ");
            formatExpr(expr.parameters.get(1));
            buffer.append(", NULL, ");
            formatExpr(expr.parameters.get(0));
            buffer.append(")");
        }
        // TO_DECIMAL
        //CAST(BILL.AMOUNT AS NUMBER) AS C
        else if (methodNameI.compareTo("TO_DECIMAL") == 0 || methodNameI.compareTo("DECIMAL") == 0|| methodNameI.compareTo("DEC") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                // A NULL literal is written as plain NULL without CAST, so TO_DECIMAL(NULL) stays
                // an untyped NULL.
                if(!(expr.parameters.get(0) instanceof SqlNullExpr)){
                    buffer.append("CAST(");
                    formatExpr(expr.parameters.get(0));
                    buffer.append(" AS NUMBER)");
                }else
                    formatNullExpr(((SqlNullExpr)expr.parameters.get(0)));
            }
            else if(expr.parameters.size() == 3)
            {
                buffer.append("CAST(");
                formatExpr(expr.parameters.get(0));
                buffer.append(" AS NUMBER(");
                // Precision and scale are appended through their string form, not through
                // formatExpr. They have to be literals whose text is the number itself. For
                // example, (x, 18, 4) gives CAST(x AS NUMBER(18, 4)).
                buffer.append(expr.parameters.get(1));
                buffer.append(", ");
                buffer.append(expr.parameters.get(2));
                buffer.append("))");
            }
            else
            {
                throw new FormaterException("TO_DECIMAL's parameters num: "+ expr.parameters.size());
            }
        }
        // TO_NUMBER
        else if (methodNameI.compareTo("TO_NUMBER") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("TO_NUMBER(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("TO_BLOB") == 0 || methodNameI.compareTo("BLOB") == 0)
        {
            if(!(expr.parameters.size() == 1)){
                throw new FormaterException("ERROR");
            }
            if(expr.parameters.get(0) instanceof SqlNullExpr){
                formatNullExpr((SqlNullExpr) expr.parameters.get(0));
            }
        }
        else if (methodNameI.compareTo("TO_INT") == 0 || methodNameI.compareTo("TO_INTEGER") == 0)
        {
            if(!(expr.parameters.size() == 1)){
                throw new FormaterException("ERROR");
            }
            if(expr.parameters.get(0) instanceof SqlNullExpr){
                formatNullExpr((SqlNullExpr) expr.parameters.get(0));
            }else {
                // FLOOR rounds toward negative infinity, so -2.5 becomes -3 and 2.5 becomes 2.
                buffer.append("FLOOR(TO_NUMBER(");
                formatExpr(expr.parameters.get(0));
                buffer.append("))");
            }
        }
        // TO_NVARCHAR
        else if (methodNameI.compareTo("TO_NVARCHAR") == 0
              || methodNameI.compareTo("TONVARCHAR") == 0)
        {
            // The value is written unchanged with no conversion. A second argument is accepted but
            // never written.
            if (expr.parameters.size() == 1)
            {
                formatExpr(expr.parameters.get(0));
            }
            else if (expr.parameters.size() == 2)
            {
                formatExpr(expr.parameters.get(0));
            }
            else
            {
                throw new FormaterException("Unrecognized parameters");
            }
        }
        // TO_VARCHAR
        else if (methodNameI.compareTo("TO_VARCHAR") == 0
              || methodNameI.compareTo("TOVARCHAR") == 0)
        {
            // As with TO_NVARCHAR, the value is written as is and a second argument is ignored.
            if (expr.parameters.size() == 1)
            {
                formatExpr(expr.parameters.get(0));
            }
            else if (expr.parameters.size() == 2)
            {
                formatExpr(expr.parameters.get(0));
            }
            else
            {
                throw new FormaterException("Unrecognized parameters");
            }
        }
        // newid
        else if (methodNameI.compareTo("NEWID") == 0)
        {
            if (expr.parameters.size() == 0)
            {
                // The generated identifier is lower-cased.
                buffer.append("LOWER(NEWID())");
            }
            else
            {
                throw new FormaterException("ERROR");
            }
        }
        // newbosid
        else if (methodNameI.compareTo("NEWBOSID") == 0)
        {
            if (expr.parameters.size() == 1)
            {
                buffer.append("NEWBOSID(");
                formatExpr(expr.parameters.get(0));
                buffer.append(")");
            }
            else
            {
                throw new FormaterException("Unrecognized parameters");
            }
        }
        // native_type
        else if(methodNameI.compareTo("NATIVE_TYPE") == 0){
        	if(expr.parameters.size() == 1){//参数必须是一个字符串类型常量，该常量为需求类型，如varchar/decimal等
        		// The cast fails with ClassCastException, not FormaterException, when the argument
        		// is not a string literal.
        		SqlCharExpr cexpr = (SqlCharExpr)expr.parameters.get(0);
        		String type = cexpr.text;
        		type = DataType.getDataType(2).nativeType(type);
        		// The mapped type name is written back as a string literal, so the output is
        		// quoted text, not a type keyword.
        		formatExpr(new SqlCharExpr(type));
        	}else{
        		throw new FormaterException("ERROR parameterNATIVE_TYPE");
        	}
        }
        // other methods
        else
        {
        	// Every name not matched above is handled here, so a new function needs its own branch
        	// earlier in the chain to be translated.
        	formeatUnkownMethodInvokeExpr(expr);
        }
    }

}
