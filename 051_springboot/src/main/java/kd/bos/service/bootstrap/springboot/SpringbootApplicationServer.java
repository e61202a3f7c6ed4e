/*
 * Spring Boot entry point with this class as the primary source. Its @EnableFeignClients is the
 * annotation whose basePackages the run listener extends when this class is the primary source.
 */
package kd.bos.service.bootstrap.springboot;

import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;

@SpringBootApplication
@EnableFeignClients
public class SpringbootApplicationServer {

    private static final Logger log = LoggerFactory.getLogger(SpringbootApplicationServer.class);

    public static void main(String[] args) {
        try {
            SpringApplication.run(SpringbootApplicationServer.class, args);
        } catch (Exception | Error e) {
            log.error("start springboot server SpringbootApplicationServer error,", e);
            // On any startup failure the error is logged and the thread parks for up to two
            // seconds (2000000000 ns) before the JVM exits with status 1.
            LockSupport.parkNanos(2000000000L);
            System.exit(1);
        }

    }

}
