package utils.ostools;

import java.io.File;

public class SaveDir {
	public interface WindowPathResolver {
		public String getShortNameFor(String fullPath);
		public String getEnv(String env, boolean getShortPath);
	}

	/**
	 * The user's own folder name, made if missing: under %APPDATA% on Windows (in short form), else under user.home
	 */
	public static String getUserSpecificSaveDirWithSlash(String name, WindowPathResolver resolver) {
		boolean windows = System.getProperty("os.name").startsWith("Windows");
		File dir = new File(windows ? resolver.getEnv("APPDATA", true) : System.getProperty("user.home"), name);
		dir.mkdirs();
		String path = windows ? resolver.getShortNameFor(dir.getAbsolutePath()) : dir.getAbsolutePath();
		return path.endsWith(File.separator) ? path : path+File.separator;
	}
}
