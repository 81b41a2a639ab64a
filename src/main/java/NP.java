import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class NP extends MIDlet {
    
    public static NP np;
    public static Game main = null;
    public static int midletState = 0;
    public static Display display;
    private static Thread gameThread;
    
    public byte replics = 1;
    public byte hints = 1;
    public byte sound = 1;
    
    public NP() {
        np = this;
        display = Display.getDisplay(this);
        main = new Game();
        gameThread = new Thread(main);
    }    
    
    /**
     * A Thread can be started only once, so it starts only while midletState is 0. Resuming from
     * pause (state 2) just clears the paused flag; the canvas is set again only when it is not
     * current, since setting the current one again hides it on MicroEmulator.
     */
    public void startApp() {
        if (display.getCurrent() != main)
            display.setCurrent(main);
        if (midletState == 0)
            gameThread.start();
        midletState = 1;
        
        if (main != null) {
            main.paused = false;
        }
    }    
    
    public void pauseApp() {
        midletState = 2;
        
        if (main != null) {
            main.paused = true;
        }
    }
    
    /**
     * Resetting midletState to 0 lets a later startApp start a thread again.
     */
    public void destroyApp(boolean unconditional) {
        gameThread = null;
        main = null;
        display = null;
        midletState = 0;
        notifyDestroyed();
    }
}
