/*
 * Picks a file-server address from a list held in a system property, whose entries are separated
 * by "||", rotating through them with a shared atomic counter. Before an address is returned it is
 * probed with an HTTP or HTTPS connect, and unreachable entries are skipped. A change listener
 * reloads the list, and a reload that finds the property empty stores an error that select
 * rethrows.
 */
package kd.bos.fileservice.multiserver;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.impl.HttpFileClient;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

/**
 * 默认的负载分发机制
 */
public class RoundRobinDispatcher implements Dispatcher {
    /**
     * 记录的服务地址
     */
    private List<String> servers = new ArrayList<>(2);
    private AtomicInteger atomicIndex = new AtomicInteger(0);
    private static Log logger = LogFactory.getLog(RoundRobinDispatcher.class);
    private final ErrorCode configErrorCode;
    /**
     * Set by a reload that found the property empty; the previous server list stays in place, and
     * select rethrows this until a later reload with a value clears it.
     */
    private KDException error;

    public RoundRobinDispatcher(String configKey, ErrorCode configErrorCode) {
        this.configErrorCode = configErrorCode;
        init(configKey);
        // Reloads pass false so the listener never throws; an empty value is kept in error
        // instead.
        ConfigurationUtil.observeChange(configKey, (key, newValue) -> reInit(configKey, false));
    }

    private void init(String configKey) {
        reInit(configKey, true);
    }

    private void reInit(String configKey, boolean throwNow) {
        // The value is read from JVM system properties, not from the change event's newValue.
        String configValue = System.getProperty(configKey);
        if (StringUtils.isEmpty(configValue)) {
            if (throwNow) {
                throw new KDException(configErrorCode, new Object[]{"server config " + configKey + " is required"});
            }
            error = new KDException(configErrorCode, new Object[]{"server config " + configKey + " is required"});
            return;
        }
        error = null;
        ArrayList<String> newServers = new ArrayList<>(2);
        // 如果这里有多个配置，那么要进行切割
        if (configValue.contains("||")) {
            String[] parts = configValue.split("\\|\\|");
            for (String part : parts) {
                newServers.add(part.trim());
            }
        } else {
            newServers.add(configValue.trim());
        }
        // The new list is built fully and swapped in with one assignment, so readers see either
        // the old or the new list.
        servers = newServers;
    }

    @Override
    public String select() {
        // Read into a local once, so a concurrent reload clearing the field between check and
        // throw cannot make this throw null.
        KDException ex = error;
        if (ex != null) {
            throw ex;
        }
        String url = getNext();
        // With two servers, if the first candidate fails, count 1 < 2 so another is fetched and
        // count becomes 2; if that also fails the call throws, giving at most servers.size()
        // probes.
        int max = servers.size();
        int count = 1;
        while (!isConnect(url)) {
            if (count >= max) {
                throw new KDException(configErrorCode, new Object[]{"The config of server is unavailable!"});
            } else {
                url = getNext();
                count++;
            }
        }
        return url;
    }

    @Override
    public List<String> getServers() {
        // Returns a copy, so callers cannot change the live list.
        List<String> serverList = new ArrayList<>(servers.size());
        serverList.addAll(servers);
        return serverList;
    }

    /**
     * 轮询取下一个服务地址
     *
     * @return 服务地址
     */
    private String getNext() {
        int currentIndex;
        int nextIndex;
        do {
            currentIndex = atomicIndex.get();
            // Wraps to 0 at MAX_VALUE so the counter never goes negative and the modulo stays a
            // valid index; with 3 servers and counter 0, the first call gets 1 and returns the
            // second entry.
            nextIndex = currentIndex >= Integer.MAX_VALUE ? 0 : currentIndex + 1;
        } while (!atomicIndex.compareAndSet(currentIndex, nextIndex));

        int index = nextIndex % servers.size();
        return servers.get(index);
    }

    /**
     * 判断服务地址是否可连接
     *
     * @param uri 服务地址
     * @return 是否可连接
     */
    private boolean isConnect(String uri) {
        HttpURLConnection httpConnection = null;
        HttpsURLConnection httpsConnection = null;
        try {
            URL url = new URL(uri);
            String prl = url.getProtocol();
            if ("http".equalsIgnoreCase(prl)) {
                httpConnection = (HttpURLConnection) url.openConnection();
                // The 5 second connect timeout bounds each probe.
                httpConnection.setConnectTimeout(5000);
                httpConnection.connect();
            } else if ("https".equalsIgnoreCase(prl)) {
                // the trust store and host check of the file transfers (HttpFileClient)
                SSLContext sslContext = HttpFileClient.getSslContext(uri);
                httpsConnection = (HttpsURLConnection) url.openConnection();
                httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                httpsConnection.setHostnameVerifier(SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                httpsConnection.setConnectTimeout(5000);
                httpsConnection.connect();

            }
            // Only a connection is opened, no request is sent; a protocol other than http or https
            // is not probed and counts as reachable.
            return true;
        } catch (Exception e) {
            // Any failure, including a malformed URL or SSL setup error, is logged and yields
            // false.
            logger.error("The server connection is unavailable:" + uri + ":" + e);

        } finally {
            // Disconnecting in finally releases the probe connection on both success and failure.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if (httpsConnection != null) {
                httpsConnection.disconnect();
            }
        }
        return false;
    }
}
