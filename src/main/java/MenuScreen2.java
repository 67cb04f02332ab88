/*
 * Menu screen over a centered logo: one image stacks five item labels, and a one-row clip window
 * shows the label for selectedItem. Key handling cycles selectedItem through 1 to 4 and confirms
 * it by writing a new value into game.state on the shared GameCanvas. Drawing and input both work
 * from fields of that canvas.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen2
{
  GameCanvas game;
  private Image menuImage;
  private int menuItemWidth;
  private int menuItemHeight;
  public byte selectedItem;
  
  public MenuScreen2(GameCanvas canvas)
  {
    game = canvas;
    selectedItem = 1;
    menuImage = game.resources.loadImage("menu");
    menuItemWidth = menuImage.getWidth();
    // The menu image is a vertical strip of five equal rows, so one row is a fifth of its height.
    menuItemHeight = menuImage.getHeight() / 5;
  }
  
  public void release()
  {
    menuImage = null;
  }
  
  public void onEnter() {}
  
  public int update()
  {
    // Stops music and sets musicState to 2 only when all three conditions hold. update always
    // returns -1.
    if ((game.soundOn) && (game.musicState == 1) && (game.state == 3))
    {
      game.musicPlayer.stopPlayback();
      game.musicState = 2;
    }
    return -1;
  }
  
  public void paint(Graphics g)
  {
    g.drawImage(game.logo, 176 - game.logo.getWidth() >> 1, 208 - game.logo.getHeight() >> 1, 20);
    // The clip is one row high with its bottom at y 156, so drawing the strip at 156 - n *
    // rowHeight puts row n - 1 inside it; item 1 shows row 0.
    g.setClip(176 - menuItemWidth >> 1, 156 - menuItemHeight, menuItemWidth, menuItemHeight);
    // Once a game has started, item 1 shows the fifth row instead.
    if ((GameCanvas.gameStarted) && (selectedItem == 1)) {
      g.drawImage(menuImage, 176 - menuItemWidth >> 1, 156 - menuItemHeight * 5, 20);
    } else {
      g.drawImage(menuImage, 176 - menuItemWidth >> 1, 156 - selectedItem * menuItemHeight, 20);
    }
    game.drawBackground(g, (176 - menuItemWidth >> 1) - 15, 144, 0);
    game.drawBackground(g, (176 + menuItemWidth >> 1) + 5, 144, 1);
    g.setColor(16777215);
    g.drawString("SELECT", 2, 206, 36);
    if (GameCanvas.gameStarted) {
      g.drawString("BACK", 174, 206, 40);
    }
  }
  
  public void handleKeyPress()
  {
    switch (GameCanvas.keyCode)
    {
    case 4: 
      if (selectedItem > 1) {
        selectedItem -= 1;
      } else {
        selectedItem = 4;
      }
      break;
    case 6: 
      if (selectedItem < 4) {
        selectedItem += 1;
      } else {
        selectedItem = 1;
      }
      break;
    case 11: 
      if (GameCanvas.gameStarted) {
        game.state = 4;
      }
      break;
    case 10: 
      switch (selectedItem)
      {
      case 1: 
        game.state = 4;
        break;
      case 2: 
        game.state = 5;
        break;
      case 3: 
        game.state = 6;
        break;
      case 4: 
        if (GameCanvas.gameStarted)
        {
          // Copies prevState into returnState before switching to state 7; with no started game,
          // item 4 goes to state 8 instead.
          game.returnState = game.prevState;
          game.state = 7;
        }
        else
        {
          game.state = 8;
        }
        break;
      }
      break;
    }
  }
  
  public void handleKeyRelease() {}
}
