/*
 * Builds, places and animates one scene object made of M3G meshes. configure stores the behaviour
 * type, variant, start position, scale, heading, parent group and world, then initBehavior picks a
 * builder by behaviour type. Type 1 builds an animated sprite, type 2 an animated effect, type 3
 * takes the mesh set shared from GameStage, and type 4 loads a mesh file. setKeyframes must supply
 * a path before update is called. update then moves every mesh from keyframe to keyframe over
 * time. The previous/next fields let actors be chained into a doubly linked list.
 */
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public class SceneActor {
    /**
     * Four prepared paths; each Keyframe is passed x, y, z, yaw, a fifth value and a duration in
     * GameStage.getTime units. update uses the duration of the keyframe being approached as the
     * length of the segment into it, so the 0 on each first row is not read while that row plays
     * forward from index 0. Rows 0 to 2 stay at y = 0; row 3 changes height.
     */
    public static final Keyframe[][] keyframeTable = {
        {
            new Keyframe(0.78f, 0.0f, 0.88f, 160.0f, 0.0f, 0),
            new Keyframe(1.24f, 0.0f, -0.35f, 160.0f, 0.0f, 12000),
            new Keyframe(1.24f, 0.0f, -0.35f, -94.0f, 0.0f, 12000),
            new Keyframe(-0.74f, 0.0f, -0.45f, -90.0f, 0.0f, 12000),
            new Keyframe(-0.74f, 0.0f, -0.45f, 40.0f, 0.0f, 12000),
            new Keyframe(-0.22f, 0.0f, 0.16f, 40.0f, 0.0f, 12000),
            new Keyframe(-0.22f, 0.0f, 0.16f, 110.0f, 0.0f, 12000),
            new Keyframe(1.24f, 0.0f, -0.35f, 110.0f, 0.0f, 12000)
        },
        {
            new Keyframe(5.05f, 0.0f, -0.76f, -90.0f, 0.0f, 0),
            new Keyframe(2.24f, 0.0f, -0.77f, -90.0f, 0.0f, 12000),
            new Keyframe(1.88f, 0.0f, -0.7f, -3.0f, 0.0f, 8000),
            new Keyframe(1.99f, 0.0f, -0.42f, 90.0f, 0.0f, 8000),
            new Keyframe(3.57f, 0.0f, -0.44f, 90.0f, 0.0f, 8000),
            new Keyframe(3.67f, 0.0f, -0.58f, -180.0f, 0.0f, 8000),
            new Keyframe(3.57f, 0.0f, -0.79f, -90.0f, 0.0f, 8000)
        },
        {
            new Keyframe(2.2f, 0.0f, -1.21f, -91.0f, 0.0f, 0),
            new Keyframe(-1.0f, 0.0f, -1.08f, 38.0f, 0.0f, 12000),
            new Keyframe(-1.0f, 0.0f, -1.08f, 38.0f, 0.0f, 4000),
            new Keyframe(-0.83f, 0.0f, 0.93f, 133.0f, 0.0f, 12000),
            new Keyframe(-0.83f, 0.0f, 0.93f, 45.0f, 0.0f, 4000),
            new Keyframe(1.19f, 0.0f, 0.91f, -126.0f, 0.0f, 12000),
            new Keyframe(1.19f, 0.0f, 0.91f, -146.0f, 0.0f, 4000),
            new Keyframe(1.2f, 0.0f, -1.17f, -1.0f, 0.0f, 12000),
            new Keyframe(1.2f, 0.0f, -1.17f, -1.0f, 0.0f, 12000)
        },
        {
            new Keyframe(-3.26f, 0.12f, -0.48f, 90.0f, 0.0f, 0),
            new Keyframe(-3.26f, 0.8f, -0.73f, 90.0f, 0.0f, 8000),
            new Keyframe(-0.85f, 0.49f, -0.77f, 90.0f, 0.0f, 12000),
            new Keyframe(-0.85f, 0.49f, -0.77f, 135.0f, 0.0f, 12000),
            new Keyframe(0.37f, 1.7f, -2.45f, -20.0f, 0.0f, 8000),
            new Keyframe(0.52f, 0.84f, -2.5f, 16.0f, 0.0f, 8000),
            new Keyframe(-0.6f, 0.47f, -2.18f, 60.0f, 0.0f, 12000),
            new Keyframe(-1.22f, 0.84f, -1.6f, 85.0f, 0.0f, 12000),
            new Keyframe(-1.22f, 0.84f, -1.6f, 85.0f, 0.0f, 12000)
        }
    };

    public static final int SLOT_NONE = 0;
    public static final int SUBSLOT_NONE = 0;
    /**
     * These values match the behaviorType cases in initBehavior; TYPE_FIVE and BEHAVIOR_FIVE match
     * no case there, so an actor configured with 5 gets no meshes.
     */
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;
    public static final int TYPE_FIVE = 5;
    public static final int BEHAVIOR_FIVE = 5;
    /**
     * Variant keys used by the builders: 0x32 to 0x35 with behaviour 1, 0x3C to 0x3F with
     * behaviour 2, 0x1E to 0x21 with behaviour 3 and 0x15 with behaviour 4. Each _ALT name holds
     * the same number as its partner.
     */
    public static final int VARIANT_10 = 0xA;
    public static final int VARIANT_10_ALT = 0xA;
    public static final int VARIANT_11 = 0xB;
    public static final int VARIANT_12 = 0xC;
    public static final int VARIANT_13 = 0xD;
    public static final int VARIANT_14 = 0xE;
    public static final int VARIANT_15 = 0xF;
    public static final int VARIANT_15_ALT = 0xF;
    public static final int VARIANT_20 = 0x14;
    public static final int VARIANT_20_ALT = 0x14;
    public static final int VARIANT_21 = 0x15;
    public static final int VARIANT_21_ALT = 0x15;
    public static final int VARIANT_30 = 0x1E;
    public static final int VARIANT_30_ALT = 0x1E;
    public static final int VARIANT_31 = 0x1F;
    public static final int VARIANT_32 = 0x20;
    public static final int VARIANT_33 = 0x21;
    public static final int VARIANT_33_ALT = 0x21;
    public static final int VARIANT_50 = 0x32;
    public static final int VARIANT_50_ALT = 0x32;
    public static final int VARIANT_51 = 0x33;
    public static final int VARIANT_52 = 0x34;
    public static final int VARIANT_53 = 0x35;
    public static final int VARIANT_54 = 0x36;
    public static final int VARIANT_54_ALT = 0x36;
    public static final int VARIANT_60 = 0x3C;
    public static final int VARIANT_60_ALT = 0x3C;
    public static final int VARIANT_61 = 0x3D;
    public static final int VARIANT_62 = 0x3E;
    public static final int VARIANT_63 = 0x3F;
    public static final int VARIANT_63_ALT = 0x3F;
    public static final int VARIANT_70 = 0x46;
    public static final int VARIANT_70_ALT = 0x46;
    public static final int VARIANT_71 = 0x47;
    public static final int VARIANT_72 = 0x48;
    public static final int VARIANT_73 = 0x49;
    public static final int VARIANT_73_ALT = 0x49;
    /**
     * The _ALT and _B names repeat the values of the plain PART_ID names, so any two with the same
     * number are interchangeable.
     */
    public static final byte PART_ID_29 = 29;
    public static final byte PART_ID_24 = 24;
    public static final byte PART_ID_19 = 19;
    public static final int PART_ID_54 = 54;
    public static final int PART_ID_56 = 56;
    public static final int PART_ID_58 = 58;
    public static final int PART_ID_60 = 60;
    public static final int PART_ID_62 = 62;
    public static final int PART_ID_64 = 64;
    public static final int PART_ID_47 = 47;
    public static final int PART_ID_49 = 49;
    public static final int PART_ID_51 = 51;
    public static final int PART_ID_53 = 53;
    public static final int PART_ID_55 = 55;
    public static final int PART_ID_54_ALT = 54;
    public static final int PART_ID_56_ALT = 56;
    public static final int PART_ID_58_ALT = 58;
    public static final int PART_ID_60_ALT = 60;
    public static final int PART_ID_62_ALT = 62;
    public static final int PART_ID_64_ALT = 64;
    public static final int PART_ID_54_B = 54;
    public static final int PART_ID_60_B = 60;
    public static final int PART_ID_58_B = 58;
    public static final int PART_ID_56_B = 56;
    public static final int PART_ID_62_B = 62;
    public static final int PART_ID_64_B = 64;
    private static final int MAX_LINKS = 2;
    /**
     * Passed into every user object the builders attach to a mesh, so each mesh can be traced back
     * to this actor.
     */
    private int actorId;
    private int renderLayer;
    protected int behaviorType;
    protected int variant;
    private float scale;
    protected float heading;
    /**
     * Advanced by 0.1 on each update and fed to Math.sin for the vertical bob of behaviour-3
     * actors.
     */
    private float wobblePhase;
    /**
     * With behaviour 3, turns on the sine bob in update even when the variant is not 0x21.
     */
    protected boolean hovering;
    protected Vector3D position;
    /**
     * Created only by the type 1 and type 2 builders; it stays null for types 3 and 4, so
     * updateController and deactivate need one of those two types.
     */
    protected AnimatedBillboard controller;
    protected Group parentGroup;
    protected World world;
    /**
     * For behaviour 3 this is the GameStage.meshes array itself, not a copy, so changes to its
     * entries are shared with GameStage.
     */
    protected Mesh[] meshes;
    /**
     * One bounding box per mesh, built at the start position; allocateMeshes sets it to null for
     * behaviour 4, so getPart must not be used then.
     */
    protected BoundingBox[] parts;
    protected Keyframe[] keyframes;
    /**
     * Start time of the current segment. For behaviour 4 it can lie in the future, which makes
     * progress negative during the pause.
     */
    protected long lastKeyTime;
    protected long keyDuration;
    /**
     * fromIndex and toIndex are the keyframes being blended. endIndex marks where a non-ping-pong
     * loop resumes and where a backward ping-pong pass stops.
     */
    protected int fromIndex;
    protected int toIndex;
    protected int endIndex;
    protected boolean pingPong;
    /**
     * Either 1 or -1, added to toIndex at each keyframe step; the ping-pong logic only reverses
     * it.
     */
    protected int direction;
    protected SceneActor previous;
    protected SceneActor next;

    public SceneActor(int actorId) {
        this.actorId = actorId;
    }

    /**
     * Drops every reference the actor holds and asks the VM to collect. The actor cannot be
     * updated or built afterwards, since meshes and keyframes are now null.
     */
    public final void release() {
        this.previous = null;
        this.next = null;
        this.keyframes = null;
        this.parts = null;
        this.controller = null;
        this.parentGroup = null;
        this.world = null;
        this.meshes = null;
        System.gc();
    }

    public final void setRenderLayer(int layer) {
        this.renderLayer = layer;
    }

    public final int getRenderLayer() {
        return this.renderLayer;
    }

    public final boolean isPingPong() {
        return this.pingPong;
    }

    /**
     * Direction is always reset to forward, so the next pass runs toward the last keyframe.
     */
    public final void setPingPong(boolean pingPong) {
        this.pingPong = pingPong;
        this.direction = 1;
    }

    /**
     * The fields are set before initBehavior because the builders read position, scale, heading,
     * parentGroup and world. No keyframes are set here; setKeyframes must follow before update.
     */
    public final void configure(int behavior, int variant, float x, float y, float z, float scale, float heading, Group group, World world) {
        this.behaviorType = behavior;
        this.variant = variant;
        this.scale = scale;
        this.heading = heading;
        this.parentGroup = group;
        this.world = world;
        this.position = new Vector3D(x, y, z);
        initBehavior();
    }

    /**
     * The type 1, 2 and 4 builders already add meshes[0] to this.world, so calling this with the
     * same world adds that mesh again.
     */
    public final void addToWorld(World w) {
        for (int i = 0; i < this.meshes.length; i++) {
            w.addChild(this.meshes[i]);
        }
    }

    /**
     * Behaviour-3 actors return at once and keep their meshes visible; every other type has all
     * its meshes disabled.
     */
    public final void hideUnlessStatic() {
        if (this.behaviorType == 3) {
            return;
        }
        for (int i = 0; i < this.meshes.length; i++) {
            SniperMIDlet.setNodeEnabled(false, false, this.meshes[i]);
        }
    }

    public final void hideMeshes() {
        for (int i = 0; i < this.meshes.length; i++) {
            SniperMIDlet.setNodeEnabled(false, false, this.meshes[i]);
        }
    }

    /**
     * Advances the billboard animation to the current stage time; a null controller (types 3 and
     * 4) throws here.
     */
    public final void updateController() {
        this.controller.update(GameStage.getTime());
    }

    private final void startController() {
        this.controller.setFrame(0);
        this.controller.setRendering(true);
    }

    /**
     * Stops and rewinds the billboard, then disables meshes[0], which is the billboard's mesh for
     * types 1 and 2.
     */
    public final void deactivate() {
        this.controller.setRendering(false);
        this.controller.reset();
        SniperMIDlet.setNodeEnabled(false, false, this.meshes[0]);
    }

    /**
     * Returns the live vector that update overwrites on every frame, not a snapshot.
     */
    public final Vector3D getPosition() {
        return this.position;
    }

    /**
     * Gives the index at which the current pass ends. A ping-pong actor moving backward stops at
     * endIndex; every other case runs to the last keyframe. Example: with 8 keyframes and endIndex
     * 2, a forward pass ends at 7 and a backward pass ends at 2.
     */
    private final int computeLastIndex() {
        if (this.pingPong) {
            switch (this.direction) {
                case -1: {
                    return this.endIndex;
                }
                case 1: {
                    return this.keyframes.length - 1;
                }
            }
            return this.keyframes.length - 1;
        }
        return this.keyframes.length - 1;
    }

    /**
     * Without ping-pong the direction is forced back to 1, so a loop always steps forward.
     */
    private final void flipDirection() {
        if (this.pingPong) {
            this.direction *= -1;
        } else {
            this.direction = 1;
        }
    }

    /**
     * Picks the next target once a pass has ended, before flipDirection runs. Ping-pong going
     * forward turns back to length-2 and going backward turns to 1. Otherwise toIndex jumps to
     * endIndex. Example: 8 frames, endIndex 1, no ping-pong: after 6 to 7 the actor blends from 7
     * to 1, then 1 to 2, and so on.
     */
    private final void resetToIndex() {
        if (this.pingPong) {
            switch (this.direction) {
                case -1: {
                    this.toIndex = 1;
                    break;
                }
                case 1: {
                    this.toIndex = this.keyframes.length - 1 - 1;
                    break;
                }
            }
        } else {
            this.toIndex = this.endIndex;
        }
    }

    /**
     * Advances the path on each frame. progress is the fraction of keyDuration elapsed since
     * lastKeyTime; at 1 or more the target becomes the new start and the next target is chosen.
     * After that, position and heading are blended between the two keyframes and all meshes are
     * placed. Example: keyDuration 12000, 3000 elapsed, from x 1.24 to x -0.74 gives progress
     * 0.25.
     */
    public final void update() {
        new Transform();
        this.wobblePhase = this.wobblePhase + 0.1f;
        long now = GameStage.getTime();
        float progress = (float) (now - this.lastKeyTime) * 1.0f / ((float) this.keyDuration * 1.0f);
        // Only one keyframe step is taken per call, so a long gap between calls skips no
        // keyframes; the new segment simply restarts from now.
        if (progress >= 1.0f) {
            this.fromIndex = this.toIndex;
            if (this.toIndex == computeLastIndex()) {
                resetToIndex();
                flipDirection();
                // Behaviour 4 waits a random 3000 to 10000 time units at the end of each pass by
                // dating the next segment in the future.
                if (this.behaviorType == 4) {
                    this.lastKeyTime = now + (long) MathUtils.randomInt(3000, 10000);
                } else {
                    this.lastKeyTime = now;
                }
            } else {
                this.lastKeyTime = now;
                this.toIndex += this.direction;
            }
            // The new segment's length comes from the keyframe being approached; progress restarts
            // at 0 so this frame draws the start keyframe.
            this.keyDuration = this.keyframes[this.toIndex].getDuration();
            progress = 0.0f;
        }
        // Runs before the new values are blended, so each mesh gets the negated previous position
        // and heading, with the same scale, before applyTransform places it at the new ones.
        for (int i = 0; i < this.meshes.length; i++) {
            SniperMIDlet.placeMesh(-this.position.getX(), -this.position.getY(), -this.position.getZ(), this.scale, -this.heading, this.meshes[i]);
        }
        this.position.setX(MathUtils.lerp(this.keyframes[this.fromIndex].getX(), this.keyframes[this.toIndex].getX(), progress));
        // Variant 0x21, or any behaviour-3 actor with hovering set, adds sin(wobblePhase)/50, a
        // bob of at most 0.02 units either way.
        if (this.behaviorType == 3 && (this.variant == 33 || this.hovering)) {
            float bob = (float) Math.sin(this.wobblePhase) / 50.0f;
            this.position.setY(MathUtils.lerp(this.keyframes[this.fromIndex].getY(), this.keyframes[this.toIndex].getY(), progress) + bob);
        } else {
            this.position.setY(MathUtils.lerp(this.keyframes[this.fromIndex].getY(), this.keyframes[this.toIndex].getY(), progress));
        }
        this.position.setZ(MathUtils.lerp(this.keyframes[this.fromIndex].getZ(), this.keyframes[this.toIndex].getZ(), progress));
        // Heading is blended from the two stored yaw values just as the coordinates are.
        this.heading = MathUtils.lerp(this.keyframes[this.fromIndex].getYaw(), this.keyframes[this.toIndex].getYaw(), progress);
        applyTransform();
    }

    private final void applyTransform() {
        for (int i = 0; i < this.meshes.length; i++) {
            SniperMIDlet.placeMesh(this.position.getX(), this.position.getY(), this.position.getZ(), this.scale, this.heading, this.meshes[i]);
        }
    }

    /**
     * Index i follows the mesh order; the array is null for behaviour 4.
     */
    public final BoundingBox getPart(int i) {
        return this.parts[i];
    }

    public final int getActorId() {
        return this.actorId;
    }

    public final int getBehaviorType() {
        return this.behaviorType;
    }

    public final int getVariant() {
        return this.variant;
    }

    /**
     * Calls the M3G setRenderingEnable on each mesh directly instead of going through
     * SniperMIDlet.setNodeEnabled.
     */
    public final void setMeshesRendering(boolean state) {
        for (int i = 0; i < this.meshes.length; i++) {
            this.meshes[i].setRenderingEnable(state);
        }
    }

    /**
     * Makes sure meshes has exactly n slots. If an array of that length already exists it is kept
     * unchanged, along with parts, and old entries stay until overwritten. A different length
     * replaces both arrays. n of 0 or less does nothing. parts gets n slots only for behaviours 1
     * to 3.
     */
    private final void allocateMeshes(int n) {
        if (n > 0) {
            if (this.meshes == null) {
                this.meshes = new Mesh[n];
                switch (this.behaviorType) {
                    case 1:
                    case 2:
                    case 3: {
                        this.parts = new BoundingBox[n];
                        break;
                    }
                    default: {
                        this.parts = null;
                        break;
                    }
                }
            } else if (n != this.meshes.length) {
                this.parts = null;
                this.meshes = null;
                this.meshes = new Mesh[n];
                switch (this.behaviorType) {
                    case 1:
                    case 2:
                    case 3: {
                        this.parts = new BoundingBox[n];
                        break;
                    }
                    default: {
                        this.parts = null;
                    }
                }
            }
        }
    }

    /**
     * Behaviour values other than 1 to 4 build nothing, leaving meshes null, so the loops over
     * meshes in other methods would fail.
     */
    private final void initBehavior() {
        switch (this.behaviorType) {
            case 1: {
                buildSpriteMesh();
                break;
            }
            case 2: {
                buildEffectMesh();
                break;
            }
            case 3: {
                buildVariantMeshes();
                break;
            }
            case 4: {
                buildStaticMesh();
                break;
            }
        }
    }

    /**
     * Each variant pairs GameStage.meshes, taken by reference, with a table of type codes read at
     * index i. GameStage.meshes must therefore hold no more entries than the table: 5 for 0x1E and
     * 6 for the other three. Each mesh is placed, enabled, given a CountdownTimer and a bounding
     * box at the start position. Types 72 and 73 get a running index; other types get -1. Example
     * for 0x1F with {70,71,72,72,73,72}: indices -1, -1, 0, 1, 2, 3.
     */
    private final void buildVariantMeshes() {
        // Behaviour-3 actors start as forward, non-ping-pong loops; setPingPong afterwards can
        // change that.
        this.direction = 1;
        this.pingPong = false;
        switch (this.variant) {
            case 0x1E: {
                int[] types1 = new int[]{70, 71, 72, 73, 73};
                this.meshes = GameStage.meshes;
                this.parts = new BoundingBox[this.meshes.length];
                int index1 = 0;
                for (int i = 0; i < this.meshes.length; ++i) {
                    SniperMIDlet.placeMesh(this.position.getX(), this.position.getY(), this.position.getZ(), this.scale, this.heading, this.meshes[i]);
                    SniperMIDlet.setNodeEnabled(true, true, this.meshes[i]);
                    // Type 72 gets 4 as the third CountdownTimer argument and type 73 gets 2. The
                    // shared index counts only these two types.
                    if (types1[i] == 72 || types1[i] == 73) {
                        if (types1[i] == 72) {
                            this.meshes[i].setUserObject(new CountdownTimer(this.actorId, types1[i], 4, index1));
                        } else {
                            this.meshes[i].setUserObject(new CountdownTimer(this.actorId, types1[i], 2, index1));
                        }
                        ++index1;
                    } else {
                        this.meshes[i].setUserObject(new CountdownTimer(this.actorId, types1[i], 2, -1));
                    }
                    this.parts[i] = BoundingBox.fromMesh(this.meshes[i], this.position.getX(), this.position.getY(), this.position.getZ(), this.heading);
                }
                break;
            }
            case 0x1F: {
                int[] types2 = new int[]{70, 71, 72, 72, 73, 72};
                this.meshes = GameStage.meshes;
                this.parts = new BoundingBox[this.meshes.length];
                int index2 = 0;
                for (int i = 0; i < this.meshes.length; ++i) {
                    SniperMIDlet.placeMesh(this.position.getX(), this.position.getY(), this.position.getZ(), this.scale, this.heading, this.meshes[i]);
                    SniperMIDlet.setNodeEnabled(true, true, this.meshes[i]);
                    if (types2[i] == 72 || types2[i] == 73) {
                        if (types2[i] == 72) {
                            this.meshes[i].setUserObject(new CountdownTimer(this.actorId, types2[i], 4, index2));
                        } else {
                            this.meshes[i].setUserObject(new CountdownTimer(this.actorId, types2[i], 2, index2));
                        }
                        ++index2;
                    } else {
                        this.meshes[i].setUserObject(new CountdownTimer(this.actorId, types2[i], 2, -1));
                    }
                    this.parts[i] = BoundingBox.fromMesh(this.meshes[i], this.position.getX(), this.position.getY(), this.position.getZ(), this.heading);
                }
                break;
            }
            case 0x20: {
                int[] types3 = new int[]{70, 71, 73, 73, 72, 72};
                this.meshes = GameStage.meshes;
                this.parts = new BoundingBox[this.meshes.length];
                int index3 = 0;
                for (int i = 0; i < this.meshes.length; ++i) {
                    SniperMIDlet.placeMesh(this.position.getX(), this.position.getY(), this.position.getZ(), this.scale, this.heading, this.meshes[i]);
                    SniperMIDlet.setNodeEnabled(true, true, this.meshes[i]);
                    if (types3[i] == 72 || types3[i] == 73) {
                        if (types3[i] == 72) {
                            this.meshes[i].setUserObject(new CountdownTimer(this.actorId, types3[i], 4, index3));
                        } else {
                            this.meshes[i].setUserObject(new CountdownTimer(this.actorId, types3[i], 2, index3));
                        }
                        ++index3;
                    } else {
                        this.meshes[i].setUserObject(new CountdownTimer(this.actorId, types3[i], 2, -1));
                    }
                    this.parts[i] = BoundingBox.fromMesh(this.meshes[i], this.position.getX(), this.position.getY(), this.position.getZ(), this.heading);
                }
                break;
            }
            case 0x21: {
                int[] types4 = new int[]{70, 71, 73, 73, 72, 72};
                this.meshes = GameStage.meshes;
                this.parts = new BoundingBox[this.meshes.length];
                int index4 = 0;
                for (int i = 0; i < this.meshes.length; ++i) {
                    SniperMIDlet.placeMesh(this.position.getX(), this.position.getY(), this.position.getZ(), this.scale, this.heading, this.meshes[i]);
                    SniperMIDlet.setNodeEnabled(true, true, this.meshes[i]);
                    if (types4[i] == 72 || types4[i] == 73) {
                        if (types4[i] == 72) {
                            this.meshes[i].setUserObject(new CountdownTimer(this.actorId, types4[i], 4, index4));
                        } else {
                            this.meshes[i].setUserObject(new CountdownTimer(this.actorId, types4[i], 2, index4));
                        }
                        ++index4;
                    } else {
                        this.meshes[i].setUserObject(new CountdownTimer(this.actorId, types4[i], 2, -1));
                    }
                    this.parts[i] = BoundingBox.fromMesh(this.meshes[i], this.position.getX(), this.position.getY(), this.position.getZ(), this.heading);
                }
                break;
            }
        }
    }

    /**
     * Starts the first segment, frame 0 to frame 1, at the current time, so frames needs at least
     * two entries. keyDuration keeps its earlier value until a segment completes and reloads it
     * from keyframes[toIndex]. end becomes endIndex, read by computeLastIndex and resetToIndex.
     */
    public final void setKeyframes(Keyframe[] frames, int end) {
        this.keyframes = frames;
        this.endIndex = end;
        this.fromIndex = 0;
        this.toIndex = 1;
        this.lastKeyTime = GameStage.getTime();
    }

    /**
     * Only variant 0x15 builds anything: one mesh loaded from the bus model file, then placed,
     * enabled and added to the world. Other variants leave meshes unset.
     */
    private final void buildStaticMesh() {
        switch (this.variant) {
            case 0x15: {
                allocateMeshes(1);
                this.meshes[0] = SniperMIDlet.loadMesh("/r/mesh_bus.m3g", 19);
                SniperMIDlet.placeMesh(this.position.getX(), this.position.getY(), this.position.getZ(), this.scale, this.heading, this.meshes[0]);
                SniperMIDlet.setNodeEnabled(true, true, this.meshes[0]);
                this.world.addChild(this.meshes[0]);
                break;
            }
        }
    }

    /**
     * Touches only meshes[0], the single mesh of types 1, 2 and 4; for type 3 the other meshes
     * stay in the world.
     */
    public final void removeFromWorld() {
        SniperMIDlet.setNodeEnabled(false, false, this.meshes[0]);
        this.world.removeChild(this.meshes[0]);
    }

    /**
     * Builds a looping billboard from one of the first four GameStage sprites, chosen by variant.
     * Its mesh is tagged with an AmmoCounter carrying the variant number in decimal (0x32 gives
     * 50). The variant must be 0x32 to 0x35; otherwise controller stays null and the setPosition
     * call below throws.
     */
    private final void buildSpriteMesh() {
        allocateMeshes(1);
        boolean loop = true;
        float time = 0.1f;
        boolean randomFrame = true;
        switch (this.variant) {
            case 0x32: {
                this.controller = new AnimatedBillboard(GameStage.sprites[0], this.parentGroup, time, 0.5f, loop);
                this.meshes[0] = this.controller.getMesh();
                this.meshes[0].setUserObject(new AmmoCounter(this.actorId, 50));
                break;
            }
            case 0x33: {
                this.controller = new AnimatedBillboard(GameStage.sprites[1], this.parentGroup, time, 0.5f, loop);
                this.meshes[0] = this.controller.getMesh();
                this.meshes[0].setUserObject(new AmmoCounter(this.actorId, 51));
                break;
            }
            case 0x34: {
                this.controller = new AnimatedBillboard(GameStage.sprites[2], this.parentGroup, time, 0.5f, loop);
                this.meshes[0] = this.controller.getMesh();
                this.meshes[0].setUserObject(new AmmoCounter(this.actorId, 52));
                break;
            }
            case 0x35: {
                this.controller = new AnimatedBillboard(GameStage.sprites[3], this.parentGroup, time, 0.5f, loop);
                this.meshes[0] = this.controller.getMesh();
                this.meshes[0].setUserObject(new AmmoCounter(this.actorId, 53));
                break;
            }
        }
        // The bounding box is raised by the billboard's half size, so it is measured about the
        // sprite's middle rather than the foot position.
        this.controller.setPosition(this.position.getX(), this.position.getY(), this.position.getZ());
        this.parts[0] = BoundingBox.fromMesh(this.meshes[0], this.position.getX(), this.position.getY() + this.controller.getHalfSize(), this.position.getZ(), this.heading);
        this.world.addChild(this.meshes[0]);
    }

    /**
     * Builds the same way as buildSpriteMesh but with a faster 0.05 timing, a 1.0 size argument
     * and a Countdown user object. Variants map to sprites 7, 9, 10 and 8 in that order. Unlike
     * the sprite builder, it also rewinds and starts the animation at once.
     */
    private final void buildEffectMesh() {
        allocateMeshes(1);
        int index = 0;
        boolean loop = true;
        float time = 0.05f;
        switch (this.variant) {
            case 0x3C: {
                this.controller = new AnimatedBillboard(GameStage.sprites[7], this.parentGroup, time, 1.0f, loop);
                this.meshes[0] = this.controller.getMesh();
                this.meshes[0].setUserObject(new Countdown(this.actorId));
                break;
            }
            case 0x3D: {
                this.controller = new AnimatedBillboard(GameStage.sprites[9], this.parentGroup, time, 1.0f, loop);
                this.meshes[0] = this.controller.getMesh();
                this.meshes[0].setUserObject(new Countdown(this.actorId));
                break;
            }
            case 0x3E: {
                this.controller = new AnimatedBillboard(GameStage.sprites[10], this.parentGroup, time, 1.0f, loop);
                this.meshes[0] = this.controller.getMesh();
                this.meshes[0].setUserObject(new Countdown(this.actorId));
                break;
            }
            case 0x3F: {
                this.controller = new AnimatedBillboard(GameStage.sprites[8], this.parentGroup, time, 1.0f, loop);
                this.meshes[0] = this.controller.getMesh();
                this.meshes[0].setUserObject(new Countdown(this.actorId));
                break;
            }
        }
        startController();
        this.controller.setPosition(this.position.getX(), this.position.getY(), this.position.getZ());
        this.parts[0] = BoundingBox.fromMesh(this.meshes[0], this.position.getX(), this.position.getY() + this.controller.getHalfSize(), this.position.getZ(), this.heading);
        this.world.addChild(this.meshes[0]);
    }

    public final AnimatedBillboard getController() {
        return this.controller;
    }

    /**
     * Returns four points on the y = 0 plane, centred on the origin, each inset 0.05 from the
     * box's x and z edges. Order: (-x,-z), (-x,+z), (+x,-z), (+x,+z). Example: width 0.5 and depth
     * 0.3 give offsets 0.2 and 0.1. A side shorter than 0.1 gives a negative offset, so those
     * corners swap sides.
     */
    public static final float[][] computeCornerOffsets(BoundingBox b) {
        float w = Math.abs(b.getMax().getX() - b.getMin().getX());
        float d = Math.abs(b.getMax().getZ() - b.getMin().getZ());
        float cz = 0.0f;
        float cy = 0.0f;
        float cx = 0.0f;
        float inset = 0.05f;
        float halfW = w / 2.0f;
        float halfD = d / 2.0f;
        float offX = halfW - inset;
        float offZ = halfD - inset;
        float[][] corners = new float[4][3];
        for (int i = 0; i < 4; ++i) {
            switch (i) {
                case 0: {
                    corners[i][0] = cx - offX;
                    corners[i][2] = cz - offZ;
                    break;
                }
                case 1: {
                    corners[i][0] = cx - offX;
                    corners[i][2] = cz + offZ;
                    break;
                }
                case 2: {
                    corners[i][0] = cx + offX;
                    corners[i][2] = cz - offZ;
                    break;
                }
                case 3: {
                    corners[i][0] = cx + offX;
                    corners[i][2] = cz + offZ;
                    break;
                }
            }
            corners[i][1] = 0.0f;
        }
        return corners;
    }

    /**
     * previous and next are only stored here; release clears both without relinking neighbours, so
     * the list owner must unlink the actor first.
     */
    public final SceneActor getPrevious() {
        return this.previous;
    }

    public final SceneActor getNext() {
        return this.next;
    }

    public final void setPrevious(SceneActor p) {
        this.previous = p;
    }

    public final void setNext(SceneActor n) {
        this.next = n;
    }
}
