/*
 * Copies one stream into another in 8 KB chunks until end of stream and then flushes, on the
 * calling thread or on a new one.
 */
package utils.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamPiper {
	public static void pipe(final InputStream in, final OutputStream out, final boolean closeIn, final boolean closeOut, boolean inBackground) throws IOException {
		if (inBackground) {
			new Thread() {
				public void run() {
					try {pipe(in, out, closeIn, closeOut, false);} catch (IOException e) {e.printStackTrace();}
				}
			}.start();
			// The caller returns at once, and copy errors on that thread are only printed.
			return;
		}
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
			out.flush();
		} finally {
			if (closeIn) in.close();
			if (closeOut) out.close();
		}
	}
}
