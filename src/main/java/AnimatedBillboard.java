/*
 * Shows a flip-book sprite: a textured quad that stays turned toward its parent group and swaps
 * its texture through a range of frames. The constructor builds the quad, its alpha-blended
 * appearance and its alignment. play chooses the frame range. update moves one frame per call, but
 * only after both setPlaying(true) and setRendering(true). The frame fields hold the shared
 * animation state, which reset and setFrame clear.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class AnimatedBillboard {
	private Mesh mesh;
	private Appearance appearance;	
	private Texture2D textures[];	
	private int spareInt;
	private float halfSize;
	private boolean rendering;
	private Group parent;
	private float posY;
	private float posX;
	private float posZ;
	private int frame;
	private int frameCount;
	private int startFrame;
	private boolean looping;
	private boolean started;
	private boolean playing;

	
	public AnimatedBillboard(Texture2D[] anims, Group parent,
			float scale, float xExtent, boolean pickingEnabled) {
		this.parent = parent;
		VertexBuffer vertexBuffer = buildVertexBuffer ();		
		int[] indices = {0, 3, 2, 2, 1, 0};
		int[] stripLengths = {3, 3};
		TriangleStripArray strips = new TriangleStripArray(indices, stripLengths);
		
		textures = anims;	
		appearance = buildAppearance(textures[0]);
		frameCount = 0;
		frame = 0;
		started = false;
		looping = false;
		playing = false;
		this.mesh = new Mesh(vertexBuffer, strips, appearance);
		// The quad spans -1 to 1, so scaling by half of scale makes it scale units tall, and
		// xExtent widens only X; e.g. scale 2 and xExtent 3 give a 6 by 2 quad.
		halfSize = scale * 0.5f;
		mesh.scale (halfSize * xExtent, halfSize, halfSize);
		mesh.setTranslation(0, halfSize, 0);
		// Turns the mesh's Z axis toward the parent and keeps its Y axis along the parent's Y; the
		// turn is applied each time update calls align.
		mesh.setAlignment(this.parent, Node.Z_AXIS, this.parent, Node.Y_AXIS);
		mesh.setPickingEnable(pickingEnabled);
		rendering = false;
		posX = posY = posZ = 0;
	}
	
	private final VertexBuffer buildVertexBuffer() {	
		short[] positionArray = {-1, 1, 0, 1, 1, 0, 1, -1, 0,
								 -1,-1, 0};
		VertexArray positions = new VertexArray(positionArray.length / 3, 3, 2);
		positions.set(0, positionArray.length / 3, positionArray);
	
	    short[] texcoordArray = {0, 0, 1, 0, 1, 1, 0, 1};
	    VertexArray texcoords = new VertexArray(texcoordArray.length / 2, 2, 2);
	    texcoords.set(0, texcoordArray.length / 2, texcoordArray);
	    
	    VertexBuffer vertexBuffer = new VertexBuffer();
	    vertexBuffer.setPositions (positions, 1.0f, null);
	    vertexBuffer.setTexCoords (0, texcoords, 1.0f, null);
	    return vertexBuffer;
	}
	
	private final Appearance buildAppearance(Texture2D texture) {			
		appearance = new Appearance();

		CompositingMode compositingMode = new CompositingMode();
		compositingMode.setBlending (CompositingMode.ALPHA);
		appearance.setCompositingMode (compositingMode);
		appearance.setTexture (0, texture);

		PolygonMode polygonMode = new PolygonMode();
		polygonMode.setPerspectiveCorrectionEnable (true);	
		polygonMode.setCulling (PolygonMode.CULL_NONE);
		appearance.setPolygonMode (polygonMode);

		return appearance;
	}
	
	public final void setPosition(float x, float y, float z) {
		mesh.setTranslation (-posX, -posY, -posZ);		
		posX = x;
		posY = y + halfSize;		
		posZ = z;		
		mesh.setTranslation (posX, posY, posZ);
	}
	
	public final float getHalfSize() {
		return halfSize;
	}
	
	public final void setLooping(boolean loop) {
		looping = loop;
	}
	
	public final void setRendering(boolean toggle) {
		rendering = toggle;
		if(rendering) {
			mesh.setRenderingEnable(true);			
			// Rewinds to the first frame of the range set by play, or to 0 if play was never
			// called; the texture is left unchanged until update or play sets it.
			if(started) frame = startFrame;			
			else frame = 0;
		} 
		else { 
			mesh.setRenderingEnable(false);
		}
	}
	
	public final void reset() {
		frame = frameCount = startFrame = 0;
		started = looping = playing = false;
	}
	
	public final void setPlaying(boolean flag) {
		playing = flag;
	}
	
	/**
	 * Shows the start texture at once but leaves playing unchanged, so frames advance only after
	 * setPlaying(true).
	 */
	public final void play(int start, int count, boolean loop, int delay) {
		frameCount = count;
		startFrame = start;
		frame = start;
		looping = loop;
		started = true;
		appearance.setTexture(0, textures[start]);	
	}
	
	public final void resetFrame() {
		frame = 0;
	}
	
	public final void setFrame(int newFrame) {
		if(newFrame >= 0 && newFrame < textures.length) {			
			reset();
			// Through reset and a one-frame range, this shows newFrame and stops playback;
			// out-of-range values are ignored.
			play(newFrame, 1, false, 0);
		}
	}
	
	public final boolean isAtEnd() {
		// True on the range's last frame; e.g. start 2 and count 3 make frame 4 the end.
		return (frame >= startFrame + frameCount - 1);
	}
	
	public final void update(long deltaTime) {
		if(playing && rendering) {			
			mesh.align(parent);
			frame++;		
			if(looping) {
				// Wraps the frame back into the range: with start 2 and count 3, frame 4 steps to
				// 5, then ((5-2)%3+3)%3+2 gives 2. Adding count keeps the remainder non-negative.
				frame =  ((frame - startFrame) % frameCount + frameCount) % frameCount + startFrame;
				appearance.setTexture(0, textures[frame]);
			}
			else {				
				if(isAtEnd()) { 
					// Without looping, the frame clamps at the last one, so the final image stays
					// on screen.
					frame  = startFrame + frameCount - 1;
				}
				appearance.setTexture(0, textures[frame]);
			}
		}
	}
	
	public final boolean isRendering() {
		return rendering;
	}
	
	public final int getFrame() {
		return frame;
	}
	
	public final Mesh getMesh() {
		return mesh;
	}
}
