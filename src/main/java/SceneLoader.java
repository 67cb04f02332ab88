/*
 * Loads an .sce scene resource into memory and parses its map size, tile layers, collision grid
 * and objects. The constructor reads the whole resource into a byte array; parse then walks it
 * with one cursor through little-endian readers, in a fixed field order, with each section present
 * only when its bit in the flags short is set. Object parsing turns records into sprites, trigger
 * records and path nodes, gathers their codes into a SpriteSheet, and reads and writes
 * GameScreen's static spawn, carried-player and camera fields. Afterwards getTile, getCollision
 * and setCollision query the grids, and release drops them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SceneLoader {
    /**
     * The file gives width and height in pixels, but parse divides them by the unit size, so they
     * hold cell counts.
     */
    public int width, height, unitWidth, unitHeight;
    public int layerCount;
    /**
     * For each layer, one more than the highest climb value of any object whose slide names that
     * layer.
     */
    public int[] layerUsage;
    public int nameCount;
    public String[] names;
    public int[] layerRows, layerCols;
    public int objectCount;
    /**
     * Loaded objects fill indexes 0 to objectCount - 1; the next 20 slots hold spare sprites of
     * type -1.
     */
    public Sprite[] sprites;
    public int actorCount;
    /**
     * Records for object kinds above 100 other than 102; only the first actorCount entries are
     * filled.
     */
    public SpriteState[] triggers;
    public SpriteDrawer mainLayer;
    /**
     * Ten further spare sprites of type -1, built on the same code table as the scene's sprites.
     */
    public Sprite[] poolSprites;
    /**
     * Remains -1 when no loaded object has typeId 0.
     */
    public int playerIndex = -1;
    public int sceneId;
    public short spriteFlags;

    private InputStream stream;
    private int dataSize;
    /**
     * Raw resource bytes, held only while parse runs and set to null afterwards, so the readers
     * work only during construction.
     */
    private byte[] data;
    private int position;
    /**
     * Bits 1, 2, 4 and 8 each add a tile layer, 16 enables the object section and 32 the collision
     * grid.
     */
    private short flags;
    /**
     * Indexed [layer][row][column], as sized from layerRows and layerCols.
     */
    private short[][][] mapLayer;

    private int[] layerOffsetX, layerOffsetY;
    /**
     * Indexed [x][y] in cells; width by height after parse.
     */
    private byte[][] collisionMap;

    private SpriteSheet codeTable;

    /**
     * Each of these holds the last value its reader returned.
     */
    private byte lastByte;
    private short lastShort;
    private int lastInt;
    private String lastString;

    public SceneLoader(String sceneName) {
        try {
            stream = getClass().getResourceAsStream(sceneName + ".sce");

            dataSize = 0;
            // The stream's length is not known in advance, so a first pass counts bytes one at a
            // time. The resource is then opened again, because the first stream is exhausted.
            while (stream.read() != -1) {
                dataSize++;
            }
            stream.close();

            stream = getClass().getResourceAsStream(sceneName + ".sce");
            data = new byte[dataSize];
            new DataInputStream(stream).readFully(data, 0, dataSize);
            stream.close();

        } catch (IOException e) {
            System.out.println(sceneName + ".sce not exist!");
            // Returning here skips parse, leaving every array null, the counts at 0 and
            // playerIndex at -1.
            return;
        }

        position = 0;
        // parse must run while data is still set; the line after discards it.
        parse();

        data = null;
    }

    private byte readByte() {
        lastByte = data[position++];
        return lastByte;
    }

    private short readShort() {
        // Little-endian: bytes 0x34, 0x12 give 0x1234 (4660). The short cast wraps results of
        // 32768 and above to negatives, so property codes appear as negative values such as -7249.
        lastShort = (short) ((data[position++] + 256 & 0xFF)
                           + ((data[position++] + 256 & 0xFF) << 8));
        return lastShort;
    }

    private int readInt() {
        lastInt = (data[position++] + 256 & 0xFF)
                + ((data[position++] + 256 & 0xFF) << 8)
                + ((data[position++] + 256 & 0xFF) << 16)
                + ((data[position++] + 256 & 0xFF) << 24);
        return lastInt;
    }

    /**
     * Always advances the cursor by len bytes. With len 32 and a zero at index 5, it reads 6
     * bytes, skips the other 26, and returns the first 5 bytes as a string.
     */
    private String readString(int len) {
        byte[] buf = new byte[len];
        int i;
        for (i = 0; i < len; i++) {
            buf[i] = readByte();
            if (buf[i] == 0) {
                position += len - 1 - i;
                break;
            }
        }
        lastString = new String(buf, 0, i);
        return lastString;
    }

    private void parse() {
        width = readInt();
        height = readInt();
        unitWidth = readByte();
        unitHeight = readByte();
        // A 1600 by 960 pixel map with 16 by 16 units becomes 100 by 60 cells.
        width /= unitWidth;
        height /= unitHeight;

        flags = readShort();

        layerCount = 0;
        // Counts the set bits among the low four flag bits: flags 0b0101 gives two layers.
        if ((flags & 1) == 1) layerCount++;
        if ((flags & 2) == 2) layerCount++;
        if ((flags & 4) == 4) layerCount++;
        if ((flags & 8) == 8) layerCount++;

        nameCount = readInt();
        names = new String[nameCount];
        for (int i = 0; i < nameCount; i++) {
            names[i] = readString(32);
        }

        spriteFlags = readShort();

        // Layer sizes are read per layer, so layers can differ in size. layerOffsetX and
        // layerOffsetY are only allocated here.
        if ((flags & 15) != 0) {
            mapLayer = new short[layerCount][][];
            layerOffsetX = new int[layerCount];
            layerOffsetY = new int[layerCount];
            layerRows = new int[layerCount];
            layerCols = new int[layerCount];
            for (int z = 0; z < layerCount; z++) {
                layerRows[z] = readInt();
                layerCols[z] = readInt();
                mapLayer[z] = new short[layerRows[z]][layerCols[z]];
                // The file stores each layer column by column: all rows of column 0 come first,
                // then column 1.
                for (int j = 0; j < layerCols[z]; j++) {
                    for (int i = 0; i < layerRows[z]; i++) {
                        mapLayer[z][i][j] = readShort();
                    }
                }
            }
        }

        if ((flags & 32) == 32) {
            collisionMap = new byte[width][height];
            // The grid is stored row by row with x varying fastest, but it is indexed [x][y] in
            // memory.
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    collisionMap[j][i] = readByte();
                }
            }
        }

        // The object section comes last and depends on layerCount, unitWidth and unitHeight read
        // above.
        if ((flags & 16) == 16) parseObjects();
    }

    public void release() {
        names = null;
        mapLayer = null;
        layerRows = null;
        layerCols = null;
        layerOffsetX = null;
        layerOffsetY = null;
        collisionMap = null;
        sprites = null;
        layerUsage = null;
        triggers = null;
        if (codeTable != null) {
            codeTable.release();
            codeTable = null;
        }
    }

    /**
     * x indexes the layer's rows and y its columns, matching how parse filled mapLayer. There is
     * no bounds check.
     */
    public short getTile(int z, int x, int y) {
        return mapLayer[z][x][y];
    }

    public byte getCollision(int x, int y) {
        // The right, bottom and left edges count as 1 and everything above the top counts as 0;
        // the first test runs before y < 0, so x = -1 with y = -5 still gives 1.
        if (x >= width || y >= height || x < 0) return 1;
        if (y < 0) return 0;
        return collisionMap[x][y];
    }

    /**
     * Walks count object records, each starting with a kind short: 100 is a path node, 102 an
     * entry point, anything else above 100 a trigger, 0 a player start (skipped when arriving
     * through an entry point), and everything else a sprite. Each record carries a position, 36
     * skipped bytes and a list of typed properties. Afterwards the distinct codes build the code
     * table, paths are linked, sprites are sorted and the player is found.
     */
    private void parseObjects() {
        int count = readInt();
        // The 20 extra slots hold the spare sprites added at the end.
        sprites = new Sprite[count + 20];
        triggers = new SpriteState[count];
        actorCount = 0;

        int typeCount = 0;
        // Distinct codes, filled by linear search so each appears once. The 10 extra slots leave
        // room for the three fixed codes added after the loop.
        short[] codes = new short[count + 10];

        // Set while reading one sprite's properties and cleared once that sprite is handled, so it
        // never leaks into the next record.
        boolean discard = false;

        // Path nodes in file order: position, start key, end key and a wait byte, linked into
        // chains after the loop.
        int relayCount = 0;
        int[] relayX = new int[count];
        int[] relayY = new int[count];
        short[] relayStart = new short[count];
        short[] relayEnd = new short[count];
        byte[] relayFlags = new byte[count];

        layerUsage = new int[layerCount];
        for (int z = 0; z < layerCount; z++) layerUsage[z] = 0;

        objectCount = 0;
        for (int j = 0; j < count; j++) {
            short kind = readShort();

            // A path node adds no sprite, so objectCount is untouched.
            if (kind == 100) {
                relayX[relayCount] = readInt();
                relayY[relayCount] = readInt();
                // Skips 4 bytes and then a 32-byte field before the property count.
                position += 4;
                position += 32;
                int propCount = readInt();
                for (int k = 0; k < propCount; k++) {
                    short plen = readShort();
                    short ptype = readShort();
                    switch (ptype) {
                        case -7249:
                            relayStart[relayCount] = readShort();
                            break;
                        case -4983:
                            relayFlags[relayCount] = readByte();
                            break;
                        case 3976:
                            relayEnd[relayCount] = readShort();
                            break;
                    }
                }
                relayCount++;
                continue;
            }

            if (kind == 102) {
                // entry point: only the one matching the spawn point places the carried player
                int checkpt = position;
                position += 36;
                position += 8;
                int propCount = readInt();
                for (int k = 0; k < propCount; k++) {
                    short plen = readShort();
                    short ptype = readShort();
                    if (ptype == -7249) {
                        // GameScreen.spawnPoint selects which entry point's record is used.
                        if (readShort() == GameScreen.spawnPoint) {
                            position = checkpt;
                            break;
                        }
                    } else {
                        // Length codes: 0 means 1 byte, 1 means 2, 2 means 4, and larger values
                        // mean plen - 3 bytes.
                        switch (plen) {
                            case 0: position += 1; break;
                            case 1: position += 2; break;
                            case 2: position += 4; break;
                            default: position += plen - 3; break;
                        }
                    }
                }

                if (position == checkpt) {
                    // Code 0 is registered just as a kind-0 object would register it.
                    int ck = 0, bi = 0;
                    if (typeCount == 0) {
                        codes[typeCount] = (short) ck;
                        typeCount++;
                    } else {
                        while (ck != codes[bi]) {
                            if (++bi == typeCount) break;
                        }
                        if (bi == typeCount) {
                            codes[typeCount] = (short) ck;
                            typeCount++;
                        }
                    }

                    // The carried player object is reused rather than replaced; only its position
                    // and the properties below change.
                    sprites[objectCount] = GameScreen.carriedPlayer;
                    sprites[objectCount].baseX = readInt();
                    sprites[objectCount].baseY = readInt();
                    position += 4;
                    position += 32;
                    int playerPropCount = readInt();
                    for (int k = 0; k < playerPropCount; k++) {
                        short plen = readShort();
                        short ptype = readShort();
                        switch (ptype) {
                            // Property 4108 sets GameScreen.savedCamY and 24584 sets savedCamX;
                            // all others are skipped by their length code.
                            case 4108:
                                GameScreen.savedCamY = readInt();
                                break;
                            case 24584:
                                GameScreen.savedCamX = readInt();
                                break;
                            default:
                                switch (plen) {
                                    case 0: position++; break;
                                    case 1: position += 2; break;
                                    case 2: position += 4; break;
                                    default: position += plen - 3; break;
                                }
                        }
                    }

                    if (sprites[objectCount].sheetRef > -1) {
                        int refIndex = 0;
                        while (sprites[objectCount].sheetRef != codes[refIndex]) {
                            if (++refIndex == typeCount) break;
                        }
                        if (refIndex == typeCount) {
                            codes[typeCount] = sprites[objectCount].sheetRef;
                            typeCount++;
                        }
                    }

                    // The carried sprite's current state, animation set and facing become its idle
                    // animation, start animation and direction type.
                    sprites[objectCount].idleAnim = sprites[objectCount].state;
                    sprites[objectCount].startAnim = sprites[objectCount].animSet;
                    sprites[objectCount].dirType = sprites[objectCount].facing;
                    if (sprites[objectCount].climb >= layerUsage[sprites[objectCount].slide]) {
                        layerUsage[sprites[objectCount].slide] = sprites[objectCount].climb + 1;
                    }

                    objectCount++;
                }
                continue;
            }

            if (kind > 100) {
                triggers[actorCount] = new SpriteState(kind);
                triggers[actorCount].sourceIndex = readInt();
                triggers[actorCount].targetIndex = readInt();
                position += 4;
                position += 32;
                triggers[actorCount].slots = new int[4];
                // The trigger box is centred horizontally on the point and ends at its y. With 16
                // by 16 units and a point of (100, 200), slots hold 92, 184, 16, 16.
                triggers[actorCount].slots[0] = triggers[actorCount].sourceIndex - (unitWidth >> 1);
                triggers[actorCount].slots[1] = triggers[actorCount].targetIndex - unitHeight;
                triggers[actorCount].slots[2] = unitWidth;
                triggers[actorCount].slots[3] = unitHeight;
                int propCount = readInt();
                for (int k = 0; k < propCount; k++) {
                    short plen = readShort();
                    short ptype = readShort();
                    switch (ptype) {
                        case -28498:
                            triggers[actorCount].keyCode = readInt();
                            break;
                        case -18611:
                            triggers[actorCount].mode = readByte();
                            break;
                        case -8971:
                            triggers[actorCount].stateCode = readByte();
                            break;
                        case -7249:
                            triggers[actorCount].lastIndex = readShort();
                            break;
                        case -4898:
                            triggers[actorCount].timer = readShort();
                            break;
                        case -4152:
                            triggers[actorCount].ownerIndex = readInt();
                            break;
                        case -605:
                            triggers[actorCount].prevMode = readByte();
                            break;
                        case -315:
                            // Text properties hold plen - 3 bytes, the same count the skipping
                            // branches use for large length codes.
                            triggers[actorCount].label = readString(plen - 3);
                            break;
                        case 3976:
                            triggers[actorCount].count = readShort();
                            break;
                        case 10466:
                            triggers[actorCount].tag = readInt();
                            break;
                    }
                }
                actorCount++;
            } else if (kind == 0 && GameScreen.spawnPoint != -1) {
                // the map's own player start is skipped when arriving through an entry point
                position += 4;
                position += 4;
                position += 4;
                position += 32;
                int propCount = readInt();
                for (int k = 0; k < propCount; k++) {
                    short plen = readShort();
                    // Skips the property type without reading it; only the length code decides how
                    // far to move.
                    position += 2;
                    switch (plen) {
                        case 0: position++; break;
                        case 1: position += 2; break;
                        case 2: position += 4; break;
                        default: position += plen - 3; break;
                    }
                }
            } else {
                if (kind < 100) {
                    int bi = 0;
                    if (typeCount == 0) {
                        codes[typeCount] = (short) kind;
                        typeCount++;
                    } else {
                        while (kind != codes[bi]) {
                            if (++bi == typeCount) break;
                        }
                        if (bi == typeCount) {
                            codes[typeCount] = (short) kind;
                            typeCount++;
                        }
                    }
                }

                // The position properties and any matching property codes below are stored on the
                // new sprite.
                sprites[objectCount] = new Sprite(kind);
                sprites[objectCount].baseX = readInt();
                sprites[objectCount].baseY = readInt();
                position += 4;
                position += 32;
                int propCount = readInt();
                for (int k = 0; k < propCount; k++) {
                    short plen = readShort();
                    short ptype = readShort();
                    switch (ptype) {
                        case -26875:
                            sprites[objectCount].lastAnimB = readByte();
                            break;
                        case -25499:
                            sprites[objectCount].moveSpeed = readByte();
                            break;
                        case -20642:
                            sprites[objectCount].dirType = readByte();
                            break;
                        case -18611:
                            sprites[objectCount].effectKind = readByte();
                            break;
                        case -16779:
                            sprites[objectCount].attackInterval = readByte();
                            break;
                        case -15251:
                            sprites[objectCount].exp = readByte();
                            break;
                        case -9740:
                            sprites[objectCount].wanderRange = readShort();
                            break;
                        case -8971:
                            sprites[objectCount].effectMode = readByte();
                            break;
                        case -8394:
                            sprites[objectCount].sheetRef = readShort();
                            if (sprites[objectCount].sheetRef > -1) {
                                int bi = 0;
                                while (sprites[objectCount].sheetRef != codes[bi]) {
                                    if (++bi == typeCount) break;
                                }
                                if (bi == typeCount) {
                                    codes[typeCount] = sprites[objectCount].sheetRef;
                                    typeCount++;
                                }
                            }
                            break;
                        case -7249:
                            sprites[objectCount].linkId = readShort();
                            break;
                        case -4898:
                            sprites[objectCount].effectTarget = readShort();
                            break;
                        case -4152:
                            sprites[objectCount].effectValue = readInt();
                            break;
                        case -2891:
                            sprites[objectCount].gravity = readByte();
                            break;
                        case -2806:
                            sprites[objectCount].climb = readByte();
                            break;
                        case -605:
                            sprites[objectCount].stateMask = readByte();
                            break;
                        case -559:
                            // The animation name is turned into an index through SpriteSheet's key
                            // lookup.
                            sprites[objectCount].startAnim = SpriteSheet.indexOfKey(readString(plen - 3));
                            break;
                        case 1484:
                            sprites[objectCount].attackType = readByte();
                            break;
                        case 3976:
                            sprites[objectCount].pathStart = readShort();
                            break;
                        case 4306:
                            sprites[objectCount].maxHp = readInt();
                            break;
                        case 6904:
                            sprites[objectCount].depth = readInt();
                            break;
                        case 12363:
                            sprites[objectCount].idleAnim = readByte();
                            break;
                        case 15510:
                            sprites[objectCount].shotSpeed = readByte();
                            break;
                        case 18703:
                            sprites[objectCount].shieldState = readByte();
                            // If shieldState is 3 and bit 3 of GameScreen.flagBits is set, the
                            // sprite's idleAnim is forced to 0 after its properties are read.
                            if (sprites[objectCount].shieldState > -1 && (GameScreen.flagBits >> sprites[objectCount].shieldState & 1) == 1) {
                                discard = true;
                            }
                            break;
                        case 19718:
                            sprites[objectCount].slide = readByte();
                            break;
                        case 22261:
                            sprites[objectCount].aiType = readByte();
                            break;
                        case 30082:
                            sprites[objectCount].friction = readByte();
                            break;
                        case 31383:
                            sprites[objectCount].power = readByte();
                            break;
                    }
                }

                if (discard) {
                    sprites[objectCount].idleAnim = 0;
                    discard = false;
                }
                // A sprite with climb 2 on slide 1 raises layerUsage[1] to at least 3.
                if (sprites[objectCount].climb >= layerUsage[sprites[objectCount].slide]) {
                    layerUsage[sprites[objectCount].slide] = sprites[objectCount].climb + 1;
                }

                objectCount++;
            }
        }

        // codes that are always loaded
        codes[typeCount] = 128;
        typeCount++;
        codes[typeCount] = 80;
        typeCount++;
        codes[typeCount] = 81;
        typeCount++;
        // The table holds every collected code plus the three fixed ones; every sprite and drawer
        // below attaches to it.
        codeTable = new SpriteSheet(typeCount, codes);

        // Scratch list of node indexes for the chain being built; it is reused by each sprite with
        // a path.
        int[] relayLabel = new int[relayCount];
        int targetY = 0;
        if (GameScreen.carriedPlayer != null) {
            // targetY carries the hp of a player brought over from the previous scene.
            targetY = GameScreen.carriedPlayer.hp;
        }
        for (int m = 0; m < objectCount; m++) {
            // Only objects with typeId below 100 are attached to the code table here.
            if (sprites[m].typeId < 100) {
                sprites[m].attachWorld(codeTable);
                // Only aiType 1 and 4 get a path.
                if (sprites[m].aiType == 1 || sprites[m].aiType == 4) {
                    // follow the chain of path nodes until it loops back
                    sprites[m].pathLength = 0;
                    // pathLength holds the chain length here, and pathLoop is a scratch index.
                    // Starting from pathStart, each node whose start key matches is appended, and
                    // its end key becomes the next key. The walk stops when that key is the start
                    // of a node already in the chain, or when no node matches. Nodes 1→2 and 2→1
                    // give a chain of two.
                    short linkKey = sprites[m].pathStart;
                    int search = 0;
                    while (search < relayCount) {
                        if (relayStart[search] == linkKey) {
                            relayLabel[sprites[m].pathLength++] = search;
                            linkKey = relayEnd[search];
                            search = 0;
                            sprites[m].pathLoop = 0;
                            while (sprites[m].pathLoop < sprites[m].pathLength) {
                                if (linkKey == relayStart[relayLabel[sprites[m].pathLoop]]) {
                                    search = relayCount;
                                    break;
                                }
                                sprites[m].pathLoop++;
                            }
                            continue;
                        }
                        search++;
                    }
                    // The arrays take the chain length, which is 0 when pathStart matches no
                    // node's start key.
                    sprites[m].pathX = new int[sprites[m].pathLength];
                    sprites[m].pathY = new int[sprites[m].pathLength];
                    sprites[m].pathWait = new byte[sprites[m].pathLength];
                    for (int k = 0; k < sprites[m].pathLength; k++) {
                        sprites[m].pathX[k] = relayX[relayLabel[k]];
                        sprites[m].pathY[k] = relayY[relayLabel[k]];
                        sprites[m].pathWait[k] = relayFlags[relayLabel[k]];
                    }
                }
            }
        }

        // Objects are sorted along the map's longer axis (offsetX, or offsetY for taller maps)
        // with a swap sort that is not stable. The spare slots after objectCount are not included.
        if (width >= height) {
            for (int a = 0; a < objectCount - 1; a++) {
                for (int b = a + 1; b < objectCount; b++) {
                    if (sprites[a].offsetX > sprites[b].offsetX) {
                        Sprite temp = sprites[a];
                        sprites[a] = sprites[b];
                        sprites[b] = temp;
                    }
                }
            }
        } else {
            for (int a = 0; a < objectCount - 1; a++) {
                for (int b = a + 1; b < objectCount; b++) {
                    if (sprites[a].offsetY > sprites[b].offsetY) {
                        Sprite temp = sprites[a];
                        sprites[a] = sprites[b];
                        sprites[b] = temp;
                    }
                }
            }
        }

        // After sorting, the first object with typeId 0 becomes the player and is marked on
        // screen.
        for (int m = 0; m < objectCount; m++) {
            if (sprites[m].typeId == 0) {
                playerIndex = m;
                sprites[m].onScreen = true;
                // The carried player's hp is applied only when it is positive.
                if (targetY > 0) {
                    sprites[m].hp = targetY;
                }
                break;
            }
        }

        // Fills slots objectCount to objectCount + 19, which fit because the array holds count +
        // 20 and objectCount never exceeds count.
        for (int j = objectCount; j < objectCount + 20; j++) {
            sprites[j] = new Sprite((short) -1);
            sprites[j].idleAnim = 0;
            sprites[j].attachWorld(codeTable);
        }
        // The drawer uses code 128, one of the codes always added to the table.
        mainLayer = new SpriteDrawer((short) 128);
        mainLayer.attach(codeTable);
        poolSprites = new Sprite[10];
        for (int j = 0; j < 10; j++) {
            poolSprites[j] = new Sprite((short) -1);
            poolSprites[j].idleAnim = 0;
            poolSprites[j].attachWorld(codeTable);
        }
    }

    public void setCollision(int x, int y, int value) {
        // No bounds check. The value is narrowed to a byte, so 300 is stored as 44.
        collisionMap[x][y] = (byte) value;
    }
}
