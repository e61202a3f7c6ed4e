/*
 * Collects the app name of every node that Grocery reports and returns the names once each, in
 * natural string order.
 */
package kd.bos.eye.api.appha.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.TreeSet;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.api.armor.Grocery;
import kd.bos.eye.httpserver.QueryHttpHandler;

/**
 * The names of the apps that have nodes in the cluster, sorted.
 */
public class AppNamesHandler extends QueryHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        respond(exchange, () -> {
            // The TreeSet drops repeats from several nodes of one app and sorts the names. Two
            // nodes of app "a" and one of "b" give ["a", "b"].
            TreeSet<String> names = new TreeSet<>();
            for (EyeNodeInfo node : Grocery.getAllNodeInfo()) {
                names.add(node.getAppName());
            }
            return names;
        });
    }
}
