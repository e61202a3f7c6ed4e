/*
 * Builds one Dubbo config from a properties-format entry whose key ends in ".service", giving a
 * KDServiceBean, or in ".consumer", giving a KDReferenceConfig. The key minus that suffix is the
 * default interface name. Settings in the text, then JVM system properties, supply interface,
 * class, timeout, url, scope, retries, appIds and per-method settings. Any failure becomes a
 * KDException with configParseException rather than a null result.
 */
package kd.bos.mservice.rpc.dubbo.configparser;

import com.alibaba.dubbo.common.compiler.support.ClassUtils;
import com.alibaba.dubbo.config.AbstractConfig;
import com.alibaba.dubbo.config.MethodConfig;
import com.alibaba.dubbo.config.ReferenceConfig;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.rpc.dubbo.config.KDReferenceConfig;
import kd.bos.mservice.rpc.dubbo.config.KDServiceBean;

public class PropertiesConfigParser extends ConfigParser {

	private static final Log log = LogFactory.getLog(PropertiesConfigParser.class);

	public static final String ext_service = ".service";
	public static final String ext_consumer = ".consumer";

	@Override
	public boolean supportKey(String key) {
		return key.endsWith(ext_service) || key.endsWith(ext_consumer);
	}

	@Override
	public AbstractConfig[] parse(String key, String content) {
		AbstractConfig config = null;
		try {
			if (key.endsWith(ext_service)) {
				// Key "a.b.Foo.service" gives default interface "a.b.Foo".
				config = parseServiceConfig(key.substring(0, key.length() - ext_service.length()), content);
			} else if (key.endsWith(ext_consumer)) {
				config = parseReferenceConfig(key.substring(0, key.length() - ext_consumer.length()), content);
			}

			// Only null when neither suffix matched.
			if (config == null) {
				return null;
			} else {
				return new AbstractConfig[] { config };
			}
		} catch (Exception | Error t) {
			log.error("error when parse dubbo config by key:" + key, t);
			throw new KDException(t, BosErrorCode.configParseException, new Object[] { key });
		}

	}
	
	private AbstractConfig parseReferenceConfig(String defaultInterface, String content)
			throws IOException, ClassNotFoundException {

		Properties props = new Properties();
		props.load(new StringReader(content));
		final String id = props.getProperty("id");
		// An interface property overrides the name taken from the key.
		final String interfaze = props.getProperty("interface", defaultInterface);
		final String timeout = props.getProperty("timeout");
		String async = props.getProperty("async");
		if (async == null) {
			async = System.getProperty("dubbo.consumer.async");
		}
		String url = props.getProperty("url");
		// url is looked up in order: the entry, then dubbo.consumer.url.<key interface>, then
		// dubbo.consumer.url. The per-interface property uses the key-derived name even when an
		// interface property overrides it.
		if (url == null) {
			url = System.getProperty("dubbo.consumer." + "url" + "." + defaultInterface);
		}
		if (url == null) {
			url = System.getProperty("dubbo.consumer." + "url");
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		Class model = Class.forName(interfaze);
		ReferenceConfig ref = new KDReferenceConfig();
		ref.setId(id);
		ref.setInterface(model);
		if (url != null) {
			ref.setUrl(url);
		}
		if (timeout != null) {
			ref.setTimeout(Integer.parseInt(timeout.trim()));
		}

		// retries applies to the whole reference, while methods adds per-method settings parsed by
		// parseMethodConfig.
		String retries = props.getProperty("retries");
		String methodConfs = props.getProperty("methods");
		
		// 应用级别的重试
		if (retries != null ) {
			ref.setRetries(Integer.parseInt(retries.trim()));
		}
		if(methodConfs != null ){
			ref.setMethods(parseMethodConfig(methodConfs));
		}

		return ref;
	}

	private AbstractConfig parseServiceConfig(String defaultInterface, String content)
			throws IOException, ClassNotFoundException {

		Properties props = new Properties();
		props.load(new StringReader(content));
		final String interfaze = props.getProperty("interface", defaultInterface);
		String clazz = props.getProperty("class");
		if (clazz == null) {
			// The implementation class defaults to interface plus "Impl", so "a.b.Foo" gives
			// "a.b.FooImpl", which is instantiated by name below.
			clazz = interfaze + "Impl";
		}
		final String timeout = props.getProperty("timeout");
		@SuppressWarnings({ "rawtypes", "unchecked" })
		Class model = Class.forName(interfaze);
		Object bean = ClassUtils.newInstance(clazz);
		String scope = props.getProperty("scope");
		// scope falls back to system property dubbo.service.<interface>.scope, built from the
		// resolved interface name.
		if (scope == null) {
			scope = System.getProperty("dubbo.service." + interfaze + ".scope");
		}

		KDServiceBean service = new KDServiceBean();
		service.setInterface(model);
		service.setRef(bean);
		if (scope != null) {
			service.setScope(scope);
		}
		if (timeout != null) {
			service.setTimeout(Integer.parseInt(timeout.trim()));
		}
		
		String retries = props.getProperty("retries");
		String methodConfs = props.getProperty("methods");
		
		// 应用级别的重试
		if (retries != null ) {
			service.setRetries(Integer.parseInt(retries.trim()));
		}
		if(methodConfs != null ){
			service.setMethods(parseMethodConfig(methodConfs));
		}

		// When appIds is absent the service takes Instance.getAppIds(); when present, the value
		// goes through Instance.parseAppIds.
		String[] appIds = getAppIds(props);
		service.setAppIds(appIds);
		return service;
	}
	
	private List<MethodConfig> parseMethodConfig(String methodConfStr) throws IOException {
	    if (methodConfStr == null) {
            return null;
       }
	    
	    // Brackets are removed wherever they appear and the rest is split on commas; each piece
	    // becomes one MethodConfig.
	    methodConfStr = methodConfStr.replace("[", "");
        methodConfStr = methodConfStr.replace("]", "");
        String[] confs = methodConfStr.split(",");
        // Only a value made of nothing but commas, such as "[,]", splits to zero pieces and
        // returns null. "[]" leaves one empty piece and so one MethodConfig with nothing set.
        if (confs.length <= 0) {
            return null;
        }
        List<MethodConfig> methodConfigList = new ArrayList<MethodConfig>(confs.length);
        for (String conf : confs) {
            Properties prop = new Properties();
            // Each piece is read as its own properties text, so one method's keys must sit on
            // separate lines. For example, "name=save" newline "timeout=3000,name=load" yields
            // save with timeout 3000 and load with defaults.
            prop.load(new StringReader(conf));
            String name = prop.getProperty("name");
            String timeout = prop.getProperty("timeout");
            String retries = prop.getProperty("retries");
            methodConfigList.add(createMethodConfig(name,timeout,retries));
        }
        return methodConfigList;
	}
	
	/**
	 * Unset fields keep MethodConfig defaults. timeout and retries are parsed untrimmed, so a
	 * non-number throws NumberFormatException.
	 */
	private MethodConfig createMethodConfig(String name,String timeout,String retries){
	    MethodConfig methodConfig = new MethodConfig();
        if (name != null) {
            methodConfig.setName(name);
        }
        if (timeout != null) {
            methodConfig.setTimeout(Integer.parseInt(timeout));
        }
        if (retries != null) {
            methodConfig.setRetries(Integer.parseInt(retries));
        }
	    return methodConfig;
	}

	private String[] getAppIds(Properties props) {
		String appIdsValue = props.getProperty("appIds");
		if (appIdsValue == null) {
			return Instance.getAppIds();
		}

		return Instance.parseAppIds(appIdsValue);
	}
}
