/*
 * Builds and holds the metadata of one service: its group-qualified name, group, interface and
 * implementation class names, package, protocol and codec sets, app ids, and a list of method
 * definitions with their parameters. The static factory of loads both classes by name, fills the
 * fields through the setters, then reflects over the implementation class's public declared
 * methods to create one MethodDefine per method and one ParamDefine per parameter. The package
 * comes from the interface name whenever one can be derived, in either call order, and from the
 * implementation name only while still unset. getMethods sorts the method list lazily in place,
 * and addMethod clears the sorted flag so the next read sorts again.
 */
package kd.bos.mservice.spi.define;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * 服务的元数据定义,里面包括服务的元数据  <br>
 * 服务元数据的详细数据格式保留原则：最好保持跟代码一致，并显式标记出某属性是否为某种默认类型，如某种编码格式<br>
 */
public class MServiceDefineMeta {

    private String serviceName;//服务名
    private String group;//分组，其和传入的serviceName用于拼接映射的uri，是模块分类没法变更
    private String serviceInterface;//服务接口名
    private String serviceImplClass;//服务实现名
    private String pkg;//如果不显示声明，其值取自服务接口所在的包，没有接口时取自ServiceImplClass所在的包
    /**
     * TreeSet keeps the values in natural order and drops duplicates, so adding the same protocol
     * twice leaves one entry.
     */
    private Set<String> transProtocolTypes = new TreeSet<>();//传输协议的支持情况(NCServiceAdapterSPI)
    private Set<String> dataCodecs = new TreeSet<>();//数据编解码的支持情况(CodecSPI)
    private String[] appIds;//服务的appid，可以支持多个app
    private String serviceDesc;//服务的描述
    private boolean isRegisterOrginalInteface = false;
    /**
     * 用于保证排序中只进行一次排序
     */
    private transient volatile boolean hasSortMethodState = false;
    /**
     * Holds methods in the order they were added until getMethods sorts this same list in place.
     */
    private List<MethodDefine> methods = new ArrayList<>(2);
    /**
     * One exposed method: its name, optional path, ordered parameters, and the return type kept as
     * a type-name string rather than a Class.
     */
    public static class MethodDefine {
        //如果方法与路径参数同时存在的时候，则方法上声明的路径自身的路径控制
        private String serviceMethodName;//方法名，多个方法之间使用方法短名/方法名/param作为key来进行调用
        private String serviceMethodPath;
        /**
         * Parameters stay in declaration order; the sort in getMethods compares them position by
         * position.
         */
        private List<ParamDefine> serviceMethodParams = new ArrayList<>(2);
        private String serviceMethodReturnObjectType;
        private String serviceMethodDesc;
        
        public String getServiceMethodName() {
            return serviceMethodName;
        }
        public void setServiceMethodName(String serviceMethodName) {
            this.serviceMethodName = serviceMethodName;
        }
        public List<ParamDefine> getServiceMethodParam() {
            return serviceMethodParams;
        }
        public void setServiceMethodParams(List<ParamDefine> serviceMethodParam) {
            this.serviceMethodParams = serviceMethodParam;
        }
        public void addServiceMethodParam(ParamDefine serviceMethodParam) {
            this.serviceMethodParams.add(serviceMethodParam);
        }
        public String getServiceMethodReturnObj() {
            return serviceMethodReturnObjectType;
        }
        public void setServiceMethodReturnObjectType(String serviceMethodReturnObj) {
            this.serviceMethodReturnObjectType = serviceMethodReturnObj;
        }
        public String getServiceMethodDesc() {
            return serviceMethodDesc;
        }
        public void setServiceMethodDesc(String serviceMethodDesc) {
            this.serviceMethodDesc = serviceMethodDesc;
        }
        public String getServiceMethodPath() {
            return serviceMethodPath;
        }
        public void setServiceMethodPath(String serviceMethodPath) {
            this.serviceMethodPath = serviceMethodPath;
        }      
    }
    
    /**
     * One method parameter; typeStr holds a JavaType constant name, as written by withType.
     */
    public static class ParamDefine {
        private String name;
        private String typeStr;
        private boolean required;
        private String describe;
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        //如果type为空，表示这要使用body，其他的情况需要设定对应的类型，这里的type都为java类型
        public String getTypeStr() {
            return typeStr;    
        }
        public void setTypeStr(String typeStr) {
            this.typeStr = typeStr;
        }
        public boolean isRequired() {
            return required;
        }
        public void setRequired(boolean required) {
            this.required = required;;
        }
        public String getDescribe() {
            return describe;
        }
        public void setDescribe(String describe) {
            this.describe = describe;
        }
        /**
         * 转换成实际的类型
         */
        public JavaType type() {
            // With no type string there is nothing to convert, so null is returned instead of
            // calling JavaType.getType.
            if(typeStr == null) {
                return null;
            }
            return JavaType.getType(typeStr);
        }
        public void withType(JavaType type) {
            // Stores the constant name, so type must be non-null: name() is called on it directly.
            this.typeStr = type.name();
        }
    }
    
    public String getServiceName() {
        return serviceName;
    }
    
    /**
     * 在设定的时候会进入默认的模块组
     * @param serviceName
     */
    public void setServiceGroupAndName(String group, String serviceName) {
        this.group = group;
        if(group != null && group.length() > 0 && !"_sys".equals(group)) {
            this.serviceName = group + "." + serviceName; //这里_sys为ctr框架内部的调用，不进行变更
        } else {
            this.serviceName = serviceName;    
        }
    }
    
    public String getPkg() {
        return pkg;
    }
    
    public void setPkg(String pkg) {
        this.pkg = pkg;
    }
    
    public String getServiceInterface() {
        return serviceInterface;
    }
    
    public void setServiceInterface(String serviceInterface) {
        this.serviceInterface = serviceInterface;
        // Overwrites any package already set, so the interface package takes precedence even if
        // setServiceImplClass ran first.
        String getpkg = getPackage(serviceInterface);
        if(getpkg != null) {
            this.pkg = getpkg;
        }
    }
    
    public String getServiceImplClass() {
        return serviceImplClass;
    }
    
    public void setServiceImplClass(String serviceImplClass) {
        this.serviceImplClass = serviceImplClass;
        // Only fills an empty package, so it never replaces one taken from the interface.
        if(pkg == null) {
            this.pkg = getPackage(serviceImplClass);
        }
    }
    
    /**
     * Returns the text before the last dot, e.g. "kd.bos.Foo" gives "kd.bos"; null or empty input,
     * a name with no dot ("Foo") and a leading dot (".Foo", index 0) all give null.
     */
    private String getPackage(String classOrInterface) {
        if(classOrInterface == null || classOrInterface.length() == 0) {
            return null;
        }
        int endIndex = classOrInterface.lastIndexOf('.');
        if(endIndex <= 0) {
            return null;
        } 
        return classOrInterface.substring(0, endIndex);
    }
    
    public Set<String> getTransProtocolTypes() {
        return transProtocolTypes;
    }
    
    public void addTransProtocolTypes(String transProtocolType) {
        this.transProtocolTypes.add(transProtocolType);
    }
    
    public Set<String> getDataCodecs() {
        return dataCodecs;
    }
    
    public void addDataCodecs(String dataCodec) {
        this.dataCodecs.add(dataCodec);
    }
    
    public String[] getAppIds() {
        return appIds;
    }
    
    public void setAppIds(String[] appIds) {
        this.appIds = appIds;
    }
    
    public String getServiceDesc() {
        return serviceDesc;
    }
    
    public void setServiceDesc(String serviceDesc) {
        this.serviceDesc = serviceDesc;
    }
    
    /**
     * Sorts by method name, then by parameter count, then by the first differing parameter type
     * string; e.g. foo(int) comes before foo(int, String) because 1 - 2 is negative. The flag is
     * set only after sorting, and the live list is returned, so changes made through it do not
     * reset the flag.
     */
    public List<MethodDefine> getMethods() {
        if(!hasSortMethodState) {
            methods.sort((o1, o2) -> {
                String max1 = o1.getServiceMethodName();
                String max2 = o2.getServiceMethodName();
                if(!max1.equals(max2)) {
                    return max1.compareTo(max2);
                }
                List<ParamDefine> pls1 = o1.getServiceMethodParam();
                List<ParamDefine> pls2 = o2.getServiceMethodParam();
                int psizeCompare = pls1.size() - pls2.size();
                if(psizeCompare != 0) {
                    return psizeCompare;
                }
                for(int index = 0; index < pls1.size(); index++) {
                    ParamDefine pd1 = pls1.get(index);
                    ParamDefine pd2 = pls2.get(index);
                    // A parameter without a type string is ordered after a typed one at the same
                    // position.
                    if(pd1.typeStr == null) {
                        return 1;
                    } else if(pd2.typeStr == null) {
                        return -1;
                    }
                    if(!pd1.typeStr.equals(pd2.typeStr)) {
                        return pd1.typeStr.compareTo(pd2.typeStr);
                    }
                }
                // Zero means same name and same typed parameters; List.sort is stable, so such
                // methods keep their add order.
                return 0; //MethodIndentifier冲突
            });
            hasSortMethodState = true;
        }
        return methods;
    }
    
    public void addMethod(MethodDefine method) {
        // Cleared before adding so the new entry is included in the next sort.
        this.hasSortMethodState = false;
        this.methods.add(method);
    }
    
    public String getGroup() {
        return group;
    }

    /**
     * Returns null instead of throwing when either class cannot be loaded, including when a name
     * is null; the protocol and codec arrays are iterated outside the try, so they must be
     * non-null.
     */
    public static MServiceDefineMeta of(String serviceName, String group, String serviceInterface, String serviceImplClass,
            String[] transProtocolTypes, String[] dataCodecs, String[] appId,
            String serviceDesc) {
        Class<?> mserviceDefineClass = null;
        try {
            // The interface is loaded only to confirm it exists; all method data comes from the
            // implementation class.
            Class.forName(serviceInterface);
            mserviceDefineClass = Class.forName(serviceImplClass);
        } catch (Exception e) {
            return null;
        }
        MServiceDefineMeta mServiceDefineMeta = new MServiceDefineMeta();
        mServiceDefineMeta.setServiceGroupAndName(group, serviceName);
        mServiceDefineMeta.setServiceInterface(serviceInterface);
        mServiceDefineMeta.setServiceImplClass(serviceImplClass);
        for(String tempTransType : transProtocolTypes) {
            mServiceDefineMeta.addTransProtocolTypes(tempTransType);    
        }
        for(String tempDataCodec : dataCodecs) {
            mServiceDefineMeta.addDataCodecs(tempDataCodec);
        }
        mServiceDefineMeta.setAppIds(appId);
        mServiceDefineMeta.setServiceDesc(serviceDesc);
        // getDeclaredMethods excludes inherited methods and returns them in no fixed order; the
        // sort in getMethods makes the order repeatable.
        Method[] methods = mserviceDefineClass.getDeclaredMethods();
        for(Method tempMethod : methods) {
            if(!Modifier.isPublic(tempMethod.getModifiers())) {
                continue;
            }
            MethodDefine methodDefine = new MethodDefine();
            // Added before its fields are set; the list holds the same reference, so the later
            // setters still show up in it.
            mServiceDefineMeta.addMethod(methodDefine);
            methodDefine.setServiceMethodName(tempMethod.getName());
            // The generic type name keeps type arguments, e.g. "java.util.List<java.lang.String>".
            methodDefine.setServiceMethodReturnObjectType(tempMethod.getGenericReturnType().getTypeName());
            Parameter[] annotatedTypes = tempMethod.getParameters();
            for(Parameter tempParam : annotatedTypes) {
                ParamDefine paramDefine = new ParamDefine();
                // Reflected parameter names are arg0, arg1 and so on unless the class was compiled
                // with parameter names kept.
                paramDefine.setName(tempParam.getName());
                // The reflected type name is mapped through JavaType.getType and stored as that
                // constant's name, so withType needs a non-null result.
                paramDefine.withType(JavaType.getType(tempParam.getParameterizedType().getTypeName()));
                methodDefine.addServiceMethodParam(paramDefine);
            }
        }
        return mServiceDefineMeta;
    }

    public boolean isRegisterOrginalInteface() {
        return isRegisterOrginalInteface;
    }

    public void setRegisterOrginalInteface(boolean isRegisterOrginalInteface) {
        this.isRegisterOrginalInteface = isRegisterOrginalInteface;
    }
}
