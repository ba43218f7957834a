/*
 * Draws every screen of the game from the fields of the GameEngine held in model, and passes key
 * presses, after mapping, to that engine's loop. drawContent fills the background, then switches
 * on stateId to draw one screen. States 9, 11, 13 and 16 go to private helpers, and the other
 * screens are built from drawTitle, drawList, drawText and drawSoftkeys. The board turns map cells
 * into isometric pixels with toScreenX and toScreenY. Both scale by the width of image 100, so
 * that image has to be loaded before the board is drawn. Images are loaded through loadGroup with
 * the index lists in groupIds.
 */
package game;

import com.game.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen.
 * <p>Loads the images each state needs, hands the keys to the game loop and
 * draws the state that the GameEngine is in.</p>
 */
public final class GameScreen extends GameCanvas {

    /**
     * keyPressed and drawContent read this without a null check, so it has to be assigned before
     * either of them runs.
     */
    GameEngine model;

    /**
     * Colours are 0xRRGGBB values for Graphics.setColor. colorBar marks the selected row, card or
     * tab, and colorGrey marks entries that cannot be chosen.
     */
    static final int colorBack = 0x336600, colorPanel = 0xCCCC99, colorBar = 0x669933, colorGrey = 0x999999,
            colorBlack = 0x000000, colorWhite = 0xFFFFFF, colorGold = 0xFFCC00;

    // the colours of the four characters
    static final int[] playerColors = {0xFF6699, 0xFF9900, 0x3399FF, 0x9966CC};

    /**
     * These texts are fixed; the other labels come from the engine's arrays.
     */
    static final String gameTitle = "Monopoly", anyKeyText = "Press any key", okText = "OK", backText = "Back",
            citiesText = "Cities";

    // image indices each state needs, indexed by state; null where none
    int[][] groupIds = new int[17][];

    /**
     * Registers the image names and the image lists of state 0 (splash) and state 9 (board). The
     * names array has 101 slots so that index 100 is valid, and every slot not set here stays
     * null.
     */
    public GameScreen() {
        // a 6 character scheme, then the resource; image 100 holds the map tiles
        String[] imageFiles = new String[101];
        imageFiles[0] = "image:/splash.png";
        imageFiles[100] = "image:/tiles.png";
        setImageNames(imageFiles);
        // Only states 0 and 9 get a list here; every other entry of groupIds stays null.
        groupIds[0] = new int[] {0};
        groupIds[9] = new int[] {100};
    }

    /**
     * Hands the list to refreshImages of GameCanvas and lets any exception through to the caller.
     */
    final void loadGroup(int[] ids) throws Exception {
        refreshImages(ids);
    }

    // pixel x of a map cell on the board (isometric: one tile is as wide as image 100, half as high)
    static int toScreenX(int x, int y, int rows) {
        // Adding rows keeps the result non-negative, because y is always below rows. With a 64 px
        // tile and 10 rows, cell (2, 3) gives (2 - 3 + 10) * 64 / 2 = 288. A step in x moves half
        // a tile right and a step in y half a tile left.
        return (x - y + rows) * images[100].getWidth() / 2;
    }

    // pixel y of a map cell on the board
    static int toScreenY(int x, int y) {
        // The same cell (2, 3) gives (2 + 3) * 64 / 4 = 80. Each step in x or y moves a quarter of
        // the tile width down, which matches a tile half as high as it is wide.
        return (x + y) * images[100].getWidth() / 4;
    }

    /**
     * mapKey turns the device key code into the game's key value before the loop gets it; nothing
     * is drawn here.
     */
    protected void keyPressed(int keyCode) {
        model.loop.onKeyPressed(mapKey(keyCode));
    }

    public void drawContent(Graphics g) throws Exception {
        GameEngine m = model;
        if (!m.ready) {
            return; // a state is loading: the last frame stays
        }
        // The clip is reset to the whole canvas so that a clip left from earlier drawing cannot
        // limit the background fill.
        g.setClip(0, 0, imageWidth, imageHeight);
        g.setColor(colorBack);
        g.fillRect(0, 0, imageWidth, imageHeight);
        // States 4, 10 and 12 have no case and show only the background.
        switch (m.stateId) {
            case 0:
                drawImage(g, images[0], imageWidth / 2, imageHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                // the splash waits 1.5 seconds
                int done = (int) (System.currentTimeMillis() - m.lastTime) * (imageWidth - 40) / 1500;
                // The elapsed time is scaled to the bar width over 1500 ms. With imageWidth 176
                // the bar is 136 px wide, and at 750 ms done = 750 * 136 / 1500 = 68.
                g.setColor(colorPanel);
                g.drawRect(20, imageHeight - 20, imageWidth - 40, 6);
                // The fill is capped at the bar width once 1500 ms have passed.
                g.fillRect(20, imageHeight - 20, done < imageWidth - 40 ? done : imageWidth - 40, 6);
                break;
            case 1:
                drawTitle(g, gameTitle, imageHeight / 3);
                // Integer division by 500 flips every half second, so the prompt is shown for 500
                // ms and hidden for 500 ms.
                if (System.currentTimeMillis() / 500 % 2 == 0) {
                    g.setFont(fontBold);
                    drawOutlinedString(g, anyKeyText, imageWidth / 2, imageHeight * 2 / 3, Graphics.HCENTER | Graphics.TOP, colorBlack, colorWhite);
                }
                break;
            case 2:
                drawTitle(g, gameTitle, 4);
                // order maps each row to an index into labels and descriptions. orderFlags goes by
                // row, so row i is drawn grey when orderFlags[i] is false.
                int[] order = m.order;
                String[] entries = new String[order.length];
                for (int i = 0; i < order.length; i++) {
                    entries[i] = m.labels[order[i]];
                }
                int bottom = drawList(g, entries, m.orderFlags, m.orderIndex, 30);
                // The description is drawn only when orderIndex points at a row; a value at or
                // past order.length shows the list alone.
                if (m.orderIndex < order.length) {
                    drawText(g, m.descriptions[order[m.orderIndex]], bottom + 6, imageHeight - 20 - bottom - 6, false);
                }
                // The right softkey shows labels[9] when menuMode is 0 and Back otherwise.
                drawSoftkeys(g, okText, m.menuMode == 0 ? m.labels[9] : backText);
                break;
            case 3:
                // subState picks both the title and the text: 0 shows introText and any other
                // value shows creditsText. Scrolling is on.
                drawTitle(g, "< " + m.infoLines[m.subState] + " >", 4);
                drawText(g, m.subState == 0 ? m.introText : m.creditsText, 30, imageHeight - 50, true);
                drawSoftkeys(g, okText, backText);
                break;
            case 5:
                drawTitle(g, m.menuLabels[0], 4);
                entries = new String[4];
                for (int i = 0; i < 4; i++) {
                    // Each row joins the trimmed name and the age. The description goes through
                    // order, so order[orderIndex] must be a valid index into playerDescs.
                    entries[i] = m.playerNames[i].trim() + ", " + m.playerAges[i];
                }
                bottom = drawList(g, entries, null, m.orderIndex, 23);
                drawText(g, m.playerDescs[m.order[m.orderIndex]], bottom + 3, imageHeight - 14 - bottom - 3, false);
                drawSoftkeys(g, okText, backText);
                break;
            case 6:
                drawTitle(g, m.audioTitle, 4);
                // A volume above 0 shows menuLabels[1]; zero or below shows menuLabels[2].
                drawTitle(g, "< " + m.menuLabels[m.volume > 0 ? 1 : 2] + " >", 50);
                drawText(g, m.descriptions[4], 90, imageHeight - 110, false);
                drawSoftkeys(g, okText, null);
                break;
            case 7:
                drawTitle(g, m.menuLabels[4], imageHeight / 3);
                drawSoftkeys(g, okText, backText);
                break;
            case 8:
                drawTitle(g, m.menuLabels[3], 4);
                drawList(g, m.exitOptions, null, m.subMenuIndex, 40);
                drawSoftkeys(g, okText, backText);
                break;
            case 9:
                drawBoard(g, m);
                break;
            case 11:
                drawShop(g, m);
                break;
            case 13:
                drawCards(g, m);
                break;
            case 14:
                drawTitle(g, m.rankingTitle, 4);
                g.setFont(fontBody);
                // Shows four ranks from menuIndex, two body-font lines apart from y 34, so
                // rankRounds and rankIds need at least menuIndex + 4 entries. A rank whose rounds
                // are 999 is empty: it shows its number, no name and "-" for rounds.
                for (int i = m.menuIndex; i < m.menuIndex + 4; i++) {
                    int y = 34 + (i - m.menuIndex) * 2 * fontBody.getHeight();
                    String rounds = m.rankRounds[i] == 999 ? "-" : m.rankRounds[i] + " " + m.roundTitle;
                    drawOutlinedString(g, (i + 1) + "." + (m.rankRounds[i] == 999 ? "" : m.playerNames[m.rankIds[i]]), 5, y, Graphics.LEFT | Graphics.TOP, colorBlack, colorWhite);
                    drawOutlinedString(g, rounds, imageWidth - 5, y, Graphics.RIGHT | Graphics.TOP, colorBlack, colorPanel);
                }
                // The arrow points down when menuIndex is 0 and up for any other value.
                drawOutlinedString(g, m.menuIndex == 0 ? "v" : "^", imageWidth / 2, imageHeight - 20, Graphics.HCENTER | Graphics.BOTTOM, colorBlack, colorWhite);
                drawSoftkeys(g, null, backText);
                break;
            case 15:
                drawTitle(g, m.resultTitle, 4);
                g.setFont(fontBody);
                drawOutlinedString(g, m.showMoney ? m.moneyTitle : m.roundTitle, imageWidth - 5, 30, Graphics.RIGHT | Graphics.TOP, colorBlack, colorPanel);
                for (int i = 0; i < 4; i++) {
                    // The value header sits at y 30 and the rows start one step lower, so row 0 is
                    // at 34 + 2 * fontHeight.
                    int y = 34 + (i + 1) * 2 * fontBody.getHeight();
                    int value = m.playerValuesBackup[i];
                    drawOutlinedString(g, m.playerNames[m.playerIdsBackup[i]], 5, y, Graphics.LEFT | Graphics.TOP, colorBlack, colorWhite);
                    // With showMoney the value is shown as dollars. Otherwise it is rounds, and a
                    // negative value shows as "-".
                    drawOutlinedString(g, m.showMoney ? "$" + value : (value < 0 ? "-" : "" + value), imageWidth - 5, y, Graphics.RIGHT | Graphics.TOP, colorBlack, colorPanel);
                }
                drawSoftkeys(g, okText, null);
                break;
            case 16:
                drawInfo(g, m);
                break;
        }
    }

    // the map round the camera (cellX, cellY), the cells' owners, buildings and the magnate, the pieces, the panel,
    // and over them the dice, the tabs on the user's turn, the message or the question
    private void drawBoard(Graphics g, GameEngine m) {
        GameLogic d = m.gameData;
        GameState[] units = d.units;
        int[][] cells = d.cells;
        int current = d.current;
        Image tiles = images[100];
        // w is the tile width kept by the engine and h is half of it. ox and oy put the camera
        // offset at the screen centre.
        int w = m.cellWidth, h = w / 2, rows = m.mapData.length;
        int ox = m.cellX + imageWidth / 2, oy = m.cellY + imageHeight / 2;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < m.mapData[y].length; x++) {
                int px = ox + toScreenX(x, y, rows) - w / 2, py = oy + toScreenY(x, y) - h / 2;
                // A tile is skipped only when it lies wholly off screen; px > -w lets a tile that
                // is partly past the left edge still be drawn. The source region is column 0 of
                // the sheet, at the row given by the map value times h.
                if (px > -w && px < imageWidth && py > -h && py < imageHeight) {
                    drawImageRegion(g, tiles, px, py, 0, m.mapData[y][x] * h, w, h, Graphics.TOP | Graphics.LEFT);
                    // A negative building value means there is no building. Otherwise the building
                    // is drawn over the ground tile from the same sheet.
                    if (m.buildingData[y][x] >= 0) {
                        drawImageRegion(g, tiles, px, py, 0, m.buildingData[y][x] * h, w, h, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        g.setFont(fontBold);
        for (int i = 0; i < cells.length; i++) {
            // Columns 6 and 7 of a cell hold its map x and y. Markers use the tile's centre, where
            // the tiles above subtract half a tile.
            int px = ox + toScreenX(cells[i][6], cells[i][7], rows), py = oy + toScreenY(cells[i][6], cells[i][7]);
            int owner = cells[i][GameLogic.CELL_OWNER];
            if (owner >= 0) {
                // the owner's colour, as high as the building
                int height = 6 + 4 * cells[i][GameLogic.CELL_LEVEL];
                g.setColor(playerColors[units[owner].character]);
                g.fillRect(px - 4, py - height, 8, height);
                g.setColor(colorBlack);
                g.drawRect(px - 4, py - height, 8, height);
            } else if (cells[i][GameLogic.CELL_TYPE] != 0 && cells[i][GameLogic.CELL_TYPE] != 4) {
                drawOutlinedString(g, m.cellNames[i].substring(0, 1), px, py - 7, Graphics.HCENTER | Graphics.TOP, colorBlack, colorWhite);
            }
            if (i == d.pendingTarget) {
                drawOutlinedString(g, "$", px + 6, py - 12, Graphics.HCENTER | Graphics.TOP, colorBlack, colorGold);
            }
        }
        for (int i = 0; i < units.length; i++) {
            // A bonus of 999 marks a player out of the game, as the bankruptcy test shows. That
            // player's piece is not drawn and their money shows as "-".
            if (units[i].bonus != 999) {
                int cell = units[i].offset;
                // Each piece is shifted 4 px right and 2 px down per unit index so that pieces on
                // one cell stay apart. The current player's ring is drawn in white.
                int px = ox + toScreenX(cells[cell][6], cells[cell][7], rows) - 10 + 4 * i;
                int py = oy + toScreenY(cells[cell][6], cells[cell][7]) - 8 + 2 * i;
                g.setColor(playerColors[units[i].character]);
                g.fillArc(px, py, 9, 9, 0, 360);
                g.setColor(i == current ? colorWhite : colorBlack);
                g.drawArc(px, py, 9, 9, 0, 360);
            }
        }
        // the panel: the round and whose turn, the cell the piece stands on, everybody's money
        g.setColor(colorBlack);
        // These 28 px black bars at the top and bottom hold the panel text.
        g.fillRect(0, 0, imageWidth, 28);
        g.fillRect(0, imageHeight - 28, imageWidth, 28);
        int cell = units[current].offset;
        // A building name is added only when the cell has an owner, and it is picked by the cell's
        // level.
        String where = m.cellNames[cell] + (cells[cell][GameLogic.CELL_OWNER] >= 0 ? ", " + m.buildingNames[cells[cell][GameLogic.CELL_LEVEL]] : "");
        drawOutlinedString(g, m.roundTitle + " " + d.turn, 2, 1, Graphics.LEFT | Graphics.TOP, colorBlack, colorWhite);
        drawOutlinedString(g, m.playerNames[units[current].character].trim(), imageWidth - 2, 1, Graphics.RIGHT | Graphics.TOP, colorBlack, playerColors[units[current].character]);
        drawOutlinedString(g, where, 2, 14, Graphics.LEFT | Graphics.TOP, colorBlack, colorPanel);
        for (int i = 0; i < units.length; i++) {
            g.setColor(playerColors[units[i].character]);
            // Each player has a 44 px column: a colour swatch, then the money.
            g.fillRect(i * 44 + 1, imageHeight - 25, 6, 6);
            drawOutlinedString(g, units[i].bonus == 999 ? "-" : "" + units[i].money, i * 44 + 9, imageHeight - 28, Graphics.LEFT | Graphics.TOP, colorBlack, colorWhite);
        }
        // The dice are drawn while diceDone is false.
        if (!m.diceDone) {
            drawDie(g, imageWidth / 2 - 24, imageHeight / 2 - 40, m.diceValues[0]);
            drawDie(g, imageWidth / 2 + 4, imageHeight / 2 - 40, m.diceValues[1]);
        }
        // At most one overlay is drawn. A pending message comes first, then a question, then the
        // move totals, then the tabs; a later one never shows while an earlier condition holds.
        if (m.textDirty) {
            drawText(g, m.lastText, imageHeight - 66, 36, true);
            // lineCount is copied right after the message is drawn, so messageLines holds this
            // message's count once a paint has run.
            m.messageLines = lineCount;
            drawSoftkeys(g, okText, null);
        } else if (d.awaitingChoice) {
            drawText(g, m.lastText, imageHeight - 98, 68, true);
            drawSoftkeys(g, okText, backText);
        } else if (d.phase == GameLogic.PHASE_MOVE && m.diceDone) {
            drawOutlinedString(g, fill(m.messages[3], m.diceTotal), imageWidth / 2, imageHeight - 56, Graphics.HCENTER | Graphics.TOP, colorBlack, colorWhite);
            drawOutlinedString(g, fill(m.messages[4], d.steps), imageWidth / 2, imageHeight - 43, Graphics.HCENTER | Graphics.TOP, colorBlack, colorWhite);
        } else if (d.phase == GameLogic.PHASE_START_TURN && units[current].aiLevel == 0) {
            for (int i = 0; i < 4; i++) {
                g.setColor(i == m.tabIndex ? colorBar : colorPanel);
                g.fillRect(i * 44 + 1, imageHeight - 46, 42, 16);
                drawOutlinedString(g, m.menuTabs[i], i * 44 + 22, imageHeight - 44, Graphics.HCENTER | Graphics.TOP, colorBlack, colorWhite);
            }
            drawSoftkeys(g, okText, m.menuLabels[3]);
        }
    }

    /**
     * Draws a 20 px die whose pips come from threshold tests. For 5: the centre (odd), two corners
     * (> 1) and the other two corners (> 3), making five. For 6: four corners and the two side
     * pips.
     */
    private void drawDie(Graphics g, int x, int y, int value) {
        g.setColor(colorWhite);
        g.fillRoundRect(x, y, 20, 20, 6, 6);
        g.setColor(colorBlack);
        g.drawRoundRect(x, y, 20, 20, 6, 6);
        // pips: the centre for odd values, then the corners, then the middle of the sides
        if (value % 2 == 1) {
            g.fillRect(x + 9, y + 9, 3, 3);
        }
        if (value > 1) {
            g.fillRect(x + 4, y + 4, 3, 3);
            g.fillRect(x + 14, y + 14, 3, 3);
        }
        if (value > 3) {
            g.fillRect(x + 14, y + 4, 3, 3);
            g.fillRect(x + 4, y + 14, 3, 3);
        }
        if (value == 6) {
            g.fillRect(x + 4, y + 9, 3, 3);
            g.fillRect(x + 14, y + 9, 3, 3);
        }
    }

    // State 11: the cards of the shop, four at a time, their prices, the selected card's description and the money
    private void drawShop(Graphics g, GameEngine m) {
        GameLogic d = m.gameData;
        int[][] options = d.options;
        int selected = m.orderIndex;
        drawTitle(g, m.cardShopTitle, 4);
        g.setFont(fontBody);
        // Shows up to four rows from shopTop, 17 px each from y 24, and stops at the end of
        // options. options[i][0] is the card index used for the name and the slot, and a positive
        // options[i][1] draws the row in white rather than grey.
        for (int i = m.shopTop; i < m.shopTop + 4 && i < options.length; i++) {
            int y = 24 + (i - m.shopTop) * 17;
            if (i == selected) {
                g.setColor(colorBar);
                g.fillRect(3, y, imageWidth - 6, 17);
            }
            int color = options[i][1] > 0 ? colorWhite : colorGrey;
            drawOutlinedString(g, m.cardNames[options[i][0]], 5, y + 1, Graphics.LEFT | Graphics.TOP, colorBlack, color);
            // The price is column 1 of that card's entry in slots.
            drawOutlinedString(g, "$" + d.slots[options[i][0]][1], imageWidth - 5, y + 1, Graphics.RIGHT | Graphics.TOP, colorBlack, color);
        }
        drawOutlinedString(g, m.moneyTitle + ": $" + d.units[d.current].money, 5, imageHeight - 31, Graphics.LEFT | Graphics.TOP, colorBlack, colorPanel);
        // The description is drawn only when the selection is a real row.
        if (selected < options.length) {
            drawText(g, m.cardDescs[options[selected][0]], 95, imageHeight - 32 - 95, false);
        }
        drawSoftkeys(g, okText, backText);
    }

    // State 13: the cards held, the dice totals or the players to aim at, one at a time
    private void drawCards(Graphics g, GameEngine m) {
        drawTitle(g, m.menuTabs[1], 4);
        int[] list = m.order;
        int selected = m.orderIndex;
        // A null or empty list shows noCardText. Otherwise mode 1 lists card indices, mode 3 plain
        // numbers, and any other mode unit indices, whose character picks the name.
        if (list == null || list.length == 0) {
            drawTitle(g, m.noCardText, 50);
        } else if (selected < list.length) {
            int mode = m.gameData.mode;
            String entry = mode == 1 ? m.cardNames[list[selected]]
                    : (mode == 3 ? "" + list[selected] : m.playerNames[m.gameData.units[list[selected]].character].trim());
            drawTitle(g, "< " + entry + " >", 40);
            g.setFont(fontBold);
            // The counter shows the position, for example "2/11".
            drawOutlinedString(g, (selected + 1) + "/" + list.length, imageWidth / 2, 62, Graphics.HCENTER | Graphics.TOP, colorBlack, colorPanel);
            if (mode == 1) {
                drawText(g, m.cardDescs[list[selected]], 80, imageHeight - 14 - 80, false);
            }
        }
        drawSoftkeys(g, okText, backText);
    }

    // State 16: a player's money, cities and cards
    private void drawInfo(Graphics g, GameEngine m) {
        drawTitle(g, m.menuTabs[2], 4);
        GameState unit = m.gameData.units[m.infoPlayer];
        g.setColor(playerColors[unit.character]);
        g.fillRect(10, 26, imageWidth - 20, 18);
        drawTitle(g, "< " + m.playerNames[unit.character].trim() + " >", 26);
        // There are three fixed lines plus one per held card, drawn 17 px apart from y 52. Only
        // the first cardCount entries of cards are read.
        String[] lines = new String[3 + unit.cardCount];
        lines[0] = m.moneyTitle + ": $" + unit.money;
        lines[1] = citiesText + ": " + m.cityCounts[m.infoPlayer];
        lines[2] = m.menuTabs[1] + ":";
        for (int i = 0; i < unit.cardCount; i++) {
            lines[3 + i] = "  " + m.cardNames[unit.cards[i]];
        }
        g.setFont(fontBody);
        for (int i = 0; i < lines.length; i++) {
            drawOutlinedString(g, lines[i], 10, 52 + i * 17, Graphics.LEFT | Graphics.TOP, colorBlack, colorWhite);
        }
        drawSoftkeys(g, null, backText);
    }

    // a message with its @ filled in
    private static String fill(String text, int value) {
        // Replaces only the first '@': "Total @" with 7 gives "Total 7". A text without '@' gives
        // indexOf -1, and substring(0, -1) throws, so every text passed here must contain one.
        int at = text.indexOf('@');
        return text.substring(0, at) + value + text.substring(at + 1);
    }

    private void drawTitle(Graphics g, String title, int y) {
        g.setFont(fontTitle);
        drawOutlinedString(g, title, imageWidth / 2, y, Graphics.HCENTER | Graphics.TOP, colorBlack, colorWhite);
    }

    // one entry a line from y, the selected one on a bar, those not available in grey; returns the y below the list
    private int drawList(Graphics g, String[] entries, boolean[] enabled, int selected, int y) {
        g.setFont(fontBody);
        // The row height is the font height plus 1. With a 14 px font, three rows from y 30 return
        // 30 + 3 * 15 = 75. When enabled is null, every row is drawn white.
        int lineHeight = fontBody.getHeight() + 1;
        for (int i = 0; i < entries.length; i++) {
            if (i == selected) {
                g.setColor(colorBar);
                g.fillRect(10, y + i * lineHeight, imageWidth - 20, lineHeight);
            }
            boolean available = enabled == null || enabled[i];
            drawOutlinedString(g, entries[i], imageWidth / 2, y + i * lineHeight + 1, Graphics.HCENTER | Graphics.TOP, colorBlack, available ? colorWhite : colorGrey);
        }
        return y + entries.length * lineHeight;
    }

    // wrapped text on a panel from y, height pixels high, scrolled when scroll is true
    private void drawText(Graphics g, String text, int y, int height, boolean scroll) {
        // The panel is inset 3 px on each side. The text starts 2 px further in, with a 1 px
        // margin at the top and bottom.
        g.setColor(colorPanel);
        g.fillRect(3, y, imageWidth - 6, height);
        g.setColor(colorBlack);
        g.setFont(fontBody);
        drawWrappedText(g, text, 5, y + 1, imageWidth - 14, height - 2, scroll, true);
    }

    private void drawSoftkeys(Graphics g, String left, String right) {
        drawLeftSoftkey(g, null, left, true);
        drawRightSoftkey(g, null, right, true);
    }
}
