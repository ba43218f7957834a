/*
 * Runs GameLogic without a screen. Each test sets fields and a phase, calls update, then reads
 * packet and the units' money, offsets and cards. packet[0] is the event code, and other elements
 * carry amounts, counts or unit indices. Rent, prison and the pardon card, passing start and
 * bankruptcy are covered. random is static and some tests replace it, so randomAgain puts back a
 * new Random after each test.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the turns rest on: rent, prison and the pardon card, passing
 * Start and bankruptcy. GameLogic needs no screen, so these run on their own.
 */
public class GameLogicTest {

    private GameLogic game;

    @Before
    public void fourComputerPlayers() {
        game = new GameLogic();
        // Runs before every test; each unit starts with 10000, as the rent test shows.
        game.newGame(0, 4);
    }

    @After
    public void randomAgain() {
        GameLogic.random = new Random();
    }

    // unit 0 lands on the cell and the cell is resolved
    private void land(int cell) {
        game.current = 0;
        game.units[0].offset = cell;
        // One update in PHASE_LAND resolves the cell for unit 0.
        game.phase = GameLogic.PHASE_LAND;
        game.update();
    }

    private void own(int unit, int cell, int level) {
        game.cells[cell][GameLogic.CELL_OWNER] = unit;
        game.cells[cell][GameLogic.CELL_LEVEL] = level;
    }

    @Test
    public void rentGoesByLevelGroupAndMonopoly() {
        own(1, 1, 0); // Berlin, $200, group 0 of cells 1 to 4
        land(1);
        // Event 6 is rent, and packet[4] is the amount moved from the player who landed to the
        // owner.
        assertEquals(6, game.packet[0]);
        assertEquals(200, game.packet[4]);
        assertEquals(10000 - 200, game.units[0].money);
        assertEquals(10000 + 200, game.units[1].money);

        own(1, 1, 2);
        land(1);
        // Level 2 gives 200 × 32.
        assertEquals("a mansion: 32 times", 6400, game.packet[4]);

        own(1, 1, 0);
        own(1, 2, 0);
        land(1);
        // Two cities of the group give 200 × 1.2 = 240.
        assertEquals("two of the group: 20% more", 240, game.packet[4]);

        own(1, 3, 0);
        own(1, 4, 0);
        land(1);
        // The whole group of four gives 200 + 3 × 60 = 380.
        assertEquals("the whole group: 30% more for each other city", 380, game.packet[4]);

        own(2, 16, 0);
        own(2, 20, 0);
        land(16);
        // Cells 16 and 20 are stations: 2 × 300.
        assertEquals("a station: $300 for each station the owner has", 600, game.packet[4]);
    }

    @Test
    public void theOwnerInPrisonCollectsNoRent() {
        own(1, 1, 0);
        // A bonus of 1 marks a prisoner; event 10 moves no money.
        game.units[1].bonus = 1;
        land(1);
        assertEquals(10, game.packet[0]);
        assertEquals(10000, game.units[0].money);
    }

    @Test
    public void thePoliceSendToPrisonUnlessThePardonCardIsUsed() {
        // Cell 40 sends the player to prison cell 8 with event 8 and a bonus of 1.
        land(40);
        assertEquals(8, game.packet[0]);
        assertEquals("the next prison", 8, game.units[0].offset);
        assertEquals(1, game.units[0].bonus);

        game.units[0].cards = new int[] {4, -1, -1};
        game.units[0].cardCount = 1;
        game.units[0].bonus = 0;
        // A computer holding card 4 uses it without being asked: event 18, with packet[11] naming
        // the card. The piece stays on 40 and the card is gone.
        land(40);
        assertEquals(18, game.packet[0]);
        assertEquals(4, game.packet[11]);
        assertEquals(40, game.units[0].offset);
        assertEquals(0, game.units[0].cardCount);

        // the user is asked first, and may keep the card
        game.units[0].aiLevel = 0;
        game.units[0].cards = new int[] {4, -1, -1};
        game.units[0].cardCount = 1;
        land(40);
        assertTrue(game.awaitingChoice);
        // Mode 102 is the question, and a result of 0 declines it.
        assertEquals(102, game.mode);
        game.result = 0;
        game.update();
        assertEquals(8, game.units[0].offset);
        assertEquals(1, game.units[0].cardCount);

        // in prison at the start of the turn, the user is asked again, and the card sets free
        game.phase = GameLogic.PHASE_START;
        game.update();
        assertTrue(game.awaitingChoice);
        // Mode 103 is asked in prison, and a result of 1 accepts it.
        assertEquals(103, game.mode);
        game.result = 1;
        game.update();
        assertEquals(18, game.packet[0]);
        assertEquals(0, game.units[0].bonus);
        assertEquals(0, game.units[0].cardCount);
    }

    @Test
    public void theDilemmaGivesThePardonCardOnlyWhereThereIsRoomForIt() {
        // the money on the floor, and when it is left there: the pardon card, or else one more roll
        GameLogic.random = new Random() {
            public int nextInt() {
                return 1;
            }
        };
        game.units[0].aiLevel = 0;
        // Cell 1 is made type 6 for this test.
        game.cells[1][GameLogic.CELL_TYPE] = 6;
        game.units[0].cards = new int[] {0, 1, 2};
        game.units[0].cardCount = 3;
        land(1);
        game.result = 0;
        game.update();
        // Event 37 with a full hand of three leaves the hand unchanged.
        assertEquals("three cards in hand", 37, game.packet[0]);
        assertEquals(3, game.units[0].cardCount);
        assertEquals(0, game.units[0].cards[0]);

        game.units[0].cards = new int[] {0, -1, -1};
        game.units[0].cardCount = 1;
        game.units[1].cards = new int[] {4, -1, -1};
        game.units[1].cardCount = 1;
        game.slots[4][2] = 1;
        land(1);
        game.result = 0;
        game.update();
        // When another player holds card 4, event 37 also follows and slots is unchanged.
        assertEquals("the card is another's", 37, game.packet[0]);
        assertEquals(1, game.units[0].cardCount);
        assertEquals(1, game.slots[4][2]);

        game.units[1].cards = new int[] {-1, -1, -1};
        game.units[1].cardCount = 0;
        game.slots[4][2] = -1;
        land(1);
        game.result = 0;
        game.update();
        // Event 38 puts the card in the first free slot, index 1, and slots[4][2] becomes 0.
        assertEquals(38, game.packet[0]);
        assertEquals(4, game.units[0].cards[1]);
        assertEquals(0, game.slots[4][2]);
    }

    @Test
    public void aPrisonerSitsOutThreeRounds() {
        land(40);
        // Each round takes four updates. After the second, packet[3] shows the rounds left (3, 2,
        // 1); after the fourth the turn has passed to unit 1, so the test hands it back.
        for (int left = 3; left >= 1; left--) {
            game.update();
            game.update();
            assertEquals(9, game.packet[0]);
            assertEquals(left, game.packet[3]);
            game.update();
            game.update();
            assertEquals("the next one's turn", 1, game.current);
            game.current = 0;
            game.phase = GameLogic.PHASE_START;
        }
        game.update();
        assertEquals("free to roll", GameLogic.PHASE_START_TURN, game.phase);
    }

    @Test
    public void passingStartPays2000() {
        game.units[0].offset = 55;
        game.steps = 3;
        game.phase = GameLogic.PHASE_MOVE;
        game.update();
        game.update();
        assertEquals(0, game.packet[0]);
        // Event 0 pays 2000, so 10000 becomes 12000.
        assertEquals(2000, game.packet[4]);
        assertEquals(12000, game.units[0].money);
        game.phase = GameLogic.PHASE_MOVE;
        game.update();
        // Three steps from 55 end on 1, so the loop runs 55, 56, 0, 1, and the move then lands.
        assertEquals(1, game.units[0].offset);
        assertEquals(GameLogic.PHASE_LAND, game.phase);
    }

    @Test
    public void theBankruptLeaveTheGameAndTheLastOneWins() {
        own(1, 1, 2);
        game.units[1].money = 0;
        game.current = 1;
        game.turn = 20;
        game.phase = GameLogic.PHASE_NEXT;
        game.update();
        // With 0 money at PHASE_NEXT, event 1 names unit 1 in packet[7]. Its bonus becomes 999,
        // lastRound is 19 with turn 20, and its cities are freed.
        assertEquals(1, game.packet[0]);
        assertEquals(1, game.packet[7]);
        assertEquals(999, game.units[1].bonus);
        assertEquals(19, game.units[1].lastRound);
        assertEquals("the cities are free again", -1, game.cells[1][GameLogic.CELL_OWNER]);
        assertEquals(0, game.cells[1][GameLogic.CELL_LEVEL]);

        game.units[2].money = 0;
        game.units[3].money = 0;
        game.phase = GameLogic.PHASE_NEXT;
        game.update();
        // With only unit 0 left, event 2 ends the game and packet[7] names the winner.
        assertEquals("the game is over", 2, game.packet[0]);
        assertEquals("unit 0 wins", 0, game.packet[7]);
    }
}
