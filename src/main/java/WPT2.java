import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas owns the running game and the profile; the MIDlet keeps it from first start to
 * destroy.
 */
public final class WPT2 extends MIDlet {

    public GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after every pause; the canvas and its game survive it.
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
        } else {
            this.canvas.showNotify();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    // The host may pause without hiding the canvas; the game pauses either way.
    protected void pauseApp() {
        this.canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        // The canvas is still null when the MIDlet is destroyed before its first startApp.
        if (this.canvas != null) {
            this.canvas.stop();
            // The coins of a finished game are only added in memory; they are saved however the
            // MIDlet ends.
            this.canvas.profile.commit();
        }
    }

    // Hands url to the platform, then ends the MIDlet unless noExit
    public final void launch(String url, boolean noExit) {
        if (url != null) {
            try {
                // A failed request is only printed, and the MIDlet still ends unless noExit.
                platformRequest(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!noExit) {
            // notifyDestroyed does not call destroyApp, so the stop and the profile commit run
            // here first.
            destroyApp(true);
            notifyDestroyed();
        }
    }
}
