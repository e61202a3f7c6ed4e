package kd.bos.eye.util;

/**
 * Reads a text template from the class path (UTF-8), as 032's TemplateUtil does. An absent template
 * reads as "".
 */
public class TemplateUtil extends kd.bos.monitor.util.TemplateUtil {
}
