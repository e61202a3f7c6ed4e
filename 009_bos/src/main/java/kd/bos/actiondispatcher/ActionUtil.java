/*
 * Writes HTML, JSON or XML text as a UTF-8 response body, and each writer first calls
 * writeResponseHeader so the headers are in place before the body commits the response. The header
 * step reads two static settings taken from system properties: a protection switch and a set of
 * extra headers. Both are loaded at class initialization and reloaded by configuration change
 * listeners. When a write fails, each writer logs the exception and rethrows it.
 */
package kd.bos.actiondispatcher;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.OperationContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.response.ResponseHeaderManage;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

import org.eclipse.jetty.io.EofException;

public class ActionUtil {
	
	private static final String UTF_8 = "utf-8";

	private static Log logger = LogFactory.getLog(ActionUtil.class);
	
	private static final String PROECTION_CONTROL_KEY = "cosmic.http.proection.enable";
	
	private static final String CONTENT_HEADER_CONFIG_KEY = "cosmic.http.response.header.config";
	
	/**
	 * Defaults to true when the property is absent, and any value other than "true" (case ignored)
	 * turns the protection headers off.
	 */
	private static boolean enableCacheControl = Boolean.parseBoolean(System.getProperty(PROECTION_CONTROL_KEY, "true"));
	
	private static Properties responseHeader = new Properties();
	
	static {
		// The listener ignores newValue and reads the system property again.
		ConfigurationUtil.observeChange(PROECTION_CONTROL_KEY, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {	
				enableCacheControl = Boolean.parseBoolean(System.getProperty(PROECTION_CONTROL_KEY, "true"));
			}
					
		});
		
		responseHeader = loadPorperties();
		ConfigurationUtil.observeChange(CONTENT_HEADER_CONFIG_KEY, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {	
				responseHeader = loadPorperties();
			}
					
		});
	}
	
	/**
	 * HTML返回
	 * 
	 * @param response 响应对象
	 * @param result 响应内容
	 * @throws IOException
	 */
	public static void writeResponseResult(final ServletResponse response, final CharSequence result)
			throws IOException {
		writeResponseHeader(response);
		response.setContentType("text/html;charset=" + UTF_8);
		// Try-with-resources closes the writer, and with it the response output stream.
		try (OutputStreamWriter writer = new OutputStreamWriter(
				new BufferedOutputStream(response.getOutputStream()), "utf-8")) {
			writer.write(result.toString());
			writer.flush();
		} catch (IOException e) {
			OperationContextCreator.getOrCreateForBos();
			logger.error(e.getMessage(), e);
			throw e;
		}
	}
	
	/**
	 * Parses the header property as properties text, so "X-Content-Type-Options=nosniff" gives one
	 * header. An unset property gives an empty set, and a parse error is logged, not thrown.
	 */
	private static Properties loadPorperties() {
		String headerProperties = System.getProperty(CONTENT_HEADER_CONFIG_KEY);
		Properties p = new Properties();
		try { 
			if (null != headerProperties) {
				StringReader reader = new StringReader(headerProperties);
				p.load(reader);
			} 
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return p;
	}
	
	public static void writeResponseJson(final ServletResponse response, final CharSequence result) throws IOException {
		writeResponseHeader(response);
		response.setContentType("text/json;charset=" + UTF_8);
		try (OutputStreamWriter writer = new OutputStreamWriter(
				new BufferedOutputStream(response.getOutputStream()), "utf-8")) {
			writer.write(result.toString());
			writer.flush();
		} catch (EofException e) {
			OperationContextCreator.getOrCreateForBos();
			logger.warn(e.getMessage(), e);
			throw e;
		} catch (IOException e) {
			OperationContextCreator.getOrCreateForBos();
			logger.error(e.getMessage(), e);
			throw e;
		}
	}
	
	public static void writeResponseXml(final ServletResponse response, final CharSequence result)
			throws IOException {
		writeResponseHeader(response);
		response.setContentType("text/xml;charset=" + UTF_8);
		try (OutputStreamWriter writer = new OutputStreamWriter(
				new BufferedOutputStream(response.getOutputStream()), "utf-8")) {
			writer.write(result.toString());
			writer.flush();
		} catch (IOException e) {
			OperationContextCreator.getOrCreateForBos();
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Only an HttpServletResponse gets headers. The order matters: managed headers are added
	 * first, then the fixed protection headers overwrite any with the same name, then configured
	 * headers with non-empty values overwrite those. So "X-Frame-Options=DENY" in the
	 * configuration replaces SAMEORIGIN.
	 */
	private static void writeResponseHeader(ServletResponse response) {
		if (response instanceof HttpServletResponse) {
			HttpServletResponse res = (HttpServletResponse) response;
			Map<String, String> headers = ResponseHeaderManage.getHeaders();
			headers.forEach((k, v) -> {
				res.addHeader(k, v);
			});
			
			// When protection is off, neither the fixed security headers nor the configured extra
			// headers are sent.
			if (enableCacheControl) {
				res.setHeader("Cache-Control", "max-age=0");
				res.setDateHeader("Expires", 0);
				res.setHeader("X-XSS-Protection", "1;mode=block");
				res.setHeader("X-Frame-Options", "SAMEORIGIN");
				
				responseHeader.stringPropertyNames().forEach((key) -> {
					String value = responseHeader.getProperty(key);
					if (null != value && value.length() > 0) res.setHeader(key, value);
				});
			}
			// Reports the elapsed handling time: with an enter time of 1000 and a current time of
			// 1250, the header is "250ms". The stored value must be a Long for the cast to
			// succeed.
			Object o = ThreadTruck.get("web.request_enter_time");
			if (o != null) {
				res.addHeader("server-time", String.valueOf(System.currentTimeMillis() - (long) o) + "ms");
			}
		}
	}
}
