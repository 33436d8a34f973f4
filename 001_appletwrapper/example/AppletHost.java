// Plays the applet container's part for JWAppletWrapper: its parameters through an AppletStub, a frame,
// init() and start(), and stop() and destroy() on closing. With -cmdline <update_url> [name=value ...]
// it plays the caller of command-line mode instead.
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFrame;

import dortanix.appletwrapper.JWAppletWrapper;

public class AppletHost {
	public static void main(String[] args) throws Exception {
		final JWAppletWrapper applet = new JWAppletWrapper();
		final Properties params = new Properties();
		boolean cmdline = args.length > 0 && args[0].equals("-cmdline");
		for (int i = cmdline ? 2 : 0; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			params.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		if (cmdline) {
			applet.setCmdlineURL(args[1]);
			applet.setCmdlineLaunchProps(params);
			applet.loadProperties();
			applet.launchNow();
			return;
		}
		applet.setStub(new AppletStub() {
			public boolean isActive() {return true;}
			public URL getDocumentBase() {return null;}
			public URL getCodeBase() {return null;}
			public String getParameter(String name) {return params.getProperty(name);}
			public AppletContext getAppletContext() {return null;}
			public void appletResize(int width, int height) {}
		});
		final JFrame frame = new JFrame("AppletHost");
		frame.add(applet);
		frame.setSize(300, 60);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				frame.dispose();
			}
		});
		applet.init();
		frame.setVisible(true);
		applet.start();
	}
}
