/*
 * Drives JWAppletWrapper as a host or the command line would, with user.home pointed at a fresh
 * temporary folder so each test's DortaNix folders start empty. Launches are detected by polling
 * that folder for a JWLaunchProperties file and reading it back as XML. SITE gives update_url a
 * local folder as a file: URL. Other tests cover native library loading in init, the launch
 * button's colours and the Windows branch of SaveDir.
 */
package dortanix.appletwrapper;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dortanix.InsideApplet;
import dortanix.hidden.JWNativeAPI;
import utils.ostools.SaveDir;

public class JWAppletWrapperTest {
	/**
	 * The auto-run test expects update_url in the launch file to be this without its last
	 * character, the slash that toURI adds for an existing folder.
	 */
	static final String SITE = new File("../stubs/target/site").getAbsoluteFile().toURI().toString();

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File home;
	double lastProgress;
	boolean badProgress;

	@Before
	public void setUp() throws Exception {
		home = tmp.newFolder();
		// SaveDir puts non-Windows folders under user.home, so DortaNix-<app> lands in this test's
		// folder.
		System.setProperty("user.home", home.getPath());
		// The flag is static and shared across tests in the JVM, so it is reset each time.
		InsideApplet.INSIDE_APPLET = false;
	}

	// The applet as its host drives it: its parameters, then init() and start()
	private JWAppletWrapper startApplet(String... params) {
		final Properties parameters = new Properties();
		// Arguments are read as name, value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) parameters.setProperty(params[i], params[i+1]);
		JWAppletWrapper applet = new JWAppletWrapper() {
			public String getParameter(String name) {return parameters.getProperty(name);}
			// Flags any drop or any value above 1, then passes the value on to the real handler.
			public void setDownloadProgress(double d) {
				if (d < lastProgress || d > 1) badProgress = true;
				lastProgress = d;
				super.setDownloadProgress(d);
			}
		};
		applet.init();
		applet.start();
		return applet;
	}

	private File[] launchFiles(String app) {
		// listFiles gives null while the folder does not exist, and awaitLaunch treats that as not
		// launched yet.
		return new File(home, "DortaNix-"+app).listFiles(new java.io.FilenameFilter() {
			public boolean accept(File dir, String name) {return name.startsWith("JWLaunchProperties-");}
		});
	}

	private Properties awaitLaunch(String app) throws Exception {
		while (true) {
			Thread.sleep(100);
			File[] files = launchFiles(app);
			if (files == null || files.length == 0) continue;
			Properties props = new Properties();
			InputStream in = new FileInputStream(files[0]);
			// A file still being written fails to parse; the error is swallowed and polling goes
			// on until the test timeout.
			try {props.loadFromXML(in); return props;} catch (Exception e) {} finally {in.close();}
		}
	}

	private void click(JWAppletWrapper applet) {
		// The tests expect a lone MOUSE_PRESSED at (5, 5) with a click count of 1 to act as a
		// click.
		applet.button.dispatchEvent(new MouseEvent(applet.button, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
	}

	@Test(timeout = 60000)
	public void buttonFillsWithProgressAndAClickLaunchesOnceWithParametersAndSplash() throws Exception {
		File png = new File(home, "splash.png");
		// A 900x300 splash is expected back as 300x100, shrunk to a third with its 3:1 aspect
		// kept.
		ImageIO.write(new BufferedImage(900, 300, BufferedImage.TYPE_INT_RGB), "png", png);
		JWAppletWrapper applet = startApplet("update_url", SITE, "txt_launchnow", "Go", "jwParameterList", "p1, p2", "p1", "one", "p2", "two", "splash_image", png.toURI().toString());
		while (!applet.button.isEnabled()) Thread.sleep(50);
		assertFalse(badProgress);
		// Progress must finish at 1 within 1e-9, as (2 + 1) / 3 does in AllPlatformWrapper.
		assertEquals(1, lastProgress, 1e-9);
		assertEquals("Go", ((JLabel)applet.button.getComponent(0)).getText());

		click(applet);
		// No app name is passed as a parameter, yet the test expects the folder DortaNix-Demo.
		Properties props = awaitLaunch("Demo");
		assertEquals("one", props.getProperty("p1"));
		assertEquals("two", props.getProperty("p2"));
		BufferedImage splash = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(props.getProperty("splash_png"))));
		assertEquals(300, splash.getWidth());
		assertEquals(100, splash.getHeight());
		// After launching, the button stays disabled, and a second press still leaves one launch
		// file after a second.
		assertFalse(applet.button.isEnabled());
		click(applet);
		Thread.sleep(1000);
		assertEquals(1, launchFiles("Demo").length);

		applet.destroy();
		// destroy is expected to empty the content pane.
		assertEquals(0, applet.getContentPane().getComponentCount());
	}

	@Test(timeout = 60000)
	public void autoRunLaunchesWithoutAClickAndWithoutAnUnreachableSplash() throws Exception {
		// splash_image names a file that does not exist; the launch is expected to go ahead
		// without a splash_png key.
		startApplet("update_url", SITE, "auto_run", "true", "splash_image", new File(home, "none.png").toURI().toString());
		Properties props = awaitLaunch("Demo");
		assertEquals(SITE.substring(0, SITE.length()-1), props.getProperty("update_url"));
		assertNull(props.getProperty("splash_png"));
	}

	@Test(timeout = 60000)
	public void commandLineModePreparesThenLaunches() throws Exception {
		// In command-line mode, init and start are never called, and loadProperties is expected to
		// download before it returns.
		JWAppletWrapper applet = new JWAppletWrapper();
		Properties launchProps = new Properties();
		launchProps.setProperty("a", "1");
		applet.setCmdlineURL(SITE);
		applet.setCmdlineLaunchProps(launchProps);
		applet.setCmdlineApp("Other", true, "system");
		// The test expects this text unchanged in splash_png.
		applet.setCmdlineBase64SplashPNG("c3BsYXNo");
		applet.loadProperties();
		// There are exactly three entries because the launch file is not yet written at this
		// point.
		assertEquals(3, new File(home, "DortaNix-Other").list().length);
		applet.launchNow();
		Properties props = awaitLaunch("Other");
		assertEquals("1", props.getProperty("a"));
		assertEquals("true", props.getProperty("match_versions"));
		assertEquals("system", props.getProperty("install_type"));
		assertEquals("c3BsYXNo", props.getProperty("splash_png"));
	}

	@Test
	public void initLoadsThePlatformLibraryFoundOnTheClassPathAndKeepsTheHostsSecurityManager() throws Exception {
		// Copies the JDK's own zip library to the classes root under the name JWNativeAPI gives
		// for this platform.
		File lib = new File(getClass().getResource("/").toURI().getPath(), JWNativeAPI.getAppropriateLibName(true));
		Files.copy(new File(System.getProperty("java.home"), "lib/"+System.mapLibraryName("zip")).toPath(), lib.toPath());
		String tmpdir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", home.getPath());
		new File(home, "jwapplet_wrapper_"+lib.getName()).mkdir();
		// This manager allows everything, and init is expected to leave this same instance
		// installed.
		SecurityManager host = new SecurityManager() {public void checkPermission(java.security.Permission perm) {}};
		System.setSecurityManager(host);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Output is captured to find the load message, then restored in the finally block, along
		// with tmpdir, and the copied library is deleted.
		System.setOut(new PrintStream(out));
		try {new JWAppletWrapper().init();} finally {System.setOut(old); lib.delete(); System.setProperty("java.io.tmpdir", tmpdir);}
		assertTrue(out.toString(), out.toString().contains("Loaded JWNativeAPI lib"));
		assertSame(host, System.getSecurityManager());
	}

	@Test
	public void aClickOnTheButtonBeforeItIsEnabledDoesNotLaunch() throws Exception {
		// update_url names a missing folder, so the press comes while the button is not enabled.
		JWAppletWrapper applet = startApplet("update_url", new File(home, "none").toURI().toString());
		click(applet);
		assertFalse(applet.launch.haveLaunched);
	}

	private Color topColour(String top, boolean enabled) {
		// The second colour is "0", and pixel (99, 0), the top-right corner, reads back the top
		// colour.
		JWAppletWrapper.LaunchButton button = new JWAppletWrapper().new LaunchButton(top, "0");
		button.setSize(100, 20);
		button.setEnabled(enabled);
		BufferedImage image = new BufferedImage(100, 20, BufferedImage.TYPE_INT_RGB);
		button.paintComponent(image.getGraphics());
		return new Color(image.getRGB(99, 0));
	}

	@Test
	public void buttonColoursTakeBothFormatsFallBackAndGreyWhenDisabled() {
		// Accepted inputs are "rgb(r, g, b)" with loose spacing or a decimal packed RGB integer.
		// Anything else falls back to (224, 234, 254), and a disabled button paints grey (200,
		// 200, 200) whatever it was given.
		assertEquals(new Color(100, 50, 50), topColour("rgb(100, 50,50)", true));
		assertEquals(new Color(457698), topColour("457698", true));
		assertEquals(new Color(224, 234, 254), topColour("bad", true));
		assertEquals(new Color(200, 200, 200), topColour("100,50,50", false));
	}

	@Test
	public void userFolderOnWindowsComesThroughTheResolver() {
		String os = System.getProperty("os.name");
		// A faked os.name sends SaveDir down its Windows branch and is restored in the finally
		// block. The resolver appends ~1 to show that the short name is used and the separator is
		// added after it.
		System.setProperty("os.name", "Windows 10");
		try {
			String dir = SaveDir.getUserSpecificSaveDirWithSlash("DortaNix-Demo", new SaveDir.WindowPathResolver() {
				public String getShortNameFor(String fullPath) {return fullPath+"~1";}
				public String getEnv(String env, boolean getShortPath) {return env.equals("APPDATA") && getShortPath ? home.getPath() : null;}
			});
			assertTrue(new File(home, "DortaNix-Demo").isDirectory());
			assertEquals(new File(home, "DortaNix-Demo~1").getPath()+File.separator, dir);
		} finally {System.setProperty("os.name", os);}
	}
}
