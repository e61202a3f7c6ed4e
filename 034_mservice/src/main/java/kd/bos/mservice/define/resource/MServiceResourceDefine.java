/*
 * Loads service definitions from every META-INF/services/MServiceDefine.xml visible to this
 * class's class loader, keeping only services whose implementation class matches a name registered
 * for the "resource" type. loadMetaDefine parses each file with DOM and hands each service element
 * to parseService. parseService reads fields through getSingleElementValue, checks both classes
 * with loadClass, and passes methods and params to parseMethods and parseParams. A bad service or
 * a bad file is logged and skipped. A failure to enumerate the files ends the search with whatever
 * has been gathered.
 */
package kd.bos.mservice.define.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.manage.KServiceProviderLoader;
import kd.bos.mservice.spi.define.JavaType;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.mservice.spi.define.MServiceDefineMeta.MethodDefine;
import kd.bos.mservice.spi.define.MServiceDefineMeta.ParamDefine;
import kd.bos.mservice.spi.define.MServiceDefineSPI;
import kd.bos.util.CollectionUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 从resources中加载的mservice元数据加载器
 */
public class MServiceResourceDefine implements MServiceDefineSPI {
	private static final Log LOGGER = LogFactory.getLog(MServiceResourceDefine.class);
	/**
	 * MServiceDefine文件所在目录
	 */
	private static final String SERVICES_DIRECTORY = "META-INF/services/";
	/**
	 * MServiceDefine文件名称
	 */
	private static final String SERVICES_FILENAME = "MServiceDefine.xml";

	@Override
	public Map<String, MServiceDefineMeta> loadMetaDefine() {
		Map<String, MServiceDefineMeta> returnMap = new HashMap<>(2);

		// 当前服务端能提供的所有远程服务类
		Set<String> mserviceNames = KServiceProviderLoader.loadKservice(type(), this.getClass().getClassLoader());
		// With no registered names nothing could pass checkResourceMService, so the files are not
		// read at all.
		if (CollectionUtils.isEmpty(mserviceNames)) {
			return returnMap;
		}

		// load MserviceDefine 从文件中
		String xmlPath = SERVICES_DIRECTORY + SERVICES_FILENAME;
		try {
			InputStream inputStream = null;
			// getResources returns every copy of the file on the class path, such as one per jar,
			// and each is parsed in turn into the same map. A later service with the same service
			// name replaces an earlier one.
			Enumeration<URL> urls = this.getClass().getClassLoader().getResources(xmlPath);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				inputStream = url.openStream();

				try {
					// 使用dom实现解析/services/MserviceDefine.xml
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// These features forbid DOCTYPE declarations and external entities, so a
					// definition file cannot pull in outside content while it is parsed.
					factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document doc = builder.parse(inputStream);
					// Only the first services element is read; getElementsByTagName then finds
					// service elements at any depth beneath it.
					Element root = (Element) doc.getElementsByTagName("services").item(0);
					NodeList nodeList = root.getElementsByTagName("service");
					for (int i = 0; i < nodeList.getLength(); i++) {
						Element ele = (Element) nodeList.item(i);
						String serviceName = getSingleElementValue(ele, "name");
						// The name is read before parsing so the log can identify the service.
						// Exceptions from parseService, including a class that fails loadClass,
						// drop only this service.
						try {
							MServiceDefineMeta mserviceDefineMeta = parseService(ele);
							if (checkResourceMService(mserviceNames, mserviceDefineMeta.getServiceImplClass())) {
								returnMap.put(mserviceDefineMeta.getServiceName(), mserviceDefineMeta);
							}
						} catch (Exception ex) {
							LOGGER.error("load service error,serviceName:{},errorMsg:{}", serviceName, ex.getMessage());
						}
					}
				} catch (Exception exception) {
					LOGGER.error("load {} error,errMsg:{}", SERVICES_FILENAME, exception.getMessage());
				} finally {
					// Close errors are ignored so that the remaining URLs are still processed.
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (Exception | Error e) {
					}
				}
			}

		} catch (IOException ioException) {
			LOGGER.error("find resourceFile error,path:{},errMsg:{}", xmlPath, ioException.getMessage());
		}
		return returnMap;
	}

	/**
	 * mserviceName是类名，判断当前服务器是否存在这个类
	 */
	private static boolean checkResourceMService(Set<String> mserviceNames, String className) {
		// Matching is by prefix, so a registered "a.b.svc" accepts "a.b.svc.OrderImpl" and also
		// "a.b.svcx.Other".
		for (String tempMserviceName : mserviceNames) {
			if (className.startsWith(tempMserviceName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 解析单个service节点
	 */
	private static MServiceDefineMeta parseService(Element ele) {
		MServiceDefineMeta mserviceDefineMeta = new MServiceDefineMeta();
		// name
		String group = getSingleElementValue(ele, "group");
		String name = getSingleElementValue(ele, "name");
		mserviceDefineMeta.setServiceGroupAndName(group, name);
		// appIds
		String appIds = getSingleElementValue(ele, "appIds");
		// Values are split on commas with no trimming, so "app1, app2" yields "app1" and " app2".
		// An absent or empty element leaves app ids unset.
		if (appIds != null && appIds.length() > 0) {
			mserviceDefineMeta.setAppIds(appIds.split(","));
		}

		// interface
		mserviceDefineMeta.setServiceInterface(getSingleElementValue(ele, "interfaceClass"));
		mserviceDefineMeta.setServiceImplClass(getSingleElementValue(ele, "interfaceImplClass"));
		// Both classes must load on this server; a missing one throws KDException, which the
		// caller logs before skipping the service.
		loadClass(mserviceDefineMeta.getServiceInterface());
		loadClass(mserviceDefineMeta.getServiceImplClass());
		// transProtocolType
		String transProtocolTypes = getSingleElementValue(ele, "transProtocolTypes");
		if (transProtocolTypes != null && transProtocolTypes.length() > 0) {
			String[] transProtocolTypeArray = transProtocolTypes.split(",");
			for (String tempTransProtocolType : transProtocolTypeArray) {
				mserviceDefineMeta.addTransProtocolTypes(tempTransProtocolType);
			}
		}

		// dataCodecs
		String dataCodecs = getSingleElementValue(ele, "dataCodecs");
		if (dataCodecs != null && dataCodecs.length() > 0) {
			String[] dataCodecArray = dataCodecs.split(",");
			for (String tempDataCodec : dataCodecArray) {
				mserviceDefineMeta.addDataCodecs(tempDataCodec);
			}
		}

		// desc
		mserviceDefineMeta.setServiceDesc(getSingleElementValue(ele, "desc"));
		// methods
		parseMethods(ele.getElementsByTagName("methods"), mserviceDefineMeta);
		return mserviceDefineMeta;
	}

	/**
	 * 解析methods
	 */
	private static void parseMethods(NodeList methodsNodeList, MServiceDefineMeta mserviceDefineMeta) {
		for (int i = 0; i < methodsNodeList.getLength(); i++) {
			Element methodItemElement = (Element) methodsNodeList.item(i);
			NodeList methodNodeList = methodItemElement.getElementsByTagName("method");
			for (int j = 0; j < methodNodeList.getLength(); j++) {
				// The outer variable is reused for each method element, because the methods
				// container is not needed after its method list is taken.
				methodItemElement = (Element) methodNodeList.item(j);
				String methodName = getSingleElementValue(methodItemElement, "method-name");
				String methodPath = getSingleElementValue(methodItemElement, "method-path");
				String methodReturnType = getSingleElementValue(methodItemElement, "method-returnType");
				String methodDesc = getSingleElementValue(methodItemElement, "method-desc");
				MethodDefine methodDefine = new MethodDefine();
				methodDefine.setServiceMethodName(methodName);
				methodDefine.setServiceMethodPath(methodPath);
				methodDefine.setServiceMethodReturnObjectType(methodReturnType);
				methodDefine.setServiceMethodDesc(methodDesc);

				// params
				parseParams(methodItemElement.getElementsByTagName("params"), methodDefine);
				mserviceDefineMeta.addMethod(methodDefine);
			}
		}
	}

	/**
	 * 解析params
	 */
	private static void parseParams(NodeList paramsNodeList, MethodDefine methodDefine) {
		for (int i = 0; i < paramsNodeList.getLength(); i++) {
			// Each params element builds a fresh list that is passed to setServiceMethodParams, so
			// a method with several params elements calls the setter once per element.
			List<ParamDefine> paramDefineList = new ArrayList<>(paramsNodeList.getLength());
			Element paramItemElement = (Element) paramsNodeList.item(i);
			NodeList paramNodeList = paramItemElement.getElementsByTagName("param");
			for (int j = 0; j < paramNodeList.getLength(); j++) {
				paramItemElement = (Element) paramNodeList.item(j);
				String paramName = getSingleElementValue(paramItemElement, "param-name");
				String paramType = getSingleElementValue(paramItemElement, "param-type");
				ParamDefine paramDefine = new ParamDefine();
				paramDefine.setName(paramName);
				// A missing param-type passes null to JavaType.getType.
				paramDefine.withType(JavaType.getType(paramType));
				paramDefineList.add(paramDefine);
			}
			methodDefine.setServiceMethodParams(paramDefineList);
		}
	}

	/**
	 * 加载类
	 */
	private static void loadClass(String classNameStr) {
		try {
			// Class.forName also initializes the class, so static initializers of the interface
			// and the implementation run here. Any failure, including a null name, becomes a
			// KDException.
			Class.forName(classNameStr);
		} catch (Exception e) {
			throw new KDException(
					BosErrorCode.cannotLoadBeanClass,
					new Object[] { "Can't create class by " + classNameStr });
		}
	}

	/**
	 * 返回单个节点的值
	 */
	private static String getSingleElementValue(Element element, String nameStr) {
		// The search covers all descendants, so the first matching element in document order wins.
		// Only the first child node's value is returned, e.g. <group>demo</group> gives "demo"
		// while <group/> gives null.
		NodeList nodes = element.getElementsByTagName(nameStr);
		if (nodes.getLength() == 0 || nodes.item(0).getFirstChild() == null) {
			return null;
		}

		return nodes.item(0).getFirstChild().getNodeValue();
	}

	@Override
	public String type() {
		// This value selects which registered class names loadMetaDefine receives from
		// KServiceProviderLoader.
		return "resource";
	}

}
