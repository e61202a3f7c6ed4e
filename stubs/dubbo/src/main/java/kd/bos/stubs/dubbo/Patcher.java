/*
 * Stand-in for the patched Dubbo that 001_kd was built on (see README). Run at build time: adds to
 * stock Dubbo 2.6.12's classes the members that 001_kd calls and writes them into this module's
 * classes, which the shaded jar takes in place of the stock ones.
 */
package kd.bos.stubs.dubbo;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public class Patcher {

    private static final String CONTEXTS = InvokeContexts.class.getName();
    private static final String GENERIC_GETTER = "<T:Ljava/lang/Object;>()TT;";

    public static void main(String[] args) throws Exception {
        String out = args[0];
        // the stock classes from the Dubbo jar, not those patched by an earlier run
        ClassPool pool = new ClassPool(null);
        pool.appendSystemPath();
        java.util.Enumeration<java.net.URL> found = Patcher.class.getClassLoader()
                .getResources("com/alibaba/dubbo/rpc/RpcInvocation.class");
        while (found.hasMoreElements()) {
            java.net.URL url = found.nextElement();
            if ("jar".equals(url.getProtocol())) {
                String jar = url.getPath().substring(0, url.getPath().indexOf("!/"));
                pool.insertClassPath(new java.io.File(new java.net.URI(jar)).getPath());
            }
        }

        // the invoke context of a call, sent with its attachments
        CtClass invocation = pool.get("com.alibaba.dubbo.rpc.RpcInvocation");
        invocation.addField(CtField.make("private transient Object invokeContext;", invocation));
        add(invocation, "public Object getInvokeContext() { if (invokeContext == null) { invokeContext = "
                + CONTEXTS + ".get(getAttachments()); } return invokeContext; }").setGenericSignature(GENERIC_GETTER);
        add(invocation, "public void setInvokeContext(Object ctx) { invokeContext = ctx;"
                + " if (getAttachments() == null) { setAttachments(new java.util.HashMap()); } "
                + CONTEXTS + ".put(getAttachments(), ctx); }");
        invocation.writeFile(out);

        // the provider's invoke context, sent back with the result's attachments
        CtClass result = pool.get("com.alibaba.dubbo.rpc.RpcResult");
        add(result, "public Object getInvokeContext() { return " + CONTEXTS + ".get(getAttachments()); }")
                .setGenericSignature(GENERIC_GETTER);
        add(result, "public void setInvokeContext(Object ctx) { " + CONTEXTS + ".put(getAttachments(), ctx); }");
        result.writeFile(out);

        // handshake marks: a failed handshake ranks an address last until a call to it succeeds
        CtClass status = pool.get("com.alibaba.dubbo.rpc.RpcStatus");
        status.addField(CtField.make("private volatile boolean handShakeBreaked;", status));
        status.addField(CtField.make("private volatile boolean handShakeBusy;", status));
        add(status, "public void failedHandShake() { handShakeBreaked = true; }");
        add(status, "public boolean isHandShakeBreaked() { return handShakeBreaked; }");
        add(status, "public boolean isHandShakeBusy() { return handShakeBusy; }");
        // Stock Dubbo's private static endCount takes the status, the elapsed time and whether the
        // call succeeded, so a successful call clears the mark on each status it counts for, the
        // address's and the method's.
        for (CtMethod m : status.getDeclaredMethods("endCount")) {
            if (Modifier.isPrivate(m.getModifiers())) {
                m.insertAfter("if ($3) { $1.handShakeBreaked = false; }");
            }
        }
        status.writeFile(out);

        // the app group of a reference and the instance id of a provider, as URL parameters
        CtClass reference = pool.get("com.alibaba.dubbo.config.ReferenceConfig");
        reference.addField(CtField.make("private String appgroup;", reference));
        add(reference, "public String getAppgroup() { return appgroup; }");
        add(reference, "public void setAppgroup(String appgroup) { this.appgroup = appgroup; }");
        reference.writeFile(out);
        CtClass provider = pool.get("com.alibaba.dubbo.config.ProviderConfig");
        provider.addField(CtField.make("private String instanceId;", provider));
        add(provider, "public String getInstanceId() { return instanceId; }");
        add(provider, "public void setInstanceId(String instanceId) { this.instanceId = instanceId; }");
        provider.writeFile(out);

        // a provider's node path, for the connection-loss check; the registry's root folder
        // from the registry URL's parameter "root" (001's KDRegistryConfig), else the stock one
        CtClass zk = pool.get("com.alibaba.dubbo.registry.zookeeper.ZookeeperRegistry");
        // Stock Dubbo sets root from the URL's group, "dubbo" by default; this runs after that, so
        // a non-empty root parameter replaces it.
        zk.getDeclaredConstructors()[0].insertAfter("{ String r = $1.getParameter(\"root\");"
                + " if (r != null && r.length() > 0) { root = r.startsWith(\"/\") ? r : \"/\" + r; } }");
        CtMethod toUrlPath = zk.getDeclaredMethod("toUrlPath");
        // Stock Dubbo keeps toUrlPath private.
        toUrlPath.setModifiers(Modifier.setPublic(toUrlPath.getModifiers()));
        zk.writeFile(out);

        // the registries' check that their provider nodes still exist (none by default)
        CtClass failback = pool.get("com.alibaba.dubbo.registry.support.FailbackRegistry");
        add(failback, "protected void checkProviderNodeExists() { }");
        failback.writeFile(out);

        // the shared exchange clients by address, for the Nacos registry's instance check
        CtClass protocol = pool.get("com.alibaba.dubbo.rpc.protocol.dubbo.DubboProtocol");
        // referenceClientMap is stock Dubbo's map of shared clients keyed by host:port, which is
        // what url.getAddress() gives.
        add(protocol, "public boolean existExchangeClient(com.alibaba.dubbo.common.URL url) {"
                + " return referenceClientMap.containsKey(url.getAddress()); }");
        add(protocol, "public boolean exchangeClientIsConnected(com.alibaba.dubbo.common.URL url) {"
                + " com.alibaba.dubbo.remoting.exchange.ExchangeClient c = (com.alibaba.dubbo.remoting.exchange.ExchangeClient)"
                + " referenceClientMap.get(url.getAddress()); return c != null && c.isConnected() && !c.isClosed(); }");
        // key: the address followed by the instance id; a client of the address is closed and dropped
        add(protocol, "public void doRemoveLocalCachedClientIfNecessary(String key) {"
                + " if (key == null) { return; } java.util.Iterator it = referenceClientMap.entrySet().iterator();"
                + " while (it.hasNext()) { java.util.Map.Entry e = (java.util.Map.Entry) it.next();"
                + " if (key.startsWith((String) e.getKey())) { it.remove();"
                + " ((com.alibaba.dubbo.remoting.exchange.ExchangeClient) e.getValue()).close(); } } }");
        // keeps the clients of the addresses that the live instances (address + instance id) have
        add(protocol, "public void clearValidReferenceClientMap(java.util.Map instanceIds) {"
                + " java.util.Iterator it = referenceClientMap.keySet().iterator();"
                + " while (it.hasNext()) { String address = (String) it.next(); boolean live = false;"
                + " java.util.Iterator ids = instanceIds.keySet().iterator();"
                + " while (ids.hasNext()) { if (((String) ids.next()).startsWith(address)) { live = true; } }"
                + " if (!live) { it.remove(); } } }");
        protocol.writeFile(out);

        // the http protocol: providers are exported through 001_kd's ExtHttpInvokerServiceExporter, references
        // go through its ExtHttpInvokerProxyFactoryBean with an ExtSimpleHttpInvokerRequestExecutor on the
        // reference's timeouts (001_kd builds after this module: the executor's constructor stands here for
        // the compiler only)
        String http = "com.alibaba.dubbo.rpc.protocol.http.";
        CtClass executor = pool.makeClass(http + "ExtSimpleHttpInvokerRequestExecutor",
                pool.get("org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor"));
        executor.addConstructor(CtNewConstructor.make("public ExtSimpleHttpInvokerRequestExecutor(int r, int c) { }", executor));
        CtClass httpProtocol = pool.get(http + "HttpProtocol");
        httpProtocol.getDeclaredMethod("doRefer").instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall call) throws CannotCompileException {
                if ("setHttpInvokerRequestExecutor".equals(call.getMethodName())) {
                    call.replace("if ($1 instanceof " + http + "HttpProtocol$3) { com.alibaba.dubbo.common.URL url = (("
                            + http + "HttpProtocol$3) $1).val$url; $1 = new " + executor.getName()
                            + "(url.getParameter(\"timeout\", 1000), url.getParameter(\"connect.timeout\", 3000)); } $proceed($$);");
                }
            }
        });
        for (CtClass type : new CtClass[] {httpProtocol, pool.get(http + "HttpProtocol$InternalHandler")}) {
            type.replaceClassName(http + "HttpInvokerServiceExporter", http + "ExtHttpInvokerServiceExporter");
            type.replaceClassName("org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean",
                    http + "ExtHttpInvokerProxyFactoryBean");
            type.writeFile(out);
        }

        // the http server of the tomcat binder on Tomcat 9: the default connector is NIO already, and
        // servlet mappings are added decoded
        CtClass tomcat = pool.get("com.alibaba.dubbo.remoting.http.tomcat.TomcatHttpServer");
        tomcat.getDeclaredConstructors()[0].instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall call) throws CannotCompileException {
                if ("setProtocol".equals(call.getMethodName())) {
                    call.replace("{ }");
                } else if ("addServletMapping".equals(call.getMethodName())) {
                    call.replace("$0.addServletMappingDecoded($1, $2);");
                }
            }
        });
        tomcat.writeFile(out);
    }

    private static CtMethod add(CtClass type, String source) throws Exception {
        CtMethod m = CtNewMethod.make(source, type);
        type.addMethod(m);
        return m;
    }
}
