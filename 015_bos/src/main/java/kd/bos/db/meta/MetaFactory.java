package kd.bos.db.meta;

import kd.bos.db.DBType;
import kd.bos.db.meta.impl.DMMetaImpl;
import kd.bos.db.meta.impl.DerbyMetaImpl;
import kd.bos.db.meta.impl.GS100MetaImpl;
import kd.bos.db.meta.impl.GSMetaImpl;
import kd.bos.db.meta.impl.KingBaseMetaImpl;
import kd.bos.db.meta.impl.MysqlMetaImpl;
import kd.bos.db.meta.impl.OpenGaussMetaImpl;
import kd.bos.db.meta.impl.OracleMetaImpl;
import kd.bos.db.meta.impl.PostgreSqlMetaImpl;
import kd.bos.db.meta.impl.SqlServerMetaImpl;
import kd.bos.db.meta.impl.YasDBMetaImpl;

/**
 * The factory of {@link IMeta}
 * <p>
 * This factory returns the shared {@link IMeta} instance that fits the given {@link DBType}
 * </p>
 *
 */
public class MetaFactory
{
    /**
     * Get an {@link IMeta}
     * 
     * @param dbType a type of the {@link DBType}
     * @return an implement of {@link IMeta} according to the {@link DBType}
     */
    public static IMeta getMeta( DBType dbType )
    {
        // A null dbType throws NullPointerException here, because a Java switch on an enum
        // dereferences it before any case is tried.
        switch ( dbType )
        {
            case DM:
                return DMMetaImpl.instance;
            // Several DBType values map to one implementation, and each returned instance is a
            // static singleton shared by every caller.
            case Oracle:
            case OceanBase_Oracle:
                return OracleMetaImpl.instance;
            case MySQL:
            case TDSQL:
            case TiDB:
                return MysqlMetaImpl.instance;
            case PostgreSQL:
            case Vastbase:
            case Gbase:
                return PostgreSqlMetaImpl.instance;
            case GaussDB:
                return OpenGaussMetaImpl.instance;
            case KingBase:
                return KingBaseMetaImpl.instance;
            case GS:
                return GSMetaImpl.instance;
            case GS100:
                return GS100MetaImpl.instance;
            case SQLServer:
                return SqlServerMetaImpl.instance;
            case Derby:
            	return DerbyMetaImpl.instance;
            case YasDB:
                return YasDBMetaImpl.instance;
            // A DBType with no case here fails at once; unlike PKTempTableOperatorFactory, there
            // is no fallback implementation.
            default:
                throw new UnsupportedOperationException( String.format( "Unsupported dbType of %s.", dbType.name() ) );
        }
    }
}
