/*
 * Times each stage of a database round trip, which is opening a connection through KDDriverUtil,
 * preparing and running "select 1", then closing, and keeps the stage timings as one string. The
 * Properties object is a field shared by both setters: setPassword stores the password in it, and
 * doTest adds the user just before connecting. setPassword therefore has to run before doTest for
 * the password to be sent. getName builds the label from the url text that follows ":jdbc:".
 */
package kd.bos.monitor.testspeed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.ksql.shell.KDDriverUtil;

public class KDConnectionSpeedTest implements SpeedTest {
	private String url;
	private String user;
	private String lastDetailTestInfo = "";
	Properties p = new Properties();
	
	public KDConnectionSpeedTest(String url, String user) {
		this.url = url;
		this.user = user;
	}

	@Override
	public void doTest() {
		try {
			p.setProperty("user", user);
			List<DetailSpeedItem> ls = new ArrayList<DetailSpeedItem>(2);
			long start = System.currentTimeMillis();
			try(Connection con = KDDriverUtil.connect(url, p)){
				ls.add(new DetailSpeedItem("getConnection", System.currentTimeMillis() - start));
				start = System.currentTimeMillis();
				try(PreparedStatement st = con.prepareStatement("select 1")){
					ls.add(new DetailSpeedItem("prepareStatement", System.currentTimeMillis() - start));
					start = System.currentTimeMillis();
					try(ResultSet rs = st.executeQuery()){
						if (rs.next()) {
							rs.getString(1);
						}
						ls.add(new DetailSpeedItem("executeQuery", System.currentTimeMillis() - start));
						// Restarting the clock here means "closeCon" measures the closes that
						// try-with-resources runs for the ResultSet, the statement and the
						// connection.
						start = System.currentTimeMillis();				
					}
				}
			}
			ls.add(new DetailSpeedItem("closeCon", System.currentTimeMillis() - start));			
			lastDetailTestInfo = ls.toString();
		}catch (Exception e) {
			// The exception is not rethrown and the partial timings are dropped, so
			// SpeedTest.getTestResult still records the elapsed time with "hasException" as the
			// detail.
			lastDetailTestInfo = "hasException";
		}
	}

	@Override
	public String getName() {
		// indexOf finds ":jdbc:" and adding its length 6 skips past it, then the text after any
		// "?" is cut off; for "x:jdbc:oracle:thin:@h:1521/s?a=b" this gives
		// "oracle:thin:@h:1521/s", and only oracle names get "$" plus the user appended.
		String name = url.substring(url.indexOf(":jdbc:") + 6);
		if (name.startsWith("oracle")) {
			return name.split("\\?")[0] + "$" + user;
		}
		return name.split("\\?")[0];
	}

	@Override
	public String getDes() {
		return "test connection";
	}

	@Override
	public String getLastDetailTestInfo() {
		return lastDetailTestInfo;
	}
	
	public void setPassword(String password) {
		p.setProperty("password", password);
	}

}
