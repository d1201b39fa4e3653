/*
 * Stand-in for JSR-184 (M3G) written for this game from its calls; no registry serves it.
 * No rendering: Graphics3D.render clears the bound target to black. Real work: Transform
 * math, node transforms (T.R.S.M up the parents), align, flags, user data, duplicate, pick
 * (nearest hit on enabled, pickable Meshes; a tie goes to the later child). Loader: IOException
 * if absent; a placeholder .m3g gives find(id) = cube Mesh (edge 0.2) with that user ID.
 * This file: holds the blending mode; nothing draws with it.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

	public static final int ALPHA = 64; // JSR-184 value

	int blending = 68; // JSR-184 REPLACE, the default

	public void setBlending(int mode) {
		blending = mode;
	}
}
