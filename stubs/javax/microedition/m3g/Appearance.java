/*
 * Stand-in for JSR-184 (M3G) written for this game from its calls; no registry serves it.
 * No rendering: Graphics3D.render clears the bound target to black. Real work: Transform
 * math, node transforms (T.R.S.M up the parents), align, flags, user data, duplicate, pick
 * (nearest hit on enabled, pickable Meshes; a tie goes to the later child). Loader: IOException
 * if absent; a placeholder .m3g gives find(id) = cube Mesh (edge 0.2) with that user ID.
 * This file: holds the compositing mode, polygon mode and textures; nothing draws with them.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {

	CompositingMode compositing;
	PolygonMode polygon;
	final Texture2D[] textures = new Texture2D[4];

	public void setCompositingMode(CompositingMode compositingMode) {
		compositing = compositingMode;
	}

	public void setPolygonMode(PolygonMode polygonMode) {
		polygon = polygonMode;
	}

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}

	Object3D[] references() {
		Object3D[] refs = new Object3D[6];
		refs[0] = compositing;
		refs[1] = polygon;
		System.arraycopy(textures, 0, refs, 2, 4);
		return refs;
	}
}
