/*
 * Checks the league logic on the bundled club and league data: that the fixtures form a double
 * round robin, that one recorded result reaches the results, standings and scorer tables, and that
 * a saved season reads back into identical tables. season() replaces the shared
 * MatchScreen2.gameData, and restore puts back the instance captured when the test was built. The
 * save test starts the emulator harness first, because saveRecord and openRecord go through the
 * game's record store.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Test;

public class DataTest
{
	/**
	 * This is read when the instance is built, before season() replaces the static.
	 */
	private final GameData running = MatchScreen2.gameData;

	@After
	public void restore()
	{
		MatchScreen2.gameData = running;
	}

	private static GameData season() throws Exception
	{
		GameData data = MatchScreen2.gameData = new GameData();
		data.load("_clubs.bin", "en_RMF2010_INDIVIDUAL");
		data.loadLeague("id_league.bin", "en_RMF2010_1D_LEAGUE");
		data.setTeam(0);
		return data;
	}

	/**
	 * Each scorer slot adds three entries (slot, 10, FALSE), the same three entries that a goal
	 * records in a match. For example, score(3, 9, 9, 9) holds nine entries.
	 */
	private static Stats score(int goals, int... scorerSlots)
	{
		Stats s = new Stats();
		s.goals = goals;
		for (int slot : scorerSlots)
		{
			s.events.addElement(new Integer(slot));
			s.events.addElement(new Integer(10));
			s.events.addElement(Boolean.FALSE);
		}
		return s;
	}

	/**
	 * Flattens a table into its cells separated by '|', so that a whole table can be compared as
	 * one string.
	 */
	private static String text(byte[][][] table)
	{
		StringBuffer b = new StringBuffer();
		for (byte[][] row : table)
			for (byte[] cell : row)
				b.append(Screen.toText(cell)).append('|');
		return b.toString();
	}

	@Test
	public void everyPairMeetsHomeAndAwayOnce() throws Exception
	{
		GameData data = season();
		League league = data.competition;
		int n = data.teamCount;
		int[][] met = new int[n][n];
		for (int r = 0; r < league.roundCount; r++)
		{
			boolean[] plays = new boolean[n];
			for (byte[] match : league.fixtures[r])
			{
				// No team may appear twice in one round.
				assertFalse(plays[match[0]] || plays[match[1]]);
				plays[match[0]] = plays[match[1]] = true;
				// met is indexed [home][away], so each entry of 1 means one meeting in each
				// direction. With n teams this takes 2(n-1) rounds, for example 38 rounds for 20
				// teams.
				met[match[0]][match[1]]++;
			}
		}
		for (int a = 0; a < n; a++)
			for (int b = 0; b < n; b++)
				assertEquals(a == b ? 0 : 1, met[a][b]);
		assertEquals(2 * (n - 1), league.roundCount);
	}

	@Test
	public void recordResultScoresTheUsersMatchAndOrdersTheTable() throws Exception
	{
		GameData data = season();
		League league = data.competition;
		int slot = league.findMatch(0, (byte) 0);
		// Team 0 may be home or away in round 0, so the user's Stats are passed on whichever side
		// it plays.
		boolean home = league.fixtures[0][slot][0] == 0;
		Stats user = score(3, 9, 9, 9), other = score(0);
		league.recordResult(home ? user : other, home ? other : user);
		League.Standing mine = league.standings[0];
		assertEquals(1, mine.played);
		assertEquals(1, mine.won);
		assertEquals(3, mine.points);
		assertEquals(3, mine.goalsFor);
		// The round is advanced as it would be after play, and getLastResults then lists the round
		// just recorded.
		league.round++;
		String results = text(league.getLastResults());
		assertTrue(results, results.indexOf(Screen.toText(data.teams[0].name)) >= 0);
		byte[][][] table = league.getStandings();
		for (int p = 1; p < table.length; p++)
			assertTrue(Integer.parseInt(Screen.toText(table[p - 1][8])) >= Integer.parseInt(Screen.toText(table[p][8])));
		assertEquals(mine.position + 1, Integer.parseInt(Screen.toText(table[mine.position][0])));
		assertSame(data.teams[0].name, table[mine.position][1]);
		int hat = 0;
		for (byte[][] row : league.getStatsTable())
			if (row[2] == data.teams[0].getPlayer(9).name)
				hat = Integer.parseInt(Screen.toText(row[3]));
		assertEquals(3, hat);
		int weak = 1;
		for (int t = 2; t < data.teamCount; t++)
			if (data.teams[t].rating() < data.teams[weak].rating())
				weak = t;
		int away = 0;
		// Plays 300 matches against the lowest-rated team and sums the goals that computeStrength
		// wrote into other after each call. The assert needs team 0 to concede at least once.
		for (int i = 0; i < 300; i++, away += other.goals)
			MatchScreen.computeStrength(0, weak, user, other);
		assertTrue(away > 0);
	}

	@Test
	public void aSavedSeasonLoadsBackTheSame() throws Exception
	{
		EmuHarness.start();
		GameData data = season();
		League league = data.competition;
		// The tactic and lineup are changed before the save, so that the round trip covers them as
		// well.
		data.playerTeam.tactic = 5;
		data.playerTeam.swapPlayers(3, 12);
		for (int r = 0; r < 3; r++, league.round++)
			league.recordResult(score(2, 10, 9), score(1, 7));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		data.save(new DataOutputStream(bytes));
		assertTrue(Screen.saveRecord("", bytes.toByteArray()));

		GameData back = MatchScreen2.gameData = new GameData();
		// Only the club data is loaded here; no loadLeague is called, so the competition must come
		// entirely from loadSaved.
		back.load("_clubs.bin", "en_RMF2010_INDIVIDUAL");
		DataInputStream in = Screen.openRecord("");
		back.loadSaved(in);
		in.close();
		assertEquals(0, back.selectedTeamIndex);
		assertEquals(5, back.playerTeam.tactic);
		assertArrayEquals(data.playerTeam.lineup, back.playerTeam.lineup);
		League again = back.competition;
		assertEquals(3, again.round);
		assertEquals(text(league.getStandings()), text(again.getStandings()));
		assertEquals(text(league.getLastResults()), text(again.getLastResults()));
		assertEquals(text(league.getStatsTable()), text(again.getStatsTable()));
		assertEquals(text(league.getFixtureTable()), text(again.getFixtureTable()));
	}
}
