package utils.progtools;

import java.net.URL;

public class URIUtil {
	/**
	 * The URL with its spaces encoded; the URL itself if that fails
	 */
	public static URL tryGetSafeURLFrom(URL url) {
		try {
			return new URL(url.toString().replace(" ", "%20"));
		} catch (Exception e) {
			return url;
		}
	}
}
