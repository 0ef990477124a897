/*
 * Creates the single canvas and starts its loop thread when constructed, then shows that canvas
 * whenever the platform starts the application.
 */
package rpg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RPGMidlet extends MIDlet {
    static GameCanvas canvas;
    private Display display = Display.getDisplay(this);

    public RPGMidlet() {
        canvas = new GameCanvas(this);
        new Thread(canvas).start();
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void pauseApp() {
    }

    public final void startApp() {
        this.display.setCurrent(canvas);
    }
}
