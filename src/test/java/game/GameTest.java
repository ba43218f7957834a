package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.game.GameCanvas;

import javax.microedition.lcdui.Image;

/**
 * What the tests share: the started game as GameMIDlet joins it, its keys
 * and a frame of its screen.
 */
public abstract class GameTest {

    public GameMIDlet midlet;

    /**
     * Negative codes for the arrow, select and soft keys; digit keys are pressed as their
     * characters, as '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    GameEngine engine() {
        return midlet.engine;
    }

    GameScreen screen() {
        return midlet.gameCanvas;
    }

    // a key as MicroEmulator hands it to the screen
    void press(int keyCode) {
        screen().keyPressed(keyCode);
    }

    void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    void waitState(int state) throws InterruptedException {
        // Polls up to 200 times 50 ms, ten seconds, for the state to be entered and ready.
        for (int i = 0; i < 200 && !(engine().stateId == state && engine().ready); i++) {
            Thread.sleep(50);
        }
        assertEquals("state", state, engine().stateId);
    }

    // draws one frame, as the screen's thread does
    Image paint() throws Exception {
        Image frame = Image.createImage(GameCanvas.imageWidth, GameCanvas.imageHeight);
        screen().drawContent(frame.getGraphics());
        return frame;
    }

    GameLogic game() {
        return engine().gameData;
    }

    int userIndex() {
        for (int i = 0; i < 4; i++) {
            // The unit with aiLevel 0 is the user; with none of the four, user() indexes units[-1]
            // and throws.
            if (game().units[i].aiLevel == 0) {
                return i;
            }
        }
        return -1;
    }

    GameState user() {
        return game().units[userIndex()];
    }

    boolean usersTurn() {
        GameLogic game = game();
        // State 9 is the one newGame waits for; a pending message or question means the roll is
        // not yet the user's.
        return engine().stateId == 9 && game.phase == GameLogic.PHASE_START_TURN && game.current == userIndex() && !engine().textDirty && !game.awaitingChoice;
    }

    // plays on as a user who reads every message and declines every offer, until the user's turn to roll or the result
    void playOn() throws InterruptedException {
        // At most 1200 steps of 50 ms, a minute, and the result screen (state 15) also ends it.
        for (int i = 0; i < 1200 && !usersTurn() && engine().stateId != 15; i++) {
            press(engine().stateId == 11 || (game().awaitingChoice && game().current == userIndex()) ? RIGHT_SOFT : UP);
            Thread.sleep(50);
        }
    }

    void playUntilUsersTurn() throws InterruptedException {
        playOn();
        assertTrue("the user's turn", usersTurn());
    }

    void waitMessage(String start) throws InterruptedException {
        // Waits up to 300 times 50 ms, fifteen seconds.
        for (int i = 0; i < 300 && !engine().lastText.startsWith(start); i++) {
            Thread.sleep(50);
        }
        assertTrue(engine().lastText, engine().lastText.startsWith(start));
    }

    // the Dicing tab
    void roll() {
        engine().tabIndex = 0;
        press(SELECT);
    }

    // rolls onto the unowned cities ahead and plays on until the user's next turn, after the others' (a double six rolls again)
    void playRound() throws InterruptedException {
        int turn = game().turn;
        // The turn count, not one roll, ends the round: after a double six the count stays and the
        // user rolls again.
        while (game().turn == turn) {
            cellsAhead(0);
            roll();
            playUntilUsersTurn();
        }
    }

    // the cells 2 to 12 ahead of the user become the given type, unowned, at $300
    void cellsAhead(int type) {
        int[][] cells = game().cells;
        for (int i = 2; i <= 12; i++) {
            // 2 to 12 are the sums two dice can give; the modulo wraps past the board's last cell.
            int[] cell = cells[(user().offset + i) % cells.length];
            cell[0] = type;
            cell[1] = 300;
            cell[3] = 0;
            cell[5] = -1;
        }
    }

    // from the start to the main menu
    void toMainMenu() throws InterruptedException {
        waitState(1);
        // Any key leaves the title screen.
        press('5');
        waitState(2);
    }

    // from the start to a new game with the given character
    void newGame(int character) throws InterruptedException {
        toMainMenu();
        press(SELECT);
        press(DOWN);
        press(SELECT);
        waitState(5);
        // Moves from the first character down to the given index, so 0 keeps the first.
        press(DOWN, character);
        press(SELECT);
        waitState(9);
    }
}
