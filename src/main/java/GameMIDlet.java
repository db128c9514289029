/*
 * Runs the game as a MIDlet. The first start builds a Game, starts it and shows it, and a failed
 * build ends the application. Exiting saves the settings held by screen slot 2, stops the game
 * loop and the audio, then reports the MIDlet destroyed.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{

    private Game game;

    protected void startApp()
    {
        Game.midlet = this;
        // The null check keeps a resume after a pause from building a second Game; it only shows
        // the existing one again.
        if(game == null)
        {
            try
            {
                game = new Game();
            }
            catch(Exception x)
            {
                x.printStackTrace();
                notifyDestroyed();
                return;
            }
            game.start();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        if(game != null)
            game.running = false;
        if(Game.audio != null)
            Game.audio.stop();
    }

    static void saveSettings()
    {
        try
        {
            // Settings are written to memory first, so saveRecord is reached only if serialising
            // succeeds; any exception is dropped silently.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ((GameScreen2)Screen.canvas.screens[2]).saveSettings(new DataOutputStream(bytes));
            Screen.saveRecord("settings", bytes.toByteArray());
        }
        catch(Exception x) { }
    }

    public void exit()
    {
        saveSettings();
        destroyApp(true);
        notifyDestroyed();
    }

    void onProgress(int done, int total)
    {
    }
}
