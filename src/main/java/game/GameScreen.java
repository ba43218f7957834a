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
        g.setColor(0x336600);
        g.fillRect(0, 0, imageWidth, imageHeight);
        g.setFont(fontTitle);
        drawOutlinedString(g, "State " + model.stateId, imageWidth / 2, imageHeight / 2, Graphics.HCENTER | Graphics.TOP, 0x000000, 0xFFFFFF);
    }
}
