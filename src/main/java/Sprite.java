import javax.microedition.lcdui.Graphics;

/**
 * Animated entity drawn from a SpriteSheet. All bounds getters fill and return the same cellValues
 * array, so a caller must copy the values before the next bounds call.
 */
public class Sprite {
    SpriteSheet world;
    private int tileset;
    private int frameIndex;
    private short spriteKind;
    private int sheetIndex;
    private int sheetFrame;
    // animation
    public byte tickCount; // number of ticks elapsed in the current animation
    public short frameTicks; // number of ticks per frame
    public int frameCount; // number of total frames in this sprite;
    public byte frameNo;
    public int animSet;
    // co-ordinates and movement
    public short typeId;
    public boolean onScreen;
    public int baseX; // original x position
    public int baseY; // original y position
    public int startAnim;
    public byte dirType; // initial facing; 1 and 3 make the idle animation follow the facing
    public byte idleAnim; // state to return to after an attack
    public int offsetX; // current x position
    public int offsetY; // current y position
    public byte facing; // direction facing/moving
    public byte state; // current state (0 = inactive, 5 = attack, 6 = hit)
    public byte climb;
    public byte slide;
    public byte gravity;
    public byte friction;

    public int rider;
    public byte lastAnimB;
    public int hp;

    public int maxHp;
    public byte attackType;
    public byte power;
    public byte attackInterval;
    public short sheetRef;
    public byte weaponPower;
    public byte shotSpeed;
    public boolean shotFired;
    public byte aiType;
    public byte moveSpeed;
    public byte shieldState;
    public int depth;

    public short wanderRange;
    public byte exp;
    public byte effectKind;
    public short effectTarget;
    public byte effectMode;
    public int effectValue;

    public byte stateMask;
    public short linkId;
    public short pathStart;
    public int pathIndex;
    public int pathLength;
    public byte waitTimer;
    public int pathLoop;

    /**
     * Shared four-slot buffer holding x, y, width and height for getBounds, getCollisionBounds and
     * getFrameBounds.
     */
    private int[] cellValues;
    public int[] pathX;
    public int[] pathY;
    public byte[] pathWait;

    /**
     * -1 marks several fields as unset. Those with a shown meaning: sheetRef -1 disables the
     * overlay frame, and stateMask -1 makes reset() always activate the sprite.
     */
    public Sprite(short typeId) {
        this.typeId = typeId;
        dirType = 0;
        tickCount = 0;
        frameNo = 0;
        idleAnim = 0;
        onScreen = false;
        climb = 0;
        slide = 0;
        gravity = 0;
        friction = 31;
        rider = -1;
        lastAnimB = -1;
        hp = -1;
        attackType = -1;
        power = 0;
        attackInterval = 10;
        sheetRef = -1;
        weaponPower = 0;
        shotSpeed = 0;
        shotFired = false;
        aiType = 0;
        moveSpeed = 0;
        shieldState = -1;
        depth = 0;
        wanderRange = 0;
        exp = 0;
        effectKind = -1;
        effectTarget = -1;
        effectMode = -1;
        effectValue = -1;
        stateMask = -1;
        linkId = -1;
        pathStart = -1;
        pathIndex = 0;
        waitTimer = 0;
        cellValues = new int[4];
    }

    /**
     * After this call, world and cellValues are null, so bounds, draw and setAnim calls on this
     * sprite will throw.
     */
    public void release() {
        world = null;
        cellValues = null;
        pathX = null;
        pathY = null;
        pathWait = null;
    }

    public void attachWorld(SpriteSheet world) {
        // setup resources
        this.world = world;
        // A typeId of -1 stores the sheet but neither resolves a tileset nor runs reset().
        if (typeId == -1) {
            return;
        }
        tileset = world.indexOfCode(typeId);
        // initialize generic bits
        reset();
    }

    /**
     * frameIndex must be resolved first because the speed and frame count are looked up by it.
     * Restarting from tick 0 means every setAnim call replays the animation from its first frame.
     */
    public void setAnim(int anim) {
        animSet = anim;
        tickCount = 0;
        frameNo = 0;
        frameIndex = world.findAnimIndex(tileset, animSet);
        frameTicks = world.getAnimSpeed(tileset, frameIndex);
        frameCount = world.getAnimFrameCount(tileset, frameIndex);
    }

    /**
     * Returns null when the current frame has zero width or height.
     */
    public int[] getBounds() {
        cellValues[0] = offsetX + world.getFrameOriginX(tileset, frameIndex, frameNo);
        cellValues[1] = offsetY + world.getFrameOriginY(tileset, frameIndex, frameNo);
        cellValues[2] = world.getFrameWidth(tileset, frameIndex, frameNo);
        cellValues[3] = world.getFrameHeight(tileset, frameIndex, frameNo);
        if (cellValues[2] == 0 || cellValues[3] == 0)
            return null; // this is an invisible frame!

        return cellValues;
    }

    public int[] getCollisionBounds() {
        cellValues[0] = offsetX + world.getCellX(tileset, frameIndex, frameNo);
        cellValues[1] = offsetY + world.getCellY(tileset, frameIndex, frameNo);
        cellValues[2] = world.getCellWidth(tileset, frameIndex, frameNo);
        cellValues[3] = world.getCellHeight(tileset, frameIndex, frameNo);
        if (cellValues[2] == 0 || cellValues[3] == 0)
            return null;// this is an invisible frame!
        return cellValues;
    }

    public int getWidth() {
        return world.getFrameWidth(tileset, frameIndex, frameNo);
    }

    public int getHeight() {
        return world.getCellHeight(tileset, frameIndex, frameNo);
    }

    /* Bounds of the attached sheet's frame for the current facing, placed at this sprite's frame origin. */
    public int[] getFrameBounds() {
        if (sheetRef == -1)
            return null;
        // The overlay animation is 11 plus half the facing. For example, facing 2 selects
        // animation 12 and facing 4 selects 13.
        sheetIndex = world.indexOfCode(sheetRef);
        sheetFrame = world.findAnimIndex(sheetIndex, 11 + (facing >> 1));

        cellValues[0] = offsetX + world.getFrameOriginX(tileset, frameIndex, frameNo) + world.getCellX(sheetIndex, sheetFrame, frameNo);
        cellValues[1] = offsetY + world.getFrameOriginY(tileset, frameIndex, frameNo) + world.getCellY(sheetIndex, sheetFrame, frameNo);;
        cellValues[2] = world.getCellWidth(sheetIndex, sheetFrame, frameNo);
        cellValues[3] = world.getCellHeight(sheetIndex, sheetFrame, frameNo);
        if (cellValues[2] == 0 || cellValues[3] == 0)
            return null;// this is an invisible frame!
        return cellValues;
    }

    public void draw(Graphics g, int camX, int camY) {
        if (state <= 0)
            return; // Dead
        // the player flickers on odd ticks while invincibleTimer runs
        if (typeId != 0 || GameScreen.invincibleTimer <= 0 || GameScreen.invincibleTimer % 2 != 0) {
            world.paint(g, offsetX - camX, offsetY - camY, tileset, frameIndex, frameNo);
        }
        // The overlay is only drawn in attack state 5 with attackType 0 and a visible body frame.
        // It is placed at the body frame origin, the same position getFrameBounds reports.
        if (state == 5 && attackType == 0 && sheetRef > -1 && world.getFrameWidth(tileset, frameIndex, frameNo) != 0
                && world.getFrameHeight(tileset, frameIndex, frameNo) != 0) {
            // draw the attached sheet's frame on top while attacking
            sheetIndex = world.indexOfCode(sheetRef);
            sheetFrame = world.findAnimIndex(sheetIndex, 11 + (facing >> 1));
            world.paint(g, (offsetX - camX) + world.getFrameOriginX(tileset, frameIndex, frameNo), (offsetY - camY)
                    + world.getFrameOriginY(tileset, frameIndex, frameNo), sheetIndex, sheetFrame, frameNo);
        }
    }

    /**
     * Without a sheet, only the id is stored and attachWorld resolves it later. tickCount and
     * frameNo are kept, so update() clamps an out-of-range frameNo on its next frame-end check.
     */
    public void setSprite(short id) {
        this.typeId = id;
        if (world == null)
            return;
        tileset = world.indexOfCode(typeId);
        frameIndex = world.findAnimIndex(tileset, animSet);
        frameTicks = world.getAnimSpeed(tileset, frameIndex);
        frameCount = world.getAnimFrameCount(tileset, frameIndex);
    }

    /**
     * Puts the sprite back at its base position and facing, then starts its animation.
     */
    public void reset() {
        // Restore base pos and set
        offsetX = baseX;
        offsetY = baseY;
        hp = maxHp;
        // Re-Init
        pathIndex = 0;
        facing = dirType;
        // stateMask picks one bit of GameScreen.flagBits. For example, stateMask 3 with flagBits 8
        // has that bit set, so the sprite is active; otherwise it starts inactive on animation 0.
        if (stateMask == -1 || ((GameScreen.flagBits >> stateMask) & 1) == 1) {
            state = idleAnim;
            setAnim(startAnim);
        } else {
            state = 0;
            setAnim(0);
        }
    }

    /**
     * frameNo is tickCount divided by frameTicks; with frameTicks 3 and tickCount 7, frameNo is 2.
     * frameTicks must be nonzero. frameCount times frameTicks must stay within a byte, because
     * tickCount is a byte.
     */
    public void update() {
        // Only negative states freeze. State 0 still advances the animation even though draw()
        // skips it.
        if (state < 0)
            return; // permanently frozen.
        tickCount++;
        frameNo = (byte) (tickCount / frameTicks);
        if (frameNo >= frameCount) {
            // animation has finished, decide what to do
            if (state == 5) {
                shotFired = false;
                // When the player's attack ends, it returns to state 2 and attackHeld is cleared.
                // The crouching, jumping or standing animation is chosen for the current facing.
                if (typeId == 0) {
                    state = 2;
                    GameScreen.attackHeld = false;
                    if (GameScreen.crouching) {
                        setAnim(7 + (facing >> 1));
                    } else if (GameScreen.jumpState > 0) {
                        setAnim(9 + (facing >> 1));
                    } else {
                        setAnim(3 + (facing >> 1));
                    }
                } else if (typeId >= 60 && typeId < 80) {
                    // Loop attack anim...
                    tickCount = 0;
                    frameNo = 0;
                } else { // If not player, revert to idle
                    state = idleAnim;
                    // dirType 1 adds half the facing to startAnim. dirType 3 subtracts half of (4
                    // - facing), so facing 0 gives startAnim - 2 and facing 4 gives startAnim.
                    if (dirType == 1) {
                        setAnim(startAnim + (facing >> 1));
                    } else if (dirType == 3) {
                        setAnim(startAnim - ((4 - facing) >> 1));
                    } else {
                        setAnim(startAnim);
                    }
                }
            } else if (state == 6) {
                // A finished hit animation leaves the sprite inactive, and draw() then skips it.
                state = 0;
                setAnim(0);
            } else {
                // It's a repeating animation
                tickCount = 0;
                frameNo = 0;
            }
        }
    }
}
