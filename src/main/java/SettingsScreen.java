/*
 * Volume screen: ten bars grow taller from left to right, and game.soundLevel sets how many are
 * filled. Key codes 4 and 6 change soundLevel directly on the game. Key code 10 applies the level
 * to the music player or turns sound off, stores it as a one-byte record and sets game.state to 3.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SettingsScreen
{
  GameCanvas game;
  private int barWidth;
  private int barUnit;
  private int barStartX;
  private String title = "SETTINGS";
  
  public SettingsScreen(GameCanvas canvas)
  {
    game = canvas;
    barWidth = 4;
    barUnit = 8;
    // Ten bars on an 8-pixel step, with outlines, span (4 + 4) * 10 - 2 = 78 pixels, so (176 - 78)
    // >> 1 = 49 is the left edge that centers them.
    barStartX = 176 - ((barWidth + 4) * 10 - 2) >> 1;
  }
  
  public void release() {}
  
  public void onEnter() {}
  
  public int update()
  {
    return -1;
  }
  
  public void paint(Graphics g)
  {
    g.setClip(0, 0, 176, 208);
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    g.setFont(Font.getFont(64, 0, 8));
    g.setColor(11570518);
    g.drawString(title, 88, 52, 33);
    for (int i = 0; i < 10; i += 1)
    {
      if (i < game.soundLevel) {
        // Bar i is (i + 2) * 8 pixels tall, 16 for the first and 88 for the last. It is filled
        // while i < soundLevel.
        g.fillRect(barStartX + i * (barWidth + 4), 156 - (i + 2) * barUnit, barWidth, (i + 2) * barUnit);
      }
      // These two lines are drawn for every bar, filled or not: a bottom line and a right-side
      // line offset one pixel from the bar, so empty slots still show.
      g.drawLine(barStartX + i * (barWidth + 4) + 1, 157, barStartX + i * (barWidth + 4) + barWidth + 1, 157);
      g.drawLine(barStartX + i * (barWidth + 4) + barWidth + 1, 156 - (i + 2) * barUnit + 2, barStartX + i * (barWidth + 4) + barWidth + 1, 157);
    }
  }
  
  public void handleKeyPress()
  {
    switch (GameCanvas.keyCode)
    {
    case 10: 
      if (game.soundLevel > 0)
      {
        game.soundOn = true;
        game.musicPlayer.setVolume(game.soundLevel);
      }
      else
      {
        game.soundOn = false;
        game.musicState = 0;
      }
      byte[] saveData = new byte[1];
      saveData[0] = game.soundLevel;
      // The level is saved as a single byte in record 1.
      game.saveStore.writeRecord(1, saveData);
      game.state = 3;
      break;
    case 4: 
      if (game.soundLevel > 0) {
        game.soundLevel -= 1;
      }
      break;
    case 6: 
      // soundLevel stays within 0..11.
      if (game.soundLevel < 11) {
        game.soundLevel += 1;
      }
      break;
    }
  }
  
  public void handleKeyRelease() {}
}
