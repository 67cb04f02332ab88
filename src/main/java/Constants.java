/**
 * Fixed screen size in pixels, a list step, three font sizes and two spacing values.
 */
public final class Constants
{
  public static final int screenWidth  = 176;
  public static final int screenHeight = 208;
  public static final byte listStep = 5;
  public static final int fontSizeSmall  = 12;
  public static final int fontSizeMedium = 16;
  public static final int fontSizeLarge  = 20;
  public static final int padding  = 4;
  public static final int itemGap  = 6;
}
