/*
 * A single static flag, starting false, that any code may change.
 */
package dortanix;

public class InsideApplet {
	public static boolean INSIDE_APPLET = false;
}
