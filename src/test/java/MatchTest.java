import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The match: entered from the menu with the keys (friendly, league, quick match), then stepped frame by frame with the loop held. */
public class MatchTest
{
	private final Game game = EmuHarness.start();
	private final GameScreen2 menu = (GameScreen2) game.screens[2];
	private final MatchScreen m = (MatchScreen) game.screens[3];

	/** Main menu: Friendly, first opponent, Play, both control pages; holds the frame loop in the match. */
	private void startFriendly()
	{
		EmuHarness.fromMainMenu(EmuHarness.FIRE, EmuHarness.FIRE, EmuHarness.DOWN, EmuHarness.FIRE, EmuHarness.SOFT_RIGHT, EmuHarness.SOFT_RIGHT, EmuHarness.SOFT_RIGHT);
		EmuHarness.toMatch();
	}

	/** Back to the main menu (state 0) and the frame loop running again. */
	@After
	public void toMainMenu()
	{
		EmuHarness.toMainMenu();
	}

	private void step(int n)
	{
		for (int i = 0; i < n && game.current == m; i++)
		{
			game.current.layoutComponents();
			game.current.updateComponents(false);
		}
	}

	/** Skips the intro and waits for open play. */
	private void toOpenPlay()
	{
		for (int i = 0; i < 2000 && m.state != -1; i++)
		{
			if (m.phase < 10)
				game.keyPressed(EmuHarness.FIRE);
			step(1);
		}
		assertEquals(-1, m.state);
	}

	/** Open play held still: the footballers stand far off at the +z end, the ball where asked. */
	private void clearPitch(float bx, float bz)
	{
		m.resumeGame();
		m.running = false;
		for (Player p : m.players)
			for (int i = 0; i < p.starterCount; i++)
				p.moves[i].place(-2200F + 200F * i, p.index == 0 ? 3700F : 3400F);
		m.field.setPosition(bx, 0F, bz);
	}

	private Move home(int slot)
	{
		return m.players[0].moves[slot];
	}

	private Move away(int slot)
	{
		return m.players[1].moves[slot];
	}

	/** Plays on to the end, fire pressed where a key moves the match on; the highest phase reached. */
	private int playToTheEnd()
	{
		int maxPhase = 0;
		for (int i = 0; i < 40000 && game.current == m; i++)
		{
			if (m.phase < 10 || m.phase > 12 && m.phase < 22 || m.phase > 23)
				game.keyPressed(EmuHarness.FIRE);
			step(1);
			maxPhase = Math.max(maxPhase, m.phase);
		}
		return maxPhase;
	}

	@Test
	public void aFriendlyRunsToFullTimeAndHandsBothStatsToTheMenu()
	{
		startFriendly();
		Stats home = m.players[0].stats, away = m.players[1].stats;
		assertEquals(31, playToTheEnd());
		assertSame(menu, game.current);
		assertEquals(16, menu.currentState);
		assertEquals(0, menu.subState);
		assertSame(home, menu.homeStats);
		assertSame(away, menu.awayStats);
		assertEquals(100, home.possession + away.possession);
	}

	@Test
	public void aLeagueMatchPlayedToItsEndStandsInTheRoundResultsAndTheStandings()
	{
		EmuHarness.fromMainMenu(EmuHarness.DOWN, EmuHarness.FIRE, EmuHarness.SOFT_RIGHT, EmuHarness.DOWN, EmuHarness.DOWN, EmuHarness.FIRE, EmuHarness.SOFT_RIGHT, EmuHarness.SOFT_RIGHT, EmuHarness.SOFT_RIGHT);
		EmuHarness.toMatch();
		GameData data = MatchScreen2.gameData;
		League league = data.competition;
		int side = data.side;
		playToTheEnd();
		assertEquals(14, menu.currentState);
		Stats mine = side == 0 ? menu.homeStats : menu.awayStats, theirs = side == 0 ? menu.awayStats : menu.homeStats;
		// OK on the result: the league menu of the next round
		EmuHarness.resume();
		EmuHarness.press(EmuHarness.SOFT_RIGHT);
		assertTrue(EmuHarness.waitUntil(() -> menu.currentState == 8, 10000));
		assertEquals(1, league.round);
		byte[][] result = league.getLastResults()[league.findMatch(0, (byte) data.selectedTeamIndex)];
		assertSame(data.playerTeam.name, result[3 * side]);
		assertEquals(mine.goals, Integer.parseInt(Screen.toText(result[1 + side])));
		assertEquals(theirs.goals, Integer.parseInt(Screen.toText(result[2 - side])));
		League.Standing standing = league.standings[data.selectedTeamIndex];
		assertEquals(1, standing.played);
		assertEquals(mine.goals, standing.goalsFor);
		assertEquals(theirs.goals, standing.goalsAgainst);
		assertEquals(mine.goals > theirs.goals ? 3 : mine.goals == theirs.goals ? 1 : 0, standing.points);
	}

	@Test
	public void theBallRollsOutAndStopsAndLeavesWithItsSideCode()
	{
		startFriendly();
		toOpenPlay();
		clearPitch(0F, -2000F);
		m.field.kick(home(5), 0F, -1F, 30F, 0F, 0);
		float last = 31F;
		for (int i = 0; i < 200 && m.field.active; i++)
		{
			step(1);
			assertTrue(Math.abs(m.field.vz) <= last);
			last = Math.abs(m.field.vz);
		}
		assertFalse(m.field.active);
		assertEquals(-2660F, m.field.z, 60F);
		// wide of the -z goal, last touched by home (which attacks -z): a goal kick from the goal-area corner
		clearPitch(1500F, -3800F);
		m.field.kick(home(5), 0.2F, -1F, 60F, 0F, 0);
		step(20);
		assertEquals(6, m.state);
		assertEquals(875F, m.targetX, 0F);
		assertEquals(-3470F, m.targetY, 0F);
		// over the touch line: a throw-in where it crossed
		clearPitch(2200F, 500F);
		m.field.kick(home(5), 1F, 0F, 50F, 0F, 0);
		step(20);
		assertEquals(5, m.state);
		assertEquals(2465F, m.targetX, 0F);
		assertEquals(500F, m.targetY, 1F);
		// the throw-in is taken and play goes on
		for (int i = 0; i < 400 && m.state == 5; i++)
			step(1);
		assertEquals(-1, m.state);
		assertTrue(m.running);
		assertSame(m.receiver, m.field.lastTouch);
		assertEquals(1, m.field.zone);
	}

	@Test
	public void aGoalRaisesTheScoreAndRecordsTheEvent()
	{
		startFriendly();
		toOpenPlay();
		clearPitch(0F, -3600F);
		Move scorer = home(9);
		m.field.kick(scorer, 0F, -1F, 90F, 0F, 0);
		step(20);
		assertEquals(8, m.state);
		Stats s = m.players[0].stats;
		assertEquals(1, s.goals);
		assertEquals(3, s.events.size());
		assertEquals(scorer.number, ((Integer) s.events.elementAt(0)).intValue());
		assertEquals(Boolean.FALSE, s.events.elementAt(2));
		for (int i = 0; i < 300 && m.state == 8; i++)
			step(1);
		assertEquals(9, m.state);
	}

	@Test
	public void foulsGiveCardsOffsidePenaltiesAndFreeKicks()
	{
		startFriendly();
		toOpenPlay();
		Move fouler = away(4);
		Stats s = m.players[1].stats;
		// every third foul is a yellow card, the second yellow a red
		for (int i = 1; i <= 6; i++)
		{
			clearPitch(0F, 0F);
			m.awardFoul(fouler, home(6), 0F, 0F, 2, 0);
			assertEquals(i == 3 ? 0x10000 : i == 6 ? 0x20000 : 0, m.stateFlags);
		}
		assertEquals(6, s.fouls);
		assertEquals(1, s.yellowCards);
		assertEquals(1, s.redCards);
		assertTrue(s.isExpelled(fouler.number));
		for (int i = 0; i < 200 && m.stateFlags != 0; i++)
			step(1);
		assertEquals(10, m.players[1].starterCount);
		// a foul in the area is a penalty (half of them are let go)
		for (int i = 0; i < 30 && m.state != 4; i++)
		{
			clearPitch(0F, 0F);
			m.awardFoul(away(3), home(9), 200F, -3000F, 2, -1);
		}
		assertEquals(4, m.state);
		assertEquals(-3155F, m.targetY, 0F);
		assertEquals(1, s.penalties);
		// the penalty taken counts as a shot on target
		Stats taker = m.players[0].stats;
		int shots = taker.shots, onTarget = taker.shotsOnTarget;
		for (int i = 0; i < 600 && taker.shots == shots; i++)
			step(1);
		assertEquals(shots + 1, taker.shots);
		assertEquals(onTarget + 1, taker.shotsOnTarget);
		// an indirect free kick in the area goes to its nearest edge
		clearPitch(0F, 0F);
		m.awardFoul(away(3), home(9), 300F, -3000F, 3, -1);
		assertEquals(3, m.state);
		assertEquals(300F, m.targetX, 0F);
		assertEquals(-2690F, m.targetY, 0F);
		// offside: a forward pass from the other half while a team-mate is past the last defender
		clearPitch(0F, -500F);
		home(6).place(0F, -470F);
		home(10).place(0F, -3000F);
		for (int i = 1; i < m.players[1].starterCount; i++)
			away(i).place(-2000F + 300F * i, -2000F);
		Move.focus = home(10);
		home(6).kick(0F, -1F, 60F, 0F, 0);
		assertEquals(3, m.state);
		assertEquals(1, m.players[0].stats.offsides);
		assertSame(home(10), m.shooter);
	}

	@Test
	public void halfTimeWaitsForAKeyPressedWhileItIsUp()
	{
		startFriendly();
		toOpenPlay();
		game.keyPressed(EmuHarness.RIGHT);
		m.elapsed = 1E6F;
		for (int i = 0; i < 100 && m.phase != 13; i++)
			step(1);
		assertEquals(13, m.phase);
		step(2);
		assertEquals(13, m.phase);
		game.keyPressed(EmuHarness.FIRE);
		step(2);
		assertEquals(19, m.phase);
	}

	@Test
	public void neitherTheThrowerNorAKeeperGatheringHisOwnParryIsBooked()
	{
		startFriendly();
		toOpenPlay();
		clearPitch(2200F, 500F);
		m.field.kick(home(5), 1F, 0F, 50F, 0F, 0);
		step(20);
		assertEquals(5, m.state);
		assertFalse(MatchScreen.isOutOfBounds(m.receiver));
		clearPitch(0F, 3500F);
		home(0).place(0F, 3800F);
		m.field.kick(away(9), 0F, 1F, 20F, 0F, 0);
		m.field.lastTouch = home(0);
		step(30);
		assertEquals(-1, m.state);
		assertSame(home(0), m.field.holder);
		assertEquals(0, m.players[0].stats.fouls);
	}

	private void pauseMenu(int row)
	{
		game.keyPressed(EmuHarness.SOFT_RIGHT);
		step(3);
		for (int i = 0; i < 6 && m.formationPicker.currentRow != row; i++)
		{
			game.keyPressed(EmuHarness.DOWN);
			step(3);
		}
		game.keyPressed(EmuHarness.FIRE);
		step(3);
	}

	private void pick(int a, int b)
	{
		game.keyPressed(EmuHarness.FIRE);
		step(2);
		for (int i = a; i < b; i++)
		{
			game.keyPressed(EmuHarness.DOWN);
			step(2);
		}
		game.keyPressed(EmuHarness.FIRE);
		step(2);
	}

	/** Pause menu, Substitutions: lineup row k swaps with bench row 11 + k; then back to play. */
	private void substitute(int k)
	{
		pauseMenu(0);
		for (int i = 0; i < 20 && m.pitchPanel.selectedRow != k; i++)
		{
			game.keyPressed(m.pitchPanel.selectedRow < k ? EmuHarness.DOWN : EmuHarness.UP);
			step(2);
		}
		pick(k, 11 + k);
		game.keyPressed(EmuHarness.SOFT_RIGHT);
		step(3);
	}

	@Test
	public void threeSubstitutionsThenNoMoreAndNoReturnForTheSentOff()
	{
		startFriendly();
		toOpenPlay();
		Stats s = m.players[0].stats;
		for (int k = 1; k <= 3; k++)
		{
			substitute(k);
			assertEquals(1, m.pendingCount);
			// carried out at the next stoppage
			clearPitch(2200F, 0F);
			m.field.kick(home(5), 1F, 0F, 60F, 0F, 0);
			for (int i = 0; i < 1000 && (s.substitutions < k || m.state != -1); i++)
				step(1);
			assertEquals(k, s.substitutions);
			assertEquals(11 + k, home(k).number);
		}
		substitute(4);
		assertEquals(0, m.pendingCount);
		assertEquals(4, m.order[4]);
		// a red card: the footballer's row goes last, out of the rows that can be picked
		Move off = home(2);
		clearPitch(0F, 0F);
		m.awardFoul(off, away(6), 0F, 0F, 2, 0x20000);
		for (int i = 0; i < 200 && m.stateFlags != 0; i++)
			step(1);
		assertEquals(10, m.players[0].starterCount);
		assertEquals(off.number, m.order[m.order.length - 1]);
		assertTrue(m.players[0].stats.isExpelled(off.number));
		for (int i = 0; i < 400 && m.state != -1; i++)
			step(1);
		pauseMenu(0);
		for (int i = 0; i < 20; i++)
		{
			game.keyPressed(EmuHarness.DOWN);
			step(2);
		}
		game.keyPressed(EmuHarness.FIRE);
		step(2);
		assertEquals(m.order.length - 1, m.pitchPanel.selectedRow);
		assertEquals(-1, m.cursor);
	}

	@Test
	public void theSubstituteComingOnTakesTheThrowIn()
	{
		startFriendly();
		toOpenPlay();
		substitute(2);
		clearPitch(2200F, 0F);
		home(2).place(2300F, 300F);
		m.field.kick(away(5), 1F, 0F, 60F, 0F, 0);
		for (int i = 0; i < 1000 && (home(2).number != 13 || m.state != -1); i++)
			step(1);
		assertEquals(13, home(2).number);
		assertSame(home(2), m.field.lastTouch);
		assertFalse(MatchScreen.isOutOfBounds(home(2)));
	}

	@Test
	public void quitFromThePauseMenuHandsResultOne()
	{
		startFriendly();
		toOpenPlay();
		pauseMenu(3);
		assertSame(menu, game.current);
		assertEquals(1, menu.subState);
	}

	@Test
	public void theFormationChosenInTheMenuIsTheMatchsAndThePauseMenusTactics()
	{
		EmuHarness.fromMainMenu(EmuHarness.FIRE, EmuHarness.FIRE, EmuHarness.FIRE, EmuHarness.RIGHT, EmuHarness.FIRE);
		assertEquals(7, menu.currentState);
		int tactic = (menu.formationPicker.currentRow + 1) % 9;
		EmuHarness.keys(EmuHarness.DOWN, EmuHarness.FIRE, EmuHarness.LEFT, EmuHarness.LEFT, EmuHarness.DOWN, EmuHarness.FIRE, EmuHarness.SOFT_RIGHT, EmuHarness.SOFT_RIGHT, EmuHarness.SOFT_RIGHT);
		EmuHarness.toMatch();
		assertEquals(tactic, m.players[0].tactic);
		pauseMenu(1);
		assertEquals(1, m.formationPicker.kind);
		assertEquals(tactic, m.formationPicker.currentRow);
	}

	@Test
	public void trainingRestartsOnceTheBallHasStopped() throws Exception
	{
		EmuHarness.quickMatch();
		assertEquals(33, m.phase);
		step(5);
		assertTrue(m.running);
		Move solo = m.field.holder;
		assertNotNull(solo);
		solo.kick(1F, 0F, 20F, 0F, 0);
		for (int i = 0; i < 200 && m.field.holder == null; i++)
			step(1);
		assertSame(solo, m.field.holder);
		assertEquals(-1500F, solo.z, 1F);
	}
}
