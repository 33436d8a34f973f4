/*
 * Downloads the launcher jars from the update URL into a per-user folder and reports progress and
 * readiness to a listener. It then writes the launch settings to an XML properties file in that
 * folder and runs the launcher jar in a child Java process, waiting for it to exit.
 * prepareForLaunch must run before launchNow, because it sets dir, which launchNow uses for both
 * the properties file and the class path. prepareForLaunch calls the listener without a null
 * check, so setAPWrapperListener must come first.
 */
package dortanix.allplatformwrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import dortanix.jwutils.JWWindowsOS;
import utils.ostools.SaveDir;

public class AllPlatformWrapper {
	/**
	 * Each file takes an equal third of the progress range in this order, and launchNow puts
	 * jwstandalonelaunch.jar on the class path.
	 */
	static final String[] FILES = {"jwstandalonelaunch.jar", "jwstandalone.jar", "sevenzip.jar"};

	/**
	 * dir stays null until prepareForLaunch sets it, and from SaveDir it always ends with a
	 * separator.
	 */
	private String appName, updateURL, installType, base64PNGSplash, reqJavaVersion, dir;
	private boolean canOverrideSplash, matchVersions, forceUpdate, skipSystemJRE;
	private Properties launchProperties;
	private APWrapperListener listener;

	public AllPlatformWrapper(String appName, String updateURL, String installType, boolean canOverrideSplash, String base64PNGSplash, boolean matchVersions, Properties launchProperties, boolean forceUpdate, String reqJavaVersion, boolean skipSystemJRE) {
		this.appName = appName;
		this.updateURL = updateURL;
		this.installType = installType;
		this.canOverrideSplash = canOverrideSplash;
		this.base64PNGSplash = base64PNGSplash;
		this.matchVersions = matchVersions;
		this.launchProperties = launchProperties;
		this.forceUpdate = forceUpdate;
		this.reqJavaVersion = reqJavaVersion;
		this.skipSystemJRE = skipSystemJRE;
	}

	public void setAPWrapperListener(APWrapperListener listener) {
		this.listener = listener;
	}

	/**
	 * Downloads the launcher files into the user's DortaNix folder, telling the listener the progress
	 */
	public void prepareForLaunch() throws Exception {
		// SaveDir creates the folder and ends the path with a separator, so file names are
		// appended directly.
		dir = SaveDir.getUserSpecificSaveDirWithSlash("DortaNix-"+appName, new JWWindowsOS());
		for (int i = 0; i < FILES.length; i++) {
			URLConnection connection = new URL(updateURL+"/"+FILES[i]).openConnection();
			System.out.println("[AllPlatformWrapper] Downloading "+connection.getURL()+" to "+dir);
			// getContentLength gives -1 when the size is unknown; it is kept as a double so done /
			// length divides in floating point.
			double length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(dir+FILES[i]);
			try {
				byte[] buf = new byte[8192];
				long done = 0;
				for (int n; (n = in.read(buf)) != -1;) {
					out.write(buf, 0, n);
					done += n;
					// This is skipped when the size is unknown. Example: half of the second file
					// (i = 1) gives (1 + 0.5) / 3 = 0.5, and the end of the last file gives (2 +
					// 1) / 3 = 1.
					if (length > 0) listener.setDownloadProgress((i + done / length) / FILES.length);
				}
			} finally {in.close(); out.close();}
		}
		// This is reached only after all three files are written; a failed download throws past
		// it.
		listener.canLaunch();
	}

	/**
	 * Hands the launch properties to the launcher in a JWLaunchProperties file and runs it
	 */
	public void launchNow() throws Exception {
		Properties props = new Properties();
		// The caller's properties are copied first, so the fixed keys below replace any of the
		// same name.
		props.putAll(launchProperties);
		props.setProperty("app_name", appName);
		props.setProperty("update_url", updateURL);
		props.setProperty("install_type", installType);
		props.setProperty("match_versions", ""+matchVersions);
		// Properties rejects null values, so appName, updateURL, installType and reqJavaVersion
		// must be non-null.
		props.setProperty("java_version", reqJavaVersion);
		props.setProperty("skip_system_jre", ""+skipSystemJRE);
		props.setProperty("force_update", ""+forceUpdate);
		// Otherwise there is no splash_png key at all.
		if (canOverrideSplash && base64PNGSplash != null) props.setProperty("splash_png", base64PNGSplash);

		// createTempFile gives each launch its own uniquely named file beside the jars; nothing
		// here deletes it.
		File file = File.createTempFile("JWLaunchProperties-", ".xml", new File(dir));
		OutputStream out = new FileOutputStream(file);
		try {props.storeToXML(out, appName);} finally {out.close();}

		// The launcher runs under the same Java as this process.
		String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
		System.out.println("[AllPlatformWrapper] Launching with "+file);
		// The properties file path is the launcher's only argument, and inheritIO sends its output
		// to this console.
		Process process = new ProcessBuilder(java, "-cp", dir+"jwstandalonelaunch.jar", "dortanix.updater.GenericUpdaterLaunch", file.getPath()).inheritIO().start();
		// waitFor blocks the calling thread until the launcher exits.
		System.out.println("[AllPlatformWrapper] Launcher exited with code "+process.waitFor());
	}
}
