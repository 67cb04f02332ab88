/*
 * Starts the MIDlet through Phone and checks the front end before a game: the logo and loading
 * screens up to the title, the sound level kept in record 1 of the "Game" record store, the game
 * menu and the help, sound and exit screens it opens. Screens are told apart by canvas.prevState,
 * the state the canvas ran last, and by colours painted at fixed points. Tests that need the
 * record to outlive a restart use the "file" store, and the rest use "memory".
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1-7: start, save record, title, game menu, help, sound settings and exit. */
public class FrontEndTest {
    /**
     * The first four colours are what the game menu paints at (88, 148) for items 1 to 4. The
     * fifth is what the menu paints there during a game.
     */
    static final int[] STRIPS = {0x2E8B57, 0x4682B4, 0xDAA520, 0xB22222, 0x8A2BE2};

    @Test
    public void logoShowsSixteenTicksThenTheLoadingBarFillsAndTheTitleOpens() throws Exception {
        // State 0 paints 0x8B1A1A at (88, 104) and 0xFFFFFF at the corner.
        Phone phone = Phone.start("memory");
        assertEquals(0, phone.canvas.prevState);
        assertEquals(0x8B1A1A, phone.pixel(88, 104));
        assertEquals(0xFFFFFF, phone.pixel(4, 4));
        // The canvas moves to state 1 when GameCanvas.timer reaches 16. The next frame brings the
        // loading step to 4 and barWidth to 148.
        phone.until(1, 20);
        assertEquals(16, GameCanvas.timer);
        phone.step(1);
        assertEquals(4, phone.canvas.step);
        assertEquals(148, phone.canvas.barWidth);
        phone.until(2, 2);
        assertEquals(0x1C2A50, phone.pixel(88, 60));

        // A second start presses RIGHT during the logo and reaches state 1 at once, before the
        // timer reaches 16.
        Phone skipped = Phone.start("memory");
        skipped.step(2);
        skipped.choose(Phone.RIGHT);
        assertEquals(1, skipped.canvas.prevState);
        assertTrue(GameCanvas.timer < 16);

        // the phone pauses and resumes the MIDlet while its thread runs, and the frames go on
        Phone resumed = Phone.launch("memory");
        // This canvas keeps its own thread. Pausing and resuming through MIDletBridge must leave
        // that thread alive and the canvas unpaused after 300 ms.
        Thread thread = (Thread) Phone.get(resumed.main, "gameThread");
        MIDletBridge.getMIDletAccess(resumed.main).pauseApp();
        MIDletBridge.getMIDletAccess(resumed.main).startApp();
        Thread.sleep(300);
        assertTrue(thread.isAlive());
        assertFalse(resumed.canvas.paused);
        // Clearing running lets the thread leave its loop.
        resumed.canvas.running = false;
    }

    @Test
    public void firstStartCreatesRecordOneWithLevelFiveAndLaterStartsReadItBack() throws Exception {
        // The store is deleted before the title is reached. By the title, record 1 must hold the
        // single byte 5 and sound must be on.
        Phone phone = Phone.start("file");
        try {
            RecordStore.deleteRecordStore("Game");
        } catch (RecordStoreNotFoundException e) {
        }
        phone.until(2, 40);
        assertArrayEquals(new byte[] {5}, record());
        assertTrue(phone.canvas.soundOn);

        // Writing 0 into record 1 and starting again shows the value is read back at start: level
        // 0 means sound is off.
        RecordStore store = RecordStore.openRecordStore("Game", false);
        store.setRecord(1, new byte[] {0}, 0, 1);
        store.closeRecordStore();
        Phone again = Phone.title("file");
        assertEquals(0, again.canvas.soundLevel);
        assertFalse(again.canvas.soundOn);
    }

    @Test
    public void confirmOnTheTitleOpensTheGameMenuOnItemOne() throws Exception {
        Phone phone = Phone.title();
        // Item 3 is selected first, so FIRE on the title must reset the game menu to item 1.
        phone.canvas.menuScreen.selectedItem = 3;
        phone.choose(Phone.FIRE);
        assertEquals(3, phone.canvas.prevState);
        assertEquals(1, phone.canvas.menuScreen.selectedItem);
        assertEquals(STRIPS[0], phone.pixel(88, 148));
    }

    @Test
    public void gameMenuCyclesItsFourStripsAndOpensHelpAndSound() throws Exception {
        Phone phone = Phone.title();
        phone.choose(Phone.SOFT_LEFT);
        // RIGHT steps the item as (item - 1) % 4 + 1: 1, 2, 3, 4 and back to 1, and the strip
        // colour follows. LEFT from 1 then wraps to 4.
        for (int item = 2; item <= 5; item++) {
            phone.press(Phone.RIGHT);
            assertEquals((item - 1) % 4 + 1, phone.canvas.menuScreen.selectedItem);
            assertEquals(STRIPS[(item - 1) % 4], phone.pixel(88, 148));
        }
        phone.press(Phone.LEFT);
        assertEquals(4, phone.canvas.menuScreen.selectedItem);
        // UP and DOWN leave the selection as it was.
        phone.press(Phone.UP);
        phone.press(Phone.DOWN);
        assertEquals(4, phone.canvas.menuScreen.selectedItem);
        // Two RIGHT presses from 4 give item 2, which SOFT_LEFT opens like FIRE: help, state 5.
        // FIRE there goes back, then RIGHT to item 3 and FIRE open sound, state 6.
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.choose(Phone.SOFT_LEFT);
        assertEquals(5, phone.canvas.prevState);
        phone.choose(Phone.FIRE);
        phone.press(Phone.RIGHT);
        phone.choose(Phone.FIRE);
        assertEquals(6, phone.canvas.prevState);
    }

    @Test
    public void helpTurnsItsPagesWithWrapAndConfirmGoesBack() throws Exception {
        Phone phone = Phone.title();
        phone.choose(Phone.FIRE);
        phone.press(Phone.RIGHT);
        phone.choose(Phone.FIRE);
        assertEquals(5, phone.canvas.prevState);
        // The test paints once before it reads the line count from the help screen's TextLayout,
        // and treats that count as the number of pages. At least four are expected.
        Graphics g = Image.createImage(176, 208).getGraphics();
        phone.canvas.paint(g);
        int pages = ((TextLayout) Phone.get(phone.canvas.helpScreen, "menu")).getLineCount();
        assertTrue(pages >= 4);
        // RIGHT wraps from the last page to 0: with 4 pages the index runs 1, 2, 3, 0. LEFT from 0
        // then gives pages - 1.
        for (int i = 1; i <= pages; i++) {
            phone.press(Phone.RIGHT);
            assertEquals(i % pages, Phone.get(phone.canvas.helpScreen, "selectedIndex"));
            phone.canvas.paint(g);
        }
        phone.press(Phone.LEFT);
        assertEquals(pages - 1, Phone.get(phone.canvas.helpScreen, "selectedIndex"));
        phone.choose(Phone.FIRE);
        assertEquals(3, phone.canvas.prevState);

        // a word wider than a line breaks where the line is full, and its one-letter rest is kept
        TextLayout layout = new TextLayout();
        // For this 29-letter word, lineEnds must begin 0, 27, 28, 28 and lineStarts[1] must be 2.
        // Both arrays are read by reflection.
        layout.setText("abcdefghijklmnopqrstuvwxyzabc");
        assertArrayEquals(new int[] {0, 27, 28, 28}, java.util.Arrays.copyOf((int[]) Phone.get(layout, "lineEnds"), 4));
        assertEquals(2, ((int[]) Phone.get(layout, "lineStarts"))[1]);
    }

    @Test
    public void soundLevelStaysInZeroToElevenIsSavedAndKeptAcrossARestart() throws Exception {
        Phone phone = Phone.title("file");
        phone.choose(Phone.FIRE);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.choose(Phone.FIRE);
        assertEquals(6, phone.canvas.prevState);
        // Twelve LEFT presses are more than the 0 to 11 range needs, so the level ends at 0. FIRE
        // saves the byte 0, turns sound off and leaves musicState at 0.
        for (int i = 0; i < 12; i++) phone.press(Phone.LEFT);
        assertEquals(0, phone.canvas.soundLevel);
        phone.press(Phone.FIRE);
        assertFalse(phone.canvas.soundOn);
        assertEquals(0, phone.canvas.musicState);
        assertArrayEquals(new byte[] {0}, record());

        // After a frame, FIRE on the menu, still on item 3, reopens sound.
        phone.step(1);
        phone.choose(Phone.FIRE);
        // Fourteen RIGHT presses stop at 11, and three LEFT presses bring it to 8.
        for (int i = 0; i < 14; i++) phone.press(Phone.RIGHT);
        assertEquals(11, phone.canvas.soundLevel);
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        // The level bar uses 8-pixel cells from x 49. At level 8, cell 7 (x 106) shows 0xB08D56
        // and cell 8 (x 114) shows 0.
        assertEquals(0xB08D56, phone.pixel(49 + 7 * 8 + 1, 150));
        assertEquals(0, phone.pixel(49 + 8 * 8 + 1, 150));
        // Confirming a nonzero level turns sound back on and saves the byte 8, which the next
        // start reads.
        phone.choose(Phone.FIRE);
        assertEquals(3, phone.canvas.prevState);
        assertTrue(phone.canvas.soundOn);
        assertArrayEquals(new byte[] {8}, record());

        Phone again = Phone.title("file");
        assertEquals(8, again.canvas.soundLevel);
        assertTrue(again.canvas.soundOn);
    }

    @Test
    public void exitWithNoGameSaysThankYouForTwentyTicksThenDestroysTheMidlet() throws Exception {
        Phone phone = Phone.title();
        phone.choose(Phone.FIRE);
        // LEFT from item 1 wraps to item 4. With no game running, FIRE opens state 8.
        phone.press(Phone.LEFT);
        phone.choose(Phone.FIRE);
        assertEquals(8, phone.canvas.prevState);
        // The MIDlet is still current after 18 more frames and gone after the next one.
        phone.step(18);
        assertSame(phone.main, MIDletBridge.getCurrentMIDlet());
        phone.step(1);
        assertNotSame(phone.main, MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Opens the store without creating it, so this throws when "Game" is absent. The store is
     * closed even when getRecord fails.
     */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Game", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
