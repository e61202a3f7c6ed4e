/*
 * Tracks the exporter exported last for each protocol, service key and port. When an older
 * exporter of that key is removed, it exports the newest one's invoker again through the dubbo
 * protocol, so the key keeps answering.
 */
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Exporter;
import com.alibaba.dubbo.rpc.listener.ExporterListenerAdapter;
import com.alibaba.dubbo.rpc.protocol.dubbo.DubboProtocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps re-exported providers callable. DubboBeanManager.reExport unexports each service and
 * exports a copy under the same key; Dubbo drops the old exporter later
 * (dubbo.service.shutdown.wait, 10 s) and that removal takes the key from the dubbo protocol,
 * where the copy's exporter stands by then. So the exporter exported last under a key is put
 * back when an older one of that key is dropped.
 */
@Activate
public class ReExportListener extends ExporterListenerAdapter {

	/**
	 * Static so that every listener instance sees the same newest exporter for each key.
	 */
	private static final Map<String, Exporter<?>> latest = new ConcurrentHashMap<>();

	@Override
	public void exported(Exporter<?> exporter) {
		latest.put(key(exporter), exporter);
	}

	@Override
	public void unexported(Exporter<?> exporter) {
		String key = key(exporter);
		Exporter<?> last = latest.get(key);
		// Compares by identity, so only the newest exporter itself clears its entry; remove(key,
		// exporter) leaves alone a newer exporter put there in the meantime.
		if (last == exporter) {
			latest.remove(key, exporter);
		} else if (last != null && DubboProtocol.NAME.equals(exporter.getInvoker().getUrl().getProtocol())) {
			DubboProtocol.getDubboProtocol().export(last.getInvoker());
		}
	}

	private static String key(Exporter<?> exporter) {
		URL url = exporter.getInvoker().getUrl();
		// The port is part of the key, so one service exported on two dubbo ports keeps two
		// separate entries.
		return url.getProtocol() + "://" + url.getServiceKey() + ":" + url.getPort();
	}
}
