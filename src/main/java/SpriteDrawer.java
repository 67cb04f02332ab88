/*
 * Binds one sprite code to a SpriteSheet and draws that sprite's first animation at its first
 * frame. attach must run before paint, because it resolves the sheet index that paint uses. It
 * also caches that frame's frame and cell rectangles in frameBounds and cellBounds.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteDrawer
{
  SpriteSheet sheet;
  public short  spriteId;
  private int   spriteIndex;
  public int[]  frameBounds;
  public int[]  cellBounds;
  
  public SpriteDrawer(short p_spriteId)
  {
    spriteId = p_spriteId;
  }
  
  public void attach(SpriteSheet p_sheet)
  {
    sheet = p_sheet;
    spriteIndex = sheet.indexOfCode(spriteId);
    computeCellBounds();
    computeFrameBounds();
  }
  
  private int[] computeFrameBounds()
  {
    frameBounds = new int[4];
    frameBounds[0] = sheet.getFrameOriginX(spriteIndex, 0, 0);
    frameBounds[1] = sheet.getFrameOriginY(spriteIndex, 0, 0);
    frameBounds[2] = sheet.getFrameWidth(spriteIndex, 0, 0);
    frameBounds[3] = sheet.getFrameHeight(spriteIndex, 0, 0);
    // A zero width or height gives a null return, but frameBounds keeps the values read; attach
    // ignores the return value, and computeCellBounds works the same way.
    if ((frameBounds[2] == 0) || (frameBounds[3] == 0)) {
      return null;
    }
    return frameBounds;
  }
  
  private int[] computeCellBounds()
  {
    cellBounds = new int[4];
    cellBounds[0] = sheet.getCellX(spriteIndex, 0, 0);
    cellBounds[1] = sheet.getCellY(spriteIndex, 0, 0);
    cellBounds[2] = sheet.getCellWidth(spriteIndex, 0, 0);
    cellBounds[3] = sheet.getCellHeight(spriteIndex, 0, 0);
    if ((cellBounds[2] == 0) || (cellBounds[3] == 0)) {
      return null;
    }
    return cellBounds;
  }
  
  public void paint(Graphics target)
  {
    sheet.paint(target, 0, 0, spriteIndex, 0, 0);
  }
}
