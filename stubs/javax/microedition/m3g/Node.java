/*
 * Stand-in for JSR-184 (M3G) written for this game from its calls; no registry serves it.
 * No rendering: Graphics3D.render clears the bound target to black. Real work: Transform
 * math, node transforms (T.R.S.M up the parents), align, flags, user data, duplicate, pick
 * (nearest hit on enabled, pickable Meshes; a tie goes to the later child). Loader: IOException
 * if absent; a placeholder .m3g gives find(id) = cube Mesh (edge 0.2) with that user ID.
 * This file: scene-graph node with the Transformable part folded in (translation T, orientation R,
 * scale S, generic matrix M; composite = T.R.S.M), parent link, enable flags, alignment, duplicate.
 */
package javax.microedition.m3g;

public abstract class Node extends Object3D {

	public static final int NONE = 144;
	public static final int Y_AXIS = 147;
	public static final int Z_AXIS = 148;
	// Other alignment targets, accepted as the JSR-184 values: 145 origin, 146 X axis.

	float tx, ty, tz;
	float sx = 1f, sy = 1f, sz = 1f;
	Transform rot = new Transform();
	Transform gen = new Transform();
	Node parent;
	boolean rendering = true, picking = true;
	Node zRef, yRef;
	int zTarget = NONE, yTarget = NONE;

	Node() {
	}

	public void setTranslation(float x, float y, float z) {
		tx = x; ty = y; tz = z;
	}

	public void setScale(float x, float y, float z) {
		sx = x; sy = y; sz = z;
	}

	public void scale(float x, float y, float z) {
		sx *= x; sy *= y; sz *= z;
	}

	public void getScale(float[] xyz) {
		xyz[0] = sx; xyz[1] = sy; xyz[2] = sz;
	}

	public void setOrientation(float angle, float ax, float ay, float az) {
		rot.setIdentity();
		rot.postRotate(angle, ax, ay, az);
	}

	public void postRotate(float angle, float ax, float ay, float az) {
		rot.postRotate(angle, ax, ay, az);
	}

	public void setTransform(Transform transform) {
		gen = transform == null ? new Transform() : new Transform(transform);
	}

	public void getTransform(Transform transform) {
		System.arraycopy(gen.m, 0, transform.m, 0, 16);
	}

	/** This node's own T.R.S.M (parents not included). */
	public void getCompositeTransform(Transform transform) {
		transform.setIdentity();
		transform.postTranslate(tx, ty, tz);
		transform.postMultiply(rot);
		transform.postScale(sx, sy, sz);
		transform.postMultiply(gen);
	}

	public void setRenderingEnable(boolean enable) {
		rendering = enable;
	}

	public void setPickingEnable(boolean enable) {
		picking = enable;
	}

	/** Targets: NONE, 145 origin, 146 X_AXIS, Y_AXIS, Z_AXIS of the reference; null reference = align()'s. */
	public void setAlignment(Node zRef, int zTarget, Node yRef, int yTarget) {
		if (zTarget < NONE || zTarget > Z_AXIS || yTarget < NONE || yTarget > Z_AXIS || zRef == this || yRef == this) {
			throw new IllegalArgumentException();
		}
		this.zRef = zRef; this.zTarget = zTarget;
		this.yRef = yRef; this.yTarget = yTarget;
	}

	/**
	 * Sets R so Z points along the Z target, Y as near the Y target as it can (exact if Z is NONE).
	 * Null reference: the argument, else the World's active camera; one outside this graph: skipped.
	 */
	public void align(Node reference) {
		if (zTarget == NONE && yTarget == NONE) {
			return;
		}
		Node root = root();
		if (reference == null && root instanceof World) {
			reference = ((World) root).camera;
		}
		Transform toParent = new Transform();
		if (parent != null) {
			parent.pathTo(null, toParent);
			toParent.invert();
		}
		float[] z = target(zRef != null ? zRef : reference, zTarget, root, toParent);
		float[] y = target(yRef != null ? yRef : reference, yTarget, root, toParent);
		if (z == null && y == null) {
			return;
		}
		boolean zFirst = z != null;
		if (z == null) {
			z = new float[] {rot.m[2], rot.m[6], rot.m[10]};
		}
		if (y == null) {
			y = new float[] {rot.m[1], rot.m[5], rot.m[9]};
		}
		if (zFirst ? !orthonormal(z, y) : !orthonormal(y, z)) {
			return;
		}
		float[] x = {y[1] * z[2] - y[2] * z[1], y[2] * z[0] - y[0] * z[2], y[0] * z[1] - y[1] * z[0]};
		rot.setIdentity();
		for (int r = 0; r < 3; r++) {
			rot.m[r * 4] = x[r]; rot.m[r * 4 + 1] = y[r]; rot.m[r * 4 + 2] = z[r];
		}
	}

	public Object3D duplicate() {
		Node n = blank();
		n.tx = tx; n.ty = ty; n.tz = tz;
		n.sx = sx; n.sy = sy; n.sz = sz;
		n.rot = new Transform(rot);
		n.gen = new Transform(gen);
		n.rendering = rendering; n.picking = picking;
		n.zRef = zRef; n.zTarget = zTarget; n.yRef = yRef; n.yTarget = yTarget;
		n.userID = userID; n.userObject = userObject;
		return n;
	}

	/** A new node of the same kind, sharing what JSR-184 shares on duplicate; no parent. */
	abstract Node blank();

	final Node root() {
		Node n = this;
		while (n.parent != null) {
			n = n.parent;
		}
		return n;
	}

	/** out = transform from this node's local space to top's local space (top == null: to the root's). */
	final void pathTo(Node top, Transform out) {
		out.setIdentity();
		Transform c = new Transform();
		for (Node n = this; n != top && n.parent != null; n = n.parent) {
			n.getCompositeTransform(c);
			c.postMultiply(out);
			System.arraycopy(c.m, 0, out.m, 0, 16);
		}
	}

	private float[] target(Node ref, int target, Node root, Transform toParent) {
		if (target == NONE || ref == null || ref.root() != root) {
			return null;
		}
		Transform t = new Transform(toParent);
		Transform r = new Transform();
		ref.pathTo(null, r);
		t.postMultiply(r);
		float[] v = new float[4];
		if (target == 145) {
			v[3] = 1f;
			t.transform(v);
			return new float[] {v[0] - tx, v[1] - ty, v[2] - tz};
		}
		v[target - 146] = 1f;
		t.transform(v);
		return new float[] {v[0], v[1], v[2]};
	}

	/** Normalises a, then makes b a unit vector perpendicular to it; false if a is zero. */
	private static boolean orthonormal(float[] a, float[] b) {
		if (!normalize(a)) {
			return false;
		}
		float d = a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
		for (int i = 0; i < 3; i++) {
			b[i] -= d * a[i];
		}
		if (!normalize(b)) {
			// b was parallel to a: take any perpendicular
			b[0] = -a[1]; b[1] = a[0]; b[2] = 0f;
			if (!normalize(b)) {
				b[0] = 0f; b[1] = -a[2]; b[2] = a[1];
				normalize(b);
			}
		}
		return true;
	}

	private static boolean normalize(float[] v) {
		float len = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		if (len < 1e-6f) {
			return false;
		}
		v[0] /= len; v[1] /= len; v[2] /= len;
		return true;
	}
}
