/*
 * Runs one request against the broker's HTTP management interface and reshapes the answer into a
 * JSON string. process reads connection settings from a fresh ConfigPicker. invoke then issues a
 * GET to the path built by the subclass's getApi, and the subclass's buildJson turns the raw
 * response into the returned JSON. Subclasses supply only these two hooks.
 */
package kd.bos.eye.api.mq.rabbit.processor;

import java.util.Objects;

import kd.bos.eye.api.mq.rabbit.ConfigPicker;
import kd.bos.eye.api.mq.rabbit.RabbitRestTool;
import kd.bos.eye.api.mq.rabbit.RabbitmqAction;
import kd.bos.util.FileUtils;

import org.apache.http.client.methods.HttpGet;

public abstract class AbstractRabbitmqActionProcessor implements RabbitmqActionProcessor<String> {

    /**
     * Returns the request path, beginning with a slash, that is appended after host and port.
     */
    abstract String getApi(RabbitmqAction rabbitmqAction);

    abstract String buildJson(String result);

    @Override
    public String process(RabbitmqAction rabbitmqAction) {
        ConfigPicker cp = new ConfigPicker();
        String host = cp.getHost();
        String user = cp.getUser();
        String password = cp.getPassword();
        // A non-numeric web port throws NumberFormatException here, outside the try, so it is not
        // wrapped.
        int webPort = Integer.parseInt(cp.getWebPort());

        try {
            String response = invoke(cp,user,password,host,webPort,rabbitmqAction);
            return buildJson(response);
        } catch (Exception ex) {
            // Failures from the call or from buildJson reach the caller as a RuntimeException
            // holding the cause.
            throw new RuntimeException(ex);
        }
    }


    protected final String invoke(ConfigPicker cp, String user, String password, String host, int webPort,
                                  RabbitmqAction rabbitmqAction) throws Exception {
        String response;
        String clientPath = null;
        String trustPath = null;
        String sslClientPassword = null;
        String sslTrustStorePassword = null;
        // With SSL on but certificates off, the four certificate values stay null and are passed
        // on as null.
        if(cp.isWebSSLenable()){
            if(cp.isWebCertificateEnable()){
                clientPath = FileUtils.checkFileUrl(Objects.requireNonNull(cp.getClientPath(),
                        "ssl.certificate.clientPath can't be empty."));
                trustPath = FileUtils.checkFileUrl(Objects.requireNonNull(cp.getTrustPath(),
                        "ssl.certificate.trustPath can't be empty."));
                sslClientPassword = Objects.requireNonNull(cp.getSSLClientPassword(),
                        "ssl.certificate.keyPassword can't be empty.");
                sslTrustStorePassword = Objects.requireNonNull(cp.getSSLTrustStorePassword(),
                        "ssl.certificate.trustPassword can't be empty.");
            }
            HttpGet get = new HttpGet("https://"+ host + ":"+ webPort + this.getApi(rabbitmqAction));
            response = RabbitRestTool.getHttpsRestfulResult(get,cp.isWebSSLenable(),cp.isWebCertificateEnable(),user,password
                    ,clientPath,sslClientPassword,trustPath,sslTrustStorePassword);
        }else{
            response = RabbitRestTool.getRestfulResult(host,webPort, this.getApi(rabbitmqAction),user,password);
        }
        return response;
    }

}
