package game;

import static org.junit.Assert.assertEquals;

import com.game.GameCanvas;

import javax.microedition.lcdui.Image;

/**
 * What the tests share: the started game as GameMIDlet joins it, its keys
 * and a frame of its screen.
 */
public abstract class GameTest {

    public GameMIDlet midlet;

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    GameEngine engine() {
        return midlet.gameLogic;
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
        for (int i = 0; i < 200 && !(engine().stateId == state && engine().ready); i++) {
            Thread.sleep(50);
        }
        assertEquals("state", state, engine().stateId);
    }

    // draws one frame, as the screen's thread does
    void paint() throws Exception {
        screen().drawContent(Image.createImage(GameCanvas.imageWidth, GameCanvas.imageHeight).getGraphics());
    }

    // from the start to the main menu
    void toMainMenu() throws InterruptedException {
        waitState(1);
        press('5');
        waitState(2);
    }
}
