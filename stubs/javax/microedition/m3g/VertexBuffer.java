/*
 * Stand-in for JSR-184 (M3G) written for this game from its calls; no registry serves it.
 * No rendering: Graphics3D.render clears the bound target to black. Real work: Transform
 * math, node transforms (T.R.S.M up the parents), align, flags, user data, duplicate, pick
 * (nearest hit on enabled, pickable Meshes; a tie goes to the later child). Loader: IOException
 * if absent; a placeholder .m3g gives find(id) = cube Mesh (edge 0.2) with that user ID.
 * This file: positions with their scale and bias (a vertex is scale * raw + bias) and texture coordinates (kept, unused).
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

	VertexArray positions;
	float scale = 1f;
	float[] bias = new float[3];
	final VertexArray[] texCoords = new VertexArray[4];

	public void setPositions(VertexArray positions, float scale, float[] bias) {
		if (positions != null && positions.comps != 3) {
			throw new IllegalArgumentException("positions need 3 components");
		}
		this.positions = positions;
		this.scale = scale;
		this.bias = bias == null ? new float[3] : new float[] {bias[0], bias[1], bias[2]};
	}

	/** Returns the positions; scaleBias, if given, gets {scale, biasX, biasY, biasZ}. */
	public VertexArray getPositions(float[] scaleBias) {
		if (scaleBias != null) {
			scaleBias[0] = scale;
			System.arraycopy(bias, 0, scaleBias, 1, 3);
		}
		return positions;
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
		this.texCoords[index] = texCoords;
	}

	public int getVertexCount() {
		return positions == null ? 0 : positions.count;
	}

	Object3D[] references() {
		Object3D[] refs = new Object3D[5];
		refs[0] = positions;
		System.arraycopy(texCoords, 0, refs, 1, 4);
		return refs;
	}
}
