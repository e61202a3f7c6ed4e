package kd.bos.eye.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Reads a text template from the class path (UTF-8). An absent template reads as "".
 */
public class TemplateUtil {

	private static final Log logger = LogFactory.getLog(TemplateUtil.class);

	public static String loadTemplate(String resource) {
		try (InputStream in = TemplateUtil.class.getResourceAsStream(resource)) {
			if (in == null) {
				logger.error("eye template not found: " + resource);
				return "";
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.error("eye template not readable: " + resource, e);
			return "";
		}
	}
}
