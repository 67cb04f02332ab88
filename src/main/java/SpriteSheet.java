/*
 * Loads animated sprite data for a list of sprite codes. Each code maps to a resource whose .anj
 * bytes are parsed into per-sheet tables: image parts, frames built from layered parts, and named
 * animations that list frame indices. Sheets naming the same image share one entry, so each
 * distinct image is loaded once, after all files are parsed. The getters and paint take an
 * animation and a position in it and resolve them to a frame record through animFrames.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
  RspImageLoader   loader;
  private int           readPos;
  private Image[]       images;
  private InputStream   stream;
  private int           dataLength;
  private byte[]        data;
  private int           fileCount;
  private short[]       codes;
  private int           nameCount;
  private String        resourceName;
  private String        name;
  private String[]      names;
  private int[]         nameIndex;
  private int[]         partCount;
  private int[][]       offsetX;
  private int[][]       offsetY;
  private int[][]       clipWidth;
  private int[][]       clipHeight;
  private int[][]       frameOriginX;
  private int[][]       frameOriginY;
  private int[][]       frameWidth;
  private int[][]       frameHeight;
  private int[]         groupCount;
  private int[][]       cellX;
  private int[][]       cellY;
  private int[][]       cellWidth;
  private int[][]       cellHeight;
  private short[][]     frameX;
  private short[][]     frameY;
  private int[][]       layerCount;
  private short[][][]   layerSpriteIndex;
  private short[][][]   layerOffsetX;
  private short[][][]   layerOffsetY;
  private boolean[][][] layerFlipped;
  private short[][][]   layerTransform;
  private int[]         animCount;
  private int[][]       animNameHash;
  private int[][]       animFrameCount;
  private short[][][]   animFrames;
  private byte[][]      animSpeed;
  private int           currentFrame;
  private int           currentPart;
  
  /**
   * Each file is read whole into data, parsed by readFile from readPos 0, then dropped. Images are
   * created only after every file, once names holds all distinct image names.
   */
  public SpriteSheet(int p_fileCount, short[] p_codes)
  {
    fileCount = p_fileCount;
    codes = new short[fileCount];
    for (int i = 0; i < fileCount; i += 1)
        codes[i] = p_codes[i];
    nameCount = 0;
    allocateTables(p_fileCount);
    for (int i = 0; i < p_fileCount; i += 1)
    {
      resourceName = nameForCode(p_codes[i]);
      try
      {
        // first pass counts the bytes, second pass reads them all
        stream = getClass().getResourceAsStream(resourceName + ".anj");
        dataLength = 0;
        while (stream.read() != -1)
            dataLength += 1;
        stream.close();
        stream = getClass().getResourceAsStream(resourceName + ".anj");
        data = new byte[dataLength];
        new DataInputStream(stream).readFully(data, 0, dataLength);
        stream.close();
      }
      catch(IOException err)
      {
        System.out.println(resourceName + ".anj not exist!");
      }
      readPos = 0;
      readFile(i);
      data = null;
    }
    loader = new RspImageLoader();
    // One image slot per distinct name, in the order the names were first seen.
    images = new Image[nameCount];
    for (int n = 0; n < nameCount; n += 1)
      images[n] = loader.loadImage(names[n]);
    loader = null;
    names = null;
  }
  
  /**
   * Drops the images and parsed tables so they can be garbage collected; getters and paint fail
   * after this.
   */
  public void release()
  {
    images = null;
    codes = null;
    names = null;
    nameIndex = null;
    partCount = null;
    offsetX = null;
    offsetY = null;
    clipWidth = null;
    clipHeight = null;
    groupCount = null;
    cellX = null;
    cellY = null;
    cellWidth = null;
    cellHeight = null;
    frameOriginX = null;
    frameOriginY = null;
    frameWidth = null;
    frameHeight = null;
    frameX = null;
    frameY = null;
    layerCount = null;
    layerSpriteIndex = null;
    layerOffsetX = null;
    layerOffsetY = null;
    layerTransform = null;
    layerFlipped = null;
    animCount = null;
    animNameHash = null;
    animFrameCount = null;
    animFrames = null;
    animSpeed = null;
  }
  
  private byte readByte()
  {
    return data[readPos++];
  }
  
  // little-endian 16-bit value
  private short readShort()
  {
    // (b + 256) & 0xFF turns each signed byte into 0..255, so bytes 0x34, 0x12 give 0x1234; the
    // short cast makes values from 0x8000 up negative.
    return (short)((data[readPos++] + 256 & 0xFF) + ((data[readPos++] + 256 & 0xFF) << 8));
  }
  
  // little-endian 32-bit value
  private int readInt()
  {
    // Same unsigned-byte handling over four bytes; the top byte shifted by 24 sets the sign of the
    // result.
    return (data[readPos++] + 256 & 0xFF) + ((data[readPos++] + 256 & 0xFF) << 8) + ((data[readPos++] + 256 & 0xFF) << 16) + ((data[readPos++] + 256 & 0xFF) << 24);
  }
  
  // reads a zero-terminated string from a fixed-size field of len bytes
  private String readString(int len)
  {
    byte[] buf = new byte[len];
    int idx = 0;
    while (idx < len)
    {
      buf[idx] = readByte();
      if (buf[idx] == 0)
      {
        // Skips the rest of the field, so readPos always advances by exactly len: with len 32 and
        // "abc" followed by a zero, four bytes are read and 28 skipped. With no zero, all len
        // bytes form the string.
        readPos += len - 1 - idx;
        break;
      }
      idx += 1;
    }
    return new String(buf, 0, idx);
  }
  
  /**
   * Linear search over the parallel arrays KEY_CODES and SPRITE_NAMES; a code not in KEY_CODES
   * runs the index past the end and throws ArrayIndexOutOfBoundsException.
   */
  private String nameForCode(short p_code)
  {
    int i = 0;
    while (p_code != GameConstants.KEY_CODES[i])
        i += 1;
    return GameConstants.SPRITE_NAMES[i];
  }
  
  /**
   * Returns the position of p_key in ANIM_NAMES; an unknown key throws
   * ArrayIndexOutOfBoundsException in the same way.
   */
  public static int indexOfKey(String p_key)
  {
    int i = 0;
    while (!p_key.equals(GameConstants.ANIM_NAMES[i]))
        i += 1;
    return i;
  }
  
  /**
   * Only the outer per-sheet arrays are made here; readFile allocates the inner ones once it has
   * read each count. names has one slot per file, which bounds the number of distinct image names.
   */
  private void allocateTables(int p_fileCount)
  {
    nameIndex = new int[p_fileCount];
    names = new String[p_fileCount];
    partCount = new int[p_fileCount];
    offsetX = new int[p_fileCount][];
    offsetY = new int[p_fileCount][];
    clipWidth = new int[p_fileCount][];
    clipHeight = new int[p_fileCount][];
    groupCount = new int[p_fileCount];
    cellX = new int[p_fileCount][];
    cellY = new int[p_fileCount][];
    cellWidth = new int[p_fileCount][];
    cellHeight = new int[p_fileCount][];
    frameOriginX = new int[p_fileCount][];
    frameOriginY = new int[p_fileCount][];
    frameWidth = new int[p_fileCount][];
    frameHeight = new int[p_fileCount][];
    frameX = new short[p_fileCount][];
    frameY = new short[p_fileCount][];
    layerCount = new int[p_fileCount][];
    layerSpriteIndex = new short[p_fileCount][][];
    layerOffsetX = new short[p_fileCount][][];
    layerOffsetY = new short[p_fileCount][][];
    layerTransform = new short[p_fileCount][][];
    layerFlipped = new boolean[p_fileCount][][];
    animCount = new int[p_fileCount];
    animNameHash = new int[p_fileCount][];
    animFrameCount = new int[p_fileCount][];
    animFrames = new short[p_fileCount][][];
    animSpeed = new byte[p_fileCount][];
  }
  
  /**
   * Parses one buffer into slot p_sheet in file order: a skipped 32-byte header, a 32-byte image
   * name, 4 skipped bytes, then parts, frames and animations.
   */
  private void readFile(int p_sheet)
  {
    int i = 0;
    readPos += 32;
    name = readString(32);
    // nameIndex ends at the matching earlier name or at nameCount, in which case the name is
    // appended.
    nameIndex[p_sheet] = 0;
    if (nameCount != 0)
    {
      while (!name.equals(names[nameIndex[p_sheet]]))
      {
        nameIndex[p_sheet] += 1;
        if (nameIndex[p_sheet] == nameCount)
            break;
      }
      if (nameIndex[p_sheet] == nameCount)
      {
        names[nameIndex[p_sheet]] = name;
        nameCount += 1;
      }
    }
    else
    {
      names[0] = name;
      nameCount += 1;
    }
    readPos += 4;
    partCount[p_sheet] = readInt();
    offsetX[p_sheet] = new int[partCount[p_sheet]];
    offsetY[p_sheet] = new int[partCount[p_sheet]];
    clipWidth[p_sheet] = new int[partCount[p_sheet]];
    clipHeight[p_sheet] = new int[partCount[p_sheet]];
    for (i = 0; i < partCount[p_sheet]; i += 1)
    {
      offsetX[p_sheet][i] = readInt();
      offsetY[p_sheet][i] = readInt();
      // Parts are stored as left, top, right, bottom and kept as origin plus size, so left 10 and
      // right 26 give a width of 16.
      clipWidth[p_sheet][i] = readInt() - offsetX[p_sheet][i];
      clipHeight[p_sheet][i] = readInt() - offsetY[p_sheet][i];
    }
    groupCount[p_sheet] = readInt();
    frameX[p_sheet] = new short[groupCount[p_sheet]];
    frameY[p_sheet] = new short[groupCount[p_sheet]];
    cellX[p_sheet] = new int[groupCount[p_sheet]];
    cellY[p_sheet] = new int[groupCount[p_sheet]];
    cellWidth[p_sheet] = new int[groupCount[p_sheet]];
    cellHeight[p_sheet] = new int[groupCount[p_sheet]];
    frameOriginX[p_sheet] = new int[groupCount[p_sheet]];
    frameOriginY[p_sheet] = new int[groupCount[p_sheet]];
    frameWidth[p_sheet] = new int[groupCount[p_sheet]];
    frameHeight[p_sheet] = new int[groupCount[p_sheet]];
    layerCount[p_sheet] = new int[groupCount[p_sheet]];
    layerSpriteIndex[p_sheet] = new short[groupCount[p_sheet]][];
    layerOffsetX[p_sheet] = new short[groupCount[p_sheet]][];
    layerOffsetY[p_sheet] = new short[groupCount[p_sheet]][];
    layerTransform[p_sheet] = new short[groupCount[p_sheet]][];
    layerFlipped[p_sheet] = new boolean[groupCount[p_sheet]][];
    for (i = 0; i < groupCount[p_sheet]; i += 1)
    {
      // Each frame record has 32 skipped bytes, a draw offset as two shorts, then two four-int
      // rectangles kept as origin plus size.
      readPos += 32;
      frameX[p_sheet][i] = readShort();
      frameY[p_sheet][i] = readShort();
      frameOriginX[p_sheet][i] = readInt();
      frameOriginY[p_sheet][i] = readInt();
      frameWidth[p_sheet][i] = readInt() - frameOriginX[p_sheet][i];
      frameHeight[p_sheet][i] = readInt() - frameOriginY[p_sheet][i];
      cellX[p_sheet][i] = readInt();
      cellY[p_sheet][i] = readInt();
      cellWidth[p_sheet][i] = readInt() - cellX[p_sheet][i];
      cellHeight[p_sheet][i] = readInt() - cellY[p_sheet][i];
      layerCount[p_sheet][i] = readInt();
      layerSpriteIndex[p_sheet][i] = new short[layerCount[p_sheet][i]];
      layerOffsetX[p_sheet][i] = new short[layerCount[p_sheet][i]];
      layerOffsetY[p_sheet][i] = new short[layerCount[p_sheet][i]];
      layerTransform[p_sheet][i] = new short[layerCount[p_sheet][i]];
      layerFlipped[p_sheet][i] = new boolean[layerCount[p_sheet][i]];
      for (int j = 0; j < layerCount[p_sheet][i]; j += 1)
      {
        // Each layer names a part of this sheet and places it at an offset from the frame's draw
        // position.
        layerSpriteIndex[p_sheet][i][j] = readShort();
        layerOffsetX[p_sheet][i][j] = readShort();
        layerOffsetY[p_sheet][i][j] = readShort();
        layerTransform[p_sheet][i][j] = readShort();
        // A negative transform value marks the layer as onScreen.
        if (layerTransform[p_sheet][i][j] < 0)
        {
          layerFlipped[p_sheet][i][j] = true;
        }
        else
        {
          layerFlipped[p_sheet][i][j] = false;
        }
      }
    }
    animCount[p_sheet] = readInt();
    animNameHash[p_sheet] = new int[animCount[p_sheet]];
    animFrameCount[p_sheet] = new int[animCount[p_sheet]];
    animFrames[p_sheet] = new short[animCount[p_sheet]][];
    animSpeed[p_sheet] = new byte[animCount[p_sheet]];
    for (i = 0; i < animCount[p_sheet]; i += 1)
    {
      // animNameHash holds the position of the animation's name in ANIM_NAMES, which is what
      // findAnimIndex searches for.
      animNameHash[p_sheet][i] = indexOfKey(readString(32));
      // Stores half the speed read, at least 1: 7 gives 350 / 100 = 3, and 1 gives 0, raised to 1.
      animSpeed[p_sheet][i] = (byte)Math.max(1, readShort() * 50 / 100);
      animFrameCount[p_sheet][i] = readInt();
      animFrames[p_sheet][i] = new short[animFrameCount[p_sheet][i]];
      // Each entry is a frame index into this sheet's frame tables.
      for (int j = 0; j < animFrameCount[p_sheet][i]; j += 1)
          animFrames[p_sheet][i][j] = readShort();
    }
  }

  /**
   * Returns the position of p_code in the constructor's codes, which is the p_sheet value the
   * other methods take; an absent code throws ArrayIndexOutOfBoundsException.
   */
  public int indexOfCode(short p_code)
  {
    int i = 0;
    while (p_code != codes[i])
        i += 1;
    return i;
  }
  
  /**
   * p_nameHash is an ANIM_NAMES position from indexOfKey; it must be one of this sheet's
   * animations, or the search runs past the end.
   */
  public int findAnimIndex(int p_sheet, int p_nameHash)
  {
    int i = 0;
    while (p_nameHash != animNameHash[p_sheet][i])
      i += 1;
    return i;
  }
  
  public short getAnimSpeed(int p_sheet, int p_anim)
  {
    return (short)animSpeed[p_sheet][p_anim];
  }
  
  public int getAnimFrameCount(int p_sheet, int p_anim)
  {
    return animFrameCount[p_sheet][p_anim];
  }
  
  /**
   * This and the frame and cell getters below map the animation position to a frame index through
   * animFrames, then read that frame's value.
   */
  public int getFrameOriginX(int p_sheet, int p_anim, int p_frame)
  {
    return frameOriginX[p_sheet][animFrames[p_sheet][p_anim][p_frame]];
  }
  
  public int getFrameOriginY(int p_sheet, int p_anim, int p_frame)
  {
    return frameOriginY[p_sheet][animFrames[p_sheet][p_anim][p_frame]];
  }
  
  public int getFrameWidth(int p_sheet, int p_anim, int p_frame)
  {
    return frameWidth[p_sheet][animFrames[p_sheet][p_anim][p_frame]];
  }
  
  public int getFrameHeight(int p_sheet, int p_anim, int p_frame)
  {
    return frameHeight[p_sheet][animFrames[p_sheet][p_anim][p_frame]];
  }
  
  public int getCellX(int p_sheet, int p_anim, int p_frame)
  {
    return cellX[p_sheet][animFrames[p_sheet][p_anim][p_frame]];
  }
  
  public int getCellY(int p_sheet, int p_anim, int p_frame)
  {
    return cellY[p_sheet][animFrames[p_sheet][p_anim][p_frame]];
  }
  
  public int getCellWidth(int p_sheet, int p_anim, int p_frame)
  {
    return cellWidth[p_sheet][animFrames[p_sheet][p_anim][p_frame]];
  }
  
  public int getCellHeight(int p_sheet, int p_anim, int p_frame)
  {
    return cellHeight[p_sheet][animFrames[p_sheet][p_anim][p_frame]];
  }
  
  /**
   * Each layer clips to its part's size at x + frameX + layer offset, then draws the whole sheet
   * image shifted back by the part's offset, so only that part shows. A 16 by 16 part at offset
   * 32, 0 placed at 100, 50 clips to 100, 50, 16, 16 and draws the image at 68, 50. The clip is
   * left as the last layer set it.
   */
  public void paint(Graphics target, int x, int y, int p_sheet, int p_anim, int p_frame)
  {
    currentFrame = animFrames[p_sheet][p_anim][p_frame];
    for (int j = 0; j < layerCount[p_sheet][currentFrame]; j += 1)
    {
      currentPart = layerSpriteIndex[p_sheet][currentFrame][j];
      target.setClip(x + frameX[p_sheet][currentFrame] + layerOffsetX[p_sheet][currentFrame][j], y + frameY[p_sheet][currentFrame] + layerOffsetY[p_sheet][currentFrame][j], clipWidth[p_sheet][currentPart], clipHeight[p_sheet][currentPart]);
      target.drawImage(images[nameIndex[p_sheet]], x + frameX[p_sheet][currentFrame] + layerOffsetX[p_sheet][currentFrame][j] - offsetX[p_sheet][currentPart], y + frameY[p_sheet][currentFrame] + layerOffsetY[p_sheet][currentFrame][j] - offsetY[p_sheet][currentPart], 20);
    }
  }
}
