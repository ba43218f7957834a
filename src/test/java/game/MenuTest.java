/*
 * Drives the started game through its menus with the same key codes the emulator hands the screen,
 * and checks the engine's fields after each step: menu movement, the two instruction texts and
 * their scrolling, the audio setting, the ranking, and exit. The audio and ranking tests return to
 * the main menu and then load the record into a new GameEngine, which shows what was stored.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.game.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MIDletRunner.class)
public class MenuTest extends GameTest {

    @Test
    public void theMenusMoveAndSelect() throws Exception {
        toMainMenu();
        // After UP the index is 0; '2' below moves up one entry just as UP does, taking index 2 to
        // 1.
        press(UP);
        assertEquals(0, engine().orderIndex);
        press(DOWN, 2);
        assertEquals(2, engine().orderIndex);
        press('2');
        assertEquals(1, engine().orderIndex);
        press(UP);
        press(SELECT); // Enter
        assertArrayEquals(new int[] {5, 6}, engine().order);
        // Each test starts with an empty record store, so the first entry of the submenu ordered
        // {5, 6} is disabled.
        assertFalse("no saved game to continue", engine().orderFlags[0]);
        // '5' on the disabled entry leaves the engine in state 2.
        press('5');
        assertEquals(2, engine().stateId);
        press(DOWN);
        // State 5 is the character choice that newGame also waits for; RIGHT_SOFT backs out of it.
        press(LEFT_SOFT); // Restart
        waitState(5);
        press(RIGHT_SOFT);
        waitState(2);
        // A second RIGHT_SOFT restores the main menu's five entries, and a third asks state 7, the
        // exit question that exitEndsTheMIDlet reaches by selecting the fifth entry.
        press(RIGHT_SOFT);
        assertArrayEquals(new int[] {10, 7, 11, 8, 9}, engine().order);
        press(RIGHT_SOFT);
        waitState(7);
    }

    @Test
    public void theInstructionTextSwitchesAndScrolls() throws Exception {
        toMainMenu();
        press(DOWN);
        press(SELECT);
        waitState(3);
        paint();
        assertTrue(GameCanvas.textLines[0].startsWith("In order to start"));
        assertTrue(GameCanvas.lineCount > GameCanvas.linesPerPage);
        // DOWN and '8' each scroll one line, to offset 2, and UP goes back one.
        press(DOWN);
        press('8');
        assertEquals(2, GameCanvas.scrollOffset);
        press(UP);
        assertEquals(1, GameCanvas.scrollOffset);
        // at the end of the text the scroll bar's thumb ends where its track ends, below the last line (the text starts at y 31)
        press(DOWN, GameCanvas.lineCount);
        int[] bar = new int[GameCanvas.imageHeight];
        paint().getRGB(bar, 0, 1, GameCanvas.imageWidth - 7, 0, 1, bar.length);
        int end = bar.length - 1;
        // Scans the column seven pixels from the right edge upward for the last pixel of the
        // thumb's colour.
        while (end > 0 && (bar[end] & 0xFFFFFF) != 0x669933) {
            end--;
        }
        // 31 plus the page's lines times the body font's height, allowing one pixel either way.
        assertEquals("the thumb ends at the track's end", 31 + GameCanvas.linesPerPage * GameCanvas.fontBody.getHeight(), end, 1);
        // RIGHT shows the second text from its top; '4' then switches back.
        press(RIGHT);
        assertEquals(1, engine().subState);
        assertEquals(0, GameCanvas.scrollOffset);
        paint();
        assertTrue(GameCanvas.textLines[0].startsWith("This game is produced"));
        press('4');
        assertEquals(0, engine().subState);
        press(RIGHT_SOFT);
        waitState(2);

        // in a smaller font than the body's, the lines stay inside the height they are given
        Image frame = Image.createImage(GameCanvas.imageWidth, GameCanvas.imageHeight);
        Graphics g = frame.getGraphics();
        g.setFont(GameCanvas.fontBold);
        screen().drawWrappedText(g, engine().introText, 0, 0, GameCanvas.imageWidth - 10, 100, false, true);
        // A new image is white, so anything drawn below the given height of 100 would show here.
        int[] below = new int[GameCanvas.imageWidth * (GameCanvas.imageHeight - 100)];
        frame.getRGB(below, 0, GameCanvas.imageWidth, 0, 100, GameCanvas.imageWidth, GameCanvas.imageHeight - 100);
        for (int i = 0; i < below.length; i++) {
            assertEquals("blank below the text", 0xFFFFFF, below[i] & 0xFFFFFF);
        }
    }

    @Test
    public void theAudioSettingSwitchesAndIsKeptForTheNextStart() throws Exception {
        toMainMenu();
        press(DOWN, 3);
        assertNotNull("Setting has a description", engine().descriptions[engine().order[engine().orderIndex]]);
        press(SELECT);
        waitState(6);
        assertEquals(100, engine().volume);
        // RIGHT mutes from 100 to 0, '4' raises the volume, '6' mutes again, and SELECT leaves,
        // after which the stored value is 0.
        press(RIGHT);
        assertEquals(0, engine().volume);
        press('4');
        assertTrue(engine().volume > 0);
        press('6');
        press(SELECT);
        waitState(2);
        GameEngine next = new GameEngine();
        next.loadRecord();
        assertEquals(0, next.volume);
    }

    @Test
    public void theRankingKeepsTheEightFewestRoundsInOrder() throws Exception {
        toMainMenu();
        GameLogic game = engine().gameData;
        game.newGame(0, 4);
        int[] rounds = {30, 12, 50, 12, 7, 40, 60, 25, 80, 5};
        // Unit i % 4 wins after rounds[i] turns; ten results in, the two largest, 60 and 80, drop
        // out, and the tied 12s keep their order, from units 1 and 3.
        for (int i = 0; i < rounds.length; i++) {
            game.units[i % 4].character = i % 4;
            game.turn = rounds[i];
            game.packet[7] = i % 4;
            engine().sortRanking();
        }
        engine().saveRecord();
        assertArrayEquals(new int[] {5, 7, 12, 12, 25, 30, 40, 50}, engine().rankRounds);
        assertArrayEquals(new int[] {1, 0, 1, 3, 3, 0, 1, 2}, engine().rankIds);
        press(DOWN, 2);
        press(SELECT);
        waitState(14);
        press(DOWN);
        assertEquals(4, engine().menuIndex);
        press(UP);
        assertEquals(0, engine().menuIndex);
        press(RIGHT_SOFT);
        waitState(2);
        GameEngine next = new GameEngine();
        next.loadRecord();
        assertArrayEquals(engine().rankRounds, next.rankRounds);
        assertArrayEquals(engine().rankIds, next.rankIds);
    }

    @Test
    public void exitEndsTheMIDlet() throws Exception {
        toMainMenu();
        press(DOWN, 4);
        press(SELECT);
        waitState(7);
        press(RIGHT_SOFT);
        waitState(2);
        press(DOWN, 4);
        press(SELECT);
        waitState(7);
        press(SELECT);
        // Polls for up to 100 times 50 ms, as the MIDlet clears engine when it is destroyed.
        for (int i = 0; i < 100 && midlet.engine != null; i++) {
            Thread.sleep(50);
        }
        assertNull("the MIDlet is destroyed", midlet.engine);
    }
}
