/*
 * Tries each wrapped parser in order and returns the first non-null result from one that supports
 * the key.
 */
package kd.bos.mservice.rpc.dubbo.configparser;

import com.alibaba.dubbo.config.AbstractConfig;

public class MultiConfigParser extends ConfigParser{

  private ConfigParser[] parsers;
  
  public MultiConfigParser(ConfigParser ...parsers){
    this.parsers=parsers;
  }
  
  public AbstractConfig[] parse(String key,String content){
    for(ConfigParser parser:parsers){
      if(parser.supportKey(key)){
        AbstractConfig[] configs=parser.parse(key, content);
        if(configs!=null){
          return configs;
        }
      }
    }
    // Also null when no parser matches or every matching one gave null.
    return null;
    
  }

  @Override
  public boolean supportKey(String key) {
    return true;
  }
  
}
