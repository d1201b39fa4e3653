/*
 * Stand-in for JSR-184 (M3G) written for this game from its calls; no registry serves it.
 * No rendering: Graphics3D.render clears the bound target to black. Real work: Transform
 * math, node transforms (T.R.S.M up the parents), align, flags, user data, duplicate, pick
 * (nearest hit on enabled, pickable Meshes; a tie goes to the later child). Loader: IOException
 * if absent; a placeholder .m3g gives find(id) = cube Mesh (edge 0.2) with that user ID.
 * This file: 4x4 float matrix, row-major, acting on column vectors (v' = M.v); post* multiply on the right.
 */
package javax.microedition.m3g;

public class Transform {

	final float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public Transform(Transform transform) {
		System.arraycopy(transform.m, 0, m, 0, 16);
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = (i % 5 == 0) ? 1f : 0f;
		}
	}

	/** Copies the matrix into a float[16], row by row. */
	public void get(float[] matrix) {
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	public void postMultiply(Transform transform) {
		mul(m, transform.m);
	}

	public void postTranslate(float tx, float ty, float tz) {
		mul(m, new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
	}

	public void postScale(float sx, float sy, float sz) {
		mul(m, new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
	}

	/** Right-multiplies by a rotation of angle degrees (counter-clockwise) about the axis (ax, ay, az). */
	public void postRotate(float angle, float ax, float ay, float az) {
		if (angle == 0f) {
			return;
		}
		float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		if (len == 0f) {
			throw new IllegalArgumentException("zero rotation axis");
		}
		float x = ax / len, y = ay / len, z = az / len;
		double a = Math.toRadians(angle);
		float c = (float) Math.cos(a), s = (float) Math.sin(a), t = 1f - c;
		mul(m, new float[] {
			t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
			t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
			t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
			0, 0, 0, 1});
	}

	/** Inverts in place (Gauss-Jordan with partial pivoting); ArithmeticException if singular. */
	public void invert() {
		float[] a = new float[16];
		System.arraycopy(m, 0, a, 0, 16);
		float[] r = new float[16];
		for (int i = 0; i < 16; i++) {
			r[i] = (i % 5 == 0) ? 1f : 0f;
		}
		for (int col = 0; col < 4; col++) {
			int piv = col;
			for (int row = col + 1; row < 4; row++) {
				if (Math.abs(a[row * 4 + col]) > Math.abs(a[piv * 4 + col])) {
					piv = row;
				}
			}
			float p = a[piv * 4 + col];
			if (p == 0f) {
				throw new ArithmeticException("singular matrix");
			}
			for (int k = 0; k < 4; k++) {
				float tmp = a[col * 4 + k]; a[col * 4 + k] = a[piv * 4 + k]; a[piv * 4 + k] = tmp;
				tmp = r[col * 4 + k]; r[col * 4 + k] = r[piv * 4 + k]; r[piv * 4 + k] = tmp;
			}
			for (int k = 0; k < 4; k++) {
				a[col * 4 + k] /= p;
				r[col * 4 + k] /= p;
			}
			for (int row = 0; row < 4; row++) {
				float f = a[row * 4 + col];
				if (row != col && f != 0f) {
					for (int k = 0; k < 4; k++) {
						a[row * 4 + k] -= f * a[col * 4 + k];
						r[row * 4 + k] -= f * r[col * 4 + k];
					}
				}
			}
		}
		System.arraycopy(r, 0, m, 0, 16);
	}

	/** Transforms each 4-element (x, y, z, w) group of the array in place. */
	public void transform(float[] vectors) {
		for (int i = 0; i + 3 < vectors.length; i += 4) {
			apply(vectors, i, vectors[i], vectors[i + 1], vectors[i + 2], vectors[i + 3]);
		}
	}

	/**
	 * Transforms the raw (unscaled, unbiased) vertices of in; out gets 4 floats per vertex.
	 * Missing components are 0; the fourth is 1 if w is true, else 0.
	 */
	public void transform(VertexArray in, float[] out, boolean w) {
		for (int i = 0; i < in.count; i++) {
			int b = i * in.comps;
			float z = in.comps > 2 ? in.data[b + 2] : 0f;
			apply(out, i * 4, in.data[b], in.data[b + 1], z, w ? 1f : 0f);
		}
	}

	final void apply(float[] out, int o, float x, float y, float z, float w) {
		for (int r = 0; r < 4; r++) {
			out[o + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
		}
	}

	/** a = a . b */
	static void mul(float[] a, float[] b) {
		float[] r = new float[16];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				r[i * 4 + j] = a[i * 4] * b[j] + a[i * 4 + 1] * b[4 + j] + a[i * 4 + 2] * b[8 + j] + a[i * 4 + 3] * b[12 + j];
			}
		}
		System.arraycopy(r, 0, a, 0, 16);
	}
}
