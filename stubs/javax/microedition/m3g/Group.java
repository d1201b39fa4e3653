/*
 * Stand-in for JSR-184 (M3G) written for this game from its calls; no registry serves it.
 * No rendering: Graphics3D.render clears the bound target to black. Real work: Transform
 * math, node transforms (T.R.S.M up the parents), align, flags, user data, duplicate, pick
 * (nearest hit on enabled, pickable Meshes; a tie goes to the later child). Loader: IOException
 * if absent; a placeholder .m3g gives find(id) = cube Mesh (edge 0.2) with that user ID.
 * This file: children (parent links), align over the subtree, duplicate with copies of the children,
 * pick: nearest ray hit on the strip triangles of the Meshes below whose path is rendering- and
 * picking-enabled, in this group's space; distance in units of the direction vector (the ray's t);
 * on equal distance the later child wins. Meshes carry no scope here, so scope matches all.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

	final Vector children = new Vector();

	public void addChild(Node child) {
		if (child.parent == this) {
			return;
		}
		for (Node n = this; n != null; n = n.parent) {
			if (n == child) {
				throw new IllegalArgumentException("child is this group or one of its ancestors");
			}
		}
		if (child.parent != null || child instanceof World) {
			throw new IllegalArgumentException("child already has a parent, or is a World");
		}
		child.parent = this;
		children.addElement(child);
	}

	public void removeChild(Node child) {
		if (child != null && child.parent == this) {
			children.removeElement(child);
			child.parent = null;
		}
	}

	public boolean pick(int scope, float ox, float oy, float oz, float dx, float dy, float dz, RayIntersection ri) {
		if (dx == 0f && dy == 0f && dz == 0f) {
			throw new IllegalArgumentException("zero ray direction");
		}
		RayIntersection best = new RayIntersection();
		best.distance = Float.MAX_VALUE;
		pickBelow(new Transform(), new float[] {ox, oy, oz, dx, dy, dz}, best);
		if (best.node == null) {
			return false;
		}
		if (ri != null) {
			ri.node = best.node;
			ri.distance = best.distance;
		}
		return true;
	}

	private void pickBelow(Transform toTop, float[] ray, RayIntersection best) {
		Transform c = new Transform();
		for (int i = 0; i < children.size(); i++) {
			Node n = (Node) children.elementAt(i);
			if (n.rendering && n.picking) {
				n.getCompositeTransform(c);
				Transform t = new Transform(toTop);
				t.postMultiply(c);
				if (n instanceof Group) {
					((Group) n).pickBelow(t, ray, best);
				} else if (n instanceof Mesh) {
					((Mesh) n).pick(t, ray, best);
				}
			}
		}
	}

	public void align(Node reference) {
		super.align(reference);
		for (int i = 0; i < children.size(); i++) {
			((Node) children.elementAt(i)).align(reference);
		}
	}

	public Object3D duplicate() {
		Group g = (Group) super.duplicate();
		for (int i = 0; i < children.size(); i++) {
			g.addChild((Node) ((Node) children.elementAt(i)).duplicate());
		}
		return g;
	}

	Node blank() {
		return new Group();
	}

	Object3D[] references() {
		Object3D[] refs = new Object3D[children.size()];
		children.copyInto(refs);
		return refs;
	}
}
