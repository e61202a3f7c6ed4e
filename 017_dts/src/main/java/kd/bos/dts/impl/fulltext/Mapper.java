package kd.bos.dts.impl.fulltext;

import kd.bos.dts.es.Mapping;

/**
 * 映射转换接口
 * 
 *
 */
public interface Mapper extends Mapping {
}
