/*
 * Static registry holding up to four StorageReporter implementations, named es, db, kafka and mc,
 * and forwarding single or batch reports to them. Each reporter method checks its slot and
 * silently drops the report when nothing is registered. Callers therefore need no null checks, but
 * reports made before a setter runs are lost.
 */
package kd.bos.govern;

public class StorageReporterRegister {

    private static StorageReporter esImpl;
    private static StorageReporter dbImpl;
    private static StorageReporter kafkaImpl;
    private static StorageReporter mcImpl;

    /**
     * Unlike setEsImpl and setDbImpl, this accepts null, which clears the slot and turns
     * kafkaReporter into a no-op; setMcImpl behaves the same way.
     */
    public static void setKafkaImpl(StorageReporter kafkaImpl) {
        StorageReporterRegister.kafkaImpl = kafkaImpl;
    }

    public static void setEsImpl( StorageReporter esImpl ) {
        // Null is ignored, so once registered the es reporter cannot be removed through this
        // setter.
        if( esImpl == null )
            return;
        StorageReporterRegister.esImpl = esImpl;
    }
    public static void setDbImpl( StorageReporter dbImpl ) {
        if( dbImpl == null )
            return;
        StorageReporterRegister.dbImpl = dbImpl;
    }
    public static void esReporter( GovernPoJo object ){
        if( esImpl != null ){
            esImpl.reporter(object);
        }
    }
    /**
     * The varargs overload passes the whole array to the reporter in one batch call.
     */
    public static void esReporter( GovernPoJo... object ){
        if( esImpl != null ){
            esImpl.reporter(object);
        }
    }
    public static void dbReporter( GovernPoJo object ){
        if( dbImpl != null ){
            dbImpl.reporter(object);
        }
    }
    public static void dbReporter( GovernPoJo... object ){
        if( dbImpl != null ){
            dbImpl.reporter(object);
        }
    }

    public static void mcReporter(GovernPoJo object){
        if( mcImpl != null ){
            mcImpl.reporter(object);
        }
    }

    public static void mcReporter(GovernPoJo... object){
        if( mcImpl != null ){
            mcImpl.reporter(object);
        }
    }

    public static void kafkaReporter(GovernPoJo object){
        if( kafkaImpl != null ){
            kafkaImpl.reporter(object);
        }
    }

    public static void kafkaReporter(GovernPoJo... object){
        if( kafkaImpl != null ){
            kafkaImpl.reporter(object);
        }
    }

    public static StorageReporter getMcImpl() {
        return mcImpl;
    }

    public static void setMcImpl(StorageReporter mcImpl) {
        StorageReporterRegister.mcImpl = mcImpl;
    }
}
