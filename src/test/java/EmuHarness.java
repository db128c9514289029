import java.util.function.BooleanSupplier;

/** Starts the game once per JVM in MicroEmulator's Headless host and drives it through Game's key path. */
public final class EmuHarness
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static boolean started;

	/** The menu's state when toMenu first found the menu screen current (-1 before). */
	static int firstMenuState = -1;

	private EmuHarness()
	{
	}

	/** Starts the MIDlet (RMS in memory) unless it already runs; returns the one Game. */
	public static synchronized Game start()
	{
		if (!started)
		{
			started = true;
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "480", "360", "GameMIDlet" });
		}
		if (!waitUntil(() -> Screen.canvas != null && Screen.canvas.current != null, 20000))
			throw new AssertionError("the MIDlet did not start");
		return Screen.canvas;
	}

	/** Starts the game and skips the splash screens until the menu screen (slot 2) is current. */
	public static GameScreen2 toMenu()
	{
		Game game = start();
		if (!waitUntil(() -> {
			if (game.current == game.screens[0])
				press(FIRE);
			return game.current == game.screens[2] && game.current.currentState >= 0;
		}, 30000))
			throw new AssertionError("the menu did not open");
		if (firstMenuState < 0)
			firstMenuState = game.screens[2].currentState;
		return (GameScreen2) game.screens[2];
	}

	/** Back at the main menu (state 0) from wherever a test left the game, the frame loop running. */
	public static void toMainMenu()
	{
		Game game = start();
		if (game.running)
		{
			toMenu();
			hold();
		}
		game.screens[2].setState(0);
		game.setMode(2);
		resume();
	}

	/** The main menu, then the keys one by one from its first item. */
	public static void fromMainMenu(int... keys)
	{
		toMainMenu();
		frames(10);
		keys(UP, UP, UP);
		keys(keys);
	}

	/** The keys one by one, each given 20 frames, until the match screen is current. */
	public static void keys(int... keys)
	{
		for (int i = 0; i < keys.length && Screen.canvas.current != Screen.canvas.screens[3]; i++)
		{
			press(keys[i]);
			frames(20);
		}
	}

	/** Waits for the match to start, then holds the frame loop there: the test steps it itself. */
	public static MatchScreen toMatch()
	{
		MatchScreen m = (MatchScreen) Screen.canvas.screens[3];
		if (!waitUntil(() -> Screen.canvas.current == m && m.players != null, 10000))
			throw new AssertionError("the match did not start");
		hold();
		return m;
	}

	/** Main menu: Quick match and both control pages; the match held as toMatch leaves it. */
	public static MatchScreen quickMatch()
	{
		fromMainMenu(DOWN, DOWN, DOWN, FIRE, SOFT_RIGHT, SOFT_RIGHT);
		return toMatch();
	}

	/** Stops the frame loop after its current frame. */
	public static void hold()
	{
		Screen.canvas.running = false;
		waitUntil(() -> false, 200);
	}

	/** Runs the frame loop again after hold. */
	public static void resume()
	{
		Screen.canvas.running = true;
		new Thread(Screen.canvas).start();
	}

	/** A key press delivered to Game.keyPressed, as the host delivers it; then waits two frames. */
	public static void press(int keyCode)
	{
		Screen.canvas.keyPressed(keyCode);
		frames(2);
	}

	/** Waits until the frame loop has run n more frames. */
	public static void frames(int n)
	{
		int end = Screen.canvas.frames + n;
		waitUntil(() -> Screen.canvas.frames >= end, 10000);
	}

	/** Polls the condition every 20 ms; false when the timeout passes first. */
	public static boolean waitUntil(BooleanSupplier condition, long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				return false;
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException x)
			{
				return false;
			}
		}
		return true;
	}
}
