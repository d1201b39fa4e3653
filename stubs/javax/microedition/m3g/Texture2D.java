/*
 * Stand-in for JSR-184 (M3G) written for this game from its calls; no registry serves it.
 * No rendering: Graphics3D.render clears the bound target to black. Real work: Transform
 * math, node transforms (T.R.S.M up the parents), align, flags, user data, duplicate, pick
 * (nearest hit on enabled, pickable Meshes; a tie goes to the later child). Loader: IOException
 * if absent; a placeholder .m3g gives find(id) = cube Mesh (edge 0.2) with that user ID.
 * This file: an Image2D with its blending, wrapping and filtering settings; nothing samples it.
 */
package javax.microedition.m3g;

public class Texture2D extends Object3D {

	public static final int FILTER_BASE_LEVEL = 208, FILTER_NEAREST = 210; // JSR-184 values
	public static final int FUNC_REPLACE = 228, WRAP_CLAMP = 240;

	final Image2D image;
	int blending, wrapS, wrapT, levelFilter, imageFilter;

	public Texture2D(Image2D image) {
		if (image == null) {
			throw new NullPointerException();
		}
		this.image = image;
	}

	public void setBlending(int func) {
		blending = func;
	}

	public void setWrapping(int wrapS, int wrapT) {
		this.wrapS = wrapS;
		this.wrapT = wrapT;
	}

	public void setFiltering(int levelFilter, int imageFilter) {
		this.levelFilter = levelFilter;
		this.imageFilter = imageFilter;
	}

	Object3D[] references() {
		return new Object3D[] {image};
	}
}
