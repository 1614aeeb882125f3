package BelraLor;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Application entry point and screen manager.
 *
 * Handles the MIDlet lifecycle (startApp / pauseApp / destroyApp) and
 * switches between the splash screen, the menu canvas and the game canvas.
 */
public final class BelraLor extends MIDlet {

    /** Singleton reference for Display access. */
    public static BelraLor midlet = null;

    /** The game canvas, created once and reused. */
    public static GameCanvas2 gameScreen = null;

    /** Set whenever the shown screen is switched. */
    public static boolean transitioning = false;

    public static boolean ready = false;

    /** Currently displayed screen. */
    public static Displayable currentScreen = null;

    /**
     * The constructor publishes this instance before anything else, because the static helpers
     * below pass midlet to Display.getDisplay.
     */
    public BelraLor() {
        midlet = this;
        // GameData's constructor sets GameData.instance, which startLoading later hands to its
        // thread, and reads the screen size and the saved list and settings. The intro images must
        // be loaded before startApp shows the splash.
        GameData loader = new GameData();
        loader.loadIntroImages();
    }

    /**
     * Drop the current menu canvas, reset its static state and show a new
     * one for the given stage.
     *
     * @param stage the stage to start.
     */
    public static final void startStage(byte stage) {
        // startStage throws away any existing menu canvas and builds a new GameCanvas for the
        // stage, so a stage switch always starts from fresh static UI state.
        transitioning = true;
        if (GameCanvas.instance != null) {
            GameCanvas.instance = null;
            currentScreen = null;
        }
        // loadGameImages keeps images that are already loaded, so repeated stage switches load
        // each file only once.
        GameData.loadGameImages();
        // Reset UI state for the new stage.
        GameCanvas.menuIndex         = 0;
        GameCanvas.cursorCol         = 0;
        GameCanvas.cursorRow         = 0;
        GameCanvas.optionIndex       = 0;
        GameCanvas.blinkFrame        = 0;
        GameCanvas.aboutScroll       = 0;
        GameCanvas.helpScroll        = 0;
        // Stages 9 and 2 clear GameCanvas2.running; only stage 2 also restarts the music.
        if (stage == 9 || stage == 2) {
            GameCanvas2.running = false;
            if (stage == 2) {
                GameData.updateMusic(true);
            }
        }
        // A negative newScoreIndex starts the list at the top; otherwise the list opens on that
        // entry.
        if (GameData.newScoreIndex < 0) {
            GameCanvas.listIndex = 0;
        } else {
            GameCanvas.listIndex = GameData.newScoreIndex;
        }
        GameCanvas.instance = new GameCanvas(stage);
        currentScreen = GameCanvas.instance;
        Display.getDisplay(midlet).setCurrent(currentScreen);
    }

    /**
     * Start a new game. The game canvas is created on first use and
     * reused afterwards.
     */
    public static final void startGame() {
        // The menu loop is stopped before the game canvas takes over the display.
        GameCanvas.running = false;
        transitioning = true;
        if (gameScreen == null) {
            // Created only on the first round; every later round reuses this canvas, so round
            // state lives in its statics and is reset there.
            gameScreen = new GameCanvas2();
        }
        GameCanvas.roundInProgress = true;
        // The state is set before the canvas is shown and before its thread starts.
        GameCanvas2.state = -1;
        currentScreen = gameScreen;
        Display.getDisplay(midlet).setCurrent(currentScreen);
        // The canvas is shown before its thread starts, and the rebuild flag is raised only after
        // the thread is running.
        gameScreen.startThread();
        GameCanvas2.rebuildRequested = true;
    }

    /**
     * Show the existing game canvas again without rebuilding it.
     */
    public static final void resumeGame() {
        GameCanvas.running = false;
        transitioning = true;
        // Requests a collection before the game canvas is shown again; unlike startGame, nothing
        // is rebuilt and no thread is started.
        System.gc();
        // The flags are raised before the canvas is shown again.
        GameCanvas2.pauseRequested = true;
        GameCanvas2.redrawPending  = true;
        currentScreen = gameScreen;
        Display.getDisplay(midlet).setCurrent(currentScreen);
    }

    /**
     * Called by the AMS on MIDlet start and on resume from pause.
     */
    protected final void startApp() throws MIDletStateChangeException {
        // A non-null currentScreen means this is a resume from pause rather than a first start.
        if (currentScreen != null) {
            if (currentScreen instanceof SplashCanvas) {
                // Only restart the music once the splash is in phase 4 or 5.
                if (SplashCanvas.phase == 4
                        || SplashCanvas.phase == 5) {
                    GameData.updateMusic(true);
                }
            } else {
                GameData.updateMusic(true);
            }
            // For a screen other than the game canvas, showing it again is all a resume does.
            Display.getDisplay(midlet).setCurrent(currentScreen);
            // On a resume into the game, only the pause and redraw flags are raised; the game is
            // not restarted.
            if (currentScreen instanceof GameCanvas2) {
                GameCanvas2.pauseRequested = true;
                GameCanvas2.redrawPending  = true;
                return;
            }
        } else {
            // The first start always opens on the splash screen.
            currentScreen = new SplashCanvas();
            Display.getDisplay(midlet).setCurrent(currentScreen);
        }
    }

    /**
     * Called when the MIDlet is paused: flags the game for pausing and
     * stops the music.
     */
    protected final void pauseApp() {
        // The && binds tighter than ||, so state 2 raises the flags whatever screen is shown,
        // while state 0 raises them only on the game canvas.
        if (currentScreen instanceof GameCanvas2 && GameCanvas2.state == 0 || GameCanvas2.state == 2) {
            GameCanvas2.resumeRequested = true;
            GameCanvas2.pauseRequested  = true;
            GameCanvas2.redrawPending   = true;
        }
        // Music stops on every pause, whatever screen is current.
        GameData.updateMusic(false);
    }

    /**
     * Called by the AMS on application shutdown.
     * Stops the screen loops, unloads resources and signals the AMS that
     * the MIDlet has been destroyed.
     * @param flag unused.
     */
    protected final void destroyApp(boolean flag) throws MIDletStateChangeException {
        // The loops are stopped before the images are unloaded, then the AMS is told the MIDlet is
        // gone.
        SplashCanvas.running = false;
        GameCanvas.running   = false;
        GameCanvas2.running  = false;
        GameData.unloadImages();
        // midlet is this same instance, published by the constructor.
        midlet.notifyDestroyed();
    }
}
