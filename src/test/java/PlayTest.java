/*
 * Starts a new game through Phone.play and checks the play screen: the loaded forest1 level and
 * its bars, the player's walking, jumping, crouching and melee blow, the music, the menu that
 * pauses and resumes the same game, the exit prompt, and the experience and level-up from a kill.
 * Keys go through the canvas's keyPressed and keyReleased. Phone.hold keeps a key down for a set
 * number of frames where the move depends on how long it is held.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 8-13: new game, player controls, music, interruption, exit during a game, melee. */
public class PlayTest {
    @Test
    public void startLoadsForest1AndShowsItWithTheHpAndExpBars() throws Exception {
        Phone phone = Phone.play();
        assertEquals(4, phone.canvas.prevState);
        // State 41 is the same game-screen state that a wipe and a level reload return to.
        assertEquals(41, phone.game().state);
        assertEquals("forest1", phone.game().levelName);
        assertEquals(80, phone.game().currentLevel.width);
        assertEquals(30, phone.player().hp);
        // The player's colour shows at (40, 175) and the hp bar's at (62, 6). With expGained 4 the
        // exp bar reads 0x0000FF at x 30 and 0x404040 at x 40, so its fill stops between them.
        assertEquals(0x3070E0, phone.pixel(40, 175));
        assertEquals(0x6B5030, phone.pixel(88, 200));
        assertEquals(0xFF0000, phone.pixel(62, 6));
        GameScreen.expGained = 4;
        assertEquals(0x0000FF, phone.pixel(30, 12));
        assertEquals(0x404040, phone.pixel(40, 12));

        // a resource stream may hand out fewer bytes a read than asked for, as a packaged one does
        Class<?> scene = Phone.piecewise("SceneLoader");
        // A new loader defines its own copies of the classes, so spawnPoint is set on that copy of
        // GameScreen before the level is built.
        scene.getClassLoader().loadClass("GameScreen").getField("spawnPoint").setShort(null, (short) -1);
        // Read 5 bytes at a time, forest1 must still give 12 objects and the same mainLayer
        // frameBounds as the level already loaded.
        Object level = scene.getConstructor(String.class).newInstance("forest1");
        Object hpBar = level.getClass().getField("mainLayer").get(level);
        assertEquals(12, level.getClass().getField("objectCount").get(level));
        assertArrayEquals(phone.game().currentLevel.mainLayer.frameBounds, (int[]) hpBar.getClass().getField("frameBounds").get(hpBar));
    }

    @Test
    public void playerWalksJumpsCrouchesAttacksAndTheMenuResumesTheSameGame() throws Exception {
        Phone phone = Phone.play();
        Sprite player = phone.player();
        // Ten frames of LEFT from x 40 end at x 24. Fifty frames of RIGHT reach x 184 and scroll
        // the camera.
        phone.hold(Phone.LEFT, 10);
        assertEquals(24, player.offsetX);
        phone.hold(Phone.RIGHT, 50);
        assertEquals(184, player.offsetX);
        assertTrue(phone.game().camX > 0);
        // Two frames of UP lift the player. Ten more return it to the floor at y 192 with x
        // unchanged.
        phone.hold(Phone.UP, 2);
        assertTrue(player.offsetY < 192);
        phone.step(10);
        assertEquals(192, player.offsetY);
        assertEquals(184, player.offsetX);

        // The 3 key (code 51), held three frames, lands the player on a ledge at y 160 past x 192.
        // The 1 key (code 49) then jumps up and left, and twelve frames later jumpState is 0.
        phone.canvas.keyPressed(51);
        phone.step(3);
        phone.canvas.keyReleased(51);
        phone.step(10);
        assertEquals(160, player.offsetY);
        assertTrue(player.offsetX > 192);
        int onLedge = player.offsetX;
        phone.canvas.keyPressed(49);
        phone.step(2);
        phone.canvas.keyReleased(49);
        assertTrue(player.offsetX < onLedge);
        assertTrue(player.offsetY < 160);
        phone.step(12);
        assertEquals(0, GameScreen.jumpState);

        // While DOWN is held the player crouches and its height drops from 32 to 16. One frame
        // after release it is 32 again.
        phone.canvas.keyPressed(Phone.DOWN);
        phone.step(2);
        assertTrue(GameScreen.crouching);
        assertEquals(16, player.getHeight());
        phone.canvas.keyReleased(Phone.DOWN);
        phone.step(1);
        assertEquals(32, player.getHeight());

        // FIRE gives attack state 5, with a frame box starting offsetX - 8 - 20 and painted
        // 0xF0F0F0 near its left end. Eight frames later the player is back in state 2.
        phone.choose(Phone.FIRE);
        assertEquals(5, player.state);
        int[] blow = player.getFrameBounds();
        assertEquals(player.offsetX - 8 - 20, blow[0]);
        assertEquals(0xF0F0F0, phone.pixel(blow[0] + 10 - phone.game().camX, blow[1] + 6));
        phone.step(8);
        assertEquals(2, player.state);

        GameScreen game = phone.game();
        int x = player.offsetX;
        // SOFT_LEFT opens the in-game menu and SOFT_RIGHT returns to state 4. SOFT_LEFT then FIRE
        // also resumes, keeping the same GameScreen object and player x.
        phone.press(Phone.SOFT_LEFT);
        phone.step(2);
        assertEquals(3, phone.canvas.prevState);
        assertEquals(0x8A2BE2, phone.pixel(88, 148));
        phone.press(Phone.SOFT_RIGHT);
        phone.step(2);
        assertEquals(4, phone.canvas.prevState);
        phone.press(Phone.SOFT_LEFT);
        phone.step(2);
        phone.press(Phone.FIRE);
        phone.step(2);
        assertEquals(4, phone.canvas.prevState);
        assertSame(game, phone.game());
        assertEquals(x, player.offsetX);
    }

    @Test
    public void musicLoopsInPlayWhileSoundIsOnAndStopsOnTheMenu() throws Exception {
        Phone phone = Phone.play();
        Player music = (Player) Phone.get(phone.canvas.musicPlayer, "player");
        assertEquals(Player.STARTED, music.getState());
        // The looping flag is read by reflection from the canvas's music wrapper.
        assertEquals(Boolean.TRUE, Phone.get(phone.canvas.musicPlayer, "looping"));
        phone.press(Phone.SOFT_LEFT);
        phone.step(2);
        assertNotEquals(Player.STARTED, music.getState());

        // With soundOn false, resuming from the menu reaches play without starting the music.
        phone.canvas.soundOn = false;
        phone.press(Phone.FIRE);
        phone.step(3);
        assertEquals(4, phone.canvas.prevState);
        assertNotEquals(Player.STARTED, music.getState());
    }

    @Test
    public void hideNotifyDuringAGameClearsInputStopsMusicAndOpensTheMenuOnContinue() throws Exception {
        Phone phone = Phone.play();
        Player music = (Player) Phone.get(phone.canvas.musicPlayer, "player");
        // A key is held, then hideNotify clears inputFlags and stops the music. After showNotify,
        // the next frame shows the in-game menu, state 3, painting 0x8A2BE2 though item 3 was set.
        phone.canvas.keyPressed(Phone.RIGHT);
        phone.step(1);
        phone.canvas.menuScreen.selectedItem = 3;
        phone.canvas.hideNotify();
        assertEquals(0, GameScreen.inputFlags);
        assertNotEquals(Player.STARTED, music.getState());
        phone.canvas.showNotify();
        phone.step(1);
        assertEquals(3, phone.canvas.prevState);
        assertEquals(0x8A2BE2, phone.pixel(88, 148));
    }

    @Test
    public void exitDuringAGameAsksYesOrNo() throws Exception {
        Phone phone = Phone.play();
        phone.press(Phone.SOFT_LEFT);
        phone.step(2);
        // LEFT picks exit, and FIRE opens the prompt, state 7. There, FIRE on the first choice or
        // SOFT_RIGHT goes back to the menu and the game stays. LEFT, RIGHT, LEFT reaches the other
        // choice, and FIRE then drops the game and opens the title, state 2.
        phone.press(Phone.LEFT);
        phone.choose(Phone.FIRE);
        assertEquals(7, phone.canvas.prevState);
        phone.choose(Phone.FIRE);
        assertEquals(3, phone.canvas.prevState);
        phone.choose(Phone.FIRE);
        phone.choose(Phone.SOFT_RIGHT);
        assertEquals(3, phone.canvas.prevState);
        assertTrue(GameCanvas.gameStarted);

        phone.choose(Phone.FIRE);
        phone.press(Phone.LEFT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.LEFT);
        phone.choose(Phone.FIRE);
        assertEquals(2, phone.canvas.prevState);
        assertFalse(GameCanvas.gameStarted);
        assertNull(phone.canvas.gameScreen);
    }

    @Test
    public void blowsThatReachTheEnemyKillItGiveItsExpAndLevelThePlayerUp() throws Exception {
        Phone phone = Phone.play();
        // At x 296 one FIRE leaves the kind 1 enemy at 9 hp, shows "3" as float text and puts kind
        // 80 in pool slot 0.
        phone.moveTo(296);
        Sprite enemy = phone.sprite(1);
        phone.choose(Phone.FIRE);
        assertEquals(9, enemy.hp);
        String[] texts = (String[]) Phone.get(phone.game(), "floatTexts");
        assertEquals("3", texts[0]);
        assertEquals(80, phone.game().currentLevel.poolSprites[0].typeId);
        // Four frames later the enemy is dead, with kind 81 in pool slot 4 and one kill. The
        // player is at level 2 with expGained 2 of 27, hp and maxHp 50 and power 5, and a "Level
        // Up" float.
        phone.step(4);
        assertEquals(0, enemy.state);
        assertEquals(81, phone.game().currentLevel.poolSprites[4].typeId);
        assertEquals(1, phone.game().killCount);
        assertEquals(2, GameScreen.level);
        assertEquals(2, GameScreen.expGained);
        assertEquals(27, GameScreen.expNeeded);
        assertEquals(50, phone.player().maxHp);
        assertEquals(50, phone.player().hp);
        assertEquals(5, phone.player().power);
        assertTrue(java.util.Arrays.asList(texts).contains("Level Up"));
    }
}
