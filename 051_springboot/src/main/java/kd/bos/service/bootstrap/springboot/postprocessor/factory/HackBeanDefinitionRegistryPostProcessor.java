/*
 * Rewrites service-discovery bean definitions in the registry phase, before any bean is created.
 * For nacos discovery it replaces nacosServiceRegistry; for zookeeper it replaces
 * curatorFramework, defaultServiceDiscoveryCustomizer and curatorServiceDiscovery. Each
 * replacement keeps the original bean name, so injections by that name still resolve. The new
 * GenericBeanDefinition carries only a class name, so the old definition's factory method,
 * arguments and other settings are not kept.
 */
package kd.bos.service.bootstrap.springboot.postprocessor.factory;

import kd.bos.mservice.config.MserviceAssemblyConfig;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.stereotype.Component;

@Component
public class HackBeanDefinitionRegistryPostProcessor implements BeanDefinitionRegistryPostProcessor {

	@Override
	public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
		if ("nacos".equals(MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE)) {
			String beanName = "nacosServiceRegistry";
			// A missing definition is left absent; nothing is registered in its place.
			if (registry.containsBeanDefinition(beanName)) {
				// Removing first lets re-registration under the same name succeed even where the
				// registry forbids overriding definitions.
				registry.removeBeanDefinition(beanName);
				GenericBeanDefinition newBeanDefinition = new GenericBeanDefinition();
				newBeanDefinition.setBeanClassName("kd.bos.mservice.rpc.feign.registry.nacos.NacosServiceRegistry");
				registry.registerBeanDefinition(beanName, newBeanDefinition);
			}
		}
		// A separate check rather than else, but it cannot also match once the nacos branch did,
		// since the constant equals at most one string.
		if ("zookeeper".equals(MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE)) {
			String beanName = "curatorFramework";
			if (registry.containsBeanDefinition(beanName)) {
				registry.removeBeanDefinition(beanName);
				GenericBeanDefinition newBeanDefinition = new GenericBeanDefinition();
				newBeanDefinition.setBeanClassName("kd.bos.mservice.rpc.feign.registry.zookeeper.ZookeeperRegistryClient");
				registry.registerBeanDefinition(beanName, newBeanDefinition);
			}

			// beanName is reused; each of the three zookeeper replacements is checked
			// independently.
			beanName = "defaultServiceDiscoveryCustomizer";
			if (registry.containsBeanDefinition(beanName)) {
				registry.removeBeanDefinition(beanName);
				GenericBeanDefinition newBeanDefinition = new GenericBeanDefinition();
				newBeanDefinition.setBeanClassName("kd.bos.mservice.rpc.feign.registry.zookeeper.DefaultServiceDiscoveryCustomizer");
				registry.registerBeanDefinition(beanName, newBeanDefinition);
			}

			beanName = "curatorServiceDiscovery";
			if (registry.containsBeanDefinition(beanName)) {
				registry.removeBeanDefinition(beanName);
				GenericBeanDefinition newBeanDefinition = new GenericBeanDefinition();
				newBeanDefinition.setBeanClassName("kd.bos.mservice.rpc.feign.registry.zookeeper.ServiceDiscoveryImplWrapper");
				registry.registerBeanDefinition(beanName, newBeanDefinition);
			}
		}
	}

	/**
	 * Left empty: all work happens on definitions, none on the built factory.
	 */
	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
	}
}
