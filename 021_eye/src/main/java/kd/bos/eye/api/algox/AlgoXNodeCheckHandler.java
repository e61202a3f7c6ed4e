/*
 * Answers an HTTP request with JSON telling whether this node is an AlgoX node, adding a
 * description when it is not. code is always 0.
 */
package kd.bos.eye.api.algox;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algox.cluster.ClusterFactory;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.util.JSONUtils;

public class AlgoXNodeCheckHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // 2 is only the starting capacity; a non-AlgoX node puts three entries.
        Map<String, Object> response = new HashMap<>(2);
        boolean isAlgoXNode = ClusterFactory.getFactory().getClusterClient().isAlgoXNode();
        response.put("isAlgoXNode", isAlgoXNode);
        if (!isAlgoXNode) {
            response.put("descreption", "This node is not an AlgoX node.");
        }
        response.put("code", 0);
        String json = JSONUtils.toString(response);
        writeJson(json, exchange);
    }
}
