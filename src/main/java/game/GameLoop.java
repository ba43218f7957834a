/*
 * Runs a menu-and-board game: a background thread started by the constructor calls updateByState
 * for the current canvas.stateId and paces itself to GameCanvas.updateDelay, while onKeyPressed
 * sends each key to a handler chosen by the same state id. Both paths share the static canvas and
 * screen. Handlers mostly move a selection, play a sound, call gameData.setAction followed by
 * gameData.update, and switch state with loadState. In state 9 the loop moves the piece smoothly
 * toward its target and turns gameData.phase and packet into messages and sounds. gameData moves
 * on when a message is dismissed or an animation ends. canvas must be assigned before
 * construction.
 */
package game;

import com.game.GameCanvas;

/**
 * Implements Runnable so the constructor can start a Thread on this instance; the loop's own state
 * (running, needsInit, frame timing, the key guard) is per instance, while game and UI state live
 * on the static canvas.
 */
public final class GameLoop implements Runnable {

    /**
     * Entry point for key presses; code is compared against GameCanvas key and action constants by
     * the handlers. Keys in states without a case here, such as 4, 10 and 12, are dropped, and in
     * states 0 and 1 any key moves on regardless of code. Exceptions thrown by a handler are
     * swallowed and the guard flag is still cleared afterwards.
     */
    final void onKeyPressed(int code) {
        // The call is skipped only when inKeyHandler is already set and canvas.ready is true;
        // while canvas.ready is false a key is handled even if another call is still inside a
        // handler.
        if (!inKeyHandler || !canvas.ready) {
            // Set before dispatch so a key arriving during this call is ignored while canvas.ready
            // is true.
            inKeyHandler = true;
            try {
                // canvas.stateId is read once here; a handler that calls loadState changes which
                // handler runs only for the next key, not for this dispatch.
                switch (canvas.stateId) {
                    case 0:
                        enterTitleState();
                        break;
                    case 1:
                        enterMenuState();
                        break;
                    case 2:
                        handleMenuKey(code);
                        break;
                    case 3:
                        handleInstructionKey(code);
                        break;
                    case 5:
                        handleCharacterKey(code);
                        break;
                    case 6:
                        handleAudioKey(code);
                        break;
                    case 7:
                        handleExitKey(code);
                        break;
                    case 8:
                        handleGameMenuKey(code);
                        break;
                    case 9:
                        handleGameKey(code);
                        break;
                    case 11:
                        handleShopKey(code);
                        break;
                    case 13:
                        handleInventoryKey(code);
                        break;
                    case 14:
                        handleRankingKey(code);
                        break;
                    case 15:
                        handleResultKey(code);
                        break;
                    case 16:
                        handleInfoKey(code);
                        break;
                }
            } catch (Exception ex) {
            }
            // Cleared after the try rather than inside it, so an exception swallowed by the empty
            // catch still releases the guard; otherwise later keys would be dropped for as long as
            // canvas.ready stays true.
            inKeyHandler = false;
        }
    }

    /**
     * Leaves the result screen (state 15) for the main menu; only the left soft key, digit five or
     * select respond. menuMode is reset to 0 before loadState(2), the mode in which the main
     * menu's menu key leads to the exit prompt.
     */
    private static void handleResultKey(int code) {
        if ((code == GameCanvas.keySoftLeft) || (code == GameCanvas.keyDigitFive) || (code == GameCanvas.keySelect)) {
            canvas.playSound((short) 3, 1);
            canvas.menuMode = 0;
            canvas.loadState(2);
        }
    }

    /**
     * Info screen (state 16): menu, left soft key or select return to the game (state 9). Left and
     * right step canvas.infoPlayer through 0..3 with wraparound; for example 0 minus one gives -1,
     * which is replaced by 3.
     */
    private static void handleInfoKey(int code) {
        if ((code == GameCanvas.keyMenu) || (code == GameCanvas.keySoftLeft) || (code == GameCanvas.keySelect)) {
            canvas.playSound((short) 1, 1);
            canvas.loadState(9);
        } else if ((code == GameCanvas.actionLeft) || (code == GameCanvas.keyDigitFour)) {
            canvas.infoPlayer--;
            canvas.playSound((short) 3, 1);
            if (canvas.infoPlayer < 0) {
                canvas.infoPlayer = 3;
            }
        } else if ((code == GameCanvas.actionRight) || (code == GameCanvas.keyDigitSix)) {
            canvas.infoPlayer++;
            canvas.playSound((short) 3, 1);
            if (canvas.infoPlayer > 3) {
                canvas.infoPlayer = 0;
            }
        }
    }

    /**
     * Shop screen (state 11). canvas.orderIndex selects one of 12 rows (0..11) and canvas.shopTop
     * is the first of four visible rows, kept in 0..8 so the window never runs past the last row.
     * Confirm applies an enabled row through gameData, menu leaves without a new action, and both
     * exits call gameData.update and return to state 9.
     */
    private static void handleShopKey(int code) {
        if ((code == GameCanvas.keySoftLeft) || (code == GameCanvas.keyFire) || (code == GameCanvas.keyDigitFive) || (code == GameCanvas.keySelect)) {
            // Column 1 of options marks whether the row can be chosen: a negative value makes
            // confirm do nothing at all, not even a sound.
            if (canvas.gameData.options[canvas.orderIndex][1] >= 0) {
                canvas.playSound((short) 3, 1);
                // Column 0 of the row is passed as the argument of the PHASE_SELECT_ITEM action;
                // update applies it before the game screen is reloaded.
                canvas.gameData.setAction(GameLogic.PHASE_SELECT_ITEM, canvas.gameData.options[canvas.orderIndex][0]);
                canvas.gameData.update();
                canvas.loadState(9);
            }
        } else if (code == GameCanvas.keyMenu) {
            canvas.playSound((short) 1, 1);
            // No setAction here, so update runs with whatever action gameData already holds.
            canvas.gameData.update();
            canvas.loadState(9);
        } else if ((code == GameCanvas.actionUp) || (code == GameCanvas.keyDigitTwo)) {
            // The move sound plays even when the selection is already at row 0 and does not move.
            canvas.playSound((short) 8, 1);
            canvas.orderIndex--;
            if (canvas.orderIndex < 0) {
                canvas.orderIndex = 0;
            } else if ((canvas.shopTop > 0) && (canvas.orderIndex < canvas.shopTop)) {
                canvas.shopTop--;
            }
        } else if ((code == GameCanvas.actionDown) || (code == GameCanvas.keyDigitEight)) {
            canvas.playSound((short) 8, 1);
            canvas.orderIndex++;
            if (canvas.orderIndex > 11) {
                canvas.orderIndex = 11;
            } else if ((canvas.shopTop < 8) && (canvas.orderIndex > 3) && (canvas.orderIndex > canvas.shopTop + 3)) {
                canvas.shopTop++;
            }
        }
    }

    /**
     * Ranking screen (state 14): the menu key returns to the main menu. Up and down toggle
     * canvas.menuIndex between 0 and 4 only: up from 4 gives 0, down from 0 gives 4, and any other
     * value is left unchanged. Only the menu key plays a sound.
     */
    private static void handleRankingKey(int code) {
        if (code == GameCanvas.keyMenu) {
            canvas.playSound((short) 3, 1);
            canvas.loadState(2);
        } else if ((code == GameCanvas.actionUp) || (code == GameCanvas.keyDigitTwo)) {
            if (canvas.menuIndex == 4) {
                canvas.menuIndex = 0;
            }
        } else if (((code == GameCanvas.actionDown) || (code == GameCanvas.keyDigitEight)) && (canvas.menuIndex == 0)) {
            canvas.menuIndex = 4;
        }
    }

    /**
     * Called for any key in state 0, so a key press skips the rest of the 1500 ms wait that
     * initOnce enforces before the title state.
     */
    private static void enterTitleState() {
        canvas.loadState(1);
    }

    /**
     * Called for any key in state 1; the title screen has no key handling of its own and always
     * leads to the main menu (state 2).
     */
    private static void enterMenuState() {
        canvas.loadState(2);
    }


    /**
     * Main menu (state 2). The menu key backs out one level: with a nonzero menuMode it resets
     * menuMode and reloads state 2, and at menuMode 0 it opens the exit prompt (state 7). All
     * other keys go to moveSelection, which both moves the selection and activates the chosen
     * entry.
     */
    private void handleMenuKey(int code) {
        if ((code == GameCanvas.keyMenu)) {
            canvas.playSound((short) 1, 1);
            if (canvas.menuMode != 0) {
                canvas.menuMode = 0;
                canvas.loadState(2);
            } else {
                canvas.loadState(7);
            }
            return;
        }
        int command = moveSelection(code);
        if (command >= 0) {
            canvas.handleMenuAction(canvas.order[canvas.orderIndex]);
        }
    }

    /**
     * Instruction screen (state 3), which returns to canvas.prevStateId on any confirm or menu
     * key. Up and down scroll the screen by one step and move canvas.counter by one in the same
     * direction; none of the keys here plays a sound.
     */
    private static void handleInstructionKey(int code) {
        if ((code == GameCanvas.actionUp) || (code == GameCanvas.keyDigitTwo)) {
            screen.scrollUp();
            canvas.counter--;
            return;
        }
        if ((code == GameCanvas.actionDown) || (code == GameCanvas.keyDigitEight)) {
            screen.scrollDown();
            canvas.counter++;
            return;
        }
        // The literal code 2, digit four, right and digit six all toggle canvas.subState between 0
        // and 1; any other subState value stays as it is, and canvas.resetText is called either
        // way.
        if ((code == 2) || (code == GameCanvas.keyDigitFour) || (code == GameCanvas.actionRight) || (code == GameCanvas.keyDigitSix)) {
            if (canvas.subState == 1) {
                canvas.subState = 0;
            } else if (canvas.subState == 0) {
                canvas.subState = 1;
            }
            canvas.resetText();
            return;
        }
        if ((code == GameCanvas.keySoftLeft) || (code == GameCanvas.keyFire) || (code == GameCanvas.keySelect) || (code == GameCanvas.keyDigitFive) || (code == GameCanvas.keyMenu)) {
            canvas.loadState(canvas.prevStateId);
        }
    }

    /**
     * Character screen (state 5): the menu key returns to canvas.prevStateId and other keys go
     * through moveSelection, which in this state sets canvas.needsInit before activating an entry.
     * canvas.needsInit belongs to the engine and is separate from this class's own needsInit used
     * by initOnce.
     */
    private void handleCharacterKey(int code) {
        if (code == GameCanvas.keyMenu) {
            canvas.playSound((short) 1, 1);
            canvas.loadState(canvas.prevStateId);
            return;
        }
        int command = moveSelection(code);
        if (command >= 0) {
            if (canvas.stateId == 5) {
                canvas.needsInit = true;
            }
            canvas.handleMenuAction(canvas.order[canvas.orderIndex]);
        }
    }

    /**
     * Audio screen (state 6). Left or right toggles canvas.volume: any value above 0 becomes 0,
     * and 0 or less becomes 1, with a sound played only on the switch to 1, after volume is set.
     * Confirm or menu plays a sound, calls canvas.saveRecord, then returns to canvas.prevStateId.
     */
    private static void handleAudioKey(int code) {
        if ((code == GameCanvas.actionLeft) || (code == GameCanvas.keyDigitFour) || (code == GameCanvas.actionRight) || (code == GameCanvas.keyDigitSix)) {
            if (canvas.volume > 0) {
                canvas.volume = 0;
            } else {
                canvas.volume = 1;
                canvas.playSound((short) 3, 1);
            }
            return;
        }
        if ((code == GameCanvas.keySoftLeft) || (code == GameCanvas.keyMenu) || (code == GameCanvas.keyFire) || (code == GameCanvas.keyDigitFive) || (code == GameCanvas.keySelect)) {
            canvas.playSound((short) 3, 1);
            canvas.saveRecord();
            canvas.loadState(canvas.prevStateId);
        }
    }

    // Moves the list selection or activates the selected entry; always returns -1
    private static int moveSelection(int code) {
        // Up and right step back while down and left step forward in canvas.order, clamped to
        // 0..order.length - 1 without wraparound; the move sound plays only if the index changed.
        // While canvas.order is null every key falls through to the final return and nothing
        // happens.
        if ((canvas.order != null) && ((code == GameCanvas.actionUp) || (code == GameCanvas.actionRight) || (code == GameCanvas.keyDigitTwo) || (code == GameCanvas.keyDigitSix))) {
            if (canvas.orderIndex > 0) {
                canvas.orderIndex--;
                canvas.playSound((short) 8, 1);
            }
            return -1;
        }
        // Example: with 3 entries and the index at 2, down leaves the index at 2 and plays
        // nothing, while up moves it to 1 with the move sound.
        if ((canvas.order != null) && ((code == GameCanvas.actionDown) || (code == GameCanvas.actionLeft) || (code == GameCanvas.keyDigitEight) || (code == GameCanvas.keyDigitFour))) {
            if (canvas.orderIndex < canvas.order.length - 1) {
                canvas.orderIndex++;
                canvas.playSound((short) 8, 1);
            }
            return -1;
        }
        // Confirm activates the entry only when canvas.orderFlags marks it enabled, so orderFlags
        // must be at least as long as order; a disabled entry plays sound 1 instead. The state
        // picks the route: state 5 sets canvas.needsInit first, states 13 and 11 send the entry to
        // gameData as a PHASE_SELECT_ITEM action and apply it with update, and other states pass
        // it to handleMenuAction.
        if ((canvas.order != null) && ((code == GameCanvas.keySoftLeft) || (code == GameCanvas.keyFire) || (code == GameCanvas.keyDigitFive) || (code == GameCanvas.keySelect))) {
            if (canvas.orderFlags[canvas.orderIndex]) {
                canvas.playSound((short) 3, 1);
                if (canvas.stateId == 5) {
                    canvas.needsInit = true;
                    canvas.handleMenuAction(canvas.order[canvas.orderIndex]);
                } else if ((canvas.stateId == 13) || (canvas.stateId == 11)) {
                    canvas.gameData.setAction(GameLogic.PHASE_SELECT_ITEM, canvas.order[canvas.orderIndex]);
                    canvas.gameData.update();
                } else {
                    canvas.handleMenuAction(canvas.order[canvas.orderIndex]);
                }
            } else {
                canvas.playSound((short) 1, 1);
            }
            return -1;
        }
        return -1;
    }

    /**
     * In-game menu (state 8) with three rows, canvas.subMenuIndex 0..2, clamped without
     * wraparound. Confirm on row 0 resumes the game (state 9), row 1 calls saveGame and goes to
     * the main menu with menuMode 0, and row 2 calls saveGame and opens the exit prompt (state 7);
     * the menu key also resumes.
     */
    private static void handleGameMenuKey(int code) {
        if ((code == GameCanvas.actionUp) || (code == GameCanvas.keyDigitTwo)) {
            if (canvas.subMenuIndex > 0) {
                canvas.playSound((short) 8, 1);
                canvas.subMenuIndex--;
            }
        } else if ((code == GameCanvas.actionDown) || (code == GameCanvas.keyDigitEight)) {
            if (canvas.subMenuIndex < 2) {
                canvas.playSound((short) 8, 1);
                canvas.subMenuIndex++;
            }
        } else if ((code == GameCanvas.keySoftLeft) || (code == GameCanvas.keyDigitFive) || (code == GameCanvas.keyFire) || (code == GameCanvas.keySelect)) {
            canvas.playSound((short) 3, 1);
            if (canvas.subMenuIndex == 0) {
                canvas.loadState(9);
            } else if (canvas.subMenuIndex == 1) {
                canvas.saveGame();
                canvas.menuMode = 0;
                canvas.loadState(2);
            } else if (canvas.subMenuIndex == 2) {
                canvas.saveGame();
                canvas.loadState(7);
            }
        } else if (code == GameCanvas.keyMenu) {
            canvas.playSound((short) 1, 1);
            canvas.loadState(9);
        }
    }

    /**
     * Game screen (state 9). Keys are taken in a fixed priority: a pending message is paged first,
     * then an AI player's running dice animation is cut short, then an open choice is answered,
     * and only then does a human player act by phase. During an AI turn with no message or choice
     * pending, keys have no effect.
     */
    private static void handleGameKey(int code) {
        // Any key pages a pending message two lines at a time; the key code is not checked.
        // Example: with messageLines 5 and linesShown 2, the first key scrolls to 4, the second to
        // 6, and the third sees 6 >= 5, clears the text, resets linesShown to 2 and lets gameData
        // advance with update.
        if (canvas.textDirty) {
            if (canvas.linesShown >= canvas.messageLines) {
                canvas.textDirty = false;
                canvas.lastText = "";
                canvas.linesShown = 2;
                canvas.gameData.update();
                // After the advance, checkAdjacent receives the current unit's offset and that
                // offset minus its direction; every checkAdjacent call in this class passes the
                // same pair.
                canvas.checkAdjacent(canvas.gameData.units[canvas.gameData.current].offset,
                        canvas.gameData.units[canvas.gameData.current].offset -
                                canvas.gameData.units[canvas.gameData.current].direction);
            } else {
                screen.scrollDown();
                screen.scrollDown();
                canvas.linesShown += 2;
            }
        } else if ((!canvas.diceDone) && (canvas.gameData.units[canvas.gameData.current].aiLevel > 0)) {
            // Moving animStart 4000 ms into the past makes processGameEvents see more than 4000 ms
            // elapsed on a later frame, which ends the AI's dice animation early and advances the
            // game.
            canvas.animStart = (System.currentTimeMillis() - 4000L);
        } else if (canvas.gameData.awaitingChoice) {
            // Confirm answers the open choice with result 1 and clears canvas.cardUsed so the next
            // card event can play its sound again; menu answers with result 0 and leaves cardUsed
            // as it is. Up and down page the message, moving canvas.counter by -1 and +20
            // respectively.
            if ((code == GameCanvas.keySoftLeft) || (code == GameCanvas.keyFire) ||
                    (code == GameCanvas.keyDigitFive) || (code == GameCanvas.keySelect)) {
                canvas.cardUsed = false;
                canvas.gameData.result = 1;
                canvas.gameData.update();
                canvas.playSound((short) 3, 1);
            } else if (code == GameCanvas.keyMenu) {
                canvas.gameData.result = 0;
                canvas.gameData.update();
            } else if ((code == GameCanvas.keyDigitTwo) || (code == GameCanvas.actionUp)) {
                canvas.counter--;
                screen.pageUp();
            } else if ((code == GameCanvas.keyDigitEight) || (code == GameCanvas.actionDown)) {
                canvas.counter += 20;
                screen.pageDown();
            }
        } else if (canvas.gameData.units[canvas.gameData.current].aiLevel == 0) {
            // Only a human player (aiLevel 0) acts here, and only in PHASE_SELECT_ITEM and
            // PHASE_START_TURN; keys in any other phase are ignored.
            switch (canvas.gameData.phase) {
                case GameLogic.PHASE_SELECT_ITEM:
                    // The selection wraps over 0..options.length inclusive, one position more than
                    // there are rows in options. Example: with 3 options, left from 0 gives 3 and
                    // right from 3 gives 0. No sound is played in this phase.
                    if ((code == 2) || (code == GameCanvas.keyDigitFour)) {
                        canvas.orderIndex = canvas.orderIndex - 1;
                        if (canvas.orderIndex < 0) {
                            canvas.orderIndex = canvas.gameData.options.length;
                        }
                    } else if ((code == GameCanvas.actionRight) || (code == GameCanvas.keyDigitSix)) {
                        canvas.orderIndex = canvas.orderIndex + 1;
                        if (canvas.orderIndex > canvas.gameData.options.length) {
                            canvas.orderIndex = 0;
                        }
                    } else if ((code == GameCanvas.keySoftLeft) || (code == GameCanvas.keyFire) ||
                            (code == GameCanvas.keyDigitFive) || (code == GameCanvas.keySelect)) {
                        // lastMode is captured before update so a mode change caused by this
                        // choice can be detected; the selection then restarts at 0 over
                        // gameData.choices. If update moved gameData out of PHASE_SELECT_ITEM, the
                        // selection is reset and the game screen reloaded.
                        canvas.lastMode = canvas.gameData.mode;
                        canvas.gameData.setAction(GameLogic.PHASE_SELECT_ITEM, canvas.order[canvas.orderIndex]);
                        canvas.gameData.update();
                        if (canvas.lastMode != canvas.gameData.mode) {
                            canvas.orderIndex = 0;
                            canvas.order = canvas.gameData.choices;
                        }
                        if (canvas.gameData.phase != GameLogic.PHASE_SELECT_ITEM) {
                            canvas.orderIndex = 0;
                            canvas.loadState(9);
                        }
                    } else if (code == GameCanvas.keyMenu) {
                        canvas.lastMode = canvas.gameData.mode;
                        // Menu submits -1 as the choice and then goes through the same mode and
                        // phase checks as confirm.
                        canvas.gameData.setAction(GameLogic.PHASE_SELECT_ITEM, -1);
                        canvas.gameData.update();
                        if (canvas.lastMode != canvas.gameData.mode) {
                            canvas.orderIndex = 0;
                            canvas.order = canvas.gameData.choices;
                        }
                        if (canvas.gameData.phase != GameLogic.PHASE_SELECT_ITEM) {
                            canvas.orderIndex = 0;
                            canvas.loadState(9);
                        }
                    }
                    break;
                case GameLogic.PHASE_START_TURN:
                    // PHASE_START_TURN offers four tabs, canvas.tabIndex 0..3 with wraparound both
                    // ways, each move playing sound 8.
                    if ((code == 2) || (code == GameCanvas.keyDigitFour)) {
                        canvas.playSound((short) 8, 1);
                        canvas.tabIndex = canvas.tabIndex - 1;
                        if (canvas.tabIndex < 0) {
                            canvas.tabIndex = 3;
                        }
                    } else if ((code == GameCanvas.actionRight) || (code == GameCanvas.keyDigitSix)) {
                        canvas.tabIndex = canvas.tabIndex + 1;
                        canvas.playSound((short) 8, 1);
                        if (canvas.tabIndex > 3) {
                            canvas.tabIndex = 0;
                        }
                    } else if ((code == GameCanvas.keySoftLeft) || (code == GameCanvas.keyFire) ||
                            (code == GameCanvas.keyDigitFive) || (code == GameCanvas.keySelect)) {
                        canvas.playSound((short) 3, 1);
                        // Tab 0 submits PHASE_ROLL and advances gameData at once, tab 1 opens the
                        // inventory (state 13), tab 2 the info screen (state 16) and tab 3 the
                        // in-game menu (state 8), which the menu key also opens.
                        switch (canvas.tabIndex) {
                            case 0:
                                canvas.gameData.setAction(GameLogic.PHASE_ROLL, -1);
                                canvas.gameData.update();
                                canvas.checkAdjacent(canvas.gameData.units[canvas.gameData.current].offset,
                                        canvas.gameData.units[canvas.gameData.current].offset -
                                                canvas.gameData.units[canvas.gameData.current].direction);
                                break;
                            case 1:
                                canvas.gameData.setAction(1, -1);
                                // order is taken from gameData.choices before update runs; while
                                // state 13 is shown, updateByState calls canvas.initOrder whenever
                                // gameData.mode differs from lastMode.
                                canvas.order = canvas.gameData.choices;
                                canvas.gameData.update();
                                canvas.loadState(13);
                                break;
                            case 2:
                                canvas.loadState(16);
                                break;
                            case 3:
                                canvas.loadState(8);
                        }
                    } else if (code == GameCanvas.keyMenu) {
                        canvas.playSound((short) 1, 1);
                        canvas.loadState(8);
                    }
                    break;
            }
        }
    }

    /**
     * Exit prompt (state 7). The menu key returns to canvas.prevStateId; confirm clears running,
     * so run leaves its loop after the current iteration and calls destroyApp(true). It is an
     * instance method because running is an instance field.
     */
    private void handleExitKey(int code) {
        if ((code == GameCanvas.keyMenu)) {
            canvas.playSound((short) 1, 1);
            canvas.loadState(canvas.prevStateId);
            return;
        }
        if ((code == GameCanvas.keySoftLeft) || (code == GameCanvas.keyFire) ||
                (code == GameCanvas.keyDigitFive) || (code == GameCanvas.keySelect)) {
            canvas.playSound((short) 3, 1);
            running = false;
            return;
        }
    }

    /**
     * Inventory screen (state 13). Menu returns to the game by submitting PHASE_START_TURN;
     * confirm submits the selected entry as a PHASE_SELECT_ITEM action. Left and right wrap over
     * 0..order.length - 1, unlike moveSelection, which clamps; up and down are not handled.
     */
    private static void handleInventoryKey(int code) {
        if ((code == GameCanvas.keyMenu)) {
            canvas.playSound((short) 1, 1);
            canvas.gameData.setAction(GameLogic.PHASE_START_TURN, -1);
            canvas.gameData.update();
            canvas.loadState(9);
            return;
        }
        if ((code == GameCanvas.keySoftLeft) || (code == GameCanvas.keyFire) ||
                (code == GameCanvas.keyDigitFive) || (code == GameCanvas.keySelect)) {
            canvas.lastMode = canvas.gameData.mode;
            canvas.playSound((short) 3, 1);
            canvas.gameData.setAction(GameLogic.PHASE_SELECT_ITEM, canvas.order[canvas.orderIndex]);
            canvas.gameData.update();
            // If the choice changed gameData.mode, the list is rebuilt with initOrder and the
            // screen stays open for the next step; otherwise the game screen is reloaded.
            if (canvas.lastMode != canvas.gameData.mode) {
                canvas.initOrder();
                // Updating lastMode here keeps the state 13 branch of updateByState from calling
                // initOrder a second time on the next frame.
                canvas.lastMode = canvas.gameData.mode;
            } else {
                canvas.loadState(9);
            }
            return;
        }
        if ((code == GameCanvas.actionLeft) || (code == GameCanvas.keyDigitFour)) {
            canvas.playSound((short) 8, 1);
            canvas.orderIndex = canvas.orderIndex - 1;
            if (canvas.orderIndex < 0) {
                // Example: with 4 entries, left from 0 gives 3 and right from 3 gives 0.
                canvas.orderIndex = canvas.order.length - 1;
            }
        } else if ((code == GameCanvas.actionRight) || (code == GameCanvas.keyDigitSix)) {
            canvas.playSound((short) 8, 1);
            canvas.orderIndex = canvas.orderIndex + 1;
            if (canvas.orderIndex > canvas.order.length - 1) {
                canvas.orderIndex = 0;
            }
        }
    }

    /**
     * Prepares the dice animation: both entries of buttonEnabled are set and diceDone is cleared,
     * so processGameEvents times the animation from canvas.animStart, which the caller sets right
     * after this call.
     */
    private static void startDiceRoll() {
        canvas.buttonEnabled[0] = true;
        canvas.buttonEnabled[1] = true;
        canvas.diceDone = false;
        canvas.playSound((short) 13, 1);
    }

    // Plays a cue once whenever the phase or the current player changes
    private static void playPhaseCue(int phase) {
        // Combines phase and current player into one key; for example phase 3 of player 2 gives
        // 203, so the cue repeats when the turn passes to another player even with the same phase.
        // Distinct pairs give distinct keys as long as phase stays in 0..99.
        int selectCode = phase + 100 * canvas.gameData.current;
        if (canvas.lastCue != selectCode) {
            // Only PHASE_ROLL, phase 1 and PHASE_MOVE have a cue; other phases play nothing but
            // still update lastCue.
            if (phase == GameLogic.PHASE_ROLL) {
                canvas.playSound((short) 16, 1);
            } else if (phase == 1) {
                canvas.playSound((short) 6, 1);
            } else if (phase == GameLogic.PHASE_MOVE) {
                canvas.playSound((short) 14, 1);
            }
            // Stored even when no sound played, so each phase and player combination cues at most
            // once until a different combination is seen.
            canvas.lastCue = selectCode;
        }
    }

    /**
     * Shared engine holding the game and UI state read throughout this class; it must be assigned
     * before a GameLoop is built, since the constructor calls loadState on it.
     */
    static GameEngine canvas = null;
    /**
     * Text and scroll view used by the instruction and game handlers and by processGameEvents; it
     * must be set before those states receive keys or events.
     */
    static GameScreen screen = null;
    /**
     * volatile so the false written by handleExitKey, which runs inside onKeyPressed, is seen by
     * the while check on the loop thread.
     */
    private volatile boolean running = true;
    /**
     * One-shot flag for initOnce: loading happens only on the first frame in state 0.
     */
    boolean needsInit = true;
    /**
     * Base time of the current movement step in updateScene: the step counts as finished once
     * lastUpdateTime + frameDelay lies in the past.
     */
    long lastUpdateTime = 0L;
    /**
     * Length in ms of one movement step; updateScene sets it to 300 or 2000, so it is never 0
     * where it is used as a divisor.
     */
    int frameDelay = 300;
    /**
     * Re-entry guard for onKeyPressed; true only while a handler is running.
     */
    boolean inKeyHandler = false;

    /**
     * Loads state 0 before starting the thread, so the thread's first updateByState runs initOnce.
     */
    GameLoop() {
        canvas.loadState(0);
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Main loop: each iteration runs one state update, calls System.gc when free memory falls
     * below one eighth of the total, then sleeps for the rest of GameCanvas.updateDelay. Example:
     * with updateDelay 100 and an iteration of 30 ms it sleeps 70 ms, while an iteration of 60 ms
     * leaves 40 ms, which is not above 50, so the next iteration starts at once.
     */
    public final void run() {
        long startTime = System.currentTimeMillis();
        while (running) {
            updateByState();
            // Example: with 8 MB total memory the check fires when less than 1 MB is free;
            // serviceRepaints flushes pending repaint requests before System.gc is called.
            if (Runtime.getRuntime().freeMemory() < Runtime.getRuntime().totalMemory() / 8L) {
                canvas.canvas.serviceRepaints();
                System.gc();
            }
            int sleepTime = GameCanvas.updateDelay - (int) (System.currentTimeMillis() - startTime);
            if (sleepTime > 50) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            // startTime is taken after the sleep, so the next sleepTime measures only the next
            // iteration's own work.
            startTime = System.currentTimeMillis();
        }
        // Reached only after running is cleared; destroyApp(true) on canvas.midlet runs on this
        // loop thread.
        canvas.midlet.destroyApp(true);
    }

    /**
     * Per-frame work by state: state 0 loads data and times the move to the title, state 9
     * animates and advances the game, and state 13 rebuilds its list when gameData.mode changes;
     * the other listed states do nothing here. Only processGameEvents is wrapped in a try, so its
     * exceptions are printed and the loop goes on.
     */
    private void updateByState() {
        switch (canvas.stateId) {
            case 0:
                initOnce();
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                break;
            case 8:
                break;
            case 9:
                updateScene();
                try {
                    processGameEvents();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 10:
                break;
            case 11:
                break;
            case 13:
                if (canvas.lastMode != canvas.gameData.mode) {
                    canvas.initOrder();
                    canvas.lastMode = canvas.gameData.mode;
                }
                break;
            case 12:
            case 14:
            case 15:
            case 16:
        }
    }

    /**
     * On the first call it stamps canvas.lastTime, loads the record, calling saveRecord if loading
     * throws, and loads the game. Every call then checks the 1500 ms splash time, so the title
     * state follows about 1.5 s after the first frame unless a key skips ahead.
     */
    private void initOnce() {
        if (needsInit) {
            canvas.lastTime = System.currentTimeMillis();
            try {
                canvas.loadRecord();
            } catch (Exception ex) {
                canvas.saveRecord();
            }
            canvas.loadGame();
            needsInit = false;
        }
        if (System.currentTimeMillis() - canvas.lastTime > 1500L) {
            canvas.loadState(1);
        }
    }

    /**
     * Moves the board view one frame. frameDelay is 2000 ms when canvas.adjacent is set outside
     * PHASE_START and PHASE_START_TURN, otherwise 300 ms. When the step time has run out, the view
     * snaps to the target and, in PHASE_MOVE with steps >= 0, gameData advances one step and the
     * player is moved; otherwise the view is interpolated. canvas.musicOn is false during the
     * update and set true at the end on both paths.
     */
    private void updateScene() {
        int i = 300;
        canvas.musicOn = false;
        if ((canvas.adjacent) && (canvas.gameData.phase != GameLogic.PHASE_START) && (canvas.gameData.phase != GameLogic.PHASE_START_TURN)) {
            i = 2000;
        }
        frameDelay = i;
        if (lastUpdateTime + frameDelay - System.currentTimeMillis() < 0L) {
            canvas.cellX = canvas.targetX;
            canvas.cellY = canvas.targetY;
            if (canvas.gameData.phase == GameLogic.PHASE_MOVE) {
                if (canvas.gameData.steps >= 0) {
                    canvas.gameData.update();
                    canvas.checkAdjacent(canvas.gameData.units[canvas.gameData.current].offset, canvas.gameData.units[canvas.gameData.current].offset - canvas.gameData.units[canvas.gameData.current].direction);
                    canvas.movePlayerTo(canvas.gameData.current);
                }
            }
        } else {
            // Interpolate between the previous and the target cell
            canvas.cellX = (canvas.targetX - (int) (lastUpdateTime + frameDelay - System.currentTimeMillis()) * (canvas.targetX - canvas.prevCellX) / frameDelay);
            canvas.cellY = (canvas.targetY - (int) (lastUpdateTime + frameDelay - System.currentTimeMillis()) * (canvas.targetY - canvas.prevCellY) / frameDelay);
        }
        canvas.musicOn = true;
    }

    /**
     * Turns game state into screen events once per frame in state 9. Nothing here advances
     * gameData while textDirty is set, so a message built here waits until handleGameKey dismisses
     * it. Branches are tried in order: dice animation, open choice, item selection, PHASE_START,
     * phase 10, a result packet, then a plain advance once the piece has reached its target.
     * playPhaseCue runs every frame regardless.
     */
    private void processGameEvents() {

        if (!canvas.textDirty) {
            if (!canvas.diceDone) {
                // Dice are shown for 4000 ms after canvas.animStart; then diceDone is set and
                // update advances past the roll. handleGameKey shortens this for an AI player by
                // moving animStart back.
                if (System.currentTimeMillis() - canvas.animStart > 4000L) {
                    canvas.diceDone = true;
                    canvas.gameData.update();
                    canvas.checkAdjacent(canvas.gameData.units[canvas.gameData.current].offset, canvas.gameData.units[canvas.gameData.current].offset - canvas.gameData.units[canvas.gameData.current].direction);
                }
            } else if (canvas.gameData.awaitingChoice) {
                // While gameData waits for an answer, the prompt for its mode (100 to 104) is
                // rebuilt on every frame from packet fields; the answer itself comes from
                // handleGameKey. Field 4 is shown as a number, 5 indexes cellNames, 8
                // buildingNames and 11 cardNames.
                if (canvas.gameData.mode == 100) {
                    String[] strs = {"" + canvas.gameData.packet[4], canvas.cellNames[canvas.gameData.packet[5]]};
                    canvas.buildMessage(21, strs);
                } else if (canvas.gameData.mode == 103) {
                    canvas.playSound((short) 7, 1);
                    String[] strs = {canvas.cardNames[canvas.gameData.packet[11]]};
                    canvas.buildMessage(24, strs);
                } else if (canvas.gameData.mode == 104) {
                    // cardUsed makes the sound and the text reset happen once per choice even
                    // though this branch runs every frame; handleGameKey clears it when the choice
                    // is confirmed.
                    if (!canvas.cardUsed) {
                        canvas.cardUsed = true;
                        canvas.playSound((short) 2, 1);
                        canvas.resetText();
                    }
                    // pendingEvent 13..17 selects message 37..41 (value + 24); any other value
                    // builds no message.
                    switch (canvas.gameData.pendingEvent) {
                        case 13:
                            canvas.buildMessage(37, new String[]{""});
                            break;
                        case 14:
                            canvas.buildMessage(38, new String[]{""});
                            break;
                        case 15:
                            canvas.buildMessage(39, new String[]{""});
                            break;
                        case 16:
                            canvas.buildMessage(40, new String[]{""});
                            break;
                        case 17:
                            canvas.buildMessage(41, new String[]{""});
                    }
                } else if (canvas.gameData.mode == 102) {
                    String[] strs = {canvas.cardNames[canvas.gameData.packet[11]]};
                    canvas.buildMessage(23, strs);
                } else if (canvas.gameData.mode == 101) {
                    String[] strs = {"" + canvas.gameData.packet[4], canvas.cellNames[canvas.gameData.packet[5]], canvas.buildingNames[canvas.gameData.packet[8]]};
                    canvas.buildMessage(22, strs);
                }
            } else if (canvas.gameData.phase == GameLogic.PHASE_SELECT_ITEM) {
                // A human player in mode 0 is taken to the shop (state 11), whose keys then drive
                // gameData; an AI player's selection is resolved at once by update.
                if (canvas.gameData.units[canvas.gameData.current].aiLevel == 0) {
                    if (canvas.gameData.mode == 0) {
                        canvas.loadState(11);
                    }
                } else {
                    canvas.gameData.update();
                }
            } else if (canvas.gameData.phase == GameLogic.PHASE_START) {
                // PHASE_START waits until the view has reached the target cell. For a human player
                // saveGame runs on a separate thread, so the loop does not wait for it, and it
                // runs at the same time as the update below.
                if ((canvas.cellX == canvas.targetX) && (canvas.cellY == canvas.targetY)) {
                    if (canvas.gameData.units[canvas.gameData.current].aiLevel == 0) {
                        Thread saveThread = new Thread() {
                            @Override
                            public final void run() {
                                canvas.saveGame();
                            }
                        };
                        saveThread.start();
                    }
                    canvas.gameData.update();
                }
            } else if (canvas.gameData.phase == 10) {
                // In phase 10 an AI player advances on every frame, while a human player waits for
                // input.
                if (canvas.gameData.units[canvas.gameData.current].aiLevel != 0) {
                    canvas.gameData.update();
                }
            } else if ((canvas.gameData.phase == GameLogic.PHASE_WAIT_FORRESULT) && (canvas.gameData.packet[0] != 4)) {
                // packet[0] holds the event type to report
                switch (canvas.gameData.packet[0]) {
                    // Packet fields used below: 7 and 6 index units, whose character indexes
                    // playerNames; 4 and 3 are shown as numbers; 5 indexes cellNames, 8
                    // buildingNames, 11 cardNames and 9 minus 38 eventNames. A packet type of 4
                    // never reaches this switch, and for types 0 to 20 that build a message the
                    // message id equals the type.
                    case 0:
                        canvas.playSound((short) 7, 1);
                        // Cases 0, 5 and 6 also set inputLocked; screen.scrollReset starts this
                        // message from its first line.
                        canvas.inputLocked = true;
                        screen.scrollReset();
                        canvas.buildMessage(0, new String[]{"$" + canvas.gameData.packet[4]});
                        canvas.textDirty = true;
                        break;
                    case 1:
                        canvas.playSound((short) 6, 1);
                        screen.scrollReset();
                        canvas.buildMessage(1, new String[]{canvas.playerNames[canvas.gameData.units[canvas.gameData.packet[7]].character]});
                        canvas.textDirty = true;
                        // Only when the named unit is human does case 1 switch to the result
                        // screen (state 15) with showMoney set; for an AI unit the message stays
                        // on the game screen.
                        if (canvas.gameData.units[canvas.gameData.packet[7]].aiLevel == 0) {
                            canvas.showMoney = true;
                            canvas.loadState(15);
                        }
                        break;
                    case 2:
                        canvas.playSound((short) 16, 1);
                        canvas.buildMessage(2, new String[]{canvas.playerNames[canvas.gameData.units[canvas.gameData.packet[7]].character]});
                        canvas.textDirty = true;
                        // Case 2 always ends on the result screen, with showMoney cleared and the
                        // ranking sorted before saveRecord is called.
                        canvas.showMoney = false;
                        canvas.sortRanking();
                        canvas.saveRecord();
                        canvas.loadState(15);
                        break;
                    case 3:
                        // Case 3 starts the dice animation instead of a message: the values come
                        // from packet fields 1 and 2, so 3 and 5 give diceTotal 8. textDirty stays
                        // false, so following frames take the diceDone branch until 4000 ms have
                        // passed.
                        canvas.diceValues[0] = canvas.gameData.packet[1];
                        canvas.diceValues[1] = canvas.gameData.packet[2];
                        canvas.diceTotal = (canvas.diceValues[0] + canvas.diceValues[1]);
                        startDiceRoll();
                        // Set after startDiceRoll so the 4000 ms count starts from this frame.
                        canvas.animStart = System.currentTimeMillis();
                        break;
                    case 5:
                        canvas.playSound((short) 4, 1);
                        canvas.buildMessage(5, new String[]{canvas.playerNames[canvas.gameData.units[canvas.gameData.current].character], String.valueOf(canvas.gameData.packet[4]), canvas.cellNames[canvas.gameData.packet[5]]});
                        canvas.textDirty = true;
                        canvas.inputLocked = true;
                        break;
                    case 6:
                        canvas.playSound((short) 0, 1);
                        canvas.buildMessage(6, new String[]{"", canvas.playerNames[canvas.gameData.units[canvas.gameData.packet[7]].character], "$" + canvas.gameData.packet[4]});
                        canvas.textDirty = true;
                        canvas.inputLocked = true;
                        break;
                    case 7:
                        canvas.playSound((short) 4, 1);
                        canvas.buildMessage(7, new String[]{"", canvas.cellNames[canvas.gameData.packet[5]], canvas.buildingNames[canvas.gameData.packet[8]]});
                        canvas.textDirty = true;
                        break;
                    case 8:
                        canvas.playSound((short) 0, 1);
                        canvas.buildMessage(8, new String[]{canvas.playerNames[canvas.gameData.units[canvas.gameData.packet[7]].character]});
                        canvas.textDirty = true;
                        break;
                    case 9:
                        canvas.playSound((short) 0, 1);
                        canvas.buildMessage(9, new String[]{canvas.playerNames[canvas.gameData.units[canvas.gameData.packet[7]].character], String.valueOf(canvas.gameData.packet[3])});
                        canvas.textDirty = true;
                        break;
                    case 10:
                        canvas.playSound((short) 7, 1);
                        canvas.buildMessage(10, new String[]{canvas.playerNames[canvas.gameData.units[canvas.gameData.packet[7]].character]});
                        canvas.textDirty = true;
                        break;
                    case 11:
                        canvas.playSound((short) 7, 1);
                        canvas.buildMessage(11, new String[]{String.valueOf(canvas.gameData.packet[4])});
                        canvas.textDirty = true;
                        break;
                    case 12:
                        canvas.playSound((short) 0, 1);
                        canvas.buildMessage(12, new String[0]);
                        canvas.textDirty = true;
                        break;
                    case 13:
                        // eventNames is indexed by packet[9] - 38, so a value of 38 selects entry
                        // 0; a value below 38 throws ArrayIndexOutOfBoundsException, which
                        // updateByState catches and prints.
                        canvas.buildMessage(13, new String[]{canvas.playerNames[canvas.gameData.units[canvas.gameData.packet[7]].character], canvas.eventNames[(canvas.gameData.packet[9] - 38)]});
                        canvas.textDirty = true;
                        break;
                    case 14:
                        canvas.buildMessage(14, new String[]{canvas.eventNames[(canvas.gameData.packet[9] - 38)], canvas.playerNames[canvas.gameData.units[canvas.gameData.packet[7]].character]});
                        canvas.textDirty = true;
                        break;
                    case 15:
                        canvas.buildMessage(15, new String[]{canvas.eventNames[(canvas.gameData.packet[9] - 38)], canvas.eventDescs[(canvas.gameData.packet[9] - 38)]});
                        canvas.textDirty = true;
                        break;
                    case 17:
                        canvas.buildMessage(17, new String[]{canvas.playerNames[canvas.gameData.units[canvas.gameData.packet[7]].character], canvas.cardNames[canvas.gameData.packet[11]]});
                        canvas.textDirty = true;
                        break;
                    case 18:
                        canvas.playSound((short) 15, 1);
                        canvas.buildMessage(18, new String[]{canvas.playerNames[canvas.gameData.units[canvas.gameData.packet[6]].character], canvas.cardNames[canvas.gameData.packet[11]]});
                        canvas.textDirty = true;
                        break;
                    case 19:
                        canvas.buildMessage(19, new String[]{canvas.playerNames[canvas.gameData.units[canvas.gameData.packet[6]].character], canvas.playerNames[canvas.gameData.units[canvas.gameData.packet[7]].character], canvas.cardNames[canvas.gameData.packet[11]]});
                        canvas.textDirty = true;
                        break;
                    case 20:
                        canvas.buildMessage(20, new String[]{canvas.playerNames[canvas.gameData.units[canvas.gameData.packet[7]].character], canvas.cardNames[canvas.gameData.packet[11]]});
                        canvas.textDirty = true;
                        break;
                    case 21:
                        // Cases 21 to 32 report card effects: sound 5 plays only while cardUsed is
                        // false, so once per confirmed choice, and the message id is the type plus
                        // 4; for example type 23 gives message 27.
                        if (!canvas.cardUsed) {
                            canvas.cardUsed = true;
                            canvas.playSound((short) 5, 1);
                        }
                        canvas.buildMessage(25, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 22:
                        if (!canvas.cardUsed) {
                            canvas.cardUsed = true;
                            canvas.playSound((short) 5, 1);
                        }
                        canvas.buildMessage(26, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 23:
                        if (!canvas.cardUsed) {
                            canvas.cardUsed = true;
                            canvas.playSound((short) 5, 1);
                        }
                        canvas.buildMessage(27, new String[]{canvas.playerNames[canvas.gameData.units[canvas.gameData.packet[7]].character], "" + canvas.gameData.packet[4]});
                        canvas.textDirty = true;
                        break;
                    case 24:
                        if (!canvas.cardUsed) {
                            canvas.cardUsed = true;
                            canvas.playSound((short) 5, 1);
                        }
                        canvas.buildMessage(28, new String[]{canvas.playerNames[canvas.gameData.units[canvas.gameData.packet[7]].character], "" + canvas.gameData.packet[4]});
                        canvas.textDirty = true;
                        break;
                    case 25:
                        if (!canvas.cardUsed) {
                            canvas.cardUsed = true;
                            canvas.playSound((short) 5, 1);
                        }
                        canvas.buildMessage(29, new String[]{canvas.playerNames[canvas.gameData.units[canvas.gameData.packet[7]].character], canvas.cardNames[canvas.gameData.packet[11]]});
                        canvas.textDirty = true;
                        break;
                    case 26:
                        if (!canvas.cardUsed) {
                            canvas.cardUsed = true;
                            canvas.playSound((short) 5, 1);
                        }
                        canvas.buildMessage(30, new String[]{canvas.playerNames[canvas.gameData.units[canvas.gameData.packet[7]].character], canvas.cardNames[canvas.gameData.packet[11]]});
                        canvas.textDirty = true;
                        break;
                    case 27:
                        if (!canvas.cardUsed) {
                            canvas.cardUsed = true;
                            canvas.playSound((short) 5, 1);
                        }
                        canvas.buildMessage(31, new String[]{canvas.playerNames[canvas.gameData.units[canvas.gameData.packet[7]].character], "" + canvas.gameData.packet[4]});
                        canvas.textDirty = true;
                        break;
                    case 28:
                        if (!canvas.cardUsed) {
                            canvas.cardUsed = true;
                            canvas.playSound((short) 5, 1);
                        }
                        canvas.buildMessage(32, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 29:
                        if (!canvas.cardUsed) {
                            canvas.cardUsed = true;
                            canvas.playSound((short) 5, 1);
                        }
                        canvas.buildMessage(33, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 30:
                        if (!canvas.cardUsed) {
                            canvas.cardUsed = true;
                            canvas.playSound((short) 5, 1);
                        }
                        canvas.buildMessage(34, new String[]{canvas.playerNames[canvas.gameData.units[canvas.gameData.packet[7]].character], "" + canvas.gameData.packet[4]});
                        canvas.textDirty = true;
                        break;
                    case 31:
                        if (!canvas.cardUsed) {
                            canvas.cardUsed = true;
                            canvas.playSound((short) 5, 1);
                        }
                        canvas.buildMessage(35, new String[]{canvas.playerNames[canvas.gameData.units[canvas.gameData.packet[7]].character], canvas.cellNames[canvas.gameData.packet[5]], canvas.buildingNames[canvas.gameData.packet[8]]});
                        canvas.textDirty = true;
                        break;
                    case 32:
                        if (!canvas.cardUsed) {
                            canvas.cardUsed = true;
                            canvas.playSound((short) 5, 1);
                        }
                        canvas.buildMessage(36, new String[]{canvas.playerNames[canvas.gameData.units[canvas.gameData.packet[7]].character], canvas.cellNames[canvas.gameData.packet[5]], canvas.buildingNames[canvas.gameData.packet[8]]});
                        canvas.textDirty = true;
                        break;
                    // Cases 33 to 54 build message type + 9, so 33 gives 42 and 54 gives 63; cases
                    // 33 to 52 also play sound 0 or 7.
                    case 33:
                        canvas.playSound((short) 0, 1);
                        canvas.buildMessage(42, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 34:
                        canvas.playSound((short) 7, 1);
                        canvas.buildMessage(43, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 35:
                        canvas.playSound((short) 7, 1);
                        canvas.buildMessage(44, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 36:
                        canvas.playSound((short) 0, 1);
                        canvas.buildMessage(45, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 37:
                        canvas.playSound((short) 7, 1);
                        canvas.buildMessage(46, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 38:
                        canvas.playSound((short) 7, 1);
                        canvas.buildMessage(47, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 39:
                        canvas.playSound((short) 0, 1);
                        canvas.buildMessage(48, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 40:
                        canvas.playSound((short) 7, 1);
                        canvas.buildMessage(49, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 41:
                        canvas.playSound((short) 0, 1);
                        canvas.buildMessage(50, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 42:
                        canvas.playSound((short) 7, 1);
                        canvas.buildMessage(51, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 43:
                        canvas.playSound((short) 0, 1);
                        canvas.buildMessage(52, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 44:
                        canvas.playSound((short) 7, 1);
                        canvas.buildMessage(53, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 45:
                        canvas.playSound((short) 7, 1);
                        canvas.buildMessage(54, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 46:
                        canvas.playSound((short) 7, 1);
                        canvas.buildMessage(55, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 47:
                        canvas.playSound((short) 7, 1);
                        canvas.buildMessage(56, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 48:
                        canvas.playSound((short) 0, 1);
                        canvas.buildMessage(57, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 49:
                        canvas.playSound((short) 0, 1);
                        canvas.buildMessage(58, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 50:
                        canvas.playSound((short) 7, 1);
                        canvas.buildMessage(59, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 51:
                        canvas.playSound((short) 7, 1);
                        canvas.buildMessage(60, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 52:
                        canvas.playSound((short) 0, 1);
                        canvas.buildMessage(61, new String[]{""});
                        canvas.textDirty = true;
                        break;
                    case 53:
                        canvas.buildMessage(62, new String[]{canvas.playerNames[canvas.gameData.units[canvas.gameData.packet[7]].character], String.valueOf(canvas.gameData.packet[4])});
                        canvas.textDirty = true;
                        break;
                    case 54:
                        canvas.buildMessage(63, new String[]{canvas.playerNames[canvas.gameData.units[canvas.gameData.packet[7]].character], String.valueOf(canvas.gameData.packet[3])});
                        canvas.textDirty = true;
                        break;
                    // Types with no case, such as 16 or values above 54, only clear lastText;
                    // textDirty stays false, so this branch runs again on the next frame until
                    // gameData moves on.
                    default:
                        canvas.lastText = "";
                }
            } else if (((canvas.gameData.phase != GameLogic.PHASE_MOVE) && (canvas.cellX == canvas.targetX) && (canvas.cellY == canvas.targetY) && (canvas.gameData.units[canvas.gameData.current].aiLevel > 0)) || ((canvas.gameData.phase != GameLogic.PHASE_START) && (canvas.cellX == canvas.targetX) && (canvas.cellY == canvas.targetY))) {
                canvas.gameData.update();
                canvas.checkAdjacent(canvas.gameData.units[canvas.gameData.current].offset, canvas.gameData.units[canvas.gameData.current].offset - canvas.gameData.units[canvas.gameData.current].direction);
                canvas.movePlayerTo(canvas.gameData.current);
            }
        }

        // Runs on every frame in state 9, including while a message is pending, so a phase or
        // player change is cued on the first frame it is seen.
        playPhaseCue(canvas.gameData.phase);
    }
}
