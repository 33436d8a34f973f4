package dortanix.hidden;

public class JWNativeAPI {
	/**
	 * This platform's native library: jwnativeapi_linux_amd64, as a file name (libjwnativeapi_linux_amd64.so) when fileName is set
	 */
	public static String getAppropriateLibName(boolean fileName) {
		String os = System.getProperty("os.name").split(" ")[0].toLowerCase();
		String name = "jwnativeapi_"+os+"_"+System.getProperty("os.arch");
		return fileName ? System.mapLibraryName(name) : name;
	}
}
