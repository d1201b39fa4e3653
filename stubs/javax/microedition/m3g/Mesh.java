/*
 * Stand-in for JSR-184 (M3G) written for this game from its calls; no registry serves it.
 * No rendering: Graphics3D.render clears the bound target to black. Real work: Transform
 * math, node transforms (T.R.S.M up the parents), align, flags, user data, duplicate, pick
 * (nearest hit on enabled, pickable Meshes; a tie goes to the later child). Loader: IOException
 * if absent; a placeholder .m3g gives find(id) = cube Mesh (edge 0.2) with that user ID.
 * This file: a VertexBuffer, its triangle strips and an Appearance; duplicate shares all three.
 * Holds the ray/triangle test that Group.pick uses (both faces; culling is ignored).
 */
package javax.microedition.m3g;

public class Mesh extends Node {

	final VertexBuffer vertices;
	final TriangleStripArray triangles;
	final Appearance appearance;

	public Mesh(VertexBuffer vertices, TriangleStripArray triangles, Appearance appearance) {
		if (vertices == null || triangles == null) {
			throw new NullPointerException();
		}
		this.vertices = vertices;
		this.triangles = triangles;
		this.appearance = appearance;
	}

	public VertexBuffer getVertexBuffer() {
		return vertices;
	}

	Node blank() {
		return new Mesh(vertices, triangles, appearance);
	}

	Object3D[] references() {
		return new Object3D[] {vertices, triangles, appearance};
	}

	/** Tests the ray {ox, oy, oz, dx, dy, dz} (in the space toTop leads to) against every triangle. */
	void pick(Transform toTop, float[] ray, RayIntersection best) {
		VertexArray va = vertices.positions;
		if (va == null) {
			return;
		}
		float s = vertices.scale;
		float[] b = vertices.bias;
		float[] p = new float[va.count * 4];
		for (int i = 0; i < va.count; i++) {
			int o = i * 3;
			toTop.apply(p, i * 4, s * va.data[o] + b[0], s * va.data[o + 1] + b[1], s * va.data[o + 2] + b[2], 1f);
		}
		int[] idx = triangles.indices;
		int k = 0;
		for (int strip = 0; strip < triangles.lengths.length; strip++) {
			int len = triangles.lengths[strip];
			for (int j = 0; j + 2 < len; j++) {
				float t = hit(ray, p, idx[k + j] * 4, idx[k + j + 1] * 4, idx[k + j + 2] * 4);
				if (t >= 0f && t <= best.distance) {
					best.distance = t;
					best.node = this;
				}
			}
			k += len;
		}
	}

	/** Ray parameter t of the hit on triangle (a, b, c), or -1 for a miss (Moller-Trumbore). */
	private static float hit(float[] r, float[] p, int a, int b, int c) {
		float e1x = p[b] - p[a], e1y = p[b + 1] - p[a + 1], e1z = p[b + 2] - p[a + 2];
		float e2x = p[c] - p[a], e2y = p[c + 1] - p[a + 1], e2z = p[c + 2] - p[a + 2];
		float px = r[4] * e2z - r[5] * e2y, py = r[5] * e2x - r[3] * e2z, pz = r[3] * e2y - r[4] * e2x;
		float det = e1x * px + e1y * py + e1z * pz;
		if (det == 0f) {
			return -1f;
		}
		float inv = 1f / det;
		float sx = r[0] - p[a], sy = r[1] - p[a + 1], sz = r[2] - p[a + 2];
		float u = (sx * px + sy * py + sz * pz) * inv;
		if (u < 0f || u > 1f) {
			return -1f;
		}
		float qx = sy * e1z - sz * e1y, qy = sz * e1x - sx * e1z, qz = sx * e1y - sy * e1x;
		float v = (r[3] * qx + r[4] * qy + r[5] * qz) * inv;
		if (v < 0f || u + v > 1f) {
			return -1f;
		}
		return (e2x * qx + e2y * qy + e2z * qz) * inv;
	}
}
