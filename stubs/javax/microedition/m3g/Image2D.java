/*
 * Stand-in for JSR-184 (M3G) written for this game from its calls; no registry serves it.
 * No rendering: Graphics3D.render clears the bound target to black. Real work: Transform
 * math, node transforms (T.R.S.M up the parents), align, flags, user data, duplicate, pick
 * (nearest hit on enabled, pickable Meshes; a tie goes to the later child). Loader: IOException
 * if absent; a placeholder .m3g gives find(id) = cube Mesh (edge 0.2) with that user ID.
 * This file: wraps an lcdui Image with its format, width and height; the pixels are not copied.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {

	public static final int RGBA = 100; // JSR-184 value

	final int format, width, height;
	final Image image;

	public Image2D(int format, Object image) {
		if (!(image instanceof Image)) {
			throw new IllegalArgumentException("not an lcdui Image");
		}
		this.format = format;
		this.image = (Image) image;
		width = this.image.getWidth();
		height = this.image.getHeight();
	}
}
