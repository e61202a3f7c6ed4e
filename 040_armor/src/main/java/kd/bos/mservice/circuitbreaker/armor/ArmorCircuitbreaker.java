/*
 * Guards a unit of work with an armor entry. A caller sets the resource name and optional params,
 * may enter a context, calls begin to take an entry, runs the work through call, and then calls
 * end to release the entry. The entry, name and params are instance state shared by those calls,
 * so one instance tracks one guarded call at a time. A blocked begin becomes an ArmorException
 * that carries the blocking rule, and failures from the work are traced so armor can count them.
 */
package kd.bos.mservice.circuitbreaker.armor;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

import kd.bos.armor.core.ArmorException;
import kd.bos.armor.core.Entry;
import kd.bos.armor.core.EntryType;
import kd.bos.armor.core.SphU;
import kd.bos.armor.core.Tracer;
import kd.bos.armor.core.context.ContextUtil;
import kd.bos.armor.core.slots.block.BlockException;
import kd.bos.armor.core.slots.block.degrade.DegradeException;
import kd.bos.armor.core.slots.block.flow.FlowException;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.rpc.dubbo.rpc.ResultWrapper;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;
import kd.bos.response.ResponseHeader;
import kd.bos.util.JSONUtils;

public class ArmorCircuitbreaker implements Circuitbreaker{
	private static final Log log = LogFactory.getLog(ArmorCircuitbreaker.class);
	/**
	 * Set by begin and cleared by end; null means no entry is held, so end does nothing when begin
	 * was never reached or threw.
	 */
	private Entry entry = null;
	private String name = null;
	private Object[] params = null;
	
	@Override
	public Circuitbreaker withName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public Circuitbreaker withParams(Object... params) {
		this.params = params;
		return this;
	}
	
    /**  
     *  Enters the armor 'Context' with the given name.  
     * @param content  
     *   the context name  
     */     
	@Override
   public void setContent(String content) {   	
	   ContextUtil.enter(content);	 
   }
	
	
	@Override
	public void setContent(String content, String appId) {
		ContextUtil.enter(content, appId);
	}

	@Override
	public Circuitbreaker begin() {
		try {
			// Non-null params select the parameter-aware overload; the 1 is the acquire count.
			if(params == null) {
				entry = SphU.entry(name, EntryType.IN,1);
			}else {
				entry = SphU.entry(name, EntryType.IN,1,params);			
			}	
			return this;			
        } catch (BlockException e1) {        	
        	if(e1 instanceof FlowException) {
        		FlowException flowException = (FlowException) e1;
        		// Stays null if JSON conversion fails, so the message then shows "null" for the
        		// rule but the exception is still thrown.
        		String flowRule = null;
        		try {
					flowRule = JSONUtils.toString(flowException.getRule());
				} catch (IOException e) {
					log.warn("ArmorCircuitbreaker flowRule to json exception:",e);
				}
        		log.warn("ArmorCircuitbreaker FlowException:", e1);
            	throw new ArmorException("[ArmorStart:FlowException,Rule::"+flowRule+":ArmorEnd]", flowException.getRule());
        	}
        	if(e1 instanceof DegradeException) {
        		DegradeException degradeException = (DegradeException)e1;
        		String degradeRule = null;
        		try {
        			degradeRule = JSONUtils.toString(degradeException.getRule());
				} catch (IOException e) {
					log.warn("ArmorCircuitbreaker degradeRule to json exception:",e);
				}
        		log.warn("ArmorCircuitbreaker DegradeException:", e1);
        		throw new ArmorException("[[ArmorStart:DegradeException,Rule::"+degradeRule+":ArmorEnd]", degradeException.getRule());
        	}
        	// Any other block type gets a generic busy message with no rule attached.
        	throw new ArmorException("[system busy] too many request, try again later please");        	       
        }
	}

	@Override
	public void end() {
		if(entry != null) {
			// An empty params array exits through the plain overload, even though begin entered
			// through the params overload.
			if(params != null && params.length > 0) {
				entry.exit(1, params);
			}else {
				entry.exit();
			}
			// Cleared so that a second call to end does not exit twice.
			entry = null;
		}

	}

	@Override
	public <T> T call(Callable<T> callable) {
		try {						
			Object object = callable.call();
			try {
				if(object instanceof ResultWrapper) {
					ResultWrapper resultWrapper = (ResultWrapper)object;
					ResponseHeader responseHeader = resultWrapper.getInvokeContext().getResHeader();
					// A result whose response header has Cosmic-Status "0" is traced as an error
					// carrying its Cosmic-ErrorCode, but the result is still returned.
					if (responseHeader != null && "0".equals(responseHeader.getHeaders().get("Cosmic-Status"))) {
						KDException exc = new KDException(BosErrorCode.bOS, new Object[]{responseHeader.getHeaders().get("Cosmic-ErrorCode")});
						Tracer.trace(exc);						
					}
				}
			}catch (Exception e) {
				// Errors while inspecting the result are only logged, so they never replace the
				// value returned.
				log.warn(e);
				//ignore
			}
			return (T)object;
		}catch (Throwable e) {
			Tracer.trace(e);
			// The wrapped exception is traced first; its target is unwrapped only for the
			// RuntimeException that is thrown.
			if (e instanceof InvocationTargetException) {
				e = ((InvocationTargetException) e).getTargetException();
			}
			throw new RuntimeException(e);
		}
	}
	
}
