/*
 * Checks the framework helpers in the emulator: that the splash screens lead to the menu with its
 * fonts set, that % placeholders are filled in order, and that text is wrapped to a pixel width.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FrameworkTest
{
	@Test
	public void splashSequenceReachesTheMainMenu()
	{
		GameScreen2 menu = EmuHarness.toMenu();
		Game game = Screen.canvas;
		assertSame(menu, game.screens[2]);
		assertEquals(2, menu.focusIndex);
		assertEquals(0, EmuHarness.firstMenuState);
		assertEquals(3, game.screens[0].currentState);
		assertNotNull(Screen.mediumFont);
	}

	@Test
	public void placeholdersAreFilledInOrder()
	{
		byte[] text = Screen.toBytes("Round % of %");
		// Each insertArg fills only the first remaining %, so the second call fills the next one.
		assertEquals("Round 3 of %", Screen.toText(Screen.insertArg(text, Screen.toBytes("3"))));
		assertEquals("Round 3 of 30", Screen.toText(Screen.insertArg(Screen.insertArg(text, Screen.toBytes("3")), Screen.toBytes("30"))));
		// An empty argument removes the %.
		assertEquals("a-b", Screen.toText(Screen.insertArg(Screen.toBytes("a%-b"), new byte[0])));
	}

	@Test
	public void wrappedLinesFitTheWidth()
	{
		EmuHarness.toMenu();
		TextRenderer2 font = Screen.mediumFont;
		String words = "the quick brown fox jumps over the lazy dog again and again extraordinarily";
		byte[][] lines = Screen.wrapLines(Screen.toBytes(words), font, 120);
		assertTrue(lines.length > 3);
		StringBuffer joined = new StringBuffer();
		for (byte[] line : lines)
		{
			String s = Screen.toText(line);
			// A line may be wider than 120 only if it is a single word with no space, such as
			// "extraordinarily".
			assertTrue(s, font.measureText(line) <= 120 || s.indexOf(' ') < 0);
			joined.append(joined.length() > 0 ? " " : "").append(s);
		}
		assertEquals(words, joined.toString());
		assertEquals(lines.length * font.lineHeight(), font.textHeight(lines));
	}
}
