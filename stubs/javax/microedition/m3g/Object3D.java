/*
 * Stand-in for JSR-184 (M3G) written for this game from its calls; no registry serves it.
 * No rendering: Graphics3D.render clears the bound target to black. Real work: Transform
 * math, node transforms (T.R.S.M up the parents), align, flags, user data, duplicate, pick
 * (nearest hit on enabled, pickable Meshes; a tie goes to the later child). Loader: IOException
 * if absent; a placeholder .m3g gives find(id) = cube Mesh (edge 0.2) with that user ID.
 * This file: user ID, user object, find (self, then the objects it references).
 */
package javax.microedition.m3g;

public abstract class Object3D {

	int userID;
	Object userObject;

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public int getUserID() {
		return userID;
	}

	public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}

	public Object getUserObject() {
		return userObject;
	}

	/** This object if it has the ID, else the first match among the objects it references. */
	public Object3D find(int userID) {
		if (this.userID == userID) {
			return this;
		}
		Object3D[] refs = references();
		for (int i = 0; i < refs.length; i++) {
			Object3D found = refs[i] == null ? null : refs[i].find(userID);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	Object3D[] references() {
		return new Object3D[0];
	}
}
