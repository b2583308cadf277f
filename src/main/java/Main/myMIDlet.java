/*
 * Hosts the game on one GameCanvas shown on the MIDlet's Display. The first startApp creates the
 * canvas; a later startApp, after pauseApp called hideNotify, calls showNotify on that same canvas
 * before showing it again.
 */
package Main;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class myMIDlet extends MIDlet {

    Display display = Display.getDisplay(this);
    GameCanvas gameCanvas;

    protected void startApp() throws MIDletStateChangeException {
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas(this);
        } else {
            gameCanvas.showNotify();
        }

        display.setCurrent(gameCanvas);
    }

    protected void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.hideNotify();
        }
    }

    protected void destroyApp(boolean arg0)
        throws MIDletStateChangeException {}


    /**
     * Calls destroyApp before notifyDestroyed; if destroyApp throws, the exception is printed and
     * notifyDestroyed is skipped.
     */
    public final void exit() {
        try {
            destroyApp(false);
            this.notifyDestroyed();
        } catch (MIDletStateChangeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the platform to open a fixed address; a ConnectionNotFoundException is only printed.
     */
    public void openPurchasePage() {
        try {
            platformRequest("http://games.example/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID");
        } catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
