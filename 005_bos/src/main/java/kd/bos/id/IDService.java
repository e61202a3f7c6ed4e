/*
 * Contract for an ID generator, with get() returning the process-local instance. The tenant and
 * sequence overloads of genLongId and genLongIds discard both arguments and delegate to the plain
 * versions.
 */
package kd.bos.id;

import java.util.Date;

public interface IDService {

  /**
   * Resolved through IDServiceLookup on every call rather than cached here.
   */
  static IDService get() {
    return IDServiceLookup.localService();
  }

  @Deprecated
  int genIntId(String tenantId, String sequenceName);

  @Deprecated
  int[] genIntIds(String tenantId, String sequenceName, int count);

  /**
   * @deprecated use {@code genLongId} instead
   */
  @Deprecated
  default long genLongId(String tenantId, String sequenceName) {
    return genLongId();
  }

  long genLongId();

  /**
   * @deprecated use {@code genLongIds} instead
   */
  @Deprecated
  default long[] genLongIds(String tenantId, String sequenceName, int count) {
    return genLongIds(count);
  }

  long[] genLongIds(int count);

  Date getCreateTime(long id);

  /**
   * 获取当天id范围
   */
  IDRange getIDRangeOfDay(Date date);

  String getStatus();
}
