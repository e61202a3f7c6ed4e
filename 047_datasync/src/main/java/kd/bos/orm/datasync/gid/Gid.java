/*
 * Singleton whose genGid only delegates to DB.genGlobalLongId, so it has whatever ordering that
 * generator gives.
 */
package kd.bos.orm.datasync.gid;

import kd.bos.db.DB;

/**
 * 同步数据的全局序号: 集群内按生成时间递增(全局长整型id)
 */
public class Gid {

    private static final Gid instance = new Gid();

    private Gid() {
    }

    public static Gid get() {
        return instance;
    }

    public long genGid() {
        return DB.genGlobalLongId();
    }
}
