/*
 * Forwards three calls to the wrapped newer builder and returns itself.
 */
package org.elasticsearch.common.xcontent;

import java.io.IOException;

/**
 * Stand-in: the pre-7.16 name of the JSON builder, handing on to org.elasticsearch.xcontent.XContentBuilder (7.17).
 */
public class XContentBuilder {

    private final org.elasticsearch.xcontent.XContentBuilder builder;

    XContentBuilder(org.elasticsearch.xcontent.XContentBuilder builder) {
        this.builder = builder;
    }

    public XContentBuilder startObject() throws IOException {
        builder.startObject();
        return this;
    }

    public XContentBuilder endObject() throws IOException {
        builder.endObject();
        return this;
    }

    public XContentBuilder field(String name, Object value) throws IOException {
        builder.field(name, value);
        return this;
    }

}
