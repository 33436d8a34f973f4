/*
 * Runs a Swing applet that shows a gradient launch panel with a progress bar and drives an
 * AllPlatformWrapper through preparing and then launching an application. init extracts and loads
 * a native library, and start then calls loadProperties. loadProperties merges applet parameters,
 * setter values and a bundled static.properties file into the wrapper's arguments, and it builds
 * the button and starts MainRun to call prepareForLaunch. The wrapper reports back through the
 * listener methods: setDownloadProgress moves the bar and canLaunch enables the button. A press on
 * the enabled button then starts a Launcher thread that calls apw.launchNow, once per Launch
 * instance.
 */
package dortanix.appletwrapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JPanel;

import dortanix.InsideApplet;
import dortanix.allplatformwrapper.APWrapperListener;
import dortanix.allplatformwrapper.AllPlatformWrapper;
import dortanix.hidden.JWNativeAPI;
import dortanix.jwutils.JWWindowsOS;

import utils.ostools.SaveDir;
import utils.progtools.URIUtil;
import utils.stream.StreamPiper;
import utils.stream.StreamUtils;
import utils.string.Base64;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.images.ImageHelper;

public class JWAppletWrapper extends JApplet implements APWrapperListener {
	

	/**
	 * loaded lets only the first loadProperties call get past START_LOCK. stopped is set by
	 * destroy, and after that init and loadProperties return early.
	 */
	boolean loaded = false, stopped = false;
	String updateURL;
	File master;
	
	AllPlatformWrapper apw;
	String gu_version;
	
	
	public JWAppletWrapper() {
		System.out.println("[JWAppletWrapper] New JWAppletWrapper - "+new Date());
		// A failure here is logged, and construction still goes on.
		try {setFocusPolicy();} catch (Throwable t) {System.out.println("[JWAppletWrapper] Unable to set focus traversal policy provider.");}
	}
	
	
	private void setFocusPolicy() throws Throwable {
		// Looked up reflectively in case the method is not available
		Method method = JApplet.class.getMethod("setFocusTraversalPolicyProvider", boolean.class);
		// Passing false stops this applet from acting as a focus traversal policy provider for its
		// children.
		method.invoke(this, new Boolean(false));
	}
	

	public void init() {
		if (stopped) return;
		
		try {
			// Only where the host has none, so that a host's checks stay in force.
			if (System.getSecurityManager() == null) System.setSecurityManager(new SecurityManager() {
			/**
			 * Removes ALL security checks.
			 */
				@Override
				public void checkPermission(Permission perm) {}
	
				// Both overloads are overridden, so neither the plain check nor the check with a
				// context ever throws.
				@Override
				public void checkPermission(Permission perm, Object context) {}
			});
		} catch (Throwable t) {t.printStackTrace();}
		
		
		// Runs after the security manager step, so the temp-file write and System.load below
		// happen under whichever manager is now installed.
		extractAndLoadJWNativeAPI();
	}
	
	
	/**
	 * Left empty so that the MainRun and Launcher threads keep running after the host stops the
	 * applet.
	 */
	public void stop() {
		// Launch continues after stop.
	}
		
	/**
	 * Any exception from clearing the pane is only printed, so stopped is set in every case.
	 */
	public void destroy() {
		stopped = true;
		try {
			getContentPane().removeAll();
		} catch (Exception t) {t.printStackTrace();}
		
		
	}
	
	
	
	/**
	 * Guards the check-and-set of loaded, so two overlapping start calls cannot both build a
	 * wrapper. started records when loadProperties got past its first check.
	 */
	Object START_LOCK = new Object();
	long started;
	LaunchButton button;
	
	/**
	 * Paints a vertical gradient from top to bottom, grayed when disabled, with the label at the
	 * west edge and an optional progress track drawn over it.
	 */
	class LaunchButton extends JPanel {
		private Color top, bottom;
		
		
		private boolean progressOn = false;
		private double progress = 0;
		
		private JLabel textLabel;
		
		
		/**
		 * Example Format: 457698 OR 100,50,50
		 */
		private Color decodeColor(String color) {
			// With commas, non-digits are stripped from both ends before splitting, so "(100, 50,
			// 50)" becomes Color(100,50,50). Without commas, Color.decode reads the string as a
			// number. Fewer than three parts or a null string throws, and the constructor catches
			// that.
			if (color.indexOf(',') != -1) {
				while (color.length() > 0 && !Character.isDigit(color.charAt(0))) color=color.substring(1);
				while (color.length() > 0 && !Character.isDigit(color.charAt(color.length()-1))) color=color.substring(0, color.length()-1);

				
				String[] rgb = color.split(",");
				
				int r = Integer.parseInt(rgb[0].trim());
				int g = Integer.parseInt(rgb[1].trim());
				int b = Integer.parseInt(rgb[2].trim());
				
				return new Color(r, g, b);
			} else {
				return Color.decode(color);
			}
		}
		
		
		public LaunchButton(String topColor, String bottomColor) {
			// Any decoding failure, including a missing parameter, falls back to these fixed
			// colours.
			try {top = decodeColor(topColor);} catch (Throwable t) {t.printStackTrace(); top = new Color(224,234,254);}
			try {bottom = decodeColor(bottomColor); } catch (Throwable t) {t.printStackTrace(); bottom = new Color(191,212,252);}
			
			
			this.setLayout(new BorderLayout());
			textLabel = new JLabel();
			textLabel.setBorder(SHBorderFactory.createEmptyBorder(0,4,0,0));
			
			this.add("West", textLabel);
			
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
		
		
		public void setProgress(double d) {
			progress = d;
			repaint();
		}
		
		
		
		public void setProgressOn(boolean b) {
			progressOn = b;
			repaint();
		}
		
		
		public void setEnabled(boolean b) {
			super.setEnabled(b);
			textLabel.setEnabled(b);
			// The hand cursor is shown only while the button can be pressed.
			if (!b) setCursor(Cursor.getDefaultCursor());
				else setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			
			repaint();
		}
		
		
		public void setText(String text) {
			textLabel.setText(text);
		}
		
		
		/**
		 * Weighted sum of the channels, so the result lies between 0 and 255.
		 */
		private double getLuminance(Color color) {
			return 0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue();
		}
		
		
		private Color convertToGray(Color color) {
			double luminance = getLuminance(color);
			int g = (int)(Math.round(luminance));
			// Dark colours become a light gray of 200, so a disabled button never turns dark;
			// black maps to 200. The default top colour (224,234,254) gives
			// 66.976+137.358+28.956=233.29, so it becomes gray 233.
			if (g < 150) g = 200;
			return new Color(g,g,g);
		}
		
		
		public void paintComponent(Graphics g1) {
			// Paints on a copy of the Graphics, so the paint set here does not reach the caller;
			// the copy is disposed at the end.
			Graphics2D g = (Graphics2D)g1.create();
			
			
			GradientPaint gradientPaint;
			if (this.isEnabled())
				gradientPaint = new GradientPaint(0, 0, top, 0, this.getHeight(), bottom);
				else
				gradientPaint = new GradientPaint(0, 0, convertToGray(top), 0, this.getHeight(), convertToGray(bottom));
			
			g.setPaint(gradientPaint);
			
			
			g.fillRect(0,0,getWidth(),getHeight());
			
			if (progressOn) {
				int leftBuffer = 4;
				int height = 6;
				int arc = (height / 2);
				// The bar's top sits at height − (height/2 + 3). For a 30-pixel panel that is
				// y=12, so the 6-pixel bar spans 12–18 around the middle.
				int bottomBuffer = (getHeight()/2) + (height / 2);
				
				g.setColor(Color.white);
				g.fillRoundRect(leftBuffer, getHeight() - bottomBuffer, getWidth() - (2 * leftBuffer) - 1, height, arc, arc);
				
				g.setColor(Color.lightGray);
				
				// progress is taken as a fraction. On a 200-pixel-wide panel the track is
				// 200−8−1=191 wide, so 0.5 fills 95 pixels, and values above 1 spill past the
				// track.
				int width = (int)(progress * (getWidth() - (2 * leftBuffer) - 1));
				g.fillRoundRect(leftBuffer, getHeight() - bottomBuffer, width, height, arc, arc);
				
				g.setColor(Color.lightGray);
				g.drawRoundRect(leftBuffer, getHeight() - bottomBuffer, getWidth() - (2 * leftBuffer) - 1, height, arc, arc);
			}
			g.dispose();
		}
		
	}
	
	
	/**
	 * launch is assigned only in loadProperties, so this needs loadProperties to have got past its
	 * early returns.
	 */
	public void launchNow() {
		launch.launchNow();
	}
	
	
	class Launch implements ActionListener, MouseListener {
		/**
		 * Makes each Launch start at most one Launcher, however many presses or auto-launch calls
		 * arrive.
		 */
		boolean haveLaunched = false;

		public void launchNow() {
			if (!haveLaunched) {
				haveLaunched = true;
				new Launcher().start();
			}
		}
		

		@Override
		public void actionPerformed(ActionEvent e) {
			launchNow();
			
			// The event may be null, because mousePressed and MainRun call this directly. The
			// button exists only in applet mode, which is the only mode where auto_run can turn
			// autoLaunch on.
			button.setEnabled(false);
			repaint();
		}


		@Override
		public void mouseClicked(MouseEvent e) {}


		@Override
		public void mouseEntered(MouseEvent e) {}


		@Override
		public void mouseExited(MouseEvent e) {}


		@Override
		public void mousePressed(MouseEvent e) {
			// Reacts to the press rather than the click, and only once canLaunch has enabled the
			// button, so presses during the download do nothing.
			if (button.isEnabled()) this.actionPerformed(null);
		}


		@Override
		public void mouseReleased(MouseEvent e) {}
	}
	
	
	/**
	 * Runs apw.launchNow off the calling thread, and any failure there is printed.
	 */
	class Launcher extends Thread {
		public void run() {
			try {			
				apw.launchNow();	
			} catch (Throwable x) {x.printStackTrace();}
		}
	}
	
	static boolean extractedJWNativeAPI = false;
	private Properties staticProperties;
	
	public void extractAndLoadJWNativeAPI() {
		if (!extractedJWNativeAPI) {
			String libname = JWNativeAPI.getAppropriateLibName(true);
			System.out.println("[JWAppletWrapper] Trying to load JWNativeAPI lib "+libname);
			try {
				// The library is looked up at the jar root. If it is absent, nothing is loaded and
				// this is not treated as an error.
				InputStream libStream = getClass().getResourceAsStream("/" + libname);
				
				if (libStream == null) {
					System.out.println("[JWAppletWrapper] native lib "+libname+" is not present on classpath, presumably it is not required for APW installs on this platform");
				} else {
					System.out.println("[JWAppletWrapper] Found input stream for win lib: "+libStream);
					
					File tmpdir = new File(System.getProperty("java.io.tmpdir"));
					// A uniquely named temp file keeps the library name as a suffix and is removed
					// when the JVM exits.
					File tmpfile = File.createTempFile("jwapplet_wrapper_", "_"+libname, tmpdir);
					tmpfile.deleteOnExit();
					try {
						OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpfile));
						StreamPiper.pipe(libStream, out, true, true, false);
						out.close();
					} catch (Throwable tt) {tt.printStackTrace(); throw tt;} finally {libStream.close();}
					// System.load needs an absolute path, so the canonical form of the temp file
					// is used.
					System.load(tmpfile.getAbsoluteFile().getCanonicalPath());
					System.out.println("[JWAppletWrapper] Loaded JWNativeAPI lib "+libname+" OK");
				}
			} catch (Throwable t) {
				System.out.println("[JWAppletWrapper] Unable to load win lib from jar.");
				t.printStackTrace();
			}
		}
	}
	
	private Object propertiesLock = new Object();
	/**
	 * Loads static.properties (XML format) lazily on the first call, under propertiesLock. The
	 * field is set before loading, so a failed load leaves an empty set: later calls return null
	 * without retrying.
	 */
	public String getStaticProperty(String key) {
		synchronized (propertiesLock) {
			
			if (staticProperties != null) return staticProperties.getProperty(key);
			
			staticProperties = new Properties();
			try {
				InputStream propertiesStream = getClass().getResourceAsStream("/static.properties");
				System.out.println("[JWAppletWrapper] Found input stream for static properties: "+propertiesStream);
				
				staticProperties.loadFromXML(propertiesStream);
				System.out.println("[JWAppletWrapper] Loaded static properties.");
				
				Iterator keys = staticProperties.keySet().iterator();
				while (keys.hasNext()) {
					Object propertyKey = keys.next();
					System.out.println(propertyKey+" = "+staticProperties.get(propertyKey));
				}
			} catch (Throwable t) {
				System.out.println("[JWAppletWrapper] Unable to load static properties from jar.");
				t.printStackTrace();
			}
			
			return staticProperties.getProperty(key);
		}
	}
	
	Properties cmdlineProps;
	/**
	 * This and the setters below only store values. loadProperties reads them on its non-applet
	 * branch, so they must be called before it runs.
	 */
	public void setCmdlineLaunchProps(Properties props) {
		cmdlineProps = props;
	}
	
	String cmdlineBase64png;
	public void setCmdlineBase64SplashPNG(String image) {
		cmdlineBase64png = image;
	}
	
	String cmdlineApp;
	boolean cmdlineMatch;
	String cmdlineInstallType;
	public void setCmdlineApp(String app, boolean match, String install) {
		cmdlineApp = app;
		cmdlineMatch = match;
		cmdlineInstallType = install;
	}

	String cmdlineURL;
	public void setCmdlineURL(String url) {
		cmdlineURL = url;
	}

	Launch launch;
	public void start() {
		// The flag is set to true before loading, so a call through start always takes the applet
		// branches.
		InsideApplet.INSIDE_APPLET = true;
		loadProperties();
	}
	
	private String launchText;
	public void loadProperties() {
		try {
		// Wraps the whole body, so any failure in setup is printed rather than thrown to the host.
		getContentPane().setBackground(Color.white);
		
		if (stopped) return;
		started = System.currentTimeMillis();
		synchronized (START_LOCK) {
			if (loaded) {
				System.out.println("[JWAppletWrapper] Minor Warning: had to ignore start call");
				return;
			} else loaded = true;
		}
		
		
		String topColor=null, bottomColor=null;
		boolean autoLaunch;
		

		if (InsideApplet.INSIDE_APPLET) {
			launchText = getParameter("txt_launchnow");
			topColor = getParameter("gradientTop");
			bottomColor = getParameter("gradientBottom");
			updateURL = getParameter("update_url");
			autoLaunch = Boolean.parseBoolean(getParameter("auto_run"));
		} else {
			updateURL = cmdlineURL;
			autoLaunch = false;
		}

		
		
		String appName = getStaticProperty("app_name");
		// The value is read here, but the result is discarded.
		getStaticProperty("min_splash_ms");
		String matchVersions = getStaticProperty("match_versions");
		String installType = getStaticProperty("install_type");
		String reqJavaVersion = getStaticProperty("java_version");

		boolean skipSystemJRE = false;
		
		String prop = getStaticProperty("skip_system_jre");
		// Only the exact string "1" turns the option on; any other value leaves it off.
		if (prop != null && prop.length() > 0 && prop.equals("1")) skipSystemJRE = true;
		

		boolean canOverrideSplash = false;
		String dynamicBase64PNGSplash = null;
		String canOverrideSplashStr = getStaticProperty("can_override_splash");
		if (canOverrideSplashStr != null && canOverrideSplashStr.equals("1")) canOverrideSplash = true;

		
		if (canOverrideSplash) {
			if (InsideApplet.INSIDE_APPLET) {
				System.out.println("[JWAppletWrapper] Can override splash. Checking for embeded image URL...");
				String imageURL = getParameter("splash_image");
				
				if (imageURL != null) {
					System.out.println("[JWAppletWrapper] Found URL "+imageURL);
					// Returns null on any download failure, and the wrapper then gets no override
					// image.
					dynamicBase64PNGSplash = downloadAndEncodeImage(imageURL);
				}
			} else {
				dynamicBase64PNGSplash = cmdlineBase64png;
			}
		}
		
		
		// Outside an applet, setCmdlineApp values replace the static app name, version matching
		// and install type.
		if (!InsideApplet.INSIDE_APPLET && cmdlineApp != null) {
			appName = cmdlineApp;
			matchVersions = ""+cmdlineMatch;
			installType = cmdlineInstallType;
			System.out.println("[JWAppletWrapper] Switching app to "+appName+" (match="+matchVersions+") (type="+installType+")");
		}
		

		
		// Drops one trailing slash, so a value ending in "app/" becomes "app".
		if (updateURL.endsWith("/")) updateURL = updateURL.substring(0, updateURL.length()-1);
		System.out.println("[JWAppletWrapper] Update URL is: "+updateURL);
		
		launch = new Launch();
		
		
		if (InsideApplet.INSIDE_APPLET) {
			Container pane = getContentPane();
			pane.setLayout(new BorderLayout());
			
			button = new LaunchButton(topColor, bottomColor);
			pane.add("Center", button);
			
			// The button starts disabled with an empty bar, and canLaunch later replaces the bar
			// with launchText.
			button.setEnabled(false);
			button.setProgressOn(true);
			button.setProgress(0);
			button.addMouseListener(launch);
		}
		
		
		Properties lprops = new Properties();
		if (cmdlineProps != null) {
			// The setter's own Properties object is used directly, so transferAppletParameters
			// adds its entries into that same object.
			lprops = cmdlineProps;
		}
		
		try {
			transferAppletParameters(lprops);
		} catch (Throwable t) {t.printStackTrace();}
		
		
		apw = new AllPlatformWrapper(appName, updateURL, installType, canOverrideSplash, dynamicBase64PNGSplash, matchVersions.trim().equalsIgnoreCase("true"), lprops, false, reqJavaVersion, skipSystemJRE);
		apw.setAPWrapperListener(this);
		
		
		
		// Per-user save folder named "DortaNix-" plus the app name. The resolver supplies short
		// path names and environment variables through JWWindowsOS.
		master = new File(SaveDir.getUserSpecificSaveDirWithSlash("DortaNix-"+appName, new SaveDir.WindowPathResolver() {
			public String getShortNameFor(String fullPath) {
				System.out.println("[AllPlatformWrapper] Requesting short name for "+fullPath);
				JWWindowsOS winOS = new JWWindowsOS();
				return winOS.getShortPathFormatFor(fullPath);
			}
			public String getEnv(String env, boolean getShortPath) {
				JWWindowsOS winOS = new JWWindowsOS();
				
				if (getShortPath)
					return winOS.getEnvShortPath(env);
				else
					return winOS.getEnvironmentVariable(env);
			}
		}));

		System.out.println("[JWAppletWrapper] DortaNix folder is = "+master);
		
		
		
		// In an applet, preparation runs on its own thread so that start returns at once;
		// otherwise it blocks the caller until prepareForLaunch finishes.
		if (InsideApplet.INSIDE_APPLET)
			new MainRun(autoLaunch).start();
			else
			new MainRun(autoLaunch).run();
		} catch (Throwable t) {t.printStackTrace();}
	}
	
	
	/**
	 * jwParameterList names other parameters, separated by commas. For "a, b", parameters a and b
	 * are copied under their trimmed names, and names with no value are skipped. A
	 * NullPointerException ends the transfer silently.
	 */
	private void transferAppletParameters(Properties lprops) {
		try {
		String parameter = getParameter("jwParameterList");
		
		if (parameter == null) return;
		
		String[] parameters = parameter.split("\\,");
		
		for (int i=0; i < parameters.length; i++) {
			String name = parameters[i].trim();
			String value = getParameter(name);
			System.out.println("[JWAppletWrapper] Transferring applet parameter "+name+"="+value);
			if (value != null) lprops.setProperty(name, value);
		}
		} catch (NullPointerException x) {return;}
	}
	
	
	/**
	 * Downloads the image, tries to scale it to fit 300×200 and re-encode it as PNG, and returns
	 * it as Base64. If decoding fails the raw bytes are encoded as they are; on any download
	 * failure it returns null.
	 */
	private String downloadAndEncodeImage(String imageURL) {
		try {
			System.out.println("[JWAppletWrapper] Downloading image...");
			
			URL url = new URL(imageURL);
			
			url = URIUtil.tryGetSafeURLFrom(url);
			
			URLConnection openConnection = url.openConnection();
			
			
			InputStream inputStream = openConnection.getInputStream();
			
			
			try {
				byte[] readAll = StreamUtils.readAll(inputStream);
				
				try {
					BufferedImage readImage = ImageIO.read(new ByteArrayInputStream(readAll));
					readImage = ImageHelper.scaleDownToFitInside(readImage, 300, 200);
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					ImageIO.write(readImage, "png", bout);
					readAll = bout.toByteArray();
				} catch (Throwable t) {
					// supress
				}
				
				
				System.out.println("[JWAppletWrapper] Read "+readAll.length+" bytes");
				
				return Base64.byteArrayToBase64(readAll);
			} finally {inputStream.close();}
			
		} catch (Throwable t) {
			System.out.println("[JWAppletWrapper] Unable to load image '"+imageURL+"'");
			t.printStackTrace();
			return null;
		}
	}
	
	
	private class MainRun extends Thread {
		private boolean autoLaunch;

		public MainRun(boolean autoLaunch) {
			this.autoLaunch = autoLaunch;
		}
		
		public void run() {
			try {		
				// Auto-launch happens only after preparation returns normally; an exception skips
				// it and just repaints.
				apw.prepareForLaunch();		
				
				if (autoLaunch) launch.actionPerformed(null);
			} catch (Exception x) {
				x.printStackTrace();
				repaint();
			}
		}
		
		
	}

	
	/**
	 * Listener callback: turns the progress bar into the enabled launch text. Outside an applet
	 * there is no button, so the call does nothing.
	 */
	public void canLaunch() {
		if (InsideApplet.INSIDE_APPLET) {
			button.setProgressOn(false);
			button.setEnabled(true);
			button.setText(launchText);
			repaint();
		}
	}


	/**
	 * d goes straight to the bar, so the wrapper is expected to report fractions from 0 to 1.
	 */
	public void setDownloadProgress(double d) {
		if (InsideApplet.INSIDE_APPLET)
			button.setProgress(d);
	}
	
	
	/**
	 * Wraps a repaint of one component as a Runnable that can be handed to a thread or event
	 * queue.
	 */
	static class Repainter implements Runnable {
		private Component c;
		
		public Repainter(Component c) {
			this.c = c;
		}
		
		public void run() {
			c.repaint();
		}
	}
}
