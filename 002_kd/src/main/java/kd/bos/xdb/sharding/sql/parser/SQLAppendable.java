/*
 * Collects SQL text in a StringBuilder through the Appendable interface; getSQL and toString
 * return the same text.
 */
package kd.bos.xdb.sharding.sql.parser;

class SQLAppendable implements Appendable {

    private final StringBuilder sql = new StringBuilder(128);

    @Override
    public Appendable append(CharSequence csq) {
        sql.append(csq.toString());
        return this;
    }

    @Override
    public Appendable append(CharSequence csq, int start, int end) {
        // Copies only the half-open range start to end of csq.
        sql.append(csq.subSequence(start, end));
        return this;
    }

    @Override
    public Appendable append(char c) {
        sql.append(c);
        return this;
    }

    String getSQL() {
        return sql.toString();
    }

    /**
     * Does nothing with its argument.
     */
    void debugLog(Object obj) {
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
