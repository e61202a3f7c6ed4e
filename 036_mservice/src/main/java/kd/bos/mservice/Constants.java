/*
 * Deprecated alias that inherits everything from MserviceConstants and adds nothing.
 */
package kd.bos.mservice;

@Deprecated
public class Constants extends MserviceConstants {

}
