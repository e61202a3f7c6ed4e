/*
 * Keeps a rule property in step with ZooKeeper. The constructor starts a child cache on the rule
 * path and registers a listener, so every child event calls reload. reload reads all children
 * through readSource and pushes the converted value into the inherited property. readSource always
 * rereads the nodes from the server rather than from the cache's copy. The cache stays open until
 * close is called.
 */
package kd.bos.eye.api.armor.dataSource;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.armor.core.log.RecordLog;
import kd.bos.armor.transport.datasource.AbstractDataSource;
import kd.bos.armor.transport.datasource.Converter;
import kd.bos.eye.api.log.KDException;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;

/**
 * 规则数据源: groupId + dataId 下每个子节点为一条规则(JSON), 合起来为规则的JSON数组;
 * 子节点变化时重新加载, 规则管理器随之更新
 */
public class ZookeeperDataSource<T> extends AbstractDataSource<String, T> {

    private final String serverAddr;
    private final String path;
    private final PathChildrenCache cache;

    public ZookeeperDataSource(String serverAddr, String groupId, String dataId, Converter<String, T> parser) {
        super(parser);
        this.serverAddr = serverAddr;
        // Plain concatenation with no separator added, so "/a/" and "b" give "/a/b"; groupId must
        // carry any trailing slash itself.
        this.path = groupId + dataId;
        this.cache = new PathChildrenCache(getZkClient(), path, false);
        // The event type is ignored: any child add, update or removal triggers a full reload of
        // every child.
        cache.getListenable().addListener((client, event) -> reload());
        try {
            // builds the cache, and makes the rule path, before the constructor returns
            cache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
        } catch (Exception e) {
            throw new KDException("bos-exception", e);
        }
        // This initial load runs once the cache is built, so the property holds the current rules
        // before the constructor returns, even if no event ever fires.
        reload();
    }

    private void reload() {
        try {
            // Every failure, including the KDException from readSource, is caught and logged here,
            // so a failed read leaves updateValue uncalled and never escapes into the cache
            // listener.
            getProperty().updateValue(loadConfig());
        } catch (Exception e) {
            RecordLog.warn("[ZookeeperDataSource] Error when loading rules from " + path, e);
        }
    }

    public CuratorFramework getZkClient() {
        return ZKFactory.getZKClient(serverAddr);
    }

    public String getPath() {
        return path;
    }

    @Override
    public String readSource() {
        CuratorFramework client = getZkClient();
        // The prefix and suffix make the result a JSON array even with no children: none gives
        // "[]", two children a and b give "[a,b]", in getChildren order.
        StringJoiner rules = new StringJoiner(",", "[", "]");
        try {
            // A missing rule path yields "[]" instead of an error.
            if (client.checkExists().forPath(path) != null) {
                List<String> children = client.getChildren().forPath(path);
                for (String child : children) {
                    byte[] data = client.getData().forPath(path + '/' + child);
                    // Null or empty node data is skipped, so a blank child adds no empty element
                    // and the array stays valid.
                    if (data != null && data.length > 0) {
                        rules.add(new String(data, StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (Exception e) {
            // Client errors are wrapped; callers going through reload only log them.
            throw new KDException("bos-exception", e);
        }
        return rules.toString();
    }

    @Override
    public void close() throws Exception {
        // Stops the child cache and with it the reload listener.
        cache.close();
    }
}
