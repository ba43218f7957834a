/*
 * Hosts the game as a MIDlet: it cross-links screen, engine and loop once, shows the screen on
 * every start, and stops sound on pause and destroy.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    GameScreen gameCanvas = new GameScreen();
    GameEngine engine = new GameEngine();
    GameLoop controller = null;
    boolean firstStart = true;

    public void startApp() {
        // The platform may call startApp again after pauseApp, so this flag keeps the objects from
        // being relinked; GameLoop's static fields are set before the loop is constructed.
        if (firstStart) {
            engine.canvas = gameCanvas;
            gameCanvas.model = engine;
            engine.midlet = this;
            GameLoop.canvas = engine;
            GameLoop.screen = gameCanvas;
            controller = new GameLoop();
            engine.loop = controller;
            firstStart = false;
        }
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public void pauseApp() {
        engine.stopSound();
    }

    public void destroyApp(boolean unconditional) {
        engine.stopSound();
        controller = null;
        gameCanvas = null;
        engine = null;
        notifyDestroyed();
    }
}
