/*
 * Encodes bytes as standard padded Base64 with no line breaks.
 */
package utils.string;

public class Base64 {
	public static String byteArrayToBase64(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
