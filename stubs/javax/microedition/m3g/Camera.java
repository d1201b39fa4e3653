/*
 * Stand-in for JSR-184 (M3G) written for this game from its calls; no registry serves it.
 * No rendering: Graphics3D.render clears the bound target to black. Real work: Transform
 * math, node transforms (T.R.S.M up the parents), align, flags, user data, duplicate, pick
 * (nearest hit on enabled, pickable Meshes; a tie goes to the later child). Loader: IOException
 * if absent; a placeholder .m3g gives find(id) = cube Mesh (edge 0.2) with that user ID.
 * This file: perspective projection, OpenGL style (x, y in -1..1 after the divide by w; the
 * camera looks down its -Z axis).
 */
package javax.microedition.m3g;

public class Camera extends Node {

	private static final int GENERIC = 48, PERSPECTIVE = 50; // JSR-184 values

	private final float[] proj = new Transform().m;
	private int type = GENERIC;

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		if (fovy <= 0f || fovy >= 180f || aspectRatio <= 0f || near <= 0f || far <= 0f || near == far) {
			throw new IllegalArgumentException();
		}
		float f = (float) (1.0 / Math.tan(Math.toRadians(fovy) / 2.0));
		for (int i = 0; i < 16; i++) {
			proj[i] = 0f;
		}
		proj[0] = f / aspectRatio;
		proj[5] = f;
		proj[10] = (near + far) / (near - far);
		proj[11] = 2f * near * far / (near - far);
		proj[14] = -1f;
		type = PERSPECTIVE;
	}

	public int getProjection(Transform transform) {
		if (transform != null) {
			System.arraycopy(proj, 0, transform.m, 0, 16);
		}
		return type;
	}

	Node blank() {
		Camera c = new Camera();
		System.arraycopy(proj, 0, c.proj, 0, 16);
		c.type = type;
		return c;
	}
}
