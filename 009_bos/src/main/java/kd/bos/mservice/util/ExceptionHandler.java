/*
 * Builds the error answer for a request that armor blocked. The rule carried by the exception
 * picks the error code and the message. Both are recorded on the current response header, and then
 * the wrapped JSON error is written and flushed.
 */
package kd.bos.mservice.util;

import java.io.IOException;

import javax.servlet.ServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.api.internal.DefaultResponseDataWrapper;
import kd.bos.armor.core.ArmorException;
import kd.bos.armor.core.slots.block.AbstractRule;
import kd.bos.armor.core.slots.block.degrade.DegradeRule;
import kd.bos.armor.core.slots.block.flow.FlowRule;
import kd.bos.exception.ErrorCode;
import kd.bos.response.ResponseHeader;

/**
 * 熔断、限流拦截的请求的错误响应
 */
public class ExceptionHandler {

	/**
	 * 以JSON错误应答: errorCode 为 FlowException/DegradeException(无规则时 ArmorException), 信息指出被拦截的资源
	 */
	public static void responseException(ArmorException e, ServletResponse response) throws IOException {
		AbstractRule rule = e.getRule();
		// A FlowRule gives "FlowException" and a DegradeRule gives "DegradeException"; any other
		// rule, or no rule, gives "ArmorException".
		String code = rule instanceof FlowRule ? "FlowException"
				: rule instanceof DegradeRule ? "DegradeException" : "ArmorException";
		// With no rule, the exception's own message is passed on; otherwise the message names the
		// blocked resource, which ActionFilterTest checks for demo.guarded.
		String msg = rule == null ? e.getMessage() : "[system busy] " + rule.getResource() + " is blocked by armor, try again later please";
		ResponseHeader.get().error(new ErrorCode(code, msg));
		ActionUtil.writeResponseJson(response, DefaultResponseDataWrapper.instance.wrapError(code, msg));
		// Flushing commits the response, so the status and headers written so far are sent at
		// once.
		response.flushBuffer();
	}
}
