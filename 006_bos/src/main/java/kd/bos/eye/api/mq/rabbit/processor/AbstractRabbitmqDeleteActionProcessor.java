/*
 * Variant for requests that change broker state: it sends an HTTP DELETE to the getApi path with
 * the configured host, port and credentials, instead of going through the parent's invoke, and
 * then hands the response to buildJson.
 */
package kd.bos.eye.api.mq.rabbit.processor;

import kd.bos.eye.api.mq.rabbit.ConfigPicker;
import kd.bos.eye.api.mq.rabbit.RabbitRestTool;
import kd.bos.eye.api.mq.rabbit.RabbitmqAction;

public abstract class AbstractRabbitmqDeleteActionProcessor extends AbstractRabbitmqActionProcessor {


    @Override
    public String process(RabbitmqAction rabbitmqAction) {

        ConfigPicker cp = new ConfigPicker();
        String host = cp.getHost();
        String user = cp.getUser();
        String password = cp.getPassword();
        int port = Integer.parseInt(cp.getWebPort());

        try {
            String result = RabbitRestTool.deleteRestfulResult(host, port, this.getApi(rabbitmqAction), user, password);
            return buildJson(result);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

}
