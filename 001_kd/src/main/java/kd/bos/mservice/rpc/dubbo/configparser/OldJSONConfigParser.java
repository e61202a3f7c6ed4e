/*
 * Reads a JSON entry, keyed by a name ending in ".json", that holds a list of definitions. Each
 * definition is a flat map of strings whose "type" is "reference" or "service", and it becomes a
 * KDReferenceConfig or a KDServiceBean. A bad definition is logged and skipped, and an entry with
 * nothing valid yields null, so MultiConfigParser can fall through to the next parser.
 */
package kd.bos.mservice.rpc.dubbo.configparser;

import com.alibaba.dubbo.common.compiler.support.ClassUtils;
import com.alibaba.dubbo.config.AbstractConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.rpc.dubbo.config.KDReferenceConfig;
import kd.bos.mservice.rpc.dubbo.config.KDServiceBean;

public class OldJSONConfigParser extends ConfigParser{
  
  private static final Log log=LogFactory.getLog(OldJSONConfigParser.class);
  
  public boolean supportKey(String key){
    return key.endsWith(".json");
  }
  
  public AbstractConfig[] parse(String key,String content){
    // parse may be called directly, so the suffix is checked again; other keys give null.
    if(!supportKey(key)){
      return null;
    }
    return _parse(key, content);
  }

  private AbstractConfig[] _parse(String key,String content){
    ObjectMapper mapper = new ObjectMapper();
    try {
      // Expects {"definitions":[...]}; unreadable JSON is logged and gives null.
      JsonModel model  = mapper.readValue(content, JsonModel.class);
      ArrayList<AbstractConfig> configList=new ArrayList<AbstractConfig>();
      for(Definition def:model.definitions){
        AbstractConfig config=parse(key, def);
        if(config!=null){
          configList.add(config);
        }
      }
      // An entry with no usable definition returns null, not an empty array, so the caller treats
      // it as unparsed.
      if(configList.isEmpty()){
        return null;
      }else{
        return configList.toArray(new AbstractConfig[configList.size()]);
      }
    } catch (IOException e) {
      log.error("error when parse key:"+key,e);
      return null;
    }
  }
  
  private AbstractConfig parse(String key,Definition def){
    String type=def.get("type");
    try{
      if("reference".equals(type)){
        return parseReference(def);
      }else if("service".equals(type)){
        return parseService(def);
      }else{
        log.error("error when parse "+key+",unknow type:"+type);
        return null;
      }
    }catch(Exception | Error t){
      log.error("error when parse "+key,t);
      return null;
    }

  }
  
  private AbstractConfig parseService(Definition def) throws ClassNotFoundException{
    Properties props=new Properties();
    props.putAll(def);
    final String interfaze=props.getProperty("interface");  
    String clazz=props.getProperty("class");
    // The implementation class defaults to the interface name plus "Impl", so "a.b.Foo" gives
    // "a.b.FooImpl".
    if(clazz==null){
      clazz=interfaze+"Impl";
    }
    final String timeout=props.getProperty("timeout");
    @SuppressWarnings({"rawtypes","unchecked"})
    Class model=Class.forName(interfaze);
    Object bean=ClassUtils.newInstance(clazz);
    KDServiceBean service=new KDServiceBean();
    service.setInterface(model);
    service.setRef(bean);
    // timeout is trimmed and parsed as an integer; a non-number fails this definition.
    if(timeout!=null){
      service.setTimeout(Integer.parseInt(timeout.trim()));
    }
    String[] appIds=getAppIds(props);
    service.setAppIds(appIds);
    return service;
  }
  
  private String[] getAppIds(Properties props){
    String appIdsValue=props.getProperty("appIds");
    // Without an appIds property the service takes Instance.getAppIds(); otherwise the value goes
    // through Instance.parseAppIds.
    if(appIdsValue==null){
      return Instance.getAppIds();
    }
    return Instance.parseAppIds(appIdsValue);
  }
  
  private AbstractConfig parseReference(Definition def) throws ClassNotFoundException{
    Properties props=new Properties();
    props.putAll(def);
    final String id=props.getProperty("id");
    final String interfaze=props.getProperty("interface");  
    final String timeout=props.getProperty("timeout");
    final String url=props.getProperty("url");
    // A url in the definition wins over system property dubbo.consumer.url; with neither, no URL
    // is set on the reference.
    String consumerUrl = url == null ? System.getProperty("dubbo.consumer.url") : url;
    @SuppressWarnings({"rawtypes","unchecked"})
    Class model=Class.forName(interfaze);
    ReferenceConfig ref = new KDReferenceConfig();
    ref.setId(id);
    ref.setInterface(model);
    if(consumerUrl!=null){
      ref.setUrl(consumerUrl);
    }
    if(timeout!=null){
      ref.setTimeout(Integer.parseInt(timeout.trim()));
    }
    return ref;
  }
  
  /**
   * Jackson target for the top-level object; the list starts empty, so a missing "definitions"
   * field gives no definitions.
   */
  static class JsonModel{
    private List<Definition> definitions=new ArrayList<Definition>();

    public List<Definition> getDefinitions() {
      return definitions;
    }

    public void setDefinitions(List<Definition> definitions) {
      this.definitions = definitions;
    }
    
    
  }
  
  /**
   * One definition, with every JSON field read as a string under its name.
   */
  static class Definition extends HashMap<String,String>{
    
    
  }
}
