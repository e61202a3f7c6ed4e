package kd.bos.eye.util;

/**
 * Base of the request beans that ExchangeVueUtils.parsePostJson binds a posted JSON body to.
 */
public class ApiRequest {
}
