/*
 * Stand-in for JSR-184 (M3G) written for this game from its calls; no registry serves it.
 * No rendering: Graphics3D.render clears the bound target to black. Real work: Transform
 * math, node transforms (T.R.S.M up the parents), align, flags, user data, duplicate, pick
 * (nearest hit on enabled, pickable Meshes; a tie goes to the later child). Loader: IOException
 * if absent; a placeholder .m3g gives find(id) = cube Mesh (edge 0.2) with that user ID.
 * This file: holds culling and perspective correction; nothing draws with them (pick ignores culling).
 */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {

	public static final int CULL_NONE = 162; // JSR-184 value

	int culling = 160; // JSR-184 CULL_BACK, the default
	boolean perspectiveCorrection;

	public void setCulling(int mode) {
		culling = mode;
	}

	public void setPerspectiveCorrectionEnable(boolean enable) {
		perspectiveCorrection = enable;
	}
}
