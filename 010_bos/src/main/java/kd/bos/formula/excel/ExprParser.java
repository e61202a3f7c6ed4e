/*
 * Recursive-descent parser that turns formula text into an Expr tree in one left-to-right pass. A
 * single cursor, pos, is shared by every step: expr reads one node at the cursor and recurses for
 * call arguments, while parse checks that nothing but blanks is left afterwards. Function names
 * are resolved against FunDef while parsing, so evaluating the tree needs no more lookups. Every
 * syntax error is an IllegalArgumentException that quotes the formula and the cursor position.
 */
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses formulas made of function calls, parameter names, numbers and quoted strings, such as
 * substr(arg__0, 1, 3) or year(now()).
 */
public class ExprParser {

    private final String text;
    /**
     * Index of the next unread character; each helper advances it, and error reports it.
     */
    private int pos;

    private ExprParser(String text) {
        this.text = text;
    }

    public static Expr parse(String formula) {
        ExprParser p = new ExprParser(formula);
        Expr e = p.expr();
        p.skipBlank();
        // After one full expression only blanks may remain, so "len(x) y" fails here at the y.
        if (p.pos < p.text.length()) {
            throw p.error("unexpected '" + p.text.charAt(p.pos) + "'");
        }
        return e;
    }

    private IllegalArgumentException error(String msg) {
        return new IllegalArgumentException("Formula " + text + ": " + msg + " at " + pos);
    }

    private void skipBlank() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private Expr expr() {
        skipBlank();
        if (pos >= text.length()) {
            throw error("expression expected");
        }
        char c = text.charAt(pos);
        // Either quote opens a string that ends at the next quote of the same kind; there is no
        // escaping, so the text between is taken literally.
        if (c == '"' || c == '\'') {
            int end = text.indexOf(c, pos + 1);
            if (end < 0) {
                throw error("unclosed string");
            }
            String s = text.substring(pos + 1, end);
            pos = end + 1;
            return new Expr.Const(s);
        }
        // A leading '-' or '.' starts a number and only digits and dots follow, so "1.5" is read
        // whole; malformed text such as "1.2.3" makes BigDecimal throw NumberFormatException,
        // itself an IllegalArgumentException.
        if (Character.isDigit(c) || c == '-' || c == '.') {
            int start = pos++;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            return new Expr.Const(new BigDecimal(text.substring(start, pos)));
        }
        if (Character.isLetter(c) || c == '_') {
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                pos++;
            }
            String name = text.substring(start, pos);
            // Blanks may sit between a name and '(', so "now ()" is still a call.
            skipBlank();
            if (pos < text.length() && text.charAt(pos) == '(') {
                pos++;
                // The lookup ignores case, and an unknown function fails here at parse time rather
                // than at evaluation.
                FunDef fun = FunDef.getFunDef(name);
                if (fun == null) {
                    throw error("function " + name + " not found");
                }
                List<Expr> args = new ArrayList<>();
                skipBlank();
                // Empty parentheses give a call with no arguments, as in now().
                if (pos < text.length() && text.charAt(pos) == ')') {
                    pos++;
                } else {
                    while (true) {
                        // Arguments recurse into expr, so calls nest: in year(now()), now() is
                        // parsed as the single argument of year.
                        args.add(expr());
                        skipBlank();
                        if (pos >= text.length()) {
                            throw error("')' expected");
                        }
                        char d = text.charAt(pos++);
                        if (d == ')') {
                            break;
                        }
                        if (d != ',') {
                            throw error("',' expected");
                        }
                    }
                }
                return new Expr.Call(fun, args.toArray(new Expr[0]));
            }
            // A name without '(' is a parameter reference, resolved only at evaluation.
            return new Expr.Var(name);
        }
        throw error("unexpected '" + c + "'");
    }
}
