/*
 * Drives menu widgets with real keys: FormationPicker rows wrap their values and skip disabled
 * rows, Listener turns script text into panel items, and PitchPanel swaps lineup rows on two FIRE
 * presses. The open helper waits 25 frames after reaching state 0 and twelve frames after every
 * key, longer than the menu flows use. Each test restores what it changes, such as the volume
 * value and the disabled flag.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WidgetsTest
{
	/**
	 * Twelve frames per press give the screen time to process the key and redraw.
	 */
	private static void key(int code)
	{
		EmuHarness.press(code);
		EmuHarness.frames(12);
	}

	/** From the main menu, opens item index with the real keys. */
	private static GameScreen2 open(int index, int state)
	{
		GameScreen2 menu = EmuHarness.toMenu();
		assertTrue(EmuHarness.waitUntil(() -> menu.currentState == 0, 10000));
		EmuHarness.frames(25);
		for (int i = 0; i < 9; i++)
			key(EmuHarness.UP);
		for (int i = 0; i < index; i++)
			key(EmuHarness.DOWN);
		key(EmuHarness.FIRE);
		assertTrue(EmuHarness.waitUntil(() -> menu.currentState == state, 10000));
		EmuHarness.frames(5);
		return menu;
	}

	@Test
	public void optionRowsWrapTheirValuesAndTheFocusSkipsDisabledRows()
	{
		GameScreen2 options = open(4, 2);
		FormationPicker picker = options.formationPicker;
		assertEquals(0, picker.currentRow);
		key(EmuHarness.DOWN);
		assertEquals(1, picker.currentRow);
		int volume = picker.getValue(1);
		// With the value at 10, RIGHT wraps it to 0 and LEFT wraps it back to 10; the saved value
		// is put back afterwards.
		picker.setValue(1, 10);
		key(EmuHarness.RIGHT);
		assertEquals(0, picker.getValue(1));
		key(EmuHarness.LEFT);
		assertEquals(10, picker.getValue(1));
		picker.setValue(1, volume);

		// With row 1 disabled, focus moves straight between rows 0 and 2 in both directions,
		// wrapping at each end.
		picker.items[1].enabled = false;
		key(EmuHarness.UP);
		assertEquals(0, picker.currentRow);
		key(EmuHarness.DOWN);
		assertEquals(2, picker.currentRow);
		key(EmuHarness.DOWN);
		assertEquals(0, picker.currentRow);
		key(EmuHarness.UP);
		assertEquals(2, picker.currentRow);
		key(EmuHarness.RIGHT);
		key(EmuHarness.LEFT);
		picker.items[1].enabled = true;

		key(EmuHarness.SOFT_RIGHT);
		assertTrue(EmuHarness.waitUntil(() -> options.currentState == 0, 5000));
	}

	@Test
	public void scriptsBecomePanelItems()
	{
		EmuHarness.toMenu();
		// Text from frame data 3 laid out to width 340 must give 14 items: the font first, then
		// lines that each measure at most 340, then item 3 is image 13 and items 2 and 4 are the
		// same object.
		Listener.addText(MatchScreen2.getFrameData(3), 340);
		Object[] items = Listener.build();
		assertEquals(14, items.length);
		assertSame(Screen.smallFont, items[0]);
		for (byte[] line : (byte[][]) items[1])
			assertTrue(Screen.smallFont.measureText(line) <= 340);
		assertSame(Screen.getImage(13), items[3]);
		assertSame(items[2], items[4]);
	}

	/** Lineup: fire on the focused row, down, fire on the next one. */
	private static void swapWithTheRowBelow()
	{
		key(EmuHarness.FIRE);
		key(EmuHarness.DOWN);
		key(EmuHarness.FIRE);
	}

	@Test
	public void lineupFocusFollowsTheKeysAndTwoFiresSwapRows()
	{
		// Item 0 reaches state 5, FIRE leads to 1, and two more FIREs open the lineup at state 6.
		GameScreen2 screen = open(0, 5);
		key(EmuHarness.FIRE);
		assertTrue(EmuHarness.waitUntil(() -> screen.currentState == 1, 5000));
		EmuHarness.frames(25);
		key(EmuHarness.FIRE);
		key(EmuHarness.FIRE);
		assertTrue(EmuHarness.waitUntil(() -> screen.currentState == 6, 5000));
		PitchPanel table = screen.pitchPanel;
		// Nine DOWNs reach row 9 and eight UPs come back to row 1, so no wrap happens in that
		// range.
		for (int i = 0; i < 9; i++)
			key(EmuHarness.DOWN);
		assertEquals(9, table.selectedRow);
		for (int i = 0; i < 8; i++)
			key(EmuHarness.UP);
		assertEquals(1, table.selectedRow);
		TeamData team = MatchScreen2.gameData.playerTeam;
		int first = team.lineup[1], second = team.lineup[2];
		// After the swap the two players trade places and the selection follows to row 2.
		swapWithTheRowBelow();
		assertEquals(second, team.lineup[1]);
		assertEquals(first, team.lineup[2]);
		assertEquals(2, table.selectedRow);
		// the keeper swaps only with a keeper: keeper, then a defender; no swap, the keeper stays selected
		int keeper = team.lineup[0];
		key(EmuHarness.UP);
		key(EmuHarness.UP);
		swapWithTheRowBelow();
		assertEquals(keeper, team.lineup[0]);
		assertEquals(second, team.lineup[1]);
		assertEquals(0, screen.cursor);
		key(EmuHarness.SOFT_RIGHT);
		key(EmuHarness.SOFT_LEFT);
		assertTrue(EmuHarness.waitUntil(() -> screen.currentState == 0, 5000));
	}
}
