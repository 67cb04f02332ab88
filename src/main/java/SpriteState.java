/**
 * Mutable holder of per-slot values with public fields. The constructor stores slotId and sets
 * prevMode, timer, stateCode, ownerIndex, lastIndex, count, keyCode and tag to -1, and mode, depth
 * and phase to 0. label is null and active false.
 */
public class SpriteState
{
  public short  slotId;
  public int    sourceIndex;
  public int    targetIndex;
  public byte   mode;
  public byte   prevMode;
  public short  timer;
  public byte   stateCode;
  public int    ownerIndex;
  public short  lastIndex;
  public short  count;
  public int    keyCode;
  public int    tag;
  public int    depth;
  public int    phase;
  public String label;
  public boolean active;
  public int[]  slots;

  public SpriteState(short slotId)
  {
    this.slotId    = slotId;
    this.mode      = 0;
    this.prevMode  = -1;
    this.timer     = -1;
    this.stateCode = -1;
    this.ownerIndex = -1;
    this.lastIndex  = -1;
    this.count     = -1;
    this.keyCode   = -1;
    this.tag       = -1;
    this.depth     = 0;
    this.phase     = 0;
    this.label     = null;
    this.active    = false;
  }
}
