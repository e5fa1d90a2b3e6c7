import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class WPT2 extends MIDlet {

    public GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after every pause; the canvas and its game survive it.
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            this.canvas.stop();
        }
    }

    // Hands url to the platform, then ends the MIDlet unless noExit
    public final void launch(String url, boolean noExit) {
        if (url != null) {
            try {
                platformRequest(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!noExit) {
            destroyApp(true);
            notifyDestroyed();
        }
    }
}
