package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private DeviceScreen screen;

    /**
     * The first call builds the screen and starts its loop; later calls come back from a pause.
     */
    public void startApp() {
        // A call after pauseApp finds the screen already built and only resumes the active screen.
        if (this.screen == null) {
            this.screen = new DeviceScreen(this);
            Display.getDisplay(this).setCurrent(this.screen);
            this.screen.start();
        } else {
            this.screen.activeScreen.onResume();
        }
    }

    public void pauseApp() {
        this.screen.activeScreen.onPause();
        // The tune is stopped here and not restarted in startApp.
        SoundPlayer.stopCurrent();
    }

    public void destroyApp(boolean unconditional) {
        // destroyApp can come before startApp has built the screen.
        if (this.screen != null) {
            this.screen.stop();
        }
    }
}
