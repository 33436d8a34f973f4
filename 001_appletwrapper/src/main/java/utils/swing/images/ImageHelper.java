package utils.swing.images;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class ImageHelper {
	/**
	 * Scales the image down to fit inside width x height, keeping its aspect; a smaller image is returned as it is
	 */
	public static BufferedImage scaleDownToFitInside(BufferedImage image, int width, int height) {
		double scale = Math.min((double)width / image.getWidth(), (double)height / image.getHeight());
		if (scale >= 1) return image;
		int w = Math.max(1, (int)Math.round(image.getWidth() * scale));
		int h = Math.max(1, (int)Math.round(image.getHeight() * scale));
		BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		return scaled;
	}
}
