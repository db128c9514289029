import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** More games and Exit end the MIDlet, so this class runs last in a JVM of its own (surefire reuseForks=false). */
public class ExitTest
{
	private static void leaveFrom(int item)
	{
		EmuHarness.fromMainMenu();
		for (int i = 0; i < item; i++)
			EmuHarness.keys(EmuHarness.DOWN);
		EmuHarness.keys(EmuHarness.FIRE);
		assertTrue(EmuHarness.waitUntil(() -> !Screen.canvas.running, 10000));
	}

	@Test
	public void moreGamesHandsTheHostItsPageAndEndsTheGame()
	{
		Vector<String> shown = new Vector<>();
		Message.addListener((level, title, text, x) -> shown.add(text));
		leaveFrom(7);
		assertTrue(EmuHarness.waitUntil(() -> shown.size() == 1, 5000));
		assertTrue(shown.get(0), shown.get(0).endsWith("http://mobile.example"));
	}
}
