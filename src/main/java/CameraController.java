import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;

/**
 * Camera rig made of a Group holding an M3G Camera.
 * <p>
 * In manual control the direction keys drive a two-axis slide position with
 * constant acceleration while held and deceleration after release. A zoom
 * cycle (MODE_IDLE, MODE_ZOOM_IN, MODE_ORBIT, MODE_ZOOM_OUT) narrows the field
 * of view to the target FOV over one second, allows free yaw/pitch rotation
 * while zoomed, and widens back to 60° over one second. In automatic control
 * the rig follows a keyframe path by linear interpolation.
 * <p>
 * Camera rotation: yaw (Y-axis), pitch (X-axis).
 */
public class CameraController {

    /** Camera paths indexed [trajectory][clip][keyframe]. */
    private Keyframe paths[][][] = {
            {
                    {
                            new Keyframe(-1.33f, 1.29f, 1.84f, -24f, -13f, 0),
                            new Keyframe(1.22f, 1.29f, 2.98f,  19f, -10f, 3000),
                    },
                    {
                            new Keyframe(1.22f, 1.29f, 2.98f,  19f, -10f, 0),
                            new Keyframe(0.26f, 1.52f, 3.54f,  0f, -8f, 3000),
                    },
                    {
                            new Keyframe(0.26f, 1.52f, 3.54f,  0f, -8f, 0),
                            new Keyframe(1.79f, 0.48f, 1.14f,  45f, 5f, 6000),
                    },
            },
            {
                    {
                            new Keyframe(1f, 2.14f, 2.56f, -11f, -5f, 0),
                            new Keyframe(0.85f, 1f, 2.24f,  -21f, 8f, 3000),
                    },
                    {
                            new Keyframe(0.85f, 1f, 2.24f,  -21f, 8f, 0),
                            new Keyframe( -0.9f, 1.09f, 1.26f, -46f, -2f, 3000),
                    },
                    {
                            new Keyframe( -0.9f, 1.09f, 1.26f, -46f, -2f, 0),
                            new Keyframe(4.06f, 0.24f, 0.11f,  45f, -30f, 3000),
                    },
            },
            {
                    {
                            new Keyframe(2.88f, 2.07f, 0.76f,  41f, 8f, 0),
                            new Keyframe(1.59f, 1.86f, 2.18f,  23f, 4f, 3000),
                    },
                    {
                            new Keyframe(1.59f, 1.86f, 2.18f,  23f, 4f, 0),
                            new Keyframe(-2.05f, 1.08f, 1.6f, -30f, 4f, 3000),
                    },
                    {
                            new Keyframe(-2.05f, 1.08f, 1.6f, -30f, 4f, 0),
                            new Keyframe(-0.4f, 0.36f, 2.96f,  -8f, 3f, 3000),
                    },
            },
            {
                    {
                            new Keyframe(3.38f, 1.72f, -1.92f,  93f, 0f, 0),
                            new Keyframe(3.04f, 1.54f, -0.11f,  61f, 3f, 3000),
                    },
                    {
                            new Keyframe(3.04f, 1.54f, -0.11f,  61f, 3f, 0),
                            new Keyframe(2.06f, 1.54f,  0.24f, 52f, 4f, 3000),
                    },
                    {
                            new Keyframe(2.06f, 1.54f,  0.24f, 52f, 4f, 0),
                            new Keyframe(1.43f, 0.61f, -0.34f,  62f, -4f, 3000),
                    },
            },

    };
    /**
     * A single path sits in an extra outer array, and only index 0 is used. The first and last
     * keyframes match, so the path ends where it starts.
     */
    private Keyframe[][] defaultPath = {
            {
                    new Keyframe(2.64f, 0.08f, 0.4f, 66f, 3f, 0),
                    new Keyframe(2.64f, 1.14f, 0.4f, 66f, 28f, 2200),
                    new Keyframe(2.11f, 1.50f, 0.20f, 39f, 38f, 2000),
                    new Keyframe(1.64f, 1.66f, 0.28f, 4f, 10f, 2000),
                    new Keyframe(0.92f, 1.66f, 0.08f, -45f, -34f, 2000),
                    new Keyframe(1.32f, 0.58f, -0.27f, 49f, -38f, 5000),
                    new Keyframe(0.56f, 0.39f, -1.51f, 120f, 4f, 2000),
                    new Keyframe(-0.32f, 0.35f, -1.39f, 59f, 6f, 2000),
                    new Keyframe(-1.36f, 0.36f, -0.84f, -81f, 7f, 2000),
                    new Keyframe(-1.46f, 0.33f, 0.39f, -59f, 0f, 2000),
                    new Keyframe(-0.77f, 0.56f, 0.66f, -53f, 51f, 2000),
                    new Keyframe(0.43f, 2.77f, 1.29f, 17f, -33f, 2000),
                    new Keyframe(2.55f, 0.78f, 0.7f, 57f, -49f, 2000),
                    new Keyframe(2.64f, 0.08f, 0.4f, 66f, 3f, 2000),
            }

    };
    // ---------------------------------------------------------------------------
    // Motion constants
    // ---------------------------------------------------------------------------
    private static final float unitScale = 1.0f;
    private static final float halfFactor = 0.5f;
    private static final float panDip = 0.1f; // vertical dip distance of the pan
    private static final float nearOne = 0.9f;
    private static final float minStep = 0.10f; // rotation step increment in orbit mode
    private static final float maxTiltRate = 30f;
    private static final float maxPitch = 90f; // pitch clamp
    private static final float minPitch = -90f; // pitch clamp
    private static final float fullTurn = 360f;
    private static final float negativeFullTurn = -360f;

    private static final long msPerSecond = 1000L;
    private static final float defaultFov = 60f; // normal view FOV

    private static final float zoomFov = 3f;
    private static final float turnGain = 0.24f;
    private static final float zero = 0f;
    private static final double cameraBase = 0.8465909361839294;

    private static final double focalDistance = cameraBase / Math.tan(Math.toRadians(30d));
    /**
     * cameraBase cancels out here. The argument is cameraBase / (cameraBase / tan 30°) = tan 30° ≈
     * 0.577, so viewAngle depends only on that 30° and on what atanCordic returns.
     */
    private static final double viewAngle = 2d * Cordic.atanCordic(cameraBase / focalDistance);
    private static final double halfFovDegrees = 30d;
    private static final double halfViewAngle = viewAngle / 2d;

    private static final float unit = 1.0f;
    private static final float slideDecel = 30f; // slide deceleration after a key is released
    private static final float accel = 40f; // slide acceleration while a key is held
    // FOV zoom modes
    public static final int MODE_IDLE = 0;
    public static final int MODE_ZOOM_IN = 1;
    public static final int MODE_ORBIT = 2;
    public static final int MODE_ZOOM_OUT = 3;
    private static final float panDurationMs = 800.0f;
    private static final float holdDurationMs = 1500.0f;
    private static final float returnDurationMs = 500.0f;
    public static final float maxDistance = 2800.0f;
    public static final long defaultHoldMs = 1500L;
    private boolean pitchPositive = false;
    private boolean pitchNegative = false;
    private boolean yawPositive = false;
    private boolean yawNegative = false;

    // ---------------------------------------------------------------------------
    // Transform state — camera position and orientation.
    // posX/Y/Z are the group position, yaw/pitch are degrees; home values are
    // the pose restored after leaving orbit mode.
    // ---------------------------------------------------------------------------
    private Transform groupTransform = new Transform();
    private float[] matrix = new float[16];

    private float posX, posY, posZ;
    private float homeX, homeY, homeZ;
    private float homeYaw, homePitch;
    private float yaw;
    private float pitch;
    private float swayPhase;
    // ---------------------------------------------------------------------------
    // FOV zoom mode — caches for timed perspective transitions
    // ---------------------------------------------------------------------------
    private float fov;
    private float aspectRatio;
    private float transitionProgress;
    // ---------------------------------------------------------------------------
    // Rotation matrix built from yaw/pitch — updated by updateBasis(), read by getViewDirection().
    // ---------------------------------------------------------------------------
    private Transform lookBasis = new Transform();
    private Group root;
    private Camera camera;
    private float targetFov;
    private long modeStartTime;
    private int mode;
    // ---------------------------------------------------------------------------
    // Pan state — timed vertical dip, hold and return
    // ---------------------------------------------------------------------------
    private boolean panning = false;
    private boolean returning = false;
    private boolean holding = false;
    private float dipY;
    private long panStartTime;
    private long holdStartTime;
    private long returnStartTime;

    private boolean[] dragging = {
            false, false};

    // ---------------------------------------------------------------------------
    // Acceleration slide drag state
    // Each axis accelerates from its start position while the key is held.
    // When the key is released, the slide decelerates to rest.
    // ---------------------------------------------------------------------------
    private boolean[] settling = {
            false, false};
    private long[] dragStartTimes = {
            0L, 0L};
    private long[] settleStartTimes = {
            0L, 0L};
    /**
     * These are static, so every CameraController shares one slide position, and
     * getSlideX/getSlideY read whichever instance wrote last.
     */
    private static float slideX, slideY;
    private static float savedSlideX, savedSlideY;
    private float dragStartX, dragStartY;
    private float velocityX, velocityY;
    private float speedX, speedY;
    private float prevSlideX, prevSlideY;

    // ---------------------------------------------------------------------------
    // Hold-press state — time a direction key was pressed.
    // ---------------------------------------------------------------------------
    private long pressTime;


    public boolean pathFinished = false;
    private short segmentIndex;
    private short nextSegment;
    private boolean userControl;
    /**
     * Static, so it is shared across instances like the slide position.
     */
    private static boolean locked;
    private long segmentDuration;
    private long segmentStart;
    // Currently selected waypoint sequence to interpolate
    private Keyframe[] currentPath;

    /**
     * Creates the camera with a start position and path seed.
     *
     * @param width   canvas width  (for the aspect ratio)
     * @param height  canvas height (for the aspect ratio)
     * @param traj    trajectory index into paths
     * @param clip    clip index within the trajectory
     * @param demo   true = seed from the default path
     */
    public CameraController(int width, int height, int traj, int clip, boolean demo) {
        camera = new Camera();
        // height must be nonzero. The ratio is computed in float, so zero gives an infinite or NaN
        // aspect ratio here rather than an exception.
        aspectRatio = (float) width / (float) height;
        fov = defaultFov;
        targetFov = zoomFov;
        camera.setPerspective(fov, aspectRatio, 0.1f, 30.0f);
        camera.postRotate(zero, 0f, 1f, zero);
		camera.postRotate(zero, 1f, zero, zero);
        swayPhase = zero;
        root = new Group();
        // Seed position from the first keyframe of the chosen path
        if (demo) {
            posX = defaultPath[0][0].getX();
            posY = defaultPath[0][0].getY();
            posZ = defaultPath[0][0].getZ();
            yaw = defaultPath[0][0].getYaw();
            pitch = defaultPath[0][0].getPitch();
            currentPath = defaultPath[0];
        } else {
            // traj must be 0..3 and clip 0..2 to index the paths table.
            posX = paths[traj][clip][0].getX();
            posY = paths[traj][clip][0].getY();
            posZ = paths[traj][clip][0].getZ();
            yaw = paths[traj][clip][0].getYaw();
            pitch = paths[traj][clip][0].getPitch();
            currentPath = paths[traj][clip];
        }
        savedSlideX = 88.0f;
        savedSlideY = 74.0f;
        homeYaw = yaw;
        homePitch = pitch;
        homeX = posX;
        homeY = posY;
        homeZ = posZ;

        root.addChild(camera);
        updateBasis(); // initialise lookBasis from yaw/pitch

        root.getTransform(groupTransform);
        groupTransform.setIdentity();
			groupTransform.postTranslate(posX, posY, posZ);
		groupTransform.postRotate(yaw, zero, 1f, zero);
		groupTransform.postRotate(pitch, 1f, zero, zero);
		root.setTransform(groupTransform);
        // The slide starts at the centre (88, 102) that turnTowardSlide and computeSlide measure
        // from.
        slideX = 88f;
        slideY = 102f;
        userControl = true;
        locked = false;
        mode = MODE_IDLE;
    }

    public final void setTargetFov(float value) {
        // This is read at the start of each zoom-in and zoom-out. It must stay within the field of
        // view M3G setPerspective accepts, above 0 and below 180 degrees.
        targetFov = value;
    }

    public static final int getSlideX() {
        return (int) slideX;
    }

    public static final int getSlideY() {
        return (int) slideY;
    }

    public final void applyTransform() {
        updateBasis(); // keep lookBasis in sync with the new angles
        root.getTransform(groupTransform);
        groupTransform.setIdentity();
			groupTransform.postTranslate(posX, posY, posZ);
		groupTransform.postRotate(yaw, zero, 1f, zero);
		groupTransform.postRotate(pitch, 1f, zero, zero);
		root.setTransform(groupTransform);
    }

    public final void setAlignmentCenter() {
        root.setAlignment(null, 0x90, null, 0x90);
    }

    public final void updatePath() {
        final long now = GameStage.getTime();
        // Weight is the fraction of the segment that has elapsed, and both operands become float
        // before the divide. Example: 1500 ms into clip [0][0]'s 3000 ms segment gives weight 0.5,
        // so posX = -1.33 + 0.5 × (1.22 + 1.33) = -0.055. segmentDuration comes from the next
        // keyframe, so every keyframe after index 0 needs a positive duration.
        float weight = (now - segmentStart) * unit / (segmentDuration * unit);
        if (weight >= unit) {
            // segmentIndex == length - 2 means the last segment has just run out. The pose stays
            // at the last interpolated frame instead of snapping to the final keyframe, and that
            // pose becomes the new home for zoom and pan.
            if (segmentIndex == currentPath.length - 2) {
                pathFinished = true;
                userControl = true;
                homeYaw = yaw;
                homePitch = pitch;
                homeX = posX;
                homeY = posY;
                homeZ = posZ;
                return;
            }
            // Only one segment advances per call, and the clock restarts at now, so any time past
            // the segment's end is dropped after a long frame. nextSegment always stays at
            // segmentIndex + 1.
            segmentIndex = nextSegment;
            nextSegment++;
            segmentStart = now;
            segmentDuration = currentPath[nextSegment].getDuration();
            weight = 0f;
        }
        posX = MathUtils.lerp(currentPath[segmentIndex].getX(), currentPath[nextSegment].getX(), weight);
        posY = MathUtils.lerp(currentPath[segmentIndex].getY(), currentPath[nextSegment].getY(), weight);
        posZ = MathUtils.lerp(currentPath[segmentIndex].getZ(), currentPath[nextSegment].getZ(), weight);
        yaw = MathUtils.lerp(currentPath[segmentIndex].getYaw(), currentPath[nextSegment].getYaw(), weight);
        pitch = MathUtils.lerp(currentPath[segmentIndex].getPitch(), currentPath[nextSegment].getPitch(), weight);
        applyTransform();
    }

    /**
     * @return true when the player is in manual control (not on a path).
     */
    public final boolean hasUserControl() {
        return userControl;
    }

    /**
     * Sets manual/auto control mode.
     */
    public final void setUserControl(boolean state) {
        userControl = state;
    }

    /**
     * @return current group position as {x, y, z} in world units.
     */
    public final float[] getPosition() {
        return new float[]{posX, posY, posZ};
    }

    public final float getPosX() {
        return posX;
    }

    public final float getPosY() {
        return posY;
    }

    public final float getPosZ() {
        return posZ;
    }

    public final float getYaw() {
        return yaw;
    }

    public final float getPitch() {
        return pitch;
    }

    /**
     * @return current rotation as {pitch, yaw, roll} in degrees.
     */
    public final float[] getRotation() {
        return new float[]{
                pitch, yaw, zero};
    }

    /**
     * Returns the camera's current field of view in degrees.
     *
     * @return FOV in degrees
     */
    public final float getFov() {
        return fov;
    }

    /**
     * Switches to the given trajectory and clip from the paths grid.
     *
     * @param trajectory index of the trajectory group
     * @param clip       index of the clip within that trajectory
     */
    public final void selectPath(int trajectory, int clip) {
        // The segment counters are not reset here. Call beginPath to start the new path from its
        // first keyframe.
        currentPath = paths[trajectory][clip];
    }

    /**
     * Switches to the default path.
     */
    public final void selectDefaultPath() {
        currentPath = defaultPath[0];
    }

    // ---------------------------------------------------------------------------
    // Acceleration-based slide controls
    // ---------------------------------------------------------------------------

    private final void clearDragging() {
        {
            for (int i = 0; i < dragging.length; i++) {
                dragging[i] = false;
            }
        }
    }

    private final void clearSettling() {
        {
            for (int i = 0; i < settling.length; i++) {
                settling[i] = false;
            }
        }
    }

    private final void resetView() {
        computeSlide();
        clearDragging();
        clearSettling();
    }

    // ---------------------------------------------------------------------------
    // Accessors
    // ---------------------------------------------------------------------------

    /**
     * @return a fresh copy of the root group's local transform.
     */
    public final Transform copyTransform() {
        // This is the local transform only, unlike the composite transform read by syncFromGroup.
        Transform copy = new Transform();
        root.getTransform(copy);
        return copy;
    }

    /**
     * @return current X slide position.
     */
    public final int getCurrentSlideX() {
        return (int) slideX;
    }

    /**
     * @return current Y slide position.
     */
    public final int getCurrentSlideY() {
        return (int) slideY;
    }

    public Group getRoot() {
        return root;
    }

    /**
     * @return the underlying Camera object.
     */
    public Camera getCamera() {
        return camera;
    }

    /**
     * Returns the current FOV zoom mode: MODE_IDLE, MODE_ZOOM_IN, MODE_ORBIT, or MODE_ZOOM_OUT.
     */
    public final int getMode() {
        return mode;
    }

    /**
     * Returns true while zooming in or zoomed in.
     */
    public final boolean isZooming() {
        switch (mode) {
            case MODE_ZOOM_IN:
                return true;
            case MODE_ORBIT:
                return true;
            case MODE_IDLE:
            case MODE_ZOOM_OUT:
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------------------
    // Update and drag helpers
    // ---------------------------------------------------------------------------

    private final void updateDrag() {
        if (dragging[0]) {
            dragSlideX();
        }
        if (dragging[1]) {
            dragSlideY();
        }
        if (settling[0]) {
            settleSlideX();
        }
        if (settling[1]) {
            settleSlideY();
        }
    }

    private final void clampSlide() {
        // The slide range is x 0..176 and y 28..177, that is 88 ± 88 and 102 - 74 to 102 + 75.
        if (slideY <= 28f) {
            slideY = 28f;
        }
        if (slideY >= 177) {
            slideY = 177;
        }
        if (slideX <= 0f) {
            slideX = 0f;
        }
        if (slideX >= 176) {
            slideX = 176;
        }
    }

    private final void dragSlideY() {
        // Speed grows linearly while the key is held, and position is start + speed × elapsed, so
        // the displacement is v0·t + accel·t². Example: 0.5 s held from rest gives speed 20 and a
        // 10-unit move. pitchPositive moves the slide toward smaller y and wins when both pitch
        // keys are down.
        final float elapsed = (GameStage.getTime() - dragStartTimes[1]) * unit / msPerSecond;
        speedY = velocityY + accel * elapsed;
        if (pitchPositive) {
            speedY *= -1;
        } else {
            speedY = speedY;
        }
        slideY = dragStartY + speedY * elapsed;
        clampSlide();
    }

    private final void dragSlideX() {
        final float elapsed = (GameStage.getTime() - dragStartTimes[0]) * unit / msPerSecond;
        // Same rule as dragSlideY. yawPositive drives slideX toward smaller values and wins over
        // yawNegative.
        speedX = velocityX + accel * elapsed;
        if (yawPositive) {
            speedX *= -1;
        } else {
            speedX = speedX;
        }
        slideX = dragStartX + speedX * elapsed;
        clampSlide();
    }

    private final void settleSlideX() {
        final float elapsed = (GameStage.getTime() - settleStartTimes[0]) * unit / msPerSecond;
        if (velocityX != zero) {
            // Deceleration opposes the release velocity. Example: releasing at velocityX = -40
            // gives start - 40t + 30t², which bottoms out after about 0.67 s, 13.3 units past the
            // release point. The settle ends on the first frame the slide moves back, and
            // dragStartX keeps the last position before that reversal. With zero release velocity
            // nothing moves and settling stays set.
            final float decel = velocityX < zero ? slideDecel : -slideDecel;
            speedX = velocityX + decel * elapsed;
            prevSlideX = slideX;
            slideX = dragStartX + speedX * elapsed;
            clampSlide();
            if (decel > zero) {
                if (slideX > prevSlideX) {
                    settling[0] = false;
                    dragStartX = prevSlideX;
                }
            } else if (slideX < prevSlideX) {
                settling[0] = false;
                dragStartX = prevSlideX;
            }
        }
    }

    private final void settleSlideY() {
        final float elapsed = (GameStage.getTime() - settleStartTimes[1]) * unit / msPerSecond;
        if (velocityY != zero) {
            final float decel = velocityY < zero ? slideDecel : -slideDecel;
            speedY = velocityY + decel * elapsed;
            prevSlideY = slideY;
            slideY = dragStartY + speedY * elapsed;
            clampSlide();
            if (decel > zero) {
                // Unlike settleSlideX, the non-strict comparison also ends the settle on a frame
                // where the slide did not move, for example while it is held at a clamp.
                if (slideY >= prevSlideY) {
                    settling[1] = false;
                    dragStartY = prevSlideY;
                }
            } else if (slideY <= prevSlideY) {
                settling[1] = false;
                dragStartY = prevSlideY;
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Pan and hold — timed vertical motion
    // ---------------------------------------------------------------------------

    /**
     * Starts the downward pan.
     */
    public void startPan() {
        panning = true;
        returning = false;
        panStartTime = GameStage.getTime();
    }

    /**
     * Advances the pan animation by one frame. After completion, sets holding=true.
     */
    public void stepPan() {
        dipY = homeY - unit * panDip;
        // Progress is elapsed / 800 ms. Example: 400 ms in gives 0.5, so posY = homeY - 0.05. The
        // dip starts from homeY, not the current posY, and it completes only once progress exceeds
        // 1, on a frame after 800 ms.
        transitionProgress = (GameStage.getTime() - panStartTime) / panDurationMs;
        final float startY = transitionProgress > unit ? dipY : homeY +
                transitionProgress * (dipY - homeY);
        if (transitionProgress > unit) {
            panning = false;
            holding = true;
            holdStartTime = GameStage.getTime();
        }
        posY = startY;
        root.getTransform(groupTransform);
        groupTransform.setIdentity();
			groupTransform.postTranslate(posX, posY, posZ);
		groupTransform.postRotate(yaw, zero, 1f, zero);
		groupTransform.postRotate(pitch, 1f, zero, zero);
		root.setTransform(groupTransform);
    }

    /**
     * Advances the hold state and transitions to return when the hold duration expires.
     */
    public void stepHold() {
        // The hold lasts 1500 ms from the end of the pan, and the return starts on the first frame
        // after that.
        if (GameStage.getTime() - holdStartTime > holdDurationMs) {
            holding = false;
            returning = true;
            returnStartTime = GameStage.getTime();
        }
    }

    /**
     * Advances the return animation. After completion, sets returning=false.
     */
    public void stepReturn() {
        dipY = homeY - unit * panDip;
        // Same shape over 500 ms, from homeY - 0.1 back to homeY. transitionProgress is shared
        // with the pan, so it reports whichever phase ran last.
        transitionProgress = (GameStage.getTime() - returnStartTime) / returnDurationMs;
        final float startY = transitionProgress > unit ? homeY : dipY +
                transitionProgress * (homeY - dipY);
        if (transitionProgress > unit) {
            returning = false;
        }
        posY = startY;
        root.getTransform(groupTransform);
        groupTransform.setIdentity();
			groupTransform.postTranslate(posX, posY, posZ);
		groupTransform.postRotate(yaw, zero, 1f, zero);
		groupTransform.postRotate(pitch, 1f, zero, zero);
		root.setTransform(groupTransform);
    }

    /**
     * @return the normalized progress of the current pan or return.
     */
    public final float getTransitionProgress() {
        return transitionProgress;
    }

    /**
     * @return true during pan, hold, or return phases.
     */
    public final boolean isTransitioning() {
        return panning || returning || holding;
    }

    /**
     * @return true during the pan phase.
     */
    public final boolean isPanning() {
        return panning;
    }

    /**
     * @return true during the return-to-home phase.
     */
    public final boolean isReturning() {
        return returning;
    }

    /**
     * @return true during the hold phase at the lowered position.
     */
    public final boolean isHolding() {
        return holding;
    }

    /**
     * Per-frame entry point. When user-controlled, runs the slide drag loop,
     * rotates the camera by pitch/yaw keys in orbit mode, advances FOV
     * transitions and the pan animation.
     * <p>
     * When auto-controlled, calls {@link #updateFov()}, then {@link #updatePath()}
     * to advance the waypoint path.
     */
    public final void update() {
        if (userControl) {
            updateDrag();
            // Pitch keys take precedence, so yaw keys do not rotate while either pitch key is
            // held. Rotation happens only in MODE_ORBIT, but the slide drag runs in every mode.
            if (pitchPositive || pitchNegative) {
                if (mode == MODE_ORBIT) {
                    rotatePitch();
                }
            } else if (yawPositive || yawNegative) {
                if (mode == MODE_ORBIT) {
                    rotateYaw();
                }
            }
            switch (mode) {
                case MODE_ZOOM_IN:
                case MODE_ZOOM_OUT:
                    updateFov();
                    break;
                case MODE_IDLE:
                case MODE_ORBIT:
                default:
                    break;
            }
            if (panning) {
                stepPan();
            }
            if (holding) {
                stepHold();
            }
            if (returning) {
                stepReturn();
            }
        } else {
            // Under path control only the FOV and the path advance. Key state and the pan, hold
            // and return phases are not processed.
            updateFov();
            updatePath();
        }
    }

    // ---------------------------------------------------------------------------
    // Procedural camera sway
    // ---------------------------------------------------------------------------

    /**
     * Applies a sine-wave vertical offset to the camera.
     * Phase increments by data[1] each call; the offset is sin(phase) / data[0].
     *
     * @param data {amplitude divisor, phase step}
     */
    public final void applySway(float[] data) {
        // The offset is added to posY on each call rather than to a fixed base, so posY moves by
        // the running sum of the sines. data[0] must be nonzero. Example: data = {100, 0.1} adds
        // sin(0.1)/100 ≈ 0.001 on the first call.
        swayPhase += data[1];
        final float scale = (float) Math.sin(swayPhase) / data[0];
        posY += scale;
        applyTransform();
    }

    /**
     * Switches to automatic control and starts the current path.
     */
    public void beginPath() {
        userControl = false;
        segmentIndex = (short) zero;
        nextSegment = (short) unit;
        // The path needs at least two keyframes, because index 1 supplies the first segment's
        // duration. The duration of index 0 is never read.
        segmentDuration = currentPath[nextSegment].getDuration();
        segmentStart = GameStage.getTime();
    }

    // ---------------------------------------------------------------------------
    // Free rotation in orbit mode
    // ---------------------------------------------------------------------------

    /**
     * Returns the per-frame rotation increment in degrees.
     * In ORBIT mode: minStep, growing by minStep for every 250 ms the key is held.
     * Other modes return 1.
     */
    private float getRotationStep() {
        switch (mode) {
            case MODE_ORBIT:
                long holdMs = GameStage.getTime() - pressTime;
                // Example: a key held 600 ms gives inc = 2 and a step of 0.1 × 3 = 0.3° per frame.
                // pressTime is shared by both axes and is set only when an axis starts a new drag.
                int inc = (int) (holdMs / 250);
                return minStep * (inc + unit);
            case MODE_ZOOM_IN:
            case MODE_ZOOM_OUT:
            case MODE_IDLE:
            default:
                return unit;
        }
    }

    /**
     * Rotates yaw by the per-frame increment in the current direction.
     */
    private final void rotateYaw() {
        final float increment = getRotationStep();
        if (yawPositive) {
            yaw += increment;
        } else if (yawNegative) {
            yaw -= increment;
        }
        updateBasis();
        // Wrapping keeps yaw within (-360, 360). lookBasis was built just before the wrap, which
        // gives the same rotation either way.
        if (yaw >= fullTurn) {
            yaw -= fullTurn;
        } else if (yaw <= negativeFullTurn) {
            yaw += fullTurn;
        }
        // Position is reread from the group before the local transform is rebuilt with the new
        // angles.
        syncFromGroup();
        groupTransform.setIdentity();
        groupTransform.postTranslate(posX, posY, posZ);
        groupTransform.postRotate(yaw, 0, unit, 0);
        groupTransform.postRotate(pitch, unit, 0, 0);
        root.setTransform(groupTransform);
    }

    /**
     * Rotates pitch by the per-frame increment, clamped to ±90°.
     */
    private final void rotatePitch() {
        final float increment = getRotationStep();
        if (pitchPositive) {
            pitch += increment;
        } else if (pitchNegative) {
            pitch -= increment;
        }
        updateBasis();
        if (pitch > maxPitch) {
            pitch = maxPitch;
        } else if (pitch < minPitch) {
            pitch = minPitch;
        }
        syncFromGroup();
        groupTransform.setIdentity();
        groupTransform.postTranslate(posX, posY, posZ);
        groupTransform.postRotate(yaw, 0, unit, 0);
        groupTransform.postRotate(pitch, unit, 0, 0);
        root.setTransform(groupTransform);
    }

    /**
     * Builds the camera's rotation matrix from current yaw/pitch.
     */
    private final void updateBasis() {
        // Same yaw-then-pitch order as the group transform, so lookBasis matches the group's
        // rotation without its translation.
        lookBasis.setIdentity();
                lookBasis.postRotate(yaw, zero, 1f, zero);
            lookBasis.postRotate(pitch, 1f, zero, zero);
    }

    /**
     * Turns yaw/pitch by the offset of the slide position from its centre.
     */
    private final void turnTowardSlide() {
        // The slide centre is (88, 102), and the half-ranges are 88 horizontally and 74
        // vertically, as in computeSlide. The horizontal offset is boosted by turnGain, so nx
        // reaches ±1.24 at the edges. Example: slideX = 132 gives dx = 44, sx = 54.56 and nx =
        // 0.62, so yaw turns by 0.62 × halfViewAngle. slideY = 65 gives ny = -0.5, so pitch rises
        // by 15°.
        float dx = slideX - 88f;
        float adx = Math.abs(dx);
        adx *= turnGain;
        float sx = dx < 0f ? dx - adx : dx + adx;
        float dy = slideY - 102f;
        float ady = Math.abs(dy);
        ady *= 0f;
        float sy = dy < 0f ? dy - ady : dy + ady;
        float nx = sx / 88f;
        float ny = sy / 74f;
        float lat = MathUtils.lerp(0f, (float) halfViewAngle, Math.abs(nx));
        float lon = MathUtils.lerp(0f, 30f, Math.abs(ny));
        if (sx < 0f) yaw += lat;
        else yaw -= lat;
        if (sy < 0f) pitch += lon;
        else pitch -= lon;
    }

    /**
     * Sets the slide position from the yaw/pitch offset to the home angles.
     */
    private final void computeSlide() {
        // This maps back the other way from turnTowardSlide, but without the turnGain boost, so a
        // turn followed by computeSlide does not land on the same slide position. Example: pitch
        // 15° below home gives lonT = 0.5, sy = 37 and slideY = 139.
        float dLat = yaw - homeYaw;
        float dLon = pitch - homePitch;
        float latT = Math.abs(dLat) / (float) halfViewAngle;
        float lonT = Math.abs(dLon) / 30f;
        int sx = MathUtils.lerpInt(0, 88, latT);
        int sy = MathUtils.lerpInt(0, 74, lonT);
        if (dLon < 0f) slideY = 102 + sy;
        else slideY = 102 - sy;
        if (dLat < 0f) slideX = 88 + sx;
        else slideX = 88 - sx;
    }

    private final void refreshView() {
        turnTowardSlide();
        updateBasis();
        syncFromGroup();
        groupTransform.setIdentity();
			groupTransform.postTranslate(posX, posY, posZ);
		groupTransform.postRotate(yaw, zero, 1f, zero);
		groupTransform.postRotate(pitch, 1f, zero, zero);
		root.setTransform(groupTransform);
    }

    private final void advanceMode() {
        switch (mode) {
            case MODE_IDLE:
                mode = MODE_ZOOM_IN;
                break;
            case MODE_ZOOM_IN:
                mode = MODE_ORBIT;
                break;
            case MODE_ORBIT:
                mode = MODE_ZOOM_OUT;
                break;
            case MODE_ZOOM_OUT:
                mode = MODE_IDLE;
                break;
        }
    }

    /**
     * Toggles zoom. From idle, turns the camera toward the slide position and
     * starts zooming in; from orbit, restores the home angles and starts
     * zooming out. Ignored while a zoom transition is running.
     */
    public final void toggleZoom() {
        switch (mode) {
            // The slide is saved and the camera turned toward it before the zoom timer starts.
            // Zoom-in then lerps from 60° whatever the current fov is.
            case MODE_IDLE:
                savedSlideX = slideX;
                savedSlideY = slideY;
                locked = true;
                refreshView();
                modeStartTime = GameStage.getTime();
                advanceMode();
                break;
            case MODE_ORBIT:
                // resetView runs before the home angles are restored, so the slide is placed from
                // the orbit pose. It also stops any drag or settle in progress.
                resetView();
                pitch = homePitch;
                yaw = homeYaw;
                applyTransform();
                locked = false;
                advanceMode();
                modeStartTime = GameStage.getTime();
                break;
            // Presses during a running zoom transition are ignored, so each toggle waits for the
            // previous transition to finish.
            case MODE_ZOOM_IN:
            case MODE_ZOOM_OUT:
            default:
                break;
        }
    }

    public void onKeyDown(int code) {
        switch (code) {
            case 1:
                pitchPositive = true;
                // A second key on an axis that is already dragging does not restart the drag or
                // the step timer.
                if (!dragging[1]) {
                    startDrag(1);
                    pressTime = GameStage.getTime();
                }
                break;
            case 2:
                yawPositive = true;
                if (!dragging[0]) {
                    startDrag(0);
                    pressTime = GameStage.getTime();
                }
                break;
            case 5:
                yawNegative = true;
                if (!dragging[0]) {
                    startDrag(0);
                    pressTime = GameStage.getTime();
                }
                break;
            case 6:
                pitchNegative = true;
                if (!dragging[1]) {
                    startDrag(1);
                    pressTime = GameStage.getTime();
                }
                break;
        }
    }

    private final void startDrag(int axis) {
        switch (axis) {
            case 0:
                velocityX = 0f;
                speedX = 0f;
                dragStartX = slideX;
                dragging[0] = true;
                dragStartTimes[0] = GameStage.getTime();
                break;
            case 1:
                velocityY = 0f;
                speedY = 0f;
                dragStartY = slideY;
                dragging[1] = true;
                dragStartTimes[1] = GameStage.getTime();
                break;
        }
    }

    private final void endDrag(int axis) {
        switch (axis) {
            case 0:
                dragging[0] = false;
                settling[0] = true;
                dragStartX = slideX;
                // The velocity keeps its sign from the drag, and the settle integrates from the
                // release point with a fresh clock.
                velocityX = speedX;
                settleStartTimes[0] = GameStage.getTime();
                break;
            case 1:
                dragging[1] = false;
                settling[1] = true;
                dragStartY = slideY;
                velocityY = speedY;
                settleStartTimes[1] = GameStage.getTime();
                break;
        }
    }

    public final void resetCamera() {
        // This jumps straight to MODE_IDLE at 60° with no transition. As in toggleZoom, the slide
        // is placed from the pose before the home angles are restored.
        resetView();
        mode = MODE_IDLE;
        fov = defaultFov;
                    camera.setPerspective(fov, aspectRatio, 0.1f, 30.0f);
                        pitch = homePitch;
           yaw = homeYaw;
           applyTransform();
        locked = false;
    }

    public void onKeyUp(int code) {
        switch (code) {
            case 1:
                pitchPositive = false;
                // Releasing either key of an axis ends that axis's drag, even if the opposite key
                // is still held.
                if (dragging[1]) {
                    endDrag(1);
                }
                break;

            case 2:
                yawPositive = false;
                if (dragging[0]) {
                    endDrag(0);
                }
                break;
            case 5:
                yawNegative = false;
                if (dragging[0]) {
                    endDrag(0);
                }
                break;
            case 6:
                pitchNegative = false;
                if (dragging[1]) {
                    endDrag(1);
                }
                break;

        }
    }

    /**
     * Syncs cached position fields from the composite transform and returns them.
     */
    public float[] getSyncedPosition() {
        syncFromGroup();
        return new float[]{posX, posY, posZ};
    }

    /**
     * Reads the group's world-space translation into posX/posY/posZ.
     */
    private void syncFromGroup() {
        root.getCompositeTransform(groupTransform);
        groupTransform.get(matrix);
        // M3G Transform.get fills the array row-major, so elements 3, 7 and 11 are the translation
        // column. This is the composite transform, so any parent node's transform is included.
        posX = matrix[3];
        posY = matrix[7];
        posZ = matrix[11];
    }

    /**
     * Returns the world-space view direction by transforming the camera's
     * local forward (-Z) through the lookBasis matrix.
     *
     * @return float[3] {x, y, z} world-space look direction
     */
    public float[] getViewDirection() {
        final float[] vec = {zero, zero, -1f, zero}; // local forward, w=0 for direction
        lookBasis.transform(vec);
        return new float[]{vec[0], vec[1], vec[2]};
    }

    /**
     * Manages FOV zoom mode timed transitions.
     * <ul>
     * <li>MODE_ZOOM_IN: 60° to targetFov over 1 s, then MODE_ORBIT (free rotate).</li>
     * <li>MODE_ZOOM_OUT: targetFov to 60° over 1 s, then MODE_IDLE.</li>
     * </ul>
     */
    private final void updateFov() {
        switch (mode) {
            case MODE_ZOOM_IN:
                // Example: 500 ms into a zoom-in, fov = lerp(60, targetFov, 0.5), which is 31.5
                // with the default target of 3. After 1 s this switches the mode to MODE_ORBIT on
                // its own, without advanceMode.
                final float zoomInProgress = (GameStage.getTime() - modeStartTime) * unit / msPerSecond;
                if (zoomInProgress >= unit) {
                    mode = MODE_ORBIT;
                    fov = targetFov;
                    break;
                }
                fov = MathUtils.lerp(defaultFov, targetFov, zoomInProgress);
                break;
            case MODE_ZOOM_OUT:
                final float zoomOutProgress = (GameStage.getTime() - modeStartTime) * unit / msPerSecond;
                if (zoomOutProgress >= unit) {
                    mode = MODE_IDLE;
                    fov = defaultFov;
                    break;
                }
                // Zoom-out starts from targetFov, not from the current fov. A targetFov changed
                // during orbit therefore shows as a jump when zoom-out begins.
                fov = MathUtils.lerp(targetFov, defaultFov, zoomOutProgress);
                break;
            case MODE_IDLE:
            case MODE_ORBIT:
                break;
        }
        try {
            camera.setPerspective(fov, aspectRatio, 0.1f, 30.0f);
        } catch (Exception e) {
        }
    }
}
