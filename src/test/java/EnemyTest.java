/*
 * Drives a started game frame by frame through Phone and checks, from sprite fields, static
 * GameScreen values and painted pixels, how the player is hurt and recovers, how four kinds of
 * enemy move, and how killing the boss leads through the results screen back to the title. Each
 * test begins with Phone.play, so forest1 is loaded and the player has 30 hp. The player is placed
 * with moveTo, which sets its position and steps one frame. Most loops that wait for a change
 * carry a frame cap, so a broken rule fails an assertion instead of hanging.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 14-16: getting hurt, the enemies' AI and the boss that ends the level. */
public class EnemyTest {
    @Test
    public void blowsHurtThenTenTicksWithoutHarmAndAtZeroHpTheWipeResetsTheLevel() throws Exception {
        Phone phone = Phone.play();
        Sprite player = phone.player();
        // At x 300 a blow must land within 40 frames. The loop stops on the first frame hp leaves
        // 30. frames is shared with the later loops, so their caps count from the same total.
        phone.moveTo(300);
        int frames = 0;
        while (player.hp == 30 && frames++ < 40) phone.step(1);
        // One blow costs 2 hp, 30 to 28, and starts the 10-tick invincibleTimer.
        assertEquals(28, player.hp);
        assertEquals(10, GameScreen.invincibleTimer);
        // The hit records colour 0xFF0000 in the first slot of the private floatColor array, read
        // through Phone.get.
        int[] colours = (int[]) Phone.get(phone.game(), "floatColor");
        assertEquals(0xFF0000, colours[0]);
        // The screen column is world x minus camX. The colour 0x3070E0 at height 180 in that
        // column must flip between two frames, so the player blinks while the timer runs.
        int x = player.offsetX - phone.game().camX;
        boolean shown = phone.pixel(x, 180) == 0x3070E0;
        phone.step(1);
        assertNotEquals(shown, phone.pixel(x, 180) == 0x3070E0);
        // Nine frames after the hit, still inside the ten ticks, hp is still 28 though the player
        // has not moved.
        phone.step(8);
        assertEquals(28, player.hp);

        // With hp at 2 the next blow is fatal. The loop waits for player state 6, after which hp
        // must read 0.
        player.hp = 2;
        while (player.state != 6 && frames++ < 40) phone.step(1);
        assertEquals(0, player.hp);
        // Nine frames later the game screen is in state 42. It returns by itself to state 41
        // within the shared budget, counting one death and restoring hp 30, x 40 and camX 0.
        phone.step(9);
        assertEquals(42, phone.game().state);
        while (phone.game().state == 42 && frames++ < 80) phone.step(1);
        assertEquals(41, phone.game().state);
        assertEquals(1, phone.game().deaths);
        assertEquals(30, player.hp);
        assertEquals(40, player.offsetX);
        assertEquals(0, phone.game().camX);
    }

    @Test
    public void patrolWanderShooterAndTeleporterMoveByTheirRules() throws Exception {
        Phone phone = Phone.play();
        Sprite patrol = phone.sprite(2);
        int frames = 0;
        // At x 600 the patrol enemy, kind 2, must stand at x 520 for exactly 7 of 40 frames and
        // then be right of it.
        phone.moveTo(600);
        int waits = 0;
        for (int i = 0; i < 40; i++) {
            phone.step(1);
            if (patrol.offsetX == 520) waits++;
        }
        assertEquals(7, waits);
        assertTrue(patrol.offsetX > 520);
        while (patrol.offsetX < 640) phone.step(1);
        phone.step(7);
        assertTrue(patrol.offsetX < 640);

        Sprite wander = phone.sprite(3);
        // Seeding GameCanvas.random with 1 makes the wandering enemy repeatable. Over 200 frames
        // it must stray both ways from x 760, but never more than 42 pixels.
        GameCanvas.random = new java.util.Random(1);
        phone.moveTo(720);
        int left = 760, right = 760;
        for (int i = 0; i < 200; i++) {
            phone.step(1);
            left = Math.min(left, wander.offsetX);
            right = Math.max(right, wander.offsetX);
        }
        assertTrue(left >= 760 - 42 && right <= 760 + 42);
        assertTrue(left < 760 && right > 760);
        // The player stays near it and is hit: the hp lost is even, as 2 hp a blow gives, and
        // above zero. hp is reset before the next part.
        assertEquals(0, (30 - phone.player().hp) % 2);
        assertTrue(phone.player().hp < 30);
        phone.player().hp = 30;

        phone.moveTo(1000);
        // While DOWN is held, the shooter's shot (kind 70) moves 6 pixels left a frame. Once past
        // the screen's left edge it turns to state 0, and the player keeps 30 hp.
        phone.canvas.keyPressed(Phone.DOWN);
        Sprite fire = null;
        for (int i = 0; i < 40 && fire == null; i++) {
            phone.step(1);
            fire = phone.sprite(70);
        }
        assertNotNull(fire);
        int at = fire.offsetX;
        phone.step(1);
        assertEquals(at - 6, fire.offsetX);
        while (fire.state > 0 && fire.offsetX - phone.game().camX >= 0) phone.step(1);
        phone.step(1);
        assertEquals(0, fire.state);
        assertEquals(30, phone.player().hp);
        phone.canvas.keyReleased(Phone.DOWN);
        while (phone.player().hp == 30 && frames++ < 100) phone.step(1);
        assertEquals(27, phone.player().hp);

        // Each sum grows only on frames when the boss (kind 5) stands on that spot. Both being
        // positive shows it visits x 1160 and x 1240 within 80 frames. At 1240 its facing must
        // also exceed 2 on balance.
        Sprite boss = phone.sprite(5);
        phone.moveTo(1180);
        int[] spots = new int[3];
        for (int i = 0; i < 80; i++) {
            phone.step(1);
            if (boss.offsetX == 1160) spots[0] += boss.facing;
            if (boss.offsetX == 1240) spots[2] += boss.facing - 2;
        }
        assertTrue(spots[0] > 0 && spots[2] > 0);
    }

    @Test
    public void killingTheBossOpensTheResultsThenConfirmFadesBackToTheTitle() throws Exception {
        Phone phone = Phone.play();
        // The MMAPI Player is taken by reflection out of the canvas's musicPlayer, so its state
        // can be checked.
        Player music = (Player) Phone.get(phone.canvas.musicPlayer, "player");
        Sprite boss = phone.sprite(5);
        // the pickups on the way, in the level's order: the ranged weapon, then the melee one
        phone.moveTo(840);
        // The ranged pickup at 840 sets attackType to 1, and the one at 1070 sets it back to 0.
        phone.moveTo(1070);
        assertEquals(0, phone.player().attackType);
        int blows = 0;
        // The boss teleports, so each round moves the player 20 pixels left of it before striking.
        // Up to 20 rounds are allowed, and more than one must be needed.
        while (boss.state != 0 && blows++ < 20) {
            phone.moveTo(boss.offsetX - 20);
            phone.press(Phone.FIRE);
            phone.step(2);
        }
        assertEquals(0, boss.state);
        assertTrue(blows > 1);
        // The kill sets bit 8 of flagBits. Two frames later the game screen is in state 44 with
        // the music stopped, the player at level 2, and rankPoints at 25, written as 11 + 4 + 5 +
        // 5.
        assertEquals(8, GameScreen.flagBits & 8);
        phone.step(2);
        assertEquals(44, phone.game().state);
        assertNotEquals(Player.STARTED, music.getState());
        assertEquals(2, GameScreen.level);
        assertEquals(11 + 4 + 5 + 5, phone.game().rankPoints);
        // After ten frames the results paint 0x5A4020 at the corner, and SOFT_LEFT confirms them.
        phone.step(10);
        assertEquals(0x5A4020, phone.pixel(2, 2));
        phone.press(Phone.SOFT_LEFT);
        // These frames skip serviceRepaints, unlike Phone.step. They stop as soon as gameStarted
        // drops, within ten.
        for (int i = 0; i < 10 && GameCanvas.gameStarted; i++) {
            phone.canvas.updateState();
            phone.canvas.tick();
            phone.canvas.runState();
        }
        // the phone may paint the game's last frame after runState has dropped it
        phone.pixel(2, 2);
        // One more frame runs state 2, the title, with gameStarted false and gameScreen dropped.
        phone.step(1);
        assertEquals(2, phone.canvas.prevState);
        assertFalse(GameCanvas.gameStarted);
        assertNull(phone.canvas.gameScreen);
    }
}
