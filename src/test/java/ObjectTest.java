/*
 * Plays forest1 through Phone and checks the level's objects: the thorn, the life item, the ranged
 * weapon and its shot, the moving tree platform, the warp, the switch that reloads the level, and
 * a sprite held in state 0 until a flag bit is set. Sprites are found by kind with Phone.sprite.
 * Most checks read their fields straight after stepping frames.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 17-19: items, the thorn, the moving platform, the two triggers and a flag-gated sprite. */
public class ObjectTest {
    @Test
    public void thornHurtsLifeHealsAndTheWeaponGivesShotsThatHurtEnemies() throws Exception {
        Phone phone = Phone.play();
        Sprite player = phone.player();
        int[] colours = (int[]) Phone.get(phone.game(), "floatColor");
        // At x 440 the thorn takes 3 hp, 30 to 27, and records a 0xFF0000 float.
        phone.moveTo(440);
        assertEquals(27, player.hp);
        assertEquals(0xFF0000, colours[0]);

        Sprite life = phone.sprite(20);
        // The life item at x 120 restores 30 hp, records 0x00FF00 in the next float slot and goes
        // to state 0. hp stays 30 three frames later.
        phone.moveTo(120);
        assertEquals(30, player.hp);
        assertEquals(0x00FF00, colours[1]);
        assertEquals(0, life.state);
        phone.step(3);
        assertEquals(30, player.hp);

        Sprite wander = phone.sprite(3);
        // The pickup at 840 sets attackType 1 and sheetRef 60, and its sprite (kind 23) goes to
        // state 0.
        phone.moveTo(840);
        assertEquals(1, player.attackType);
        assertEquals(60, player.sheetRef);
        assertEquals(0, phone.sprite(23).state);
        // The wandering enemy is moved to x 780 and the player is given facing 3, so the shot
        // (kind 60) starts in state 5 and moves 8 pixels left a frame.
        wander.offsetX = 780;
        player.facing = 3;
        phone.choose(Phone.FIRE);
        Sprite shot = phone.sprite(60);
        assertEquals(5, shot.state);
        int x = shot.offsetX;
        phone.step(1);
        assertEquals(x - 8, shot.offsetX);
        // One hit takes the enemy from 10 to 5 hp, written as 2 + 3, and the shot ends in state 0.
        for (int i = 0; i < 6 && wander.hp == 10; i++) phone.step(1);
        assertEquals(10 - 2 - 3, wander.hp);
        assertEquals(0, shot.state);
    }

    @Test
    public void theTreePlatformHoldsThePlayerUpAndCarriesIt() throws Exception {
        Phone phone = Phone.play();
        Sprite player = phone.player();
        Sprite tree = phone.sprite(53);
        phone.moveTo(880);
        // The player is dropped from y 140 onto the tree (kind 53) and lands at y 152 within four
        // frames. Over 30 frames the tree moves, and the player keeps its x offset from the tree
        // and stays at 152.
        player.offsetX = tree.offsetX;
        player.offsetY = 140;
        phone.step(4);
        assertEquals(152, player.offsetY);
        int gap = player.offsetX - tree.offsetX;
        int from = tree.offsetX;
        phone.step(30);
        assertNotEquals(from, tree.offsetX);
        assertEquals(gap, player.offsetX - tree.offsetX);
        assertEquals(152, player.offsetY);
    }

    @Test
    public void warpMovesWithinTheLevelAndTheSwitchLoadsTheLevelAtTheEntrance() throws Exception {
        Phone phone = Phone.play();
        Sprite player = phone.player();
        // The warp near x 1090 moves the player to x 1180 in one frame, with camX at 1104.
        phone.moveTo(1090);
        phone.step(1);
        assertEquals(1180, player.offsetX);
        assertEquals(1104, phone.game().camX);

        Player music = (Player) Phone.get(phone.canvas.musicPlayer, "player");
        // hp 20 is set to show the reload keeps it. The switch at 1250 gives state 40 with the
        // music stopped, and the next frame gives state 41: the same sprite at x 600, camX 512,
        // roomCount 2 and the music playing.
        player.hp = 20;
        phone.moveTo(1250);
        phone.step(1);
        assertEquals(40, phone.game().state);
        assertNotEquals(Player.STARTED, music.getState());
        phone.step(1);
        assertEquals(41, phone.game().state);
        assertSame(player, phone.player());
        assertEquals(600, player.offsetX);
        assertEquals(20, player.hp);
        assertEquals(512, phone.game().camX);
        assertEquals(2, phone.game().roomCount);
        assertEquals(Player.STARTED, music.getState());

        // a warp back to the start rebuilds the sprite range around its view
        SpriteState warp = phone.game().currentLevel.triggers[0];
        // keyCode and tag of triggers[0] are rewritten so that warp leads back. At camX 0,
        // firstSprite and lastSprite both read 0.
        warp.keyCode = 40;
        warp.tag = 0;
        phone.moveTo(1090);
        phone.step(1);
        assertEquals(0, phone.game().camX);
        assertEquals(0, Phone.get(phone.game(), "firstSprite"));
        assertEquals(0, Phone.get(phone.game(), "lastSprite"));
        // a level may hold more than ten triggers
        assertEquals(11, new SceneLoader("triggers").actorCount);
    }

    @Test
    public void killingTheEnemyWithAFlagBitBringsTheSpriteGatedOnItToLife() throws Exception {
        Phone phone = Phone.play();
        Sprite gated = phone.sprite(20);
        // Takes the first sprite whose stateMask is 2. It starts in state 0.
        for (int s = 0; gated.stateMask != 2; s++) gated = phone.game().currentLevel.sprites[s];
        assertEquals(0, gated.state);
        Sprite patrol = phone.sprite(2);
        // At 3 hp one blow from 12 pixels kills the patrol enemy. Within two frames flagBits
        // becomes 4 and the gated sprite turns to state 1.
        patrol.hp = 3;
        phone.moveTo(patrol.offsetX - 12);
        phone.press(Phone.FIRE);
        phone.step(2);
        assertEquals(0, patrol.state);
        assertEquals(4, GameScreen.flagBits);
        assertEquals(1, gated.state);
    }
}
