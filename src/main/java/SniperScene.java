/*
 * Runs one enemy group in a scope-aiming scene, covering its timers, its animation states and the
 * overlays drawn around it. enterLevel sets targetCount and armed from behaviorType and variant,
 * allocates the per-target arrays, and resets the flags. After that, the caller runs updateAiming
 * each frame. An armed enemy goes through updateCombat: it waits aimDelay, then fires at each
 * target's own shotDelay, and the method returns true when a shot's roll hits. An unarmed enemy
 * goes through updateTiming: a settled crosshair lock schedules it, and it retires once idleDelay
 * passes. drawScene reads the same shared fields (onTarget, stable, scheduled, aiming, timeBase
 * and the delays) to draw a spinner, an indicator, a shrinking scope or an off-screen arrow.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public class SniperScene extends SceneActor {
  
  private static final int BAR_OFFSET = 10; 
  private static final int SIGHT_SPACING = 10; 
  /**
   * rollHitChance draws a number between ROLL_ODDS_MIN and ROLL_ODDS_MAX and counts a hit when the
   * draw is at most the odds. With odds at ROLL_ODDS_MAX every draw hits; with ROLL_ODDS_MIN only
   * a draw of 1 does.
   */
  private static final int ROLL_ODDS_MAX = 10; 
  private static final int BASE_RANGE_OFFSET = 10; 
  private static final int ROLL_ODDS_MIN = 1; 
  /**
   * After begin, the health bar of focusIndex shows in the type 3 scope view for this long;
   * updateCombat then clears justStarted.
   */
  private static final int JUST_STARTED_MS = 1500; 
  /**
   * Time the crosshair must stay on after its first touch before the lock counts as stable.
   * drawSpinner also shrinks its ring over this same span.
   */
  private static final int STABLE_LOCK_MS = 1000; 
  /**
   * Armed enemies: the wait from scheduleFire until the aim pose and the shot clocks start.
   */
  private static final int AIM_DELAY_MIN_MS = 5000; 
  private static final int AIM_DELAY_MAX_MS = 10000; 
  /**
   * Per-target gap between shots once aiming, drawn anew for each target.
   */
  private static final int SHOT_DELAY_MIN_MS = 9800; 
  private static final int SHOT_DELAY_MAX_MS = 15000; 
  /**
   * Unarmed enemies: time from scheduling until updateTiming retires the target.
   */
  private static final int IDLE_DELAY_MIN_MS = 4000; 
  private static final int IDLE_DELAY_MAX_MS = 7000; 
  /**
   * Ranges used by rescheduleTargets: part type 72 takes this longer range, part type 73 takes the
   * shorter range below.
   */
  private static final int FAST_DELAY_MIN_MS = 11800; 
  private static final int FAST_DELAY_MAX_MS = 17000; 
  private static final int SLOW_DELAY_MIN_MS = 5800; 
  private static final int SLOW_DELAY_MAX_MS = 8000; 
  
  
  private static final int NO_FOCUS = 0; 
  private static final int MODE_AIM = 1; 
  private static final int MODE_RELOAD = 2; 
  private static final int MODE_HOLD = 2; 
  private static final int INDICATOR_WIDTH = 12; 
  private static final int INDICATOR_HEIGHT = 5; 
  private static final int BAR_FILL_COLOR = 0xff3d0000; 
  private static final int FALL_NONE = 0; 
  private static final int FALL_PENDING = 2; 
  private static final int FALLING = 3; 
  
  
  /**
   * Radii that computeRadius lerps between; SCOPE_TICK is the gap between the outer and inner
   * scope rings.
   */
  public static final int SCOPE_RADIUS_FAR = 30; 
  public static final int SCOPE_RADIUS_NEAR = 90; 
  public static final int SCOPE_STEP = 5; 
  public static final int SCOPE_RADIUS_MIN = 30; 
  public static final int SCOPE_TICK = 4; 
  /**
   * Colour used by drawSingleTarget for every behaviorType other than 1.
   */
  public static final int POWER_UP_COLOR = 0xFF0000FF; 
  /**
   * Values of phase, set by prepareIdle, prepareAim, prepareReload and prepareShot.
   */
  public static final int STATE_IDLE = 0; 
  public static final int STATE_AIM = 1; 
  public static final int STATE_RELOAD = 2; 
  public static final int STATE_FIRE = 3; 
  
  
  /**
   * Set by configure: 1 for types 1 and 2, and 2 to 4 for type 3. It sizes every per-target array
   * and bounds every per-target loop.
   */
  private byte targetCount; 
  private int phase; 
  /**
   * Flips between 0 and 1 on each scheduled updateTiming call, which makes the sprite blink during
   * the last two seconds.
   */
  private byte toggle; 
  /**
   * The target whose health bar is shown during the just-started window.
   */
  private int focusIndex; 
  /**
   * Advances 18 degrees on each drawSpinner call, so the spinner turns once every 20 frames.
   */
  private short spinAngle; 
  /**
   * Advances 22 degrees on each drawIndicator call while crosshairOn holds; this drives the
   * indicator's bob.
   */
  private short pulseAngle; 
  /**
   * Starts true only for type 1 variant 53. It picks that variant's aim frame and fall clip.
   */
  private boolean holdingHostage; 
  /**
   * Cleared by retire once no target is left alive; both update paths do nothing while it is
   * false.
   */
  private boolean active; 
  private boolean armed; 
  /**
   * Set on the first crosshair overlap and cleared only by resetFlags, so losing the crosshair
   * afterwards does not unlock.
   */
  private boolean onTarget; 
  private boolean scheduled; 
  private boolean locked; 
  private boolean crosshairOn; 
  private boolean aiming; 
  /**
   * Set once the lock has lasted STABLE_LOCK_MS. It stops the spinner, and for unarmed enemies it
   * stops scheduleFire from running again.
   */
  private boolean stable; 
  private boolean justStarted; 
  /**
   * Per-target flags; retire clears them, and drawing and firing skip dead targets.
   */
  private boolean[] alive; 
  private long startTime; 
  /**
   * Time of the first crosshair overlap. Both the stability check and the spinner's shrink are
   * measured from it.
   */
  private long lockTime; 
  /**
   * Start of the current schedule. The aim, idle and scope fractions are all elapsed time since
   * timeBase.
   */
  private long timeBase; 
  private long idleDelay; 
  private long aimDelay; 
  /**
   * shotDelays and lastShotTimes exist only for armed enemies. Each target fires when now minus
   * its last shot reaches its delay.
   */
  private long[] shotDelays; 
  private long[] lastShotTimes; 
  /**
   * Hit markers, one per target, created only for armed type 1 enemies.
   */
  private AnimatedBillboard[] markers; 
  private int waypointSlot; 
  private int fallState; 
  
  
  public SniperScene(int type) {
    super(type);
  }
  
  
  public final void enterLevel(int type, int variant, float cx, float cy, float cz,
      float scale, float heading, Group parent, World world) {
    // Arrays built for the previous type or variant are dropped, because allocateArrays only fills
    // null fields and would otherwise keep the old sizes.
    toggle = 0;
    if (type != behaviorType || variant != this.variant) {
      releaseArrays();
    }
    // The local configure() must come next, since allocateArrays needs targetCount and armed.
    // resetFlags in turn writes into alive, so it has to run after allocation.
    configure(type, variant, cx, cy, cz, scale, heading, parent, world);
    configure(); 
    allocateArrays(); 
    resetFlags(); 
  }
  
  
  public final void begin(int index) {
    // Opens the JUST_STARTED_MS window in which drawTargets shows the health bar for target index.
    justStarted = true;
    startTime = GameStage.getTime();
    focusIndex = index;
  }
  
  
  public final boolean getArmed() {
    return armed;
  }
  
  
  public final int getPhase() {
    return phase;
  }
  
  
  // the waypoint slot spawnWave gave this enemy, freed by GameStage when it leaves
  public final void setWaypointSlot(int slot) {
    waypointSlot = slot;
  }
  
  
  public final int getWaypointSlot() {
    return waypointSlot;
  }
  
  
  // 0 alive; 2 shot dead, falls once its current animation has ended; 3 falling, retired at its end
  public final int getFallState() {
    return fallState;
  }
  
  
  public final void updateTick(long time) {
    // Type 1 variant 50 is put back on its idle frame on every tick; type 2 only has its rendering
    // forced on.
    switch (behaviorType) {
    case 1:
      switch (variant) {
      case 50: 
        prepareIdle();
        break;
      }
      break;
    case 2:
      controller.setRendering(true);
      break;
    }
  }
  
  private final void configure() {
    switch (behaviorType) {
    case 1:
      // Type 1 variants 50 to 54 set armed; any other type 1 variant keeps armed's previous value.
      switch (variant) {
      case 50: 
        armed = false;
        break;
      case 51:
      case 52:
      case 53:
      case 54:
        armed = true;
        break;
      }
      targetCount = 1;
      break;
    case 2:
      targetCount = 1;
      armed = false;
      break;
    case 3:
      armed = true;
      // Type 3 variant 30 has three targets, 31 to 33 have four, and any other variant has two.
      switch (variant) {
      case 30:
        targetCount = 3;
        break;
      case 31:
        targetCount = 4;
        break;
      case 32:
        targetCount = 4;
        break;
      case 33:
        targetCount = 4;
        break;
      default:
        targetCount = 2;
        break;
      }
      break;
    }
  }
  
  
  public final boolean getActive() {
    return active;
  }
  
  
  public final void retireAll() {
    // retire clears active once every target has gone.
    for (int i = 0; i < targetCount; i++) {
      this.retire(i);
    }
  }
  
  
  public final void scheduleFire(long time) {
    // updateTiming calls this once the lock is stable. For example, if aimDelay is 7000 and time
    // is 20000, updateCombat starts aiming at 27000.
    timeBase = time;
    if (armed) {
      aimDelay = MathUtils.randomInt(SniperScene.AIM_DELAY_MIN_MS, SniperScene.AIM_DELAY_MAX_MS);
      for (int i = 0; i < targetCount; i++) {
        shotDelays[i] = 
            MathUtils.randomInt(SniperScene.SHOT_DELAY_MIN_MS, SniperScene.SHOT_DELAY_MAX_MS);
      }
    } else {
      idleDelay = MathUtils.randomInt(SniperScene.IDLE_DELAY_MIN_MS, SniperScene.IDLE_DELAY_MAX_MS);
    }
    scheduled = true;
  }
  
  
  public final void rescheduleTargets(long time) {
    timeBase = time;
    // Each mesh's user object must be a CountdownTimer. Only meshes with a weak-point index get a
    // new delay, and that index must be below targetCount.
    for (int i = 0; i < meshes.length; i++) {
      CountdownTimer timer = (CountdownTimer) meshes[i].getUserObject();
      int num = timer.getWeakPointIndex();
      if (num != -1) {
        // Part types other than 72 and 73 keep their previous delay; aimDelay is not redrawn here.
        switch (timer.getPartType()) {
        case 72:
          shotDelays[num] = 
              MathUtils.randomInt(SniperScene.FAST_DELAY_MIN_MS, SniperScene.FAST_DELAY_MAX_MS);
          break;
        case 73:
          shotDelays[num] = 
              MathUtils.randomInt(SniperScene.SLOW_DELAY_MIN_MS, SniperScene.SLOW_DELAY_MAX_MS);
          break;
        }
      }
    }
    scheduled = true;
  }
  
  
  // an enemy that leaves (or falls) drops its pending aim and fire schedule
  public final void clearTimers() {
    scheduled = false;
    aiming = false;
    timeBase = 0;
    idleDelay = 0;
    aimDelay = 0;
    // The shot arrays exist only for armed enemies, so for unarmed ones only the scalar timers are
    // reset.
    if (shotDelays != null && lastShotTimes != null) {
      for (int i = 0; i < shotDelays.length; i++) {
        shotDelays[i] = 0;
        lastShotTimes[i] = 0;
      }
    }
  }
  
  
  private final void resetFlags() {
    active = true;
    onTarget = false;
    locked = false;
    scheduled = false;
    crosshairOn = false;
    aiming = false;
    stable = false;
    fallState = SniperScene.FALL_NONE;
    if (behaviorType == 1 
        && variant == 53) {
      holdingHostage = true;
    } else {
      holdingHostage = false;
    }
    // allocateArrays must have created alive before this loop runs.
    for (int i = 0; i < targetCount; i++) {
      alive[i] = true;
    }
    // Only type 1 has idle animations; other types keep whatever their billboard shows.
    if (behaviorType == 1) {
      prepareIdle();
    }
  }
  
  
  private final void prepareIdle() {
    phase = SniperScene.STATE_IDLE;
    switch (variant) {
    // Variant 50 holds still on frame 0, while 51 to 54 start the same looping clip.
    case 50: 
      controller.setFrame(0);
      controller.setRendering(true);
      break;
    case 51: 
      controller.play(0, 3, true, 100);
      controller.setRendering(true);
      controller.setPlaying(true);
      break;
    case 52: 
    case 53: 
      controller.play(0, 3, true, 100);
      controller.setRendering(true);
      controller.setPlaying(true);
      break;
    case 54: 
      controller.play(0, 3, true, 100);
      controller.setRendering(true);
      controller.setPlaying(true);
      break;
    }
  }
  
  
  // shot dead or an innocent hit: stops aiming and firing; GameStage starts the fall
  // (prepareShot) when the billboard's current animation has reached its end
  public final void readyToAvoid() {
    // Only the first call takes effect; repeated hits while the fall is pending or running change
    // nothing.
    if (fallState == SniperScene.FALL_NONE) {
      fallState = SniperScene.FALL_PENDING;
      clearTimers();
      stable = true; // else a settled lock-on schedules it again
      // Rendering is turned back on so the fall cannot play while the sprite is hidden, for
      // example during a blink-off frame of updateTiming.
      if (!controller.isRendering()) {
        controller.setRendering(true);
      }
    }
  }
  
  
  // the fall, played once
  public final void prepareShot() {
    phase = SniperScene.STATE_FIRE;
    fallState = SniperScene.FALLING;
    // Each variant plays its own non-looping clip. Variant 53 picks one clip while holding a
    // hostage and another after. GameStage retires the enemy when the clip ends.
    switch (variant) {
    case 50: 
      controller.play(0, 4, false, 100);
      controller.setPlaying(true);
      break;
    case 51: 
      controller.play(6, 3, false, 100);
      controller.setPlaying(true);
      break;
    case 52: 
      controller.play(5, 3, false, 100);
      controller.setPlaying(true);
      break;
    case 53: 
      if (holdingHostage) {
        controller.play(5, 4, false, 100);
        controller.setPlaying(true);
      } else {
        controller.play(10, 2, false, 100);
        controller.setPlaying(true);
      }
      break;
    case 54: 
      controller.play(5, 3, false, 100);
      controller.setPlaying(true);
      break;
    }
  }
  
  
  public final void prepareReload() {
    phase = SniperScene.STATE_RELOAD;
    // Only variant 52 has a reload clip; every other variant only changes phase.
    switch (variant) {
    case 52: 
      controller.play(3, 2, false, 100);
      controller.setPlaying(true);
      break;
    }
  }
  
  
  public final void prepareAim() {
    phase = SniperScene.STATE_AIM;
    // Each armed variant shows a fixed aiming frame. Variant 53's frame depends on whether it
    // still holds the hostage, and variant 50 has no aim frame.
    switch (variant) {
    case 51: 
      controller.setFrame(5);
      break;
    case 52: 
      controller.setFrame(4);
      break;
    case 53: 
      if (holdingHostage) {
        controller.setFrame(2);
      } else {
        controller.setFrame(4);
      }
      break;
    case 54: 
      controller.setFrame(4);
      break;
    }
  }
  
  
  public final void setHoldingHostage(boolean flag) {
    holdingHostage = flag;
  }
  
  
  public final boolean isHoldingHostage() {
    return holdingHostage;
  }
  
  
  public final void setLocked(boolean flag) {
    locked = flag;
  }
  
  
  public final boolean getLocked() {
    return locked;
  }
  
  
  // boss level, each frame: moves the boss along the keyframes setKeyframes gave it
  public final void updateHits() {
    if (keyDuration <= 0) {
      // setKeyframes does not set the first leg's time: keyframe 1's, as update() takes the others
      keyDuration = keyframes[toIndex].getDuration();
    }
    update();
  }
  
  
  public final void setHovering(boolean flag) {
    hovering = flag;
  }
  
  
  private final void allocateArrays() {
    if (targetCount > 0) {
      // Unarmed enemies get only alive. Shot timing arrays and markers are created only for armed
      // enemies, and markers only for type 1.
      if (armed) {
        if (shotDelays == null) {
          shotDelays = new long[targetCount];
        }
        if (lastShotTimes == null) {
          lastShotTimes = new long[targetCount];
        }
        if (behaviorType == 1) {
          if (markers == null) {
            createMarkers();
          }
        }
      }
      if (alive == null) {
        alive = new boolean[targetCount];
      }
    }
  }
  
  
  private final void createMarkers() {
    markers = new AnimatedBillboard[targetCount];
    // Each marker starts hidden with a non-looping clip primed. aimMarker shows and plays it at
    // the enemy when a shot comes due, and updateMarkers hides it again at the clip's end.
    for (int i = 0; i < targetCount; i++) {
      markers[i] = new AnimatedBillboard(GameStage.sprites[11], 
                                         parentGroup, 0.030f, 1.0f, false);
      markers[i].setRendering(false);
      markers[i].play(0, 3, false, 50);
      world.addChild(markers[i].getMesh());
    }
  }
  
  
  private final void updateMarkers() {
    for (int i = 0; i < targetCount; i++) {
      // Each marker is advanced with the game clock and hidden once its clip ends, so a marker
      // flashes once per shot.
      if (markers != null) {
        markers[i].update(GameStage.getTime());
        if (markers[i].isAtEnd()) {
          markers[i].setRendering(false);
        }
      }
    }
  }
  
  
  private final void releaseArrays() {
    shotDelays = null;
    lastShotTimes = null;
    alive = null;
    markers = null;
    // Asks the VM to collect the dropped arrays before new ones are allocated.
    System.gc();
  }
  
  
  // with focal and depth both 0 this is the other leg of a right triangle: sqrt(circle^2 - width^2)
  private final int computeRange(int width, int circle, int focal, int depth) {
    // For example, width 20 and circle 34 give sqrt(1156 - 400) = sqrt(756), which truncates to
    // 27.
    return (int) MathUtils.squareRoot(
        (float) (
            (circle * circle) + (2 * focal) + (2 * depth) - (depth * depth) - (focal * focal) 
                - (width * width)));
  }
  
  
  private final int computeRadius(float time, boolean scan) {
    int chill, reel;
    // The scan radius shrinks from 50 to 10 for type 3 and from 90 to 30 otherwise. Without scan
    // it goes from 30 to 5.
    if (scan) {
      if (behaviorType == 3) {
        chill = 50;
        reel = SniperScene.SIGHT_SPACING;
      } else {
        chill = 90;
        reel = SniperScene.SCOPE_RADIUS_FAR;
      }
    } else {
      chill = SniperScene.SCOPE_RADIUS_FAR;
      reel = SniperScene.SCOPE_STEP;
    }
    // time is a fraction of the current delay and is clamped to 0..1. For example, a scan of type
    // 1 at time 0.5 lerps 90 to 30 and gives 60.
    if (time <= 0) {
      return chill;
    } 
    if (time >= 1.0f) {
      return reel;
    }
    return MathUtils.lerpInt(chill, reel, time);
  }
  
  
  private final void resetTransform(int num) {
    Transform transform = new Transform();
    switch (num) {
    
    default:
      transform.setIdentity();
      break;
    }
  }
  
  
  public final Vector3D getTargetPoint(int index) {
    Transform transform;
    try {
      // Places the group at its position and turns it by heading about the Y axis, in degrees. If
      // building the transform throws, the identity is used instead.
      transform = new Transform();
      transform.postTranslate(position.getX(), position.getY(), position.getZ());
      transform.postRotate(heading, 0.0f, 1.0f, 0.0f);
    } catch (Exception ex) {
      transform = new Transform();
      transform.setIdentity();
    }
    switch (behaviorType) {
    // Types 1 and 2 have a single target, so index is ignored and the untransformed centre of part
    // 0 is used.
    case 1:
      return parts[0].computeCenter();
    case 2:
      return parts[0].computeCenter();
    case 3:
      // In every type 3 variant, targets 0 to 3 map to parts 2 to 5. Any other index, including
      // the -1 used for the body, maps to part 0.
      switch (variant) {
      case 30:
        switch (index) {
        case 0:
          return parts[2].transformCenter(transform); 
        case 1:
          return parts[3].transformCenter(transform); 
        case 2:
          return parts[4].transformCenter(transform); 
        case 3:
          return parts[5].transformCenter(transform); 
        default:
          return parts[0].transformCenter(transform);
        }
      case 31:
        switch (index) {
        case 0:
          return parts[2].transformCenter(transform); 
        case 1:
          return parts[3].transformCenter(transform); 
        case 2:
          return parts[4].transformCenter(transform); 
        case 3:
          return parts[5].transformCenter(transform); 
        default:
          return parts[0].transformCenter(transform);
        }
      case 32:
        switch (index) {
        case 0:
          return parts[2].transformCenter(transform); 
        case 1:
          return parts[3].transformCenter(transform); 
        case 2:
          return parts[4].transformCenter(transform); 
        case 3:
          return parts[5].transformCenter(transform); 
        default:
          return parts[0].transformCenter(transform);
        }
      case 33:
        switch (index) {
        case 0:
          return parts[2].transformCenter(transform); 
        case 1:
          return parts[3].transformCenter(transform); 
        case 2:
          return parts[4].transformCenter(transform); 
        case 3:
          return parts[5].transformCenter(transform); 
        default:
          return parts[0].transformCenter(transform);
        }
      default:
        return parts[0].transformCenter(transform);
      }
    }
    // Behaviour types other than 1 to 3 have no target point.
    return null;
  }
  
  
  private final boolean checkCrosshair(Camera cam, Transform xform) {
    float[] coords = new float[4];
    Vector3D vector;
    int[] points;
    // The crosshair is always tested against the body point, index -1, never against the separate
    // weak points.
    vector = getTargetPoint(-1);
    coords[0] = vector.getX();
    coords[1] = vector.getY();
    coords[2] = vector.getZ();
    coords[3] = 1.0f;
    points = 
        MathUtils.projectToScreen(
            coords, 
            cam, 
            xform);
    // 32x32 box around the crosshair against a 2x2 box at the projected target
    if (GameStage.overlaps(
        CameraController.getSlideX() - 16 - 0, 
        CameraController.getSlideY() - 16 - 28, 
        32, 32, 
        points[0], points[1], 2, 2)) {
      // crosshairOn is kept for drawIndicator, which bobs only while it holds.
      crosshairOn = true;
      return true;
    } else {
      crosshairOn = false;
      return false;
    }
  }
  
  
  public final boolean updateAiming(Camera camera, Transform transform) {
    // Returns true only on the frame an armed enemy's shot roll hits; unarmed enemies never hit.
    if (armed) {
      return updateCombat(camera, transform); 
    } else {
      updateTiming(camera, transform); 
      return false;
    }
  }
  
  
  private final void updateTiming(Camera cam, Transform xform) {
    if (active) {
      long time = GameStage.getTime();
      // Only the first overlap stamps lockTime; later overlaps do not restart the lock clock.
      if (checkCrosshair(cam, xform) 
          && !onTarget) { 
        lockTime = time;
        onTarget = true;
      }
      if (onTarget) { 
        // For example, if lockTime is 10000, the lock settles after 11000 and the idle schedule
        // starts. stable stops this from running twice.
        if (time - lockTime > SniperScene.STABLE_LOCK_MS 
            && !stable) { 
          scheduleFire(time); 
          stable = true;
        }
      }
      if (scheduled) {
        long elapsed = time - timeBase;
        // Once idleDelay has passed, the single target retires, which clears active and ends these
        // updates.
        if (elapsed > idleDelay) {
          this.retire(0); 
        } else {
          controller.setRendering(true);
          // Rendering is turned on each frame and then, in the last two seconds, switched off on
          // every other call. For example, idleDelay 5000 and elapsed 3500 leave 1500 ms, so the
          // sprite blinks.
          if (idleDelay - elapsed < 2000) {
            switch (toggle) {
            case 0:
              controller.setRendering(true);
              break;
            default:
              controller.setRendering(false);
              break;
            }
          }
        }
        // The toggle flips on every scheduled call, including calls outside the blink window.
        toggle = (byte) (((int) toggle + 1) % 2);
      }
    }
  }
  
  
  public final void retire(int index) {
    // An out-of-range index marks nothing, but it still re-checks whether any target is alive.
    if (index >= 0 && index < targetCount) {
      alive[index] = false;
      if (behaviorType == 3) {
        // In type 3, target i's mesh is meshes[i + 2], the same offset used by rollHitChance and
        // drawHealthBar.
        SniperMIDlet.setNodeEnabled(false, false, meshes[index + 2]);
      }
    }
    for (int i = 0; i < targetCount; i++) {
      if (alive[i] == true) {
        return;
      }
    }
    active = false;
  }
  
  
  private final boolean updateCombat(Camera cam, Transform xform) {
    if (active) {
      long time = GameStage.getTime();
      if (justStarted && 
          time - startTime > SniperScene.JUST_STARTED_MS) { 
        justStarted = false;
      }
      if (checkCrosshair(cam, xform) 
          && !onTarget) { 
        lockTime = time;
        onTarget = true;
      }
      // Here stability only stops the spinner; armed enemies are scheduled through scheduleFire by
      // its caller.
      if (onTarget && time - lockTime >= SniperScene.STABLE_LOCK_MS 
          && !stable) { 
        stable = true;
      }
      if (scheduled) {
        if (!aiming) {
          // Once aimDelay has elapsed, the aim pose is shown. onTarget is forced on so the
          // indicator appears even without a lock. Every target's shot clock starts now, so each
          // target's first shot waits its full delay.
          if (time - timeBase >= aimDelay) {
            this.prepareAim(); 
            if (!onTarget) {
              lockTime = time;
              onTarget = true;
            }
            aiming = true;
            for (int i = 0; i < targetCount; i++) {
              lastShotTimes[i] = time; 
            }
          }
        } else {
          // The first alive target whose delay is up fires and the method returns, so at most one
          // shot is taken per frame. For example, with a delay of 12000 and a last shot at 30000,
          // the shot fires at time 42000 or later.
          for (int i = 0; i < targetCount; i++) { 
            if (alive[i] == true 
                && time - lastShotTimes[i] >= shotDelays[i]) { 
              
              if (behaviorType == 1) {
                this.aimMarker(i, 
                    parts[0].computeCenter().getX(), 
                    parts[0].computeCenter().getY(), 
                    parts[0].computeCenter().getZ());
              }
              
              // The shot clock restarts before the roll, so a miss still waits a full delay before
              // the next try.
              lastShotTimes[i] = time;
              if (rollHitChance(i)) {
                return true;
              } else {
                return false;
              }
            }
          }
        }
      }
    }
    return false;
  }
  
  
  private final void aimMarker(int n, float x, float y, float z) {
    markers[n].setPosition(x, y, z);
    markers[n].setRendering(true);
    markers[n].setPlaying(true);
  }
  
  
  private final boolean rollHitChance(int n) {
    int odds;
    // Every type 1 variant uses the maximum odds. In type 3, part type 72 always hits and every
    // other part type needs a draw of 1. Any other behaviour type always hits.
    switch (behaviorType) {
    case 1:
      switch (variant) {
      case 51: 
        odds = SniperScene.ROLL_ODDS_MAX; 
        break;
      case 52: 
        odds = SniperScene.ROLL_ODDS_MAX; 
        break;
      case 53: 
        odds = SniperScene.ROLL_ODDS_MAX; 
        break;
      default:
        odds = SniperScene.ROLL_ODDS_MAX;
        break;
      }
      if (MathUtils.randomInt(SniperScene.ROLL_ODDS_MIN, ROLL_ODDS_MAX) <= odds) {
        return true;
      } else {
        return false;
      }
    case 3:
      switch (((CountdownTimer) meshes[n + 2].getUserObject()).getPartType()) {
      case 72:
        odds = SniperScene.ROLL_ODDS_MAX; 
        break;
      case 73:
        odds = SniperScene.ROLL_ODDS_MIN; 
        break;
      default:
        odds = SniperScene.ROLL_ODDS_MIN;
        break;
      }
      if (MathUtils.randomInt(SniperScene.ROLL_ODDS_MIN, ROLL_ODDS_MAX) <= odds) {
        return true;
      } else {
        return false;
      }
    }
    return true;
  }
  
  
  public final void drawIndicator(Graphics g, int x, int y, boolean far) {
    int osc;
    int alt = 0;
    if (crosshairOn) {
      pulseAngle += 22;
      // While the crosshair is on, the triangle bobs up to 4 pixels either way, taking 360/22,
      // about 16, frames per swing.
      osc = (int) (4 * Math.sin(Math.toRadians(pulseAngle)));
    } else {
      osc = 0;
    }
    // The tip sits 40 pixels above the target in the scope view (-64 + 24) and 10 pixels above it
    // otherwise (-16 + 6).
    if (far) {
      alt += -64 + 3 * 8; 
    } else {
      alt += -16 + 3 * 2; 
    }
    alt += osc;    
    // A downward-pointing triangle 6 pixels wide and 6 tall, with its tip at y + alt.
    g.fillTriangle(x, y + alt, x - 3, y - 6 + alt,
        x + 3, y - 6 + alt);
  }
  
  
  public final void drawHealthBar(Graphics g, int x, int y, int n) {
    // The fill is up to 10 pixels wide inside the 12 by 5 frame. For example, a progress of 0.5
    // gives 5 pixels.
    int length = MathUtils.lerpInt(0, SniperScene.INDICATOR_WIDTH - 2, 
        ((CountdownTimer) meshes[n + 2].getUserObject()).getProgress());
    int x2, y2;
    // Targets 0 and 2 put their bar 10 pixels right of the point, and 1 and 3 put it 10 pixels
    // left. The leader line runs from the bar's lower corner nearest the point to a 6-pixel circle
    // around the point.
    switch (n) {
    case 0:
      x2 = x + SniperScene.BAR_OFFSET;
      y2 = y - SniperScene.INDICATOR_HEIGHT * 2;
      g.setColor(0xFF000000);
      g.fillRect(x2, y2, SniperScene.INDICATOR_WIDTH, SniperScene.INDICATOR_HEIGHT);
      g.setColor(SniperScene.BAR_FILL_COLOR);
      g.fillRect(x2 + 1, y2 + 1, length, SniperScene.INDICATOR_HEIGHT - 2);
      g.drawLine(x2, y2 + SniperScene.INDICATOR_HEIGHT, x, y);
      g.drawArc(x - 3, y - 3, 6, 6, 
          0, 360);
      break;
    case 1:
      x2 = x - SniperScene.INDICATOR_WIDTH - SniperScene.BAR_OFFSET;
      y2 = y - SniperScene.INDICATOR_HEIGHT * 2;
      g.setColor(0xFF000000);
      g.fillRect(x2, y2, SniperScene.INDICATOR_WIDTH, SniperScene.INDICATOR_HEIGHT);
      g.setColor(SniperScene.BAR_FILL_COLOR);
      g.fillRect(x2 + 1, y2 + 1, length, SniperScene.INDICATOR_HEIGHT - 2);
      g.drawLine(x2 + SniperScene.INDICATOR_WIDTH - 1, y2 + SniperScene.INDICATOR_HEIGHT, x, y);
      g.drawArc(x - 3, y - 3, 6, 6, 
          0, 360);
      break;
    case 2:
      x2 = x + SniperScene.BAR_OFFSET;
      y2 = y - SniperScene.INDICATOR_HEIGHT * 2;
      g.setColor(0xFF000000);
      g.fillRect(x2, y2, SniperScene.INDICATOR_WIDTH, SniperScene.INDICATOR_HEIGHT);
      g.setColor(SniperScene.BAR_FILL_COLOR);
      g.fillRect(x2 + 1, y2 + 1, length, SniperScene.INDICATOR_HEIGHT - 2);
      g.drawLine(x2, y2 + SniperScene.INDICATOR_HEIGHT, x, y);
      g.drawArc(x - 3, y - 3, 6, 6, 
          0, 360);
      break;
    case 3:
      x2 = x - SniperScene.INDICATOR_WIDTH - SniperScene.BAR_OFFSET;
      y2 = y - SniperScene.INDICATOR_HEIGHT * 2;
      g.setColor(0xFF000000);
      g.fillRect(x2, y2, SniperScene.INDICATOR_WIDTH, SniperScene.INDICATOR_HEIGHT);
      g.setColor(SniperScene.BAR_FILL_COLOR);
      g.fillRect(x2 + 1, y2 + 1, length, SniperScene.INDICATOR_HEIGHT - 2);
      g.drawLine(x2 + SniperScene.INDICATOR_WIDTH - 1, y2 + SniperScene.INDICATOR_HEIGHT, x, y);
      g.drawArc(x - 3, y - 3, 6, 6, 
          0, 360);
      break;
    }
  }
  
  
  public final void drawSpinner(Graphics g, int x, int y) {
    int width, angle1, angle2, angle3;
    int fromX1, fromY1, toX1, toY1, fromX2, fromY2, toX2, toY2, fromX3, fromY3, toX3, toY3;
    float fromRad1, toRad1, fromRad2, toRad2, fromRad3, toRad3;
    // The radius shrinks from 60 to 10 over STABLE_LOCK_MS after the lock starts, so it reaches
    // its smallest size when the lock settles.
    width = 
        MathUtils.lerpInt(
            60, SniperScene.SIGHT_SPACING, 
            (GameStage.getTime() - lockTime) * 1.0f / ((float) SniperScene.STABLE_LOCK_MS));
    spinAngle = (short) ((spinAngle + 18) % 360);
    // Three points 120 degrees apart, each split into ends 5 degrees either side. Each line joins
    // one point's far end to the next point's near end, which draws a triangle that turns with
    // spinAngle.
    angle1 = (spinAngle) % 360;
    angle2 = (angle1 + 120) % 360;
    angle3 = (angle2 + 120) % 360;
    fromRad1 = (float) Math.toRadians(angle1 - 5);
    toRad1 = (float) Math.toRadians(angle1 + 5);
    fromRad2 = (float) Math.toRadians(angle2 - 5);
    toRad2 = (float) Math.toRadians(angle2 + 5);
    fromRad3 = (float) Math.toRadians(angle3 - 5);
    toRad3 = (float) Math.toRadians(angle3 + 5);
    fromX1 = (int) (x + width * Math.cos(fromRad1));
    fromY1 = (int) (y + width * Math.sin(fromRad1));
    toX1 = (int) (x + width * Math.cos(toRad1));
    toY1 = (int) (y + width * Math.sin(toRad1));
    fromX2 = (int) (x + (width * Math.cos(fromRad2)));
    fromY2 = (int) (y + (width * Math.sin(fromRad2)));
    toX2 = (int) (x + (width * Math.cos(toRad2)));
    toY2 = (int) (y + (width * Math.sin(toRad2)));
    fromX3 = (int) (x + (width * Math.cos(fromRad3)));
    fromY3 = (int) (y + (width * Math.sin(fromRad3)));
    toX3 = (int) (x + (width * Math.cos(toRad3)));
    toY3 = (int) (y + (width * Math.sin(toRad3)));
    g.setColor(0xFFFFFFFF);
    g.drawLine(toX1, toY1, fromX2, fromY2);
    g.drawLine(toX2, toY2, fromX3, fromY3);
    g.drawLine(toX3, toY3, fromX1, fromY1);
  }
  
  
  // arrow on a circle of radius 60 around (88, 74), pointing toward an off-screen target
  private final void drawArrowHead(Graphics g, int x, int y) {
    float rise, run, deg1, deg2, deg3;
    int tipX, tipY, leftX, leftY, rightX, rightY;
    // Uses screen coordinates, with y growing downward. The branches shift atanCordic's result by
    // the quadrant of (x - 88, y - 74) to get a full-circle angle.
    rise = (y - 74) * 1.0f;
    run = (x - 88) * 1.0f;
    deg1 = (float) Cordic.atanCordic((rise / run));
    if ((y - 74) > 0) {
      if ((x - 88) > 0) {
        if (deg1 < 0) {
          deg1 = deg1 + 90;
        } else {
          deg1 = deg1 + 0;
        }
      } else {
        if (deg1 < 0) {
          deg1 = deg1 + 180;
        } else {
          deg1 = deg1 + 90;
        }
      }
    } else {
      if ((x - 88) > 0) {
        if (deg1 < 0) {
          deg1 = deg1 + 360;
        } else {
          deg1 = deg1 + 270;
        }
      } else {
        if (deg1 < 0) {
          deg1 = deg1 + 270;
        } else {
          deg1 = deg1 + 180;
        }
      }
    }
    // The two back corners sit 15 degrees either side of the reverse direction and BAR_OFFSET (10)
    // pixels from the tip.
    deg2 = deg1 + 180 + 15;
    deg3 = deg1 + 180 - 15;
    tipX = (int) (88 + (60 * 
        Math.cos(Math.toRadians(deg1))));
    tipY = (int) (74 + (60 * 
        Math.sin(Math.toRadians(deg1))));
    leftX = (int) (tipX + (SniperScene.BAR_OFFSET * Math.cos(Math.toRadians(deg2))));
    leftY = (int) (tipY + (SniperScene.BAR_OFFSET * Math.sin(Math.toRadians(deg2))));
    rightX = (int) (tipX + (SniperScene.BAR_OFFSET * Math.cos(Math.toRadians(deg3))));
    rightY = (int) (tipY + (SniperScene.BAR_OFFSET * Math.sin(Math.toRadians(deg3))));
    g.drawLine(tipX, tipY, leftX, leftY);
    g.drawLine(tipX, tipY, rightX, rightY);
    g.drawLine(leftX, leftY, rightX, rightY);
  }
  
  private final void drawScope(Graphics g, float time, int x, int y, boolean far) {
    // The inner ring is SCOPE_TICK pixels inside the outer ring.
    int outer = this.computeRadius(time, far);
    int inner = outer - SniperScene.SCOPE_TICK;
    
    // Four 80-degree arcs starting at 50, 140, 230 and 320 degrees leave 10-degree gaps centred on
    // the diagonals.
    g.drawArc(x - outer, y - outer, 2 * outer,
        2 * outer, 50, 80);
    g.drawArc(x - outer, y - outer, 2 * outer,
        2 * outer, 140, 80);
    g.drawArc(x - outer, y - outer, 2 * outer,
        2 * outer, 230, 80);
    g.drawArc(x - outer, y - outer, 2 * outer,
        2 * outer, 320, 80);
    g.drawArc(x - inner, y - inner, 
        2 * inner, 2 * inner, 50, 80);
    g.drawArc(x - inner, y - inner, 
        2 * inner, 2 * inner, 140, 80);
    g.drawArc(x - inner, y - inner, 
        2 * inner, 2 * inner, 230, 80);
    g.drawArc(x - inner, y - inner, 
        2 * inner, 2 * inner, 320, 80);
    if (far) {
      int gap = 3;
      // Short cross ticks run 3 pixels inward from the inner ring on both axes.
      int tick = inner - gap;
      g.drawLine(x - inner, y, x - tick,
          y);
      g.drawLine(x + inner, y, x + tick,
          y);
      g.drawLine(x, y - inner, x,
          y - tick);
      g.drawLine(x, y + inner, x,
          y + tick);
      // As time goes from 0 to 1, x shrinks to 0 while computeRange keeps each point on its
      // circle. The four strokes therefore sweep from the horizontal axis to the vertical one.
      int outerX = MathUtils.lerpInt(outer + gap, 0, time);
      int outerY = this.computeRange(outerX, outer + gap, 0, 0);
      int innerX = MathUtils.lerpInt(inner - gap, 0, time);
      int innerY = this.computeRange(innerX, inner - gap, 0, 0);
      g.drawLine(x - outerX, y - outerY, x - innerX, y
          - innerY);
      g.drawLine(x - outerX, y + outerY, x - innerX, y
          + innerY);
      g.drawLine(x + outerX, y - outerY, x + innerX, y
          - innerY);
      g.drawLine(x + outerX, y + outerY, x + innerX, y
          + innerY);
    }
  }
  
  
  private final void drawTargets(Graphics g, Camera camera, Transform transform, boolean useScope) {
    Vector3D v;
    int[] xy;
    float[] coords;
    float time;
    int color;
    coords = new float[4];
    for (int i = 0; i < targetCount; i++) {
      if (alive[i] == true) {
        v = getTargetPoint(i);
        coords[0] = v.getX();
        coords[1] = v.getY();
        coords[2] = v.getZ();
        coords[3] = 1.0f;
        xy = 
            MathUtils.projectToScreen(
                coords, 
                camera, 
                transform);
        // The spinner shows only between the first overlap and the settled lock.
        if (onTarget && !stable) 
          this.drawSpinner(g, xy[0], xy[1]);
        if (scheduled) {
          if (aiming) {
            // The colour shifts from green to yellow to red over the shot delay. For example, 0.25
            // gives roughly red 127 with green 255, and 0.75 gives red 255 with green roughly 127.
            time = (GameStage.getTime() - lastShotTimes[i]) * 1.0f / ((float) shotDelays[i]);
            int r, g2;
            if (time < 0.5f) {
              g2 = 255;
              r = MathUtils.lerpInt(0, 255, time * 2);
            } else {
              r = 255;
              g2 = MathUtils.lerpInt(255, 0, (time - 0.5f) * 2);
            }
            color = 0xFF000000 | (r << 16) | (g2 << 8);
          } else {
            // Before aiming starts, the scope follows the aim delay and is drawn in white.
            time = (GameStage.getTime() - timeBase) * 1.0f / ((float) aimDelay);
            color = 0xFFFFFFFF;
          }
          g.setColor(color);
          if (onTarget) {
            this.drawIndicator(g, xy[0], xy[1], useScope);
            if (behaviorType == 3) {
              if (useScope) {
                // The health bar changes the colour, so the target's colour is set again before
                // the scope is drawn.
                if (justStarted && i == focusIndex) {
                  this.drawHealthBar(g, xy[0], xy[1], i);
                  g.setColor(color);
                }
              }
            }
          }
          // On-screen targets get the scope; off-screen targets get an arrow on the ring pointing
          // at them. Neither is drawn outside the scope view.
          if (HitTest.isInsideScreen(
                  xy[0], xy[1])) {
            if (useScope) {
              this.drawScope(g, time, xy[0], xy[1], useScope);
            }
          } else {
            if (useScope) {
              this.drawArrowHead(g, xy[0], xy[1]);
            }
          }
        }
      }
    }
    // Markers are advanced once per draw, after every target has been handled.
    if (behaviorType == 1) {
      this.updateMarkers();
    }
  }
  
  
  private final void drawSingleTarget(Graphics g, Camera camera, Transform transform, 
      boolean useScope) {
    // The single target is always projected from the body point, index -1.
    if (alive[0]) {
      Vector3D v;
      int[] xy;
      float[] coords;
      coords = new float[4];
      v = getTargetPoint(-1);
      coords[0] = v.getX();
      coords[1] = v.getY();
      coords[2] = v.getZ();
      coords[3] = 1.0f;
      xy = 
          MathUtils.projectToScreen(
              coords, 
              camera, 
              transform);
      if (behaviorType == 1) {
        g.setColor(0xFFFFFFFF);
      } else {
        g.setColor(SniperScene.POWER_UP_COLOR);
      }
      // Unlike drawTargets, the spinner and indicator here are drawn even before a schedule
      // exists.
      if (onTarget) {
        if (!stable)
          drawSpinner(g, xy[0], xy[1]);
        this.drawIndicator(g, xy[0], xy[1], useScope);
      }
      if (scheduled) {
        // The scope shrinks over idleDelay, which is the same span after which updateTiming
        // retires the target.
        float time = 
            (GameStage.getTime() - timeBase) * 1.0f / ((float) idleDelay);
        if (HitTest.isInsideScreen(xy[0], xy[1])) {
          if (useScope) 
            this.drawScope(g, time, xy[0], xy[1], useScope);
        } else {
          if (useScope) 
            this.drawArrowHead(g, xy[0], xy[1]);
        }
      }
    }
  }
  
  
  public final void drawScene(Graphics g, Camera camera, Transform transform, boolean useScope) {
    // Type 1 variant 50 and type 2 have one target drawn from the body point. Other type 1
    // variants and type 3 draw each target through drawTargets.
    switch (behaviorType) {
    case 1:
      switch (variant) {
      case 50: 
        this.drawSingleTarget(g, camera, transform, useScope);
        break;
      default:
        drawTargets(g, camera, transform, useScope);
        break;
      }
      break;
    case 2:
      drawSingleTarget(g, camera, transform, useScope);
      break;
    case 3:
      drawTargets(g, camera, transform, useScope);
      break;
    }
  }
}
