/*
 * Gives Jetty a creator that makes one MsgWatchSocket per connection. Each socket adds its own
 * watcher to MsgWatchers on connect and removes it on close. The watcher sends every message
 * asynchronously as text while the session is open.
 */
package kd.bos.msgjet.websocket.jetty;

import java.util.function.Consumer;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

import kd.bos.msgjet.websocket.MsgWatchers;

/**
 * The Jetty websocket at /msgwatch/*: each connection receives the msgjet messages of this node as
 * text.
 */
public class MsgWebSocketHandler extends WebSocketHandler {

	@Override
	public void configure(WebSocketServletFactory factory) {
		factory.setCreator((request, response) -> new MsgWatchSocket());
	}

	private static class MsgWatchSocket extends WebSocketAdapter {

		/**
		 * One watcher per socket instance, so remove() drops exactly the one that add()
		 * registered.
		 */
		private final Consumer<String> watcher = message -> {
			Session session = getSession();
			// getSession() is null before connect, and the session can close before remove runs,
			// so such sessions are skipped.
			if (session != null && session.isOpen()) {
				session.getRemote().sendStringByFuture(message);
			}
		};

		@Override
		public void onWebSocketConnect(Session session) {
			super.onWebSocketConnect(session);
			MsgWatchers.add(watcher);
		}

		@Override
		public void onWebSocketClose(int statusCode, String reason) {
			MsgWatchers.remove(watcher);
			super.onWebSocketClose(statusCode, reason);
		}
	}
}
