/*
 * Measures cluster broadcast by reflectively calling BroadcastService.broadcastMessage with this
 * class's name, the method name onMessage and the instance key as the only argument. The static
 * onMessage logs whatever string it receives, and getDes reports the same key, so a logged message
 * can be matched to the tester that sent it. Any failure in the reflective lookup or call is
 * caught and logged, never thrown to the caller.
 */
package kd.bos.monitor.testspeed.mq;

import java.lang.reflect.Method;
import java.util.UUID;

import kd.bos.context.OperationContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.testspeed.SpeedTest;

public class BroadcastTest implements SpeedTest {

    
    /**
     * Random UUID with hyphens removed, 32 hex characters, fixed for the life of the instance.
     */
    private volatile String key=UUID.randomUUID().toString().replace("-", "");
    
    private static final Log logger = LogFactory.getLog(BroadcastTest.class);
    @Override
    public void doTest() {
        try {
            Class<?> redisfactorycl = Class.forName("kd.bos.mq.broadcast.BroadcastService");
            // static broadcastMessage(className, methodName, args), looked up reflectively
            Method filed = redisfactorycl.getMethod("broadcastMessage", String.class,String.class,new Object[0].getClass());
            filed.setAccessible(true);
            filed.invoke(redisfactorycl,"kd.bos.monitor.testspeed.mq.BroadcastTest","onMessage",new Object[] {key});
            
        } catch (Exception e) {
            // Sets up a default operation context before logging, the same way onMessage does.
            OperationContextCreator.getOrCreateDefault("broadcast");
            logger.error("recevie broadcast message :"+e.getMessage());
        }
    }
    
    /**
     * Named by string in doTest together with the class name, so renaming this method or the class
     * leaves the broadcast pointing at nothing.
     */
    public static void onMessage(String messsage){
        OperationContextCreator.getOrCreateDefault("broadcast");
        logger.error("recevie broadcast message :"+messsage);
    }

    @Override
    public String getName() {
        return "BroadcastTest";
    }

    @Override
    public String getDes() {
        return "broad key :"+key;
    }

}
