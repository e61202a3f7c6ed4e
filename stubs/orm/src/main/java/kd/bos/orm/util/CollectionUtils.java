package kd.bos.orm.util;

/**
 * Stand-in (stubs/orm): the ORM's collection helpers, the platform's kd.bos.util.CollectionUtils
 * under this name.
 */
public class CollectionUtils extends kd.bos.util.CollectionUtils {
}
