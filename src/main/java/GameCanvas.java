import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen state machine running at roughly ten frames per second. States: 0 logo, 1 loading, 2
 * title, 3 game menu, 4 game, 5 help, 6 sound settings, 7 exit confirmation, 8 exit countdown.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    private Main main; // This is the main MIDlet class
    Display display; // This is the MIDlet display

    // various important values
    public static Random random; // Our random number generator
    public boolean running; // whether we are running in the thread or not
    public boolean paused; // whether the game is paused or not

    // state variables
    public static int frameTick; // animation tick counter
    public static int timer; // counter used by the current state
    public int state; // requested state
    public int prevState; // state that is currently running
    public static byte flagByte;
    public byte menuPhase;

    // Input
    public boolean keyHeld; // whether a key is held down
    public int holdCount; // how long key has been held for
    public static int keyCode; // what key was pressed
    public static int keyBuffer;
    public int returnState;

    private boolean yesSelected; // exit confirmation choice (true = yes)

    // resources
    public Image logo;
    public Image uiImage;
    public RspImageLoader resources;
    public MusicPlayer musicPlayer;

    public MenuScreen3 titleScreen; // Screen displayed on the title
    public GameScreen gameScreen; // Screen displayed in game
    public MenuScreen2 menuScreen; // Screen displayed on the game menu
    public MenuScreen helpScreen; // Screen displayed in help
    public SettingsScreen soundScreen;

    // preferences and scoring
    public static SaveStore saveStore;

    // for initLoading stuff
    public int totalFrames;
    public int step;
    public int barWidth;

    // thread and flag stuff
    public volatile boolean drawing;
    public boolean soundOn;
    public byte musicState;
    public byte soundLevel;
    public static boolean gameStarted;
    private static long lastTime;

    /**
     * start() only sets running and paused. It does not create the thread that executes run().
     */
    public GameCanvas(Main m, Display d) {
        // save reference to MIDlet and display
        display = d;
        main = m;
        // initialise stuff
        prevState = -1; // none
        state = 0; // logo

        // input.
        keyHeld = false;
        holdCount = 0;
        keyCode = 0;
        keyBuffer = 0;

        resources = new RspImageLoader();
        saveStore = new SaveStore("Game");

        titleScreen = new MenuScreen3(this);
        menuScreen = new MenuScreen2(this);
        helpScreen = new MenuScreen(this);
        soundScreen = new SettingsScreen(this);

        gameStarted = false;

        musicState = 0;
        drawing = false;

        start();
    }

    /**
     * The game screen is only disposed here when no game is in progress.
     */
    public void dispose() {
        // unload game resources
    	if (!gameStarted) {
            if (gameScreen != null) {
                gameScreen.dispose();
                gameScreen = null;
            }
        }
    }

    public void start() {
        // start the game
        running = true;
        paused = false;
    }

    public void stop() {
        // stop the game
        running = false;
    }

    /**
     * While a game is running, losing focus clears its input and requests the game menu (state
     * 3) with item 1 selected.
     */
    protected void hideNotify() // Game has been paused
    {
        paused = true;
        if (soundOn) {
            musicPlayer.stopPlayback();
            musicState = 2;
        }

        if (gameStarted) { // don't attempt to do this at the logo screen
            gameScreen.inputFlags = 0;
            menuScreen.selectedItem = 1;
            state = 3;
        }
    }

    protected void showNotify() // Game has been resumed
    {
        paused = false;
    }

    /**
     * updateState runs before tick, so a state requested in the previous frame is initialised
     * before its first tick.
     */
    public void run() {
        while (running) {
            if (!paused) {
                // get current time
                lastTime = System.currentTimeMillis();
                updateState();
                tick();
                runState();

                // wait until it is time for the next frame
                while ((System.currentTimeMillis() - lastTime) < 100L) {
                    Thread.yield();
                }
            }
        }
    }

    public void updateState() {
        // While the game is the running state, switchState is called every frame, whether or not
        // the state changes.
        if (prevState == 4 && gameScreen != null) {
            gameScreen.switchState();
        }

        // does nothing when state does not change
        if (state == prevState) {
            return;
        }

        // Input is cleared on every transition, so the press that caused the change does not carry
        // into the new state.
        frameTick = 0; // reset this regardless
        holdCount = 0;
        keyCode = 0; // reset key
        keyBuffer = 0; // clear input

        // perform the initialising actions of the new state
        switch (state) {
            case 0: // logo
                resetTimer();
                break;

            case 1: // loading
                initLoading();
                break;

            case 2: // title
                initTitle();
                break;

            case 3: // game menu
                initMenu();
                break;

            case 4: // game
                startGame();
                break;

            case 5: // help
                initHelp();
                break;

            case 6: // sound settings
                initSound();
                break;

            case 7: // exit confirmation
                initExit();
                break;

            case 8: // exit countdown
                startExitCountdown();
                break;
        }
        // update state
        prevState = state;
    }

    public void tick() {
        // wait for rendering to be done
        while (drawing) {
        }

        // advance timer
        int nextState = -1; // by default, no change to
                            // state is specified
        if (frameTick < 2520) {
            frameTick++;
        } else {
            frameTick = 0;
        }

        // advance the input buffer if key is held
        if (keyHeld) {
            holdCount++;
            // how long do we wait?
            if (holdCount > 5) {
                keyBuffer = keyCode;
                holdCount = 0;
            }
        }

        // call state update routine
        switch (prevState) {
            case 0:
                nextState = loadLogo();
                break;

            case 1:
                nextState = loadingTick();
                break;

            case 2:
                nextState = titleTick();
                break;

            case 3:
                nextState = menuTick();
                break;

            case 4:
                nextState = gameTick();
                break;

            case 5:
                nextState = helpTick();
                break;

            case 6:
                nextState = soundTick();
                break;

            case 7:
                nextState = exitTick();
                break;

            case 8:
                nextState = countdownTick();
                break;
        }

        // perform state change here
        if (nextState != -1) {
            state = nextState;
        }

        // A buffered press is therefore seen by one tick only.
        keyBuffer = 0; // prevent button press action from repeating
        repaint(); // update graphics
    }

    protected void paint(Graphics g) {
        // do not allow graphics code to run while updating UI
        drawing = true;
        // call state drawing code routine
        switch (prevState) {
            case 0:
                drawLogo(g);
                break;

            case 1:
                drawLoading(g);
                break;

            case 2:
                paintTitle(g);
                break;

            case 3:
                paintMenu(g);
                break;

            case 4:
                paintGame(g);
                break;

            case 5:
                paintHelp(g);
                break;

            case 6:
                paintSound(g);
                break;

            case 7:
                paintExit(g);
                break;

            case 8:
                paintCountdown(g);
                break;
        }

        drawing = false;
    }

    /**
     * Runs only in a frame where tick requested a different state. prevState is still the outgoing
     * state, so these calls act as leave hooks for it.
     */
    public void runState() {
        // does nothing when state does not change
        if (state == prevState) {
            return;
        }

        // call state run code routine
        switch (prevState) {
            case 0:
                idleUpdate();
                break;

            case 1:
                loadingUpdate();
                break;

            case 2:
                titleUpdate();
                break;

            case 3:
                menuUpdate();
                break;

            case 4:
                updateGame();
                break;

            case 5:
                helpUpdate();
                break;

            case 6:
                soundUpdate();
                break;

            case 7:
                exitUpdate();
                break;

            case 8:
                countdownUpdate();
                break;
        }
    }

    /**
     * Both the negative navigation codes and the keypad digit codes map to one set: 2 up, 8 down,
     * 4 left, 6 right. Keys 1 and 3 stay 1 and 3, the jumps to the left and right. The centre key
     * becomes 5 in game and 10 (confirm) elsewhere. Unmapped keys leave keyCode unchanged.
     */
    public void keyPressed(int key) {
        // we filter the key codes for navigations
        switch (key) {
            case 49:
                keyCode = 1; // jump left
                break;

            case 51:
                keyCode = 3; // jump right
                break;

            case -1:
            case 50:
                keyCode = 2; // up
                break;

            case -2:
            case 56:
                keyCode = 8; // down
                break;

            case -3:
            case 52:
                keyCode = 4; // left
                break;

            case -4:
            case 54:
                keyCode = 6; // right
                break;

            case -5:
            case 53:
                if (prevState == 4) {
                    keyCode = 5; // centre
                } else {
                    keyCode = 10; // confirm
                }
                break;

            case -6:
                keyCode = 10; // confirm
                break;

            case -7:
                keyCode = 11; // cancel
                break;
        }

        // perform state key routine
        switch (prevState) {
            case 0:
                checkStart();
                break;

            case 1:
                loadingKeyDown();
                break;

            case 2:
                titleKeyDown();
                break;

            case 3:
                menuKeyDown();
                break;

            case 4:
                gameKeyDown();
                break;

            case 5:
                helpKeyDown();
                break;

            case 6:
                soundKeyDown();
                break;

            case 7:
                exitKeyDown();
                break;

            case 8:
                countdownKeyDown();
                break;
        }
    }

    public void keyReleased(int key) {
        // we filter the key codes for menu navigation
        switch (key) {
            case 49:
                keyCode = 1; // jump left
                break;

            case 51:
                keyCode = 3; // jump right
                break;

            case -1:
            case 50:
                keyCode = 2; // up
                break;

            case -2:
            case 56:
                keyCode = 8; // down
                break;

            case -3:
            case 52:
                keyCode = 4; // left
                break;

            case -4:
            case 54:
                keyCode = 6; // right
                break;

            case -5:
            case 53:
                if (prevState == 4) {
                    keyCode = 5; // centre
                } else {
                    keyCode = 10; // confirm
                }
                break;

            case -6:
                keyCode = 10; // confirm
                break;

            case -7:
                keyCode = 11; // cancel
                break;
        }

        // perform state key routine
        switch (prevState) {
            case 0:
                idleKeyUp();
                break;

            case 1:
                loadingKeyUp();
                break;

            case 2:
                titleKeyUp();
                break;

            case 3:
                menuKeyUp();
                break;

            case 4:
                gameKeyUp();
                break;

            case 5:
                helpKeyUp();
                break;

            case 6:
                soundKeyUp();
                break;

            case 7:
                exitKeyUp();
                break;

            case 8:
                countdownKeyUp();
                break;
        }

        // If key was holding, reset timer.
        if (keyHeld) {
            holdCount = 0;
            keyHeld = false;

            // reset the key code, we stopped holding it now
            keyCode = 0;
            keyBuffer = 0;
        }
    }

    private void resetTimer() {
        timer = 0;
    }

    /**
     * Shows Logo1, Logo2 and so on for 16 ticks each. For example, timer 32 loads "Logo3". The
     * first image that fails to load ends the sequence.
     */
    private int loadLogo() {
        // load the next logo image every 16 ticks
        if ((timer & 0xF) == 0) {
            // Load.
            logo = resources.loadImage("Logo" + ((timer >> 4) + 1));

            if (logo == null) {
                // no more logos, go to loading
                return 1;
            }
        }
        timer++;
        return -1;
    }

    private void drawLogo(Graphics g) {
        if (logo == null) {
            return;
        }

        g.setClip(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(logo, (176 - logo.getWidth())
                >> 1, (208 - logo.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
    }

    private void idleUpdate() {
    }

    private void checkStart() {
        // Any key press moves to loading unless keyCode is -1.
        if (keyCode != -1) {
            // loading
            state = 1;
        }
    }

    private void idleKeyUp() {
    }

    // LOADING

    private void initLoading() {

        // Must match the four advanceLoading calls in loadAssets for the bar to reach its full
        // width.
        totalFrames = 4;
        step = 0;
        barWidth = 0;
    }

    private int loadingTick() {
        // All loading happens in this single tick, followed by the move to the title.
        loadAssets();
        return 2; // title
    }

    private void drawLoading(Graphics g) {

        // draw a black screen
        g.setColor(0x000000); // black
        g.fillRect(0, 0, 176, 208);

        // draw loading
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
        g.setColor(0xBBBBBB); // grey
        g.drawString(GameConstants.MESSAGES[0], 88, 102, Graphics.BOTTOM | Graphics.HCENTER);

        // draw progress bar outline
        g.setColor(0xFFFFFF); // white
        g.drawRect(12, 106, 152, 12);

        // draw progress bar colour in a neat triangular gradient
        int i;
        int colour;
        for (i = 0; i < barWidth; i++) {
            // Brightness repeats every 64 pixels. It ranges from 192 at i = 0 down to 64 at i =
            // 32, then back up.
            colour = 0x40 + (Math.abs(32 - (i & 0x3F)) << 2);
            g.setColor(colour, colour, colour);
            g.fillRect(14 + i, 108, 1, 9);
        }
    }

    private void loadingUpdate() {
    }

    private void loadingKeyDown() {
    }

    private void loadingKeyUp() {
    }

    // used to show loading progress
    public void advanceLoading() {
        step++;
        // With four steps, step 1 gives 37 and step 4 gives 148. That fills the area inside the
        // 152-pixel outline, starting at x = 14.
        barWidth = step * 148 / totalFrames;

        repaint();
    }

    public void loadAssets() {
        // Load in resources.
        advanceLoading();
        uiImage = resources.loadImage("UI");

        advanceLoading();
        logo = resources.loadImage("title");

        // Load save
        advanceLoading();
        // Record 1 holds a single byte, soundLevel. A missing record is created with 5 and turns
        // the sound on; an existing one turns it on only when soundLevel is above 0.
        byte[] bdata = saveStore.loadData(1);

        if (bdata == null) {
            // Create the data...
            byte[] savedata = new byte[1];
            soundOn = true;
            soundLevel = 5;
            savedata[0] = soundLevel;
            saveStore.saveData(1, savedata);
        } else {
            soundLevel = bdata[0];

            if (soundLevel > 0)
            {
                soundOn = true;
            } else {
                soundOn = false;
            }
        }

        advanceLoading();

        musicPlayer = new MusicPlayer();
        musicPlayer.selectTrack(0);
    }

    // TITLE

    private void initTitle() {
        titleScreen.onEnter();
    }

    private int titleTick() {
        // title action
        return titleScreen.getAction();
    }

    private void paintTitle(Graphics g) {
        titleScreen.paint(g);
    }

    private void titleUpdate() {
        titleScreen.release();
    }

    private void titleKeyDown() {
        titleScreen.handleKey();
    }

    private void titleKeyUp() {
        titleScreen.handleKeyRelease();

    }

    // GAME MENU

    private void initMenu()
    {
        if (gameStarted) {
            gameScreen.inputFlags = 0;
        }

        menuScreen.onEnter();

    }

    private int menuTick() {
        return menuScreen.update();
    }

    private void paintMenu(Graphics g) {
        menuScreen.paint(g);
    }

    private void menuUpdate() {
        menuScreen.release();
    }

    private void menuKeyDown() {
        menuScreen.handleKeyPress();
    }

    private void menuKeyUp() {
        menuScreen.handleKeyRelease();
    }

    // GAME

    private void startGame() {
        // Re-entering state 4 while a game is running (for example, from the game menu) keeps the existing
        // GameScreen.
        if (gameStarted) {
            return;
        }
        random = new Random();

        // Clean up the gamescreen
        if (gameScreen != null) {
            gameScreen.dispose();
            gameScreen = null;
        }

        gameScreen = new GameScreen(this);
        gameScreen.switchState();

        gameStarted = true;
    }

    private int gameTick() {
        return gameScreen.tick();
    }

    private void paintGame(Graphics g) {
        // runState drops a finished game while its last frame may still be waiting to be painted
        if (gameScreen != null) gameScreen.paint(g);
    }

    private void updateGame() {
        // clean up game screen if its been switched
        if (!gameStarted) {
            gameScreen.dispose();
            gameScreen = null;
        }
    }

    private void gameKeyDown() {
        gameScreen.onKeyPressed();
    }

    private void gameKeyUp() {
        gameScreen.onKeyReleased();
    }

    // HELP

    private void initHelp() {
        helpScreen.initMenu();
    }

    private int helpTick() {
        return helpScreen.getNoAction();
    }

    private void paintHelp(Graphics g) {
        helpScreen.paint(g);
    }

    private void helpUpdate() {
        helpScreen.release();
    }

    private void helpKeyDown() {
        helpScreen.handleInput();
    }

    private void helpKeyUp() {
        helpScreen.handleKeyRelease();
    }

    // SOUND SETTINGS

    private void initSound() {
        soundScreen.onEnter();
    }

    private int soundTick() {
        return soundScreen.update();
    }

    private void paintSound(Graphics g) {
        soundScreen.paint(g);
    }

    private void soundUpdate() {
        soundScreen.release();
    }

    private void soundKeyDown() {
        soundScreen.handleKeyPress();
    }

    private void soundKeyUp() {
        soundScreen.handleKeyRelease();
    }

    // EXIT

    private void initExit() {
        // Each time the confirmation opens, the choice is reset to "no".
        yesSelected = false; // default = no
    }

    private int exitTick() {
        // nothing
        return -1;
    }

    private void paintExit(Graphics g) {
        // draw backdrop
        drawFrame(g, 0, 0, 176, 208);

        // draw question
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xB08D56);
        // highlight choice
        if (yesSelected) {
            g.fillRect(42, 129, 32, 20);
        } else {
            g.fillRect(101, 129, 32, 20);
        }
        g.setColor(0xF2ECC3);
        g.drawString(GameConstants.MESSAGES[4], 88, 61, Graphics.TOP | Graphics.HCENTER);
        g.drawString(GameConstants.MESSAGES[5], 88, 77, Graphics.TOP | Graphics.HCENTER);

        // draw choice
        g.drawString(GameConstants.MESSAGES[6], 58, 130, Graphics.TOP | Graphics.HCENTER);
        g.drawString(GameConstants.MESSAGES[7], 117, 130, Graphics.TOP | Graphics.HCENTER);
    }

    private void exitUpdate() {
    }

    private void exitKeyDown() {
        switch (keyCode) {
            case 4:
            case 6:
                // just toggle the selection
                if (yesSelected) {
                    yesSelected = false;
                } else {
                    yesSelected = true;
                }
                break;

            // "Yes" disposes the game, rewinds the music and returns to the title. "No" and
            // cancel go to returnState.
            case 10:
                if (yesSelected) {
                    gameScreen.dispose();
                    gameScreen = null;
                    musicPlayer.rewind();

                    gameStarted = false;
                    // title
                    state = 2;
                } // otherwise return to the default state
                else {
                    state = returnState;
                }
                break;

            case 11:
                // default
                state = returnState;
                break;
        }
    }

    private void exitKeyUp() {
    }

    private void startExitCountdown() {
        // just delay a bit
        timer = 20;
    }

    private int countdownTick() {
        if (timer > 0) {
            timer--;

            if (timer == 0) {
                // Complete
                dispose();
                stop();
                // And finally
                main.destroyApp(true);
            }
        }
        return -1;
    }

    private void paintCountdown(Graphics g) {
        // draw backdrop
        drawFrame(g, 0, 0, 176, 208);

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xF2ECC3);
        g.drawString(GameConstants.MESSAGES[8], 88, 104, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private void countdownUpdate() {
    }

    private void countdownKeyDown() {
    }

    private void countdownKeyUp() {
    }

    // Other shared drawing stuff
    public void drawBackground(Graphics g, int x, int y, int graphic) {
        g.setClip(0, 0, 176, 208);
        int i;
        // frameTick & 7 runs from 0 to 7, giving a brightness from 191 at phase 0 up to 255 at
        // phase 4.
        int colour = 255 - (Math.abs(4 - (frameTick & 7)) << 4);
        g.setColor(colour, colour, colour);

        switch (graphic) {
            case 0:
                // Radiate outwards
                colour = Math.abs(4 - (frameTick & 7));
                // With a = |4 - phase|, lines run from a to 8 - a. That is nine lines at phase 4
                // and one line at phases 0 and 8.
                for (i = colour; i < (9 - Math.abs(4 - (frameTick & 7))); i++) {
                    g.drawLine(x, y + 4, x + 10, y + i);
                }

                break;

            case 1:
                // Collide outwards
                colour = Math.abs(4 - (frameTick & 7));
                for (i = colour; i < (9 - Math.abs(4 - (frameTick & 7))); i++) {
                    g.drawLine(x, y + i, x + 10, y + 4);
                }
                break;
        }
    }

    /**
     * Treats uiImage as a 3 by 3 grid of 16-pixel tiles. Each clip picks a tile by shifting the
     * image 0, 16 or 32 pixels left or up. Right and bottom tiles are anchored to the edge, so a
     * size that is not a multiple of 16 overlaps the previous tile.
     */
    public void drawFrame(Graphics g, int x, int y, int width, int height) {
        // draw a border from 16x16 tiles of the UI image
        int dx = 16;
        int dy = 16;
        int drawX = 0;
        int drawY = 0;

        while (drawX < width) {
            while (drawY < height) {
                if (drawX == 0) // left side
                {
                    if (drawY == 0) // top left corner
                    {
                        g.setClip(x + drawX, y + drawY, dx, dy);
                        g.drawImage(uiImage, x + drawX, y + drawY, Graphics.TOP | Graphics.LEFT);
                    } else
                    {
                        if ((height - drawY) <= dy) // bottom left corner
                        {
                            // just draw from left
                            g.setClip(x + drawX, y + (height - dy), dx, dy);
                            g.drawImage(uiImage, x + drawX, y + (height - dy) - (dy << 1), Graphics.TOP | Graphics.LEFT);
                        } else // middle left
                        {
                            // just draw from left
                            g.setClip(x + drawX, y + drawY, dx, dy);
                            g.drawImage(uiImage, x + drawX, y + drawY - dy, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else {
                    if ((width - drawX) <= dx) // right side
                    {
                        if (drawY == 0) // top right corner
                        {
                            // draw from right
                            g.setClip(x + (width - dx), y + drawY, dx, dy);
                            g.drawImage(uiImage, x + (width - dx) - (dx << 1), y + drawY, Graphics.TOP | Graphics.LEFT);
                        } else if ((height - drawY) <= dy) // bottom right corner
                        {
                            // draw from right
                            g.setClip(x + (width - dx), y + (height - dy), dx, dy);
                            g.drawImage(uiImage, x + (width - dx) - (dx << 1), y + (height - dy) - (dy << 1),
                                    Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.setClip(x + (width - dx), y + drawY, dx, dy);
                            g.drawImage(uiImage, x + (width - dx) - (dx << 1), y + drawY - dy, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (drawY == 0) // top edge
                    {
                        // just draw from left
                        g.setClip(x + drawX, y + drawY, dx, dy);
                        g.drawImage(uiImage, x + drawX - dx, y + drawY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        if (((height - drawY) <= dy)) // bottom edge
                        {
                            // just draw from left
                            g.setClip(x + drawX, y + (height - dy), dx, dy);
                            g.drawImage(uiImage, x + drawX - dx, y + (height - dy) - (dy << 1), Graphics.TOP | Graphics.LEFT);
                        } else // middle
                        {
                            // just draw from left
                            g.setClip(x + drawX, y + drawY, dx, dy);
                            g.drawImage(uiImage, x + drawX - dx, y + drawY - dy, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                drawY += dy;
            }
            // reset vars
            drawY = 0;
            // increment vars
            drawX += dx;
        }

        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, 176, 208);
    }
}
