/*
 * Base for parsers that turn a keyed text entry into Dubbo configs; the shared instance tries the
 * JSON parser first, then the properties parser.
 */
package kd.bos.mservice.rpc.dubbo.configparser;

import com.alibaba.dubbo.config.AbstractConfig;

public abstract class ConfigParser {

	private static ConfigParser instance = new MultiConfigParser(new OldJSONConfigParser(),new PropertiesConfigParser());

	public static ConfigParser getInstance() {
		return instance;
	}

	public abstract boolean supportKey(String key);
	
	public abstract AbstractConfig[] parse(String key,String content);

}
