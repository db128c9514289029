/*
 * Runs a football game's front-end screen as a numbered state machine. changeState tears down the
 * widgets of the state being left, records it as previousState and calls enterState, which draws
 * the frame and builds the widgets of the new state. layoutComponents polls those widgets each
 * tick and picks the next state, while onComponentEvent reacts to focus changes inside a state.
 * Multi-step flows keep their progress in counters such as stepIndex, subPhase, phase and
 * teamPhase, and advance by re-entering their own state. Settings persist through a record that
 * the constructor reads and saveSettings writes, and activate and deactivate load and free fonts,
 * images, music and league data around each visit.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class GameScreen2 extends MatchScreen2 {
  /**
   * Match lengths offered by the first row of the setup picker in state 12; matchLengthIndex picks
   * one, so the default index 2 passes 7 to MatchScreen.initialize.
   */
  private static int[] matchLengths = {3, 5, 7, 10, 15};
  /**
   * Index into gameData.teams of the current opponent, set only through selectOpponent so that it
   * stays in step with opponentTeam and with the badge drawn by drawMatchResult.
   */
  private int opponentIndex;
  /**
   * The current menu widget; createMenu and state 5 replace it and disposeMenu frees it, while
   * state 0 reuses an existing one so its cursor survives.
   */
  private GameScreen menu;
  /**
   * Header strip created in activate; item 1 holds the title that each state writes, and the
   * league menu reads it back as the match title.
   */
  private Listener infoPanel;
  private Listener resultPanel;
  /**
   * Progress of the state 1 flow: 0 loads data and opens the team picker, 1 handles the picker's
   * answer, 2 builds the menu, 3 only restarts it.
   */
  private int stepIndex;
  /**
   * Child index restored when the state 1 menu is rebuilt; it is set to 1 after a match is set up
   * so that the cursor returns to that entry.
   */
  private int menuChoice;
  /**
   * Main menu child restored when the main menu is recreated, recording which entry was taken
   * last.
   */
  private int menuMode = 0;
  /**
   * Answer handed back by the team picker in state 5: a team index, or -1 when the left key
   * cancelled.
   */
  private int choice;
  /**
   * Widgets owned by the current state; updateComponents ticks them and clearComponents disposes
   * them when the state is left.
   */
  private Vector components2 = new Vector();

  private javax.microedition.media.Player musicPlayer;
  /**
   * Guards the one-time setup in activate (small font, gameData, sound, world), so later
   * activations keep that state.
   */
  private boolean fontsLoaded = false;
  /**
   * Value of the first settings row; 1 switches audio off at construction when it is on.
   */
  int savedMode = 0;
  /**
   * Second settings row, 0 to 10; audio receives (volume + 1) * 10, so the default 5 gives 60.
   */
  private int volume = 5;
  /**
   * Third settings row; before a match it picks text 13 or 14 and hint frame 3 or 4, and it is
   * passed to MatchScreen.
   */
  private int controlMode = 0;
  private int matchLengthIndex = 2;
  private int panelWidth;
  private TeamData opponentTeam;
  private League league;
  private int teamMenuIndex;
  /**
   * Progress of the league flow in state 8: 0 loads the league, 1 shows the intro, 2 builds the
   * menu, 3 restarts it, 4 shows the summary after a save is loaded.
   */
  private int subPhase;
  /**
   * Page of state 9: 0 lists the fixtures of every round, 1 lists the matches of round matchIndex.
   */
  private int matchPhase;
  private int matchIndex;
  /**
   * Where state 11 goes back to, because it is entered from both the league menu and the
   * post-match screen.
   */
  private int returnToState;
  /**
   * Picker row remembered across visits to the season-end choices in state 18.
   */
  private int selectedOption;
  /**
   * Set once a league result is stored, so that re-entering state 14 after viewing stats or
   * results neither stores it nor advances the round again.
   */
  private boolean resultRecorded;
  /**
   * Row of the post-match picker, saved on leaving state 14 and restored when it is rebuilt.
   */
  private int dialogValue;
  public int subState;
  public Stats homeStats;
  public Stats awayStats;
  /**
   * Picks the option set of the state 19 dialog: 0 gives three options (from the league menu), 1
   * gives two (after a match).
   */
  private int nextSubState;
  private byte[] statsTitle;
  byte[] matchTitle;
  private SoftKey leftKey;
  private SoftKey rightKey;
  private int panelY;
  /**
   * Quick-match flow in state 27: 0 loads data, 1 acts on choice.
   */
  private int phase;
  private int returnState;
  /**
   * State that the state 26 message returns to on the right key.
   */
  private int messageState;
  /**
   * Season-end page in state 18: 0 shows the final standing, 1 shows the choice picker.
   */
  private int teamPhase;
  private byte[] titleData;
  /**
   * State handed to pushState when a match starts: 16 for a state 1 match, 14 for a league match,
   * the calling state for a quick match; releaseLeague also reads it to decide whether the league
   * survives deactivate.
   */
  private int targetState;
  /**
   * Enables the level row of the setup picker and lets changeState keep its value; only the state
   * 1 flow sets it to true.
   */
  private boolean showDetails;
  /**
   * Difficulty passed to MatchScreen; computeLevel draws it at random unless the setup picker
   * supplies it.
   */
  private int level;
  /**
   * 0 starts a home match through initialize and 1 through setupQuick; it also picks which hint
   * state 13 shows.
   */
  private int mode;
  /**
   * Page of the state 13 instructions: the first right-key press shows the second page, the next
   * one starts the match.
   */
  private int pendingStep;
  /**
   * The dialog fields below are filled by showMessageState just before it switches to state 26,
   * which reads them to size and fill the message.
   */
  private int dialogWidth;
  private int dialogHeight;
  private int dialogMargin;
  private int dialogPadding;
  private Object[] dialogContent;

  /**
   * Nine of the fourteen table entries are 0, two are 1, two are 2 and one is 3, so the index from
   * randomInt(14) makes low levels the most likely.
   */
  private void computeLevel() {
    this.level = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 3 }[randomInt(14)];
  }

  /**
   * Restores settings from the "settings" record in the order saveSettings writes them; a read
   * error keeps the fields already read plus the defaults for the rest, and the finally block
   * closes the stream either way.
   */
  public GameScreen2() throws IOException {
    DataInputStream stream = null;
    try {
      if ((stream = openRecord("settings")) != null) {
        savedMode = stream.readInt();
        volume = stream.readInt();
        controlMode = stream.readInt();
        matchLengthIndex = stream.readInt();
      }
    } catch (Exception e) {
    } finally {
      if (stream != null) stream.close();
    }

    // Applies the restored settings: savedMode 1 turns enabled audio off, and volume 0 to 10 maps
    // to 10 to 110.
    if (Game.audio != null) {
      if (savedMode == 1 && Game.audio.enabled) Game.audio.toggle();
      Game.audio.setVolume((volume + 1) * 10);
    }
  }

  /**
   * Writes the four settings in exactly the order the constructor reads them back; changing one
   * side means changing the other.
   */
  public final void saveSettings(DataOutputStream out) throws IOException {
    out.writeInt(savedMode);
    out.writeInt(volume);
    out.writeInt(controlMode);
    out.writeInt(matchLengthIndex);
  }

  /**
   * Builds the screen for a state once changeState has torn down the old one. Flows with several
   * steps advance by calling changeState(currentState) and returning early, which leaves the final
   * repaint flag and collection to that nested call.
   */
  private void enterState(int state) {
    System.gc();
    this.currentState = state;
    stateSwitch:
    switch (this.currentState) {
      // Main menu: resets game data and drops the league and the opponent so that every flow
      // starts fresh; the menu is rebuilt only when absent and then reopens on menuMode.
      case 0:
        releaseDataFiles();
        gameData.reset();
        opponentTeam = null;
        league = null;
        drawBackground(true);
        if (menu == null) {
          createMenu(new Object[]{
            getText(36),
            getText(0),
            getText(38),
            getText(39),
            getText(40),
            getText(1),
            getText(2),
            getText(42),
            getText(43),
            getText(35)
          }, new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8});
          menu.setChildIndex(menuMode);
        }
        menu.start();
        break;
      // Settings: the rows are seeded from savedMode, volume and controlMode, and changeState
      // reads them back and saves them on exit. layoutPanel must run after the picker exists
      // because it places the description panel below the picker's height.
      case 2:
        showMessage(9, 54, 456, 295, getText(1));
        formationPicker = new FormationPicker(this, new byte[][]{getText(101), getText(104), getText(12)}, new byte[][][]{{getText(102), getText(103)}, {
          toBytes("0"), toBytes("1"), toBytes("2"), toBytes("3"), toBytes("4"), toBytes("5"), toBytes("6"), toBytes("7"), toBytes("8"), toBytes("9"), toBytes("10")
        }, {
          getText(13), getText(14)
        }}, getImage(9), 79);
        formationPicker.layoutMode = 0;
        formationPicker.setValue(0, savedMode);
        formationPicker.setValue(1, volume);
        formationPicker.setValue(2, controlMode);
        formationPicker.setPosition(240, areaY + 64, 17);
        formationPicker.show();
        addComponent(formationPicker);
        layoutPanel();
        addComponent(resultPanel);
        createRightKey();
        break;
      // Text pages titled by the focused menu child; for state 3 the caller queues the text in
      // Listener's static builder before switching, while state 4 queues frame 0 itself.
      case 3:
        showPanelContent(Listener.build());
        createRightKey();
        break;
      case 4:
        Listener.addText(getFrameData(0), 340);
        showPanelContent(Listener.build());
        createRightKey();
        break;
      // Team picker: labels[0] is the title in titleData and labels 1 to count are team names,
      // paired with ids 0 to count-1. 1 % count starts on child 1 when there are two or more teams
      // and on 0 when there is one.
      case 5: {
        int count;
        Object[] labels = new Object[(count = gameData.teamCount) + 1];
        byte[] ids = new byte[count];
        labels[0] = titleData;
        for (byte index = 0; index < count; index++) {
          labels[index + 1] = gameData.teams[index].name;
          ids[index] = index;
        }
        disposeMenu();
        menu = new GameScreen(this, 5, labels, ids, 0.5F, false, 1, 93, 40, 180, infoPanel);
        menu.lockFirstChild();
        menu.setChildIndex(1 % count);
        menu.start();
        showMessage(48, 180, 384, 144, null);
        // The description panel is the only entry in components2 here, which onComponentEvent
        // relies on when it takes element 0 to show the newly focused team.
        Listener panel;
        (panel = new Listener(this, areaX + 36, areaY + 30, areaWidth - 36 - 36, areaHeight - 30 - 30, 0, new Object[] {
          smallFont, wrapLines(gameData.teams[menu.getChildIndex()].description, smallFont, areaWidth - 36 - 36)})).layout();
        addComponent(panel);
        createLeftKey(6);
        break;
      }
      // Lineup: cursor -1 means no player is marked for a swap yet; row 0 starts selected and its
      // player is drawn.
      case 6:
        infoPanel.setItem(1, getText(46));
        drawHeader(gameData.playerTeam.name);
        cursor = -1;
        createPitchPanel(67);
        pitchLayout();
        pitchPanel.show();
        pitchPanel.select(0);
        drawAt(gameData.playerTeam.lineup[0]);
        createRightKey();
        break;
      // Tactics: images 11 and 12 are loaded here and released by changeState; the lineup is drawn
      // at y 205 beside the picker and redrawn from onComponentEvent as the row changes.
      case 7:
        infoPanel.setItem(1, getText(4));
        panelY = 205;
        loadImagesFor(11, 12);
        createTacticsPanel(-1, 120, panelY, -10, 1);
        drawPlayerLineup(326, panelY, offscreenGraphics, null);
        break;
      // League: when round equals roundCount every round has been played, so the season-end state
      // 18 is entered instead of the menu.
      case 8:
        try {
          if (league != null && league.round == league.roundCount) {
            if (Game.audio != null) Game.audio.play(3, 1);
            teamPhase = 0;
            selectedOption = 0;
            changeState(18);
            return;
          }
          switch (subPhase) {
            // Loads the league file into gameData and re-enters with subPhase 1; choice is set to
            // 0 because no team picker runs on this path.
            case 0:
              canvas.needsRepaint = false;
              canvas.beginLoading();
              loadSaveData("");
              gameData.loadLeague("id_league.bin", "en_RMF2010_1D_LEAGUE");
              league = (League) gameData.competition;
              canvas.endLoading();
              subPhase++;
              teamMenuIndex = 0;
              choice = 0;
              changeState(this.currentState);
              return;

            // Intro page: -1 returns to the main menu; otherwise the team in choice is taken, a
            // level is drawn, and the right key later moves on to subPhase 2.
            case 1: {
              if (choice == -1) {
                changeState(0);
                break;
              }
              selectTeam(choice);
              infoPanel.setItem(1, getText(38));
              Listener.addItem(wrapLines(insertArg(formatText(64, league.name), gameData.playerTeam.name), smallFont, 340));
              Listener.addBreak();
              Listener.addItem(wrapLines(league.description, smallFont, 340));
              Listener.addBreak();
              Listener.addItem(wrapLines(formatText(65, getStatusText()), smallFont, 340));
              Listener.addItem(GameScreen2.mediumFont);
              Listener.addBreak();
              Listener.addItem(getText(69));
              createPanel(getText(63), Listener.build());
              computeLevel();
              createRightKey();
              break stateSwitch;
            }
            // Builds the league menu; prepareMatch then finds this round's opponent and side, and
            // it must follow createMenu because it writes the title of the menu's current node.
            case 2:
              createMenu(new Object[]{
                null,
                new Object[]{
                  getText(47),
                  getText(48),
                  getText(49),
                  getText(50)
                },
                new Object[]{
                  getText(44),
                  getText(46),
                  getText(4),
                  getText(40)
                },
                getText(45),
                getText(1),
                getText(2)
              }, new byte[]{9, 10, 11, 12, 13, 14, 15, 3, 16, 4, 5});
              prepareMatch(league.round);
              menu.setChildIndex(teamMenuIndex);
              menu.start();
              createLeftKey(5);
              subPhase++;
              break stateSwitch;
            // On return from a sub-screen the menu still exists, so only it and the left key are
            // restarted.
            case 3:
              menu.start();
              createLeftKey(5);
              break stateSwitch;
            // Summary after a save is loaded, naming the next round as round + 1, so round 4 reads
            // 5.
            case 4: {
              teamMenuIndex = 0;
              infoPanel.setItem(1, league.name);
              Listener.addItem(wrapLines(insertArg(insertArg(formatText(71, league.name), toBytes("" + (league.round + 1))), gameData.playerTeam.name), smallFont, 340));
              Listener.addBreak();
              Listener.addItem(wrapLines(league.description, smallFont, 340));
              Listener.addBreak();
              Listener.addItem(wrapLines(formatText(65, getStatusText()), smallFont, 340));
              Listener.addItem(GameScreen2.mediumFont);
              Listener.addBreak();
              Listener.addItem(getText(69));
              createPanel(getText(70), Listener.build());
              createRightKey();
              break stateSwitch;
            }
            default:
              break stateSwitch;
          }
          // Reached only after changeState(0) for a cancelled choice, whose nested entry already
          // set the repaint flag.
          return;
        } catch (Exception e) {
          break;
        }
      // Fixtures: page 0 lists every round with matchIndex selected and scrolled into view; page 1
      // lists the matches of round matchIndex with the player's match highlighted.
      case 9:
        switch (matchPhase) {
          case 0:
            infoPanel.setItem(1, getText(48));
            drawHeader(getText(94));
            createPitchPanel(64);
            pitchPanel.setTable(league.getFixtureTable(), new byte[][]{getText(116), getText(97)}, new int[0], new int[0], null,
              PitchPanel.uniform(6, league.roundCount));
            pitchPanel.show();
            pitchPanel.select(matchIndex);
            pitchPanel.scrollTo(matchIndex);
            break;

          case 1:
            showMessage(48, 81, 384, 216, roundTitle(matchIndex + 1));
            createPitchPanel(64);
            pitchPanel.setTable(league.getRound(matchIndex), new byte[][]{
              getText(95),
              getText(96)}, new int[0], new int[0], null,
              PitchPanel.uniform(6, league.matchesPerRound));
            pitchPanel.show();
            pitchPanel.highlight(league.findMatch(matchIndex, (byte) gameData.selectedTeamIndex));
            break;
          default:
            break;
        }
        createLeftKey(6);
        break;
      // Standings: styles are laid in bands [0,1), [1,4), [4,6), [6,n-3) and the last three rows,
      // so for 20 teams style 6 covers rows 6 to 16 and style 14 rows 17 to 19.
      case 10: {
        infoPanel.setItem(1, getText(49));
        drawHeader(roundTitle(league.round + 1));
        int[] rowStyles;
        PitchPanel.fill(rowStyles = new int[gameData.teamCount], 12, 0, 1);
        PitchPanel.fill(rowStyles, 10, 1, 4);
        PitchPanel.fill(rowStyles, 8, 4, 6);
        PitchPanel.fill(rowStyles, 6, 6, gameData.teamCount - 3);
        PitchPanel.fill(rowStyles, 14, gameData.teamCount - 3, gameData.teamCount);
        createPitchPanel(64);
        pitchPanel.setTable(league.getStandings(), new byte[][]{
          getText(117),
          getText(118),
          getText(119),
          getText(120),
          getText(121),
          getText(122),
          getText(123),
          getText(124),
          getText(125)}, new int[0], new int[0], null, rowStyles);
        pitchPanel.show();
        // position is the 0-based table row of the player's team, used both to highlight and to
        // scroll.
        byte position = league.standings[gameData.selectedTeamIndex].position;
        pitchPanel.highlight(position);
        pitchPanel.scrollTo(position);
        createLeftKey(6);
        break;
      }
      // Last results: league.round counts rounds played, so the results are those of round - 1,
      // titled with round itself; after 3 rounds, index 2 is shown as round 3. Before any round,
      // message 154 is shown and returns to returnToState.
      case 11:
        if (league.round > 0) {
          infoPanel.setItem(1, getText(50));
          showMessage(48, 81, 384, 216, roundTitle(league.round));
          createPitchPanel(64);
          pitchPanel.setTable(league.getLastResults(), new byte[][]{getText(95),
            null, null,
            getText(96)}, new int[0], new int[0], null,
            PitchPanel.uniform(6, league.matchesPerRound));
          pitchPanel.show();
          pitchPanel.highlight(league.findMatch(league.round - 1, (byte) gameData.selectedTeamIndex));
          createLeftKey(6);
          break;
        }
        showMessageState(154, returnToState);
        break;
      // Match setup: draws both badges without scores, then a picker for match length (five
      // choices matching matchLengths) and level (four choices); the level row is enabled only
      // when showDetails is set.
      case 12:
        drawMatchResult(matchTitle, -1, -1, 100);
        showMessage(48, 194, 384, 129, null);
        formationPicker = new FormationPicker(this, new byte[][]{getText(106), getText(105)
          }, new byte[][][]{{
            getText(111), getText(112),
            getText(113), getText(114), getText(115)
          }, {
            getText(107), getText(108), getText(109), getText(110)}},
          getImage(9), 108);
        formationPicker.layoutMode = 0;
        centerText();
        formationPicker.setValue(0, matchLengthIndex);
        formationPicker.setValue(1, level);
        formationPicker.items[1].enabled = showDetails;
        formationPicker.show();
        addComponent(formationPicker);
        createLeftKey(6);
        createRightKey();
        break;
      // Pre-match instructions: frees PlayerData and loads image 13 for the first page. Mode 0
      // adds the chosen control text and hint frame 3 + controlMode, giving 3 or 4; quick matches
      // use frame 3.
      case 13: {
        PlayerData.release();
        pendingStep = 0;
        getImage(13);
        byte hintIndex;
        if (mode == 0) {
          Listener.addItem(GameScreen2.mediumFont);
          Listener.addItem(wrapLines(formatText(156, getText(13 + controlMode)), GameScreen2.mediumFont, 340));
          Listener.addBreak();
          hintIndex = (byte) (3 + controlMode);
        } else hintIndex = 3;
        Listener.addText(getFrameData(hintIndex), 340);
        createPanel(getText(155), Listener.build());
        createRightKey();
        break;
      }
      // League match result: this state is re-entered after viewing stats or results, so
      // resultRecorded keeps the result from being stored twice. The title uses league.round after
      // the increment, which is the 1-based number of the round just played.
      case 14:
        switch (subState) {
          case 0:
            if (!resultRecorded) {
              league.recordResult(homeStats, awayStats);
              league.round++;
              resultRecorded = true;
              computeLevel();
            }
            drawMatchResult(toBytes(toText(getText(51)) + " " +
              toText(roundTitle(league.round))), homeStats.goals,
              awayStats.goals, 108);
            showMessage(48, 205, 384, 108, null);
            formationPicker = new FormationPicker(this, new byte[][]{
              getText(99),
              getText(98)}, getImage(9), 72);
            formationPicker.currentRow = dialogValue;
            formationPicker.applyFocus();
            centerText();
            formationPicker.show();
            addComponent(formationPicker);
            createRightKey();
            break;
          // subState 1 skips the result page and opens the two-option save dialog.
          case 1:
            nextSubState = 1;
            changeState(19);
            return;
          default:
            break;
        }
        break;
      // Match statistics, built with at least as many rows as the panel shows so that the table
      // fills it.
      case 15: {
        infoPanel.setItem(1, getText(99));
        drawHeader(statsTitle);
        createPitchPanel(64);
        byte[][][] table = buildTeamTable(pitchPanel.rowCount);
        pitchPanel.setTable(table,
                        new byte[][]{
                            null,
                            getText(95),
                            getText(96)
                        }, new int[0],
                        new int[0], null,
                        PitchPanel.uniform(6, table.length));
        pitchPanel.show();
        pitchPanel.highlight(0);
        createLeftKey(6);
        break;
      }
      // Friendly result page; subState 1 returns straight to the main menu instead.
      case 16:
        switch (subState) {
          case 0: {
            drawMatchResult(getText(51), homeStats.goals, awayStats.goals, 108);
            showMessage(48, 205, 384, 108, null);
            formationPicker = new FormationPicker(this, new byte[][]{getText(99), getText(100)},
                                                 getImage(9),
                                                 66);
            centerText();
            formationPicker.show();
            addComponent(formationPicker);
            createRightKey();
              break;
          }
          case 1: {
            changeState(0);
              return;
          }
          default:
            break;
        }
        break;
      // Season end: the final standing is printed as position + 1, and panel title 75 is used when
      // position is at most targetRank, otherwise 76.
      case 18:
        infoPanel.setItem(1, getText(72));
        switch (teamPhase) {
          case 0: {
            byte position = league.standings[gameData.selectedTeamIndex].position;
            Listener.addItem(wrapLines(
                insertArg(formatText(73, getStatusText()), toBytes("" + (position + 1))),
                smallFont, 340));
            Listener.addBreak();
            Listener.addItem(wrapLines(getText(74), smallFont, 340));
            Listener.addBreak();
            Listener.addItem(GameScreen2.mediumFont);
            Listener.addItem(wrapLines(getText(77), GameScreen2.mediumFont, 340));

            if (position <= gameData.playerTeam.targetRank) {
              createPanel(getText(75), Listener.build());
              break;
            }
            createPanel(getText(76), Listener.build());
            break;
          }
          // Second page: a picker leading to the standings or the season statistics, reopened on
          // selectedOption.
          case 1: {
            showMessage(72, 108, 336, 162, getText(1));
            formationPicker = new FormationPicker(this, new byte[][]{getText(49), getText(78)},
                                                 getImage(9), 90);
            formationPicker.layoutMode = 0;
            formationPicker.setPosition(240,
                                 areaY + 64,
                                 17);
            formationPicker.currentRow = selectedOption;
            formationPicker.show();
            addComponent(formationPicker);
            break;
          }
          default:
            break;
        }
        createRightKey();
        break;
      // Save dialog: the height adds the text lines, one image-9 height per option and 60 px of
      // insets, then centres on y 192; with 60 px of text and three 30 px options that is 210,
      // drawn from y 87.
      case 19: {
        TextRenderer2 font = GameScreen2.mediumFont;
        byte[][][] options = new byte[][][]{
          {
            getText(20),
            getText(21),
            getText(22)
          }, {
            getText(20),
            getText(21)}};
        byte[][] lines = wrapText(19, font, 280);
          int height = font.textHeight(lines) + options[nextSubState].length * getImage(9).getHeight() + 18 + 21 + 21;
        showMessage(72, 192 - (height >> 1), 336, height, null);
        addComponent(new Listener(this, areaX + 28, areaY + 21, areaWidth - 28 - 28, areaHeight - 21 - 21, 0, new Object[]
                                     {font, lines}));
        formationPicker = new FormationPicker(this, -1, 0, options[nextSubState],
                                             getImage(9));
        formationPicker.layoutMode = 0;
        formationPicker.setPosition(240,
                             areaY + areaHeight - formationPicker.height - 21,
                             17);
        formationPicker.show();
        addComponent(formationPicker);
        break;
      }
      // League statistics table with gameData.entryCount rows and the first row highlighted.
      case 20:
        infoPanel.setItem(1, getText(78));
        drawHeader(gameData.playerTeam.name);
        createPitchPanel(64);
        pitchPanel.setTable(league.getStatsTable(), new byte[][]{getText(117),
                      getText(23), getText(24), getText(53),
                      getText(25)}, new int[0], new int[0], null,
                      PitchPanel.uniform(6, gameData.entryCount));
        pitchPanel.show();
        pitchPanel.highlight(0);
        createLeftKey(6);
        break;
      // Message dialog centred on the 480 by 360 screen; (480 - w) >> 1 subtracts first, so the
      // 360 by 140 dialog from showMessageState sits at 60, 110.
      case 26: {
        showMessage((480 - dialogWidth >> 1), (360 - dialogHeight >> 1), dialogWidth,
                         dialogHeight, null);
        Listener panel;
        (panel = new Listener(this, areaX + dialogMargin, areaY + dialogPadding, areaWidth - dialogMargin - dialogMargin, areaHeight - dialogPadding - dialogPadding, 0, dialogContent)).layout();
        addComponent(panel);
        createRightKey();
        break;
      }
      // State 1 flow: step 0 loads data and opens the team picker, which returns here through
      // pendingState; step 1 handles its answer and re-enters; step 2 passes choice to
      // selectOpponent and builds the menu.
      case 1:
        try {
          switch (stepIndex) {
            case 0:
              canvas.needsRepaint = false;
              canvas.beginLoading();
              loadSaveData("");
              canvas.endLoading();
              titleData = getText(62);
              pendingState = this.currentState;
              stepIndex++;
              changeState(5);
              return;
            case 1:
              if (choice == -1) {
                changeState(0);
                return;
              }
              stepIndex++;
              selectTeam(0);
              gameData.side = 0;
              changeState(this.currentState);
              return;
            case 2: {
              if (choice == -1) {
                changeState(0);
                break;
              }
              selectOpponent(choice);
              createMenu(new Object[]{
                getText(0),
                new Object[]{
                  getText(44), getText(46), getText(4)}, getText(45), getText(1)}, new byte[]{13, 14, 15, 16, 4});
              createLeftKey(5);
              menu.setChildIndex(menuChoice);
              menu.start();
              stepIndex++;
              break stateSwitch;
            }
            case 3:
              menu.start();
              createLeftKey(5);
              break stateSwitch;
            default:
              break stateSwitch;
          }
          // Reached only after changeState(0) for a cancelled choice, whose nested entry already
          // set the repaint flag.
          return;
        } catch (Exception e) {
          break;
        }
      // Quick match: phase 0 loads data and re-enters with choice 0; phase 1 takes that team,
      // draws a level and enters state 13 in mode 1, with returnState as the state after the
      // match. The league menu enters directly at phase 1 with its own team as choice.
      case 27:
        try {
          switch (phase) {
            case 0:
              canvas.needsRepaint = false;
              canvas.beginLoading();
              loadSaveData("");
              canvas.endLoading();
              phase++;
              choice = 0;
              changeState(this.currentState);
              return;
            case 1:
              if (choice == -1) {
                changeState(returnState);
                return;
              }
              infoPanel.setItem(1, getText(40));
              selectTeam(choice);
              gameData.side = 0;
              computeLevel();
              targetState = returnState;
              mode = 1;
              changeState(13);
              break;
            default:
              break stateSwitch;
          }
          // Reached after the nested changeState(13), which already finished entering that state.
          return;
        } catch (Exception e) {
          break;
        }
      default:
        break;
    }

    // Requests a redraw and collects the teardown garbage once the new state is built.
    canvas.needsRepaint = true;
    System.gc();
  }

  /**
   * Per-tick input handling: polls the current state's menu, picker and soft keys and chooses the
   * next state. A widget reports a selection with a value of 0 or more, and each handled case
   * returns at once because changeState has already replaced the widgets being polled.
   */
  public final void layoutComponents() {
    switch (currentState) {
      case 0:
        // Menu values: 0 starts the state 1 flow, 1 a new league at subPhase 0, 2 loads a saved
        // league, 3 a quick match, 4 settings, 5 and 6 text pages; 7 and 8 end at the exit below.
        if (menu.active) {
          switch (menu.update()) {
            case 0:
              menuMode = 0;
              stepIndex = 0;
              disposeMenu();
              menuChoice = 0;
              changeState(1);
              return;
            case 1:
              subPhase = 0;
              menuMode = 1;
              disposeMenu();
              changeState(8);
              return;
            case 2:
              // Loads the saved league from the "" record and resumes at subPhase 4; a missing
              // record or a read error (which stops the loading display) falls through to message
              // 176 on this menu.
              try {
                DataInputStream stream;
                if ((stream = openRecord("")) != null) {
                  canvas.beginLoading();
                  loadSaveData("");
                  gameData.loadSaved(stream);
                  league = (League) gameData.competition;
                  stream.close();
                  canvas.endLoading();
                  refreshTeamInfo();
                  subPhase = 4;
                  menuMode = 2;
                  disposeMenu();
                  changeState(8);
                  return;
                }
              } catch (Exception e) {
                canvas.endLoading();
              }
              showMessageState(176, currentState);
              return;
            case 3:
              menuMode = 3;
              disposeMenu();
              phase = 0;
              returnState = currentState;
              changeState(27);
              return;
            case 4:
              changeState(2);
              return;
            case 5:
              Listener.addText(getFrameData(1), 340);
              changeState(3);
              return;
            case 6:
              changeState(4);
              return;
            case 7:
              try {
                // Whether the request succeeds or throws, the break leads to the music stop and
                // exit below.
                Game.midlet.platformRequest("http://mobile.example");
                break;
              } catch (Exception e) {
                break;
              }
            case 8:
              break;
            default:
              return;
          }
          // Reached by values 7 and 8 only: music is stopped before the MIDlet exits.
          stopMusic();
          Game.midlet.exit();
          return;
        }
        break;
      // Menu values: 1 lineup, 2 tactics, 3 match setup, 4 settings; the left key below returns to
      // the main menu.
      case 1:
        if (menu.active) {
          switch (menu.update()) {
            case 1:
              changeState(6);
              return;
            case 2:
              changeState(7);
              return;
            case 3:
              // Setup for a state 1 match: details on with level 0, pendingState 13 for the
              // instructions and targetState 16 for the result; stepIndex 2 rebuilds the menu on
              // child 1 when state 1 is entered again.
              menuChoice = 1;
              disposeMenu();
              stepIndex = 2;
              matchTitle = getText(0);
              showDetails = true;
              level = 0;
              targetState = 16;
              pendingState = 13;
              mode = 0;
              changeState(12);
              return;
            case 4:
              changeState(2);
              return;
            default:
              break;
          }
        }
        if (leftKey.update() >= 0) {
          disposeMenu();
          changeState(0);
          return;
        }
        break;
      case 2:
        updateComponents();
        if (rightKey.update() >= 0) {
          changeState(previousState);
          return;
        }
        break;
      case 3:
        updateComponents();
        if (rightKey.update() >= 0) {
          changeState(previousState);
          return;
        }
        break;
      case 4:
        updateComponents();
        if (rightKey.update() >= 0) {
          changeState(previousState);
          return;
        }
        break;
      case 5: {
        updateComponents();
        int selection;
        if (menu.active && (selection = menu.update()) >= 0) {
          choice = selection;
          changeState(pendingState);
          return;
        }
        if (leftKey.update() >= 0) {
          choice = -1;
          changeState(previousState);
          return;
        }
        break;
      }
      // Lineup swap: the first selection marks cursor; a second selection swaps only when
      // FLAG_TABLE allows the two roles, and picking the marked slot again just clears the mark. A
      // disallowed pair keeps the mark so that another slot can be tried.
      case 6: {
        int slot;
        if ((slot = pitchPanel.update()) >= 0) {
          if (cursor >= 0) {
            if (FLAG_TABLE[gameData.playerTeam.getPlayer(cursor).role][gameData.playerTeam.getPlayer(slot).role]) {
              if (cursor != slot) {
                gameData.playerTeam.swapPlayers(cursor, slot);
                pitchPanel.swapRows(cursor, slot);
                pitchPanel.select(slot);
                drawAt(gameData.playerTeam.lineup[slot]);
              }
              pitchPanel.unhighlight(cursor);
              cursor = -1;
            }
          } else {
            cursor = slot;
            pitchPanel.highlight(cursor);
          }
        }
        if (rightKey.update() >= 0) {
          changeState(previousState);
          return;
        }
        break;
      }
      case 7:
        if (formationPicker.update() >= 0) {
          changeState(previousState);
          return;
        }
        break;
      // Menu values: 1 fixtures from the current round, 2 standings, 3 last results, 5 lineup, 6
      // tactics, 7 quick match, 8 league match setup, 9 settings, 10 help text from frame 2.
      case 8:
        if (menu != null && menu.active) {
          switch (menu.update()) {
            case 1:
              matchPhase = 0;
              matchIndex = league.round;
              changeState(9);
              return;
            case 2:
              changeState(10);
              return;
            case 3:
              returnToState = currentState;
              changeState(11);
              return;
            case 5:
              changeState(6);
              return;
            case 6:
              changeState(7);
              return;
            case 7:
              // Quick match from the league: phase 1 skips the reload, choice keeps the league
              // team, and returnState brings the flow back to state 8.
              teamMenuIndex = 1;
              disposeMenu();
              subPhase = 2;
              phase = 1;
              choice = gameData.selectedTeamIndex;
              returnState = currentState;
              changeState(27);
              return;
            // League match setup: the header title becomes the match title, and resultRecorded is
            // cleared so that state 14 stores this match once.
            case 8:
              teamMenuIndex = 2;
              disposeMenu();
              subPhase = 2;
              matchTitle = (byte[]) infoPanel.items[1];
              targetState = 14;
              pendingState = 13;
              resultRecorded = false;
              dialogValue = 0;
              mode = 0;
              showDetails = false;
              changeState(12);
              return;
            case 9:
              changeState(2);
              return;
            case 10:
              Listener.addText(getFrameData(2), 340);
              changeState(3);
              return;
            default:
              break;
          }
        }
        // The intro and resume pages wait for the right key, then rebuild the state at subPhase 2
        // to show the menu.
        if (subPhase == 1 || subPhase == 4) {
          updateComponents();
          if (rightKey.update() >= 0) {
            subPhase = 2;
            changeState(currentState);
            return;
          }
        }
        // The left key opens the three-option save dialog in state 19; subPhase 2 makes the menu
        // rebuild if the dialog returns here.
        if (leftKey != null && leftKey.update() >= 0) {
          disposeMenu();
          subPhase = 2;
          disposeLeftKey();
          nextSubState = 0;
          changeState(19);
          return;
        }
        break;
      case 9:
        switch (matchPhase) {
          // Page 0 goes back to state 8 by number because re-entering state 9 to change pages sets
          // previousState to 9 itself.
          case 0: {
            int selection;
            if ((selection = pitchPanel.update()) >= 0) {
              matchIndex = selection;
              matchPhase++;
              changeState(currentState);
              return;
            }
            if (leftKey.update() >= 0) {
              changeState(8);
              return;
            }
            break;
          }
          case 1:
            pitchPanel.update();
            if (leftKey.update() >= 0) {
              matchPhase--;
              changeState(currentState);
              return;
            }
            break;
          default:
            break;
        }
        return;
      case 10:
        pitchPanel.update();
        if (leftKey.update() >= 0) {
          changeState(previousState);
          return;
        }
        break;
      case 11:
        if (pitchPanel != null) pitchPanel.update();
        if (leftKey.update() >= 0) {
          changeState(returnToState);
          return;
        }
        break;
      case 12:
        updateComponents();
        if (leftKey.update() >= 0) {
          changeState(previousState);
          return;
        }
        if (rightKey.update() >= 0) {
          changeState(pendingState);
          return;
        }
        break;
      // The first right-key press swaps image 13 for 14 and shows frame 5; the second starts the
      // match on screen 3. At home the player's team is passed first with sides 0 and 1, away both
      // pairs are reversed.
      case 13:
        updateComponents();
        if (rightKey.update() >= 0) {
          if (pendingStep == 0) {
            pendingStep++;
            releaseImage(13);
            clearComponents(true);
            getImage(14);
            Listener.addText(getFrameData(5), 340);
            createPanel(getText(155), Listener.build());
            return;
          }
          MatchScreen match = (MatchScreen) canvas.screens[3];
          if (gameData.side == 0) {
            switch (mode) {
              case 0:
                match.initialize(gameData.selectedTeamIndex, opponentIndex, 0, 1, controlMode, matchLengths[matchLengthIndex], level);
                break;
              case 1:
                match.setupQuick(gameData.selectedTeamIndex, level);
                break;
              default:
                break;
            }
          } else {
            match.initialize(opponentIndex, gameData.selectedTeamIndex, 1, 0, controlMode, matchLengths[matchLengthIndex], level);
          }

          // targetState (14, 16 or the quick match's returnState) is handed to pushState as the
          // state for after the match.
          pushState(targetState);
          return;
        }
        break;
      // Result picker: 0 match statistics, 1 last results returning here; the right key goes back
      // to the league menu.
      case 14:
        switch (formationPicker.update()) {
          case 0:
            statsTitle = getText(10);
            changeState(15);
            return;
          case 1:
            returnToState = currentState;
            changeState(11);
            return;
          default:
            if (rightKey.update() >= 0) {
              changeState(8);
              return;
            }
            return;
        }
      case 15:
        pitchPanel.update();
        if (leftKey.update() >= 0) {
          changeState(previousState);
          return;
        }
        break;
      // Friendly result picker: 0 match statistics, 1 plays again through state 13 with the same
      // opponent and settings; the right key returns to the main menu.
      case 16:
        switch (formationPicker.update()) {
          case 0:
            statsTitle = getText(10);
            changeState(15);
            return;
          case 1:
            infoPanel.setItem(1, getText(0));
            targetState = 16;
            changeState(13);
            return;
          default:
            if (rightKey.update() >= 0) {
              changeState(0);
              return;
            }
            return;
        }
      // Page 0's right key moves to page 1, whose picker leads to standings or season statistics;
      // both come back here through previousState, at page 1.
      case 18:
        switch (teamPhase) {
          case 0:
            updateComponents();
            if (rightKey.update() >= 0) {
              teamPhase++;
              changeState(currentState);
              return;
            }
            break;
          case 1: {
            int selection;
            if ((selection = formationPicker.update()) >= 0) {
              selectedOption = formationPicker.currentRow;
              switch (selection) {
                case 0:
                  changeState(10);
                  return;
                case 1:
                  changeState(20);
                  return;
                default:
                  break;
              }
            }
            if (rightKey.update() >= 0) {
              changeState(0);
              return;
            }
            break;
          }
          default:
            break;
        }
        return;
      // Option 0 serialises gameData into the "" record: a failure shows message 177 and then the
      // main menu, while success falls through into case 1. Option 1 leaves without saving, and
      // option 2, only in the three-option set, returns to the league menu.
      case 19:
        switch (formationPicker.update()) {
          case 0: {
            boolean saved = false;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            try {
              gameData.save(out);
              saved = saveRecord("", stream.toByteArray());
            } catch (Exception ignored) {
            } finally {
              // Each close is tried separately so that a failure on one does not skip the other.
              try { stream.close(); } catch (Exception ignored) {}
              try { out.close(); } catch (Exception ignored) {}
            }

            if (!saved) {
              showMessageState(177, 0);
              return;
            }
          }
          case 1:
            changeState(0);
            return;
          case 2:
            changeState(8);
            return;
          default:
            return;
        }
      case 20:
        pitchPanel.update();
        if (leftKey.update() >= 0) {
          changeState(previousState);
          return;
        }
        break;
      case 26:
        if (rightKey.update() >= 0) {
          changeState(messageState);
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Tears down what the current state built, records it as previousState and enters nextState.
   * Several cases fall through to share cleanup: 5 into 1, 2 into 3 and 4, 15 into the table
   * states, 16 and 18 into 19. Calling it with the current state re-enters that state and makes
   * previousState equal to it.
   */
  private void changeState(int nextState) {
    GameScreen2 screen = this;
    System.gc();
    switch (screen.currentState) {
      case 5:
        screen.disposeMenu();
        screen.clearComponents(true);
      case 1:
        screen.disposeLeftKey();
        break;
      case 2:
        // Leaving settings stores the three rows and saves them before the picker is disposed.
        screen.savedMode = screen.formationPicker.getValue(0);
        screen.volume = screen.formationPicker.getValue(1);
        screen.controlMode = screen.formationPicker.getValue(2);
        GameMIDlet.saveSettings();
        screen.resultPanel = null;
        screen.disposeFormationPicker();
      case 3:
      case 4:
        screen.clearComponents(true);
        screen.disposeRightKey();
        break;
      case 6:
        screen.disposePitchPanel();
        screen.clearComponents(true);
        screen.disposeRightKey();
        break;
      // Tactics added nothing to components2, so only the images and the picker are freed before
      // the background and team info are redrawn.
      case 7:
        releaseImages(11, 12);
        screen.disposeFormationPicker();
        drawBackground(true);
        refreshTeamInfo();
        break;
      case 8:
        screen.clearComponents(true);
        screen.disposeRightKey();
        screen.disposeLeftKey();
        screen.disposeFormationPicker();
        break;
      case 15:
        screen.statsTitle = null;
      case 9:
      case 10:
      case 11:
      case 20:
        screen.disposePitchPanel();
        screen.clearComponents(true);
        screen.disposeLeftKey();
        break;
      case 12:
        // The match length is always kept, the level only when its row was enabled, so a league
        // match keeps its drawn level.
        screen.matchLengthIndex = screen.formationPicker.getValue(0);
        if (screen.showDetails) screen.level = screen.formationPicker.getValue(1);
        screen.clearComponents(true);
        screen.disposeLeftKey();
        screen.disposeRightKey();
        break;
      case 13:
        releaseImages(13, 14);
        screen.clearComponents(true);
        screen.disposeRightKey();
        break;
      case 14:
        // Keeps the picker row so that state 14 reopens on it.
        if (screen.formationPicker != null) screen.dialogValue = screen.formationPicker.currentRow;
        screen.disposeFormationPicker();
        screen.clearComponents(true);
        screen.disposeRightKey();
        break;
      case 16:
      case 18:
        screen.disposeRightKey();
      case 19:
        screen.disposeFormationPicker();
        screen.clearComponents(true);
        break;
      case 26:
        screen.clearComponents(true);
        screen.disposeRightKey();
        screen.dialogContent = null;
        break;
      default:
        break;
    }

    System.gc();
    previousState = currentState;
    enterState(nextState);
  }

  /**
   * Called by widgets as their focus or value changes inside a state, before any confirmation; the
   * meaning of value depends on the widget.
   */
  public final void onComponentEvent(Sprite component, int value) {
    switch (currentState) {
      case 2: {
        // setting is the value now shown on the focused settings row.
        int setting = formationPicker.getValue(formationPicker.currentRow);
        switch (formationPicker.currentRow) {
          case 0:
            // value 1 toggles audio; the description panel is blanked for this row and the volume
            // row.
            if (value == 1 && Game.audio != null) Game.audio.toggle();
            if (resultPanel != null) {
              resultPanel.setItem(0, null);
              return;
            }
            break;
          case 1:
            if (value == 1 && Game.audio != null) Game.audio.setVolume((setting + 1) * 10);
            if (resultPanel != null) {
              resultPanel.setItem(0, null);
              return;
            }
            break;
          case 2: {
            // The control-mode row explains itself: setting 0 formats text 165 and setting 1 text
            // 166, each with text 167 as argument.
            byte[] text = formatText(setting + 165, getText(167));
            GameScreen2 screen = this;
            resultPanel.setItem(0, wrapLines(text, smallFont, screen.panelWidth));
            screen.resultPanel.refresh();
            canvas.needsRepaint = true;
            break;
          }
          default:
            break;
        }
        return;
      }
      case 5: {
        Listener panel;
        (panel = (Listener) components2.elementAt(0)).setItem(1, wrapLines(gameData.teams[value].description, smallFont, panel.width));
        panel.refresh();
        canvas.needsRepaint = true;
        return;
      }
      case 6:
        // Redraws the details of the player whose row now has focus.
        drawAt(gameData.playerTeam.lineup[((PitchPanel) component).selectedRow]);
        break;
      case 7:
        // The focused row becomes the team's tactic, and the lineup is redrawn at the tactics
        // position.
        gameData.playerTeam.tactic = (byte) ((FormationPicker) component).currentRow;
        drawPlayerLineup(326, panelY, offscreenGraphics, null);
        return;
      default:
        break;
    }
  }

  /**
   * Sets the player's team in gameData and redraws its badge in the corner.
   */
  private static void selectTeam(int team) {
    gameData.setTeam(team);
    refreshTeamInfo();
  }

  /**
   * Keeps opponentIndex and opponentTeam together; drawMatchResult and buildTeamTable read both.
   */
  private void selectOpponent(int index) {
    opponentIndex = index;
    opponentTeam = gameData.teams[opponentIndex];
  }

  /**
   * Draws part selectedTeamIndex of the sprite sheet in resource slot 4 at (10, -2) offscreen; it
   * does nothing before gameData exists, while no team is selected (index below 0) or while the
   * sheet is not loaded.
   */
  private static void refreshTeamInfo() {
    SpriteSheet atlas;
    if (gameData != null && gameData.selectedTeamIndex >= 0 && (atlas = (SpriteSheet) Resource.resources[4]) != null) {
      atlas.drawPart(10.0F, -2.0F, gameData.selectedTeamIndex, 0, offscreenGraphics);
      canvas.needsRepaint = true;
    }
  }

  /**
   * Text for the team's target: rank 0 gets text 66, a rank below three quarters of teamCount gets
   * text 67 with rank + 1, the rest text 68; with 20 teams the limit is 15, so rank 5 reads 6 and
   * rank 15 gets text 68.
   */
  private static byte[] getStatusText() {
    byte targetRank;
    byte[] text;
    if ((targetRank = gameData.playerTeam.targetRank) == 0) text = getText(66);
    else if (targetRank < gameData.teamCount / 4 * 3) text = formatText(67, toBytes("" + (targetRank + 1)));
    else text = getText(68);
    return text;
  }

  /**
   * A home score of -1 draws the badges without scores, at x 120 and 360 with a wide bar; with
   * scores they move to 112 and 367 and the numbers flank a short bar. With y 108 and a 60 px
   * badge, badges start at y 69 and names at 148.
   */
  private void drawMatchResult(byte[] title, int homeScore, int awayScore, int y) {
    if (title != null) infoPanel.setItem(1, title);
    setArea(0, 0, 480, 360);
    PlayerData badges;
    int halfWidth = (badges = (PlayerData) Resource.resources[5]).width >> 1;
    int halfHeight = badges.height >> 1;
    int leftX, rightX;
    if (homeScore == -1) {
      leftX = 120;
      rightX = 360;
      drawBar(offscreenGraphics, 192, y, 96, 4);
    } else {
      leftX = 112;
      rightX = 367;
      drawBar(offscreenGraphics, 232, y, 14, 4);
      largeFont.drawText(toBytes("" + homeScore), 211, y, 3, false, offscreenGraphics, 1);
      largeFont.drawText(toBytes("" + awayScore), 268, y, 3, false, offscreenGraphics);
    }
    // the player's team is drawn on the right when it plays away
    if (gameData.side != 0) {
      int swap = leftX;
      leftX = rightX;
      rightX = swap;
    }
    drawSeparator(offscreenGraphics);
    int badgeY = y - (halfHeight + 9);
    badges.draw(leftX - halfWidth, badgeY, 1.0F, gameData.selectedTeamIndex, badges.kindPalettes[gameData.selectedTeamIndex], 255, offscreenGraphics);
    badges.draw(rightX - halfWidth, badgeY, 1.0F, opponentIndex, badges.kindPalettes[opponentIndex], 255, offscreenGraphics);
    int nameY = badgeY + (halfHeight + halfHeight + 19);
    largeFont.drawText(gameData.playerTeam.name, leftX, nameY, 17, false, offscreenGraphics, 1);
    largeFont.drawText(opponentTeam.name, rightX, nameY, 17, false, offscreenGraphics);
  }

  /**
   * Sets league.round, finds the player's fixture in that round by team id, stores its slot and
   * the other team as opponent, then decides the side. The menu must exist because its current
   * node receives the round title.
   */
  private void prepareMatch(int round) {
    League league = this.league;
    int currentRound = round;
    League current = league;
    league.round = currentRound;
    // find the player's fixture in this round and its opponent
    for (int match = 0; match < current.matchesPerRound; match++) {
      if (current.data.teams[current.fixtures[currentRound][match][0]].id == current.data.playerTeam.id) {
        current.matchSlot = match;
        current.opponentIndex = current.fixtures[currentRound][match][1];
        break;
      }
      if (current.data.teams[current.fixtures[currentRound][match][1]].id == current.data.playerTeam.id) {
        current.matchSlot = match;
        current.opponentIndex = current.fixtures[currentRound][match][0];
        break;
      }
    }
    selectOpponent(this.league.opponentIndex);
    GameData gameData = GameScreen2.gameData;
    League season = this.league;
    byte team = (byte) GameScreen2.gameData.selectedTeamIndex;
    League fixtureSource = season;
    int slot = season.findMatch(season.round, team);
    // Side 0 when the player's team is in the fixture's first column, 1 otherwise; drawMatchResult
    // and state 13 swap the teams on side 1.
    gameData.side = fixtureSource.fixtures[fixtureSource.round][slot][0] == team ? 0 : 1;
    menu.currentNode.frames = formatText(6, toBytes("" + (this.league.round + 1)));
  }

  /**
   * The caller passes the round already counted from 1.
   */
  private static byte[] roundTitle(int round) {
    return formatText(6, toBytes("" + round));
  }

  /**
   * Fills the state 26 dialog at 360 by 140 with the text wrapped to 304 px, the width left after
   * both 28 px margins, and shows it, returning later to returnTo.
   */
  private void showMessageState(int textId, int returnTo) {
    byte[] text = getText(textId);
    int target = returnTo;
    byte[] message = text;
    GameScreen2 screen = this;
    dialogWidth = 360;
    screen.dialogHeight = 140;
    screen.dialogMargin = 28;
    screen.dialogPadding = 18;
    screen.dialogContent = new Object[]{mediumFont, screen.wrapLines(message,
                                                     mediumFont,
                                                     screen.dialogWidth - screen.dialogMargin -
                                                     screen.dialogMargin)};
    screen.messageState = target;
    screen.changeState(26);
  }

  /**
   * Disposes any existing menu first so that only one is active.
   */
  private void createMenu(Object[] labels, byte[] ids) {
    disposeMenu();
    menu = new GameScreen(this, 6, labels, ids, 0.5F, true, 0, 180, 65, 330, infoPanel);
  }

  private void disposeMenu() {
    if (menu != null) {
      menu.dispose();
      menu = null;
    }
  }

  /**
   * Places the description panel 18 px below the picker, 36 px in from each side, with a separator
   * bar across the middle half; with a 456 px area the panel is 384 wide and the bar 228 wide.
   */
  private void layoutPanel() {
    panelWidth = areaWidth - 72;
    resultPanel = new Listener(this, areaX + 36, areaY + 64 + formationPicker.height + 18, panelWidth,
                               areaHeight - 64 - formationPicker.height - 36, 0, new Object[]{null});
    drawBar(offscreenGraphics, areaX + areaWidth * 25 / 100, areaY + 64 + formationPicker.height + 9,
          areaWidth * 50 / 100, 1);
  }

  /**
   * Centres the picker in the current area using anchor 3.
   */
  private void centerText() {
    formationPicker.setPosition(areaX + (areaWidth >> 1), areaY + (areaHeight >> 1), 3);
  }

  /**
   * The area is set first so that widgets built afterwards are placed inside this frame; the title
   * band is 80 percent of the width.
   */
  private void showMessage(int x, int y, int width, int height, byte[] title) {
    super.setArea(x, y, width, height);
    Dialog.drawFrame(x, y, width, height, title, width * 80 / 100, -1207957488, 536872976, offscreenGraphics);
  }

  /**
   * The standard large frame used by tables and text panels.
   */
  private void drawHeader(byte[] title) {
    showMessage(34, 54, 412, 270, title);
  }

  /**
   * With drawHeader's 412 by 270 frame the panel is 340 wide, which matches the 340 px wrap width
   * callers use, and 170 high.
   */
  private Listener createPanel(byte[] title, Object[] content) {
    drawHeader(title);
    Listener panel = new Listener(this, areaX + 36, areaY + 46 + 27, areaWidth - 36 - 36, areaHeight - 46 - 27 - 27, 0, content);
    addComponent(panel);
    return panel;
  }

  /**
   * Titles the panel with the focused menu child, so a menu must exist.
   */
  private void showPanelContent(Object[] content) {
    createPanel(menu.currentNode.getCurrentChild().frames, content);
  }

  private void addComponent(Sprite component) {
    components2.addElement(component);
  }

  /**
   * Disposes every owned widget, then optionally redraws the background and badge that they
   * covered.
   */
  private void clearComponents(boolean redraw) {
    int size = components2.size();
    for (int index = 0; index < size; index++) ((Sprite) components2.elementAt(index)).dispose();
    components2.removeAllElements();
    if (redraw) {
      drawBackground(true);
      refreshTeamInfo();
    }
  }

  private void updateComponents() {
    int size = components2.size();

    for (int index = 0; index < size; index++) {
      ((Sprite) components2.elementAt(index)).update();
    }

  }

  /**
   * Left soft key with a caller-chosen image; callers use 5 over menus and 6 on tables and
   * dialogs.
   */
  private void createLeftKey(int imageId) {
    leftKey = new SoftKey(this, 0, getImage(imageId));
  }

  private void disposeLeftKey() {
    if (leftKey != null) {
      leftKey.dispose();
      leftKey = null;
    }
  }

  private void createRightKey() {
    rightKey = new SoftKey(this, 1, getImage(7));
  }

  private void disposeRightKey() {
    if (rightKey != null) {
      rightKey.dispose();
      rightKey = null;
    }
  }

  /**
   * Builds a 3-column match table: row 0 team names, row 1 goals, then one row per event (capped
   * at 10), then nine statistic rows, with at least minRows rows. If the busier side has 4 events
   * (12 entries), eventRows is 4 and the table has 15 rows.
   */
  private byte[][][] buildTeamTable(int minRows) {
    int eventRows;
    int rows = (eventRows = Math.min(Math.max(homeStats.events.size(), awayStats.events.size()) / 3, 10)) + 11;
    int startRow = 0;
    byte[][][] table = new byte[Math.max(rows, minRows)][3][];
    Stats[] stats = new Stats[]{homeStats, awayStats};
    TeamData[] teams = new TeamData[]{gameData.playerTeam, this.opponentTeam};
    // Columns follow home and away, so the player's team moves to column 2 when it plays away.
    if (gameData.side != 0) teams = new TeamData[]{this.opponentTeam, gameData.playerTeam};
    table[0][0] = getText(118);
    table[1][0] = getText(53);
    int row;
    table[row = eventRows + 2][0] = getText(54);
    table[row++][0] = getText(54);
    table[row++][0] = getText(55);
    table[row++][0] = getText(52);
    table[row++][0] = getText(59);
    table[row++][0] = getText(56);
    table[row++][0] = getText(60);
    table[row++][0] = getText(57);
    table[row++][0] = getText(58);
    table[row][0] = getText(8);
    for (int side = 0; side <= 1; ++side) {
      int column = side + 1;
      TeamData team = teams[side];
      Stats stat = stats[side];
      table[0][column] = team.name;
      table[1][column] = toBytes("" + stat.goals);
      Vector events = stat.events;
      int index = 0;
      int eventRow = 2;

      // events are stored as (player, minute, flag) triples
      while (index < events.size()) {
        // Each triple is unboxed in order as player, minute and flag.
        int player = (Integer) events.elementAt(index++);
        int minute = (Integer) events.elementAt(index++);
        boolean ownGoal = (Boolean) events.elementAt(index++);
        TeamData scorerTeam = team;
        // A flagged goal is credited to a player of the other team.
        if (ownGoal) scorerTeam = teams[side ^ 1];
        table[eventRow++][column] =
            PlanetScreen.formatMove(scorerTeam.getPlayer(player), minute, ownGoal);
      }

      // The statistic rows start right after the event block, matching the labels set above.
      int statRow = eventRows + 2;
      table[statRow++][column] = toBytes("" + stat.possession + "%");
      table[statRow++][column] = toBytes("" + stat.shots);
      table[statRow++][column] = toBytes("" + stat.shotsOnTarget);
      table[statRow++][column] = toBytes("" + stat.corners);
      table[statRow++][column] = toBytes("" + stat.fouls);
      table[statRow++][column] = toBytes("" + stat.offsides);
      table[statRow++][column] = toBytes("" + stat.yellowCards);
      table[statRow++][column] = toBytes("" + stat.redCards);
      table[statRow][column] = toBytes("" + stat.saves);
    }

    return table;
  }

  /**
   * Loads fonts, images and texts for a visit, with the heavier one-time setup guarded by
   * fontsLoaded, then rebuilds the current state and starts menu music. Any Throwable is rethrown
   * unchecked through sneakyThrow.
   */
  public final void activate() {
    try {
      super.activate();
      canvas.needsRepaint = false;
      canvas.beginLoading();
      DataInputStream stream;
      loadFonts(stream = new DataInputStream(openResource("cfonts.bin")));
      stream.close();
      mediumFont = new TextRenderer2(new Image[]{fontImage(1, 1), fontImage(1, 0)}, '!', readResource("mfont.bin"), 19, 8.6F);
      if (!fontsLoaded) {
        smallFont = new TextRenderer2(new Image[]{fontImage(1, 1), fontImage(1, 0)}, '!', readResource("sfont.bin"), 19, 8.6F);
        gameData = new GameData();
        Sound.init(64);
        Player.reset();
        World.init();
        canvas.screens[2].setState(0);
        fontsLoaded = true;
      }

      loadTexts("");
      loadBackground("menu");
      drawBackground(false);
      // These states show league or match-result data on return, so their data files are reloaded
      // first.
      switch (currentState) {
        case 8:
        case 14:
        case 16:
          loadDataFiles();
          break;
        default:
          break;
      }

      refreshTeamInfo();
      largeFont = new TextRenderer2(new Image[]{getImage(3), getImage(4)}, '!', readResource("lfont.bin"), 30, 11.0F);
      loadImagesFor(5, 10);
      PitchPanel.init(smallFont.lineHeight(), smallFont.lineHeight(), palette, shadowPalette);
      selectPalette(1);
      infoPanel = new Listener(this, 100, 10, 307, largeFont.lineHeight(), 1, new Object[]{largeFont, getText(36)});
      PlayerData.load(6, "micons.bin", 1.1F);
      PlayerData.prepare();
      Player.reset();
      // Rebuilds whatever state the screen was left in, now that fonts and the header exist.
      enterState(currentState);
      canvas.endLoading();
      if (Game.audio != null) {
        Game.audio.stop();
        Game.audio.play(1, 0);
      }

      try {
        // Loop count -1 repeats the music indefinitely; any failure is ignored so that the menu
        // runs without it.
        musicPlayer = Manager.createPlayer(Screen.openResource("menu.mid"), "audio/midi");
        musicPlayer.setLoopCount(-1);
        musicPlayer.start();
      } catch (Exception e) {}
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Frees the widgets, fonts, images and music of this visit; the league survives only through
   * releaseLeague's check.
   */
  public final void deactivate() {
    if (Game.audio != null) {
      Game.audio.stop();
    }

    super.deactivate();
    components.removeAllElements();
    GameScreen2 screen = this;
    if (infoPanel != null) {
      screen.infoPanel.dispose();
      screen.infoPanel = null;
    }

    disposeMenu();
    disposePitchPanel();
    homeStats = null;
    awayStats = null;
    disposeFormationPicker();
    clearComponents(false);
    disposeLeftKey();
    disposeRightKey();
    resultPanel = null;
    dialogContent = null;
    titleData = null;
    mediumFont = null;
    largeFont = null;
    releaseBackground();
    Resource.resources[6] = null;
    releaseLeague();
    releaseImages(4, 14);
    PitchPanel.cache = null;
    System.gc();
    System.gc();
    stopMusic();
    unloadImagesIfNeeded();
  }

  /**
   * A nonzero set picks palette, zero picks shadowPalette.
   */
  private static void selectPalette(int set) {
    PitchPanel.palette = set != 0 ? palette : shadowPalette;
  }

  /**
   * Keeps the league while a league match is pending or just played, judged by targetState 14 or
   * 8.
   */
  private void releaseLeague() {
    if (targetState != 14 && targetState != 8) league = null;
  }

  /**
   * Stops and frees the music player; errors are ignored and the field is cleared only after a
   * clean stop.
   */
  private void stopMusic() {
    try {
      if (musicPlayer != null) {
        musicPlayer.stop();
        musicPlayer.deallocate();
        musicPlayer = null;
      }
    } catch (Exception e) {
    }
  }

  // rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
