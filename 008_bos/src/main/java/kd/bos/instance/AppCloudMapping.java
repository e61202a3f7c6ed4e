/*
 * Exposes, for each string key, a HashMultimap of string pairs that maps applications to clouds.
 */
package kd.bos.instance;

import com.google.common.collect.HashMultimap;

import java.util.Map;

/**
 * class AppCloudMapping.<p>
 *     应用-云 映射处理 <br>
 *
 */
public interface AppCloudMapping {

    Map<String, HashMultimap<String,String>> getAppidsInClouds();
}
