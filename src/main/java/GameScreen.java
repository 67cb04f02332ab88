/*
 * Runs a side-scrolling play session on a 176×208 screen as a state machine over codes 40 to 45:
 * load, play, death, transition, stats and end. switchState runs the entry action for the state
 * held in nextState, and tick, paint and the two key handlers then dispatch on that state. A play
 * tick moves the listed sprites, applies gravity, reads the input bits, checks warps and scrolls
 * the camera. It then rebuilds the per-layer visible lists and runs AI, attack triggers and
 * pairwise collisions over them. Static fields carry the player's level, experience, input bits
 * and flagBits, and the constructor resets them. Drawing goes to an off-screen buffer that is
 * copied to the screen, with floating text and HP/EXP bars painted over it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Owning canvas, used here for sound settings, the music player, image loading, the menu
     * screen and drawFrame.
     */
    GameCanvas canvas;
    /**
     * Per-state countdown: 17 ticks for the death wipe and 125 for the results screen.
     * startTransition sets it to 0.
     */
    public int timer;
    /**
     * Camera top-left in world pixels. It is subtracted from world positions when drawing, and
     * viewRect must be kept equal to it.
     */
    public int camX;
    public int camY;
    /**
     * State requested for the next switchState call. Values below 40 are not screen states here:
     * tick hands them to its caller once.
     */
    public int nextState;
    /**
     * Camera start position, restored when a level loads and after a death.
     */
    public static int savedCamX;
    public static int savedCamY;
    /**
     * Current state code. It stays -1 until the first switchState, so paint and tick do nothing
     * before then.
     */
    public int state;
    /**
     * Camera rectangle {camX, camY, 176, 208} in the [x, y, w, h] form rectOverlap takes. It is
     * used to mark sprites on screen and to activate warps.
     */
    private int[] viewRect;
    /**
     * Per layer (sprite slide) and bucket (sprite climb), the indices of the sprites to process
     * this tick, rebuilt by buildVisibleList.
     */
    private int[][][] visibleIdx;
    /**
     * Number of filled entries in each visibleIdx bucket. Loops must read only this many, because
     * older entries stay in the arrays.
     */
    private int[][] visibleCount;
    /**
     * Inclusive window of placed-sprite indices near the camera along the level's longer axis. The
     * stepwise scans that move it find the right window only when the sprites are ordered by
     * position along that axis.
     */
    private int firstSprite;
    private int lastSprite;

    // --- game play state ---
    public static byte inputFlags;
    /**
     * Ticks left in which the player ignores damage. A survivable hit sets it to 10, and
     * updateFrame counts it down once per tick.
     */
    public static byte invincibleTimer;
    /**
     * 0 while on the ground. In the air bit 0x1 is set, plus 0x2 once it carries rightward motion
     * and 0x8 once it carries leftward motion, so 1 is straight up, 3 right and 9 left.
     */
    public static byte jumpState;
    /**
     * Player is crouching. setSpriteState picks crouch animations from it, and it blocks walking
     * and jumping.
     */
    public static boolean crouching;
    /**
     * Set by key 5. While it is set, checkTriggers starts the player's attack whenever the player
     * stands or walks.
     */
    public static boolean attackHeld;
    /**
     * Experience toward the next level. It reaches levelUp once it is at least expNeeded.
     */
    public static int expGained;
    public static int expNeeded;
    /**
     * Player level, starting at 1. Kills stop giving experience from level 10.
     */
    public static byte level;
    /**
     * True for the single updateControls call after a landing. Because the jump test requires it
     * false, holding up does not jump again on the landing tick.
     */
    public static boolean justLanded;
    /**
     * Copied from a mode 4 warp's lastIndex when it sends the player to another level.
     */
    public static short spawnPoint;
    /**
     * The player sprite held over when a mode 4 warp starts loading the next level. dispose
     * releases it.
     */
    public static Sprite carriedPlayer;
    /**
     * Level name passed to loadLevel each time state 40 loads. Mode 4 warps overwrite it.
     */
    public String levelName;
    SceneLoader currentLevel;
    /**
     * log2 of the tile width and height (4 for 16 px, 5 for 32 px), used to turn pixel coordinates
     * into tile indices. For any other size the previous value stays.
     */
    private int tileShiftX;
    private int tileShiftY;
    /**
     * Order in which renderPlay draws layers. loadLevel sets it to 0, 1, 2 and so on.
     */
    private int[] visibleLayers;
    /**
     * One image per level name, chosen by bits 12–15 of a tile id in drawTiles.
     */
    public Image[] tileImages;
    /**
     * Off-screen image the size of the screen. Tiles and sprites are composed here before being
     * copied out in one draw.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    /**
     * Working values of drawTiles: the current tile id and the screen position of the current
     * cell.
     */
    short tileId;
    int tileDrawX;
    int tileDrawY;
    /**
     * Collision box taken at the start of moveToward. All of that call's probes use it.
     */
    private int[] collisionBox;
    private int speedTmp;
    private int scratch;
    /**
     * moveToward's horizontal step (moveStep), vertical step (moveDistance) and the coordinate
     * before a move (savedPos), which gives the offset applied to a rider.
     */
    private int moveStep;
    private int moveDistance;
    private int savedPos;
    // --- floating text pool ---
    private String[] floatTexts;
    /**
     * World positions of the text slots. The text is drawn centred above (x, y) and rises 2 px per
     * tick.
     */
    private int[] floatX;
    private int[] floatY;
    private int[] floatColor;
    /**
     * Ticks left for each text slot. A slot is live while this is above 0.
     */
    private byte[] floatTimers;
    private boolean[] floatVisible;
    // --- progress ---
    public static int flagBits;
    /**
     * Run totals that startStats turns into rankPoints: deaths, rooms entered and kills.
     */
    public int deaths;
    public int roomCount;
    public int killCount;
    public int rankPoints;

    /**
     * Static fields outlive any one instance, so they are reset here along with the instance
     * fields. nextState 40 makes the first switchState load the level named in levelName.
     */
    public GameScreen(GameCanvas canvas) {
        this.canvas = canvas;
        flagBits = 0;
        inputFlags = 0;
        invincibleTimer = 0;
        jumpState = 0;
        crouching = false;
        attackHeld = false;
        level = 1;
        expGained = 0;
        // (1 + 1)³ = 8 experience for level 2.
        expNeeded = (level + 1) * (level + 1) * (level + 1);
        spawnPoint = -1;
        state = -1;
        nextState = 40;
        // initialize viewport: w=176, h=208
        viewRect    = new int[4];
        viewRect[2] = 176;
        viewRect[3] = 208;
        // viewport starts at origin
        savedCamX       = 0;
        savedCamY       = 0;
        camX = 0;
        camY = 0;
        // float text pool (10 slots)
        floatTexts   = new String[10];
        floatX    = new int[10];
        floatY    = new int[10];
        floatColor    = new int[10];
        floatTimers   = new byte[10];
        floatVisible   = new boolean[10];
        levelName        = "forest1";
        // progress tracking
        deaths      = 0;
        roomCount     = 0;
        killCount    = 0;
        // The back buffer matches the 176×208 screen, so it is copied to the screen at (0, 0) with
        // no scaling.
        backBuffer        = Image.createImage(176, 208);
        backGraphics   = backBuffer.getGraphics();
    }

    /**
     * Drops every array and image reference and releases the current level and the held player
     * sprite. Other methods use these fields without null checks, so nothing else should be called
     * afterwards.
     */
    public void dispose() {
        viewRect     = null;
        visibleIdx  = null;
        visibleCount = null;
        visibleLayers  = null;
        tileImages  = null;
        if (currentLevel != null) {
            currentLevel.release();
            currentLevel = null;
        }
        backBuffer   = null;
        if (carriedPlayer != null) {
            carriedPlayer.release();
            carriedPlayer = null;
        }
        collisionBox = null;
        floatTexts    = null;
        floatX    = null;
        floatY    = null;
        floatColor    = null;
        floatTimers    = null;
        floatVisible    = null;
    }

    /**
     * Runs the entry action only when the requested state differs from the current one. frameTick
     * restarts at 0 so that timed behaviour, such as wander turns and enemy attack intervals,
     * restarts its phase in the new state.
     */
    public void switchState() {
        if (nextState == state) return;
        GameCanvas.frameTick = 0;
        switch (nextState) {
        case 40: enterLevel(); break;
        case 41: idle(); break;
        case 42: startDeath(); break;
        case 43: startTransition(); break;
        case 44: startStats(); break;
        case 45: startGameOver(); break;
        }
        state = nextState;
    }

    /**
     * Runs one update of the current state and returns -1, or a code below 40 for the caller. For
     * example, the menu key sets nextState to 3 and the next tick returns 3.
     */
    public int tick() {
        int next = -1;
        switch (state) {
        case 40: next = prepareLevel(); break;
        case 41: next = updatePlay(); break;
        case 42: next = updateDeath(); break;
        case 43: next = updateTransition(); break;
        case 44: next = updateStats(); break;
        // An end-state result of 41 is kept inside this screen as the next state. Any other
        // result, such as 2, is returned to the caller.
        case 45: next = updateGameOver(); if (next == 41) { nextState = next; next = -1; } break;
        }
        // The code below 40 is handed out once, and nextState becomes 41 so that play resumes when
        // control returns here.
        if (nextState < 40) { next = nextState; nextState = 41; }
        return next;
    }

    public void paint(Graphics g) {
        switch (state) {
        case 40: renderLoad(g); break;
        case 41: renderPlay(g); break;
        case 42: renderDeath(g); break;
        case 43: renderTransition(g); break;
        case 44: renderStats(g); break;
        case 45: renderGameOver(g); break;
        }
    }

    /**
     * Key events go to the handler of the current state. The handlers read GameCanvas.keyCode
     * rather than taking a parameter.
     */
    public void onKeyPressed() {
        switch (state) {
        case 40: loadKeyPressed(); break;
        case 41: pressPlayKey(); break;
        case 42: deathKeyPressed(); break;
        case 43: transitionKeyPressed(); break;
        case 44: statsKeyPressed(); break;
        case 45: endKeyPressed(); break;
        }
    }

    public void onKeyReleased() {
        switch (state) {
        case 40: loadKeyReleased(); break;
        case 41: releasePlayKey(); break;
        case 42: deathKeyReleased(); break;
        case 43: transitionKeyReleased(); break;
        case 44: statsKeyReleased(); break;
        case 45: endKeyReleased(); break;
        }
    }

    /**
     * Entering play needs no setup here: updatePlay restarts the music on its first tick.
     */
    public void idle() {
    }

    private int updatePlay() {
        // canvas.musicState serves as a playing flag: on the first play tick after a stop (0) the
        // music restarts and the flag is set to 1.
        if (canvas.soundOn && canvas.musicState != 1) {
            canvas.musicPlayer.startPlayback(true);
            canvas.musicState = 1;
        }

        // Order matters. Movement and gravity settle positions first, followCamera scrolls to the
        // result, and buildVisibleList refills the buckets from the new window before AI and
        // collisions read them. The first three steps still walk the lists built on the previous
        // tick.
        moveSprites();
        updateGravity();
        updateFrame();
        followCamera();
        buildVisibleList();
        updateSprites();

        // player airborne without a jump: enter jump state
        if (currentLevel.sprites[currentLevel.playerIndex].gravity != 0 && jumpState == 0) {
            jumpState = 1;
            // Calling setSpriteState with the player's own state only refreshes the animation, so
            // the airborne frames take over.
            setSpriteState(currentLevel.playerIndex, currentLevel.sprites[currentLevel.playerIndex].state);
        }

        // age floating text and let it rise
        for (int i = 0; i < 10; i++) {
            if (floatTimers[i] > 0) {
                floatTimers[i]--; floatY[i] -= 2;
            }
        }

        // The effect pool is updated apart from the visible lists, so effects keep running
        // wherever they were spawned.
        for (int i = 0; i < 10; i++) {
            if (currentLevel.poolSprites[i].state > 0)
                currentLevel.poolSprites[i].update();
        }

        // flag 3 set: show the results screen
        if ((flagBits & 8) == 8) nextState = 44;
        return -1;
    }

    public void renderPlay(Graphics g) {
        // The screen and the back buffer are both cleared to black. Cells with no tile stay black.
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        backGraphics.setClip(0, 0, 176, 208);
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, 176, 208);

        // Each layer draws its tiles and then its sprites, bucket by bucket, so later layers and
        // buckets cover earlier ones. Only live sprites that updateAI marked onScreen are drawn,
        // and the player's onScreen flag is set by no step here.
        for (int iL = 0; iL < currentLevel.layerCount; iL++) {
            drawTiles(backGraphics, visibleLayers[iL]);
            for (int iC = 0; iC < currentLevel.layerUsage[iL]; iC++) {
                for (int iS = 0; iS < visibleCount[iL][iC]; iS++) {
                    if (currentLevel.sprites[visibleIdx[iL][iC][iS]].state > 0 && currentLevel.sprites[visibleIdx[iL][iC][iS]].onScreen) {
                        currentLevel.sprites[visibleIdx[iL][iC][iS]].draw(backGraphics, camX, camY);
                    }
                }
            }
        }

        // Hit and death effects go over every layer.
        for (int i = 0; i < 10; i++) {
            if (currentLevel.poolSprites[i].state > 0) currentLevel.poolSprites[i].draw(backGraphics, camX, camY);
        }

        // Anchor 20 is TOP | LEFT.
        g.drawImage(backBuffer, 0, 0, 20);
        g.setClip(0, 0, 176, 208);

        // draw floating text
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (int i = 0; i < 10; i++) {
            if (floatTimers[i] > 0) {
                g.setColor(floatColor[i]);
                // Anchor 33 is HCENTER | BOTTOM, so the text sits centred on its point. World
                // coordinates are shifted by the camera.
                g.drawString(floatTexts[i], floatX[i] - camX, floatY[i] - camY, 33);
            }
        }

        // HP bar
        currentLevel.mainLayer.paint(g);
        g.setClip(currentLevel.mainLayer.frameBounds[0], currentLevel.mainLayer.frameBounds[1],
                  currentLevel.mainLayer.frameBounds[2], currentLevel.mainLayer.frameBounds[3]);
        g.setColor(0xff0000);
        // Width is hp × frame width / maxHp: 30 of 60 HP on a 40-px frame draws 20 px.
        // maxHp must not be 0.
        g.fillRect(currentLevel.mainLayer.frameBounds[0], currentLevel.mainLayer.frameBounds[1],
                   currentLevel.sprites[currentLevel.playerIndex].hp * currentLevel.mainLayer.frameBounds[2] / currentLevel.sprites[currentLevel.playerIndex].maxHp,
                   currentLevel.mainLayer.frameBounds[3]);

        // EXP bar
        g.setClip(currentLevel.mainLayer.cellBounds[0], currentLevel.mainLayer.cellBounds[1],
                  currentLevel.mainLayer.cellBounds[2], currentLevel.mainLayer.cellBounds[3]);
        // Blue EXP bar, expGained × cell width / expNeeded: 4 of 8 on a 40-px cell draws 20 px.
        // expNeeded is at least 8, so the division is defined.
        g.setColor(0xff);
        g.fillRect(currentLevel.mainLayer.cellBounds[0], currentLevel.mainLayer.cellBounds[1],
                   expGained * currentLevel.mainLayer.cellBounds[2] / expNeeded, currentLevel.mainLayer.cellBounds[3]);
    }

    // key codes as delivered by GameCanvas.keyCode
    private void pressPlayKey() {
        // inputFlags bits are 0x1 up, 0x2 right, 0x4 down and 0x8 left, as updateControls reads
        // them. Key 1 sets up with left and key 3 up with right. Key 10 sets menu item 1 and asks
        // for outer state 3, which tick returns.
        switch (GameCanvas.keyCode) {
        case 1: inputFlags = (byte)(inputFlags | 0x9); break;
        case 2: inputFlags = (byte)(inputFlags | 0x1); break;
        case 3: inputFlags = (byte)(inputFlags | 0x3); break;
        case 4: inputFlags = (byte)(inputFlags | 0x8); break;
        case 5: attackHeld = true; break;
        case 6: inputFlags = (byte)(inputFlags | 0x2); break;
        case 8: inputFlags = (byte)(inputFlags | 0x4); break;
        case 10: canvas.menuScreen.selectedItem = 1; nextState = 3; break;
        }
    }

    /**
     * Clears the same bits that each key set on press. Key 5 has no case here, so attackHeld is
     * not cleared on release.
     */
    private void releasePlayKey() {
        switch (GameCanvas.keyCode) {
        case 1: inputFlags = (byte)(inputFlags & ~0x9); break;
        case 2: inputFlags = (byte)(inputFlags & ~0x1); break;
        case 3: inputFlags = (byte)(inputFlags & ~0x3); break;
        case 4: inputFlags = (byte)(inputFlags & ~0x8); break;
        case 6: inputFlags = (byte)(inputFlags & ~0x2); break;
        case 8: inputFlags = (byte)(inputFlags & ~0x4); break;
        }
    }

    /**
     * Starts a 17-tick wipe and counts the death for the rank.
     */
    private void startDeath() {
        timer = 17; deaths++;
    }

    /**
     * The reset runs at timer 8, the one tick the screen is fully black, so the jump back to the
     * start position is never seen. Input and jump state are cleared, every placed sprite is
     * reset, and the camera and sprite window return to the saved start. Play resumes when the
     * timer reaches 0.
     */
    private int updateDeath() {
        if (timer > 0) {
            timer--;
            if (timer == 8) {
                inputFlags = 0; invincibleTimer = 0; jumpState = 0; crouching = false; attackHeld = false; justLanded = false;
                for (int i = 0; i < currentLevel.objectCount; i++) currentLevel.sprites[i].reset();
                camX = savedCamX; camY = savedCamY;
                viewRect[0] = camX; viewRect[1] = camY;
                updateVisibleRange();
            }
        } else nextState = 41;
        return -1;
    }

    /**
     * Black bars grow 26 px per tick from the top and bottom and then shrink back. At timer 16
     * each bar is 26 px, at timer 9 each is 208 px, and at 8 the screen is filled without drawing
     * play. Below 8 the bars are 26 × timer, so they open as the timer counts down.
     */
    private void renderDeath(Graphics g) {
        if (timer != 8) renderPlay(g);
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        if (timer > 8) {
            g.fillRect(0, 0, 176, 26 * (17 - timer));
            g.fillRect(0, 208 - 26 * (17 - timer), 176, 26 * (17 - timer));
        } else if (timer < 8) {
            g.fillRect(0, 0, 176, 26 * timer);
            g.fillRect(0, 208 - 26 * timer, 176, 26 * timer);
        } else {
            g.fillRect(0, 0, 176, 208);
        }
    }

    private void deathKeyPressed() {
    }

    private void deathKeyReleased() {
    }

    /**
     * Counts each level entry for the rank. Stopping and rewinding the music and setting
     * musicState to 0 lets updatePlay start it again from the beginning.
     */
    private void enterLevel() {
        roomCount++;
        if (canvas.soundOn) {
            canvas.musicPlayer.stopPlayback(); canvas.musicPlayer.rewind();
            canvas.musicState = 0;
        }
    }

    /**
     * Loading runs on the first tick in state 40. Each bucket holds up to objectCount entries and
     * the 20 spawned slots.
     */
    private int prepareLevel() {
        loadLevel(levelName);
        // init visibleIdx arrays
        visibleIdx = new int[currentLevel.layerCount][][];
        for (int i = 0; i < currentLevel.layerCount; i++)
            visibleIdx[i] = new int[currentLevel.layerUsage[i]][currentLevel.objectCount + 20];
        // init visibleCount arrays
        visibleCount = new int[currentLevel.layerCount][];
        for (int i = 0; i < currentLevel.layerCount; i++)
            visibleCount[i] = new int[currentLevel.layerUsage[i]];
        // Keys held during the load would otherwise keep moving the player in the new level.
        inputFlags = 0;
        camX = savedCamX; camY = savedCamY;
        viewRect[0] = camX; viewRect[1] = camY;
        // The sprite window must be computed before the first play tick, because buildVisibleList
        // reads it.
        updateVisibleRange();
        nextState = 41;
        return -1;
    }

    private void renderLoad(Graphics g) {
    }

    private void loadKeyPressed() {
    }

    private void loadKeyReleased() {
    }

    /**
     * Stops and rewinds the music. A new playback starts the next time updatePlay runs.
     */
    private void startTransition() {
        timer = 0;
        if (canvas.soundOn) {
            canvas.musicPlayer.stopPlayback(); canvas.musicPlayer.rewind();
            canvas.musicState = 0;
        }
    }

    /**
     * Moves to state 45 on the tick the countdown reaches 0. A timer already at 0 is left alone.
     */
    private int updateTransition() {
        if (timer > 0) {
            timer--;
            if (timer == 0) nextState = 45;
        }
        return -1;
    }

    private void renderTransition(Graphics g) {
    }

    private void transitionKeyPressed() {
    }

    private void transitionKeyReleased() {
    }

    /**
     * Rank points fall as level, kills, deaths and rooms rise. Level 5, 20 kills, 1 death and 10
     * rooms give 8 + 4 + 4 + 5 = 21, which renderStats shows as S.
     */
    private void startStats() {
        timer = 125; rankPoints = 0;
        rankPoints += Math.max(0, 13 - level);
        rankPoints += Math.max(0, (120 - killCount) / 25);
        // (deaths + 3) >> 2 is the number of deaths rounded up to groups of four: 0 deaths cost 0
        // points, and 1 to 4 deaths cost 1.
        rankPoints += Math.max(0, 5 - (deaths + 3 >> 2));
        // Java division truncates toward zero, so 1 to 25 rooms all give the full 5 points.
        rankPoints += Math.max(0, 5 - (roomCount - 6) / 20);
        if (canvas.soundOn) {
            canvas.musicPlayer.stopPlayback(); canvas.musicPlayer.rewind();
            canvas.musicState = 0;
        }
    }

    /**
     * Counts 125 ticks and then moves to state 45. The key handler can cut the count to 8.
     */
    private int updateStats() {
        if (timer > 0) {
            timer--;
            if (timer == 0) nextState = 45;
        }
        return -1;
    }

    private void renderStats(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        // Timers 125 to 117 close black bars as in the death wipe: at 117 each bar is 26 × 8 = 208
        // px.
        if (timer > 116) {
            g.fillRect(0, 0, 176, 26 * (125 - timer));
            g.fillRect(0, 208 - 26 * (125 - timer), 176, 26 * (125 - timer));
        } else {
            canvas.drawFrame(g, 0, 0, 176, 208);
            // Timers 116 to 109 fade the text in with grey levels (116 − timer) × 32, up to 224 at
            // 109. Below 8 the same steps fade it out as the timer runs down.
            if (timer > 108) g.setColor(116 - timer << 5, 116 - timer << 5, 116 - timer << 5);
            else if (timer < 8) g.setColor(timer << 5, timer << 5, timer << 5);
            else g.setColor(0xffffff);
            g.drawString("Level", 16, 48, 20);
            // Anchor 24 is TOP | RIGHT, so the values align on their right edge at x 160 while the
            // labels start at x 16 (anchor 20).
            g.drawString(level + "", 160, 48, 24);
            g.drawString("Kill", 16, 64, 20);
            g.drawString(killCount + "", 160, 64, 24);
            g.drawString("Dead", 16, 80, 20);
            g.drawString(deaths + "", 160, 80, 24);
            g.drawString("Room", 16, 96, 20);
            g.drawString(roomCount + "", 160, 96, 24);
            g.drawString("Score", 16, 112, 20);
            // Rank letters by points: 19 or more S, then A from 15, B from 11, C from 7, D from 3,
            // and E below.
            if (rankPoints >= 19) g.drawString("S", 160, 112, 24);
            else if (rankPoints >= 15) g.drawString("A", 160, 112, 24);
            else if (rankPoints >= 11) g.drawString("B", 160, 112, 24);
            else if (rankPoints >= 7) g.drawString("C", 160, 112, 24);
            else if (rankPoints >= 3) g.drawString("D", 160, 112, 24);
            else g.drawString("E", 160, 112, 24);
        }
    }

    private void statsKeyPressed() {
        // Key 10 skips ahead to the fade-out, so the screen leaves 8 ticks later.
        if (GameCanvas.keyCode == 10) timer = 8;
    }

    private void statsKeyReleased() {
    }

    private void startGameOver() {
    }

    /**
     * Clears the canvas's gameStarted flag and returns 2 every tick. tick passes the 2 to its
     * caller.
     */
    private int updateGameOver() {
        GameCanvas.gameStarted = false;
        return 2;
    }

    private void renderGameOver(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
    }

    private void endKeyPressed() {
    }

    private void endKeyReleased() {
    }

    /**
     * Replaces the current level, releasing the old one first. The player sprite at playerIndex
     * must exist, because facings are set relative to it.
     */
    public void loadLevel(String level) {
        if (currentLevel != null) {
            currentLevel.release(); currentLevel = null;
        }
        currentLevel = new SceneLoader(level);
        if (currentLevel.unitWidth == 16) tileShiftX = 4;
        else if (currentLevel.unitWidth == 32) tileShiftX = 5;
        if (currentLevel.unitHeight == 16) tileShiftY = 4;
        else if (currentLevel.unitHeight == 32) tileShiftY = 5;
        for (int i = 0; i < currentLevel.objectCount; i++) {
            // A placed sprite with facing -1 is turned toward the player: 3 when it stands at or
            // to the right of the player, else 1. The new facing picks the animation, and
            // startAnim records the resulting animSet.
            if (i != currentLevel.playerIndex && currentLevel.sprites[i].facing == -1) {
                if (currentLevel.sprites[i].offsetX >= currentLevel.sprites[currentLevel.playerIndex].offsetX)
                    currentLevel.sprites[i].dirType = 3;
                else currentLevel.sprites[i].dirType = 1;
                currentLevel.sprites[i].facing = currentLevel.sprites[i].dirType;
                setSpriteState(i, currentLevel.sprites[i].state);
                currentLevel.sprites[i].startAnim = currentLevel.sprites[i].animSet;
            }
        }
        visibleLayers = new int[currentLevel.layerCount];
        for (int i = 0; i < currentLevel.layerCount; i++) visibleLayers[i] = i;
        tileImages = new Image[currentLevel.nameCount];
        // Level image names load in order, so bits 12–15 of a tile id select tileImages by that
        // order.
        for (int i = 0; i < currentLevel.nameCount; i++) tileImages[i] = canvas.resources.loadImage(currentLevel.names[i]);
    }

    /**
     * Recomputes the sprite window from scratch after a jump of the camera (load, death, warp). It
     * walks firstSprite up past sprites more than half a screen (88 px, or 104 px vertically)
     * behind the camera and lastSprite down past those more than half a screen beyond the far
     * edge. With camX 200 on a wide level, sprites with offsetX below 112 or above 464 fall
     * outside.
     */
    public void updateVisibleRange() {
        if (currentLevel == null || currentLevel.sprites == null) return;
        firstSprite = 0;
        if (firstSprite == currentLevel.playerIndex) firstSprite++;
        lastSprite = currentLevel.objectCount - 1;
        if (firstSprite == currentLevel.playerIndex) firstSprite--;
        if (currentLevel.width >= currentLevel.height) {
            while (currentLevel.sprites[firstSprite].offsetX < camX - 88) {
                firstSprite++;
                if (firstSprite == currentLevel.playerIndex) firstSprite++;
                if (firstSprite >= currentLevel.objectCount) { firstSprite = currentLevel.objectCount - 1; break; }
            }
            while (currentLevel.sprites[lastSprite].offsetX > camX + 176 + 88) {
                lastSprite--;
                if (lastSprite == currentLevel.playerIndex) lastSprite--;
                if (lastSprite <= 0) { lastSprite = 0; break; }
            }
        } else {
            while (currentLevel.sprites[firstSprite].offsetY < camY - 104) {
                firstSprite++;
                if (firstSprite == currentLevel.playerIndex) firstSprite++;
                if (firstSprite >= currentLevel.objectCount) { firstSprite = currentLevel.objectCount - 1; break; }
            }
            while (currentLevel.sprites[lastSprite].offsetY > camY + 208 + 104) {
                lastSprite--;
                if (lastSprite == currentLevel.playerIndex) lastSprite--;
                if (lastSprite <= 0) { lastSprite = 0; break; }
            }
        }
    }

    /**
     * Result lies in 0 .. max − 1 because the remainder of nextInt has magnitude below max. max
     * must not be 0.
     */
    public int randomBelow(int max) {
        return java.lang.Math.abs(GameCanvas.random.nextInt() % max);
    }

    /**
     * The animation index is a base per state plus facing >> 1: facings 0 and 1 add 0, and facings
     * 2 and 3 add 1. State 1 uses animation 1 and state 3 animation 2. States 2 and 4 use 3 or 5,
     * state 5 uses 11 and state 6 uses 17. For the player only, crouching switches to 7 and 13,
     * and jumping to 9 and 15. State 0 only stores the state.
     */
    public void setSpriteState(int slot, byte newState) {
        currentLevel.sprites[slot].state = newState;
        if (newState == 1) {
            currentLevel.sprites[slot].setAnim(1);
        } else if (newState == 2) {
            if (slot == currentLevel.playerIndex) {
                if (crouching) currentLevel.sprites[slot].setAnim(7 + (currentLevel.sprites[slot].facing >> 1));
                else if (jumpState > 0) currentLevel.sprites[slot].setAnim(9 + (currentLevel.sprites[slot].facing >> 1));
                else currentLevel.sprites[slot].setAnim(3 + (currentLevel.sprites[slot].facing >> 1));
            } else currentLevel.sprites[slot].setAnim(3 + (currentLevel.sprites[slot].facing >> 1));
        } else if (newState == 4) {
            if (slot == currentLevel.playerIndex) {
                if (jumpState > 0) currentLevel.sprites[slot].setAnim(9 + (currentLevel.sprites[slot].facing >> 1));
                else currentLevel.sprites[slot].setAnim(5 + (currentLevel.sprites[slot].facing >> 1));
            } else currentLevel.sprites[slot].setAnim(5 + (currentLevel.sprites[slot].facing >> 1));
        } else if (newState == 5) {
            if (slot == currentLevel.playerIndex) {
                if (crouching) currentLevel.sprites[slot].setAnim(13 + (currentLevel.sprites[slot].facing >> 1));
                else if (jumpState > 0) currentLevel.sprites[slot].setAnim(15 + (currentLevel.sprites[slot].facing >> 1));
                else currentLevel.sprites[slot].setAnim(11 + (currentLevel.sprites[slot].facing >> 1));
            } else currentLevel.sprites[slot].setAnim(11 + (currentLevel.sprites[slot].facing >> 1));
        } else if (newState == 6) {
            currentLevel.sprites[slot].setAnim(17 + (currentLevel.sprites[slot].facing >> 1));
        } else if (newState == 3) {
            currentLevel.sprites[slot].setAnim(2);
        }
    }

    /**
     * Draws one layer's tiles over the camera view. The first cell starts at −(camX mod tile
     * size), which needs a power-of-two tile size for the mask. Columns run from camX >> shift to
     * (camX + 176) >> shift, so a partly shown tile at each edge is included.
     */
    private void drawTiles(Graphics g, int layerIdx) {
        tileDrawX = -(camX & currentLevel.unitWidth - 1);
        for (int x = camX >> tileShiftX; x <= camX + 176 >> tileShiftX; x++) {
            tileDrawY = -(camY & currentLevel.unitHeight - 1);
            for (int y = camY >> tileShiftY; y <= camY + 208 >> tileShiftY; y++) {
                if (x >= 0 && x < currentLevel.layerRows[layerIdx] && y >= 0 && y < currentLevel.layerCols[layerIdx]) {
                    tileId = currentLevel.getTile(layerIdx, x, y);
                    if (tileId != -1) {
                        g.setClip(tileDrawX, tileDrawY, currentLevel.unitWidth, currentLevel.unitHeight);
                        // Tile id bits: 0–3 give the column and 4–9 the row inside the image, and
                        // 12–15 give the image index. Adding 0x10000 first keeps a negative short
                        // from carrying sign bits into the image index. Id 0x2035 with 16 px tiles
                        // draws image 2 shifted left 80 px and up 48 px. The one-tile clip shows
                        // only cell (5, 3).
                        g.drawImage(tileImages[(tileId + 0x10000 >> 12 & 0xf)], tileDrawX - ((tileId & 0xf) << tileShiftX), tileDrawY - ((tileId & 0x3f0) >> 4 << tileShiftY), 20);
                    }
                }
                tileDrawY += currentLevel.unitHeight;
            }
            tileDrawX += currentLevel.unitWidth;
        }
    }

    /**
     * A player in state 0 starts the death sequence. The controls and warps still run on this
     * tick.
     */
    public void updateFrame() {
        if (invincibleTimer > 0) invincibleTimer--;
        if (currentLevel.sprites[currentLevel.playerIndex].state == 0) nextState = 42;
        updateControls();
        checkWarps();
    }

    /**
     * Turns the held input bits into player actions: stop, jump, crouch, then horizontal movement.
     * Each step can change the state that the later steps test.
     */
    public void updateControls() {
        int pi = currentLevel.playerIndex;
        // no direction held: stop walking or crouching
        if ((inputFlags & 0xf) == 0 && (currentLevel.sprites[pi].state == 4 || (currentLevel.sprites[pi].state == 2 && crouching))) {
            crouching = false;
            setSpriteState(pi, (byte)2);
        }
        // jump (up without down, not on the frame of landing)
        if ((inputFlags & 0x5) == 1 && jumpState == 0 && !justLanded && (currentLevel.sprites[pi].state == 4 || currentLevel.sprites[pi].state == 2)) {
            currentLevel.sprites[pi].gravity = -27;
            // The horizontal bit held at take-off is stored in jumpState. The jump keeps that
            // direction even after the key is released.
            if ((inputFlags & 0xa) == 2) jumpState = 3;
            else if ((inputFlags & 0xa) == 8) jumpState = 9;
            else jumpState = 1;
            setSpriteState(pi, currentLevel.sprites[pi].state);
            // one-tick head bump check
            currentLevel.sprites[pi].gravity += 6;
            // Probes upward by the first tick's rise: −27 + 6 = 21 px. If less room is found, the
            // player hits a ceiling at once, the speed turns downward, and the animation tick is
            // mirrored.
            int dist = clipDistance(currentLevel.sprites[pi].getCollisionBounds(), 0, -currentLevel.sprites[pi].gravity);
            currentLevel.sprites[pi].offsetY -= dist;
            if (dist < java.lang.Math.abs(currentLevel.sprites[pi].gravity)) {
                currentLevel.sprites[pi].gravity = (byte)(-currentLevel.sprites[pi].gravity);
                // frameCount × frameTicks − tickCount mirrors the position within the animation
                // cycle: with 4 frames of 3 ticks, tick 2 becomes 10.
                currentLevel.sprites[pi].tickCount = (byte)(currentLevel.sprites[pi].frameCount * currentLevel.sprites[pi].frameTicks - currentLevel.sprites[pi].tickCount);
            }
        }
        // crouch
        if ((inputFlags & 0x5) == 0x4) {
            if (jumpState == 0 && !crouching && (currentLevel.sprites[pi].state == 2 || currentLevel.sprites[pi].state == 4)) {
                crouching = true;
                setSpriteState(pi, (byte)2);
            }
        } else {
            if ((inputFlags & 0x4) == 0 && crouching) {
                crouching = false;
                setSpriteState(pi, (byte)2);
            }
        }
        // move
        if ((inputFlags & 0xa) == 2 || (jumpState > 0 && (jumpState & 0x2) == 2)) {
            if (currentLevel.sprites[pi].state == 2 || currentLevel.sprites[pi].state == 4 || (currentLevel.sprites[pi].state == 5 && jumpState > 0)) {
                if (!crouching) {
                    if (currentLevel.sprites[pi].state == 2) setSpriteState(pi, (byte)4);
                    // A jump that left to the left (9) cannot be steered right. A straight jump
                    // (1) gains the right bit here and keeps it.
                    if ((jumpState & 0x9) != 9) {
                        if (jumpState > 0) jumpState = (byte)(jumpState | 0x2);
                        moveToward(pi, currentLevel.sprites[pi].offsetX + currentLevel.sprites[pi].moveSpeed, currentLevel.sprites[pi].offsetY);
                    }
                } else if (currentLevel.sprites[pi].facing != 1) {
                    currentLevel.sprites[pi].facing = 1;
                    setSpriteState(pi, (byte)2);
                }
            }
        } else if ((inputFlags & 0xa) == 8 || (jumpState > 0 && (jumpState & 0x8) == 8)) {
            if (currentLevel.sprites[pi].state == 2 || currentLevel.sprites[pi].state == 4 || (currentLevel.sprites[pi].state == 5 && jumpState > 0)) {
                if (!crouching) {
                    if (currentLevel.sprites[pi].state == 2) setSpriteState(pi, (byte)4);
                    if ((jumpState & 0x3) != 3) {
                        if (jumpState > 0) jumpState = (byte)(jumpState | 0x8);
                        moveToward(pi, currentLevel.sprites[pi].offsetX - currentLevel.sprites[pi].moveSpeed, currentLevel.sprites[pi].offsetY);
                    }
                } else if (currentLevel.sprites[pi].facing != 3) {
                    currentLevel.sprites[pi].facing = 3;
                    setSpriteState(pi, (byte)2);
                }
            }
        } else if ((inputFlags & 0xa) == 0xa && currentLevel.sprites[pi].state == 4) {
            setSpriteState(pi, (byte)2);
        }
        if (justLanded) justLanded = false;
    }

    /**
     * Scrolls when the player leaves a dead zone: past 117 px or under 58 px from the left edge,
     * past 138 px from the top, or within 69 px plus its height of the top (offsetY is the bottom
     * edge). The camera is clamped to the level's pixel size. With camX 250 and the player at 400,
     * 400 > 367 moves camX to 283.
     */
    public void followCamera() {
        // horizontal scroll when player near edge (camX clamped to level width)
        if (currentLevel.sprites[currentLevel.playerIndex].offsetX > camX + 117 && camX < (currentLevel.width << tileShiftX) - 176) {
            camX = java.lang.Math.min((currentLevel.width << tileShiftX) - 176, currentLevel.sprites[currentLevel.playerIndex].offsetX - 117);
            // Only scrolling along the level's longer axis moves the sprite window, one sprite at
            // a time. Sprites entering the window with lastAnimB 0 are reset as they come in.
            if (currentLevel.width >= currentLevel.height) {
                while (currentLevel.sprites[firstSprite].offsetX + (currentLevel.sprites[firstSprite].getWidth() >> 1) <= camX - 88) {
                    firstSprite++;
                    if (firstSprite == currentLevel.playerIndex) firstSprite++;
                    if (firstSprite >= currentLevel.objectCount) { firstSprite = currentLevel.objectCount - 1; break; }
                }
                if (lastSprite < currentLevel.objectCount - 1) {
                    while (currentLevel.sprites[lastSprite + 1].offsetX - (currentLevel.sprites[lastSprite + 1].getWidth() >> 1) < camX + 176 + 88) {
                        lastSprite++;
                        if (currentLevel.sprites[lastSprite].lastAnimB == 0) currentLevel.sprites[lastSprite].reset();
                        if (lastSprite == currentLevel.playerIndex) lastSprite++;
                        if (lastSprite >= currentLevel.objectCount) { lastSprite = currentLevel.objectCount - 1; break; }
                    }
                }
            }
        } else if (currentLevel.sprites[currentLevel.playerIndex].offsetX < camX + 58 && camX > 0) {
            camX = java.lang.Math.max(0, currentLevel.sprites[currentLevel.playerIndex].offsetX - 58);
            if (currentLevel.width >= currentLevel.height) {
                if (firstSprite > 0) {
                    while (currentLevel.sprites[firstSprite - 1].offsetX + (currentLevel.sprites[firstSprite - 1].getWidth() >> 1) >= camX - 88) {
                        firstSprite--;
                        if (currentLevel.sprites[firstSprite].lastAnimB == 0) currentLevel.sprites[firstSprite].reset();
                        if (firstSprite == currentLevel.playerIndex) firstSprite--;
                        if (firstSprite <= 0) { firstSprite = 0; break; }
                    }
                }
                while (currentLevel.sprites[lastSprite].offsetX - (currentLevel.sprites[lastSprite].getWidth() >> 1) > camX + 176 + 88) {
                    lastSprite--;
                    if (lastSprite == currentLevel.playerIndex) lastSprite--;
                    if (lastSprite <= 0) { lastSprite = 0; break; }
                }
            }
        }
        // vertical scroll when player near edge
        if (currentLevel.sprites[currentLevel.playerIndex].offsetY > camY + 138 && camY < (currentLevel.height << tileShiftY) - 208) {
            camY = java.lang.Math.min((currentLevel.height << tileShiftY) - 208, currentLevel.sprites[currentLevel.playerIndex].offsetY - 138);
            if (currentLevel.width < currentLevel.height) {
                while (currentLevel.sprites[firstSprite].offsetY <= camY - 104) {
                    firstSprite++;
                    if (firstSprite == currentLevel.playerIndex) firstSprite++;
                    if (firstSprite >= currentLevel.objectCount) { firstSprite = currentLevel.objectCount - 1; break; }
                }
                if (lastSprite < currentLevel.objectCount - 1) {
                    while (currentLevel.sprites[lastSprite + 1].offsetY - currentLevel.sprites[lastSprite + 1].getHeight() < camY + 208 + 104) {
                        lastSprite++;
                        if (currentLevel.sprites[lastSprite].lastAnimB == 0) currentLevel.sprites[lastSprite].reset();
                        if (lastSprite == currentLevel.playerIndex) lastSprite++;
                        if (lastSprite >= currentLevel.objectCount) { lastSprite = currentLevel.objectCount - 1; break; }
                    }
                }
            }
        } else if (currentLevel.sprites[currentLevel.playerIndex].offsetY < camY + 69 + currentLevel.sprites[currentLevel.playerIndex].getHeight() && camY > 0) {
            camY = java.lang.Math.max(0, currentLevel.sprites[currentLevel.playerIndex].offsetY - 69 - currentLevel.sprites[currentLevel.playerIndex].getHeight());
            if (currentLevel.width < currentLevel.height) {
                if (firstSprite > 0) {
                    while (currentLevel.sprites[firstSprite - 1].offsetY >= camY - 104) {
                        firstSprite--;
                        if (currentLevel.sprites[firstSprite].lastAnimB == 0) currentLevel.sprites[firstSprite].reset();
                        if (firstSprite == currentLevel.playerIndex) firstSprite--;
                        if (firstSprite <= 0) { firstSprite = 0; break; }
                    }
                }
                while (currentLevel.sprites[lastSprite].offsetY - currentLevel.sprites[lastSprite].getHeight() > camY + 208 + 104) {
                    lastSprite--;
                    if (lastSprite == currentLevel.playerIndex) lastSprite--;
                    if (lastSprite <= 0) { lastSprite = 0; break; }
                }
            }
        }
        // Keeps viewRect equal to the camera for the onScreen and warp tests.
        viewRect[0] = camX;
        viewRect[1] = camY;
    }

    /**
     * After each listed sprite's own update, the player is probed 1 px in its facing. A
     * non-positive distance means its box already sits inside a wall by that many pixels, and
     * offsetX is pushed back out. A box 3 px into a wall on the right gets −3 and moves left 3.
     * Facings 0 and 2 are not corrected.
     */
    public void moveSprites() {
        for (int iL = 0; iL < currentLevel.layerCount; iL++) {
            for (int iC = 0; iC < currentLevel.layerUsage[iL]; iC++) {
                for (int iS = 0; iS < visibleCount[iL][iC]; iS++) {
                    int si = visibleIdx[iL][iC][iS];
                    if (currentLevel.sprites[si].state > 0) {
                        currentLevel.sprites[si].update();
                        if (si == currentLevel.playerIndex) {
                            int dist = clipDistance(currentLevel.sprites[si].getCollisionBounds(), currentLevel.sprites[si].facing, 1);
                            if (dist <= 0) {
                                if (currentLevel.sprites[si].facing == 1) currentLevel.sprites[si].offsetX += dist;
                                else if (currentLevel.sprites[si].facing == 3) currentLevel.sprites[si].offsetX -= dist;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * gravity is vertical speed in px per tick, and −1 marks sprites without gravity, such as
     * shots. Each tick adds 6, up to 30. A grounded sprite probes 6 px down, finds no room and
     * returns to 0. A sprite that walks off a ledge keeps 6, which updatePlay reads as airborne.
     */
    public void updateGravity() {
        int dist = 0;
        for (int iL = 0; iL < currentLevel.layerCount; iL++) {
            for (int iC = 0; iC < currentLevel.layerUsage[iL]; iC++) {
                for (int iS = 0; iS < visibleCount[iL][iC]; iS++) {
                    int si = visibleIdx[iL][iC][iS];
                    if (currentLevel.sprites[si].gravity != -1) {
                        currentLevel.sprites[si].gravity += 6;
                        if (currentLevel.sprites[si].gravity > 30) currentLevel.sprites[si].gravity = 30;
                        if (currentLevel.sprites[si].gravity > 0) {
                            dist = clipDistance(currentLevel.sprites[si].getCollisionBounds(), 2, currentLevel.sprites[si].gravity);
                            currentLevel.sprites[si].offsetY += dist;
                        } else if (currentLevel.sprites[si].gravity < 0) {
                            dist = clipDistance(currentLevel.sprites[si].getCollisionBounds(), 0, -currentLevel.sprites[si].gravity);
                            currentLevel.sprites[si].offsetY -= dist;
                        }
                        // Moving less than the speed means a floor or ceiling stopped the sprite
                        // partway. Falling at 18 with a floor 5 px below moves 5 px and lands. A
                        // ceiling turns the speed downward and mirrors the animation, as in the
                        // jump probe.
                        if (currentLevel.sprites[si].gravity != 0 && dist < java.lang.Math.abs(currentLevel.sprites[si].gravity)) {
                            if (currentLevel.sprites[si].gravity > 0) {
                                currentLevel.sprites[si].gravity = 0;
                                // landed
                                if (si == currentLevel.playerIndex && jumpState > 0 && (currentLevel.sprites[si].state == 2 || currentLevel.sprites[si].state == 4)) {
                                    jumpState = 0; justLanded = true;
                                    setSpriteState(si, (byte)2);
                                }
                            } else {
                                currentLevel.sprites[si].gravity = (byte)(-currentLevel.sprites[si].gravity);
                                currentLevel.sprites[si].tickCount = (byte)(currentLevel.sprites[si].frameCount * currentLevel.sprites[si].frameTicks - currentLevel.sprites[si].tickCount);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * AI moves sprites and sets onScreen first. Triggers fire only for sprites marked onScreen,
     * and collisions then see the final positions and states.
     */
    public void updateSprites() {
        updateAI();
        checkTriggers();
        resolveCollisions();
    }

    public void updateAI() {
        for (int iL = 0; iL < currentLevel.layerCount; iL++) {
            for (int iC = 0; iC < currentLevel.layerUsage[iL]; iC++) {
                for (int iS = 0; iS < visibleCount[iL][iC]; iS++) {
                    int si = visibleIdx[iL][iC][iS];
                    if (si == currentLevel.playerIndex || currentLevel.sprites[si].state <= 0) continue;
                    // pathX/pathY are waypoint lists indexed by pathIndex. On reaching a waypoint
                    // the sprite waits pathWait[pathIndex] ticks (counted in waitTimer) in
                    // idleAnim, then pathIndex advances, wrapping from pathLength back to pathLoop.
                    // With pathLength 4 and pathLoop 1 the order is 0, 1, 2, 3, 1, 2, 3...
                    if (currentLevel.sprites[si].aiType == 1) { // patrol AI
                        // A waiting patrol sprite counts down and then heads for the next waypoint
                        // in walk state 4.
                        if (currentLevel.sprites[si].waitTimer > 0) {
                            currentLevel.sprites[si].waitTimer--;
                            if (currentLevel.sprites[si].waitTimer == 0) {
                                currentLevel.sprites[si].pathIndex++;
                                if (currentLevel.sprites[si].pathIndex == currentLevel.sprites[si].pathLength)
                                    currentLevel.sprites[si].pathIndex = currentLevel.sprites[si].pathLoop;
                                setSpriteState(si, (byte)4);
                            }
                        } else if (!moveToward(si, currentLevel.sprites[si].pathX[currentLevel.sprites[si].pathIndex], currentLevel.sprites[si].pathY[currentLevel.sprites[si].pathIndex])) {
                            currentLevel.sprites[si].waitTimer = currentLevel.sprites[si].pathWait[currentLevel.sprites[si].pathIndex];
                            if (currentLevel.sprites[si].waitTimer == 0) {
                                currentLevel.sprites[si].pathIndex++;
                                if (currentLevel.sprites[si].pathIndex == currentLevel.sprites[si].pathLength)
                                    currentLevel.sprites[si].pathIndex = currentLevel.sprites[si].pathLoop;
                            } else setSpriteState(si, currentLevel.sprites[si].idleAnim);
                        }
                    } else if (currentLevel.sprites[si].aiType == 2) { // wander AI
                        // The sprite turns back when it is more than wanderRange px from baseX.
                        // Otherwise it turns at random, one chance in three, every 18–21 ticks;
                        // the period is staggered by slot so neighbours don't turn together.
                        // Facings 0 and 2 move in y.
                        if (java.lang.Math.abs(currentLevel.sprites[si].offsetX - currentLevel.sprites[si].baseX) > currentLevel.sprites[si].wanderRange)
                            currentLevel.sprites[si].facing = (byte)flipDirection(currentLevel.sprites[si].facing);
                        else if (GameCanvas.frameTick % (18 + (si & 0x3)) == 0 && randomBelow(3) == 0)
                            currentLevel.sprites[si].facing = (byte)flipDirection(currentLevel.sprites[si].facing);
                        // flipDirection swaps 0 with 2 and 1 with 3, so a turn reverses motion on
                        // the same axis. Slot 5 turns on ticks that are multiples of 18 + 1 = 19.
                        switch (currentLevel.sprites[si].facing) {
                        case 0: moveToward(si, currentLevel.sprites[si].offsetX, currentLevel.sprites[si].offsetY - currentLevel.sprites[si].moveSpeed); break;
                        case 1: moveToward(si, currentLevel.sprites[si].offsetX + currentLevel.sprites[si].moveSpeed, currentLevel.sprites[si].offsetY); break;
                        case 2: moveToward(si, currentLevel.sprites[si].offsetX, currentLevel.sprites[si].offsetY + currentLevel.sprites[si].moveSpeed); break;
                        case 3: moveToward(si, currentLevel.sprites[si].offsetX - currentLevel.sprites[si].moveSpeed, currentLevel.sprites[si].offsetY); break;
                        }
                        // A sprite in state 1 is switched to walking.
                        if (currentLevel.sprites[si].state == 1) setSpriteState(si, (byte)4);
                    } else if (currentLevel.sprites[si].aiType == 3) { // projectile
                        // moveSpeed × (2 − facing) gives +moveSpeed for facing 1 and −moveSpeed
                        // for 3. The sprite is removed once it leaves the screen horizontally.
                        currentLevel.sprites[si].offsetX += currentLevel.sprites[si].moveSpeed * (2 - currentLevel.sprites[si].facing);
                        if (currentLevel.sprites[si].offsetX - camX < 0 || currentLevel.sprites[si].offsetX - camX > 176)
                            setSpriteState(si, (byte)0);
                        // A shot that left the screen has state 0 here, so this converts only
                        // shots still in state 1.
                        if (currentLevel.sprites[si].state == 1) setSpriteState(si, (byte)4);
                    } else if (currentLevel.sprites[si].aiType == 4) { // teleporting AI
                        // waitTimer counts down through 0 (state 3) and −4 (jump to the next
                        // waypoint and face the player). At −8 it is reloaded from pathWait and the
                        // sprite returns to idleAnim.
                        currentLevel.sprites[si].waitTimer--;
                        if (currentLevel.sprites[si].waitTimer == 0) setSpriteState(si, (byte)3);
                        else if (currentLevel.sprites[si].waitTimer == -4) {
                            currentLevel.sprites[si].pathIndex++;
                            if (currentLevel.sprites[si].pathIndex == currentLevel.sprites[si].pathLength)
                                currentLevel.sprites[si].pathIndex = currentLevel.sprites[si].pathLoop;
                            currentLevel.sprites[si].offsetX = currentLevel.sprites[si].pathX[currentLevel.sprites[si].pathIndex];
                            currentLevel.sprites[si].offsetY = currentLevel.sprites[si].pathY[currentLevel.sprites[si].pathIndex];
                            // The sprite faces the player after each jump. At equal x it keeps its
                            // facing.
                            if (currentLevel.sprites[currentLevel.playerIndex].offsetX > currentLevel.sprites[si].offsetX)
                                currentLevel.sprites[si].facing = 1;
                            else if (currentLevel.sprites[currentLevel.playerIndex].offsetX < currentLevel.sprites[si].offsetX)
                                currentLevel.sprites[si].facing = 3;
                        } else if (currentLevel.sprites[si].waitTimer == -8) {
                            currentLevel.sprites[si].waitTimer = currentLevel.sprites[si].pathWait[currentLevel.sprites[si].pathIndex];
                            setSpriteState(si, currentLevel.sprites[si].idleAnim);
                        }
                    }
                    // onScreen means the collision box is on screen. Only such sprites are drawn
                    // and can attack.
                    if (rectOverlap(currentLevel.sprites[si].getCollisionBounds(), viewRect) > 0) {
                        currentLevel.sprites[si].onScreen = true;
                    } else {
                        currentLevel.sprites[si].onScreen = false;
                    }
                }
            }
        }
    }

    /**
     * Starts attacks. The player attacks while attackHeld is set and it stands or walks. Another
     * sprite with an attackType attacks while standing, on ticks where frameTick + 4 × slot is a
     * multiple of attackInterval, which must not be 0. With interval 20, slot 3 attacks on ticks
     * 8, 28, 48 and so on.
     */
    public void checkTriggers() {
        for (int iL = 0; iL < currentLevel.layerCount; iL++) {
            for (int iC = 0; iC < currentLevel.layerUsage[iL]; iC++) {
                for (int iS = 0; iS < visibleCount[iL][iC]; iS++) {
                    int si = visibleIdx[iL][iC][iS];
                    if (!currentLevel.sprites[si].onScreen) continue;
                    if (currentLevel.sprites[si].state != 5) {
                        boolean fire = false;
                        if (si == currentLevel.playerIndex) {
                            if (attackHeld && currentLevel.sprites[si].attackType != -1 && (currentLevel.sprites[si].state == 2 || currentLevel.sprites[si].state == 4))
                                fire = true;
                        } else if (currentLevel.sprites[si].attackType > -1 && currentLevel.sprites[si].state == 2 && (GameCanvas.frameTick + (si << 2)) % currentLevel.sprites[si].attackInterval == 0)
                            fire = true;
                        if (fire) {
                            setSpriteState(si, (byte)5);
                            // attackType 1 spawns a sprite at the point getBounds returns. Other
                            // types are melee, which applyDamage handles.
                            if (currentLevel.sprites[si].attackType == 1) {
                                int[] pos = currentLevel.sprites[si].getBounds();
                                // shotFired limits each attack to one spawned sprite. While
                                // getBounds returns null, the state-5 branch below retries on later ticks.
                                if (pos != null && !currentLevel.sprites[si].shotFired) {
                                    currentLevel.sprites[si].shotFired = true;
                                    spawnSprite(si, pos[0], pos[1]);
                                }
                            }
                        }
                    } else if (currentLevel.sprites[si].attackType == 1) {
                        int[] pos = currentLevel.sprites[si].getBounds();
                        if (pos != null && !currentLevel.sprites[si].shotFired) {
                            currentLevel.sprites[si].shotFired = true;
                            spawnSprite(si, pos[0], pos[1]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tests every unordered pair of live sprites (states 1 to 5) in the same layer once, since the
     * inner loops start at the outer bucket and, within it, after the outer entry. Pairs in
     * different layers never interact.
     */
    public void resolveCollisions() {
        for (int iL = 0; iL < currentLevel.layerCount; iL++) {
            for (int iC = 0; iC < currentLevel.layerUsage[iL]; iC++) {
                for (int iS = 0; iS < visibleCount[iL][iC]; iS++) {
                    int sa = visibleIdx[iL][iC][iS];
                    if (currentLevel.sprites[sa].state <= 0 || currentLevel.sprites[sa].state >= 6) continue;
                    for (int jC = iC; jC < currentLevel.layerUsage[iL]; jC++) {
                        for (int jS = 0; jS < visibleCount[iL][jC]; jS++) {
                            if (jC != iC || jS > iS) {
                                int sb = visibleIdx[iL][jC][jS];
                                if (currentLevel.sprites[sb].state <= 0 || currentLevel.sprites[sb].state >= 6) continue;
                                // A positive relation means sa can stand on sb and sb's trigger
                                // acts on sa. A negative one is the same with the roles swapped.
                                // When the boxes no longer overlap, a rider link between them is
                                // dropped.
                                if (typeRelation(currentLevel.sprites[sa].typeId, currentLevel.sprites[sb].typeId) > 0) {
                                    if (rectOverlap(currentLevel.sprites[sa].getCollisionBounds(), currentLevel.sprites[sb].getCollisionBounds()) > 0) stackOnTop(sa, sb);
                                    else if (currentLevel.sprites[sb].rider == sa) currentLevel.sprites[sb].rider = -1;
                                    // Player against types 1–19 checks melee both ways.
                                    // applyDamage does its own attack-frame overlap test, so it
                                    // runs even without box overlap.
                                    if (sa == currentLevel.playerIndex && currentLevel.sprites[sb].typeId > 0 && currentLevel.sprites[sb].typeId < 20) applyDamage(sa, sb);
                                }
                                if (typeRelation(currentLevel.sprites[sa].typeId, currentLevel.sprites[sb].typeId) < 0) {
                                    if (rectOverlap(currentLevel.sprites[sa].getCollisionBounds(), currentLevel.sprites[sb].getCollisionBounds()) > 0) stackOnTop(sb, sa);
                                    else if (currentLevel.sprites[sa].rider == sb) currentLevel.sprites[sa].rider = -1;
                                    if (sb == currentLevel.playerIndex && currentLevel.sprites[sa].typeId > 0 && currentLevel.sprites[sa].typeId < 20) applyDamage(sb, sa);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * slot is the sprite touching and i the one it may stand on and whose trigger acts on it.
     */
    public void stackOnTop(int slot, int i) {
        // offsetY is the bottom edge, and the top is offsetY - getHeight(). Landing needs i's
        // friction to have 0x1 without 0x10, and slot must be falling with its previous bottom
        // (offsetY - gravity) not below i's top. Example: i at 100 with pathY 16 has its top at
        // 84. Slot at 90, falling at 12, was at 78, so it is snapped to 84.
        if ((currentLevel.sprites[i].friction & 0x11) == 0x1) {
            if (currentLevel.sprites[slot].gravity < 0 || currentLevel.sprites[slot].offsetY - currentLevel.sprites[slot].gravity > currentLevel.sprites[i].offsetY - currentLevel.sprites[i].getHeight()) {
                if (currentLevel.sprites[i].rider == slot) currentLevel.sprites[i].rider = -1;
            } else {
                currentLevel.sprites[slot].offsetY = currentLevel.sprites[i].offsetY - currentLevel.sprites[i].getHeight();
                currentLevel.sprites[slot].gravity = 0;
                currentLevel.sprites[i].rider = slot;
                if (slot == currentLevel.playerIndex && jumpState > 0) {
                    jumpState = 0; justLanded = true;
                    setSpriteState(slot, (byte)2);
                }
            }
        }
        // The trigger applies on every overlap tick, whether or not slot landed.
        applyTrigger(slot, i);
    }

    /**
     * source acts on target. effectTarget -1 turns the effect onto the source itself. A positive
     * effectTarget redirects it to the first sprite whose linkId equals that value. effectKind 0
     * sets the target's state (effectMode 0) or its vertical speed (effectMode 1) from
     * effectValue. effectKind 1 changes HP (effectMode 0) or passes fields to the player
     * (effectMode 1).
     */
    public void applyTrigger(int target, int source) {
        // A positive effectTarget with no matching linkId leaves the target unchanged.
        // effectTarget 0, as on spawned shots, keeps the touching sprite.
        if (currentLevel.sprites[source].effectTarget == -1) target = source;
        else if (currentLevel.sprites[source].effectTarget > 0) {
            for (int iS = 0; iS < currentLevel.objectCount; iS++) {
                if (currentLevel.sprites[iS].linkId == currentLevel.sprites[source].effectTarget) { target = iS; break; }
            }
        }
        switch (currentLevel.sprites[source].effectKind) {
        case 0:
            switch (currentLevel.sprites[source].effectMode) {
            case 0: setSpriteState(target, (byte)currentLevel.sprites[source].effectValue); break;
            // Sets vertical speed, e.g. a negative value throws the target upward on the next
            // gravity step.
            case 1: currentLevel.sprites[target].gravity = (byte)currentLevel.sprites[source].effectValue; break;
            }
            break;
        case 1:
            switch (currentLevel.sprites[source].effectMode) {
            case 0:
                if (currentLevel.sprites[target].hp != -1) {
                    // HP is hp out of maxHp, and hp -1 means the sprite takes none.
                    // effectValue is added with the result clamped to 0..maxHp, so negative
                    // values hurt and positive ones heal. While invincibleTimer runs, the player
                    // ignores hurts but still heals.
                    if (target != currentLevel.playerIndex || invincibleTimer == 0 || currentLevel.sprites[source].effectValue > 0) {
                        currentLevel.sprites[target].hp = java.lang.Math.max(0, java.lang.Math.min(currentLevel.sprites[target].maxHp, currentLevel.sprites[target].hp + currentLevel.sprites[source].effectValue));
                        int color;
                        if (currentLevel.sprites[source].effectValue < 0) {
                            if (target == currentLevel.playerIndex) {
                                color = 0xff0000;
                                // A hurt player who survives gets 10 ticks of invincibleTimer.
                                // At 0 HP the player goes to state 6.
                                if (currentLevel.sprites[target].hp > 0) invincibleTimer = 10;
                                else setSpriteState(target, (byte)6);
                            } else {
                                color = 0xffffff;
                                if (currentLevel.sprites[target].hp == 0) {
                                    setSpriteState(target, (byte)0);
                                    spawnEffect(1, currentLevel.sprites[source].offsetX, currentLevel.sprites[source].offsetY);
                                    // Only a target with shieldState 1 gives experience and a kill
                                    // here.
                                    switch (currentLevel.sprites[target].shieldState) {
                                    case 1:
                                        if (level < 10) {
                                            expGained += currentLevel.sprites[target].exp;
                                            killCount++;
                                            if (expGained >= expNeeded) levelUp();
                                        }
                                        break;
                                    }
                                }
                            }
                            spawnEffect(0, currentLevel.sprites[source].offsetX, currentLevel.sprites[source].offsetY - (currentLevel.sprites[source].getHeight() >> 1));
                        } else {
                            color = 0xff00;
                        }
                        showText(Integer.toString(currentLevel.sprites[source].effectValue), currentLevel.sprites[target].offsetX, currentLevel.sprites[target].offsetY - currentLevel.sprites[target].getHeight(), color);
                        // Sources of types 60–79 vanish after a change in HP.
                        if (currentLevel.sprites[source].typeId >= 60 && currentLevel.sprites[source].typeId < 80) setSpriteState(source, (byte)0);
                    }
                }
                break;
            case 1:
                if (target == currentLevel.playerIndex) {
                    // These are the fields checkTriggers and spawnSprite read when the player
                    // attacks. attackType chooses melee (0) or a spawned sprite (1). sheetRef, or
                    // the source's typeId when it has none, sets the image. shotSpeed becomes the
                    // spawned sprite's speed, and weaponPower + power its damage.
                    if (currentLevel.sprites[source].sheetRef == -1) currentLevel.sprites[target].sheetRef = currentLevel.sprites[source].typeId;
                    else currentLevel.sprites[target].sheetRef = currentLevel.sprites[source].sheetRef;
                    currentLevel.sprites[target].weaponPower = currentLevel.sprites[source].power;
                    currentLevel.sprites[target].attackType = currentLevel.sprites[source].attackType;
                    currentLevel.sprites[target].shotSpeed = currentLevel.sprites[source].shotSpeed;
                }
                break;
            }
            break;
        }
        // Sources of types 20–29 vanish after any effect, so they act once.
        if (currentLevel.sprites[source].typeId >= 20 && currentLevel.sprites[source].typeId < 30) setSpriteState(source, (byte)0);
    }

    /**
     * Melee: the attacker must be in state 5 with attackType 0, and its attack frame
     * (getFrameBounds) must reach the other's collision box. Damage is weaponPower + power, e.g. 3
     * + 2 = 5 HP.
     */
    public void applyDamage(int source, int target) {
        if (currentLevel.sprites[source].attackType == 0 && currentLevel.sprites[source].state == 5
            && rectOverlap(currentLevel.sprites[source].getFrameBounds(), currentLevel.sprites[target].getCollisionBounds()) > 0
            && currentLevel.sprites[target].hp != -1) {
            int damage = currentLevel.sprites[source].weaponPower + currentLevel.sprites[source].power;
            // Lines beginning with HP are clamped to 0..maxHp: 8 HP hit for 5 leaves 3, and 4 HP
            // hit for 5 leaves 0.
            currentLevel.sprites[target].hp = java.lang.Math.max(0, java.lang.Math.min(currentLevel.sprites[target].maxHp, currentLevel.sprites[target].hp - damage));
            showText(Integer.toString(damage), currentLevel.sprites[target].offsetX, currentLevel.sprites[target].offsetY - currentLevel.sprites[target].getHeight(), 0xffffff);
            spawnEffect(0, currentLevel.sprites[target].offsetX, currentLevel.sprites[target].offsetY - (currentLevel.sprites[target].getHeight() >> 1));
            if (currentLevel.sprites[target].hp == 0) {
                setSpriteState(target, (byte)0);
                spawnEffect(1, currentLevel.sprites[target].offsetX, currentLevel.sprites[target].offsetY);
                if (source == currentLevel.playerIndex) {
                    if (level < 10) {
                        expGained += currentLevel.sprites[target].exp;
                        killCount++;
                        if (expGained >= expNeeded) levelUp();
                    }
                    // A kill sets flagBits bit shieldState (0–31) and sends every sprite with a
                    // matching stateMask to its idleAnim. A kill with shieldState 3 sets value 8,
                    // which sends updatePlay to the results screen.
                    if (currentLevel.sprites[target].shieldState > -1 && currentLevel.sprites[target].shieldState < 32) {
                        flagBits = flagBits | 1 << currentLevel.sprites[target].shieldState;
                        for (int iS = 0; iS < currentLevel.objectCount; iS++) {
                            if (currentLevel.sprites[iS].stateMask == currentLevel.sprites[target].shieldState)
                                setSpriteState(iS, currentLevel.sprites[iS].idleAnim);
                        }
                    }
                }
            }
        }
        // The reverse case: the other sprite's melee frame reaching the player. It is blocked
        // while invincibleTimer runs.
        if (currentLevel.sprites[target].attackType == 0 && invincibleTimer == 0 && currentLevel.sprites[target].state == 5
            && rectOverlap(currentLevel.sprites[target].getFrameBounds(), currentLevel.sprites[source].getCollisionBounds()) > 0
            && currentLevel.sprites[currentLevel.playerIndex].hp != -1) {
            // The enemy's power + weaponPower is taken from the player's HP, and a survivor gets
            // 10 ticks of invincibleTimer.
            int damage = currentLevel.sprites[target].power + currentLevel.sprites[target].weaponPower;
            currentLevel.sprites[currentLevel.playerIndex].hp = java.lang.Math.max(0, java.lang.Math.min(currentLevel.sprites[source].maxHp, currentLevel.sprites[source].hp - damage));
            showText(Integer.toString(damage), currentLevel.sprites[source].offsetX, currentLevel.sprites[source].offsetY - currentLevel.sprites[source].getHeight(), 0xff0000);
            spawnEffect(0, currentLevel.sprites[target].offsetX, currentLevel.sprites[target].offsetY - (currentLevel.sprites[target].getHeight() >> 1));
            if (currentLevel.sprites[source].hp > 0) invincibleTimer = 10;
            else setSpriteState(source, (byte)6);
        }
    }

    /**
     * expNeeded is (level + 1)³: 8 at level 1, 27 at level 2, 1000 at level 9. Leftover exp
     * carries over, and reaching level 10 zeroes it. Each level raises max HP (maxHp) by 10 ×
     * the new level, refills HP, and adds the new level to power, which counts in melee and
     * spawned damage. From 1 to 2 that is +20 max HP and +2 damage.
     */
    public void levelUp() {
        level++;
        // One call raises one level. At level 1 with 10 exp, the player reaches level 2 with 2
        // left over and needs 27. If a large gain still leaves expGained at or above expNeeded,
        // the next level waits for the next kill.
        if (level == 10) expGained = 0; else expGained -= expNeeded;
        expNeeded = (level + 1) * (level + 1) * (level + 1);
        currentLevel.sprites[currentLevel.playerIndex].maxHp += level * 10;
        currentLevel.sprites[currentLevel.playerIndex].hp = currentLevel.sprites[currentLevel.playerIndex].maxHp;
        currentLevel.sprites[currentLevel.playerIndex].power += level;
        showText("Level Up", currentLevel.sprites[currentLevel.playerIndex].offsetX, currentLevel.sprites[currentLevel.playerIndex].offsetY - currentLevel.sprites[currentLevel.playerIndex].getHeight(), 0xffff00);
    }

    /**
     * Only triggers overlapping the view are active. One fires when the live player's box touches
     * it and its prevMode is -1. A positive timer moves the sprite whose linkId matches instead of
     * the player.
     */
    public void checkWarps() {
        int target = currentLevel.playerIndex;
        for (int iT = 0; iT < currentLevel.actorCount; iT++) {
            // Activity is recomputed from the view each tick, so a warp far from the camera cannot
            // fire.
            if (rectOverlap(currentLevel.triggers[iT].slots, viewRect) > 0) currentLevel.triggers[iT].active = true;
            else currentLevel.triggers[iT].active = false;
        }
        for (int iT = 0; iT < currentLevel.actorCount; iT++) {
            if (currentLevel.triggers[iT].active && currentLevel.sprites[currentLevel.playerIndex].state > 0
                && rectOverlap(currentLevel.sprites[currentLevel.playerIndex].getCollisionBounds(), currentLevel.triggers[iT].slots) > 0
                && currentLevel.triggers[iT].prevMode == -1) {
                // timer is used as a link id: a positive value redirects the move to the first
                // sprite with that linkId.
                if (currentLevel.triggers[iT].timer > 0) {
                    for (int iS = 0; iS < currentLevel.objectCount; iS++) {
                        if (currentLevel.sprites[iS].linkId == currentLevel.triggers[iT].timer) { target = iS; break; }
                    }
                }
                switch (currentLevel.triggers[iT].mode) {
                // Mode 3 moves the target inside the level: the position comes from keyCode and
                // ownerIndex, and the camera from tag and count. The sprite window is then
                // recomputed for the new camera.
                case 3:
                    currentLevel.sprites[target].offsetX = currentLevel.triggers[iT].keyCode;
                    currentLevel.sprites[target].offsetY = currentLevel.triggers[iT].ownerIndex;
                    camX = currentLevel.triggers[iT].tag;
                    camY = currentLevel.triggers[iT].count;
                    viewRect[0] = camX; viewRect[1] = camY;
                    updateVisibleRange();
                    break;
                // Mode 4 keeps the player sprite, records the destination level and entry point,
                // and asks for state 40, which loads it on the next switchState.
                case 4:
                    carriedPlayer = currentLevel.sprites[currentLevel.playerIndex];
                    levelName = currentLevel.triggers[iT].label;
                    spawnPoint = currentLevel.triggers[iT].lastIndex;
                    nextState = 40;
                    break;
                }
            }
        }
    }

    /**
     * Refills the buckets each tick. The player goes first in its bucket (slide = layer, climb =
     * bucket). Placed sprites come from the window, filtered on the other axis with the same
     * half-screen margins. Live spawned sprites in the 20 slots after objectCount are listed
     * wherever they are.
     */
    public void buildVisibleList() {
        for (int iL = 0; iL < currentLevel.layerCount; iL++) {
            for (int iC = 0; iC < currentLevel.layerUsage[iL]; iC++) visibleCount[iL][iC] = 0;
        }
        if (currentLevel.playerIndex != -1) {
            visibleIdx[currentLevel.sprites[currentLevel.playerIndex].slide][currentLevel.sprites[currentLevel.playerIndex].climb][0] = currentLevel.playerIndex;
            visibleCount[currentLevel.sprites[currentLevel.playerIndex].slide][currentLevel.sprites[currentLevel.playerIndex].climb]++;
        }
        // the sprite range already covers the scroll axis; filter on the other one
        if (currentLevel.width >= currentLevel.height) {
            for (int iS = firstSprite; iS <= lastSprite; iS++) {
                // The test allows 104 px above the top and below the bottom, measured from the
                // sprite's bottom edge and from its top (offsetY − height).
                if (iS != currentLevel.playerIndex && currentLevel.sprites[iS].state > 0 && currentLevel.sprites[iS].offsetY > camY - 104 && currentLevel.sprites[iS].offsetY - currentLevel.sprites[iS].getHeight() < camY + 208 + 104) {
                    visibleIdx[currentLevel.sprites[iS].slide][currentLevel.sprites[iS].climb][visibleCount[currentLevel.sprites[iS].slide][currentLevel.sprites[iS].climb]] = iS;
                    visibleCount[currentLevel.sprites[iS].slide][currentLevel.sprites[iS].climb]++;
                }
            }
        } else {
            for (int iS = firstSprite; iS <= lastSprite; iS++) {
                if (iS != currentLevel.playerIndex && currentLevel.sprites[iS].state > 0 && currentLevel.sprites[iS].offsetX + (currentLevel.sprites[iS].getWidth() >> 1) > camX - 88 && currentLevel.sprites[iS].offsetX - (currentLevel.sprites[iS].getWidth() >> 1) < camX + 176 + 88) {
                    visibleIdx[currentLevel.sprites[iS].slide][currentLevel.sprites[iS].climb][visibleCount[currentLevel.sprites[iS].slide][currentLevel.sprites[iS].climb]] = iS;
                    visibleCount[currentLevel.sprites[iS].slide][currentLevel.sprites[iS].climb]++;
                }
            }
        }
        for (int iS = currentLevel.objectCount; iS < currentLevel.objectCount + 20; iS++) {
            if (currentLevel.sprites[iS].state > 0) {
                visibleIdx[currentLevel.sprites[iS].slide][currentLevel.sprites[iS].climb][visibleCount[currentLevel.sprites[iS].slide][currentLevel.sprites[iS].climb]] = iS;
                visibleCount[currentLevel.sprites[iS].slide][currentLevel.sprites[iS].climb]++;
            }
        }
    }

    /**
     * Spawned sprites use the 20 slots after objectCount, so sprites must hold objectCount + 20
     * entries. When all are busy, the last slot is reused. The new sprite ignores gravity, flies
     * in the source's facing at the source's shotSpeed, and through applyTrigger takes
     * weaponPower + power from the HP of what it hits.
     */
    public int spawnSprite(int sourceIdx, int x, int y) {
        int slot = currentLevel.objectCount;
        while (currentLevel.sprites[slot].state > 0)
            if (++slot == currentLevel.objectCount + 20 - 1) break;
        currentLevel.sprites[slot].setSprite(currentLevel.sprites[sourceIdx].sheetRef);
        currentLevel.sprites[slot].offsetX = x;
        currentLevel.sprites[slot].offsetY = y;
        currentLevel.sprites[slot].moveSpeed = currentLevel.sprites[sourceIdx].shotSpeed;
        currentLevel.sprites[slot].slide = currentLevel.sprites[sourceIdx].slide;
        currentLevel.sprites[slot].climb = currentLevel.sprites[sourceIdx].climb;
        currentLevel.sprites[slot].facing = currentLevel.sprites[sourceIdx].facing;
        currentLevel.sprites[slot].gravity = -1;
        currentLevel.sprites[slot].aiType = 3;
        currentLevel.sprites[slot].effectKind = 1;
        currentLevel.sprites[slot].effectTarget = 0;
        currentLevel.sprites[slot].effectMode = 0;
        // Negative, so applyTrigger's HP branch treats it as damage: weaponPower 3 and power 2
        // give −5.
        currentLevel.sprites[slot].effectValue = -currentLevel.sprites[sourceIdx].weaponPower - currentLevel.sprites[sourceIdx].power;
        // State 5 gives the shot its attack animation. Since state is above 0, buildVisibleList
        // lists the slot from the next tick on.
        setSpriteState(slot, (byte)5);
        return slot;
    }

    /**
     * Takes the first free slot of the 10-sprite effect pool, and slot 9 when all are busy. Type 0
     * is spawned at mid-height for hits and type 1 at a defeated sprite's feet. Any other type
     * keeps the slot's previous image.
     */
    public int spawnEffect(int type, int x, int y) {
        int slot = 0;
        while (currentLevel.poolSprites[slot].state > 0)
            if (++slot == 9) break;
        switch (type) {
        case 0: currentLevel.poolSprites[slot].setSprite((short)80); break;
        case 1: currentLevel.poolSprites[slot].setSprite((short)81); break;
        }
        currentLevel.poolSprites[slot].state = 5;
        currentLevel.poolSprites[slot].offsetX = x;
        currentLevel.poolSprites[slot].offsetY = y;
        currentLevel.poolSprites[slot].setAnim(11);
        return slot;
    }

    /**
     * Moves a sprite toward a point by at most one step per axis, stopping at walls and at the
     * target. It returns false once it has arrived: in x alone for sprites with gravity, in x and
     * y for sprites without it (gravity −1). Turning around refreshes the animation for the new
     * facing.
     */
    public boolean moveToward(int sprite, int targetX, int targetY) {
        collisionBox = currentLevel.sprites[sprite].getCollisionBounds();
        moveStep = currentLevel.sprites[sprite].moveSpeed;
        // The vertical step keeps the slope to the target. With moveSpeed 4 and a target 20 px
        // across and 10 px down, the step is |10 * 4 / 20| = 2 px per tick. Straight above or
        // below, the full moveSpeed is used. Neither axis passes its target.
        if (currentLevel.sprites[sprite].offsetX == targetX) moveDistance = currentLevel.sprites[sprite].moveSpeed;
        else moveDistance = java.lang.Math.abs((targetY - currentLevel.sprites[sprite].offsetY) * moveStep / (targetX - currentLevel.sprites[sprite].offsetX));
        savedPos = currentLevel.sprites[sprite].offsetX;
        if (currentLevel.sprites[sprite].offsetX > targetX) {
            if (currentLevel.sprites[sprite].facing != 3) {
                currentLevel.sprites[sprite].facing = 3;
                setSpriteState(sprite, currentLevel.sprites[sprite].state);
            }
            currentLevel.sprites[sprite].offsetX = java.lang.Math.max(targetX, currentLevel.sprites[sprite].offsetX - clipDistance(collisionBox, 3, moveStep));
        } else if (currentLevel.sprites[sprite].offsetX < targetX) {
            if (currentLevel.sprites[sprite].facing != 1) {
                currentLevel.sprites[sprite].facing = 1;
                setSpriteState(sprite, currentLevel.sprites[sprite].state);
            }
            currentLevel.sprites[sprite].offsetX = java.lang.Math.min(targetX, currentLevel.sprites[sprite].offsetX + clipDistance(collisionBox, 1, moveStep));
        }
        // A sprite standing on this one (rider, set in stackOnTop) is moved by the same
        // amount.
        if (currentLevel.sprites[sprite].rider > -1) {
            currentLevel.sprites[currentLevel.sprites[sprite].rider].offsetX += currentLevel.sprites[sprite].offsetX - savedPos;
        }
        // Only sprites without gravity are moved vertically here. Others are moved in y by
        // updateGravity.
        if (currentLevel.sprites[sprite].gravity == -1) {
            savedPos = currentLevel.sprites[sprite].offsetY;
            if (currentLevel.sprites[sprite].offsetY > targetY) {
                currentLevel.sprites[sprite].offsetY = java.lang.Math.max(targetY, currentLevel.sprites[sprite].offsetY - clipDistance(collisionBox, 0, moveDistance));
            } else if (currentLevel.sprites[sprite].offsetY < targetY) {
                currentLevel.sprites[sprite].offsetY = java.lang.Math.min(targetY, currentLevel.sprites[sprite].offsetY + clipDistance(collisionBox, 2, moveDistance));
            }
            if (currentLevel.sprites[sprite].rider > -1) {
                currentLevel.sprites[currentLevel.sprites[sprite].rider].offsetY += currentLevel.sprites[sprite].offsetY - savedPos;
            }
        }
        if (currentLevel.sprites[sprite].offsetX == targetX && (currentLevel.sprites[sprite].gravity != -1 || currentLevel.sprites[sprite].offsetY == targetY)) return false;
        return true;
    }

    /**
     * Reverses a facing on its axis: 0 and 2 swap, and 1 and 3 swap, so 3 becomes 1.
     */
    public int flipDirection(int dir) {
        if (dir < 2) {
            dir += 2; return dir;
        } else {
            dir -= 2; return dir;
        }
    }

    /**
     * Returns 1 when moverType can stand on targetType and take its trigger, −1 for the reverse,
     * and 0 for no contact, so swapping the arguments negates the result. Type 0 (the player)
     * takes 1 against 1–59, 70–79 and 100 or more. Types 1–19 take 1 against 40–69, and types
     * 20–39 and 70–79 against 40–59. Types 60–69 take 1 against 40–59 and −1 against 1–19. Types
     * 40–59 only take −1, against 0–39 and 60–79.
     */
    public byte typeRelation(short moverType, short targetType) {
        if (moverType == 0) {
            if (targetType <= 0 || targetType >= 60) {
                if (targetType < 70 || targetType >= 80) {
                    if (targetType < 100) return 0;
                }
            }
            return 1;
        }
        if (moverType <= 0 || moverType >= 20) {
            if (moverType < 20 || moverType >= 40) {
                if (moverType < 40 || moverType >= 60) {
                    if (moverType < 60 || moverType >= 70) {
                        if (moverType < 70 || moverType >= 80) {
                            if (moverType >= 100 && targetType == 0) return -1;
                            return 0;
                        }
                        if (targetType == 0) return -1;
                        if (targetType < 40 || targetType >= 60) return 0;
                        return 1;
                    }
                    if (targetType > 0 && targetType < 20) return -1;
                    if (targetType < 40 || targetType >= 60) return 0;
                    return 1;
                }
                if (targetType < 0 || targetType >= 40) {
                    if (targetType < 60 || targetType >= 80) return 0;
                }
                return -1;
            }
            if (targetType == 0) return -1;
            if (targetType < 40 || targetType >= 60) return 0;
            return 1;
        }
        if (targetType == 0) return -1;
        if (targetType < 40 || targetType >= 70) return 0;
        return 1;
    }

    /**
     * Takes the first free text slot of 10, and slot 9 when all are busy. Six ticks of 2 px lift
     * the text 12 px before it disappears.
     */
    public void showText(String text, int x, int y, int color) {
        int slot = 0;
        while (floatTimers[slot] > 0)
            if (++slot == 9) break;
        floatTexts[slot] = text;
        floatX[slot] = x;
        floatY[slot] = y;
        floatColor[slot] = color;
        floatTimers[slot] = 6;
    }

    /**
     * Returns how far, up to dist, a box [x, y, w, h] can move in direction dir (0 up, 1 right, 2
     * down, 3 left) before a tile whose collision value is 1. It scans the strip of depth dist
     * beside the box and keeps the smallest clearance. A negative result means the box already
     * overlaps a solid tile. Moving down 12 px from a bottom at 90 with 16-px tiles, a solid row 6
     * (starting at y 96) gives 12 − (102 − 96) = 6. Null bounds or another direction return dist.
     */
    public int clipDistance(int[] bounds, int dir, int dist) {
        if (bounds == null) return dist;
        int result = dist;
        int left;
        int right;
        int top;
        int bottom;
        // strip of width dist next to the bounds in the given direction
        switch (dir) {
        case 0: left = bounds[0]; right = bounds[0] + bounds[2]; top = bounds[1] - dist; bottom = bounds[1]; break;
        case 1: left = bounds[0] + bounds[2]; right = bounds[0] + bounds[2] + dist; top = bounds[1]; bottom = bounds[1] + bounds[3]; break;
        case 2: left = bounds[0]; right = bounds[0] + bounds[2]; top = bounds[1] + bounds[3]; bottom = bounds[1] + bounds[3] + dist; break;
        case 3: left = bounds[0] - dist; right = bounds[0]; top = bounds[1]; bottom = bounds[1] + bounds[3]; break;
        default: return dist;
        }
        // right − 1 and bottom − 1 make the strip's last pixel inclusive, so a strip ending on a
        // tile edge does not reach the next tile.
        for (int cx = left >> tileShiftX; cx <= right - 1 >> tileShiftX; cx++) {
            for (int cy = top >> tileShiftY; cy <= bottom - 1 >> tileShiftY; cy++) {
                if (currentLevel.getCollision(cx, cy) == 1) {
                    switch (dir) {
                    case 0: result = java.lang.Math.min(result, dist - ((cy + 1 << tileShiftY) - top)); break;
                    case 1: result = java.lang.Math.min(result, dist - (right - (cx << tileShiftX))); break;
                    case 2: result = java.lang.Math.min(result, dist - (bottom - (cy << tileShiftY))); break;
                    case 3: result = java.lang.Math.min(result, dist - ((cx + 1 << tileShiftX) - left)); break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Rectangles are [x, y, w, h]. Doubling the corner difference and adding the width difference
     * gives twice the distance between centres, which must be less than the sum of the sizes on
     * both axes. Edges that only touch do not count: {0, 0, 10, 10} and {10, 0, 10, 10} give 20,
     * which is not below 20.
     */
    public byte rectOverlap(int[] r1, int[] r2) {
        if (r1 == null || r2 == null) return 0;
        if (java.lang.Math.abs((r1[0] - r2[0] << 1) + r1[2] - r2[2]) < r1[2] + r2[2]
            && java.lang.Math.abs((r1[1] - r2[1] << 1) + r1[3] - r2[3]) < r1[3] + r2[3]) return 1;
        return 0;
    }
}
