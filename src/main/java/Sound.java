/*
 * Plays MIDI files named s<id>.mid through MMAPI players. Each player is created on first use and
 * cached in a static table shared by every Sound. An instance tracks the one player it last
 * started and stops it before playing another. It applies its volume (0..100) scaled by a per-call
 * percentage. Any failure is swallowed.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Sound
{

    private static Player players[] = new Player[4];
    boolean enabled = true;
    private int volume = 100;
    private Player playing;

    static void init(int count)
    {
        // The table only grows, and a new table starts empty.
        if(players.length < count)
            players = new Player[count];
    }

    public void toggle()
    {
        enabled = !enabled;
        if(!enabled)
            stop();
    }

    public void setVolume(int v)
    {
        volume = Math.max(0, Math.min(v, 100));
        apply(playing, volume);
    }

    private static void apply(Player p, int v)
    {
        try
        {
            ((VolumeControl)p.getControl("VolumeControl")).setLevel(v);
        }
        catch(Throwable x) { }
    }

    // Plays sound id repeats + 1 times at the given percent of the volume.
    public void play(int id, int repeats, int percent)
    {
        if(!enabled)
            return;
        stop();
        try
        {
            Player p = players[id];
            if(p == null)
            {
                java.io.InputStream in = Screen.openResource("s" + id + ".mid");
                if(in == null)
                    return;
                p = players[id] = Manager.createPlayer(in, "audio/midi");
                p.realize();
            }
            // Negative repeats loop forever (-1); otherwise the sound plays repeats + 1 times, so
            // 2 gives 3 plays.
            p.setLoopCount(repeats < 0 ? -1 : repeats + 1);
            // Example: volume 80 at 50 percent sets level 40.
            apply(p, volume * percent / 100);
            p.start();
            playing = p;
        }
        catch(Throwable x) { }
    }

    public void play(int id, int repeats)
    {
        play(id, repeats, 100);
    }

    public void loop(int id, int n)
    {
        // Loops sound id until stop is called.
        play(id, -1, 100);
    }

    public void stop()
    {
        if(playing != null)
        {
            try
            {
                playing.stop();
            }
            catch(Throwable x) { }
            playing = null;
        }
    }
}
