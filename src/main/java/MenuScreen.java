/*
 * Shows the guide text as a selectable text layout inside a frame drawn by the canvas. initMenu
 * must run before paint or handleInput, because it sets the layout's size and text and resets the
 * selection. handleInput moves the selection by key code and sets the canvas state to 3 on key
 * code 10.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
    GameCanvas gameCanvas;

    private int selectedIndex;

    private TextLayout menu;

    public MenuScreen(GameCanvas canvas) {
        this.gameCanvas = canvas;
        this.menu = new TextLayout();
    }

    public void release() {
    }

    public void initMenu() {
        this.selectedIndex = 0;
        // A 144 by 176 layout painted at 16,16 leaves a 16 pixel margin on every side of the 176
        // by 208 frame.
        this.menu.setSize(144, 176);
        this.menu.setText("[BACKGROUND]/nDemon in the legend revived and Atlanta Island is facing with a coming disaster again. To save human beings, demon hunter Dante come to the island…/p[Guide]/nAfter killing the monsters, player can get experiences, enhance attack abilities and update the weapon system.To win the game, you needs to fight and kill the final Boss./p[CONTROLS]/n/n2/Jump/n1/Jump leftwards/n3/Jump rightwards/n5/Attack/n8/Squat/p[ABOUT]/n/nDemon Hunter/nVersion 1.0/nPublished by Game Publisher/nwww.publisher.example/nInformation and Support/nwww.studio.example/nsupport@studio.example/n/nCopyright/n(C)2006 GAME STUDIO");
    }

    public int getNoAction() {
        return -1;
    }

    public void paint(Graphics g) {
        this.gameCanvas.drawFrame(g, 0, 0, 176, 208);
        this.menu.setFontSize(8);
        this.menu.paint(g, 16, 16, 16777215, this.selectedIndex);
        // Anchor 36 is Graphics.BOTTOM (32) plus Graphics.LEFT (4), so y 198 is the text's bottom
        // edge.
        g.drawString("MENU", 10, 198, 36);
    }

    public void handleInput() {
        switch (this.gameCanvas.keyCode) {
            case 4:
                // Adding the line count before subtracting keeps the operand non-negative, since
                // Java's % can return negatives. With 5 lines, index 0 wraps to 4. A layout with
                // zero lines would make % throw ArithmeticException.
                this.selectedIndex = (this.selectedIndex + this.menu.getLineCount() - 1) % this.menu.getLineCount();
                break;
            case 6:
                // With 5 lines, index 4 wraps to 0.
                this.selectedIndex = (this.selectedIndex + 1) % this.menu.getLineCount();
                break;
            case 10:
                this.gameCanvas.state = 3;
                break;
        }
    }

    public void handleKeyRelease() {
    }
}
