/*
 * Holds static ZooKeeper health state and, on start, joins a leader election named
 * DubboHealthManager so that a MonitorThread runs only while this node is master. Gaining
 * mastership ends any running thread and starts a fresh one, and losing it ends the thread. Root
 * paths and the ZooKeeper client are registered through static setters.
 */
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.remoting.zookeeper.ZookeeperClient;

import java.util.HashSet;
import java.util.Set;

import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;

public class DubboHealthManager {
	private static Set<String> rootPaths=new HashSet<>();
	private static MonitorThread thread;
	private static ZookeeperClient _zkClient=null;
	public static void registRootPath(String rootPath) {
		rootPaths.add(rootPath);
	}

	public static void setZkClient(ZookeeperClient zkClient) {
		_zkClient=zkClient;
	}

	public static ZookeeperClient getZkClient(){
		return _zkClient;
	}

	protected static Set<String> getRootPaths() {
		return rootPaths;
	}

    public static void start() {
		Elector elector = ElectFactory.getElector("DubboHealthManager");
		elector.registerListener(new ElectorListener(){
			@Override
			public void notifyLostMaster() {
				if(thread!=null){
					thread.end();
				}
			}

			@Override
			public void notifyMaster() {
					if(thread!=null){
						thread.end();
					}
					thread=new MonitorThread();
					thread.start();
			}
		});
        elector.start();
	}
	public static void endStart() {

	}
}
