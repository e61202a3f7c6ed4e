/*
 * Declares the key-based storage operations the event bus relies on: whole values, long counters,
 * named fields under one key, and ordered lists, each addressed by a string key. Some writes take
 * an extra int ttls argument, and implementations decide how keys and values become stored data.
 */
package kd.bos.xdb.eventbus;

import java.util.List;
import java.util.Map;

public interface Store{
	<T> T get(String key);
	<T> void set(String key,T data);
	<T> void set(String key,T data,int ttls);
	
	void setInc(String key,long data);
	long inc(String key,long delta);
    long inc(String key,long delta,int ttls);
	long getInc(String key);
	void remove(String key);
	public <T> void mapSet(String key,String fldName,T val);
	public <T> void mapMSet(String key,Map<String,T> data);
	public <T> T mapGet(String key,String fldName);
	public <T> Map<String,T> mapMGet(String key,String... fields);
    long mapInc(String key,String fldName,long delta);
	long mapGetInc(String key,String fldName);
	<T> Map<String,T> mapGetAll(String key);
	Map<String,Long> mapGetAllInc(String key);
	int mapSize(String key);
	void mapRemove(String key,String fldName);
	
	<T> void listAddLast(String key,T data);
	<T> void listAddFirst(String key,T data);
	<T> List<T> listGetAll(String key);
	<T> List<T> listGetRange(String key,int start,int size);
	int listSize(String key);
	<T> void listRemove(String key,T data);
	<T> boolean listContains(String key,T data);
	<T> T listGetFirst(String key);
}
