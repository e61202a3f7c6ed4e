/*
 * Builds the list of log sources anew on every call from system properties, so a changed property
 * is seen by the next query. It then picks the sources one query should read. The default source,
 * when its URL is set, always comes first, which makes it the fallback of getDataSources.
 */
package kd.bos.eye.api.log.datasource;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.encrypt.Encrypters;
import kd.bos.util.StringUtils;

/**
 * The log data sources: the Elasticsearch of monitor.es.url (number "default"), then those of
 * monitor.log.datasources (a JSON array of {number, name, url, index, user, password}).
 */
public class LogDataSourceManager {

    /**
     * Passed as the data source number to read every configured source instead of one.
     */
    public static final String ALL = "AllDataSourceQuery";

    public static List<LogDataSourceInfo> getMuiltDataSources() {
        List<LogDataSourceInfo> list = new ArrayList<>(4);
        String url = System.getProperty("monitor.es.url");
        if (StringUtils.isNotEmpty(url)) {
            LogDataSourceInfo info = new LogDataSourceInfo();
            info.setNumber("default");
            info.setName("default");
            info.setUrl(url);
            info.setIndex(System.getProperty("monitor.es.index"));
            info.setUser(System.getProperty("monitor.es.user"));
            info.setPassword(System.getProperty("monitor.es.password"));
            list.add(info);
        }
        String more = System.getProperty("monitor.log.datasources");
        if (StringUtils.isNotEmpty(more)) {
            // Extra sources follow the default one; with monitor.es.url empty, they alone make up
            // the list.
            list.addAll(JSON.parseArray(more, LogDataSourceInfo.class));
        }
        for (LogDataSourceInfo info : list) {
            // A source without an index searches every index whose name starts with log.
            if (StringUtils.isEmpty(info.getIndex())) {
                info.setIndex("log*");
            }
            if (StringUtils.isNotEmpty(info.getPassword())) {
                // Passwords are read encoded from the properties and are held decoded from here
                // on.
                info.setPassword(Encrypters.decode(info.getPassword()));
            }
        }
        return list;
    }

    /**
     * The sources a query reads: all of them for ALL, else the one numbered so, else the first.
     */
    public static List<LogDataSourceInfo> getDataSources(String number) {
        List<LogDataSourceInfo> all = getMuiltDataSources();
        if (all.isEmpty()) {
            throw new IllegalStateException("no log data source: set monitor.es.url");
        }
        if (ALL.equals(number)) {
            return all;
        }
        for (LogDataSourceInfo info : all) {
            if (info.getNumber().equals(number)) {
                return List.of(info);
            }
        }
        // An unknown or null number falls back to the first source: asking for "x" with sources
        // default and b yields default.
        return List.of(all.get(0));
    }
}
