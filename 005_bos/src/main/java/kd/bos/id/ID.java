/*
 * Static entry points for ID generation. Numeric IDs come from the local IDService. String IDs are
 * those longs encoded in base 39, and a separate base-36 form is offered. toStringId and toLongId
 * convert between forms without calling the service.
 */
package kd.bos.id;

import java.util.Date;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ID {

  static long genLongId() {
    return IDService.get().genLongId();
  }

  static long[] genLongIds(int count) {
    return IDService.get().genLongIds(count);
  }

  static String genStringId() {
    return Base39Coder.toString(genLongId());
  }

  static String[] genStringIds(int count) {
    // Assumes genLongIds returns at least count values, each encoded like genStringId.
    long[] lids = genLongIds(count);
    String[] sids = new String[count];
    for (int i = 0; i < count; i++) {
      sids[i] = Base39Coder.toString(lids[i]);
    }
    return sids;
  }

  static String toStringId(long id) {
    return Base39Coder.toString(id);
  }

  static long toLongId(String id) {
    return Base39Coder.toLong(id);
  }


  static Date getCreateTime(long id) {
    return IDService.get().getCreateTime(id);
  }


  static Date getCreateTime(String id) {
    return IDService.get().getCreateTime(Base39Coder.toLong(id));
  }


  static IDRange getIDRangeOfDay(Date date) {
    return IDService.get().getIDRangeOfDay(date);
  }

  static String longTo36Radix(long id) {
    return Base36Coder.toString(id);
  }

  static long longFrom36Radix(String idOf36Radix) {
    return Base36Coder.toLong(idOf36Radix);
  }

}
