/*
 * Plays the game through key presses under MIDletRunner. GameTest helpers start games, roll, and
 * wait for a message or a state, and the tests then read GameLogic and GameEngine fields. They
 * cover buying or refusing a city, computer turns, the shop, playing cards, the info tab,
 * scrolling a long message, a chance event, saving and continuing, and game over with the ranking.
 * Many tests set money, cards, owners or offsets directly after playUntilUsersTurn to reach a case
 * without depending on the dice.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.game.GameCanvas;

import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MIDletRunner.class)
public class BoardTest extends GameTest {

    // rolls onto one of the cells ahead, made unowned cities, and waits for the offer to buy
    private int rollOntoAnUnownedCity() throws Exception {
        newGame(1);
        playUntilUsersTurn();
        cellsAhead(0);
        roll();
        waitMessage("Are you sure to use $300 to buy");
        assertTrue(game().awaitingChoice);
        return user().offset;
    }

    @Test
    public void aTurnRollsMovesAndBuysOnConfirm() throws Exception {
        int cell = rollOntoAnUnownedCity();
        // A cell from 2 to 12 is one roll of two dice, and the next line checks that the piece
        // started on cell 0.
        assertTrue(cell >= 2 && cell <= 12);
        assertEquals(game().dice[0] + game().dice[1], cell);
        press(SELECT);
        assertEquals(userIndex(), game().cells[cell][GameLogic.CELL_OWNER]);
        // The start money of 10000 less the $300 price.
        assertEquals(10000 - 300, user().money);
        waitMessage(engine().playerNames[user().character] + " Use $300 to buy " + engine().cellNames[cell]);
    }

    @Test
    public void cancelBuysNothing() throws Exception {
        int cell = rollOntoAnUnownedCity();
        // The right softkey answers no: the question closes and neither the owner nor the money
        // changes.
        press(RIGHT_SOFT);
        assertFalse(game().awaitingChoice);
        assertEquals(-1, game().cells[cell][GameLogic.CELL_OWNER]);
        assertEquals(10000, user().money);
    }

    @Test
    public void theComputersPlayTheirTurns() throws Exception {
        newGame(2);
        playUntilUsersTurn();
        int turn = game().turn;
        playRound();
        // turn counts single turns, so a round of four players adds 4.
        assertEquals("a turn each", turn + 4, game().turn);
        for (int i = 0; i < 4; i++) {
            assertTrue("moved", game().units[i].offset != 0);
        }
    }

    @Test
    public void aCardIsBoughtInTheShop() throws Exception {
        newGame(0);
        playUntilUsersTurn();
        cellsAhead(5);
        // $700 buys the first card but not Thieves at $1000, so row 0 is enabled and row 1 is
        // grey.
        user().money = 700;
        roll();
        waitState(11);
        assertTrue(engine().orderFlags[0]);
        assertFalse("Thieves cost $1000", engine().orderFlags[1]);
        press(DOWN);
        // Selecting the grey row leaves the shop open.
        press(SELECT);
        assertEquals(11, engine().stateId);
        press(UP);
        press(SELECT);
        waitState(9);
        assertEquals(1, user().cardCount);
        assertEquals(0, user().cards[0]);
        // $200 left of $700 means card 0 costs $500. slots[0][2] becomes the buyer's index.
        assertEquals(200, user().money);
        assertEquals(userIndex(), game().slots[0][2]);
    }

    // the Card tab, with the Gamble and Maze cards in hand
    private void openCards() throws Exception {
        newGame(3);
        playUntilUsersTurn();
        // Card slots hold card indices with -1 for empty, and cardCount must match the filled
        // ones.
        user().cards = new int[] {0, 10, -1};
        user().cardCount = 2;
        // RIGHT moves to tab 1, which lists the hand in order.
        press(RIGHT);
        press(SELECT);
        waitState(13);
        assertArrayEquals(new int[] {0, 10}, engine().order);
    }

    @Test
    public void theDiceCardMovesAsFarAsPicked() throws Exception {
        openCards();
        int from = user().offset;
        press(SELECT);
        // Polls for up to 5 seconds until the list of 11 totals, 2 to 12, appears.
        for (int i = 0; i < 100 && engine().order.length != 11; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, engine().order[0]);
        // Five steps right from 2 pick the total 7.
        press(RIGHT, 5);
        press(SELECT);
        waitState(9);
        assertEquals(1, user().cardCount);
        // The used card is removed and card 10 moves up to slot 0.
        assertEquals(10, user().cards[0]);
        waitMessage(engine().playerNames[user().character] + " used Gamble");
        press(UP);
        // Waits up to 10 seconds for the piece to end seven cells on.
        for (int i = 0; i < 200 && user().offset != from + 7; i++) {
            Thread.sleep(50);
        }
        assertEquals(from + 7, user().offset);
    }

    @Test
    public void aCardAimedAtAPlayerHitsThatPlayer() throws Exception {
        openCards();
        press(RIGHT);
        press(SELECT);
        // Card 10 lists the four players. Row index equals unit index, so target presses reach
        // that unit.
        for (int i = 0; i < 100 && engine().order.length != 4; i++) {
            Thread.sleep(50);
        }
        int target = (userIndex() + 1) % 4;
        press(RIGHT, target);
        press(SELECT);
        waitState(9);
        // Only the target's direction flips to -1; the user's stays 1.
        assertEquals(-1, game().units[target].direction);
        assertEquals(1, user().direction);
        assertEquals(1, user().cardCount);
        assertEquals(0, user().cards[0]);
    }

    @Test
    public void infoCountsEachPlayersCitiesViennaToo() throws Exception {
        newGame(1);
        playUntilUsersTurn();
        int[][] cells = game().cells;
        // All owners are cleared so that the counts hold only the five cells set below; cell 56,
        // the last one, counts too.
        for (int i = 0; i < cells.length; i++) {
            cells[i][GameLogic.CELL_OWNER] = -1;
        }
        int user = userIndex(), next = (user + 1) % 4;
        cells[1][GameLogic.CELL_OWNER] = user;
        cells[56][GameLogic.CELL_OWNER] = user;
        cells[2][GameLogic.CELL_OWNER] = next;
        cells[3][GameLogic.CELL_OWNER] = next;
        cells[4][GameLogic.CELL_OWNER] = next;
        int[] counts = new int[4];
        counts[user] = 2;
        counts[next] = 3;
        // Tab 2 opens the info screen.
        press(RIGHT, 2);
        press(SELECT);
        waitState(16);
        assertArrayEquals(counts, engine().cityCounts);
        int slot = engine().infoPlayer;
        press(RIGHT);
        // RIGHT steps to the next player and wraps modulo 4.
        assertEquals((slot + 1) % 4, engine().infoPlayer);
    }

    @Test
    public void aLongMessageScrollsBeforeItCloses() throws Exception {
        newGame(0);
        playUntilUsersTurn();
        // Offset 55 is near the end of the loop, so the roll passes the start.
        user().offset = 55;
        roll();
        waitMessage("Oh! Great! I passed the starting point!");
        // paint is needed because messageLines is set only while the board is drawn.
        paint();
        int lines = engine().messageLines;
        assertTrue("more than the box holds", lines > 2);
        press(UP);
        assertTrue(engine().textDirty);
        assertTrue(GameCanvas.scrollOffset > 0);
        int keys = 1;
        while (engine().textDirty && keys < 10) {
            press(UP);
            keys++;
        }
        // Each key scrolls two lines and the last one closes the message, so 5 lines take (5 + 1)
        // / 2 = 3 keys.
        assertEquals("two lines a key", (lines + 1) / 2, keys);
    }

    @Test
    public void aChanceEventShowsItsOwnMessage() throws Exception {
        newGame(0);
        playUntilUsersTurn();
        cellsAhead(7);
        // This replaces the shared static random, so every later draw returns 3 and the roll and
        // event repeat.
        GameLogic.random = new Random() {
            public int nextInt() {
                return 3; // two fours, then the Mark six prize
            }
        };
        roll();
        waitMessage(engine().playerNames[user().character] + " wins the Mark six consolation prize");
    }

    // what a saved game keeps
    private String snapshot() {
        GameLogic game = game();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < game.cells.length; i++) {
            // Records the price, level and owner of each cell, then the fields of each player,
            // then current and turn. Two games give equal strings only when all of these match.
            text.append(game.cells[i][GameLogic.CELL_PRICE]).append(',').append(game.cells[i][GameLogic.CELL_LEVEL]).append(',').append(game.cells[i][GameLogic.CELL_OWNER]).append(' ');
        }
        for (int i = 0; i < 4; i++) {
            GameState unit = game.units[i];
            text.append('|').append(unit.character).append(',').append(unit.aiLevel).append(',').append(unit.offset).append(',')
                    .append(unit.money).append(',').append(unit.cardCount).append(',').append(unit.cards[0]).append(',')
                    .append(unit.cards[1]).append(',').append(unit.bonus).append(',').append(unit.direction);
        }
        return text.append('|').append(game.current).append(',').append(game.turn).toString();
    }

    @Test
    public void aSavedGameContinues() throws Exception {
        newGame(1);
        playUntilUsersTurn();
        // Card 6 is held with its slot marked and cell 1 is at level 2, so the save has to keep
        // cards, slot owners and levels. The round played first lets the computers change the
        // state.
        user().cards = new int[] {6, -1, -1};
        user().cardCount = 1;
        game().slots[6][2] = userIndex();
        game().cells[1][GameLogic.CELL_OWNER] = userIndex();
        game().cells[1][GameLogic.CELL_LEVEL] = 2;
        playRound();
        String saved = snapshot();
        press(RIGHT_SOFT);
        waitState(8);
        // DOWN picks the second exit option.
        press(DOWN);
        press(SELECT); // Back to Menu, which saves
        waitState(2);
        press(SELECT);
        // Continue is enabled only while a saved game exists.
        assertTrue("Continue", engine().orderFlags[0]);
        press(SELECT);
        waitState(9);
        playUntilUsersTurn();
        assertEquals(saved, snapshot());
        RecordStore store = RecordStore.openRecordStore("monopoly", false);
        assertEquals("a placeholder, the settings and ranking, and the game, however often saved", 3, store.getNumRecords());
        store.closeRecordStore();
        // The trailing piece is kept, and a divider of two characters is removed whole.
        assertArrayEquals("the last piece, and a divider of two", new String[] {"1", "2", "3"}, GameCanvas.splitString("1, 2, 3", ", "));
    }

    @Test
    public void gameOverLeadsToTheResultAndTheRanking() throws Exception {
        newGame(2);
        playUntilUsersTurn();
        for (int i = 0; i < 4; i++) {
            if (i != userIndex()) {
                // The other three players have no money and no city is owned.
                game().units[i].money = 0;
            }
        }
        for (int i = 0; i < game().cells.length; i++) {
            game().cells[i][GameLogic.CELL_OWNER] = -1;
        }
        cellsAhead(0);
        roll();
        playOn();
        waitState(15);
        assertFalse(engine().showMoney);
        assertEquals(user().character, engine().playerIdsBackup[userIndex()]);
        // The first rank records the game's turn count.
        assertEquals(game().turn, engine().rankRounds[0]);
        assertEquals(2, engine().rankIds[0]);
        // '5' leaves the result for the menu (state 2); two DOWN presses and select open the
        // ranking (state 14).
        press('5');
        waitState(2);
        press(DOWN, 2);
        press(SELECT);
        waitState(14);
        // A fresh engine reading the record store sees the same first rank, so the ranking was
        // stored.
        GameEngine next = new GameEngine();
        next.loadRecord();
        assertEquals(game().turn, next.rankRounds[0]);
    }
}
