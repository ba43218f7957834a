package game;

import com.game.GameCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * The game's screen.
 * <p>Loads the images each state needs, hands the keys to the game loop and
 * draws the state that the GameEngine is in.</p>
 */
public final class GameScreen extends GameCanvas {

    GameEngine model;

    static final int colorBack = 0x336600, colorPanel = 0xCCCC99, colorBar = 0x669933, colorGrey = 0x999999,
            colorBlack = 0x000000, colorWhite = 0xFFFFFF;

    static final String gameTitle = "Monopoly", anyKeyText = "Press any key", okText = "OK", backText = "Back";

    // image indices each state needs, indexed by state; null where none
    int[][] groupIds = new int[17][];

    public GameScreen() {
        // a 6 character scheme, then the resource; image 100 holds the map tiles
        String[] imageFiles = new String[101];
        imageFiles[0] = "image:/splash.png";
        imageFiles[100] = "image:/tiles.png";
        setImageNames(imageFiles);
        groupIds[0] = new int[] {0};
        groupIds[9] = new int[] {100};
    }

    final void loadGroup(int[] ids) throws Exception {
        refreshImages(ids);
    }

    // pixel x of a map cell on the board (isometric: one tile is as wide as image 100, half as high)
    static int toScreenX(int x, int y, int rows) {
        return (x - y + rows) * images[100].getWidth() / 2;
    }

    // pixel y of a map cell on the board
    static int toScreenY(int x, int y) {
        return (x + y) * images[100].getWidth() / 4;
    }

    protected void keyPressed(int keyCode) {
        model.board.onKeyPressed(mapKey(keyCode));
    }

    public void drawContent(Graphics g) throws Exception {
        GameEngine m = model;
        if (!m.ready) {
            return; // a state is loading: the last frame stays
        }
        g.setClip(0, 0, imageWidth, imageHeight);
        g.setColor(colorBack);
        g.fillRect(0, 0, imageWidth, imageHeight);
        switch (m.stateId) {
            case 0:
                drawImage(g, images[0], imageWidth / 2, imageHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                // the splash waits 1.5 seconds
                int done = (int) (System.currentTimeMillis() - m.lastTime) * (imageWidth - 40) / 1500;
                g.setColor(colorPanel);
                g.drawRect(20, imageHeight - 20, imageWidth - 40, 6);
                g.fillRect(20, imageHeight - 20, done < imageWidth - 40 ? done : imageWidth - 40, 6);
                break;
            case 1:
                drawTitle(g, gameTitle, imageHeight / 3);
                if (System.currentTimeMillis() / 500 % 2 == 0) {
                    g.setFont(fontBold);
                    drawOutlinedString(g, anyKeyText, imageWidth / 2, imageHeight * 2 / 3, Graphics.HCENTER | Graphics.TOP, colorBlack, colorWhite);
                }
                break;
            case 2:
                drawTitle(g, gameTitle, 4);
                int[] order = m.order;
                String[] entries = new String[order.length];
                for (int i = 0; i < order.length; i++) {
                    entries[i] = m.labels[order[i]];
                }
                int bottom = drawList(g, entries, m.orderFlags, m.orderIndex, 30);
                if (m.orderIndex < order.length) {
                    drawText(g, m.descriptions[order[m.orderIndex]], bottom + 6, imageHeight - 20 - bottom - 6, false);
                }
                drawSoftkeys(g, okText, m.rollMode == 0 ? m.labels[9] : backText);
                break;
            case 3:
                drawTitle(g, "< " + m.infoLines[m.subState] + " >", 4);
                drawText(g, m.subState == 0 ? m.introText : m.creditsText, 30, imageHeight - 50, true);
                drawSoftkeys(g, okText, backText);
                break;
            case 5:
                drawTitle(g, m.menuLabels[0], 4);
                entries = new String[4];
                for (int i = 0; i < 4; i++) {
                    entries[i] = m.playerNames[i].trim() + ", " + m.playerAges[i];
                }
                bottom = drawList(g, entries, null, m.orderIndex, 23);
                drawText(g, m.playerDescs[m.order[m.orderIndex]], bottom + 3, imageHeight - 14 - bottom - 3, false);
                drawSoftkeys(g, okText, backText);
                break;
            case 6:
                drawTitle(g, m.audioTitle, 4);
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
            case 14:
                drawTitle(g, m.rankingTitle, 4);
                g.setFont(fontBody);
                for (int i = m.menuIndex; i < m.menuIndex + 4; i++) {
                    int y = 34 + (i - m.menuIndex) * 2 * fontBody.getHeight();
                    String rounds = m.rankMoney[i] == 999 ? "-" : m.rankMoney[i] + " " + m.roundTitle;
                    drawOutlinedString(g, (i + 1) + "." + (m.rankMoney[i] == 999 ? "" : m.playerNames[m.rankIds[i]]), 5, y, Graphics.LEFT | Graphics.TOP, colorBlack, colorWhite);
                    drawOutlinedString(g, rounds, imageWidth - 5, y, Graphics.RIGHT | Graphics.TOP, colorBlack, colorPanel);
                }
                drawOutlinedString(g, m.menuIndex == 0 ? "v" : "^", imageWidth / 2, imageHeight - 20, Graphics.HCENTER | Graphics.BOTTOM, colorBlack, colorWhite);
                drawSoftkeys(g, null, backText);
                break;
            case 15:
                drawTitle(g, m.resultTitle, 4);
                g.setFont(fontBody);
                drawOutlinedString(g, m.showPrices ? m.moneyTitle : m.roundTitle, imageWidth - 5, 30, Graphics.RIGHT | Graphics.TOP, colorBlack, colorPanel);
                for (int i = 0; i < 4; i++) {
                    int y = 34 + (i + 1) * 2 * fontBody.getHeight();
                    int value = m.playerValuesBackup[i];
                    drawOutlinedString(g, m.playerNames[m.playerIdsBackup[i]], 5, y, Graphics.LEFT | Graphics.TOP, colorBlack, colorWhite);
                    drawOutlinedString(g, m.showPrices ? "$" + value : (value < 0 ? "-" : "" + value), imageWidth - 5, y, Graphics.RIGHT | Graphics.TOP, colorBlack, colorPanel);
                }
                drawSoftkeys(g, okText, null);
                break;
            default:
                drawTitle(g, "State " + m.stateId, imageHeight / 2);
        }
    }

    private void drawTitle(Graphics g, String title, int y) {
        g.setFont(fontTitle);
        drawOutlinedString(g, title, imageWidth / 2, y, Graphics.HCENTER | Graphics.TOP, colorBlack, colorWhite);
    }

    // one entry a line from y, the selected one on a bar, those not available in grey; returns the y below the list
    private int drawList(Graphics g, String[] entries, boolean[] enabled, int selected, int y) {
        g.setFont(fontBody);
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
