/*
 * The MIDP canvas and main loop. A thread aims for one frame every 40 ms, letting the current
 * screen lay out and update its components into an off-screen buffer, then repainting so paint
 * copies that buffer to the display. Key events set static volatile flags that screens read and
 * clear; setMode switches between entries of screens and clears every flag.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends javax.microedition.lcdui.Canvas implements Runnable, Renderer
{

    static volatile boolean confirm;
    static volatile boolean enter;
    static volatile boolean back;
    static volatile boolean prev;
    static volatile boolean next;
    static volatile boolean menuPressed;
    /**
     * Soft keys: index 0 for -6 and index 1 for -7, which also sets menuPressed.
     */
    static boolean softKeys[] = new boolean[2];
    private static volatile boolean keyHit;
    static Sound audio;
    static GameMIDlet midlet;
    static GameMIDlet listener;
    MatchScreen2 screens[];
    Image layers[] = new Image[2];
    boolean needsRepaint;
    MatchScreen2 current;
    volatile boolean running;
    volatile int frames;
    private int loading;
    private Image buffer;

    public Game() throws Exception
    {
        setFullScreenMode(true);
        buffer = Image.createImage(Screen.screenWidth, Screen.screenHeight);
        Screen.graphics = buffer.getGraphics();
        Screen.canvas = this;
        audio = new Sound();
        screens = new MatchScreen2[] {
            new SplashScreen(), null, new GameScreen2(), new MatchScreen()
        };
        for(int i = 0; i < screens.length; i++)
            if(screens[i] != null)
                screens[i].focusIndex = i;
    }

    public void start()
    {
        running = true;
        new Thread(this).start();
    }

    public void run()
    {
        String lastError = null;
        for(; running; frames++)
        {
            long start = System.currentTimeMillis();
            // The blink flag flips every 8 frames; keeping the previous one lets components notice
            // the change.
            Sprite.prevVisibleFlag = Sprite.visibleFlag;
            Sprite.visibleFlag = frames >> 3 & 1;
            try
            {
                if(current == null)
                    setMode(0);
                current.layoutComponents();
                // The repaint request is cleared before updating, so one made during the update
                // applies next frame.
                boolean force = needsRepaint;
                needsRepaint = false;
                current.updateComponents(force);
            }
            catch(Exception x)
            {
                // An exception is printed only when it differs from the last one, and the loop
                // goes on.
                if(!x.toString().equals(lastError))
                    x.printStackTrace();
                lastError = x.toString();
            }
            flush();
            // Sleeps what is left of 40 ms but at least 5; e.g. a 30 ms frame sleeps 10, a 38 ms
            // frame sleeps 5.
            long wait = 40 - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(wait > 5 ? wait : 5);
            }
            catch(InterruptedException x) { }
        }
    }

    private void flush()
    {
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g)
    {
        g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    public void render(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
    }

    public void setMode(int slot)
    {
        MatchScreen2 old = current;
        if(old != null)
            old.deactivate();
        // Clearing the flags keeps a key pressed on the old screen from acting on the new one.
        confirm = enter = back = prev = next = menuPressed = keyHit = false;
        softKeys[0] = softKeys[1] = false;
        current = screens[slot];
        current.activate();
        needsRepaint = true;
    }

    public void beginLoading()
    {
        // Calls nest: only the first draws the loading bar, and endLoading counts down without
        // going below zero.
        if(loading++ == 0)
        {
            Graphics g = Screen.graphics;
            Screen.resetClip(g);
            g.setColor(0);
            g.fillRect(180, 326, 120, 14);
            g.setColor(0xffffff);
            g.drawRect(180, 326, 119, 13);
            g.fillRect(184, 330, 112, 6);
            flush();
        }
    }

    public void endLoading()
    {
        if(loading > 0)
            loading--;
        needsRepaint = true;
    }

    public static boolean anyKeyPressed()
    {
        // Reads and clears in one call, so each key hit is reported once.
        boolean hit = keyHit;
        keyHit = false;
        return hit;
    }

    protected void keyPressed(int keyCode)
    {
        keyHit = true;
        switch(keyCode)
        {
        // Both the negative key codes and the numeric keys map to each action.
        case -1: case KEY_NUM2: prev = true; break;
        case -2: case KEY_NUM8: next = true; break;
        case -3: case KEY_NUM4: back = true; break;
        case -4: case KEY_NUM6: enter = true; break;
        case -5: case KEY_NUM5: confirm = true; break;
        case -6: softKeys[0] = true; break;
        case -7: softKeys[1] = true; menuPressed = true; break;
        default: break;
        }
    }

    protected void keyRepeated(int keyCode)
    {
        // Only the four direction inputs repeat while held.
        if(keyCode >= -4 && keyCode <= -1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM8 || keyCode == KEY_NUM4 || keyCode == KEY_NUM6)
            keyPressed(keyCode);
    }
}
