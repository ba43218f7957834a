/*
 * Holds numeric game state, chooses one entry from a list of candidate indices by a numbered
 * policy, and saves or restores its fields as comma-separated text. serialize and deserialize
 * share one fixed order of 14 values, and rollAgain is not among them.
 */
package game;

import com.game.GameCanvas;

public final class GameState {

    int character = 0;
    int pieceY = 0;
    int aiLevel = 1;
    int offset = 0;
    int money = 0;
    int lastRound = -1;
    int[] cards = {0, 0, 0};
    int cardCount = 0;
    int turnCount = 0;
    int bonus = 0;
    int rollAgain = 0;
    int level = 0;
    int direction = 1;

    /**
     * Returns -1 for a null or empty list or an unhandled policy; policies 0, 1, 4, 5, 6 and 7
     * pick the list entry at a position from GameLogic.randomInRange over the list length, while
     * policy 3 scans the board first.
     */
    public final int pickIndex(GameLogic ctx, int policy, int[] validIndices) {
        if (validIndices == null || validIndices.length == 0) {
            return -1;
        }
        if (policy == 1) {
            return validIndices[GameLogic.randomInRange(0, validIndices.length)];
        }
        if (policy == 0 && validIndices != null && validIndices.length >= 1) {
            return validIndices[GameLogic.randomInRange(0, validIndices.length)];
        }
        if (policy == 4) {
            return validIndices[GameLogic.randomInRange(0, validIndices.length)];
        }
        if (policy == 7) {
            return validIndices[GameLogic.randomInRange(0, validIndices.length)];
        }
        if (policy == 5) {
            return validIndices[GameLogic.randomInRange(0, validIndices.length)];
        }
        if (policy == 6) {
            return validIndices[GameLogic.randomInRange(0, validIndices.length)];
        }
        if (policy == 3) {
            // take the first index whose cell matches, otherwise fall back to a random one
            int targetIdx = -1;
            // The loop stops at the first match, so the earliest qualifying entry in validIndices
            // wins.
            for (int scan = 0; scan < validIndices.length && targetIdx == -1; scan++) {
                // Wraps past the board end, e.g. offset 38, index 5 and 40 cells give cell 3.
                int candidate = (offset + validIndices[scan]) % ctx.cells.length;
                // Types 0 and 4 qualify only when owned by ctx.current or unowned (-1); types 1,
                // 5, 6, 7 and 8 qualify whoever owns them.
                if ((ctx.cells[candidate][GameLogic.CELL_TYPE] == 0 || ctx.cells[candidate][GameLogic.CELL_TYPE] == 4)
                        && (ctx.cells[candidate][GameLogic.CELL_OWNER] == ctx.current || ctx.cells[candidate][GameLogic.CELL_OWNER] == -1)) {
                    targetIdx = validIndices[scan];
                } else if (ctx.cells[candidate][GameLogic.CELL_TYPE] == 1 || ctx.cells[candidate][GameLogic.CELL_TYPE] == 7
                        || ctx.cells[candidate][GameLogic.CELL_TYPE] == 6 || ctx.cells[candidate][GameLogic.CELL_TYPE] == 8
                        || ctx.cells[candidate][GameLogic.CELL_TYPE] == 5) {
                    targetIdx = validIndices[scan];
                }
            }
            if (targetIdx == -1) {
                return validIndices[GameLogic.randomInRange(0, validIndices.length)];
            }
            return targetIdx;
        }
        return -1;
    }

    public final String serialize() {
        // With the defaults the text is "0,0,1,0,0,0,0,0,0,0,0,0,1,-1," including the trailing
        // comma.
        String payload = "" + character + "," + pieceY + "," + aiLevel + "," + offset + "," + money + "," + cardCount + ",";
        for (int bi = 0; bi < 3; bi++) {
            payload = payload + cards[bi] + ",";
        }
        payload = payload + turnCount + "," + bonus + "," + level + "," + direction + "," + lastRound + ",";
        return payload;
    }

    public final boolean deserialize(String restored) {
        boolean result = true;
        String[] parts = null;
        try {
            parts = GameCanvas.splitString(restored, ",");
            // All parts are parsed before any field changes, so a non-numeric part leaves the
            // state untouched.
            int[] loaded = new int[parts.length];
            for (int bi = 0; bi < loaded.length; bi++) {
                loaded[bi] = Integer.parseInt(parts[bi]);
            }
            // With fewer than 14 parts, fields before the missing index are already overwritten
            // when the exception is caught and false is returned.
            character = loaded[0];
            pieceY = loaded[1];
            aiLevel = loaded[2];
            offset = loaded[3];
            money = loaded[4];
            cardCount = loaded[5];
            cards = new int[3];
            for (int bi = 0; bi < 3; bi++) {
                cards[bi] = loaded[6 + bi];
            }
            turnCount = loaded[9];
            bonus = loaded[10];
            level = loaded[11];
            direction = loaded[12];
            lastRound = loaded[13];
            result = true;
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }
}
