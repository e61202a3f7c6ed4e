/*
 * Registers Spring beans found by classpath scanning in two fixed packages plus any packages
 * listed in the spring.bean.scanpackage system property. The package list is built once, in the
 * static initializer, when the class loads, so that property must be set before then. During
 * registry post-processing, a ClassPathBeanDefinitionScanner adds the components it finds straight
 * into the registry, using annotation-derived bean names. The bean-factory hook does nothing.
 */
package kd.bos.service.bootstrap.springboot;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ClassPathScannerPostProcessor implements BeanDefinitionRegistryPostProcessor {
    /**
     * Shared, class-wide list of scan roots: the two fixed packages come first, followed by user
     * packages in the order they are listed.
     */
    private static List<String> scanPackages = new ArrayList<String>();

    static {
        scanPackages.add("kd.bos.mservice.rpc.feign");
        scanPackages.add("kd.bos.service.invoke.spring");

        String scanPackageClassStr = System.getProperty("spring.bean.scanpackage");
        if (scanPackageClassStr != null && scanPackageClassStr.length() > 0) {
            // The value is split on either comma or semicolon, and blank pieces are skipped. For
            // example, "a.b; c.d,,e" yields "a.b", " c.d", "" and "e", which adds a.b, c.d and e.
            String[] scanPackageClasses = scanPackageClassStr.split(",|;");
            for (String scanPackageClas : scanPackageClasses) {
                if (scanPackageClas.trim().length() > 0)
                    scanPackages.add(scanPackageClas.trim());
            }
        }
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        // 创建扫描器
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(registry);
        scanner.setBeanNameGenerator(new AnnotationBeanNameGenerator());
        // Scanning runs at registry post-processing time, so the found beans exist before regular
        // bean instantiation starts.
        scanner.scan(scanPackages.toArray(new String[0]));
    }
}
