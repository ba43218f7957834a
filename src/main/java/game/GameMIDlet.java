package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    GameScreen gameCanvas = new GameScreen();
    GameEngine gameLogic = new GameEngine();
    GameLoop controller = null;
    boolean initialized = true;

    public void startApp() {
        if (initialized) {
            gameLogic.canvas = gameCanvas;
            gameCanvas.model = gameLogic;
            gameLogic.midlet = this;
            GameLoop.canvas = gameLogic;
            GameLoop.sound = gameCanvas;
            controller = new GameLoop();
            gameLogic.board = controller;
            initialized = false;
        }
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public void pauseApp() {
        gameLogic.stopSound();
    }

    public void destroyApp(boolean unconditional) {
        gameLogic.stopSound();
        controller = null;
        gameCanvas = null;
        gameLogic = null;
        notifyDestroyed();
    }
}
