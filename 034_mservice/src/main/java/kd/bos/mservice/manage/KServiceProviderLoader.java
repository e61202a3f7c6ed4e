/*
 * For one definition type, collects the class names listed in every copy of that type's list file
 * the class loader can see, in the order found and without duplicates.
 */
package kd.bos.mservice.manage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The classes this node provides as micro-services, per definition type (servicefactory, resource,
 * jaxrs, annotation, springmvc). Each jar lists them in the classpath file
 * META-INF/kd/kservices/&lt;type&gt;, one class name a line, '#' starting a comment.
 */
public class KServiceProviderLoader {

    private static final String PREFIX = "META-INF/kd/kservices/";

    private static final Log log = LogFactory.getLog(KServiceProviderLoader.class);

    public static Set<String> loadKservice(String type, ClassLoader loader) {
        // LinkedHashSet keeps the order in which names are first seen and drops a name that
        // several jars list.
        Set<String> names = new LinkedHashSet<>();
        try {
            // getResources returns the file from every jar that has one, so each jar adds its own
            // list.
            Enumeration<URL> urls = loader.getResources(PREFIX + type);
            while (urls.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Everything from the first '#' on is dropped, then surrounding
                        // whitespace. Example: "kd.a.Svc # old" gives kd.a.Svc, while "# note" and
                        // blank lines give nothing.
                        int comment = line.indexOf('#');
                        String name = (comment >= 0 ? line.substring(0, comment) : line).trim();
                        if (!name.isEmpty()) {
                            names.add(name);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An IOException stops the reading at that point; the names gathered so far are still
            // returned, and the error is only logged.
            log.error("load kservices of " + type + " error", e);
        }
        return names;
    }
}
