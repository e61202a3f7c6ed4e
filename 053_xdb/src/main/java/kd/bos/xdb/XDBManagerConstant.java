/*
 * Holds sizes for paged queries, inserts, deletes, transport buffering and id segments, plus the
 * key names for further switches. Each size is read once from a JVM system property with a fixed
 * default when the interface is first initialized, so later property changes are not seen. A
 * non-numeric property value makes Integer.parseInt throw and fails that initialization.
 */
package kd.bos.xdb;

public interface XDBManagerConstant {

  /**
   * The qualified key constants are compile-time strings, so using them ahead of their
   * declarations below is legal and their values are inlined.
   */
  int PAGE_SIZE = Integer.parseInt(System.getProperty(XDBManagerConstant.XDBMANAGER_QUERY_PAGESIZE, "50000"));

  // insert
  int INSERT_PAGE_SIZE = Integer.parseInt(System.getProperty(XDBManagerConstant.XDBMANAGER_INSERT_PAGESIZE, "10000"));

  int DATA_INSERT_PAGE_SIZE =
      Integer.parseInt(System.getProperty(XDBManagerConstant.XDBMANAGER_DATA_INSERT_PAGESIZE, "3000"));

  // delete
  int DELETE_PAGE_SIZE = Integer.parseInt(System.getProperty(XDBManagerConstant.XDBMANAGER_DELETE_PAGESIZE, "500"));

  int BUFFER_SIZE =
      Integer.parseInt(System.getProperty(XDBManagerConstant.XDBMANAGER_TRANSPORT_BUFFER_SIZE, "1000"));

  int CHANNEL_CAPACITY =
      Integer.parseInt(System.getProperty(XDBManagerConstant.XDBMANAGER_TRANSPORT_CHANNEL_CAPACITY, "50000"));

  /**
   * Starting the JVM with -Dxdbmanager.id.seg.size=500000 gives 500000 here; without that flag the
   * default is used.
   */
  int ID_SEG_SIZE = Integer.parseInt(System.getProperty(XDBManagerConstant.XDBMANAGER_ID_SEG_SIZE, "1000000"));

  String XDBMANAGER_QUERY_PAGESIZE = "xdbmanager.query.pagesize";

  String XDBMANAGER_INSERT_PAGESIZE = "xdbmanager.insert.pagesize";

  String XDBMANAGER_DATA_INSERT_PAGESIZE = "xdbmanager.data.insert.pagesize";

  String XDBMANAGER_DELETE_PAGESIZE = "xdbmanager.delete.pagesize";

  String XDBMANAGER_TRANSPORT_BUFFER_SIZE = "xdbmanager.transport.buffer.size";

  String XDBMANAGER_TRANSPORT_CHANNEL_CAPACITY = "xdbmanager.transport.channel.capacity";

  String XDBMANAGER_ID_SEG_SIZE = "xdbmanager.id.seg.size";

  /**
   * From here on only key names are defined; this interface reads no value for them.
   */
  String XDBMANAGER_PARALLEL_ENABLE = "xdbmanager.parallel.enable";

  String XDBMANAGER_PARALLEL_THREADS = "xdbmanager.parallel.threads";

  String XDBMANAGER_NEWMOVING_ENABLE = "xdbmanager.newmoving.enable";

  String XDBMANAGER_STORE_INTX_ENABLE = "xdbmanager.store.intx.enable";

  String XDBMANAGER_TASK_ABORT_RETRY_ENBALE = "xdbmanager.task.abort.retry.enable";

  String XDBMANAGER_TASK_RUNNING_TIME_OUT = "xdbmanager.task.running.time.out";

  String XDBMANAGER_METALOAD_ERROR_IGNORE = "xdbmanager.metaload.error.ignore";

  String XDBMANAGER_CONFIGLOAD_ERROR_IGNORE = "xdbmanager.configload.error.ignore";

  String XDBMANAGER_CONFIGINIT_FROMDETAIL_ENABLE = "xdbmanager.configinit.fromdetail.enable";

  String XDBMANAGER_TASK_EMPTY_LOOP_TIMES = "xdbmanager.task.empty.loop.times";
}
