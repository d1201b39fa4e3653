/*
 * Stand-in for JSR-184 (M3G) written for this game from its calls; no registry serves it.
 * No rendering: Graphics3D.render clears the bound target to black. Real work: Transform
 * math, node transforms (T.R.S.M up the parents), align, flags, user data, duplicate, pick
 * (nearest hit on enabled, pickable Meshes; a tie goes to the later child). Loader: IOException
 * if absent; a placeholder .m3g gives find(id) = cube Mesh (edge 0.2) with that user ID.
 * This file: triangle strips over explicit vertex indices; strip j of length n gives n - 2 triangles.
 */
package javax.microedition.m3g;

public class TriangleStripArray extends Object3D {

	final int[] indices, lengths;

	public TriangleStripArray(int[] indices, int[] stripLengths) {
		int total = 0;
		for (int i = 0; i < stripLengths.length; i++) {
			if (stripLengths[i] < 3) {
				throw new IllegalArgumentException("strip shorter than 3");
			}
			total += stripLengths[i];
		}
		if (stripLengths.length == 0 || indices.length < total) {
			throw new IllegalArgumentException();
		}
		this.indices = new int[total];
		System.arraycopy(indices, 0, this.indices, 0, total);
		this.lengths = new int[stripLengths.length];
		System.arraycopy(stripLengths, 0, lengths, 0, lengths.length);
	}
}
