import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

public class GameStage {

    /**
     * Codes 4 to 7 are the keyPressed slots for fire, reload, zoom and pause, and slots 0 to 3 are
     * direction keys with no named constant. MENU_CONTINUE and MENU_QUIT are the two values
     * menuSelection cycles through in updateMenu.
     */
    public static final byte KEY_BACK = 13;
    public static final byte MENU_CONTINUE = 0;
    public static final byte MENU_QUIT = 1;
    public static final byte STATE_RUNNING = 2;
    public static final byte STATE_FINISHED = 3;
    public static final byte KEY_FIRE = 4;
    public static final byte KEY_RELOAD = 5;
    public static final byte KEY_ZOOM = 6;
    public static final byte KEY_PAUSE = 7;
    public static final byte KEY_DOWN = 8;
    public static final byte KEY_SELECT = 9;
    public static final byte KEY_SOFT_LEFT = 10;
    public static final byte KEY_SOFT_RIGHT = 11;
    public static final byte STATE_COUNT = 12;

    public static final int ANGLE_MIN = 0;
    public static final int ANGLE_MAX = 359;
    public static final int SCALE_MIN = 4;
    public static final int SCALE_MAX = 4;
    private static final float ZERO_OFFSET = 0.0f;

    //the keyframe each world's boss goes back to at the end of its path
    private static final int[] BOSS_PATH_LOOP_INDEX = {2, 1, 1, 2};
    /**
     * Turret paths indexed [world][turret][keyframe], with two turrets in every world.
     * createTurrets places each turret at its row's first keyframe and hands it the whole row, and
     * updateMenuTime reloads the rows when the demo resets its path. Unlike the other tables this
     * is an instance field, so each GameStage builds its own Keyframe objects.
     */
    private Keyframe[][][] SPAWN_TABLE = {
        {{new Keyframe(2.81f, ZERO_OFFSET, -2.34f, 90.0f, ZERO_OFFSET, 0), new Keyframe(-2.89f, ZERO_OFFSET, -2.34f, 90.0f, ZERO_OFFSET, 3000)},
            {new Keyframe(0.72f, ZERO_OFFSET, -2.75f, 0.0f, ZERO_OFFSET, 0), new Keyframe(0.82f, ZERO_OFFSET, 3.50f, 0.0f, ZERO_OFFSET, 6000)}},

        {{new Keyframe(1.55f, ZERO_OFFSET, 1.82f, -180.0f, ZERO_OFFSET, 0), new Keyframe(1.55f, ZERO_OFFSET, 0.35f, -180.0f, ZERO_OFFSET, 3000), new Keyframe(1.72f, ZERO_OFFSET, -0.05f, -225.0f, ZERO_OFFSET, 3000), new Keyframe(2.16f, ZERO_OFFSET, -0.09f, -270.0f, ZERO_OFFSET, 3000), new Keyframe(4.56f, ZERO_OFFSET, -0.09f, -270.0f, ZERO_OFFSET, 3000)},
            {new Keyframe(-0.40f, ZERO_OFFSET, -1.21f, 90.0f, ZERO_OFFSET, 0), new Keyframe(0.68f, ZERO_OFFSET, -1.21f, 90.0f, ZERO_OFFSET, 3000), new Keyframe(1.04f, ZERO_OFFSET, -1.06f, 45.0f, ZERO_OFFSET, 3000), new Keyframe(1.04f, ZERO_OFFSET, -0.92f, ZERO_OFFSET, ZERO_OFFSET, 3000), new Keyframe(1.04f, ZERO_OFFSET, 1.14f, ZERO_OFFSET, ZERO_OFFSET, 3000)}},

        {{new Keyframe(-1.71f, ZERO_OFFSET, -2.55f, 270.0f, ZERO_OFFSET, 0), new Keyframe(2.45f, ZERO_OFFSET, -2.55f, 270.0f, ZERO_OFFSET, 3000)},
            {new Keyframe(2.53f, ZERO_OFFSET, -2.91f, 90.0f, ZERO_OFFSET, 0), new Keyframe(-1.86f, ZERO_OFFSET, -2.91f, 90.0f, ZERO_OFFSET, 6000)}},

        {{new Keyframe(-0.97f, ZERO_OFFSET, 0.63f, ZERO_OFFSET, ZERO_OFFSET, 0), new Keyframe(-0.86f, ZERO_OFFSET, -3.87f, ZERO_OFFSET, ZERO_OFFSET, 4000)},
            {new Keyframe(-1.12f, ZERO_OFFSET, -3.91f, 270.0f, ZERO_OFFSET, 0), new Keyframe(-1.12f, ZERO_OFFSET, -3.91f, 270.0f, ZERO_OFFSET, 0)}}};

    /**
     * Enemy entry points indexed [world][level][slot]: three normal levels per world, each with
     * five slots. pickWave returns a slot index into the current level's row, so usedFlags must
     * keep exactly one flag per slot, five in all. spawnWave raises the y of pickup spawns by
     * 0.05.
     */
    private static final Vector3D[][][] WAYPOINT_TABLE = //[world][level][waypointpos]
        {{
            {new Vector3D(2.09f, 1.04f, -1.03f), new Vector3D(1.47f, ZERO_OFFSET, -0.90f), new Vector3D(1.33f, ZERO_OFFSET, -0.88f), new Vector3D(-0.44f, 0.8f, -1.78f), new Vector3D(-0.12f, ZERO_OFFSET, 0.43f)},//level 1
            {new Vector3D(0.40f, ZERO_OFFSET, -0.90f), new Vector3D(-0.12f, 0.8f, -1.01f), new Vector3D(0.38f, ZERO_OFFSET, -0.80f), new Vector3D(1.19f, ZERO_OFFSET, -1.8f), new Vector3D(-0.12f, ZERO_OFFSET, 0.43f)},//level 2
            {new Vector3D(2.09f, 1.04f, -1.03f), new Vector3D(1.33f, ZERO_OFFSET, -0.88f), new Vector3D(-1.36f, ZERO_OFFSET, 0.85f), new Vector3D(1.78f, ZERO_OFFSET, 0.26f), new Vector3D(-0.44f, 0.8f, -1.78f)}},//level 3

            {{new Vector3D(0.5f, 0.79f, -0.21f), new Vector3D(0.7f, 1.5f, -2.55f), new Vector3D(0.75f, ZERO_OFFSET, -0.78f), new Vector3D(2.38f, ZERO_OFFSET, -1.1f), new Vector3D(3.38f, ZERO_OFFSET, -1.39f)},//level 1
            {new Vector3D(2.45f, 1.04f, -2.28f), new Vector3D(0.5f, 0.8f, -0.31f), new Vector3D(1.52f, 1.49f, -2.42f), new Vector3D(4.7f, 1.5f, -1.19f), new Vector3D(0.82f, ZERO_OFFSET, -2.11f)},//level 2
            {new Vector3D(1.9f, 1.5f, -2.55f), new Vector3D(0.9f, 1.5f, -2.55f), new Vector3D(3.12f, 1.04f, -1.76f), new Vector3D(-0.21f, 0.79f, -0.67f), new Vector3D(4.89f, ZERO_OFFSET, -0.98f)}},//level 3

            {{new Vector3D(-0.91f, 2.19f, -1.68f), new Vector3D(1.56f, 2.2f, -1.86f), new Vector3D(0.26f, 1.5f, -3.40f), new Vector3D(1.68f, 1.5f, -0.5f), new Vector3D(0.76f, 2.79f, -2.13f)},//level 1
            {new Vector3D(1.66f, 1.49f, -0.85f), new Vector3D(-1.48f, 1.04f, -0.98f), new Vector3D(-0.79f, 1.5f, -3.27f), new Vector3D(0.91f, ZERO_OFFSET, -1.80f), new Vector3D(-1.72f, 1.04f, -1.0f)},//level 2
            {new Vector3D(0.77f, 2.79f, -1.58f), new Vector3D(-0.34f, 0.8f, -0.57f), new Vector3D(-0.47f, ZERO_OFFSET, -0.3f), new Vector3D(-0.05f, 0.79f, 0.06f), new Vector3D(0.06f, ZERO_OFFSET, -2.03f)}},//level 3

            {{new Vector3D(-1.72f, 2.18f, -0.32f), new Vector3D(-2.07f, 1.05f, -1.10f), new Vector3D(0.0f, ZERO_OFFSET, -2.75f), new Vector3D(-2.06f, ZERO_OFFSET, -0.75f), new Vector3D(-1.53f, 1.04f, -1.74f)},//level 1
            {new Vector3D(-0.53f, 1.49f, -0.01f), new Vector3D(-1.53f, 1.49f, -2.84f), new Vector3D(-1.33f, ZERO_OFFSET, -2.75f), new Vector3D(-0.19f, ZERO_OFFSET, -0.85f), new Vector3D(-0.50f, ZERO_OFFSET, -0.16f)},//level 2
            {new Vector3D(1.24f, 0.8f, -1.72f), new Vector3D(-1.6f, 1.06f, -1.17f), new Vector3D(-0.35f, ZERO_OFFSET, -2.78f), new Vector3D(-0.14f, 2.2f, -3.04f), new Vector3D(0.02f, 2.20f, -2.93f)}}};//level 3

    //mesh_table is used to build up some buildings in each world
    //10=mesh_buildingA, 11=mesh_buildingB, 12=mesh_buildingC, 13=mesh_buildingD, 14=mesh_buildingE
    private static final byte[][] MESH_TABLE =
        {{14, 11, 13, 13, 13, 13},
            {10, 11, 12, 13, 13, 14},
            {10, 10, 11, 12, 13, 13, 14},
            {10, 10, 11, 12, 13, 13, 14}};

    /**
     * Positions of the props listed in MESH_TABLE. createBuildings reads entry i here, entry i of
     * BUILDING_ANGLES and code i of MESH_TABLE together, so each row must be at least as long as
     * the matching MESH_TABLE row: six, six, seven and seven.
     */
    private static final Vector3D[][] BUILDING_POSITIONS =
        {
            //WORLD 0
            {new Vector3D(-0.05f, ZERO_OFFSET, -1.31f), new Vector3D(1.83f, ZERO_OFFSET, -1.46f), new Vector3D(2.07f, ZERO_OFFSET, 0.95f), new Vector3D(-1.95f, ZERO_OFFSET, 1.13f), new Vector3D(-1.83f, ZERO_OFFSET, -0.97f), new Vector3D(-1.65f, ZERO_OFFSET, 1.13f)},
            //WORLD 1
            {new Vector3D(3.96f, ZERO_OFFSET, 0.61f), new Vector3D(2.89f, ZERO_OFFSET, -2.18f), new Vector3D(0.06f, ZERO_OFFSET, -2.5f), new Vector3D(4.23f, ZERO_OFFSET, -1.33f), new Vector3D(1.42f, ZERO_OFFSET, -2.62f), new Vector3D(0.07f, ZERO_OFFSET, -0.34f)},
            //WORLD 2
            {new Vector3D(-1.34f, ZERO_OFFSET, -1.88f), new Vector3D(2.03f, ZERO_OFFSET, -1.88f), new Vector3D(-1.88f, ZERO_OFFSET, -0.72f), new Vector3D(0.48f, ZERO_OFFSET, -1.91f), new Vector3D(-0.16f, ZERO_OFFSET, -3.40f), new Vector3D(1.76f, ZERO_OFFSET, -0.15f), new Vector3D(0.0f, ZERO_OFFSET, 0.0f)},
            //WORLD 3
            {new Vector3D(-0.21f, ZERO_OFFSET, -3.38f), new Vector3D(-1.95f, ZERO_OFFSET, -0.22f), new Vector3D(-1.93f, ZERO_OFFSET, -1.37f), new Vector3D(1.11f, ZERO_OFFSET, -3.18f), new Vector3D(-1.68f, ZERO_OFFSET, -2.65f), new Vector3D(0.06f, ZERO_OFFSET, 0.14f), new Vector3D(1.78f, ZERO_OFFSET, -1.43f)}};

    /**
     * Only world 0 has entries, which matches createRoadSigns, whose switch handles world 0 alone.
     */
    private static final Vector3D[][] ROAD_SIGN_POSITIONS =
        {
            //WORLD 0
            {new Vector3D(1.71f, ZERO_OFFSET, 0.21f), new Vector3D(-0.58f, ZERO_OFFSET, 0.42f)},
            //WORLD 1
            {},
            //WORLD 2
            {},
            //WORLD 3
            {}
        };

    /**
     * Each park position also anchors two tree billboards, offset by the two rows of PARK_OFFSETS.
     */
    private static final Vector3D[][] PARK_POSITIONS =
        {
            //WORLD 0
            {new Vector3D(ZERO_OFFSET, ZERO_OFFSET, 0.97f)},
            //WORLD 1
            {new Vector3D(2.31f, ZERO_OFFSET, -1.59f), new Vector3D(2.42f, ZERO_OFFSET, 0.80f)},
            //WORLD 2
            {new Vector3D(-1.88f, ZERO_OFFSET, -0.56f)},
            //WORLD 3
            {new Vector3D(-0.05f, ZERO_OFFSET, -1.43f)}
        };

    /**
     * Zebra crossings sit at y -0.01, slightly below the zero height most other props use, and
     * each row pairs index for index with ZEBRA_ANGLES.
     */
    private static final Vector3D[][] ZEBRA_POSITIONS =
        {
            //WORLD 0
            {new Vector3D(-0.95f, -0.01f, 0.42f), new Vector3D(1.18f, -0.01f, 0.42f), new Vector3D(-0.84f, -0.01f, -0.67f),
                new Vector3D(-.53f, -0.01f, -0.04f), new Vector3D(0.54f, -0.01f, -0.04f), new Vector3D(1.77f, -0.01f, -0.37f)},
            //WORLD 1
            {new Vector3D(1.28f, -0.01f, 0.20f), new Vector3D(3.15f, -0.01f, -1.09f), new Vector3D(3.18f, -0.01f, 0.20f),
                new Vector3D(1.87f, -0.01f, -0.40f), new Vector3D(3.47f, -0.01f, -0.40f)},
            //WORLD 2
            {new Vector3D(-0.96f, -0.01f, 0.65f), new Vector3D(-0.96f, -0.01f, -0.65f), new Vector3D(-0.35f, -0.01f, -1.55f),
                new Vector3D(-0.35f, -0.01f, -2.30f), new Vector3D(0.17f, -0.01f, -2.71f), new Vector3D(1.12f, -0.01f, -2.30f),
                new Vector3D(1.12f, -0.01f, -1.55f), new Vector3D(1.02f, -0.01f, -0.65f), new Vector3D(1.02f, -0.01f, 0.65f)},
            //WORLD 3
            {new Vector3D(-0.96f, -0.01f, -0.86f), new Vector3D(-0.96f, -0.01f, -1.97f), new Vector3D(-0.62f, -0.01f, -2.41f),
                new Vector3D(0.19f, -0.01f, -2.41f), new Vector3D(0.73f, -0.01f, -0.89f), new Vector3D(0.37f, -0.01f, -0.57f),
                new Vector3D(-0.60f, -0.01f, -0.55f)}
        };

    private static final float[][] ZEBRA_ANGLES =
        {
            //WORLD 0
            {ZERO_OFFSET, ZERO_OFFSET, ZERO_OFFSET, 90.0f, 90.0f, 90.0f},
            //WORLD 1
            {ZERO_OFFSET, ZERO_OFFSET, ZERO_OFFSET, 90.0f, 90.0f},
            //WORLD 2
            {ZERO_OFFSET, ZERO_OFFSET, ZERO_OFFSET, ZERO_OFFSET, 90.0f, ZERO_OFFSET, ZERO_OFFSET, ZERO_OFFSET, ZERO_OFFSET},
            //WORLD 3
            {ZERO_OFFSET, ZERO_OFFSET, 90.0f, 90.0f, ZERO_OFFSET, 90.0f, 90.0f}
        };

    /**
     * Building yaw in degrees, read by index alongside BUILDING_POSITIONS. Only as many entries as
     * the world's MESH_TABLE row has are read, so the eighth value of the world 2 row is never
     * used.
     */
    private static final int[][] BUILDING_ANGLES =
        {
            //WORLD 0
            {-90, 90, -90, -90, 180, -90},
            //WORLD 1
            {-90, 90, 0, 0, 0, 0},
            //WORLD 2
            {-90, -90, -180, 0, 0, -90, -90, 0},
            //WORLD 3
            {0, 0, 0, 0, 90, 180, 0}
        };

    /**
     * Park yaw in degrees, indexed like PARK_POSITIONS. createParks reads only as many entries as
     * the world has parks.
     */
    private static final int[][] PARK_ANGLES =
        {
            //WORLD 0
            {0},
            //WORLD 1
            {0, 0, 0},
            //WORLD 2
            {0},
            //WORLD 3
            {0}
        };

    /**
     * Yaw for the world 0 road signs, paired with ROAD_SIGN_POSITIONS.
     */
    private static final float[][] ROAD_SIGN_ANGLES =
        {
            //WORLD 0
            {ZERO_OFFSET, ZERO_OFFSET},
            //WORLD 1
            {},
            //WORLD 2
            {},
            //WORLD 3
            {}
        };

    /**
     * Offsets of the two trees around each park, as {x, z} pairs added to the park position.
     * createParks loops over both rows. For the world 0 park at (0, 0, 0.97) the trees land at
     * (0.21, 0, 1.23) and (0.38, 0, 1.01).
     */
    private static final float[][] PARK_OFFSETS =
        {
            {0.21f, 0.26f},
            {0.38f, 0.04f}
        };

    private static final byte[] TURRET_TYPES = {1, 1, 1, 1};
    /**
     * Each row is {x, y, width, height} in the 32 by 64 grid that hitTest maps a hit into, and the
     * row index becomes the hit area. The first matching row wins, so overlapping regions resolve
     * by order. The three terrorist tables below use the same layout.
     */
    public static final int[][] HITBOX_INNOCENT =
        {{10, 10, 7, 7},
            {10, 20, 10, 14},
            {19, 19, 6, 20},
            {3, 19, 6, 20},
            {17, 38, 9, 27},
            {8, 38, 9, 27}};

    public static final int[][] HITBOX_TERRORIST1 =
        {{10, 5, 8, 9},
            {9, 13, 12, 18},
            {19, 15, 5, 17},
            {4, 12, 7, 17},
            {14, 31, 10, 28},
            {4, 32, 9, 25}};

    public static final int[][] HITBOX_TERRORIST2 =
        {{11, 6, 9, 10},
            {7, 15, 13, 16},
            {19, 15, 5, 17},
            {1, 15, 7, 17},
            {13, 32, 7, 32},
            {5, 32, 8, 28}};

    public static final int[][] HITBOX_TERRORIST3 =
        {{10, 5, 8, 9},
            {9, 13, 12, 18},
            {19, 15, 5, 17},
            {4, 12, 7, 17},
            {14, 31, 10, 28},
            {4, 32, 9, 25}};

    /**
     * Checked before the terrorist's own regions when hitTest sees variant 53 holding a hostage,
     * and a match returns 10 plus the row index. Rows 1 to 5 are identical and rows are tried in
     * order, so a match here always yields 10 or 11.
     */
    public static final int[][] HITBOX_HOSTAGE =
        {{13, 15, 2, 2},
            {15, 22, 4, 22},
            {15, 22, 4, 22},
            {15, 22, 4, 22},
            {15, 22, 4, 22},
            {15, 22, 4, 22}};

    //VARIOUS SCORE LEVELS
    public static final int SCORE_BIG = 500;
    /**
     * Points per hit area in handleHit: SCORE_BIG for area 0, SCORE_MEDIUM for area 1, and
     * SCORE_HIT for areas 2 to 5 and for each enemy cleared by the blast pickup.
     */
    public static final int SCORE_MEDIUM = 250;
    public static final int SCORE_SMALL = 100;
    public static final int SCORE_HIT = 100;
    public static final int SCORE_BONUS = 50;
    public static final int SCORE_LIMIT = 2000;
    /**
     * Charged for shooting an unarmed target or a hostage. addScore clamps the total at zero, so
     * 300 points minus 500 leaves 0.
     */
    public static final int PENALTY = -500;

    //GAME MODES
    public static final byte MODE_NORMAL = 0;
    /**
     * Compared with player.getMode(). Only in MODE_MOVE does a fire press queue a shot; in other
     * modes fire toggles the zoom.
     */
    public static final byte MODE_SCOPE = 1;
    public static final byte MODE_MOVE = 2;
    public static final byte MODE_RELOAD = 3;
    public static final byte MODE_END = 4;

    //OTHER CONSTANTS
    public static final int SCENE_COUNT = 7;
    public static final int TOTAL_LEVELS = 3;
    /**
     * Rounds per clip. resetTurns and the special-bullet pickup both refill turnsLeft to this
     * value.
     */
    public static final int MAX_SHOTS = 6;
    /**
     * NO_TARGET is passed to getTargetPoint and stored as lastHitIndex after boss part hits.
     * NO_HIT serves as the zero floor for score, lives, turns and penaltyCount.
     */
    public static final int NO_TARGET = -1;
    public static final int NO_HIT = 0;
    public static final int INVALID_INDEX = -2;
    public static final float FULL_SCALE = 1.0f;

    /****************************************************************************
     CONSTANT VALUES FOR ENEMY SPAWN
     ******************************************************************************/
    private static final int INTEL_TEXT_TIME = 6000;
    /**
     * Default on-screen time in ms for messages. It is also how long the hit zone stays shown
     * after a scoring shot.
     */
    public static final int MESSAGE_DELAY = 1500;
    private static final int CAMERA_DELAY = 2000;
    private static final int HIT_ZONE_SHOW_TIME = MESSAGE_DELAY;
    private static final int FIRE_COOLDOWN = 2000;
    private static final int SPAWN_DELAY_LONG = 4000;
    private static final byte PLAYER_LIVES = 2;

    /**
     * These flags tell the HUD which bar to redraw. Setting true latches the flag, and only an
     * explicit false clears it.
     */
    private boolean topBarDirty = false;
    private boolean bottomBarDirty = false;
    /**
     * These two fields form the end-of-level timer. updateEnemyTimers sets waveActive when a kind
     * 1 enemy retires after waveCount has reached maxWaves. updateGameTime turns that into
     * timeoutFlag 500 ms later, and resetCounters clears both on the next level.
     */
    private boolean timeoutFlag = false;
    private boolean waveActive = false;
    private long waveStartTime;

    /**
     * Boss intro sequence: introPhase steps from 0 to 4, timed from introTime, and introText holds
     * the text currently shown. While introFlag is set, updateGameTime runs updateIntro instead of
     * updateStage.
     */
    private boolean introFlag = false;
    private byte introPhase;
    private long introTime;
    private String introText;
    public static final int DOUBLE_CLICK = 2;
    /**
     * Static so enemies and billboards can read them. Slots are indexed by the IMG_ constants, and
     * slots 7 to 12 hold pickup, enemy fire and spark frames.
     */
    public static Texture2D[][] sprites;
    /**
     * Enemy meshes of the current world, replaced on each loadMeshes call.
     */
    public static Mesh[] meshes;

    //ANIMATED BILLBOARD SPRITE INDICES
    public static final int IMG_INNOCENT = 0;
    public static final int IMG_TERRORIST1 = 1;
    public static final int IMG_TERRORIST2 = 2;
    public static final int IMG_TERRORIST3 = 3;
    public static final int IMG_EXPLOSION = 4;
    public static final int IMG_TREE = 5;
    public static final int IMG_PWRUP_LIFE = 6;
    public static final int CONTROL_COUNT = 7;
    /**
     * Held-key flags: 0 up, 1 down, 2 and 3 the other two directions, then KEY_FIRE, KEY_RELOAD,
     * KEY_ZOOM and KEY_PAUSE. Handlers release the action keys they act on, so each press acts
     * once. During play the direction slots stay set while held.
     */
    private boolean[] keyPressed = {false, false,
        false, false, false, false, false, false};
    /**
     * Record store keys. Per-world best records use RECORD_STAGE_KEY followed by the world number,
     * and fields inside one record are joined with FIELD_SEPARATOR.
     */
    public static final String RECORD_PREFIX = "sniperOps";
    public static final String LANG_KEY = "sniperOpsLang";
    public static final String RECORD_STAGE_KEY = "sniperOpsRecordStage";
    public static final String UNLOCK_KEY = "sniperOpsUnlock";
    public static final String VOLUME_KEY = "sniperOpsVolumen";
    public static final char FIELD_SEPARATOR = '#';

    /**
     * Shared clock in ms for every timer in the class. It is static so setTime and getTime work
     * without an instance, and each update stores the caller's time here first.
     */
    private static long gameTime;

    private SniperMIDlet midlet;

    private boolean isDemo;
    private boolean specialBullets;
    private boolean playerHit;
    private long playerHitTime;
    private boolean pendingSave;
    private boolean pendingRestart;
    private boolean outOfBullets;
    /**
     * Set by resetStage so the first update does one-time work. The demo resets its camera path
     * and turret keyframes, and the game refreshes enemy state and shows the world banner.
     * isHitBlocked and setHitBlocked also read and write it.
     */
    private boolean needsRebuild;
    /**
     * Cleared at the end of the first spawnWave pass that runs to completion. During that pass
     * counted enemies spawn without the wave budget check.
     */
    private boolean firstFrame;
    /**
     * Set when the boss is destroyed. It stops boss hit updates and, once the explosion finishes,
     * triggers the final level advance.
     */
    private boolean bonusPending;
    private byte menuSelection = MENU_CONTINUE;
    /**
     * updateTurns decrements this per shot, and at zero outOfBullets blocks further shots until a
     * reload refills it.
     */
    private int turnsLeft; //starts with 6 when game starts
    private int lives;
    private int score;
    /**
     * Extra explosion passes left before a boss kill completes. resetStage sets it to 2, and
     * updateScopeEffect counts it down.
     */
    private int phase;
    private World world;
    private CameraController player;
    /**
     * World point of the last shot's hit. handleHit rebuilds it from the camera position plus the
     * view direction scaled by the pick distance.
     */
    private float hitX;
    private float hitY;
    private float hitZ;
    private float hitDistance;
    /**
     * Hit area of the last scoring shot, 0 to 5, or NO_TARGET after a boss part hit.
     */
    private int lastHitIndex;
    /**
     * lastRandomIndex is the latest slot pickWave drew. lastTargetIndex is the slot most recently
     * vacated by an inactive enemy, and pickWave refuses it on the next draw.
     */
    private int lastRandomIndex = -1;
    private int lastTargetIndex = -1;
    /**
     * One flag per waypoint slot of the current level, set while an enemy occupies that slot.
     */
    private boolean[] usedFlags = {false, false, false, false, false};
    private int worldIndex;
    private int levelIndex;

    /**
     * Per-level wave budget. maxWaves is randomInt(2, 4), waveCount counts enemies the player has
     * taken out, and penaltyCount counts counted enemies currently spawned. New counted enemies
     * are allowed only while penaltyCount is below maxWaves minus waveCount.
     */
    private int maxWaves;
    private int waveCount;
    private int penaltyCount;
    /**
     * Crosshair position in screen pixels, moved by randomizeAim when the player is hit.
     */
    private int aimX;
    private int aimY;

    private boolean stageEnded;
    private boolean stageLost;

    /**
     * bossLevel marks level 3, and bossSpawned keeps spawnWave from entering the boss more than
     * once.
     */
    private boolean bossLevel;
    private boolean bossSpawned;
    private boolean reservedFlag;

    /**
     * explosionActive stays true while the boss destruction explosion repeats. armorActive is the
     * vest, which the next enemy hit uses up.
     */
    private boolean explosionActive;
    private boolean armorActive;
    private boolean savePending;

    /**
     * Two enemy objects per stage, addressed by the enemy index each picked part reports.
     * enemyList is the ring that hands idle enemies to spawnWave and takes them back.
     */
    private SniperScene[] enemies;
    private NodeRing enemyList;

    /**
     * scopeEffect shows the big explosions from a boss kill and the blast pickup. muzzleEffect
     * marks a destroyed boss part, and sparkEffect marks bullet impacts.
     */
    private AnimatedBillboard scopeEffect;
    private AnimatedBillboard muzzleEffect;
    private AnimatedBillboard sparkEffect;

    /**
     * One turret actor per SPAWN_TABLE row. stopTurrets sets this to null when the boss level
     * begins.
     */
    private SceneActor[] turrets;

    /**
     * The current message plus the game time and duration that getMessage uses to decide whether
     * it is still shown.
     */
    private String messageText;
    private long messageTime;
    private long messageDuration;

    /**
     * Game time of the last scoring shot, read by isHitZoneShown.
     */
    private long lastShotTime;

    /**
     * Shot statistics are static, so all instances share them. resetScores clears them at every
     * stage start.
     */
    private static int shotsMissed;
    private static int shotsHit;
    private static int headshots;
    private static float accuracyPercent;
    /**
     * hud receives progress steps while the stage loads. sceneListener holds the play or pause
     * state and runs the shot animation.
     */
    private PowerBarScreen hud;
    private HitTest sceneListener;

    /**
     * Builds the whole scene before returning. A demo loads world 2 through startIntro. Story mode
     * resumes the saved world, lives and score at level 0, and any other game starts the saved
     * world at level 0 with 10 lives and no score. loadSprites must run first because parks and
     * effects take their textures from sprites.
     */
    public GameStage(SniperMIDlet midlet, PowerBarScreen hud, boolean demo) {
        this.midlet = midlet;
        this.hud = hud;
        world = new World();
        isDemo = demo;

        loadSprites();
        if (isDemo) {
            startIntro(2);
        } else if (SniperMIDlet.storyMode) {
            int lastWorld = SniperMIDlet.getSavedWorld();
            int lastLives = SniperMIDlet.getSavedLives();
            int lastScore = SniperMIDlet.getSavedScore();
            startStage(lastWorld, 0, lastLives, lastScore);
        } else {
            startStage(SniperMIDlet.getSavedWorld(), 0, 10, 0);
        }
    }

    //player keyboard commands
    public final void pressKey(int code) {
        // Only codes 0 to 7 have a slot, and any other code is ignored.
        if (code >= 0 && code < keyPressed.length) {
            keyPressed[code] = true;
        }
    }

    public final void setSceneListener(HitTest listener) {
        sceneListener = listener;
    }

    /**
     * The handlers also call this to consume a key after acting on it.
     */
    public final void releaseKey(int key) {
        if (key >= 0 && key < keyPressed.length) {
            keyPressed[key] = false;
        }
    }

    public final byte getMenuSelection() {
        return menuSelection;
    }

    // the pause menu: continue or quit
    public final void updateMenu() {
        // Fire acts on the highlighted entry. Continue returns to play and restarts the clock.
        // Quit stops the loop, saves world, lives and score, and opens the main menu. Keys are
        // checked in a fixed order, and only the first pressed one is handled per call.
        if (keyPressed[KEY_FIRE]) {
            switch (menuSelection) {
                case MENU_CONTINUE:
                    sceneListener.setState(HitTest.STATE_PLAYING);
                    SniperMIDlet.resumeClock();
                    break;
                case MENU_QUIT:
                    sceneListener.setRunning(false);
                    saveRecord(worldIndex);
                    midlet.setMode(SniperGameCanvas.MODE_MENU);
                    midlet.showMenu(SniperGameCanvas.STATE_MAIN_MENU);
                    break;
                default:
                    break;
            }
            releaseKey(KEY_FIRE);
        } else if (keyPressed[0]) {
            //up
            --menuSelection;
            if (menuSelection < MENU_CONTINUE) {
                menuSelection = MENU_QUIT;
            }
            releaseKey(0);
        } else if (keyPressed[KEY_PAUSE]) {
            sceneListener.setState(HitTest.STATE_PLAYING);
            SniperMIDlet.resumeClock();
            releaseKey(KEY_PAUSE);
        } else if (keyPressed[1]) {
            //down
            menuSelection = (byte) ((menuSelection + 1) % 2);
            releaseKey(1);
        }
    }

    /**
     * Handles play input once per frame. In a demo, any fire or pause press ends the game.
     * Otherwise fire, zoom, reload and pause are checked in that order and only the first pressed
     * one is handled. With none of them held, the direction keys steer the camera.
     */
    private final void updateGame() {
        if (isDemo) {
            if (keyPressed[KEY_FIRE] || keyPressed[KEY_PAUSE]) {
                sceneListener.finishGame();
            }
        } else {
            if (keyPressed[KEY_FIRE]) {
                // In MODE_MOVE, fire starts the shot animation and queues a shot through
                // setTurnReset, which updateGameTime takes later in the same pass. With no ammo
                // left it only shows the empty message.
                if (player.getMode() == MODE_MOVE) {
                    setBottomBarDirty(true);
                    if (!isOutOfBullets()) {
                        sceneListener.startShotAnimation(gameTime);
                        setTurnReset();
                    } else {
                        showMessage(ResourceLoader.getLine(26), MESSAGE_DELAY);
                    }
                } else {
                    // Outside MODE_MOVE, fire toggles the zoom, but not while the camera is
                    // mid-transition.
                    if (!isPlayerBusy()) {
                        player.toggleZoom();
                        setBottomBarDirty(true);
                        setTopBarDirty(true);
                    }
                }
                releaseKey(KEY_FIRE);
            } else if (keyPressed[KEY_ZOOM]) {
                if (!isPlayerBusy()) {
                    setBottomBarDirty(true);
                    setTopBarDirty(true);
                    player.toggleZoom();
                }
                releaseKey(KEY_ZOOM);
            } else if (keyPressed[KEY_RELOAD]) {
                // Reload is refused while the end-of-level timer runs or while the camera has no
                // user control.
                if (waveActive || !player.hasUserControl()) {
                    releaseKey(KEY_RELOAD);
                    return;
                } else {
                    midlet.soundManager.playReload();
                    if (player.isZooming()) {
                        player.toggleZoom();
                    }

                    setBottomBarDirty(true);
                    setTopBarDirty(true);
                    // The clip is refilled on the next update through pendingRestart, and the
                    // camera starts a pan now.
                    requestRestart();
                }
            } else if (keyPressed[KEY_PAUSE]) {
                // The clock is paused at the current game time before the state switches. The
                // menu's continue resumes it.
                SniperMIDlet.pauseClock(gameTime);
                sceneListener.setState(HitTest.STATE_PAUSE_MENU);
                releaseKey(KEY_PAUSE);
            } else {
                // pressedDirection returns -1 when no direction key is down.
                player.onKeyDown(pressedDirection());
            }
        }
    }

    /**
     * Routes input by the listener's state. Every other state ignores input.
     */
    public final void updateFrame() {
        switch (sceneListener.getState()) {
            case HitTest.STATE_PAUSE_MENU:
                updateMenu();
                break;
            case HitTest.STATE_PLAYING:
                updateGame();
                break;
            default:
                break;
        }
    }

    /**
     * Maps direction slots to the codes onKeyDown takes: 0 to 1, 1 to 6, 2 to 2 and 3 to 5. Slots
     * are checked in that order, so the lowest pressed slot wins.
     */
    private final int pressedDirection() {
        if (keyPressed[0]) {
            return 1;
        }
        if (keyPressed[1]) {
            return 6;
        }
        if (keyPressed[2]) {
            return 2;
        }
        if (keyPressed[3]) {
            return 5;
        }
        return -1;
    }

    /**
     * Wraps the first frames images in textures, and a null image leaves a null slot. imgs must
     * hold at least frames entries. Clamped wrapping keeps a frame from repeating past its edges,
     * and nearest filtering keeps pixels sharp.
     */
    private final Texture2D[] createTextures(Image2D[] imgs, int frames) {
        Texture2D[] textures = new Texture2D[frames];
        for (int i = 0; i < frames; ++i) {
            if (imgs[i] != null) {
                textures[i] = new Texture2D(imgs[i]);
                textures[i].setBlending(Texture2D.FUNC_REPLACE);
                textures[i].setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
                //NEAREST FILTERING MAKES IMAGE PIXELATED
                //LINEAR FILTERING MAKES IMAGE SMOOTHED
                textures[i].setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
            }
        }
        return textures;
    }

    /**
     * Fills the 13 static sprite slots by splitting each strip image into frames of the given
     * size. The IMG_PWRUP_LIFE slot only sets sizes and loads nothing, so it stays null. The life
     * pickup frame goes into slot 7 instead.
     */
    private final void loadSprites() {
        sprites = new Texture2D[13][];
        int frames = 0;
        int spriteWidth = 0;
        int spriteHeight = 0;

        for (int i = 0; i < sprites.length; ++i) {
            switch (i) {
                case IMG_INNOCENT:
                    spriteWidth = 32; spriteHeight = 64; frames = 4;
                    sprites[i] = createTextures(ResourceLoader.splitImage("/r/innocent.png", frames, spriteWidth, spriteHeight), frames);
                    break;
                case IMG_TERRORIST1:
                    spriteWidth = 32; spriteHeight = 64; frames = 9;
                    sprites[i] = createTextures(ResourceLoader.splitImage("/r/terrorist1.png", frames, spriteWidth, spriteHeight), frames);
                    break;
                case IMG_TERRORIST2:
                    spriteWidth = 32; spriteHeight = 64; frames = 8;
                    sprites[i] = createTextures(ResourceLoader.splitImage("/r/terrorist2.png", frames, spriteWidth, spriteHeight), frames);
                    break;
                case IMG_TERRORIST3:
                    spriteWidth = 32; spriteHeight = 64; frames = 12;
                    sprites[i] = createTextures(ResourceLoader.splitImage("/r/terrorist3.png", frames, spriteWidth, spriteHeight), frames);
                    break;
                case IMG_EXPLOSION:
                    spriteWidth = 64; spriteHeight = 64; frames = 7;
                    sprites[i] = createTextures(ResourceLoader.splitImage("/r/explosion.png", frames, spriteWidth, spriteHeight), frames);
                    break;
                case IMG_TREE:
                    spriteWidth = 32; spriteHeight = 64; frames = 1;
                    sprites[i] = createTextures(ResourceLoader.splitImage("/r/tree.png", frames, spriteWidth, spriteHeight), frames);
                    break;
                case IMG_PWRUP_LIFE:
                    spriteWidth = 32; spriteHeight = 64; frames = 1;
                    break;
                case 7:
                    spriteWidth = 32; spriteHeight = 32; frames = 1;
                    sprites[i] = createTextures(ResourceLoader.splitImage("/r/pwrupLife.png", frames, spriteWidth, spriteHeight), frames);
                    break;
                case 8:
                    spriteWidth = 32; spriteHeight = 32; frames = 1;
                    sprites[i] = createTextures(ResourceLoader.splitImage("/r/pwrupBullets.png", frames, spriteWidth, spriteHeight), frames);
                    break;
                case 9:
                    spriteWidth = 32; spriteHeight = 32; frames = 1;
                    sprites[i] = createTextures(ResourceLoader.splitImage("/r/pwrupBoom.png", frames, spriteWidth, spriteHeight), frames);
                    break;
                case 10:
                    spriteWidth = 32; spriteHeight = 32; frames = 1;
                    sprites[i] = createTextures(ResourceLoader.splitImage("/r/pwrupBulletProofVest.png", frames, spriteWidth, spriteHeight), frames);
                    break;
                case 11:
                    spriteWidth = 16; spriteHeight = 16; frames = 3;
                    sprites[i] = createTextures(ResourceLoader.splitImage("/r/enemyfire.png", frames, spriteWidth, spriteHeight), frames);
                    break;
                case 12:
                    spriteWidth = 16; spriteHeight = 16; frames = 3;
                    sprites[i] = createTextures(ResourceLoader.splitImage("/r/sparkTexture.png", frames, spriteWidth, spriteHeight), frames);
                    break;
                default:
                    break;
            }
        }
    }

    //**********************RECORDS*******************************
    public void saveRecord(int world) {
        // Writes world, lives and score as one string; world 2 with 5 lives and 1500 points
        // becomes 2#5#1500.
        SniperMIDlet.writeSetting(RECORD_PREFIX, Integer.toString(world) + FIELD_SEPARATOR + Integer.toString(lives) + FIELD_SEPARATOR + Integer.toString(score));
    }

    //stores the record when there is none yet or the accuracy improved
    public final void checkRecord(int levelIndex) {
        // Records are keyed per index and hold score#accuracy. An empty result is treated as no
        // record and written at once. Otherwise the new record replaces the old one only when
        // accuracy is strictly higher, so equal accuracy with a higher score keeps the old record.
        String record = SniperMIDlet.readSetting(RECORD_STAGE_KEY + levelIndex);
        if (record.equals("")) {
            writeRecord(levelIndex);
        } else {
            Tokenizer tokenizer = new Tokenizer(record, FIELD_SEPARATOR);
            //the stored score is skipped
            Integer.parseInt(tokenizer.nextToken());
            // Token order must match writeRecord: score first, then accuracy. With no shots taken,
            // the current accuracy is 0/0, which is NaN as a float. Any > comparison with NaN is
            // false, so nothing is written.
            float previousAccuracy = Float.parseFloat(tokenizer.nextToken());
            if (computeAccuracyPercent() > previousAccuracy) {
                writeRecord(levelIndex);
            }
        }
    }

    /**
     * Stores the current score and accuracy. computeAccuracyPercent also refreshes the static
     * accuracyPercent.
     */
    private final void writeRecord(int levelIndex) {
        String record =
            Integer.toString(score) + FIELD_SEPARATOR +
            Float.toString(computeAccuracyPercent());

        SniperMIDlet.writeSetting(RECORD_STAGE_KEY + levelIndex,
            record);
    }

    public final boolean isDemo() {
        return isDemo;
    }

    public final boolean isTopBarDirty() {
        return topBarDirty;
    }

    public final boolean isBottomBarDirty() {
        return bottomBarDirty;
    }

    /**
     * Both branches amount to assigning the value: true latches the flag and false clears it.
     */
    public final void setTopBarDirty(boolean value) {
        if (value) {
            if (!topBarDirty) {
                topBarDirty = value;
            }
        } else {
            topBarDirty = value;
        }
    }

    public final void setBottomBarDirty(boolean value) {
        if (value) {
            if (!bottomBarDirty) {
                bottomBarDirty = value;
            }
        } else {
            bottomBarDirty = value;
        }
    }

    /**
     * Special bullets count as active when the pickup is held or when the cheatBulletX switch is
     * set.
     */
    public final boolean hasSpecialBullets() {
        return specialBullets || SniperMIDlet.cheatBulletX;
    }

    public final boolean isPendingSave() {
        return savePending;
    }

    public final void setPendingSaveFlag(boolean value) {
        savePending = value;
    }

    public final boolean hasVest() {
        return armorActive;
    }

    //loads the enemy meshes of the current world with rendering disabled
    public final void loadMeshes() {
        // Only worlds 0 to 3 have mesh sets. Each world loads meshCount() meshes from one file by
        // object id, places them at the origin at full scale, and adds them to the world. Each id
        // array needs at least meshCount() entries: five for world 0 and six for the others.
        if (worldIndex < 4) {
            int length = meshCount();
            if (length <= 0) {
                return;
            }
            meshes = new Mesh[length];
            int[] ids = null;

            switch (worldIndex) {
                case 0:
                    int[] ids1 = {47, 53, 55, 49, 51};
                    ids = ids1;

                    for (int i = 0; i < length; ++i) {
                        meshes[i] = SniperMIDlet.loadMesh("/r/mesh_hummer.m3g", ids[i]);
                        SniperMIDlet.placeMesh(ZERO_OFFSET, ZERO_OFFSET, ZERO_OFFSET, FULL_SCALE, ZERO_OFFSET, meshes[i]);
                        SniperMIDlet.setNodeEnabled(false, false, meshes[i]);
                        world.addChild(meshes[i]);
                    }
                    break;
                case 1:
                    int[] ids2 = {54, 56, 58, 60, 62, 64};
                    ids = ids2;

                    for (int i = 0; i < length; ++i) {
                        meshes[i] = SniperMIDlet.loadMesh("/r/mesh_tank.m3g", ids[i]);
                        SniperMIDlet.placeMesh(ZERO_OFFSET, ZERO_OFFSET, ZERO_OFFSET, FULL_SCALE, ZERO_OFFSET, meshes[i]);
                        SniperMIDlet.setNodeEnabled(false, false, meshes[i]);
                        world.addChild(meshes[i]);
                    }
                    break;
                case 2:
                    int[] ids3 = {54, 60, 58, 56, 62, 64};
                    ids = ids3;

                    for (int i = 0; i < length; ++i) {
                        meshes[i] = SniperMIDlet.loadMesh("/r/mesh_hovercraft2.m3g", ids[i]);
                        SniperMIDlet.placeMesh(ZERO_OFFSET, ZERO_OFFSET, ZERO_OFFSET, FULL_SCALE, ZERO_OFFSET, meshes[i]);
                        SniperMIDlet.setNodeEnabled(false, false, meshes[i]);
                        world.addChild(meshes[i]);
                    }
                    break;
                case 3:
                    int[] ids4 = {54, 56, 58, 60, 62, 64};
                    ids = ids4;

                    for (int i = 0; i < length; ++i) {
                        meshes[i] = SniperMIDlet.loadMesh("/r/mesh_robot.m3g", ids[i]);
                        SniperMIDlet.placeMesh(ZERO_OFFSET, ZERO_OFFSET, ZERO_OFFSET, FULL_SCALE, ZERO_OFFSET, meshes[i]);
                        SniperMIDlet.setNodeEnabled(false, false, meshes[i]);
                        world.addChild(meshes[i]);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Number of enemy meshes per world. Any other world gives 0, which makes loadMeshes return
     * without touching meshes.
     */
    private final int meshCount() {
        int length = 0;
        switch (worldIndex) {
            case 0:
                length = 5;
                break;
            case 1:
                length = 6;
                break;
            case 2:
                length = 6;
                break;
            case 3:
                length = 6;
                break;
            default:
                break;
        }
        return length;
    }

    /**
     * Explosion billboard tied to the camera root, hidden until spawnEnemyEffect or moveEffect
     * shows it. It is reused for every big explosion, and updateScopeEffect rearms it after each
     * pass.
     */
    private final void createScopeEffect() {
        scopeEffect = new AnimatedBillboard(sprites[IMG_EXPLOSION], player.getRoot(), 0.25f, FULL_SCALE, false);
        scopeEffect.setRendering(false);
        scopeEffect.play(0, 7, false, 50);
        world.addChild(scopeEffect.getMesh());
    }

    //MUZZLE EXPLOSION
    private final void createMuzzleEffect() {
        // Uses the same explosion frames as the scope effect, but as a separate instance, so a
        // destroyed boss part can explode while the big explosion is also in use.
        muzzleEffect = new AnimatedBillboard(sprites[IMG_EXPLOSION], player.getRoot(), 0.25f, FULL_SCALE, false);
        muzzleEffect.setRendering(false);
        muzzleEffect.play(0, 7, false, 50);
        world.addChild(muzzleEffect.getMesh());
    }

    private final void createSparkEffect() {
        // Uses the spark frames in sprites[12] at a much smaller size. showSpark shows it at each
        // bullet impact.
        sparkEffect = new AnimatedBillboard(sprites[12], player.getRoot(), 0.01f, FULL_SCALE, false);
        sparkEffect.setRendering(false);
        sparkEffect.play(0, 3, false, 50);
        world.addChild(sparkEffect.getMesh());
    }

    /**
     * Only world 0 has road signs. Each sign is loaded fresh rather than duplicated, then placed
     * at 0.75 scale.
     */
    private final void createRoadSigns() {
        Mesh mesh;
        switch (worldIndex) {
            case 0:
                for (int i = 0; i < ROAD_SIGN_POSITIONS[worldIndex].length; ++i) {
                    mesh = SniperMIDlet.loadMesh("/r/mesh_roadsignal.m3g", 19);
                    SniperMIDlet.placeMesh(ROAD_SIGN_POSITIONS[worldIndex][i].getX(), ROAD_SIGN_POSITIONS[worldIndex][i].getY(), ROAD_SIGN_POSITIONS[worldIndex][i].getZ(), 0.75f, ROAD_SIGN_ANGLES[worldIndex][i], mesh);
                    SniperMIDlet.setNodeEnabled(false, true, mesh);
                    world.addChild(mesh);
                }
                break;

            default:
                break;
        }
    }

    //uses ZEBRA_POSITIONS to create zebra crossings in each level
    private final void createZebras() {
        // Loads the zebra mesh once and adds one duplicate per ZEBRA_POSITIONS entry, rotated by
        // the matching ZEBRA_ANGLES value. The template itself never joins the world.
        int zebraDupes = ZEBRA_POSITIONS[worldIndex].length;
        Mesh zebra = null;
        Mesh zebraMesh = SniperMIDlet.loadMesh("/r/mesh_zebra.m3g", 19);
        for (int i = 0; i < zebraDupes; ++i) {
            zebra = (Mesh) zebraMesh.duplicate();
            SniperMIDlet.placeMesh(ZEBRA_POSITIONS[worldIndex][i].getX(), ZEBRA_POSITIONS[worldIndex][i].getY(), ZEBRA_POSITIONS[worldIndex][i].getZ(), FULL_SCALE, ZEBRA_ANGLES[worldIndex][i], zebra);
            SniperMIDlet.setNodeEnabled(false, true, zebra);
            world.addChild(zebra);
        }
        zebra = null;
    }

    /**
     * Each park is a duplicate of one loaded template. Its trees are half-size billboards built
     * from sprites[IMG_TREE] and tied to the camera root, so createPlayer must have run.
     */
    private final void createParks() {
        int parkDupes = PARK_POSITIONS[worldIndex].length;
        int children = 2; //trees per park
        float offsetX;
        float offsetY = ZERO_OFFSET;
        float offsetZ;
        int idTree = 24;
        Mesh parkMesh = SniperMIDlet.loadMesh("/r/mesh_park.m3g", idTree);
        Mesh park = null;
        for (int i = 0; i < parkDupes; ++i) {
            park = (Mesh) parkMesh.duplicate();
            SniperMIDlet.placeMesh(PARK_POSITIONS[worldIndex][i].getX(), PARK_POSITIONS[worldIndex][i].getY(), PARK_POSITIONS[worldIndex][i].getZ(), FULL_SCALE, PARK_ANGLES[worldIndex][i], park);
            SniperMIDlet.setNodeEnabled(false, true, park);
            world.addChild(park);

            for (int j = 0; j < children; ++j) {
                // A tree's position is the park position plus row j of PARK_OFFSETS, and its
                // height stays 0.
                offsetX = PARK_POSITIONS[worldIndex][i].getX() + PARK_OFFSETS[j][0];
                offsetZ = PARK_POSITIONS[worldIndex][i].getZ() + PARK_OFFSETS[j][1];
                AnimatedBillboard tree = new AnimatedBillboard(sprites[IMG_TREE], player.getRoot(), 0.5f, 0.5f, false);
                tree.setPosition(offsetX, offsetY, offsetZ);
                tree.setRendering(true);
                world.addChild(tree.getMesh());
            }
        }
        park = null;
        System.gc();
    }

    /**
     * Moves the crosshair to a random point up to randomInt(0, 30) pixels from (88, 74). For
     * radius 30 at 90 degrees, cos is near 0 and sin is 1, giving (88, 104). The int cast
     * truncates.
     */
    public final void randomizeAim() {
        int minAngle = ANGLE_MIN;
        int maxAngle = ANGLE_MAX;
        int angle = MathUtils.randomInt(minAngle, maxAngle);

        int minRadius = 0;
        int maxRadius = 30;
        int radius = MathUtils.randomInt(minRadius, maxRadius);

        aimX = (int) (radius * Math.cos(Math.toRadians(angle)) + 88);
        aimY = (int) (radius * Math.sin(Math.toRadians(angle)) + 74);
    }

    public final int getAimX() {
        return aimX;
    }

    public final int getAimY() {
        return aimY;
    }

    /**
     * Creates the two enemies, each given its own index, and seeds the ring with them. handleHit
     * relies on an enemy's index matching its array position.
     */
    public final void createEnemies() {
        enemies = new SniperScene[2];

        for (int i = 0; i < 2; ++i) {
            enemies[i] = new SniperScene(i);
        }
        enemyList = new NodeRing(enemies);
    }

    public final boolean isPlayerHit() {
        return playerHit;
    }

    /**
     * Drops references so the scene can be collected. The release loop must run before enemyList
     * is nulled, because it walks the list to release each enemy.
     */
    public final void clearResources() { //frees references when the game exits
        player = null;
        sprites = null;
        enemies = null;
        meshes = null;
        muzzleEffect = null;
        sparkEffect = null;
        turrets = null;
        world = null;
        messageText = null;

        introText = null;
        midlet = null;
        hud = null;
        sceneListener = null;
        for (SniperScene node = (SniperScene) enemyList.getFirstRemoved(); node != null; node = (SniperScene) node.getPrevious()) {
            node.release();
        }
        enemyList = null;

        SniperMIDlet.collectGarbage();
    }

    /**
     * Classifies a hit point on a person sprite. The point is converted to the 32 by 64 grid,
     * measured from the sprite's left edge refX and top edge refY. A hit 0.25 right of refX on a
     * 0.5 wide sprite and 0.1 below the top of a 0.8 tall one gives column 16, row 8. Returns 0 to
     * 5 for the variant's first matching region, 10 to 15 for a hostage region, and -1 otherwise.
     */
    private final int hitTest(
            float x,
            float y,
            float width,
            float height,
            float refX,
            float refY,
            int type,
            int enemyIndex) {

        int result = -1;
        float potentialX = java.lang.Math.abs(x - refX);
        float potentialY = java.lang.Math.abs(refY - y);
        int relativeX = (int) ((potentialX * 32) / width);
        int relativeY = (int) ((potentialY * 64) / height);
        int[][] HITBOX_ARRAY = null;

        switch (type) {
            case 50:
                HITBOX_ARRAY = HITBOX_INNOCENT;
                break;
            case 51:
                HITBOX_ARRAY = HITBOX_TERRORIST1;
                break;
            case 52:
                HITBOX_ARRAY = HITBOX_TERRORIST2;
                break;
            case 53:
                HITBOX_ARRAY = HITBOX_TERRORIST3;
                break;
            default:
                return -1;
        }

        // When variant 53 holds a hostage, the hostage regions are checked first, so a point
        // inside both counts as a hostage hit.
        if (enemies[enemyIndex].isHoldingHostage() && type == 53) {
            for (int i = 0; i < 6; ++i) {
                if (overlaps(relativeX, relativeY, 1, 1, HITBOX_HOSTAGE[i][0], HITBOX_HOSTAGE[i][1], HITBOX_HOSTAGE[i][2], HITBOX_HOSTAGE[i][3])) {
                    result = 10 + i;
                    return result;
                }
            }
        }
        // The point is tested as a 1 by 1 box, and overlaps treats edges as inclusive. A region
        // {10, 10, 7, 7} therefore matches columns and rows 9 through 17.
        for (int i = 0; i < 6; ++i) {
            if (overlaps(relativeX, relativeY, 1, 1, HITBOX_ARRAY[i][0], HITBOX_ARRAY[i][1], HITBOX_ARRAY[i][2], HITBOX_ARRAY[i][3])) {
                result = i;
                return result;
            }
        }

        return result;
    }

    /**
     * Reads needsRebuild, which resetStage sets and the first update clears.
     */
    public final boolean isHitBlocked() {
        return needsRebuild;
    }

    public final void setHitBlocked(boolean value) {
        needsRebuild = value;
    }

    /**
     * True while fewer than HIT_ZONE_SHOW_TIME ms have passed since the last scoring shot. After a
     * shot at 1000, a call at 2499 gives true and a call at 2500 gives false. Once expired, every
     * call marks the bottom bar dirty so the HUD redraws it.
     */
    public final boolean isHitZoneShown() {
        if ((gameTime - lastShotTime) >= HIT_ZONE_SHOW_TIME) {
            bottomBarDirty = true;
            return false;
        }
        return true;
    }

    /**
     * True whenever the camera has no user control.
     */
    public final boolean isNotDead() {
        return !player.hasUserControl();
    }

    public final int getLastHitIndex() {
        return lastHitIndex;
    }

    private final void markShotTime() {
        lastShotTime = gameTime;
    }

    /**
     * Builds the pair that player.applySway receives, using t equal to lives over ten; 5 lives
     * gives t 0.5. Both lerp calls pass equal endpoints.
     */
    public final float[] computeSpread() {
        float spread[] = new float[2];
        float t = lives / 10.0f;
        spread[0] = MathUtils.lerp(2000.0f, 2000.0f, t);
        spread[1] = MathUtils.lerp(0.05f, 0.05f, t);
        return spread;
    }

    /**
     * Loads a playable stage. resetStage must come first because every builder reads worldIndex,
     * and createPlayer must precede turrets, parks and effects, which all attach to the camera
     * root. hud.advance runs eight times, the same count as startIntro, so loading progresses
     * identically on both paths.
     */
    public final void startStage(int worldIndex, int level, int lives, int points) {
        resetStage(worldIndex, level, lives, points);
        hud.advance();

        createSkybox();

        hud.advance();
        createPlayer();

        hud.advance();
        createEnemies();

        hud.advance();
        loadMeshes();

        hud.advance();
        createTurrets();
        createZebras();

        hud.advance();
        createBuildings();

        hud.advance();
        createParks();

        hud.advance();
        createRoadSigns();

        createEffects();
        System.gc();
    }

    private final void createEffects() {
        createScopeEffect();
        createMuzzleEffect();
        createSparkEffect();
    }

    /**
     * Builds the demo scene for the given world with zero lives and score. It skips loadMeshes and
     * createEffects, and the demo loop in updateMenuTime never touches the effect billboards.
     */
    public final void startIntro(int world) {
        resetStage(world, 0, 0, 0);
        hud.advance();
        hud.advance();

        createSkybox();
        hud.advance();
        hud.advance();

        createPlayer();
        hud.advance();

        createZebras();

        createEnemies();
        createTurrets();
        createBuildings();
        hud.advance();

        createRoadSigns();
        hud.advance();

        createParks();
        hud.advance();
    }

    /**
     * Resets all per-stage state. phase starts at 2 extra explosion passes, needsRebuild and
     * firstFrame arm the first-update and first-spawn paths, and turns are refilled to MAX_SHOTS.
     * Shot statistics and wave counters are reset too.
     */
    private final void resetStage(int worldIndex, int level, int lives, int points) {
        this.lives = lives;
        score = points;
        this.worldIndex = worldIndex;
        phase = 2;
        levelIndex = level;
        lastRandomIndex = -1;
        stageEnded = false;
        stageLost = false;
        bossLevel = false;
        firstFrame = true;
        playerHit = false;
        needsRebuild = true;
        armorActive = false;
        bossSpawned = false;
        bonusPending = false;
        explosionActive = false;
        introFlag = false;
        turnsLeft = MAX_SHOTS;
        resetScores();
        resetCounters();
    }

    /**
     * Per-level reset, also called by advanceLevel: a fresh wave budget from randomInt(2, 4), zero
     * counts, and both end-of-level timer flags cleared.
     */
    private final void resetCounters() {
        maxWaves = MathUtils.randomInt(2, 4);
        waveCount = 0;
        penaltyCount = 0;
        timeoutFlag = false;
        waveActive = false;
    }

    //---------------INTRO-------------------
    public final String getIntroText() {
        return introText;
    }

    /**
     * Steps the boss intro, with each phase waiting strictly longer than its delay since
     * introTime. It waits 3 s, then shows getLine(78) for 3 s, then the world's intel text
     * getLine(74 + worldIndex) for INTEL_TEXT_TIME. A 3 s gap with no text follows, then
     * getLine(80) as a message for 3 s, after which introFlag clears. The sequence runs just over
     * 18 s.
     */
    private final void updateIntro() {
        long elapsed = gameTime - introTime;

        switch (introPhase) {
            case 0:
                if (elapsed > 3000L) {
                    introTime = gameTime;
                    introPhase = 1;
                    introText = ResourceLoader.getLine(78);
                }
                break;
            case 1:
                if (elapsed > 3000L) {
                    introTime = gameTime;
                    introPhase = 2;
                    introText = ResourceLoader.getLine(74 + worldIndex);
                }
                break;
            case 2:
                if (elapsed > INTEL_TEXT_TIME) {
                    introTime = gameTime;
                    introPhase = 3;
                    introText = null;
                }
                break;
            case 3:
                if (elapsed > 3000L) {
                    introTime = gameTime;
                    introPhase = 4;
                    showMessage(ResourceLoader.getLine(80), 3000L);
                }
                break;
            case 4:
                if (elapsed > 3000L) {
                    introFlag = false;
                }
                break;
            default:
                break;
        }
    }

    public final boolean isIntroActive() {
        return introFlag;
    }

    public final byte getIntroPhase() {
        return introPhase;
    }

    public final boolean isBossLevel() {
        return bossLevel;
    }

    /**
     * Runs right after levelIndex is incremented, so it sees 1 to 4. Levels 1 to 3 drop the zoom,
     * start the next camera path with selectPath(levelIndex - 1), and reset the wave counters.
     */
    private final void advanceLevel() {
        switch (levelIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (player.isZooming()) {
                    player.toggleZoom();
                }
                player.beginPath();
                player.selectPath(worldIndex, levelIndex - 1);
                resetCounters();
                // Level 3 also starts the boss intro, sets the target field of view to 6 in worlds
                // 2 and 3 and 12 elsewhere, clears armed enemies, and removes the turrets, which
                // is why updateTurrets skips the boss level.
                if (levelIndex == 3) { //special level, the final boss!
                    introFlag = true;
                    introPhase = 0;
                    introTime = gameTime;
                    showMessage(ResourceLoader.getLine(79), 3000L);
                    bossLevel = true;
                    if (worldIndex != 2 && worldIndex != 3) {
                        player.setTargetFov(12.0f);
                    } else {
                        player.setTargetFov(6.0f);
                    }
                    bossSpawned = false;
                    stopEnemies();
                    stopTurrets();
                }
                topBarDirty = true;
                bottomBarDirty = true;
                break;
            case 4: {
                player.resetCamera();
                // Level 4 checks this world's best record. In story mode it then saves the next
                // world, wrapping 3 back to 0, with the current lives and score. Finishing world 3
                // deletes the saved game rather than writing world 0 into it.
                checkRecord(worldIndex);
                int nextWorld = (worldIndex + 1) % 4;

                if (SniperMIDlet.storyMode) {
                    //reset or set next record level
                    if (nextWorld == 0) {
                        SniperMIDlet.deleteRecord(RECORD_PREFIX);
                    } else {
                        saveRecord(nextWorld);
                    }

                    SniperMIDlet.setSavedWorld(nextWorld);
                    SniperMIDlet.setSavedLives(lives);
                    SniperMIDlet.setSavedScore(score);

                    SniperMIDlet.saveProgress();
                }
                showMessage(ResourceLoader.getLine(30), messageDuration);

                stageEnded = true;

                topBarDirty = true;
                bottomBarDirty = true;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Counts one enemy taken out: waveCount rises and penaltyCount falls by one, freeing budget
     * for another spawn. It does nothing while the end-of-level timer runs or while the camera has
     * no user control.
     */
    private final void incrementWave() {
        if (!waveActive && player.hasUserControl() && !timeoutFlag) {
            waveCount++;
            addPenalty(-1);
        }
    }

    public final boolean isEnded() {
        return stageEnded;
    }

    public final boolean isLost() {
        return stageLost;
    }

    public final boolean isOutOfBullets() {
        return outOfBullets;
    }

    public void resetScores() {
        shotsMissed = 0;
        shotsHit = 0;
        headshots = 0;
        accuracyPercent = 0;
    }

    public final void incrementMisses() {
        shotsMissed++;
    }

    public final void incrementHits() {
        shotsHit++;
    }

    public final void incrementHeadshots() {
        headshots++;
    }

    //percentage of hits over all shots
    public final void computeAccuracy() {
        // Uses the same formula as computeAccuracyPercent but returns nothing: 3 hits and 1 miss
        // give 3 / 4 * 100 = 75.
        accuracyPercent = (shotsHit * 1.0f / ((shotsHit + shotsMissed) * 1.0f)) * 100;
    }

    /**
     * The score never drops below zero: a PENALTY on 300 points leaves 0.
     */
    public void addScore(int value) {
        score += value;

        if (score < NO_HIT) {
            score = NO_HIT;
        }
        setTopBarDirty(true);
    }

    public final World getWorld() {
        return world;
    }

    public final int getTurns() {
        return turnsLeft;
    }

    public final int getScore() {
        return score;
    }

    public final int getLives() {
        return lives;
    }

    /**
     * Assumes two turrets, which every SPAWN_TABLE row provides. It is skipped on the boss level
     * because stopTurrets has nulled the array by then.
     */
    private final void updateTurrets() {
        if (!bossLevel) { //turrets are removed on the boss level
            for (int i = 0; i < 2; ++i) {
                turrets[i].update();
            }
        }
    }

    /**
     * Removes both turrets from the world and drops the array. After this, only the bossLevel
     * guard in updateTurrets keeps the array from being read.
     */
    private final void stopTurrets() {
        for (int i = 0; i < 2; ++i) {
            turrets[i].removeFromWorld();
        }
        turrets = null;
    }

    public final String getMessage() {
        // A message stays visible while no more than its duration has passed. Shown at 1000 for
        // 1500 ms, it is returned up to 2500 and null after that.
        if (gameTime - messageTime <= messageDuration) {
            return messageText;
        }
        return null;
    }

    /**
     * Replaces any current message. The duration is in the same ms units as gameTime.
     */
    public final void showMessage(String message, long duration) {
        messageTime = gameTime;
        messageDuration = duration;
        messageText = message;
    }

    public final CameraController getPlayer() {
        return player;
    }

    private void createPlayer() {
        // Creates the camera controller for the current world and level. Its root joins the world
        // and its camera becomes the active one, so this must run before anything that attaches to
        // player.getRoot().
        player = new CameraController(176, 149, worldIndex, levelIndex, isDemo);

        world.addChild(player.getRoot());
        world.setActiveCamera(player.getCamera());
    }

    private final void createTurrets() {
        // Creates one turret per SPAWN_TABLE row, placed at the row's first keyframe and animated
        // over the whole row from keyframe 0 without ping-pong.
        turrets = new SceneActor[SPAWN_TABLE[worldIndex].length];

        for (int i = 0; i < SPAWN_TABLE[worldIndex].length; ++i) {
            turrets[i] = new SceneActor(i);
            turrets[i].configure(4, 21, SPAWN_TABLE[worldIndex][i][0].getX(), SPAWN_TABLE[worldIndex][i][0].getY(), SPAWN_TABLE[worldIndex][i][0].getZ(), FULL_SCALE, ZERO_OFFSET, player.getRoot(), world);

            turrets[i].setKeyframes(SPAWN_TABLE[worldIndex][i], 0);
            turrets[i].setPingPong(false);
        }
    }

    /**
     * Builds the props in MESH_TABLE for the current world. Each building kind is loaded from its
     * file once, on first use, and every placement uses a duplicate, so the loaded templates never
     * join the world.
     */
    private final void createBuildings() {
        Mesh buildingA = null;
        Mesh buildingB = null;
        Mesh buildingC = null;
        Mesh buildingD = null;
        Mesh buildingE = null;
        int mesh_id = 29;
        Mesh currentBuilding;
        int propCount = MESH_TABLE[worldIndex].length;
        for (int i = 0; i < propCount; ++i) {
            switch (MESH_TABLE[worldIndex][i]) {
                case 10:
                    if (buildingA == null) {
                        buildingA = SniperMIDlet.loadMesh("/r/mesh_buildingA.m3g", mesh_id);
                    }
                    currentBuilding = (Mesh) buildingA.duplicate();
                    break;
                case 11:
                    if (buildingB == null) {
                        buildingB = SniperMIDlet.loadMesh("/r/mesh_buildingB.m3g", mesh_id);
                    }
                    currentBuilding = (Mesh) buildingB.duplicate();
                    break;
                case 12:
                    if (buildingC == null) {
                        buildingC = SniperMIDlet.loadMesh("/r/mesh_buildingC.m3g", mesh_id);
                    }
                    currentBuilding = (Mesh) buildingC.duplicate();
                    break;
                case 13:
                    if (buildingD == null) {
                        buildingD = SniperMIDlet.loadMesh("/r/mesh_buildingD.m3g", mesh_id);
                    }
                    currentBuilding = (Mesh) buildingD.duplicate();
                    break;
                case 14:
                    if (buildingE == null) {
                        buildingE = SniperMIDlet.loadMesh("/r/mesh_buildingE.m3g", mesh_id);
                    }
                    currentBuilding = (Mesh) buildingE.duplicate();
                    break;
                default:
                    currentBuilding = null;
                    break;
            }

            SniperMIDlet.placeMesh(BUILDING_POSITIONS[worldIndex][i].getX(), BUILDING_POSITIONS[worldIndex][i].getY(), BUILDING_POSITIONS[worldIndex][i].getZ(), FULL_SCALE, BUILDING_ANGLES[worldIndex][i], currentBuilding);

            SniperMIDlet.setNodeEnabled(true, true, currentBuilding);
            world.addChild(currentBuilding);
        }
        buildingA = null;
        buildingB = null;
        buildingC = null;
        buildingD = null;
        buildingE = null;
        currentBuilding = null;
        System.gc();
    }

    private void createSkybox() {
        Mesh mesh = SniperMIDlet.loadMesh("/r/mesh_skybox.m3g", 19);
        // The skybox is placed 4.75 below the origin at full scale.
        SniperMIDlet.placeMesh(ZERO_OFFSET, -4.75f, ZERO_OFFSET, FULL_SCALE, ZERO_OFFSET, mesh);
        SniperMIDlet.setNodeEnabled(false, true, mesh);
        world.addChild(mesh);
        mesh = null;
        System.gc();
    }

    /**
     * Casts a pick ray from the camera position along its view direction. Scope -1 has every bit
     * set, so every node in the world is a candidate. A shot that picks nothing counts as neither
     * a hit nor a miss.
     */
    private final void shootAt(CameraController camera) {
        // Try to pick anything
        RayIntersection ray = new RayIntersection();
        float[] position = camera.getSyncedPosition();
        float[] dir = camera.getViewDirection();
        if (world.pick(-1, position[0], position[1], position[2],
                dir[0], dir[1], dir[2],
                ray)) {
            handleHit(ray);
        }
    }

    /**
     * Adds or removes lives. Reaching exactly zero, for example by losing a life at 1, loses the
     * stage and resets the camera if it was zoomed.
     */
    private final void addLives(int value) {
        setTopBarDirty(true);
        lives += value;

        if (lives == NO_HIT) {
            if (player.isZooming()) {
                player.resetCamera();
            }

            stageLost = true;
        }
    }

    /**
     * Reload: a full clip, special bullets dropped, and out-of-ammo cleared.
     */
    private final void resetTurns() {
        turnsLeft = MAX_SHOTS;
        if (specialBullets) {
            specialBullets = false;
        }
        outOfBullets = false;
        setBottomBarDirty(true);
    }

    private void updateTurns() {
        // When the cheatAmmo switch is set, nothing changes. Otherwise the count drops by one but
        // not below zero, and outOfBullets follows it. A turnsLeft of 1 becomes 0 and sets the
        // flag, yet that shot still fires because shootAt runs after this.
        if (!SniperMIDlet.cheatAmmo) {
            if (turnsLeft > NO_HIT) {
                turnsLeft--;
            }
            if (turnsLeft == NO_HIT) {
                outOfBullets = true;
                if (specialBullets && !SniperMIDlet.cheatBulletX) {
                    specialBullets = false;
                }
            } else {
                outOfBullets = false;
            }
            setTopBarDirty(true);
        }
    }

    /**
     * Only flags the refill. updateGameTime calls resetTurns on its next pass.
     */
    public void requestRestart() {
        pendingRestart = true;
        player.startPan();
    }

    /**
     * Plays the big explosion at the enemy and marks it active. updateScopeEffect keeps it
     * repeating while the boss kill is pending.
     */
    public final void spawnEnemyEffect(SniperScene enemy) {
        scopeEffect.setPosition(enemy.getPosition().getX(), enemy.getPosition().getY(), enemy.getPosition().getZ());
        scopeEffect.setRendering(true);
        scopeEffect.setPlaying(true);
        explosionActive = true;
    }

    public boolean isPlayerBusy() {
        if (player.isTransitioning()) {
            return true;
        }
        return false;
    }

    public final int getZero() {
        return NO_HIT;
    }

    /**
     * Maps camera transitions onto a 177 to 77 scale. Panning runs from 177 down to 77 as progress
     * goes from 0 to 1, so halfway gives 127. Returning runs from 77 back up to 177, holding stays
     * at 77, and any other state gives 0.
     */
    public final int getZoomLevel() {
        int result = 0;
        if (player.isPanning()) {
            int startFov = 177;
            int endFov = 77;
            float progress = player.getTransitionProgress();

            result = startFov + (int) (progress * (endFov - startFov));
        } else if (player.isReturning()) {
            int startFov = 177;
            int endFov = 77;
            float progress = player.getTransitionProgress();

            result = endFov + (int) (progress * (startFov - endFov));
        } else if (player.isHolding()) {
            int startFov = 77;
            int endFov = 77;
            float progress = player.getTransitionProgress();

            result = endFov + (int) (progress * (startFov - endFov));
        }

        return result;
    }

    /**
     * Queues a shot by raising pendingSave, which updateGameTime consumes in the same pass.
     */
    public void setTurnReset() {
        pendingSave = true;
    }

    /**
     * Draws random slots until one is neither occupied nor the slot most recently vacated, then
     * marks it and returns it. It keeps drawing until such a slot turns up, so at least one must
     * be free.
     */
    private final int pickWave() {
        int count = usedFlags.length;
        int wave = -1;

        lastRandomIndex = MathUtils.randomInt(0, count - 1);
        while (usedFlags[lastRandomIndex] || lastTargetIndex == lastRandomIndex) {
            lastRandomIndex = MathUtils.randomInt(0, count - 1);
        }
        int index = lastRandomIndex;
        usedFlags[index] = true;
        wave = index;
        return wave;
    }

    /**
     * Returns 2, a pickup, when randomInt(1, 10) gives 2 or less, and 1, a person, otherwise.
     */
    private final int pickStep() {
        int next;
        next = (MathUtils.randomInt(1, 10) <= 2) ? 2 : 1;
        return next;
    }

    /**
     * Step 1 gives a person variant from 50 to 53, matching the innocent and three terrorist
     * hitbox tables. Step 2 gives a pickup variant from 60 to 63, which fireAt handles. Any other
     * step gives -1.
     */
    private final int pickSubwave(int step) {
        switch (step) {
            case 1:
                return MathUtils.randomInt(50, 53);
            case 2:
                return MathUtils.randomInt(60, 63);
            default:
                return -1;
        }
    }

    /**
     * Only person variants 51 to 53 count against the wave budget in penaltyCount. Variant 50 and
     * all pickups do not.
     */
    private final boolean isSpecialTarget(int step, int subwave) {
        if (step == 1) {
            switch (subwave) {
                case 51:
                case 52:
                case 53:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Clamped at zero, so a decrement with nothing counted has no effect.
     */
    private final void addPenalty(int value) {
        penaltyCount += value;

        if (penaltyCount < NO_HIT) {
            penaltyCount = NO_HIT;
        }
    }

    /**
     * Takes idle enemies from the ring until it is empty and puts each into the level. On the boss
     * level the first call enters the boss with kind 3, variant 30 plus worldIndex and the world's
     * boss path. Later calls take an enemy and return.
     */
    public final void spawnWave() {
        SniperScene enemy = nextEnemy();

        for (; enemy != null;) {
            if (bossLevel) { //its time for boss
                if (!bossSpawned) {
                    enemy.enterLevel(3, 30 + worldIndex, ZERO_OFFSET, ZERO_OFFSET, ZERO_OFFSET, FULL_SCALE, ZERO_OFFSET, player.getRoot(), world);
                    enemy.setKeyframes(SceneActor.keyframeTable[worldIndex], BOSS_PATH_LOOP_INDEX[worldIndex]);
                    enemy.rescheduleTargets(gameTime);

                    // Only the world 2 boss hovers.
                    if (worldIndex == 2) {
                        enemy.setHovering(true);
                    } else {
                        enemy.setHovering(false);
                    }
                    bossSpawned = true;
                }
                return;
            }

            // Normal spawn: a random free slot gives the entry point, pickups sit 0.05 higher, and
            // a variant is drawn for the chosen kind.
            int wave = pickWave();
            Vector3D entry = WAYPOINT_TABLE[worldIndex][levelIndex][wave];

            int step = pickStep();
            float verticalOffset = (step == 2) ? 0.05f : 0.0f;
            int subwave = pickSubwave(step);

            // On the first pass every drawn enemy spawns, and counted ones raise penaltyCount
            // without a budget check.
            if (firstFrame) {
                enemy.enterLevel(step, subwave, entry.getX(), entry.getY() + verticalOffset, entry.getZ(), FULL_SCALE, ZERO_OFFSET, player.getRoot(), world);
                enemy.scheduleFire(gameTime);
                if (isSpecialTarget(step, subwave)) {
                    addPenalty(1);
                }
            } else {
                if (isSpecialTarget(step, subwave)) {
                    // Later passes refuse a counted enemy once the counted enemies already spawned
                    // reach the remaining budget; with maxWaves 3 and waveCount 1, a penaltyCount
                    // of 2 stops it. The slot is freed, the enemy goes back to the ring, and the
                    // pass ends.
                    if (penaltyCount >= maxWaves - waveCount) {
                        usedFlags[wave] = false;
                        addEnemy(enemy);
                        return;
                    }

                    enemy.enterLevel(step, subwave, entry.getX(), entry.getY() + verticalOffset, entry.getZ(), FULL_SCALE, ZERO_OFFSET, player.getRoot(), world);
                    enemy.scheduleFire(gameTime);
                    addPenalty(1);
                } else {
                    enemy.enterLevel(step, subwave, entry.getX(), entry.getY() + verticalOffset, entry.getZ(), FULL_SCALE, ZERO_OFFSET, player.getRoot(), world);
                    enemy.scheduleFire(gameTime);
                }
            }

            // The slot is stored so updateEnemies can free it when the enemy goes inactive.
            enemy.setWaypointSlot(wave);
            enemy = nextEnemy();
        }

        if (firstFrame) {
            firstFrame = false;
        }
    }

    /**
     * Returns inactive enemies to the ring. Each one's slot is freed and remembered in
     * lastTargetIndex, its timers are cleared, and kinds 1 and 2 are deactivated before being
     * appended.
     */
    public final void updateEnemies() {
        for (SniperScene enemy = (SniperScene) enemyList.getFirstRemoved(); enemy != null; enemy = (SniperScene) enemy.getPrevious()) {
            if (!enemy.getActive()) {
                int wave = enemy.getWaypointSlot();
                lastTargetIndex = wave;
                usedFlags[wave] = false;
                enemy.clearTimers();

                switch (enemy.getBehaviorType()) {
                    case 1:
                    case 2:
                        enemy.deactivate();
                        break;
                    default:
                        break;
                }
                addEnemy(enemy);
            }
        }
    }

    /**
     * One stage step. It recycles finished enemies and spawns while the wave budget allows and the
     * end-of-level timer is idle. It then checks enemy fire on the player, updates boss hits until
     * the boss is destroyed, and advances kind 1 paths. After the stage ends it only keeps the
     * closing message up.
     */
    public final void updateStage() {
        if (!stageEnded) {
            updateEnemies();
            if (penaltyCount < maxWaves - waveCount && !waveActive && player.hasUserControl() && !timeoutFlag) {
                spawnWave();
            }

            checkProximity();

            if (bossLevel && !bonusPending) {
                updateEnemyHits();
            }

            updateEnemyTimers();
        } else {
            showMessage(ResourceLoader.getLine(30), MESSAGE_DELAY);
        }
    }

    /**
     * Advances the path of every kind 1 enemy. At the path's end, fall state 2 prepares a shot and
     * fall state 3 retires the enemy. A retirement after waveCount has reached maxWaves starts the
     * 500 ms end-of-level timer.
     */
    private final void updateEnemyTimers() {
        for (SniperScene enemy = (SniperScene) enemyList.getFirstRemoved(); enemy != null; enemy = (SniperScene) enemy.getPrevious()) {
            switch (enemy.getBehaviorType()) {
                case 1:
                    enemy.getController().update(gameTime);
                    if (enemy.getController().isAtEnd()) {
                        switch (enemy.getFallState()) {
                            case 2:
                                enemy.prepareShot();
                                break;
                            case 3:
                                enemy.retire(0);
                                if (waveCount == maxWaves) {
                                    waveActive = true;
                                    waveStartTime = gameTime;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only kind 3, the boss that spawnWave enters, gets hit updates.
     */
    private final void updateEnemyHits() {
        for (SniperScene enemy = (SniperScene) enemyList.getFirstRemoved(); enemy != null; enemy = (SniperScene) enemy.getPrevious()) {
            switch (enemy.getBehaviorType()) {
                case 3:
                    enemy.updateHits();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * For each enemy whose updateAiming reports a hit, a life is lost unless the player is within
     * the 2 s grace after a hit, mid-transition, wearing the vest, or in god mode. A lost life
     * vibrates for 500 ms and moves the crosshair. A worn vest absorbs a hit instead, even during
     * the grace period, and is then gone.
     */
    private final void checkProximity() {
        for (SniperScene enemy = (SniperScene) enemyList.getFirstRemoved(); enemy != null; enemy = (SniperScene) enemy.getPrevious()) {
            if (enemy.updateAiming(player.getCamera(), player.copyTransform())) {
                if (!playerHit && !isPlayerBusy() && !armorActive && !SniperMIDlet.cheatGodMode) {
                    addLives(-1);

                    Display.getDisplay(midlet).vibrate(500);
                    randomizeAim();
                    playerHitTime = gameTime;
                    playerHit = true;
                } else if (armorActive && !isPlayerBusy()) {
                    showMessage(ResourceLoader.getLine(64), MESSAGE_DELAY);
                    armorActive = false;
                    topBarDirty = true;
                }
            }
        }

        // The grace period ends once more than 2000 ms have passed since the hit.
        if (playerHit) {
            if (gameTime - playerHitTime > 2000L) {
                playerHit = false;
            }
        }
    }

    /**
     * Lets each enemy draw onto g using the camera and a copy of its transform. The zoom state is
     * passed so drawing can differ through the scope.
     */
    public final void paint(Graphics g) {
        boolean scoped = player.isZooming();
        for (SniperScene enemy = (SniperScene) enemyList.getFirstRemoved(); enemy != null; enemy = (SniperScene) enemy.getPrevious()) {
            enemy.drawScene(g, player.getCamera(), player.copyTransform(), scoped);
        }
    }

    /**
     * Blast pickup: the big explosion plays at the pickup point, and every armed enemy is retired,
     * counted as a kill, and worth SCORE_HIT.
     */
    private final void moveEffect(float x, float y, float z) {
        scopeEffect.setPosition(x, y, z);
        scopeEffect.setRendering(true);
        scopeEffect.setPlaying(true);

        //destroys every armed enemy
        for (SniperScene enemy = (SniperScene) enemyList.getFirstRemoved(); enemy != null; enemy = (SniperScene) enemy.getPrevious()) {
            if (enemy.getArmed()) {
                enemy.retireAll();
                incrementWave();
                addScore(SCORE_HIT);
            }
        }
    }

    /**
     * Clears armed enemies without scoring, and also hides the meshes of a kind 3 enemy. It runs
     * when the boss level starts and when the boss explosion finishes.
     */
    private final void stopEnemies() {
        for (SniperScene enemy = (SniperScene) enemyList.getFirstRemoved(); enemy != null; enemy = (SniperScene) enemy.getPrevious()) {
            if (enemy.getArmed()) {
                enemy.retireAll();
                if (enemy.getBehaviorType() == 3) {
                    enemy.hideMeshes();
                }
            }
        }
    }

    /**
     * Rearms the explosion after each pass with a 100 ms frame delay. During a boss kill, the
     * first two pass ends only show it again and count phase down. At phase 0 the explosion stops,
     * explosionActive clears, and armed enemies are cleared, which lets updateGameTime advance to
     * level 4.
     */
    private final void updateScopeEffect() {
        scopeEffect.update(getTime());
        if (scopeEffect.isAtEnd()) {
            if (bonusPending && explosionActive) {
                if (phase > 0) {
                    scopeEffect.setRendering(true);
                    phase--;
                } else {
                    explosionActive = false;
                    scopeEffect.setRendering(false);
                    scopeEffect.play(0, 7, false, 100);
                    stopEnemies();
                }
            } else {
                scopeEffect.setRendering(false);
                scopeEffect.play(0, 7, false, 100);
            }
        }
    }

    /**
     * Hides the effect once its frames have played.
     */
    private final void updateMuzzleEffect() {
        muzzleEffect.update(gameTime);
        if (muzzleEffect.isAtEnd()) {
            muzzleEffect.setRendering(false);
        }
    }

    private final void updateSparkEffect() {
        sparkEffect.update(gameTime);

        if (sparkEffect.isAtEnd()) {
            sparkEffect.setRendering(false);
        }
    }

    /**
     * Applies a pickup by variant: 60 adds a life, 61 fires the blast at the pickup point, 62
     * gives the vest, and 63 gives special bullets with a full clip.
     */
    private final void fireAt(int type, float x, float y, float z) {
        setBottomBarDirty(true);
        switch (type) {
            case 60:
                showMessage(ResourceLoader.getLine(62), MESSAGE_DELAY);
                addLives(1);
                break;
            case 61:
                showMessage(ResourceLoader.getLine(60), MESSAGE_DELAY);
                moveEffect(x, y, z);
                break;
            case 62:
                armorActive = true;
                showMessage(ResourceLoader.getLine(63), MESSAGE_DELAY);
                break;
            case 63:
                specialBullets = true;
                turnsLeft = MAX_SHOTS;
                showMessage(ResourceLoader.getLine(61), MESSAGE_DELAY);
                break;
            default:
                break;
        }
    }

    /**
     * Resolves one picked shot by the mesh's user object. AmmoCounter parts are person enemies
     * scored by hit area, Countdown parts are pickups, and CountdownTimer parts are boss parts.
     * Any other mesh is a miss with a spark, and a non-mesh hit is a plain miss.
     */
    private final void handleHit(RayIntersection ray) {
        float[] coords = new float[4];
        Node node = ray.getIntersected();
        boolean shotDesactive = true;
        if (node instanceof Mesh) {
            Mesh mesh = (Mesh) node;
            Object tag = node.getUserObject();

            // The hit point is rebuilt from the camera position plus the view direction scaled by
            // the pick distance.
            hitDistance = ray.getDistance();
            float[] clPosition = player.getSyncedPosition();
            float[] dir = player.getViewDirection();
            hitX = clPosition[0] + dir[0] * hitDistance;
            hitY = clPosition[1] + dir[1] * hitDistance;
            hitZ = clPosition[2] + dir[2] * hitDistance;

            if (tag instanceof AmmoCounter) {
                AmmoCounter shot = (AmmoCounter) tag;
                int enemyIndex = shot.getEnemyIndex();
                // Part 0's bounds give the sprite's size and its top-left corner, min x and max y,
                // which hitTest uses as the grid origin.
                float enemyY = java.lang.Math.abs(enemies[enemyIndex].getPart(0).getMax().getY() - enemies[enemyIndex].getPart(0).getMin().getY());
                float enemyX = java.lang.Math.abs(enemies[enemyIndex].getPart(0).getMax().getX() - enemies[enemyIndex].getPart(0).getMin().getX());
                float refX = enemies[enemyIndex].getPart(0).getMin().getX();
                float refY = enemies[enemyIndex].getPart(0).getMax().getY();
                int hitArea = hitTest(hitX, hitY, enemyX, enemyY, refX, refY, enemies[enemyIndex].getVariant(), enemyIndex);
                // Armed targets score by area. Without special bullets, consume decides the
                // outcome, and a false result is treated as a kill; with special bullets every
                // scoring hit counts as a kill.
                if (enemies[enemyIndex].getArmed()) {
                    switch (hitArea) {
                        case 0:
                            lastHitIndex = hitArea;
                            addScore(SCORE_BIG);
                            incrementHeadshots();
                            if (!specialBullets && !SniperMIDlet.cheatBulletX) {
                                shotDesactive = shot.consume(lastHitIndex);
                            } else {
                                shotDesactive = false;
                            }
                            showMessage(ResourceLoader.getLine(27), MESSAGE_DELAY);
                            markShotTime();
                            incrementHits();
                            break;
                        case 1:
                            lastHitIndex = hitArea;
                            addScore(SCORE_MEDIUM);
                            if (!specialBullets && !SniperMIDlet.cheatBulletX) {
                                shotDesactive = shot.consume(lastHitIndex);
                            } else {
                                shotDesactive = false;
                            }
                            showMessage("250", MESSAGE_DELAY);
                            markShotTime();
                            incrementHits();
                            break;
                        case 2:
                            lastHitIndex = hitArea;
                            addScore(SCORE_HIT);
                            if (!specialBullets && !SniperMIDlet.cheatBulletX) {
                                shotDesactive = shot.consume(lastHitIndex);
                            } else {
                                shotDesactive = false;
                            }
                            showMessage("100", MESSAGE_DELAY);
                            markShotTime();
                            incrementHits();
                            break;
                        case 3:
                            lastHitIndex = hitArea;
                            addScore(SCORE_HIT);
                            if (!specialBullets && !SniperMIDlet.cheatBulletX) {
                                shotDesactive = shot.consume(lastHitIndex);
                            } else {
                                shotDesactive = false;
                            }
                            showMessage("100", MESSAGE_DELAY);
                            markShotTime();
                            incrementHits();
                            break;
                        case 4:
                            lastHitIndex = hitArea;
                            addScore(SCORE_HIT);
                            if (!specialBullets && !SniperMIDlet.cheatBulletX) {
                                shotDesactive = shot.consume(lastHitIndex);
                            } else {
                                shotDesactive = false;
                            }
                            showMessage("100", MESSAGE_DELAY);
                            markShotTime();
                            incrementHits();
                            break;
                        case 5:
                            lastHitIndex = hitArea;
                            addScore(SCORE_HIT);
                            if (!specialBullets && !SniperMIDlet.cheatBulletX) {
                                shotDesactive = shot.consume(lastHitIndex);
                            } else {
                                shotDesactive = false;
                            }
                            showMessage("100", MESSAGE_DELAY);
                            markShotTime();
                            incrementHits();
                            break;
                        default:
                            // enemy holds a hostage and the hit area is in the range 10-15
                            if (hitArea >= 10) {
                                // Hit areas 10 to 15 mean the hostage was shot: the hostage flag
                                // clears, the penalty applies, and the enemy's controller jumps to
                                // frame 4. Either way the shot counts as a miss.
                                shotDesactive = true;
                                enemies[enemyIndex].setHoldingHostage(false);
                                addScore(PENALTY);
                                showMessage(ResourceLoader.getLine(72), MESSAGE_DELAY);
                                enemies[enemyIndex].getController().setFrame(4);
                            } else {
                                // No region matched, so hitArea is -1.
                                shotDesactive = true;
                            }
                            incrementMisses();
                            break;
                    }

                    // A kill makes the enemy react and counts toward the wave budget, unless the
                    // enemy is already in fall state 3.
                    if (!shotDesactive) {
                        if (enemies[enemyIndex].getFallState() != 3) {
                            enemies[enemyIndex].readyToAvoid();
                            incrementWave();
                        }
                    } else {
                        // A surviving variant 52 enemy hit in a body region reloads and throws a
                        // spark.
                        if (enemies[enemyIndex].getVariant() == 52 && hitArea >= 0 && hitArea <= 5) {
                            enemies[enemyIndex].prepareReload();
                            showSpark(hitX, hitY, hitZ);
                        }
                    }
                } else {
                    // Shooting an unarmed target costs PENALTY, counts as a miss, and makes the
                    // target react.
                    incrementMisses();
                    addScore(PENALTY);
                    showMessage(ResourceLoader.getLine(72), MESSAGE_DELAY);
                    enemies[enemyIndex].readyToAvoid();
                }
            } else if (tag instanceof Countdown) {
                Countdown flag = (Countdown) tag;
                int enemyIndex = flag.getEnemyIndex();
                float offsetY = 0.1f;
                // The pickup acts at the enemy's target point, 0.1 lower, and the hit counts
                // toward accuracy. Once tick returns false, the pickup is retired.
                fireAt(enemies[enemyIndex].getVariant(), enemies[enemyIndex].getTargetPoint(NO_TARGET).getX(), enemies[enemyIndex].getTargetPoint(NO_TARGET).getY() - offsetY, enemies[enemyIndex].getTargetPoint(NO_TARGET).getZ());

                incrementHits();
                if (!flag.tick()) {
                    enemies[enemyIndex].retire(NO_HIT);
                }
            } else if (tag instanceof CountdownTimer) {
                lastHitIndex = NO_TARGET;
                CountdownTimer timer = (CountdownTimer) tag;
                int enemyIndex = timer.getEnemyIndex();

                showSpark(hitX, hitY, hitZ);
                // Part types 70 and 71 only count as misses. Types 72 and 73 are weak points worth
                // SCORE_BONUS, and when step returns false that weak point is retired with a small
                // explosion.
                switch (timer.getPartType()) {
                    case 70:
                        incrementMisses();
                        break;
                    case 71:
                        incrementMisses();
                        break;
                    case 72:
                        incrementHits();
                        addScore(SCORE_BONUS);
                        shotDesactive = timer.step();
                        showMessage("50", MESSAGE_DELAY);
                        markShotTime();
                        enemies[enemyIndex].begin(timer.getWeakPointIndex());
                        if (!shotDesactive) {
                            enemies[enemyIndex].retire(timer.getWeakPointIndex());
                            showEnemyHit(enemies[enemyIndex]);
                        }
                        break;
                    case 73:
                        incrementHits();
                        addScore(SCORE_BONUS);
                        shotDesactive = timer.step();
                        showMessage("50", MESSAGE_DELAY);
                        markShotTime();
                        enemies[enemyIndex].begin(timer.getWeakPointIndex());
                        if (!shotDesactive) {
                            enemies[enemyIndex].retire(timer.getWeakPointIndex());
                            showEnemyHit(enemies[enemyIndex]);
                        }
                        break;
                    default:
                        break;
                }

                // When a part hit leaves the boss inactive, the big explosion starts, and
                // bonusPending ends the boss fight once it finishes.
                if (!enemies[enemyIndex].getActive()) {
                    spawnEnemyEffect(enemies[enemyIndex]);
                    bonusPending = true;
                }
            } else {
                showSpark(hitX, hitY, hitZ);
                incrementMisses();
            }
        } else {
            incrementMisses();
        }
    }

    /**
     * Small explosion at the enemy's position, used for each retired boss weak point.
     */
    private final void showEnemyHit(SniperScene enemy) {
        muzzleEffect.setPosition(enemy.getPosition().getX(), enemy.getPosition().getY(), enemy.getPosition().getZ());
        muzzleEffect.setRendering(true);
        muzzleEffect.setPlaying(true);
    }

    private final void showSpark(float x, float y, float z) {
        sparkEffect.setPosition(x, y, z);
        sparkEffect.setRendering(true);
        sparkEffect.setPlaying(true);
    }

    /**
     * Per-enemy tick on the current game time, run once after a stage load.
     */
    private final void updateEnemyState() {
        for (SniperScene enemy = (SniperScene) enemyList.getFirstRemoved(); enemy != null; enemy = (SniperScene) enemy.getPrevious()) {
            enemy.updateTick(gameTime);
        }
    }

    /**
     * Per-frame entry: a demo runs the idle flythrough loop, and a game runs the full stage
     * update.
     */
    public final void update(long time) {
        if (isDemo) {
            updateMenuTime(time); //intro + menu idle
        } else {
            updateGameTime(time);
        }
    }

    /**
     * Demo loop: input, then a one-time reset of the camera and turret paths, then path advance
     * and turret motion. The path restarts whenever it hands control back, so the flythrough
     * repeats.
     */
    private final void updateMenuTime(long realtime) {
        gameTime = realtime;
        updateFrame();
        if (needsRebuild) {
            player.beginPath();

            for (int i = 0; i < turrets.length; ++i) {
                turrets[i].setKeyframes(SPAWN_TABLE[worldIndex][i], 0);
            }

            needsRebuild = false;
        }

        player.updatePath();

        updateTurrets();
        if (player.hasUserControl()) {
            player.beginPath();
        }

        world.align(null);
    }

    /**
     * Full frame, run only while the stage is neither won nor lost. Input runs first so a queued
     * shot or reload is served in the same pass. The camera updates before sway and stage logic,
     * and effects update after the shot so a new impact plays from this frame.
     */
    private final void updateGameTime(long time) {
        if (!stageEnded && !stageLost) {
            gameTime = time;
            updateFrame();
            if (needsRebuild) {
                updateEnemyState();
                needsRebuild = false;
                // World banner: getLine(71) followed by the world number counted from 1.
                showMessage(ResourceLoader.getLine(71) + (worldIndex + 1), MESSAGE_DELAY);
            }
            if (!player.hasUserControl()) {
                world.align(null);
                if (player.pathFinished) {
                    player.pathFinished = false;
                }
            }

            player.update();

            // Sway applies only while zoomed with lives left.
            if (lives > NO_HIT && player.isZooming()) {
                player.applySway(computeSpread());
            }

            if (introFlag) {
                updateIntro();
            } else if (!waveActive) {
                updateStage();
            }

            // Queued shot: the sound, the turn count and the ray pick happen only with ammo left.
            // Otherwise only the empty message is shown.
            if (pendingSave) {
                if (!outOfBullets) {
                    midlet.soundManager.playShot();
                    updateTurns();
                    shootAt(player);
                } else {
                    showMessage(ResourceLoader.getLine(26), MESSAGE_DELAY);
                }
                pendingSave = false;
            }

            if (pendingRestart) {
                resetTurns();
                pendingRestart = false;
            }

            updateTurrets();
            updateScopeEffect();

            updateMuzzleEffect();

            updateSparkEffect();

            // The end-of-level timer expires 500 ms after it started, setting timeoutFlag.
            if (waveActive && gameTime - waveStartTime > 500L) {
                timeoutFlag = true;
                waveActive = false;
            }

            // The boss level advances once the boss is down and its explosion has finished. Other
            // levels advance on the timeout, after announcing the finished level by its number
            // counted from 1.
            if (bossLevel) {
                if (bonusPending && !explosionActive) {
                    ++this.levelIndex;
                    advanceLevel();
                }
            } else if (timeoutFlag) {
                showMessage(ResourceLoader.getLine(69) + (this.levelIndex + 1) + ResourceLoader.getLine(70), messageDuration);
                ++this.levelIndex;
                advanceLevel();
            }

            world.align(null);
        }
    }

    /**
     * Takes the ring's head. It is null when no idle enemy is left, which ends spawnWave's loop.
     */
    public final SniperScene nextEnemy() {
        return (SniperScene) enemyList.takeHead();
    }

    /**
     * Returns an enemy to the ring for a later spawn.
     */
    public final void addEnemy(SniperScene enemy) {
        enemyList.append(enemy);
    }

    /**
     * Sets the shared clock that every instance reads.
     */
    public static final void setTime(long virtualTime) {
        gameTime = virtualTime;
    }

    public static final long getTime() {
        return gameTime;
    }

    public static final int getShotsMissed() {
        return shotsMissed;
    }

    public static final int getShotsHit() {
        return shotsHit;
    }

    //percentage of hits over all shots
    public static final float computeAccuracyPercent() {
        // Stores accuracy as a percentage in accuracyPercent and returns it: 3 hits and 1 miss
        // give 75. With no shots both counts are zero, and the float division yields NaN.
        accuracyPercent = (shotsHit * 1.0f / ((shotsHit + shotsMissed) * 1.0f)) * 100;
        return accuracyPercent;
    }

    public static final int getHeadshots() {
        return headshots;
    }

    /**
     * Inclusive at both ends: inRange(5, 0, 5) is true.
     */
    public final static boolean inRange(int index, int a, int b) {
        if (index >= a && index <= b) {
            return true;
        }
        return false;
    }

    //axis-aligned rectangle overlap test
    public static final boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Touching edges count as overlap: boxes (0, 0, 1, 1) and (1, 1, 7, 7) overlap because 1
        // <= 0 + 1 on both axes.
        if (y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1) {
            return true;
        } else {
            return false;
        }
    }
}
