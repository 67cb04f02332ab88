/**
 * Static constants shared across the game: direction and state bytes, object type codes, layer
 * numbers, screen modes, flag values, resource keys, name tables, message and guide text, and
 * timing, movement and color values. The class is final and declares nothing but constants.
 */
public final class GameConstants {
    public static final byte NO_DIRECTION = -1;
    public static final byte DIR_NONE = 0;
    public static final byte DIR_RIGHT = 1;
    public static final byte DIR_LEFT = 2;
    /**
     * These STATE_ values (3 to 8) reuse numbers from the second STATE_ group below (0 to 6), so
     * STATE_STAND and STATE_STOP are both 3 and the two groups cannot be told apart by value.
     */
    public static final byte STATE_STAND = 3;
    public static final byte STATE_EXTRA = 4;
    public static final byte STATE_CROUCH = 5;
    public static final byte STATE_JUMP = 6;
    public static final byte STATE_ATTACK = 7;
    public static final byte STATE_HURT = 8;
    public static final byte TYPE_PLAYER = 40;
    public static final byte TYPE_ENEMY = 41;
    public static final byte TYPE_ITEM = 42;
    public static final byte TYPE_EFFECT = 43;
    public static final byte TYPE_TRIGGER = 44;
    public static final byte TYPE_BOSS = 45;
    public static final int LAYER_BACK = 2;
    public static final int LAYER_MID = 4;
    public static final int LAYER_FRONT = 6;
    public static final int LAYER_TOP = 8;
    public static final int LAYER_UI = 10;
    public static final int LAYER_OVERLAY = 11;
    public static final int LAYER_COUNT = 5;

    /**
     * MODE_GAME is 3, the value MenuScreen writes to the canvas state when key code 10 arrives.
     */
    public static final int MODE_TITLE = 1;
    public static final int MODE_GAME = 3;
    public static final int MODE_NONE = 0;

    public static final byte FLAG_OFF = 0;
    public static final byte FLAG_ON = 1;
    public static final byte FLAG_TOGGLE = 2;

    public static final String TITLE_KEY = "title";
    public static final String UI_KEY = "UI";
    public static final int MAX_SPEED = 6;
    /**
     * KEY_CODES and SPRITE_NAMES each hold 28 entries. 80, 81 and 128 are the codes SceneLoader
     * always adds to its sprite-sheet code list, and 100 and 102 are the object kinds it reads as
     * path nodes and entry points.
     */
    public static final short[] KEY_CODES = {0, 1, 2, 3, 4, 5, 6, 7, 20, 21, 22, 23, 24, 30, 53, 54, 55, 56, 57, 60, 70, 71, 80, 81, 100, 102, 103, 128};
    public static final String[] SPRITE_NAMES = {"dante", "monster1", "monster2", "monster3", "monster4", "boss1", "boss2", "boss3", "life", "weapon", "weapon2", "weapon3i", "weapon4", "thorn", "tree1", "tree2", "tree3", "tree4", "tree5", "weapon3", "fire", "knife", "hit", "die", "guide", "entrance", "exit", "ui_in"};
    /**
     * Three single names come first, then eight right/left pairs, so each _r name sits at an odd
     * index and its _l partner at the next even one (stand_r 3, stand_l 4).
     */
    public static final String[] ANIM_NAMES = {"none", "normal", "course", "stand_r", "stand_l", "move_r", "move_l", "crouch_r", "crouch_l", "jump_r", "jump_l", "attack_r", "attack_l", "cattack_r", "cattack_l", "jattack_r", "jattack_l", "lost_r", "lost_l"};

    /**
     * STATE_IDLE, STATE_NORMAL and STATE_COURSE equal the indexes of none, normal and course in
     * ANIM_NAMES.
     */
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_NORMAL = 1;
    public static final byte STATE_COURSE = 2;
    public static final byte STATE_STOP = 3;
    public static final byte STATE_SPECIAL = 4;
    public static final byte STATE_SPAWN = 5;
    public static final byte STATE_DEAD = 6;

    public static final String SETTINGS_KEY = "SETTINGS";
    /**
     * The quit prompt is split across indexes 4 and 5, and index 1 repeats SETTINGS_KEY's text.
     */
    public static final String[] MESSAGES = {"Loading...", "SETTINGS", "SOUND ON", "SOUND OFF", "Are you sure you want", " to quit the game？", "YES", "NO", "THANK YOU"};
    /**
     * The text embeds /n and /p sequences rather than newline characters. MenuScreen passes the
     * same text as a literal instead of this constant.
     */
    public static final String GUIDE_TEXT = "[BACKGROUND]/nDemon in the legend revived and Atlanta Island is facing with a coming disaster again. To save human beings, demon hunter Dante come to the island…/p[Guide]/nAfter killing the monsters, player can get experiences, enhance attack abilities and update the weapon system.To win the game, you needs to fight and kill the final Boss./p[CONTROLS]/n/n2/Jump/n1/Jump leftwards/n3/Jump rightwards/n5/Attack/n8/Squat/p[ABOUT]/n/nDemon Hunter/nVersion 1.0/nPublished by Game Publisher/nwww.publisher.example/nInformation and Support/nwww.studio.example/nsupport@studio.example/n/nCopyright/n(C)2006 GAME STUDIO";

    public static final String FIRST_MAP = "forest1";
    public static final int MAP_COUNT = 1;
    public static final byte DEFAULT_DELAY = 100;
    public static final int STAGE_COUNT = 1;

    public static final byte HIT_DELAY = 30;
    public static final byte KNOCKBACK = -27;
    public static final byte JUMP_HEIGHT = 10;
    public static final byte ATTACK_DELAY = 10;
    public static final byte RESPAWN_DELAY = 20;
    public static final byte ENEMY_SPEED = 10;
    public static final byte ITEM_SPEED = 10;
    public static final byte EFFECT_SPEED = 10;
    /**
     * Colors are 0xRRGGBB ints: 16711680 is 0xFF0000, and 16777215 is 0xFFFFFF, the value
     * MenuScreen passes when painting its text.
     */
    public static final int COLOR_RED = 16711680;
    public static final int COLOR_WHITE = 16777215;
    public static final int COLOR_GREEN = 65280;
    public static final int COLOR_YELLOW = 16776960;
}
