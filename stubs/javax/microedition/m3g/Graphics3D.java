/*
 * Stand-in for JSR-184 (M3G) written for this game from its calls; no registry serves it.
 * No rendering: Graphics3D.render clears the bound target to black. Real work: Transform
 * math, node transforms (T.R.S.M up the parents), align, flags, user data, duplicate, pick
 * (nearest hit on enabled, pickable Meshes; a tie goes to the later child). Loader: IOException
 * if absent; a placeholder .m3g gives find(id) = cube Mesh (edge 0.2) with that user ID.
 * This file: no renderer. render fills the bound lcdui Graphics' clip area with black and draws
 * nothing else; the world is not looked at.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {

	private static Graphics3D instance;
	private Graphics target;

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget(Object target, boolean depthBuffer, int hints) {
		if (!(target instanceof Graphics)) {
			throw new IllegalArgumentException("this stand-in binds an lcdui Graphics only");
		}
		if (this.target != null) {
			throw new IllegalStateException("a target is already bound");
		}
		this.target = (Graphics) target;
	}

	public void render(World world) {
		if (world == null) {
			throw new NullPointerException();
		}
		if (target == null) {
			throw new IllegalStateException("no target bound");
		}
		int color = target.getColor();
		target.setColor(0x000000);
		target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
		target.setColor(color);
	}

	public void releaseTarget() {
		target = null;
	}
}
