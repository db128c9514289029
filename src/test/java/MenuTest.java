/*
 * Drives GameScreen2's main menu with real key presses through EmuHarness and checks that each
 * item, and the keys pressed inside it, bring currentState to the expected value. The shared menu
 * field is set by open or the first test and read by await and by the @After hook. That hook
 * returns to the main menu only when the screen is no longer current or has left state 0.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;

/** The menu flows of GameScreen2, driven from the main menu with the real keys. */
public class MenuTest
{
	private GameScreen2 menu;

	/**
	 * Six frames after each press let the screen handle one key before the next arrives.
	 */
	private void key(int code)
	{
		EmuHarness.press(code);
		EmuHarness.frames(6);
	}

	private void await(int state)
	{
		// The message reports the state actually reached, and five more frames let it settle.
		assertTrue("state " + state + " not reached, at " + menu.currentState, EmuHarness.waitUntil(() -> menu.currentState == state, 10000));
		EmuHarness.frames(5);
	}

	/** Picks main-menu item index and waits for its state. */
	private void open(int index, int state)
	{
		menu = EmuHarness.toMenu();
		await(0);
		EmuHarness.frames(10);
		// The DOWN count starts from wherever nine UP presses leave the focus.
		for (int i = 0; i < 9; i++)
			key(EmuHarness.UP);
		for (int i = 0; i < index; i++)
			key(EmuHarness.DOWN);
		key(EmuHarness.FIRE);
		if (state >= 0)
			await(state);
	}

	/** Back to the main menu whatever happened. */
	@After
	public void toMainMenu()
	{
		if (menu != null && (Screen.canvas.current != menu || menu.currentState != 0))
			EmuHarness.toMainMenu();
	}

	@Test
	public void mainMenuItemsLeadToTheirStates()
	{
		menu = EmuHarness.toMenu();
		await(0);
		for (int i = 0; i < 9; i++)
			key(EmuHarness.UP);
		key(EmuHarness.RIGHT);
		// Each pair is {item index, expected state}; SOFT_RIGHT must bring every one of them back
		// to state 0, for example item 4 to state 2 and back.
		int[][] items = { { 4, 2 }, { 5, 3 }, { 6, 4 } };
		for (int[] item : items)
		{
			open(item[0], item[1]);
			key(EmuHarness.SOFT_RIGHT);
			await(0);
		}
		open(0, 5);
		key(EmuHarness.SOFT_LEFT);
		await(0);

		open(1, 8);
		key(EmuHarness.SOFT_RIGHT);
		key(EmuHarness.SOFT_LEFT);
		await(19);
		key(EmuHarness.FIRE);
		await(0);

		open(2, 8);
		// No key returns item 2 here, so the hook is called directly.
		toMainMenu();

		open(3, 13);
	}

	@Test
	public void optionsAreKeptInTheSettingsRecord() throws Exception
	{
		open(4, 2);
		int sound = menu.formationPicker.getValue(0);
		key(EmuHarness.RIGHT);
		key(EmuHarness.SOFT_RIGHT);
		await(0);
		// The value read from the record and from a fresh GameScreen2 must match the flipped
		// option.
		assertEquals(1 - sound, menu.savedMode);
		assertEquals(1 - sound, new GameScreen2().savedMode);
		DataInputStream in = Screen.openRecord("settings");
		assertEquals(1 - sound, in.readInt());

		open(4, 2);
		assertEquals(1 - sound, menu.formationPicker.getValue(0));
		key(EmuHarness.RIGHT);
		key(EmuHarness.SOFT_RIGHT);
		await(0);
		assertEquals(sound, new GameScreen2().savedMode);
	}

	@Test
	public void lastRoundLeadsToTheSeasonEnd()
	{
		open(1, 8);
		key(EmuHarness.SOFT_RIGHT);
		League league = MatchScreen2.gameData.competition;
		key(EmuHarness.DOWN);
		key(EmuHarness.DOWN);
		// Setting round to roundCount before FIRE makes this the season's last round.
		league.round = league.roundCount;
		key(EmuHarness.FIRE);
		await(12);
		key(EmuHarness.SOFT_LEFT);
		await(18);
		key(EmuHarness.SOFT_RIGHT);
		key(EmuHarness.DOWN);
		key(EmuHarness.FIRE);
		await(20);
		key(EmuHarness.SOFT_LEFT);
		await(18);
		key(EmuHarness.SOFT_RIGHT);
		await(0);
	}
}
