/*
 * Groups the names of data codecs and transport protocols, and works out the transport protocol
 * from a properties-format string. Results are cached per distinct input string.
 */
package kd.bos.mservice.common.codec;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class TypeDefines {
    public static class DataCodecs{
        public static final String JAVAOBJ = "javaobj";
        public static final String JSON = "json";
    }
    
    public static class TransProtocolTypes{
        public static final String HTTP = "http";
        public static final String RPC = "rpc";
        public static final String TRANSPROTOCOLTYPEKEY = "transProtocolType";
        private static Map<String, String> cachedTransPortocols = new ConcurrentHashMap<>(2);
        
        public static String getTransProtocolType(String properties) {
        	// The input is parsed as Properties text, for example "transProtocolType=http" gives
        	// "http" and "a=b" gives "rpc". The result, including "" after an IOException, is
        	// cached under the input string. A null input throws, because ConcurrentHashMap
        	// rejects null keys.
        	return cachedTransPortocols.computeIfAbsent(properties, props -> {
        		Properties tempProps = new Properties();
        		try {
        			tempProps.load(new StringReader(properties));
        			String transType = (String) tempProps.get(TRANSPROTOCOLTYPEKEY);
        			return transType == null ? RPC : transType;
        		} catch (IOException e) {
        			return "";
        		}
        	});
        }
    }
}
