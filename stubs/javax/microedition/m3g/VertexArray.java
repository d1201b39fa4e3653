/*
 * Stand-in for JSR-184 (M3G) written for this game from its calls; no registry serves it.
 * No rendering: Graphics3D.render clears the bound target to black. Real work: Transform
 * math, node transforms (T.R.S.M up the parents), align, flags, user data, duplicate, pick
 * (nearest hit on enabled, pickable Meshes; a tie goes to the later child). Loader: IOException
 * if absent; a placeholder .m3g gives find(id) = cube Mesh (edge 0.2) with that user ID.
 * This file: vertex attribute storage (16-bit components, the only kind the game fills).
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D {

	final int count, comps;
	final short[] data;

	public VertexArray(int numVertices, int numComponents, int componentSize) {
		if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
				|| componentSize < 1 || componentSize > 2) {
			throw new IllegalArgumentException();
		}
		if (componentSize != 2) {
			throw new IllegalArgumentException("this stand-in keeps 16-bit components only");
		}
		count = numVertices;
		comps = numComponents;
		data = new short[numVertices * numComponents];
	}

	public void set(int firstVertex, int numVertices, short[] values) {
		if (firstVertex < 0 || numVertices < 0 || firstVertex + numVertices > count) {
			throw new IndexOutOfBoundsException();
		}
		// A values array that is too short fails here with ArrayIndexOutOfBoundsException, where
		// M3G throws IllegalArgumentException.
		System.arraycopy(values, 0, data, firstVertex * comps, numVertices * comps);
	}
}
