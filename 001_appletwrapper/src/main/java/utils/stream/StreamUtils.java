/*
 * Reads a stream to its end into a byte array and leaves the stream open for the caller to close.
 */
package utils.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		StreamPiper.pipe(in, bout, false, false, false);
		return bout.toByteArray();
	}
}
