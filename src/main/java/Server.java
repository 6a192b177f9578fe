import java.net.URL;

import javax.swing.JApplet;

/**
 * Where the game server is. In a browser it is the server the applet came from; run as a program
 * it is the setting pairs.server (by default the stand-in on this machine).
 */
public class Server {
	static String getName(JApplet applet) {
		try {
			return new URL(applet.getCodeBase(), "/").toString();
		} catch (Exception e) {
			// no applet stub: run as a program
			String name = System.getProperty("pairs.server", "http://localhost:8080/");
			return name.endsWith("/") ? name : name + "/";
		}
	}
}
