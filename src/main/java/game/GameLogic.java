package game;

import java.io.InputStream;
import java.util.Random;

public final class GameLogic
{
  // columns of a cell row
  public static final int CELL_TYPE = 0;
  public static final int CELL_PRICE = 1;
  /**
   * Cells of type 0 share a group number that drives rent bonuses; type 4 cells all carry group
   * -1, so resolveCell counts them together as one group.
   */
  public static final int CELL_GROUP = 2;
  /**
   * Level runs from 0 to CELL_MAX_LEVEL and indexes groupScales for rent and upgradeScales for the
   * price of the next upgrade.
   */
  public static final int CELL_LEVEL = 3;
  public static final int CELL_MAX_LEVEL = 4;
  /**
   * Index of the owning unit, or -1 when unowned; tickUnit resets this to -1 for every cell of a
   * unit that runs out of money.
   */
  public static final int CELL_OWNER = 5;

  // cell types
  public static final int CELL_START = 1;
  /**
   * Type of the cell a unit is sent to by a type 2 cell, by event 17 and by a third double six;
   * every one of these searches scans forward from the unit's own cell, wrapping around the board.
   */
  public static final int CELL_JAIL_START = 3;

  /**
   * These values drive the switch in update; PHASE_GAME_OVER has no case there, so once tickUnit
   * sets it, further update calls only clear packet.
   */
  public static final int PHASE_START = 0;
  public static final int PHASE_ROLL = 2;
  public static final int PHASE_MOVE = 3;
  public static final int PHASE_LAND = 4;
  public static final int PHASE_EVENT = 5;
  public static final int PHASE_GAME_OVER = 6;
  public static final int PHASE_NEXT = 7;
  public static final int PHASE_START_TURN = 8;
  /**
   * Holding phase that update enters whenever a handler leaves packet[0] set; applySpecial leaves
   * it on the next call.
   */
  public static final int PHASE_WAIT_FORRESULT = 9;
  /**
   * Item and target selection phase served by handleChoice; choices lists the values a chooser may
   * put into result.
   */
  public static final int PHASE_SELECT_ITEM = 11;
  /**
   * Hand size; addItem writes at cardCount modulo this value, so callers check for room before
   * adding.
   */
  public static final int MAX_INVENTORY_ITEMS = 3;

  /**
   * Percent of a cell's base price charged to raise it from the level used as index; a 400 cell
   * costs 200, 400 and then 800 for its three upgrades.
   */
  public static final int[] upgradeScales = { 50, 100, 200 };
  /**
   * Percent of a cell's base price taken as base rent at levels 0 to 3; a 200 cell earns 200 at
   * level 0 and 12800 at level 3.
   */
  public static final int[] groupScales = { 100, 800, 3200, 6400 };

  /**
   * Static, so every instance shares it; seeding from the clock gives a different sequence on each
   * run.
   */
  public static Random random = new Random(System.currentTimeMillis());

  /**
   * Returns a value in [start, end). For randomInRange(1, 7), the absolute value of a random int
   * modulo 6 is added to 1, giving 1 to 6. When end is not above start, the result is start
   * itself, so an empty range such as (0, 0) yields 0.
   */
  public static int randomInRange(int start, int end)
  {
    int retValue = start;
    if (end > start)
    {

      retValue += (Math.abs(random.nextInt()) % (end - start));
    }
    return retValue;
  }

  /**
   * Board rows indexed by position, using the CELL_ columns plus two more values per row;
   * initCells rebuilds them on every newGame.
   */
  int cells[][] = null;

  /**
   * Shop rows of item id, price and owning unit (-1 if free); item ids equal their row index, so
   * slots[itemID] reaches an item's row directly.
   */
  int slots[][] = null;

  /**
   * The array index is the unit's id, as stored in cell owners, slot owners and packet entries.
   */
  GameState units[] = null;

  /**
   * Index of the unit whose turn is running; every handler acts on units[current].
   */
  int current = 0;

  /**
   * Last unit beginTurn saw; turn only grows when current differs from it, so re-entering
   * beginTurn while a prompt is open does not count twice.
   */
  int lastUnit = -1;

  /**
   * Counts changes of the active unit, starting at 1; a bankrupt unit's lastRound is taken from
   * it.
   */
  int turn = 1;

  /**
   * Two die faces plus a third entry that is kept at 0 but still enters the step sum.
   */
  int dice[] = new int[3];
  /**
   * Cells left to move; moveUnit takes one per call.
   */
  int steps = 0;
  int phase = PHASE_START;
  /**
   * Kind of the roaming target, 38 to 46; tickUnit maps it to a timed bonus state when a unit ends
   * a move on pendingTarget.
   */
  int pendingKind = -1;
  /**
   * Cell holding the target, or -1 while a unit's target effect runs; pickTarget places a new
   * target when that effect ends.
   */
  int pendingTarget = -1;
  /**
   * Unit that took the current target, or -1; events 15 and 17 change outcomes while it is set,
   * and bankruptcy of this unit re-places the target.
   */
  int lockedUnit = -1;

  /**
   * Report of the last step, reset to -1 by clearPacket. Index 0 holds the event code; the methods
   * below put dice in 1 and 2, turns left in 3, an amount in 4, a cell in 5, units in 6 and 7, a
   * level in 8, a target kind in 9 and an item id in 11.
   */
  public int packet[] = new int[12];

  /**
   * Choice event drawn for a type 6 cell; kept while a human prompt is open so the same event is
   * asked again, and reset by beginTurn.
   */
  int pendingEvent = -1;
  /**
   * Cell changed by events 10 and 11, or -1 when the unit had no cell that qualified.
   */
  int pickedCell = -1;
  /**
   * Set by the jail and link countdowns so that the tickUnit pass after their report only hands
   * play on instead of ticking the count again.
   */
  boolean skipNext = false;
  /**
   * Follow-up queued for applySpecial: 11 and 12 come from double sixes, 53 from the dice card.
   */
  int pendingSpecial = -1;

  /**
   * Values currently allowed as result in PHASE_SELECT_ITEM, built from the rows of options marked
   * usable.
   */
  public int choices[] = new int[0];
  /**
   * Rows of {value, flag}; a non-negative flag marks a value that may be offered as a choice.
   */
  public int options[][] = new int[0][0];
  /**
   * Meaning of the pending choice: 0 shop, 1 item menu, 3 dice total, 4 to 7 a target unit for an
   * item, and 100 to 104 the human yes/no prompts raised by resolveCell, beginTurn and runEvent.
   */
  public int mode = -1;
  /**
   * Answer to the pending choice, or -1 while there is none; for yes/no prompts, 1 means yes.
   */
  public int result = -1;
  /**
   * Phase to resume after the report wait, or -1.
   */
  private int savedPhase = -1;
  /**
   * True while a human prompt is open; the prompting handler returns early on each call until
   * result is non-negative.
   */
  public boolean awaitingChoice = false;

  /**
   * Holds the text built by serialize and is reused between calls.
   */
  public StringBuffer serialBuffer = new StringBuffer("");
  /**
   * Keeps update from running again while a step is still in progress.
   */
  boolean busy = false;
  /**
   * Counts failed passes through item selection; an AI unit gives up after more than five.
   */
  private int retries = 0;

  /**
   * Resets turn state and rebuilds the board, units and shop. The order of steps matters:
   * pickTarget reads cells and each unit's offset, so it must follow initCells and unit creation.
   * Every unit starts with 10000 money and its own index as character.
   */
  final void newGame(int myID, int numUnits)
  {

    lastUnit = -1;
    current = 0;
    turn = 1;
    phase = PHASE_START;
    pickedCell = -1;
    pendingEvent = -1;
    pendingSpecial = -1;
    savedPhase = -1;
    awaitingChoice = false;
    skipNext = false;

    choices = new int[0];
    options = new int[0][0];
    mode = -1;
    result = -1;

    initCells();

    units = new GameState[numUnits];
    for (int i = 0; i < units.length; i++)
    {
      units[i] = new GameState();
      units[i].character = i;
      units[i].money = 10000;
    }

    pickTarget();

    initSlots();

    clearPacket();
  }

  /**
   * Draws a target kind in 38 to 46 and a random cell of type 0 that no unit stands on, redrawing
   * the cell until both conditions hold; the loop needs at least one such free cell. It also
   * clears lockedUnit, ending any claim on the previous target.
   */
  private void pickTarget()
  {

    pendingKind = randomInRange(38, 47);
    pendingTarget = -1;
    while (pendingTarget < 0)
    {
      pendingTarget = randomInRange(0, cells.length);
      if (cells[pendingTarget][CELL_TYPE] != 0)
      {
        pendingTarget = -1;
      }
      if (pendingTarget >= 0)
      {
        for (int i = 0; i < units.length && pendingTarget >= 0; i++)
        {
          if (pendingTarget == units[i].offset)
          {
            pendingTarget = -1;
          }
        }
      }
    }

    lockedUnit = -1;
  }

  /**
   * A -1 in index 0 means there is no report, which keeps update from entering the wait phase.
   */
  private void clearPacket()
  {
    for (int i = 0; i < packet.length; i++)
    {
      packet[i] = -1;
    }
  }

  /**
   * Types in column 0 are handled as follows by resolveCell and moveUnit: 0 and 4 can be bought,
   * with type 4 rent growing with how many type 4 cells one owner holds; 1 is the start cell that
   * pays 2000; 2 sends a unit to jail; 3 is the jail; 5 is the shop; 6 is a choice event; 7 is a
   * random event; 8 does nothing.
   */
  private void initCells()
  {
    // type, price, group, level, max level, owner, x, y
    cells = new int[][] {
        { 1, 0, -1, 0, 0, -1, 36, 32 },
        { 0, 200, 0, 0, 3, -1, 35, 30 },
        { 0, 300, 0, 0, 3, -1, 35, 29 },
        { 0, 500, 0, 0, 3, -1, 35, 28 },
        { 0, 400, 0, 0, 3, -1, 35, 27 },
        { 6, 0, -1, 0, 0, -1, 36, 26 },
        { 0, 200, 1, 0, 3, -1, 37, 25 },
        { 0, 300, 1, 0, 3, -1, 38, 25 },
        { 3, 0, -1, 0, 0, -1, 40, 25 },
        { 0, 100, 2, 0, 3, -1, 40, 23 },
        { 0, 100, 2, 0, 3, -1, 40, 22 },
        { 0, 200, 2, 0, 3, -1, 40, 21 },
        { 0, 300, 2, 0, 3, -1, 40, 20 },
        { 8, 0, -1, 0, 0, -1, 40, 19 },
        { 0, 500, 3, 0, 3, -1, 38, 18 },
        { 0, 400, 3, 0, 3, -1, 37, 18 },
        { 4, 300, -1, 0, 0, -1, 29, 16 },
        { 0, 400, 4, 0, 3, -1, 28, 16 },
        { 0, 200, 4, 0, 3, -1, 27, 16 },
        { 0, 400, 4, 0, 3, -1, 26, 16 },
        { 4, 300, -1, 0, 0, -1, 25, 16 },
        { 0, 200, 4, 0, 3, -1, 24, 16 },
        { 0, 200, 4, 0, 3, -1, 23, 16 },
        { 0, 100, 4, 0, 3, -1, 22, 16 },
        { 7, 0, -1, 0, 0, -1, 21, 17 },
        { 0, 100, 5, 0, 3, -1, 20, 18 },
        { 0, 100, 5, 0, 3, -1, 20, 19 },
        { 5, 0, -1, 0, 0, -1, 20, 20 },
        { 0, 100, 5, 0, 3, -1, 20, 21 },
        { 0, 300, 5, 0, 3, -1, 20, 22 },
        { 4, 300, -1, 0, 0, -1, 20, 23 },
        { 0, 200, 5, 0, 3, -1, 20, 24 },
        { 0, 200, 5, 0, 3, -1, 20, 25 },
        { 0, 100, 5, 0, 3, -1, 20, 26 },
        { 6, 0, -1, 0, 0, -1, 20, 28 },
        { 0, 200, 6, 0, 3, -1, 18, 28 },
        { 0, 300, 6, 0, 3, -1, 17, 28 },
        { 4, 300, -1, 0, 0, -1, 16, 28 },
        { 0, 200, 6, 0, 3, -1, 15, 28 },
        { 0, 200, 6, 0, 3, -1, 14, 28 },
        { 2, 0, -1, 0, 0, -1, 13, 29 },
        { 0, 100, 7, 0, 3, -1, 12, 30 },
        { 5, 0, -1, 0, 0, -1, 12, 31 },
        { 0, 100, 7, 0, 3, -1, 12, 32 },
        { 0, 200, 7, 0, 3, -1, 12, 33 },
        { 6, 0, -1, 0, 0, -1, 13, 35 },
        { 0, 200, 8, 0, 3, -1, 14, 35 },
        { 0, 100, 8, 0, 3, -1, 15, 35 },
        { 4, 300, -1, 0, 0, -1, 16, 35 },
        { 0, 200, 2, 0, 3, -1, 17, 35 },
        { 7, 0, -1, 0, 0, -1, 19, 36 },
        { 0, 200, 9, 0, 3, -1, 19, 37 },
        { 8, 0, -1, 0, 0, -1, 20, 39 },
        { 0, 100, 10, 0, 3, -1, 21, 39 },
        { 0, 200, 10, 0, 3, -1, 22, 39 },
        { 0, 400, 11, 0, 3, -1, 30, 38 },
        { 0, 200, 11, 0, 3, -1, 31, 38 },
    };
  }

  /**
   * Twelve shop items, one copy each: addItem sets a row's owner and removeItem frees it, and the
   * shop only offers rows with owner -1.
   */
  private void initSlots()
  {
    // item id, price, owner
    slots = new int[][] {
        { 0, 500, -1 },
        { 1, 1000, -1 },
        { 2, 5000, -1 },
        { 3, 3000, -1 },
        { 4, 500, -1 },
        { 5, 1500, -1 },
        { 6, 1000, -1 },
        { 7, 1000, -1 },
        { 8, 500, -1 },
        { 9, 1000, -1 },
        { 10, 1500, -1 },
        { 11, 500, -1 }
    };
  }

  /**
   * Runs one step of the current phase's handler. The packet is kept in the wait, item-selection
   * and phase 10 states so a report or prompt data survives into them; in every other phase it
   * starts empty. When the handler leaves a report, the phase it set is saved and the machine
   * waits in PHASE_WAIT_FORRESULT.
   */
  public final void update()
  {
    if (!busy)
    {
      busy = true;
      if (phase != PHASE_WAIT_FORRESULT && phase != PHASE_SELECT_ITEM
          && phase != 10)
      {
        clearPacket();
      }

      switch (phase)
      {
        case PHASE_START:
        {
          beginTurn();
          break;
        }
        case PHASE_ROLL:
        {
          rollDice();
          break;
        }
        case PHASE_MOVE:
        {
          moveUnit();
          break;
        }
        case PHASE_LAND:
        {
          resolveCell();
          break;
        }
        case PHASE_EVENT:
        {
          handleWaiting();
          break;
        }
        case PHASE_NEXT:
        {
          tickUnit();
          break;
        }
        case PHASE_START_TURN:
        {
          handleCheck();
          break;
        }
        case PHASE_WAIT_FORRESULT:
        {
          applySpecial();
          break;
        }
        case PHASE_SELECT_ITEM:
        {
          handleChoice();
          break;
        }
      }

      // A report parks the machine. For example, rollDice sets PHASE_MOVE and packet[0] = 3, so
      // savedPhase becomes PHASE_MOVE and movement starts only on the call after next.
      if (packet[0] >= 0)
      {
        savedPhase = phase;
        phase = PHASE_WAIT_FORRESULT;
      }

      busy = false;
    }
  }

  /**
   * Resumes the saved phase, or PHASE_NEXT if none was saved, then runs any queued follow-up. A
   * follow-up writes a new report, which makes update wait once more.
   */
  private void applySpecial()
  {

    if (savedPhase >= 0)
    {
      phase = savedPhase;
      savedPhase = -1;
    }
    else
    {
      phase = PHASE_NEXT;
    }

    if (pendingSpecial != -1)
    {
      switch (pendingSpecial)
      {
        // Third double six: moves the unit to the first jail cell at or after its position,
        // counting its own cell, and skips the move.
        case 12:
          int found = -1;
          int from = units[current].offset;
          for (int i = 0; i < cells.length && found == -1; i++)
          {
            if (cells[(from + i) % cells.length][CELL_TYPE] == CELL_JAIL_START)
            {
              found = (from + i) % cells.length;
            }
          }
          units[current].offset = found;
          packet[0] = 12;
          packet[5] = units[current].offset;
          packet[7] = current;

          phase = PHASE_NEXT;
          break;
        // Second double six: reports it and resumes moving with the steps of the roll already
        // made.
        case 11:
          packet[0] = 11;
          packet[7] = current;
          packet[4] = 2;

          phase = PHASE_MOVE;
          break;
        // Dice card: pays 100 per pip of the new dice (3 and 5 give 800), then lets the unit roll
        // normally.
        case 53:
          packet[0] = 53;
          packet[7] = current;
          packet[4] = 100 * (dice[0] + dice[1]);
          units[current].money += packet[4];
          phase = PHASE_ROLL;
          break;
      }
      pendingSpecial = -1;
    }
    else
    {
      // Needed because phases such as PHASE_SELECT_ITEM skip the clear in update; a stale
      // packet[0] there would send the machine straight back into the wait.
      clearPacket();
    }
  }

  /**
   * Runs after a type 6 cell. For a human whose event prompt is still open, it re-runs the same
   * pendingEvent on each call until result arrives, then stays one more call in PHASE_EVENT so the
   * outcome's report is shown before PHASE_NEXT.
   */
  private void handleWaiting()
  {
    if (awaitingChoice && units[current].aiLevel == 0)
    {
      runEvent(pendingEvent);
      phase = PHASE_EVENT;
      return;
    }
    phase = PHASE_NEXT;
  }

  /**
   * Opens a turn. A jailed unit (bonus 1 to 3) holding pardon card 4 may spend it to be released;
   * humans are asked through mode 103, and AI units spend it whenever they hold it. Otherwise
   * jailed units, and linked units (34 to 36), go to PHASE_NEXT and skip the turn. Any other unit
   * moves on to PHASE_START_TURN.
   */
  private void beginTurn()
  {

    if (current != lastUnit)
    {
      lastUnit = current;
      turn++;
    }

    // An open prompt's answer must survive this re-entry, so result is only reset when nothing is
    // pending.
    if (!awaitingChoice)
    {
      result = -1;
    }
    retries = 0;
    pendingEvent = -1;

    boolean skip = false;
    switch (units[current].bonus)
    {
      case 1:
      case 2:
      case 3:
        for (int i = 0; i < units[current].cardCount; i++)
        {
          if (units[current].cards[i] == 4)
          {
            skip = true;
          }
        }
        if (skip)
        {
          if (awaitingChoice)
          {
            // No answer yet: the phase stays PHASE_START, so the next update comes back here with
            // turn unchanged.
            if (result < 0)
            {
              return;
            }
            skip = result == 1;
            awaitingChoice = false;
          }
          else if (units[current].aiLevel == 0)
          {
            result = -1;
            mode = 103;
            packet[6] = current;
            packet[11] = 4;
            awaitingChoice = true;
            return;
          }
        }
        // Using the pardon clears the jail state and leaves the phase at PHASE_START, so the unit
        // plays this turn normally.
        if (skip)
        {
          packet[0] = 18;
          packet[6] = current;
          packet[11] = 4;
          removeItem(4, current);
          units[current].bonus = 0;
        }
        else
        {
          phase = PHASE_NEXT;
        }
        break;
      case 34:
      case 35:
      case 36:
        phase = PHASE_NEXT;
        break;
    }

    if (phase == PHASE_START)
    {
      phase = PHASE_START_TURN;
    }

  }

  /**
   * Entry point for a human's start-of-turn action. Choice 1 opens the item menu, with targetID
   * read as the chosen item kind. Any other value becomes the next phase directly, for example
   * PHASE_ROLL to roll. targetID is stored as result in both cases.
   */
  public final void setAction(int choice, int targetID)
  {
    if (choice == 1)
    {
      buildChoices();
      phase = PHASE_SELECT_ITEM;
      mode = 1;
    }
    else
    {
      phase = choice;
    }
    this.result = targetID;
  }

  /**
   * Only AI units act here: with cards they open the item menu, and without cards they roll. A
   * human unit stays in PHASE_START_TURN until setAction changes the phase.
   */
  private void handleCheck()
  {
    if (units[current].aiLevel > 0)
    {
      // AI
      if (units[current].cardCount > 0)
      {
        buildChoices();
        phase = PHASE_SELECT_ITEM;
        mode = 1;
      }
      else
      {
        phase = PHASE_ROLL;
      }
    }
  }

  /**
   * Fills options with one row per held card, flagged 1 when the card can be used on the current
   * cell or against another unit, and copies the usable kinds, in hand order, into choices. It
   * reads cards below cardCount, relying on removeItem keeping held cards packed at the front.
   * Example: holding 3, 4 and 6 on a max-level cell the unit does not own gives choices {3}.
   */
  private void buildChoices()
  {
    int count = 0, k = 0;
    options = new int[units[current].cardCount][2];
    for (int i = 0; i < options.length; i++)
    {
      int kind = units[current].cards[i];
      options[i][0] = kind;
      options[i][1] = -1;
      switch (kind)
      {
        // The steal card needs another unit that holds at least one card.
        case 1:
        {
          int other = 0;
          for (int j = 0; j < units.length; j++)
          {
            if (j != current && units[j].cardCount > 0)
            {
              other++;
            }
          }
          if (other > 0)
          {
            options[i][1] = 1;
          }
          break;
        }
        case 3:
          if (cells[units[current].offset][CELL_TYPE] == 0
              || cells[units[current].offset][CELL_TYPE] == 4)
          {
            if (cells[units[current].offset][CELL_OWNER] != current)
            {
              options[i][1] = 1;
            }
          }
          break;
        // This menu never offers the pardon card; beginTurn and the jail cell spend it.
        case 4:
          break;
        case 5:
          if (cells[units[current].offset][CELL_TYPE] == 0)
          {
            if (cells[units[current].offset][CELL_LEVEL] > 0)
            {
              options[i][1] = 1;
            }
          }
          break;
        case 6:
          if (cells[units[current].offset][CELL_TYPE] == 0)
          {
            if (cells[units[current].offset][CELL_LEVEL] < cells[units[current].offset][CELL_MAX_LEVEL])
            {
              options[i][1] = 1;
            }
          }
          break;
        default:
          options[i][1] = 1;
          break;
      }
      if (options[i][1] == 1)
      {
        count++;
      }
    }
    choices = new int[count];
    for (int i = 0; i < options.length; i++)
    {
      if (options[i][1] == 1)
      {
        choices[k] = options[i][0];
        k++;
      }
    }
  }

  /**
   * Ends a turn by taking the first matching case: consume a pending skipNext, retire a unit with
   * no money, give the target's effect to a unit standing on it, or advance a timed bonus state by
   * one step. Unless a case clears again, an earned extra turn keeps current; otherwise play
   * passes to the next unit with money, and the game ends when at most one unit has money left.
   */
  private void tickUnit()
  {
    int count = 0, at = -1;
    int first = current;
    boolean again = true;

    // Second pass after a jail or link report: the count was already advanced, so this pass only
    // moves on.
    if (skipNext)
    {
      again = true;
      skipNext = false;
    }
    else if (units[current].money <= 0 && units[current].bonus != 999)
    {
      // out of money: release the unit's cells and drop it from the game
      for (int i = 0; i < cells.length; i++)
      {
        if (cells[i][CELL_OWNER] == current)
        {
          cells[i][CELL_OWNER] = -1;
          cells[i][CELL_LEVEL] = 0;
        }
      }

      // If this unit held the target, a new target is placed.
      if (lockedUnit == current)
      {
        pickTarget();
      }
      // 999 marks a unit that has left the game. Later passes skip this branch and the target
      // branch, and the timed-state switch has no case for 999, so the next pass hands play on.
      units[current].bonus = 999;
      packet[0] = 1;
      packet[7] = current;
      units[current].lastRound = (turn - 1);
      again = false;
    }
    else if (units[current].offset == pendingTarget && units[current].bonus != 999)
    {
      pendingTarget = -1;
      lockedUnit = current;
      // The target's kind picks the first step of a timed state: 38 gives 4 (halved prices and
      // rent), 39 gives 7 (takes cells over), 40 gives 10 (its rent is doubled), 41 gives 13
      // (upgrades the cell it stands on), 42 gives 16 (clears cells it lands on), 43 gives 19
      // (cannot buy or upgrade), 44 gives 22, 45 gives 28 (doubled costs) and 46 gives 31.
      switch (pendingKind)
      {
        case 38:
          units[current].bonus = 4;
          break;
        case 39:
          units[current].bonus = 7;
          break;
        case 40:
          units[current].bonus = 10;
          break;
        case 41:
          units[current].bonus = 13;
          break;
        case 42:
          units[current].bonus = 16;
          break;
        case 43:
          units[current].bonus = 19;
          break;
        case 44:
          units[current].bonus = 22;
          break;
        case 45:
          units[current].bonus = 28;
          break;
        case 46:
          units[current].bonus = 31;
          break;
      }
      packet[0] = 13;
      packet[5] = units[current].offset;
      packet[9] = pendingKind;
      packet[7] = current;
      // again stays false, so after the report the next pass finds the new state and ticks it once
      // before play moves on.
      again = false;
    }
    else if (units[current].bonus != 0)
    {
      // advance the unit's timed state by one turn
      again = true;
      switch (units[current].bonus)
      {
        // Jail countdown: packet[3] reports 3, 2 and 1 in turn, and skipNext makes the pass after
        // each report only hand play on.
        case 1:
          units[current].bonus = 2;
          packet[0] = 9;
          packet[7] = current;
          packet[3] = 3;
          again = false;
          skipNext = true;
          phase = PHASE_NEXT;
          break;
        case 2:
          units[current].bonus = 3;
          packet[0] = 9;
          packet[7] = current;
          packet[3] = 2;
          again = false;
          skipNext = true;
          phase = PHASE_NEXT;
          break;
        case 3:
          units[current].bonus = 0;
          packet[0] = 9;
          packet[7] = current;
          packet[3] = 1;
          again = false;
          skipNext = true;
          phase = PHASE_NEXT;
          break;
        // These steps advance silently; the last step of each chain clears bonus and calls
        // pickTarget to place a new target.
        case 4:
          units[current].bonus = 5;
          break;
        case 5:
          units[current].bonus = 6;
          break;
        case 6:
          units[current].bonus = 0;
          packet[0] = 14;
          packet[9] = pendingKind;
          packet[7] = current;
          pickTarget();
          break;
        case 7:
          units[current].bonus = 8;
          break;
        case 8:
          units[current].bonus = 9;
          break;
        case 9:
          units[current].bonus = 0;
          pickTarget();
          break;
        case 10:
          units[current].bonus = 11;
          break;
        case 11:
          units[current].bonus = 12;
          break;
        case 12:
          units[current].bonus = 0;
          pickTarget();
          break;
        case 13:
          // Each tick raises the level of the cell the unit stands on, whoever owns it, up to its
          // maximum.
          if (cells[units[current].offset][CELL_OWNER] >= 0
              && cells[units[current].offset][CELL_LEVEL] < cells[units[current].offset][CELL_MAX_LEVEL])
          {
            cells[units[current].offset][CELL_LEVEL]++;
          }
          units[current].bonus = 14;
          break;
        case 14:
          if (cells[units[current].offset][CELL_OWNER] >= 0
              && cells[units[current].offset][CELL_LEVEL] < cells[units[current].offset][CELL_MAX_LEVEL])
          {
            cells[units[current].offset][CELL_LEVEL]++;
          }
          units[current].bonus = 15;
          break;
        case 15:
          if (cells[units[current].offset][CELL_OWNER] >= 0
              && cells[units[current].offset][CELL_LEVEL] < cells[units[current].offset][CELL_MAX_LEVEL])
          {
            cells[units[current].offset][CELL_LEVEL]++;
          }
          units[current].bonus = 0;
          pickTarget();
          break;
        case 16:
          units[current].bonus = 17;
          break;
        case 17:
          units[current].bonus = 18;
          break;
        case 18:
          units[current].bonus = 0;
          pickTarget();
          break;
        case 19:
          units[current].bonus = 20;
          break;
        case 20:
          units[current].bonus = 21;
          break;
        case 21:
          units[current].bonus = 0;
          pickTarget();
          break;
        // Steps 22, 24 and 26 keep again false, so each turn end runs two steps and the state
        // still ends after three turn ends.
        case 22:
          units[current].bonus = 23;
          again = false;
          break;
        case 23:
          units[current].bonus = 24;
          break;
        case 24:
          units[current].bonus = 25;
          again = false;
          break;
        case 25:
          units[current].bonus = 26;
          break;
        case 26:
          units[current].bonus = 27;
          again = false;
          break;
        case 27:
          units[current].bonus = 0;
          pickTarget();
          break;
        case 28:
          units[current].bonus = 29;
          break;
        case 29:
          units[current].bonus = 30;
          break;
        case 30:
          units[current].bonus = 0;
          pickTarget();
          break;
        case 31:
          units[current].bonus = 32;
          break;
        case 32:
          units[current].bonus = 33;
          break;
        case 33:
          units[current].bonus = 0;
          pickTarget();
          break;
        // Link countdown, reported as event 54 with the same skipNext pattern as jail.
        case 34:
          units[current].bonus = 35;
          packet[0] = 54;
          packet[7] = current;
          packet[3] = 3;
          again = false;
          skipNext = true;
          phase = PHASE_NEXT;
          break;
        case 35:
          units[current].bonus = 36;
          packet[0] = 54;
          packet[7] = current;
          packet[3] = 2;
          again = false;
          skipNext = true;
          phase = PHASE_NEXT;
          break;
        case 36:
          units[current].bonus = 0;
          packet[0] = 54;
          packet[7] = current;
          packet[3] = 1;
          again = false;
          skipNext = true;
          phase = PHASE_NEXT;
          break;
        // Set by the item in handleChoice mode 7 and cleared at the unit's next turn end.
        case 37:
          units[current].bonus = 0;
          break;
      }
    }

    // Extra turn: 38 also clears the bonus state and falls through to 40, while 39 and 40 come
    // from double sixes. The phase returns to PHASE_START with current unchanged.
    if (again)
    {
      switch (units[current].rollAgain)
      {
        case 38:
          units[current].bonus = 0;
          units[current].rollAgain = 0;
        case 40:
          again = false;
          phase = PHASE_START;
          break;
        case 39:
          again = false;
          phase = PHASE_START;
          break;
      }
    }

    // at keeps an index only while exactly one unit has money, so a count of 1 names the winner
    // and a count of 0 leaves -1.
    if (again)
    {
      for (int i = 0; i < units.length; i++)
      {
        if (units[i].money > 0)
        {
          count++;
          if (count == 1)
          {
            at = i;
          }
          else
          {
            at = -1;
          }
        }
      }

      if (count <= 1)
      {
        current = at;
        phase = PHASE_GAME_OVER;
        packet[0] = 2;
        packet[7] = current;
        return;
      }

      // Round-robin to the next unit with money; first stops the loop after one full circle.
      do
      {
        current = (current + 1) % units.length;
      }
      while (first != current && units[current].money <= 0);

      phase = PHASE_START;
      // A snapshot is written into serialBuffer each time play reaches a human unit.
      if (units[current].aiLevel == 0)
      {
        serialize();
      }
    }
  }

  /**
   * Rolls two dice into steps and tracks double sixes in rollAgain. The first double six sets 39
   * for an extra turn, a second one during that turn sets 40 and queues event 11, and a third
   * jails the unit with no movement. A non-double during an extra turn clears rollAgain. The dice
   * report 3 is what update sees first; pendingSpecial delivers the double-six events afterwards.
   */
  private void rollDice()
  {
    dice[0] = randomInRange(1, 7);
    dice[1] = randomInRange(1, 7);
    dice[2] = 0;

    steps = dice[0] + dice[1] + dice[2];

    switch (units[current].rollAgain)
    {
      case 39:
        if (dice[0] == 6 && dice[1] == 6)
        {
          units[current].rollAgain = 40;
          packet[0] = 11;
          packet[7] = current;
          packet[4] = 2;

          pendingSpecial = 11;
        }
        else
        {
          units[current].rollAgain = 0;
        }
        break;
      case 40:
        if (dice[0] == 6 && dice[1] == 6)
        {
          units[current].rollAgain = 0;
          units[current].bonus = 1;

          packet[0] = 12;
          packet[5] = units[current].offset;
          packet[7] = current;
          pendingSpecial = 12;
          // With zero steps and special 12 queued, applySpecial moves the unit to jail and sets
          // PHASE_NEXT in place of the move.
          steps = 0;
        }
        else
        {
          units[current].rollAgain = 0;
        }
        break;
      default:
        if (dice[0] == 6 && dice[1] == 6)
        {
          units[current].rollAgain = 39;

          packet[0] = 11;
          packet[7] = current;
          packet[4] = 1;
        }
        break;
    }

    packet[0] = 3;
    packet[1] = dice[0];
    packet[2] = dice[1];

    phase = PHASE_MOVE;
  }

  /**
   * Moves one cell per call in the unit's direction; adding cells.length keeps the index
   * non-negative when direction is -1, taking cell 0 to the last cell. Stepping onto the start
   * cell pays 2000 and leaves a report, so each crossing pauses movement for a wait. When steps
   * runs out, the unit lands.
   */
  private void moveUnit()
  {
    units[current].offset = (units[current].offset + cells.length + units[current].direction)
        % cells.length;
    steps--;
    if (cells[units[current].offset][CELL_TYPE] == CELL_START)
    {
      units[current].money += 2000;
      packet[0] = 0;
      packet[4] = 2000;
      packet[5] = units[current].offset;
    }
    if (steps <= 0)
    {
      steps = 0;
      phase = PHASE_LAND;
    }
  }

  /**
   * Puts the card at cardCount modulo the hand size and records the owner in the shop row. The
   * method checks neither room nor whether the item is free; callers check first, for example the
   * shop only lists free items to units holding fewer than three cards.
   */
  private boolean addItem(int itemID, int unitID)
  {

    units[unitID].cards[units[unitID].cardCount % MAX_INVENTORY_ITEMS] = itemID;
    units[unitID].cardCount++;

    slots[itemID][2] = unitID;

    return true;
  }

  // the pardon card (4) is held by no one and the unit's hand has room for it
  private boolean canTakePardonCard(int unitID)
  {
    return units[unitID].cardCount < MAX_INVENTORY_ITEMS && slots[4][2] == -1;
  }

  /**
   * Clears the first card equal to itemID, then shifts later cards down one place so held cards
   * stay at the front: [4, 5, 9] minus 4 becomes [-1, 5, 9] and then [5, 9, -1]. The shop row is
   * freed only when the card was found, and the return value says whether it was.
   */
  private boolean removeItem(int itemID, int unitID)
  {
    boolean success = false;
    for (int i = 0; !success && i < units[unitID].cards.length; i++)
    {
      if (units[unitID].cards[i] == itemID)
      {
        units[unitID].cards[i] = -1;
        units[unitID].cardCount--;
        success = true;
      }
    }

    if (success)
    {
      for (int i = 1; i < units[unitID].cards.length; i++)
      {
        if (units[unitID].cards[i - 1] < 0)
        {
          units[unitID].cards[i - 1] = units[unitID].cards[i];
          units[unitID].cards[i] = -1;
        }
      }

      slots[itemID][2] = -1;
    }

    return success;
  }

  /**
   * Applies a selection according to mode; AI units choose through pickIndex, and humans set
   * result from outside the class. A step that finishes changes the phase. A step that needs
   * another choice, such as a dice total or a target unit, keeps PHASE_SELECT_ITEM with new
   * options, and the block at the end rebuilds choices from them and clears result for the next
   * call.
   */
  private void handleChoice()
  {
    if (units[current].aiLevel > 0)
    {
      // AI
      result = units[current].pickIndex(this, mode, choices);
    }

    switch (mode)
    {
      case 0: // buy from the shop
        if (choices != null && choices.length >= 1 && result >= 0)
        {
          // result is the item id, which also indexes slots for the price.
          addItem(result, current);
          units[current].money -= slots[result][1];
          packet[0] = 17;
          packet[7] = current;
          packet[11] = result;
        }
        phase = PHASE_NEXT;
        break;
      case 1: // prepare to use an item
        if (choices != null && choices.length >= 1 && result >= 0)
        {
          if (result == 0)
          {
            // Dice card: offers the totals 2 to 12 for the next choice.
            mode = 3;

            options = new int[11][2];
            for (int i = 0; i < 11; i++)
            {
              options[i][0] = 2 + i;
              options[i][1] = 1;
            }
          }
          else if (result == 1)
          {

            // Steal card: the targets are other units still in the game that hold cards.
            mode = 4;

            options = new int[units.length][2];
            for (int i = 0; i < units.length; i++)
            {
              options[i][0] = i;
              options[i][1] = (units[i].bonus != 999 && units[i].cardCount > 0 && i != current) ? 1
                  : -1;

            }
          }
          else if (result == 2)
          {
            // Money is pooled and split evenly among units still in the game, using integer
            // division: 9000, 3000 and 1000 give 4333 each.
            int count = 0, total = 0;

            for (int i = 0; i < units.length; i++)
            {
              if (units[i].bonus != 999)
              {
                total += units[i].money;
                count++;
              }
            }

            for (int i = 0; i < units.length; i++)
            {
              if (units[i].bonus != 999)
              {
                units[i].money = total / count;
              }
            }

            removeItem(result, current);
            phase = PHASE_ROLL;
          }
          else if (result == 3)
          {
            // Takes the current purchasable cell for free, whether another unit owns it or it is
            // unowned.
            if (0 == cells[units[current].offset][CELL_TYPE]
                || 4 == cells[units[current].offset][CELL_TYPE])
            {
              if (cells[units[current].offset][CELL_OWNER] != current)
              {
                cells[units[current].offset][CELL_OWNER] = current;
                removeItem(result, current);
                phase = PHASE_ROLL;
              }
            }
          }
          else if (result == 4)
          {
            // Used from the menu, the pardon card only releases a jailed unit.
            if (units[current].bonus == 3 || units[current].bonus == 2
                || units[current].bonus == 1)
            {
              units[current].bonus = 0;
              removeItem(result, current);
              phase = PHASE_ROLL;
            }
          }
          else if (result == 5)
          {
            // Resets the current cell's level to 0, whoever owns it.
            if (0 == cells[units[current].offset][CELL_TYPE]
                && cells[units[current].offset][CELL_LEVEL] > 0)
            {
              cells[units[current].offset][CELL_LEVEL] = 0;
              removeItem(result, current);
              phase = PHASE_ROLL;
            }
          }
          else if (result == 6)
          {
            if (0 == cells[units[current].offset][CELL_TYPE]
                && cells[units[current].offset][CELL_LEVEL] < cells[units[current].offset][CELL_MAX_LEVEL])
            {
              cells[units[current].offset][CELL_LEVEL]++;
              removeItem(result, current);
              phase = PHASE_ROLL;
            }
          }
          else if (result == 7)
          {

            mode = 5;

            options = new int[units.length][2];
            for (int i = 0; i < units.length; i++)
            {
              options[i][0] = i;
              options[i][1] = (units[i].bonus != 999 && i != current) ? 1 : -1;
            }
          }
          else if (result == 8)
          {
            // Re-rolls for money instead of movement. The dice are reported now; applySpecial then
            // pays through special 53 and sets PHASE_ROLL, so the unit still rolls afterwards.
            dice[0] = randomInRange(1, 7);
            dice[1] = randomInRange(1, 7);
            steps = 0;

            packet[0] = 3;
            packet[7] = current;
            packet[1] = dice[0];
            packet[2] = dice[1];

            removeItem(8, current);
            pendingSpecial = 53;
            phase = PHASE_NEXT;
          }
          else if (result == 9)
          {
            // Jumps to a random cell and resolves it without passing through cells, so the start
            // bonus is not paid.
            units[current].offset = randomInRange(0, cells.length);
            removeItem(9, current);
            phase = PHASE_LAND;
          }
          else if (result == 10)
          {

            // Reverse card: any unit still in the game, including the user, may be chosen.
            mode = 6;

            options = new int[units.length][2];
            for (int i = 0; i < units.length; i++)
            {
              options[i][0] = i;
              options[i][1] = (units[i].bonus != 999) ? 1 : -1;
            }
          }
          else if (result == 11)
          {

            mode = 7;

            options = new int[units.length][2];
            for (int i = 0; i < units.length; i++)
            {
              options[i][0] = i;
              options[i][1] = (units[i].bonus != 999 && i != current) ? 1 : -1;
            }
          }
        }
        else
        {
          // With no usable card or no answer, this value pushes an AI unit into the give-up branch
          // below on this same pass.
          retries = 999;
        }
        // Cards applied in this step are reported with event 18 and the card id.
        if (result == 2 || result == 3 || result == 4 || result == 5
            || result == 6 || result == 9)
        {
          packet[0] = 18;
          packet[6] = current;
          packet[11] = result;
        }
        break;
      case 3: // pick the dice total
        if (choices != null && choices.length >= 1 && result >= 0)
        {
          // Splits the chosen total into two dice for display (7 becomes 3 and 4) and moves
          // directly, skipping PHASE_ROLL and the double-six tracking.
          steps = result;
          dice[0] = steps / 2;
          dice[1] = steps / 2 + (steps % 2);
          removeItem(0, current);
          units[current].rollAgain = 0;

          packet[0] = 18;
          packet[6] = current;
          packet[11] = 0;

          phase = PHASE_MOVE;
        }
        else
        {
          mode = 1;
        }

        break;
      case 4: // steal an item
        if (choices != null && choices.length >= 1 && result >= 0)
        {
          // A random index below the target's card count picks the card to steal.
          int k = units[result].cardCount;
          k = randomInRange(0, k);

          int item = units[result].cards[k];
          // Removing card 1 before adding frees a hand slot, so a user holding three cards does
          // not overwrite one through addItem's modulo index.
          removeItem(item, result);
          removeItem(1, current);
          addItem(item, current);

          packet[0] = 19;
          packet[6] = current;
          packet[11] = 1;
          packet[7] = result;

          phase = PHASE_ROLL;
        }
        else
        {
          mode = 1;
        }
        break;
      case 5: // link
        if (choices != null && choices.length >= 1 && result >= 0)
        {
          // Link: bonus 34 makes the target skip its next three turns through beginTurn and
          // tickUnit.
          units[result].bonus = 34;
          removeItem(7, current);

          packet[0] = 19;
          packet[6] = current;
          packet[11] = 7;
          packet[7] = result;

          phase = PHASE_ROLL;
        }
        else
        {
          mode = 1;
        }
        break;
      case 6: // REVERSE
        if (choices != null && choices.length >= 1 && result >= 0)
        {
          // Flips the sign of the step direction that moveUnit uses for the target.
          units[result].direction = units[result].direction * -1;

          removeItem(10, current);

          packet[0] = 19;
          packet[6] = current;
          packet[11] = 10;
          packet[7] = result;

          phase = PHASE_ROLL;
        }
        else
        {
          mode = 1;
        }
        break;
      case 7:
        if (choices != null && choices.length >= 1 && result >= 0)
        {
          // Sets bonus 37, replacing whatever timed state the target had; tickUnit clears it at
          // that unit's next turn end.
          units[result].bonus = 37;
          removeItem(11, current);

          packet[0] = 19;
          packet[6] = current;
          packet[11] = 11;
          packet[7] = result;

          phase = PHASE_ROLL;
        }
        else
        {
          mode = 1;
        }

        break;
    }

    // Still selecting: either a second choice is needed or the answer could not be applied.
    if (phase == PHASE_SELECT_ITEM)
    {
      int count = 0, k = 0;
      result = -1;

      retries++;
      // an AI that keeps failing to choose gives up after a few tries
      if (retries > 5 && units[current].aiLevel > 0)
      {
        // Jailed or linked units end the turn; all others roll.
        phase = units[current].bonus != 1 && units[current].bonus != 2
            && units[current].bonus != 3 && units[current].bonus != 34 ? PHASE_ROLL
            : PHASE_NEXT;

        retries = 0;
        return;
      }

      // Every row whose flag is not negative becomes a choice, in row order.
      for (int i = 0; i < options.length; i++)
      {
        if (options[i][1] >= 0)
        {
          count++;
        }
      }
      choices = new int[count];
      for (int i = 0; i < options.length; i++)
      {
        if (options[i][1] >= 0)
        {
          choices[k] = options[i][0];
          k++;
        }
      }
      return;
    }
    // A finished step resets the AI retry count.
    retries = 0;
  }

  /**
   * Acts on the cell the unit landed on. Purchasable cells (types 0 and 4) are bought, upgraded or
   * charged rent, with costs adjusted by the unit's timed bonus. Type 2 jails the unit unless it
   * spends a pardon card, 5 opens the shop, 6 and 7 run events, and other types do nothing. A
   * human yes/no prompt returns early with the phase unchanged and resumes here on a later call.
   */
  private void resolveCell()
  {
    switch (cells[units[current].offset][CELL_TYPE])
    {
      case 0:
      case 4:
        if (cells[units[current].offset][CELL_OWNER] == -1)
        {
          // unowned: offer to buy
          int type = 0;
          int cost = (cells[units[current].offset][CELL_PRICE]);

          // Bonus 4 to 6 halves the price and 28 to 30 doubles it, using integer division, so a
          // 300 cell costs 150 when halved.
          if (units[current].bonus == 4 || units[current].bonus == 5
              || units[current].bonus == 6)
          {
            cost = cost / 2;
          }

          if (units[current].bonus == 28 || units[current].bonus == 29
              || units[current].bonus == 30)
          {
            cost = cost * 2;
          }

          // Bonus 7 to 9 claims the cell for free, and type 1 then means no purchase is offered.
          if (units[current].bonus == 7 || units[current].bonus == 8
              || units[current].bonus == 9)
          {
            cells[units[current].offset][CELL_OWNER] = current;
            type = 1;
          }

          // Bonus 16 to 18 resets the cell; since the cell is already unowned here, only its level
          // is affected.
          if (units[current].bonus == 16 || units[current].bonus == 17
              || units[current].bonus == 18)
          {
            cells[units[current].offset][CELL_OWNER] = -1;
            cells[units[current].offset][CELL_LEVEL] = 0;
          }

          // Bonus 19 to 21 blocks buying.
          if (units[current].bonus == 19 || units[current].bonus == 20
              || units[current].bonus == 21)
          {
            type = 1;
          }

          // No offer if the cell is now owned or the unit's money does not exceed the cost; money
          // equal to the cost is not enough.
          if (cells[units[current].offset][CELL_OWNER] != -1
              || units[current].money <= cost)
          {
            type = 1;
          }

          // The answer is checked again against the conditions below, which are recomputed on this
          // call.
          if (awaitingChoice)
          {
            if (result < 0)
            {
              return;
            }
            awaitingChoice = false;
            if (result != 1)
            {
              phase = PHASE_NEXT;
              return;
            }
          }
          else if (type != 1 && units[current].aiLevel == 0)
          {
            // HUMAN
            result = -1;
            // packet[0] stays -1, so update does not wait; the prompt data in packet lasts until
            // the next call clears it.
            mode = 100;
            packet[6] = current;

            packet[5] = units[current].offset;
            packet[4] = cost;
            awaitingChoice = true;
            return;
          }

          // AI units buy whenever allowed; humans reach this point only after answering 1.
          if (type != 1 && cells[units[current].offset][CELL_OWNER] == -1
              && units[current].money > cost)
          {
            cells[units[current].offset][CELL_OWNER] = current;
            cells[units[current].offset][CELL_LEVEL] = 0;
            units[current].money -= cost;
            packet[0] = 5;
            packet[4] = cost;
            packet[5] = units[current].offset;
          }
        }
        else
        {
          // own cell: offer an upgrade
          if (cells[units[current].offset][CELL_OWNER] == current)
          {
            if (cells[units[current].offset][CELL_LEVEL] < cells[units[current].offset][CELL_MAX_LEVEL])
            {
              int type = 0;
              int cost = (cells[units[current].offset][CELL_PRICE]);
              // The upgrade price is a percentage of the base price by current level: a 400 cell
              // at level 1 costs 400 * 100 / 100 = 400.
              cost = (cost * upgradeScales[cells[units[current].offset][CELL_LEVEL]]) / 100;

              if (units[current].bonus == 4 || units[current].bonus == 5
                  || units[current].bonus == 6)
              {
                cost = cost / 2;
              }

              if (units[current].bonus == 28 || units[current].bonus == 29
                  || units[current].bonus == 30)
              {
                cost = cost * 2;
              }

              // Bonus 16 to 18 gives up the unit's own cell instead of upgrading it.
              if (units[current].bonus == 16 || units[current].bonus == 17
                  || units[current].bonus == 18)
              {
                cells[units[current].offset][CELL_OWNER] = -1;
                cells[units[current].offset][CELL_LEVEL] = 0;
                type = 1;
              }

              if (units[current].bonus == 19 || units[current].bonus == 20
                  || units[current].bonus == 21)
              {
                type = 1;
              }

              if (cells[units[current].offset][CELL_OWNER] != current
                  || units[current].money <= cost)
              {
                type = 1;
              }

              if (awaitingChoice)
              {
                if (result < 0)
                {
                  return;
                }
                awaitingChoice = false;
                if (result != 1)
                {
                  phase = PHASE_NEXT;
                  return;
                }
              }
              else if (type != 1 && units[current].aiLevel == 0)
              {
                // HUMAN
                result = -1;
                // packet[8] carries the level the upgrade would reach.
                mode = 101;
                packet[6] = current;
                packet[5] = units[current].offset;
                packet[4] = cost;
                packet[8] = (cells[units[current].offset][CELL_LEVEL] + 1);
                awaitingChoice = true;
                return;
              }

              if (type != 1 && cells[units[current].offset][CELL_OWNER] == current
                  && units[current].money > cost)
              {
                cells[units[current].offset][CELL_LEVEL]++;
                units[current].money -= cost;
                packet[0] = 7;
                packet[4] = cost;
                packet[5] = units[current].offset;
                packet[8] = cells[units[current].offset][CELL_LEVEL];
                packet[7] = cells[units[current].offset][CELL_OWNER];
              }
            }
          }
          else if (cells[units[current].offset][CELL_OWNER] >= 0)
          {
            // someone else's cell: pay rent
            int rents = 0;
            int owner = cells[units[current].offset][CELL_OWNER];
            // mono stays true only if the owner holds every purchasable cell in this group, and
            // members counts the ones it holds. Type 4 cells all carry group -1, so they count as
            // one group.
            boolean mono = true;
            int group = cells[units[current].offset][CELL_GROUP];
            int members = 0;

            for (int i = 0; i < cells.length; i++)
            {
              if (cells[i][CELL_TYPE] == 0
                  || cells[i][CELL_TYPE] == 4)
              {
                if (cells[i][CELL_GROUP] == group)
                {
                  if (cells[i][CELL_OWNER] == owner)
                  {
                    members++;
                  }
                  else
                  {
                    mono = false;
                  }

                }
              }
            }

            if (cells[units[current].offset][CELL_TYPE] == 0)
            {
              // Rent example: a 200 cell at level 1 gives 200 * 800 / 100 = 1600. If the owner
              // holds all three cells of its group, 1600 * 2 * 30 / 100 = 960 is added for 2560;
              // if it holds two of several, 20% is added once for 1920.
              rents = (cells[units[current].offset][CELL_PRICE]
                  * groupScales[cells[units[current].offset][CELL_LEVEL]] / 100);

              if (mono)
              {
                rents += (rents * (members - 1) * 30 / 100);
              }
              else
              {
                rents += (rents * (members - 1) * 20 / 100);
              }
            }
            else if (cells[units[current].offset][CELL_TYPE] == 4)
            {
              // Type 4 rent is the price times how many type 4 cells the owner holds, so 300 * 2 =
              // 600.
              rents = (cells[units[current].offset][CELL_PRICE] * members);
            }

            if (units[current].bonus == 4
                || units[current].bonus == 5
                || units[current].bonus == 6)
            {
              rents = rents / 2;
            }

            if (units[current].bonus == 28
                || units[current].bonus == 29
                || units[current].bonus == 30)
            {
              rents = rents * 2;
            }

            // Bonus 7 to 9 takes the cell over and 16 to 18 clears it; in both cases the owner
            // check below fails, so no rent is paid.
            if (units[current].bonus == 7 || units[current].bonus == 8
                || units[current].bonus == 9)
            {
              cells[units[current].offset][CELL_OWNER] = current;
            }

            if (units[current].bonus == 16 || units[current].bonus == 17
                || units[current].bonus == 18)
            {
              cells[units[current].offset][CELL_OWNER] = -1;
              cells[units[current].offset][CELL_LEVEL] = 0;
            }

            if (cells[units[current].offset][CELL_OWNER] >= 0)
            {
              // An owner in bonus 10 to 12 receives double rent.
              if (units[cells[units[current].offset][CELL_OWNER]].bonus == 10
                  || units[cells[units[current].offset][CELL_OWNER]].bonus == 11
                  || units[cells[units[current].offset][CELL_OWNER]].bonus == 12)
              {
                rents = (rents * 2);
              }
            }

            if (cells[units[current].offset][CELL_OWNER] >= 0
                && cells[units[current].offset][CELL_OWNER] != current)
            {
              if (units[cells[units[current].offset][CELL_OWNER]].bonus != 1
                  && units[cells[units[current].offset][CELL_OWNER]].bonus != 2
                  && units[cells[units[current].offset][CELL_OWNER]].bonus != 3)
              {
                if (rents > 0)
                {
                  // Rent is capped at the payer's money; the balance then reaches 0, and tickUnit
                  // retires the unit.
                  if (units[current].money <= rents)
                  {
                    rents = units[current].money;
                  }
                  units[current].money -= rents;
                  units[owner].money += rents;

                  packet[0] = 6;
                  packet[4] = rents;
                  packet[6] = current;
                  packet[7] = owner;
                  packet[5] = units[current].offset;
                }
              }
              else
              {
                // owner is in jail and collects nothing
                packet[0] = 10;
                packet[7] = cells[units[current].offset][CELL_OWNER];
                packet[4] = 7;
              }
            }
          }
        }
        phase = PHASE_NEXT;
        break;

      case 2:
      {
        // Searches forward from the unit's own cell, wrapping around, for the first jail cell.
        int closest = -1;
        int at = units[current].offset;
        boolean wait = false;

        for (int i = 0; i < cells.length && closest == -1; i++)
        {
          if (cells[(at + i) % cells.length][CELL_TYPE] == CELL_JAIL_START)
          {
            closest = (at + i) % cells.length;
          }
        }

        for (int i = 0; i < units[current].cardCount; i++)
        {
          if (units[current].cards[i] == 4)
          {
            wait = true;
          }
        }
        // Humans are asked through mode 102; AI units always spend a held pardon card.
        if (wait)
        {
          if (awaitingChoice)
          {
            if (result < 0)
            {
              return;
            }
            wait = result == 1;
            awaitingChoice = false;
          }
          else if (units[current].aiLevel == 0)
          {
            result = -1;
            mode = 102;
            packet[6] = current;
            packet[11] = 4;
            awaitingChoice = true;
            return;
          }
        }

        if (wait)
        {
          packet[0] = 18;
          packet[6] = current;
          packet[11] = 4;
          removeItem(4, current);
        }
        else
        {
          // Jailed: bonus 1 starts the countdown that tickUnit advances at each turn end, and
          // clearing rollAgain cancels any extra turn from doubles.
          units[current].offset = closest;
          units[current].bonus = 1;
          units[current].rollAgain = 0;
          packet[0] = 8;
          packet[5] = units[current].offset;
          packet[7] = current;
        }
        phase = PHASE_NEXT;
        break;
      }
      case 5: // SHOP
      {
        int count = 0;
        int[] values = new int[slots.length];
        options = new int[slots.length][2];

        // A full hand gets no offer. Otherwise only free items priced below the unit's money are
        // listed, so with 1200 money the items priced 500 and 1000 appear but the 1500 ones do
        // not.
        if (units[current].cardCount < MAX_INVENTORY_ITEMS)
        {

          for (int i = 0; i < slots.length; i++)
          {
            options[i][0] = slots[i][0];

            if (slots[i][2] == -1 && slots[i][1] < units[current].money)
            {
              options[i][1] = 1;
              values[count] = slots[i][0];
              count++;
            }
            else
            {
              options[i][1] = -1;
            }
          }
        }
        if (count > 0)
        {
          choices = new int[count];
          for (int i = 0; i < count; i++)
          {
            choices[i] = values[i];
          }
          // Mode 0 hands the purchase to handleChoice, and result -1 waits for the choice.
          mode = 0;
          result = -1;
          phase = PHASE_SELECT_ITEM;
        }
        else
        {
          phase = PHASE_NEXT;
        }
        break;
      }
      case 6: // event with a choice
        // The drawn event (13 to 17) is kept while a human prompt is open, so re-entry asks about
        // the same event.
        if (pendingEvent == -1)
        {
          pendingEvent = randomInRange(13, 18);
        }

        runEvent(pendingEvent);
        // Overrides the PHASE_NEXT set by runEvent so that handleWaiting runs next and gives a
        // pending human prompt its further calls.
        phase = PHASE_EVENT;
        break;

      case 7: // EVENT
        // Any of events 0 to 11, applied at once.
        pendingEvent = randomInRange(0, 12);
        runEvent(pendingEvent);
        phase = PHASE_NEXT;
        break;

      case 8:
        phase = PHASE_NEXT;
        break;
      default:
        phase = PHASE_NEXT;
        break;
    }

  }

  /**
   * Applies one event to the current unit. Events 0 to 11 act at once; 4, 5, 10 and 11 draw
   * another event in 0 to 11 when they find nothing to act on. Events 13 to 17 first need a yes/no
   * answer, from a human prompt (mode 104) or at random for AI units, and combine it with a coin
   * flip into an outcome of 0 to 3. The fixed amounts of events 2, 3, 6 and 9 are added at the
   * end, with the balance clamped at 0.
   */
  private void runEvent(int eventID)
  {
    int amount = 0;
    int answer = -1;
    int outcome = -1;

    switch (eventID)
    {
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
        if (awaitingChoice)
        {
          if (result < 0)
          {
            return;
          }
          answer = (result == 1 ? 1 : 0);
          awaitingChoice = false;
          result = -1;
        }
        else if (units[current].aiLevel == 0)
        {
          // human
          result = -1;
          mode = 104;
          packet[6] = current;
          awaitingChoice = true;
          return;
        }

        if (answer < 0)
        {
          answer = randomInRange(0, 2);
        }
        // Answer 0 yields outcome 0 or 1, and answer 1 yields 2 or 3; for example, answer 1 with a
        // flip of 1 gives 3.
        outcome = randomInRange(0, 2) + 2 * answer;
        break;
    }

    switch (eventID)
    {
      case 0: // high store
        for (int i = 0; i < cells.length; i++)
        {
          if (cells[i][CELL_TYPE] == 4)
          {
            // Prices are multiplied in place, so repeated events compound: 300 becomes 3000, then
            // 30000.
            cells[i][CELL_PRICE] = cells[i][CELL_PRICE] * 10;
          }
        }
        packet[0] = 21;
        break;
      case 1: // high blue
        for (int i = 0; i < cells.length; i++)
        {
          if (cells[i][CELL_GROUP] == 5)
          {
            cells[i][CELL_PRICE] = cells[i][CELL_PRICE] * 10;
          }
        }
        packet[0] = 22;
        break;
      case 2: // recv money
        amount = 1000;
        packet[0] = 23;
        packet[7] = current;
        packet[4] = amount;
        break;
      case 3: // issue money
        amount = 1000;
        packet[0] = 24;
        packet[7] = current;
        packet[4] = amount;
        break;
      case 4: // lost item
        if (units[current].cardCount > 0)
        {
          // An index below cardCount picks one held card at random.
          int k = units[current].cardCount;
          k = randomInRange(0, k);
          int item = units[current].cards[k];

          removeItem(item, current);
          packet[0] = 25;
          packet[7] = current;
          packet[11] = item;
        }
        else
        {
          pendingEvent = randomInRange(0, 12);
          runEvent(pendingEvent);
          return;
        }
        break;
      case 5: // occur item
        if (units[current].cardCount < MAX_INVENTORY_ITEMS)
        {
          // Scans from a random slot for a free item, wrapping once; starting below the slot count
          // and stopping at twice it means every slot is checked at least once.
          int k = randomInRange(0, slots.length);
          while (slots[k % slots.length][2] >= 0 && k < slots.length * 2)
          {
            k++;
          }
          if (k < slots.length * 2 && units[current].cardCount < MAX_INVENTORY_ITEMS)
          {
            addItem(k % slots.length, current);

            packet[0] = 25;
            packet[7] = current;
            packet[11] = (k % slots.length);
          }
          else
          {
            pendingEvent = randomInRange(0, 12);
            runEvent(pendingEvent);
            return;
          }
        }
        else
        {
          pendingEvent = randomInRange(0, 12);
          runEvent(pendingEvent);
          return;
        }
        break;
      case 6: // lost money
        amount = -1000;
        packet[0] = 27;
        packet[7] = current;
        packet[4] = 1000;
        break;
      case 7: // low store
        for (int i = 0; i < cells.length; i++)
        {

          // Lowers every cell that is above level 0.
          if (cells[i][CELL_LEVEL] > 0)
          {
            cells[i][CELL_LEVEL]--;
          }
        }
        packet[0] = 28;
        break;
      case 8: // improve all
        for (int i = 0; i < cells.length; i++)
        {

          if (cells[i][CELL_LEVEL] < cells[i][CELL_MAX_LEVEL])
          {
            if (cells[i][CELL_OWNER] >= 0)
            {
              cells[i][CELL_LEVEL]++;
            }
          }
        }
        packet[0] = 29;
        break;
      case 9: // gots bill
        amount = -1500;
        packet[0] = 30;
        packet[7] = current;
        packet[4] = 1500;
        break;
      case 10: // improve one
        pickedCell = -1;
        // Starts at a random cell and takes the first cell the unit owns that can still rise, so
        // the pick among eligible cells depends on the random start.
        int begin = randomInRange(0, cells.length);
        for (int i = 0; i < cells.length && pickedCell == -1; i++)
        {
          if (cells[(i + begin) % cells.length][CELL_OWNER] == current)
          {
            if (cells[(i + begin) % cells.length][CELL_LEVEL] < cells[(i + begin) % cells.length][CELL_MAX_LEVEL])
            {
              pickedCell = (i + begin) % cells.length;
              cells[pickedCell][CELL_LEVEL]++;
            }
          }
        }
        if (pickedCell >= 0)
        {
          packet[0] = 31;
          packet[7] = current;
          packet[5] = pickedCell;
          packet[8] = cells[pickedCell][CELL_LEVEL];
        }
        else
        {
          pendingEvent = randomInRange(0, 12);
          runEvent(pendingEvent);
          return;
        }
        break;
      case 11: // low one
        pickedCell = -1;
        int start = randomInRange(0, cells.length);
        for (int i = 0; i < cells.length && pickedCell == -1; i++)
        {

          if (cells[(i + start) % cells.length][CELL_OWNER] == current)
          {
            if (cells[(i + start) % cells.length][CELL_LEVEL] > 0)
            {
              pickedCell = (i + start) % cells.length;
              cells[pickedCell][CELL_LEVEL]--;

            }
          }
        }

        if (pickedCell >= 0)
        {
          packet[0] = 32;
          packet[7] = current;
          packet[5] = pickedCell;
          packet[8] = cells[pickedCell][CELL_LEVEL];
        }
        else
        {
          pendingEvent = randomInRange(0, 12);
          runEvent(pendingEvent);
          return;
        }
        break;
      case 13:
        if (outcome == 0)
        {
          units[current].money -= 1000;
          packet[0] = 33;
          packet[7] = current;
          packet[4] = 1000;
        }
        else if (outcome == 1)
        {
          units[current].money += 1000;
          packet[0] = 34;
          packet[7] = current;
          packet[4] = 1000;
        }
        else if (outcome == 2)
        {
          units[current].money += 2000;
          packet[0] = 35;
          packet[7] = current;
          packet[4] = 2000;
        }
        else if (outcome == 3)
        {
          units[current].money -= 2000;
          packet[0] = 36;
          packet[7] = current;
          packet[4] = 2000;
        }
        result = outcome;
        phase = PHASE_NEXT;
        break;
      case 14:
        // && binds tighter than ||: outcome 0, or outcome 1 when the pardon card cannot be taken,
        // gives an extra turn through rollAgain 38.
        if (outcome == 0 || outcome == 1 && !canTakePardonCard(current))
        {
          units[current].rollAgain = 38;
          packet[0] = 37;
          packet[7] = current;
          packet[4] = 2000;
        }
        else if (outcome == 1)
        {
          addItem(4, current);
          packet[0] = 38;
          packet[7] = current;
          packet[11] = 4;
        }
        else if (outcome == 2)
        {
          units[current].money -= 2000;
          packet[0] = 39;
          packet[7] = current;
          packet[4] = 2000;
        }
        else if (outcome == 3)
        {
          units[current].money += 3000;
          packet[0] = 40;
          packet[7] = current;
          packet[4] = 3000;
        }
        result = outcome;
        phase = PHASE_NEXT;
        break;
      case 15:
        // Outcome 1 starts the bonus-22 state directly only while no unit holds the target; it
        // also sets pendingTarget to -1, so no unit can land on a target.
        if (outcome == 0 || outcome == 1 && lockedUnit != -1)
        {
          units[current].money -= 1000;
          packet[0] = 41;
          packet[7] = current;
          packet[4] = 1000;
        }
        else if (outcome == 1)
        {
          units[current].bonus = 22;
          packet[0] = 42;
          packet[7] = current;
          packet[9] = 44;

          pendingTarget = -1;
          pendingKind = 44;
        }
        else if (outcome == 2)
        {
          units[current].money -= 2000;
          packet[0] = 43;
          packet[7] = current;
          packet[4] = 2000;
        }
        else if (outcome == 3)
        {
          units[current].rollAgain = 38;
          packet[0] = 44;
          packet[7] = current;
        }
        result = outcome;
        phase = PHASE_NEXT;
        break;
      case 16:
        if (outcome == 0)
        {
          units[current].money += 1000;
          packet[0] = 45;
          packet[7] = current;
          packet[4] = 1000;
        }
        else if (outcome == 1)
        {
          units[current].money -= 1500;
          packet[0] = 46;
          packet[7] = current;
          packet[4] = 1500;
        }
        else if (outcome == 2 && canTakePardonCard(current))
        {
          addItem(4, current);
          packet[0] = 47;
          packet[7] = current;
          packet[11] = 4;
        }
        else if (outcome >= 2)
        {
          units[current].money -= 1000;
          packet[0] = 48;
          packet[7] = current;
          packet[4] = 1000;
        }
        result = outcome;
        phase = PHASE_NEXT;
        break;
      case 17:
        if (outcome == 0)
        {
          units[current].money -= 1500;
          packet[0] = 49;
          packet[7] = current;
          packet[4] = 1500;
        }
        else if (outcome == 1)
        {
          units[current].rollAgain = 38;
          packet[0] = 50;
          packet[7] = current;
        }
        else if (outcome == 3 || outcome == 2 && lockedUnit != -1)
        {
          int closest = -1;
          int at = units[current].offset;

          for (int i = 0; i < cells.length && closest == -1; i++)
          {
            if (cells[(at + i) % cells.length][CELL_TYPE] == CELL_JAIL_START)
            {
              closest = (at + i) % cells.length;
            }
          }

          units[current].offset = closest;
          units[current].bonus = 1;

          packet[0] = 52;
          packet[7] = current;
          packet[5] = units[current].offset;

          phase = PHASE_NEXT;

        }
        else if (outcome == 2)
        {
          // Otherwise outcome 2 starts the upgrade state 13, which tickUnit advances.
          units[current].bonus = 13;
          packet[0] = 51;
          packet[7] = current;

          packet[9] = 41;
        }
        result = outcome;
        phase = PHASE_NEXT;
        break;
    }

    // Clamp: a unit with 800 hit by the 1500 bill ends at 0. The choice-event amounts above change
    // money directly, without this clamp.
    if (amount != 0)
    {
      units[current].money = (units[current].money + amount < 0 ? 0 : units[current].money + amount);
    }
  }

  /**
   * Reads a byte grid from a classpath resource. The header holds the row and column counts, each
   * built from two bytes as first << 4 | second, followed by rows * cols cells in row-major order,
   * with a 1024-byte buffer refilled as it is used up. Any exception is printed and whatever grid
   * was built so far is returned, which is null if the failure came before the grid was allocated.
   */
  public static byte[][] loadResourceGrid(String path)
  {
    byte[][] mapData = null;
    try
    {
      // The lookup goes through java.lang.Object's class, so a path without a leading slash
      // resolves relative to the java.lang package.
      InputStream input = (new Object()).getClass().getResourceAsStream(path);
      int rows = 0, cols = 0, i = 0, k = 0, total = 0, len = 0, value = 0;
      byte[] buf = new byte[1024];

      len = input.read(buf);
      value = buf[i] << 4 | buf[i + 1];
      i = i + 2;
      len = len - 2;
      rows = value;

      value = buf[i] << 4 | buf[i + 1];
      i = i + 2;
      len = len - 2;
      cols = value;
      total = rows * cols;

      mapData = new byte[rows][cols];

      // Stops at the end of the stream, when read returns -1, or once the grid is full; k / cols
      // and k % cols give the row and column, so k = 7 with 5 columns is row 1, column 2.
      while (len > 0 && k < total)
      {
        if (buf[i] == -1)
        {
          mapData[k / cols][k % cols] = -1;
        }
        else
        {
          mapData[k / cols][k % cols] = buf[i];
        }
        k++;
        len--;
        i++;
        if (len <= 0)
        {
          len = input.read(buf);
          i = 0;
        }
      }
      input.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();

    }
    return mapData;
  } // end function loadResourceGrid

  /**
   * Writes the shared state as sections separated by &. For each cell it writes price, level and
   * owner, each followed by a comma, then a dot, so a 200 cell at level 1 owned by unit 2 gives
   * 200,1,2,. Then come the slot owners, each followed by a dot; then current, turn, pendingKind,
   * pendingTarget and lockedUnit; then each unit's own text followed by a dot. Cell types and
   * maximum levels are not written; deserialize takes them from initCells.
   */
  private void serialize()
  {
    // The buffer is emptied first so that each snapshot replaces the last one.
    serialBuffer.delete(0, serialBuffer.length());
    for (int i = 0; i < cells.length; i++)
    {
      serialBuffer.append(cells[i][CELL_PRICE]);
      serialBuffer.append(",");
      serialBuffer.append(cells[i][CELL_LEVEL]);
      serialBuffer.append(",");
      serialBuffer.append(cells[i][CELL_OWNER]);
      serialBuffer.append(",.");
    }
    serialBuffer.append("&");
    for (int i = 0; i < slots.length; i++)
    {
      serialBuffer.append(slots[i][2]);
      serialBuffer.append(".");
    }
    serialBuffer.append("&");
    serialBuffer.append(current);
    serialBuffer.append("&");
    serialBuffer.append(turn);
    serialBuffer.append("&");
    serialBuffer.append(pendingKind);
    serialBuffer.append("&");
    serialBuffer.append(pendingTarget);
    serialBuffer.append("&");
    serialBuffer.append(lockedUnit);
    serialBuffer.append("&");
    for (int i = 0; i < units.length; i++)
    {
      serialBuffer.append(units[i].serialize());
      serialBuffer.append(".");
    }
    serialBuffer.append("&");
  }

  /**
   * Rebuilds a game from serialize's text. It first calls newGame with four units, which restores
   * the fixed cell columns and resets the phase to PHASE_START; the saved fields then overwrite
   * prices, levels, owners, slot owners, the turn fields and each unit. Sections are read by
   * position, data[0] to data[7], so their order must match serialize. A malformed number throws
   * NumberFormatException out of the method; otherwise the method returns true.
   */
  public final boolean deserialize(String msg)
  {
    String[] data = null;
    String[] en = null;
    String[] db = null;

    this.newGame(0, 4);

    data = GameScreen.splitString(msg, "&");

    en = GameScreen.splitString(data[0], ".");
    // Bounded by both counts, so when fewer entries were saved, the remaining cells keep the
    // values newGame gave them.
    for (int i = 0; i < en.length && i < cells.length; i++)
    {
      db = GameScreen.splitString(en[i], ",");

      cells[i][CELL_PRICE] = Integer.parseInt(db[0]);
      cells[i][CELL_LEVEL] = Integer.parseInt(db[1]);
      cells[i][CELL_OWNER] = Integer.parseInt(db[2]);
    }

    en = GameScreen.splitString(data[1], ".");
    for (int i = 0; i < en.length && i < slots.length; i++)
    {
      slots[i][2] = Integer.parseInt(en[i]);
    }

    current = Integer.parseInt(data[2]);
    turn = Integer.parseInt(data[3]);
    pendingKind = Integer.parseInt(data[4]);
    pendingTarget = Integer.parseInt(data[5]);
    lockedUnit = Integer.parseInt(data[6]);

    en = GameScreen.splitString(data[7], ".");
    for (int i = 0; i < en.length && i < units.length; i++)
    {
      units[i].deserialize(en[i]);
    }

    return true;
  }

}
