/*
 * Goes through every config id held in RetryStroage and retries its stored ids inside a
 * BACKGROUNDTASK retry context. A config with no stored ids is skipped. After a successful retry
 * the entity is resumed and the item removed; a failed retry is only logged, and the item stays
 * for the next run.
 */
package kd.bos.dts.retry;

import java.util.List;

import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.log.DtsStatusReporterFactory;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.util.SafeLogUtils;

/**
 * Retry when record import faild
 */
public class RetryService {

	public static void checkAndModify() {
		List<Long> configs = RetryStroage.get().queryRetryList();
		configs.forEach(v->{
			List<Object> retryids = null;
			DestinationRuleConfig config = RetryStroage.get().getConfig(v);
			if(config==null) {
				RetryStroage.get().removeItem(v);
			}
			retryids = RetryStroage.get().queryRetryIds(v);
			if(retryids.size()==0) {
				 return;
			}
			try (DtsRetryContext context = DtsRetryContext.create(RetrySourceType.BACKGROUNDTASK)){
				DestinationTransRule rule = config.getRule();
				String entityNumber = config.getEntityNumber();
				try {
					// Retry errors are logged; the entity is not resumed and the item
					// stays stored for the next run.
					Retry.get().retry(rule, entityNumber, retryids);
				}catch(Exception se) {
					SafeLogUtils.error(RetryService.class, "checkAndModifyError", se);
					return;
				}
				DtsSnapConfigDao.instance.resumeOnlineException(entityNumber, rule);
				RetryStroage.get().removeItem(v);
			}catch(Exception e) {
				// Errors outside the retry call itself, for example while resuming or removing the
				// item, are reported against the config together with the id count.
				DtsStatusReporterFactory.get().confInitCountReportError(e, config, retryids.size(), "RetryService");
			}
		});
	}
}
