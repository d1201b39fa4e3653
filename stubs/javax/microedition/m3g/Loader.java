/*
 * Stand-in for JSR-184 (M3G) written for this game from its calls; no registry serves it.
 * No rendering: Graphics3D.render clears the bound target to black. Real work: Transform
 * math, node transforms (T.R.S.M up the parents), align, flags, user data, duplicate, pick
 * (nearest hit on enabled, pickable Meshes; a tie goes to the later child). Loader: IOException
 * if absent; a placeholder .m3g gives find(id) = cube Mesh (edge 0.2) with that user ID.
 * This file: resource bytes (IOException if absent); PNG (signature or .png name) -> {Image2D};
 * anything else is not parsed -> {a Group} whose find(id) makes, once per id, a parentless
 * cube Mesh with that user ID (edge 0.2, centred; positions scale 0.1; 6 strips; Appearance).
 */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

public class Loader {

	private Loader() {
	}

	public static Object3D[] load(String name) throws IOException {
		String path = name.startsWith("/") ? name : "/" + name;
		// the running MIDlet's resources come through the MicroEmulator host, as a phone's M3G reads its jar
		InputStream in = MIDletBridge.getMicroEmulator() != null ? MIDletBridge.getResourceAsStream(Loader.class, path) : null;
		if (in == null) {
			in = Loader.class.getResourceAsStream(path);
		}
		if (in == null) {
			throw new IOException("resource not found: " + name);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[1024];
			for (int n = in.read(buf); n != -1; n = in.read(buf)) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		byte[] data = out.toByteArray();
		boolean png = data.length > 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
		if (png || name.toLowerCase().endsWith(".png")) {
			try {
				return new Object3D[] {new Image2D(Image2D.RGBA, Image.createImage(data, 0, data.length))};
			} catch (IllegalArgumentException e) {
				throw new IOException("undecodable image: " + name);
			}
		}
		return new Object3D[] {new Placeholder()};
	}

	private static final class Placeholder extends Group {

		private final Hashtable cubes = new Hashtable();

		public Object3D find(int userID) {
			Integer key = new Integer(userID);
			Mesh cube = (Mesh) cubes.get(key);
			if (cube == null) {
				cube = cube();
				cube.setUserID(userID);
				cubes.put(key, cube);
			}
			return cube;
		}

		private static Mesh cube() {
			short[] p = new short[24];
			for (int i = 0; i < 8; i++) {
				p[i * 3] = (short) ((i & 1) != 0 ? 1 : -1);
				p[i * 3 + 1] = (short) ((i & 2) != 0 ? 1 : -1);
				p[i * 3 + 2] = (short) ((i & 4) != 0 ? 1 : -1);
			}
			VertexArray positions = new VertexArray(8, 3, 2);
			positions.set(0, 8, p);
			VertexBuffer vertices = new VertexBuffer();
			vertices.setPositions(positions, 0.1f, null);
			int[] faces = {0, 2, 4, 6, 1, 3, 5, 7, 0, 1, 4, 5, 2, 3, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7};
			return new Mesh(vertices, new TriangleStripArray(faces, new int[] {4, 4, 4, 4, 4, 4}), new Appearance());
		}
	}
}
