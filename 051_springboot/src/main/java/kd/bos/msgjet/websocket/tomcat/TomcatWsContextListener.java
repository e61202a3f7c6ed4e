/*
 * On context start, takes the JSR 356 ServerContainer from its servlet context attribute and
 * registers MsgWatchEndpoint at /msgwatch/{path}. Each endpoint instance adds a watcher to
 * MsgWatchers on open and removes it on close. A DeploymentException is rethrown unchecked from
 * contextInitialized.
 */
package kd.bos.msgjet.websocket.tomcat;

import java.util.function.Consumer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

import kd.bos.msgjet.websocket.MsgWatchers;

/**
 * Adds the websocket at /msgwatch/{path} to a Tomcat context: each connection receives the msgjet
 * messages of this node as text.
 */
public class TomcatWsContextListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		ServerContainer container = (ServerContainer) sce.getServletContext()
				.getAttribute(ServerContainer.class.getName());
		try {
			// The {path} segment is matched but never read, so every path under /msgwatch gets the
			// same messages.
			container.addEndpoint(ServerEndpointConfig.Builder.create(MsgWatchEndpoint.class, "/msgwatch/{path}").build());
		} catch (DeploymentException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}

	/**
	 * Public and static with a default constructor so the container can create one instance per
	 * connection.
	 */
	public static class MsgWatchEndpoint extends Endpoint {

		private Consumer<String> watcher;

		@Override
		public void onOpen(Session session, EndpointConfig config) {
			// Captures this connection's session and stops sending once that session is closed.
			watcher = message -> {
				if (session.isOpen()) {
					session.getAsyncRemote().sendText(message);
				}
			};
			MsgWatchers.add(watcher);
		}

		@Override
		public void onClose(Session session, CloseReason closeReason) {
			// Removes the same watcher instance that onOpen added.
			MsgWatchers.remove(watcher);
		}
	}
}
