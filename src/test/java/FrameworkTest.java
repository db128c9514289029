import static org.junit.Assert.*;

import java.io.DataInputStream;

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
		assertEquals("Round 3 of %", Screen.toText(Screen.insertArg(text, Screen.toBytes("3"))));
		assertEquals("Round 3 of 30", Screen.toText(Screen.insertArg(Screen.insertArg(text, Screen.toBytes("3")), Screen.toBytes("30"))));
		assertEquals("a-b", Screen.toText(Screen.insertArg(Screen.toBytes("a%-b"), new byte[0])));
		byte[] plain = Screen.toBytes("no marker");
		assertSame(plain, Screen.insertArg(plain, Screen.toBytes("x")));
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
			assertTrue(s, font.measureText(line) <= 120 || s.indexOf(' ') < 0);
			joined.append(joined.length() > 0 ? " " : "").append(s);
		}
		assertEquals(words, joined.toString());
		assertEquals(lines.length * font.lineHeight(), font.textHeight(lines));
	}

	@Test
	public void recordNamesKeepSettingsAndSeasonApart() throws Exception
	{
		EmuHarness.start();
		String longName = "a name much longer than thirty-two characters";
		assertTrue(Screen.saveRecord("", new byte[] { 1, 2 }));
		assertTrue(Screen.saveRecord("settings", new byte[] { 3 }));
		assertTrue(Screen.saveRecord(longName, new byte[] { 4 }));
		assertTrue(Screen.saveRecord("", new byte[] { 5, 6, 7 }));
		DataInputStream season = Screen.openRecord("");
		assertEquals(3, season.available());
		assertEquals(5, season.readByte());
		assertEquals(3, Screen.openRecord("settings").readByte());
		assertEquals(4, Screen.openRecord(longName).readByte());
		assertNull(Screen.openRecord("never saved"));
	}
}
