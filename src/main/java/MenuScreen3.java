/*
 * Draws the title screen and leaves it only through handleKey, since getAction always returns -1.
 * A confirm press (key 10) sets the canvas's requested state directly.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen3 {
    GameCanvas game;

    public MenuScreen3(GameCanvas game) {
        this.game = game;
    }

    public void release() {
    }

    public void onEnter() {
    }

    public int getAction() {
        return -1;
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 176, 208);
        // Centres the image by halving the spare space, so a 120-wide image starts at x = (176 -
        // 120) >> 1 = 28.
        g.drawImage(game.logo, (176 - game.logo.getWidth())
                >> 1, (208 - game.logo.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString("MENU", 2, 206, Graphics.BOTTOM | Graphics.LEFT);
    }

    public void handleKey() {
        // confirm key
        if (GameCanvas.keyCode == 10) {
            // Confirm opens the game menu (state 3) with item 1 selected.
            game.menuScreen.selectedItem = 1;
            game.state = 3;
        }
    }

    public void handleKeyRelease() {
    }
}
