/*
 * Wraps the newer package's JSON builder.
 */
package org.elasticsearch.common.xcontent;

import java.io.IOException;

/**
 * Stand-in: the pre-7.16 name of the JSON builder factory, handing on to org.elasticsearch.xcontent (7.17).
 */
public class XContentFactory {

    private XContentFactory() {
    }

    public static XContentBuilder jsonBuilder() throws IOException {
        return new XContentBuilder(org.elasticsearch.xcontent.XContentFactory.jsonBuilder());
    }
}
