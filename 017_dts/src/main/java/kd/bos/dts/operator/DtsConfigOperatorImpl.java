/*
 * Runs config operations for data sync. Each write normalises or validates its input, changes the
 * stored snapshot config through DtsSnapConfigDao, then calls DtsConfigMonitor.queryAndSend to
 * push the change. Deletion also blocks until the DAO lists no pending change for that entity,
 * destination, region and rule. The query methods read the DAO or the gid caution state without
 * sending anything.
 */
package kd.bos.dts.operator;

import java.lang.reflect.Field;
import java.util.concurrent.locks.LockSupport;

import kd.bos.dts.DtsUtils;
import kd.bos.dts.caution.GidCaution;
import kd.bos.dts.caution.GidCautionFactory;
import kd.bos.dts.configoperator.DtsConfigOperator;
import kd.bos.dts.configoperator.DtsConfigOperatorInfo;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.service.DtsConfigMonitor;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DtsConfigOperatorImpl implements DtsConfigOperator {


    @Override
    public void saveDtsConfig(DtsConfigOperatorInfo dtsConfigInfo) {
        checkParams(dtsConfigInfo);
        DtsSnapConfigDao.instance.insertDataSyncConfig(dtsConfigInfo);
        DtsConfigMonitor.get().queryAndSend();
    }
    /**
     * Reflects over the fields declared on the argument's own class, not inherited ones, and
     * rejects any field that is null or an empty String array. timingSequence and mappingRule may
     * be left unset. Primitive fields are boxed, so they never fail the null check.
     */
    public static void checkParams(Object object){
        try {
            Class<?> aClass = object.getClass();
            Field[] fs = aClass.getDeclaredFields();
            for (Field f : fs) {
                if("timingSequence".equals(f.getName()) || "mappingRule".equals(f.getName())){
                    continue;
                }
                f.setAccessible(true);
                Object o = f.get(object);
                if(o == null){
                    throw new IllegalArgumentException("params " + f.getName() +" is null");
                }
                if(o instanceof String[] && ((String[])o).length == 0){
                    throw new IllegalArgumentException("params " + f.getName() +" is empty");
                }
            }
        }catch (IllegalArgumentException | IllegalAccessException e){
            // The IllegalArgumentException thrown inside the loop is caught here as well, so
            // callers see both failures as a KDException carrying paramError.
            throw new KDException(e, BosErrorCode.paramError, e.getMessage());
        }

    }
    @Override
    public void deleteDtsConfig(String entityNumber, String businessType,String region, String mappingRule, String destType) {
        mappingRule = checkMappingRule(mappingRule);

        DtsSnapConfigDao.instance.deleteDataSyncConfig(entityNumber, region, businessType, mappingRule, destType);
        DtsConfigMonitor.get().queryAndSend();

        // Polls every two seconds until the DAO no longer lists a change for this key, with no
        // time limit on the wait.
        while(!DtsSnapConfigDao.instance.getDtsConfigChanged(entityNumber,destType,region, mappingRule).isEmpty()){
            LockSupport.parkNanos(2000000000);
        }
    }

    @Override
    public boolean existsSyncConfigSnapshot(String entityNumber, String businessType, String region, String mappingRule,String destType) {
        mappingRule = checkMappingRule(mappingRule);
        return DtsSnapConfigDao.instance.existsSyncConfigSnapshot(entityNumber, region, businessType, mappingRule,destType);
    }

    @Override
    public void disableDtsConfig(String entityNumber,String businessType,String region,String mappingRule,String destType){
        mappingRule = checkMappingRule(mappingRule);
        DtsSnapConfigDao.instance.updateDataSyncConfigStatus(false, entityNumber, region, businessType, mappingRule,destType);
        DtsConfigMonitor.get().queryAndSend();

    }
    @Override
    public void enableDtsConfig(String entityNumber,String businessType,String region,String mappingRule,String destType){
        mappingRule = checkMappingRule(mappingRule);
        DtsSnapConfigDao.instance.updateDataSyncConfigStatus(true, entityNumber, region, businessType, mappingRule,destType);
        DtsConfigMonitor.get().queryAndSend();
    }

    private String checkMappingRule(String mappingRule) {
	    // Null, empty and whitespace-only rules all become a single space, so stores and lookups
	    // use the same value for a blank rule; e.g. null and "  " both map to " ".
	    if(mappingRule ==null || "".equals(mappingRule.trim())) {
	        mappingRule = " ";
	    }
	    return mappingRule;
	}
    
    @Override
    public boolean isFullSync(String entityNumber, String businessType, String region, String mappingRule) {
        // Full sync is reported while the gid caution for the split key (default destination type) is initializing.
        String ckey = DtsUtils.getEntitySplitKey(entityNumber, DEAFULTDESTINATIONTYPE, region, mappingRule);
        GidCaution guation = GidCautionFactory.get(ckey);
        return guation.isInitializing();
    }

}
