/*
 * Answers SaveDir's Windows path questions from the process environment, asking cmd.exe for short
 * paths and keeping the long path when that fails.
 */
package dortanix.jwutils;

import utils.ostools.SaveDir;
import utils.stream.StreamUtils;

public class JWWindowsOS implements SaveDir.WindowPathResolver {
	public String getEnvironmentVariable(String name) {
		return System.getenv(name);
	}

	/**
	 * The 8.3 short form of a path, as cmd.exe gives it; the path itself if that fails
	 */
	public String getShortPathFormatFor(String path) {
		try {
			// The %~sI modifier of the for loop prints the quoted path in short form.
			Process process = new ProcessBuilder("cmd", "/c", "for %I in (\""+path+"\") do @echo %~sI").start();
			String shortPath = new String(StreamUtils.readAll(process.getInputStream())).trim();
			// A nonzero exit or empty output falls through to return the original path.
			if (process.waitFor() == 0 && shortPath.length() > 0) return shortPath;
		} catch (Exception e) {
			System.out.println("[JWWindowsOS] No short path for "+path+": "+e);
		}
		return path;
	}

	public String getEnvShortPath(String name) {
		String value = getEnvironmentVariable(name);
		return value == null ? null : getShortPathFormatFor(value);
	}

	public String getShortNameFor(String fullPath) {
		return getShortPathFormatFor(fullPath);
	}

	public String getEnv(String env, boolean getShortPath) {
		return getShortPath ? getEnvShortPath(env) : getEnvironmentVariable(env);
	}
}
