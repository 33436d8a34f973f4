/*
 * Receives download progress as a fraction and a signal once launch is possible.
 */
package dortanix.allplatformwrapper;

public interface APWrapperListener {
	public void canLaunch();

	/** From 0 to 1 */
	public void setDownloadProgress(double d);
}
