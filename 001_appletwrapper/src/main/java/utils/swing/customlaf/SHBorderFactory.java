/*
 * Passes the four insets straight to Swing's BorderFactory, giving a border that only takes space.
 */
package utils.swing.customlaf;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class SHBorderFactory {
	public static Border createEmptyBorder(int top, int left, int bottom, int right) {
		return BorderFactory.createEmptyBorder(top, left, bottom, right);
	}
}
