/*
 * Stand-in for JSR-184 (M3G) written for this game from its calls; no registry serves it.
 * No rendering: Graphics3D.render clears the bound target to black. Real work: Transform
 * math, node transforms (T.R.S.M up the parents), align, flags, user data, duplicate, pick
 * (nearest hit on enabled, pickable Meshes; a tie goes to the later child). Loader: IOException
 * if absent; a placeholder .m3g gives find(id) = cube Mesh (edge 0.2) with that user ID.
 * This file: the result of Group.pick: the Mesh hit and the distance in units of the ray direction.
 */
package javax.microedition.m3g;

public class RayIntersection {

	Node node;
	float distance;

	public Node getIntersected() {
		return node;
	}

	public float getDistance() {
		return distance;
	}
}
