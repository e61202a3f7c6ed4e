/*
 * Describes one sort key as an expression, a direction and an optional collation locale;
 * buildOrderItems parses text such as "name desc collate zh_CN" into these items.
 */
package kd.bos.algo.dataset;

import java.util.Locale;

import kd.bos.algo.AlgoException;

public class OrderItem {
    public final String expr;
    public final boolean asc;
    public final Locale collcatorLocale;

    public OrderItem(String expr) {
        this(expr, true);
    }

    public OrderItem(String expr, boolean asc) {
        this(expr, asc, null);
    }

    public OrderItem(String expr, boolean asc, Locale collcatorLocale) {
        this.expr = expr;
        this.asc = asc;
        this.collcatorLocale = collcatorLocale;
    }

    /**
     * Returns one item per input string, in the same order. For entries with no direction word,
     * descs[i] true means descending, and a null descs means ascending.
     */
    public static OrderItem[] buildOrderItems(String[] exprs, boolean[] descs) {
        OrderItem[] orderItems = new OrderItem[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            String exprStr = exprs[i].trim();

            String collator = null;
            // The search ignores case and needs some text before " collate ", but the cut uses the
            // original string, so the locale keeps its case. Example: "name desc collate zh_CN"
            // gives the collator "zh_CN" and leaves "name desc".
            int pos = exprStr.toLowerCase().lastIndexOf(" collate ");
            if (pos > 0) {
                String newExprStr = exprStr.substring(pos).trim();
                if (newExprStr.length() == 0) {
                    exprStr = exprs[i].trim();
                } else {
                    collator = newExprStr.substring("collate ".length()).trim();
                    if (collator.length() == 0) {
                        throw new AlgoException("collate shouldn't be empty.");
                    }
                    // keep only the sort expression and direction before the collate clause
                    exprStr = exprStr.substring(0, pos);
                }
            }


            // The sort expression is the text before the first space. A second token of "asc", in
            // any case, means ascending; any other second token means descending.
            String[] parts = exprStr.trim().split(" ");
            String sortExpr = parts[0];
            boolean asc;
            if (parts.length > 1) {
                asc = "asc".equalsIgnoreCase(parts[1]);
            } else {
                asc = descs == null ? true : !descs[i];
            }

            Locale locale = null;
            if (collator != null) {
                // One to three underscore-separated parts become the Locale's language, country
                // and variant; more parts throw.
                parts = collator.split("_");
                if (parts.length == 1) {
                    locale = new Locale(parts[0]);
                } else if (parts.length == 2) {
                    locale = new Locale(parts[0], parts[1]);
                } else if (parts.length == 3) {
                    locale = new Locale(parts[0], parts[1], parts[2]);
                } else {
                    throw new AlgoException("Not supported collator: " + (collator == null ? "" : collator));
                }
            }

            orderItems[i] = new OrderItem(sortExpr, asc, locale);
        }
        return orderItems;
    }
}
