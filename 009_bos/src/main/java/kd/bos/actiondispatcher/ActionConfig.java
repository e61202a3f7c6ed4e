/*
 * Builds, once per class load, a static registry that maps package and action names to reflective
 * methods and shared instances, read from action XML. The static initializer runs staticLoad,
 * which calls load: first an SPI-supplied file, then the files listed in a system property, then
 * either the file named by ActionConfigFile or the classpath resource /action/actionconfig.xml. In
 * each XML document, include elements are loaded before package elements, and each action is
 * resolved to a public method by name. Failures are stored under "package.action" so callers can
 * report them, and lookupActionInvoker pairs a stored method with its shared instance.
 */
package kd.bos.actiondispatcher;

import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.util.DisCardUtil;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ActionConfig
{
	private static Logger logger = Logger.getLogger(ActionConfig.class);
	
	/**
	 * Set to true even when loading failed, so staticLoad never retries within the same class
	 * loader.
	 */
	private static boolean loaded = false;
	
	private static HashMap<String, Package> packageMap = new HashMap<String, Package>();
	
	/**
	 * One instance per fully qualified class name, shared by every action that names that class in
	 * any package.
	 */
	private static HashMap<String, Object> objectMap = new HashMap<String, Object>();
	
	/**
	 * Maps "package.action" to the reason the action could not be registered; such actions are
	 * absent from their package's actionMap.
	 */
	private static HashMap<String, String> actionException = new HashMap<String, String>();
	
	/**
	 * className is the key used at lookup time to fetch the shared instance from objectMap.
	 */
	private static class MethodInfo
	{
		private String className;
		/**
		 * Is it needed to add more when use parameter to get an OverLoad getMethod of the className
		 */
		private Method method;
	}
	
	/**
	 * cls is the default class for actions that give no class attribute; name is normalized
	 * without leading or trailing slashes.
	 */
	private static class Package
	{
		private String name;
		
		private String cls;
		
		private Map<String, MethodInfo> actionMap = new HashMap<String, MethodInfo>();
	}
	
	static
	{
		staticLoad();
	}
	
	static synchronized void staticLoad()
	{
		if (loaded)
			return;
		try
		{
			load();
		}
		catch(Exception e)
		{
			logger.error("Can't not load configuration", e);
		}
		loaded = true;
	}
	
	private static void load()
	{
        // Sources load in this order, and packageMap.put lets a later package with the same name
        // replace an earlier one. Each source's failure is logged separately so the next source
        // still loads.
        try {
            loadFromSPI();
        } catch (Exception e) {
            logger.error("Can't not load loadActionFileFromSPI", e);
        }
        
        try {
			loadConfiggedActionFiles();
		} catch (Exception e) {
			logger.error("Can't not load loadConfiggedActions", e);
		}
		
		InputStream in = null;
		// The property path is used only if that file exists; otherwise the classpath resource is
		// read.
		String file = System.getProperty("ActionConfigFile");
		if (file != null && new File(file).exists()) 
		{
			try{
				in = new FileInputStream(file);
			}catch(FileNotFoundException e)
			{
				throw new KDException(BosErrorCode.configNotFound, "config 'ActionConfigFile' file not found.");
			}
		}
		else {
			try
			{
				in = ActionConfig.class.getResourceAsStream("/action/actionconfig.xml");
			}
			catch(Exception t)
			{
				logger.error("can't found actionconfig.xml");
				throw new KDException(BosErrorCode.configNotFound, "can't found actionconfig.xml");
			}
		}
		try {
			load(in);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.configNotFound,"load excepetion");
		}
	}
	
    private static void loadFromSPI()
    {
        String spiActionType = System.getProperty("spiAction.type");
        // SPI loading happens only when spiAction.type is non-blank, and that value selects which
        // extension to use.
        if(spiActionType != null && spiActionType.trim().length()>0) 
        {
            ExtensionFactory<ActionProviderSPI> extensionFactory = ExtensionFactory.getExtensionFacotry(ActionProviderSPI.class);
            ActionProviderSPI actionProviderSPI = extensionFactory.getExtension(spiActionType);
            if(actionProviderSPI.isEnable()) 
            {
            	InputStream is = actionProviderSPI.getActionFileInputStream();
                load(is);
            }
        }
	}
	private static void loadConfiggedActionFiles() throws IOException{
		
		// The property holds one resource path per line, written with dots, such as
		// "com.x.actions.xml".
		String configActionFiles = System.getProperty("actionConfigFiles.config");
		if(configActionFiles == null || configActionFiles.trim().length() <= 0)
			return;
		
		String line;
		ByteArrayInputStream is = new ByteArrayInputStream(configActionFiles.getBytes(Charsets.UTF_8));
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		
		while(  (line = br.readLine()) != null )
		{
			if(line.trim().endsWith(".xml")){
				// Dots become slashes except in the extension, and one leading slash is dropped:
				// "/com.x.actions.xml" becomes "com/x/actions.xml".
				line = line.substring(0,line.length()-4).replaceAll("\\.", "/")+".xml";
				if( line.startsWith("/") )
					line = line.substring(1);
				parseInclude(line);
			}else{				
				logger.error("config error actionfile:\u9286\ufffd"+line);
			}
		}
	}
	
	private static void load(InputStream in)
	{
		try{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// These settings reject DOCTYPE declarations and external entities, so a config file
			// cannot pull in outside content.
			factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing",true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = null;
			document = builder.parse(in);
			// Only the first root element is used; if there is none, the resulting
			// NullPointerException is caught and logged below.
			Element root = (Element)document.getElementsByTagName("root").item(0);
			
			// getElementsByTagName searches all descendants, so nested include and package
			// elements are found too. All includes of a document load before its packages.
			NodeList list = root.getElementsByTagName("include");
			for(int i=0; i<list.getLength(); i++)
			{
				Element ele = (Element)list.item(i);
				parseInclude(ele);
			}
			 
			list = root.getElementsByTagName("package");
			for(int i=0; i<list.getLength(); i++)
			{
				Element ele = (Element)list.item(i);
				parsePackage(ele);
			}
			
		}catch(Exception t)
		{
			// Errors are logged rather than rethrown, so one malformed file does not stop the
			// other sources from loading.
			logger.error(t.getMessage(), t);
		}finally{
			try{
				// This method owns the stream and always closes it, including after a parse
				// failure.
				in.close();
			}catch(Exception t) {
				DisCardUtil.discard();
			}
		}
	}
	
	private static void parseInclude(Element ele)
	{
		String file = ele.getAttribute("file");
		if(file == null)
		{
			logger.error("include must set attribute file");
			return;
		}
		try {
			parseInclude(file);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.configNotFound, "parseInclude faild");
		}
	}
	/**
	 * The path is tried as a classpath resource with a leading slash, then as a file-system path.
	 * A file that is missing in both places is only logged as a warning.
	 */
	private static void parseInclude(String file){
		InputStream in = null;
		try
		{
			in = ActionConfig.class.getResourceAsStream("/" + file);
			if(in == null){
				in = new FileInputStream(file);
			}
		}
		catch(Exception t)
		{
			logger.warn("can't found " + file);
			return;
		}
		if(in != null)
			load(in);
	}
	
	/**
	 * Backslashes become slashes and one leading and one trailing slash are removed, so
	 * "\\sys\\form\\" registers as "sys/form". This matches the package part ActionFilter takes
	 * from request paths.
	 */
	private static void parsePackage(Element ele){
		String name = ele.getAttribute("name");
		if(name == null)
			name = "";

		Package p = new Package();
		
		name = name.replace('\\', '/');
		if(name.startsWith("/"))
			name = name.substring(1);
		if(name.endsWith("/"))
			name = name.substring(0, name.length()-1);
		p.name = name;

		String cls = ele.getAttribute("class");
		p.cls = cls;
		
		packageMap.put(name, p);
		NodeList list = ele.getElementsByTagName("action");
		Element child;
		for(int i=0; i<list.getLength(); i++){
			child = (Element)list.item(i);
			parseAction(child, p);
		}
	}

	/**
	 * Returns the first public method, inherited ones included, with that name; parameters are
	 * ignored, and the order of getMethods is unspecified when there are overloads.
	 */
	private static Method findMethod(Class<?> clazz,String methodName) {
		Method found = null;
		for(Method method :clazz.getMethods()){
			if(methodName.equals(method.getName())){
				found = method;
				break;
			}
		}
		return found;
	}
	
	private static void parseAction(Element child,Package p){
		String actionName = child.getAttribute("name");
		
		String actionMethod = child.getAttribute("method");
		String actionClass = child.getAttribute("class");
		
		// The method name defaults to the action name, and the class defaults to the package's
		// class attribute.
		if(actionMethod == null || actionMethod.length() == 0)
			actionMethod = actionName;
		if(actionClass == null || actionClass.length() == 0)
			actionClass = p.cls;
		
		try {
			Class<?> clazz = Class.forName(actionClass);
			Method method = null;
			
			method = findMethod(clazz, actionMethod);
			if (method == null) {
				// A missing method is recorded under "package.action" and the action is not
				// registered.
				actionException.put(p.name + "." + actionName, "No such method:" + actionClass + "." + actionMethod);
				return;
			}
			// The class is instantiated through its no-argument constructor only on first use.
			// Later actions that name the same class reuse that instance.
			Object instance = objectMap.get(actionClass);
			if(instance == null)
			{
				instance = clazz.newInstance();
				objectMap.put(actionClass, instance);
			}
			MethodInfo methodInfo = new MethodInfo();
			methodInfo.className = actionClass;
			methodInfo.method = method;
			p.actionMap.put(actionName, methodInfo);
		}
		catch(Exception b)
		{
			// Any failure while loading the class, instantiating it or registering the action is
			// recorded under the same key the filter queries.
			actionException.put(p.name + "." + actionName, b.toString());
			logger.warn("Error parse action " + actionName + " of package " + p.name+ ", ignored.", b);
		}
	}
	
	public static boolean containsPackage(String _package){
		return packageMap.containsKey(_package);
	}
	
	public static String getActionException(String _package, String action)
	{
		return actionException.get(_package + "." + action);
	}
	
	/**
	 * Returns null for an unknown package or action. Otherwise it returns a new Invoker on every
	 * call, all sharing the one instance held in objectMap.
	 */
	public static Invoker lookupActionInvoker(String _package, String action)
	{
		Package p = packageMap.get(_package);
		if(p != null)
		{
			MethodInfo info = p.actionMap.get(action);
			if(info == null)
				return null;
			
			Object object = objectMap.get(info.className);
			Invoker invoker = new Invoker(object, info.method);
			return invoker;
		}
		return null;
	}
	
}
