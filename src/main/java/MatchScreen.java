/*
 * Runs one football match screen: the setup calls store the teams and duration, `activate` loads
 * resources, builds the sides, the ball (`field`) and the following view (`physics`), then enters
 * the scripted sequence with `setPhase(10, 0)`. Each frame `layoutComponents` handles the pause
 * menu and the lineup panel, advances the clock, steps the `phase` script, and acts on `state`
 * once `stateStamp` reaches `phaseEnd`. During live play (`state` -1), the touch, tackle, offside
 * and ball-out callbacks go through `awardFoul` or `playShot`, which stop play, add stoppage units
 * and call `setPhase` with a restart kind whose high bits carry a card. Lineup edits live in
 * `order` against `savedOrder`, and `trySwap` sorts them into immediate slot swaps and queued
 * bench changes that `endTurn` plays out one at a time.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final
class MatchScreen
    extends MatchScreen2
{
    /**
     * Side indexes handed to `playShot` by the last two cases of `handleBallOut`; `activate` sets
     * them to {1, 0} and `swapSides` flips both.
     */
    private int[] sideFlags = new int[2];

    /**
     * Whether the human may act once the menu closes; `hideMenu` copies it into `hud.ready`, so
     * closing the menu during a substitution keeps input off.
     */
    private boolean interactive = true;

    /**
     * Ticks counted while `running`; `elapsedTick` scales it by `timeScale` into `phaseTimer`, and
     * the kick-off branch for phases 10 and 21 resets it to 0.
     */
    float elapsed;
    /**
     * `state` is the low 16 bits of the last `setPhase` argument and is -1 during live play
     * (`resumeGame`); `stateFlags` keeps the high card bits.
     */
    int state, stateFlags;
    /**
     * Phase that a key press jumps to while a scripted step is waiting: 10 before the first half,
     * 18 at the break, 21 before the second half, 31 at the end.
     */
    private int nextPhase;
    /**
     * `phaseTimer` is the match minute shown to the game; `phaseEnd` is the `stateStamp` value at
     * which the current scripted step or restart ends.
     */
    int phaseTimer, phaseEnd;

    /**
     * Control values passed to each side's `Player`; a non-zero `controlled` makes `players[1]`
     * the active side, and a zero one gives the away team the random tactic.
     */
    private int controlled, awayControl;
    private int homeTeam, awayTeam;
    /**
     * Passed to `activePlayer.configure` in `activate`.
     */
    private int controlScheme;
    /**
     * True while the pause menu is open; `layoutComponents` then freezes the clock, the script and
     * all movement.
     */
    private boolean panelOpen;
    /**
     * Script step inside state 10, and the clock-watch steps 11, 12, 22 and 23; 33 marks the
     * single-side mode set by `setupQuick`.
     */
    int phase;
    /**
     * `quality` goes to `pitch.configure`; `durationScale` sets `Move.timeScale` and, in
     * `activate`, the length of a match minute.
     */
    private int quality, durationScale;
    /**
     * Side index used for the next kick-off: 0 before the first half, 1 before the second, and
     * after a goal the side that conceded.
     */
    private int sidePlayer;
    /**
     * `timeScale` is 1 / `timeTotal`, where `timeTotal` is ticks per match minute; `durationScale`
     * 1 gives 50000/5940 = 8 in integer division, so 0.125 minutes per tick.
     */
    private float timeScale, timeTotal;
    /**
     * Minute at which the current half ends, set to 45 or 90 plus the added minutes from
     * `takeAddedTime`.
     */
    private int endTick;

    // Core game state
    Player[] players;
    /**
     * The side the human controls; its roster is the one the lineup panel edits and whose cards
     * set `keepTurn`.
     */
    Player activePlayer;
    PlanetScreen hud;
    Layout layout;
    World pitch;
    /**
     * The ball: `activate` also stores it in `Player.ball` and `Move.ball`, and its `holder`,
     * `lastTouch` and `zone` drive the rule checks.
     */
    Config field;
    /**
     * View object added as the layout's first camera; `setOwner` picks what it follows, and
     * `finishPlay` or `snap` move it straight there.
     */
    MatchConfig physics;
    /**
     * Screen 2 of the canvas; it receives both `Stats` objects, and its `subState` is set before
     * leaving the match (1 from the menu, 0 at full time).
     */
    GameScreen2 menuState;
    /**
     * Player credited in the goal restart: the last toucher, or the toucher before them in one
     * case (see state 8 in `setPhase`).
     */
    Move passTarget;

    // Menu / formation
    private Dialog popup;
    /**
     * Selects how many leading pause-menu entries `showMenu` disables: 0 for none, 1 or 2 for the
     * first two.
     */
    private int formationIndex;

    // Team orders
    int[] order;
    /**
     * The arrangement in force on the pitch; `trySwap` compares `order` against it, and
     * `saveOrder` or `applySwaps` bring it up to date.
     */
    private int[] savedOrder;
    /**
     * Count of leading `order` entries the panel may still pick; `moveToEnd` shrinks it, so the
     * entries after it stay fixed.
     */
    private int playerCount;
    /**
     * Bench changes queued in `pendingSwaps`; `endTurn` consumes one per call and can leave it at
     * -1, which the `> 0` and `< 1` checks treat like zero.
     */
    int pendingCount;
    /**
     * Lineup-to-lineup swaps queued in `swapPairs`; `applySwaps` runs each frame while it is
     * positive.
     */
    private int swapCount;
    private Vector pendingSwaps;  // pairs of [lineup slot, bench slot] waiting to be substituted
    private Vector swapPairs;     // pairs of lineup slots swapped once neither player has the ball

    /**
     * A player held for a ball-out call; when set, `handleBallOut` gives a kind-5 restart to that
     * player's side instead of checking where the ball went out.
     */
    Move pendingPlayer;
    /**
     * Vertical position of the tactics panel and of the lineup drawn beside it; `layoutComponents`
     * adds the popup's y to it when the tactics menu opens.
     */
    public static int scrollX;

    /**
     * View owner saved by `beginSubstitution` and handed back to `physics` by `endTurn` once the
     * queued changes are done.
     */
    BallOwner ballOwner;

    // Ball state
    public Move shooter, receiver;
    /**
     * Restart kind in the low 16 bits (2–8, set in `awardFoul` or `handleBallOut`), with 0x10000
     * or 0x20000 added for a yellow or red card.
     */
    private int shotKind;
    /**
     * Free-kick grade from 0 to 5 set by `setUpFreeKick`; above 1 it selects the other pair of
     * animations.
     */
    int kickLevel;
    /**
     * Set by `onRestartTaken` when a restart is taken; `resolvePendingFoul` uses it once and then
     * clears it.
     */
    private boolean shotPending;
    /**
     * Clock and player thinking run only while true; `playShot` clears it and `resumeGame` or
     * `resumePlay` set it again.
     */
    public boolean running;
    /**
     * Set when a kind-3 restart is taken with direction 0; the last two cases of `handleBallOut`
     * read it and then clear it.
     */
    private boolean penaltyFlag;
    /**
     * Set when the active side gets a red card; while true, `showMenu` disables the first menu
     * entry. `resumeGame` and `resumePlay` clear it.
     */
    private boolean keepTurn;

    // Shot tracking
    public float targetX, targetY;
    /**
     * With `suppressShot` this gates the start of a queued substitution at a stop; once set it
     * keeps the check in `layoutComponents` from firing again until `endTurn` clears it.
     */
    public boolean keepPossession;
    private Move cameraTarget;
    private float kickSpeed;
    /**
     * Stoppage units added by `awardFoul` and `playShot`; `takeAddedTime` turns them into minutes
     * at each half's end and clears them.
     */
    private int stoppageTime;
    public boolean suppressShot;

    // chance in percent that a tackle of each kind is let go
    private static int[] letGoChance = { 0x3C, 0x1E, 0 };

    /**
     * Must run before `activate`, which reads these fields to build the teams. Phase 0 makes the
     * opening `setPhase(10, 0)` start the full pre-match script.
     */
    public final void initialize(int teamHome, int teamAway,
        int controlledHome, int controlledAway,
        int controlScheme, int durationScale, int quality)
    {
        this.homeTeam = teamHome;
        this.awayTeam = teamAway;
        this.controlled = controlledHome;
        this.awayControl = controlledAway;
        this.durationScale = durationScale;
        this.panelOpen = false;
        this.controlScheme = controlScheme;
        this.quality = quality;
        // Example: `durationScale` 2 gives `Move.timeScale` 0.5.
        Move.timeScale = 1.0f / durationScale;
        this.phase = 0;
    }

    /**
     * Sets up the single-side mode: phase 33 makes `activate` build one `Player` and makes state
     * 10 go straight to a kick-off through `prepareSolo`. No away team is set.
     */
    public final void setupQuick(int teamIndex, int quality)
    {
        this.homeTeam = teamIndex;
        this.controlScheme = 0;
        this.controlled = 0;
        this.quality = quality;
        this.panelOpen = false;
        Move.timeScale = 0.5f;
        this.phase = 33;
    }

    /**
     * Enters the end-of-match script: `playShot(10, 0)` stops play and runs state 10 with phase
     * 24, which shows the closing messages and sets `nextPhase` to 31, and the step for phase 31
     * leaves the screen.
     */
    public final void startKickoff()
    {
        System.currentTimeMillis();
        this.phase = 24;
        this.playShot(10, 0);
    }

    /**
     * Rates each team from its team rating and writes a goal count into each `Stats`; the home
     * rating gets 10% extra first. Example: rating 250 gives (275 - 175) / 15 = 6 for home and
     * (250 - 175) / 15 = 5 for away. Ratings at or below 175 clamp to 0.
     */
    public static void computeStrength(int team0, int team1, 
            Stats strengthOut0, Stats strengthOut1)
    {
        int s0 = Math.max((gameData.teams[team0].rating() * 110 / 100 - 175) / 15, 0);
        int s1 = Math.max((gameData.teams[team1].rating() - 175) / 15, 0);
        // Each side's goals are the larger of two random draws, which favours the upper end of the
        // range.
        int t0 = randomInt(s0);
        strengthOut0.goals = Math.max(randomInt(s0), t0);
        int t1 = randomInt(s1);
        strengthOut1.goals = Math.max(randomInt(s1), t1);
    }

    /**
     * Starts with the identity arrangement (slot i holds roster entry i), empty queues and
     * `savedOrder` equal to `order`; `activate` calls it before any panel use.
     */
    private void initOrder()
    {
        this.pendingCount = 0;
        this.swapCount = 0;
        this.pendingSwaps = new Vector();
        this.swapPairs = new Vector();
        this.playerCount = gameData.playerCount;
        this.savedOrder = new int[this.playerCount];
        this.order = new int[this.playerCount];
        for (int i = 0; i < this.playerCount; i++)
            this.order[i] = i;
        this.saveOrder();
    }

    /**
     * Applies the swap to `order`, then rebuilds both queues from scratch by comparing each
     * starter slot with `savedOrder`. Example with 11 starters: swapping slots 2 and 5 finds the
     * entry now in slot 2 at saved index 5, so pair (2,5) goes in `swapPairs`; at slot 5 the
     * mirror (2,5) already exists and is skipped, so `swapCount` is 1. Swapping slot 3 with bench
     * slot 14 queues (3,14) in `pendingSwaps` instead. Returns false and restores the order when
     * the bench changes would pass the remaining substitution allowance.
     */
    private boolean trySwap(int srcIdx, int dstIdx)
    {
        MatchScreen screen = this;
        swap(screen.order, srcIdx, dstIdx);
        // The queues describe only the difference between `order` and `savedOrder`, so they are
        // cleared and recounted on every call.
        screen.pendingCount = 0;
        screen.swapCount = 0;
        screen.pendingSwaps.removeAllElements();
        screen.swapPairs.removeAllElements();
        boolean conflict = false;
        
        // Only starter slots are compared; a change beyond `starterCount` shows up as a new entry
        // in one of these slots.
        for (int i = 0; i < screen.activePlayer.starterCount; i++) 
        {
            if (screen.savedOrder[i] == screen.order[i]) continue;
            int conflict_i = -1;
            // A saved index below `starterCount` means the entry was already on the pitch, so this
            // is a position swap, not a substitution.
            if ((conflict_i = screen.indexOf(screen.savedOrder, 
                screen.order[i])) < screen.activePlayer.starterCount) 
            {
                boolean already = false;
                int size = screen.swapPairs.size();
                // Searches for the mirror pair (other slot, this slot) so each swap is counted
                // once.
                for (int j = 0; j < size; j += 2) 
                {
                    if (((Integer) screen.swapPairs.elementAt(j)).intValue() != conflict_i
                        || ((Integer) screen.swapPairs.elementAt(j + 1)).intValue() != i) continue;
                    already = true;
                    break;
                }
                
                if (already) continue;
                screen.swapCount++;
                screen.swapPairs.addElement(new Integer(i));
                screen.swapPairs.addElement(new Integer(conflict_i));
                continue;
            }
            // The allowance is 3 minus the substitutions already used; with 2 used, a single
            // queued bench change is allowed and a second sets the conflict.
            if (screen.pendingCount >= 3 - screen.activePlayer.stats.substitutions) 
            {
                conflict = true;
                break;
            }
            // Pairs are stored flat as (lineup slot, saved index of the incoming entry), two
            // elements per change.
            screen.pendingCount++;
            screen.pendingSwaps.addElement(new Integer(i));
            screen.pendingSwaps.addElement(new Integer(conflict_i));
        }

        if (conflict) 
        {
            // swapping the same slots again restores the previous order
            this.trySwap(srcIdx, dstIdx);
            return false;
        }
        return true;
    }

    /**
     * Moves the entry at `index` to the last position, commits the result as `savedOrder`, and
     * shrinks `playerCount` so the panel can no longer pick that entry. Example: order {0,1,2,3}
     * with index 1 becomes {0,2,3,1}.
     */
    public final void moveToEnd(int index)
    {
        int len = this.order.length;
        int val = this.order[index];
        // Shifts the tail one place left over the removed entry; `arraycopy` handles overlapping
        // ranges.
        System.arraycopy(this.order, index + 1, this.order, index, len - index - 1);
        this.order[len - 1] = val;
        this.saveOrder();
        this.playerCount--;
    }

    private void saveOrder()
    {
        System.arraycopy(this.order, 0, this.savedOrder, 0, this.order.length);
    }

    /**
     * Applies queued slot swaps to the active side and to `savedOrder`, walking the flat pair list
     * from the last pair to the first. A pair that involves the player in
     * `activePlayer.pendingShot` is left in place; `layoutComponents` calls this every frame while
     * `swapCount` is positive, so that pair is applied on a later frame.
     */
    private void applySwaps()
    {
        int s;
        int shotId = -1;
        Move shot;
        if ((shot = this.activePlayer.pendingShot) != null) 
        {
            shotId = shot.index;
        }
        // `swapCount - 1 << 1` parses as `(swapCount - 1) << 1`, the start of the last pair; with
        // 2 pairs that is 2.
        int i = s = this.swapCount - 1 << 1;
        while (i >= 0) 
        {
            int a = (Integer) this.swapPairs.elementAt(s);
            int b = (Integer) this.swapPairs.elementAt(s + 1);
            if (shotId != a && shotId != b) 
            {
                this.activePlayer.swapPlayers(a, b);
                swap(this.savedOrder, a, b);
                this.swapCount--;
                // Removing at `s` twice deletes `a` and then `b`, because the second element
                // shifts down. Walking backwards keeps the earlier pair positions valid after each
                // removal.
                this.swapPairs.removeElementAt(s);
                this.swapPairs.removeElementAt(s);
            }
            s -= 2;
            i = s;
        }
    }

    /**
     * Points every stored reference to `from` (shooter, receiver, pending player, the active
     * side's shot and receiver, pass target) at `to`. The ball's holder and last toucher are
     * cleared instead, because `to` has not touched the ball.
     */
    public final void replaceBall(Move from, Move to)
    {
        MatchScreen screen = this;
        if (screen.shooter == from) 
        {
            screen.shooter = to;
        }
        if (screen.receiver == from) 
        {
            screen.receiver = to;
        }
        if (screen.pendingPlayer == from) 
        {
            screen.pendingPlayer = to;
        }
        if (screen.activePlayer.pendingShot == from) 
        {
            screen.activePlayer.pendingShot = to;
        }
        if (screen.activePlayer.receiver == from) 
        {
            screen.activePlayer.receiver = to;
        }
        if (screen.passTarget == from) 
        {
            screen.passTarget = to;
        }
        if (screen.field.holder == from) 
        {
            screen.field.holder = null;
        }
        if (screen.field.lastTouch == from) 
        {
            screen.field.lastTouch = null;
        }
        // Refreshes the shared move state after the references change.
        Move.update();
    }

    /**
     * Starts playing out the queued bench changes at a stop: clears input, saves the view owner so
     * `endTurn` can restore it, commits the order, and shows a message. Input stays disabled until
     * `endTurn` finishes the queue.
     */
    private void beginSubstitution()
    {
        clearTargets();
        ballOwner = physics.owner;
        saveOrder();
        hud.queueMessage(getText(95), 2, 10);
        // With changes queued, this starts the first one rather than finishing the turn.
        endTurn(false);
        hud.ready = false;
        interactive = false;
    }

    /**
     * Each call with changes left takes the first queued pair, removes it and starts that slot's
     * change with `moveTo`, then returns. Once none are left, it restores the view owner,
     * optionally snaps the view to it, and hands input back.
     */
    public final void endTurn(boolean apply)
    {
        // The post-decrement tests the old count; an empty queue drops the count to -1 and falls
        // through to the finishing steps.
        if (pendingCount-- > 0) {
            int idx = (Integer) pendingSwaps.elementAt(0);
            pendingSwaps.removeElementAt(0);
            pendingSwaps.removeElementAt(0);
            activePlayer.moveTo(idx, apply);
            return;
        }
        keepPossession = false;
        suppressShot = false;
        // `ballOwner` was saved by `beginSubstitution`; it is cleared right after, so a second
        // finishing call restores no owner.
        physics.setOwner(ballOwner);
        if (apply) {
            finishPlay();
        }
        ballOwner = null;
        resetOrder();
        --stateStamp;
        activePlayer.finish();
        hud.setMode(0);
        hud.ready = true;
        interactive = true;
    }


    /**
     * Sets the view's bounds, zoom, height and damping, then what it follows. `activate` calls it
     * with null before any owner exists; kick-off passes the ball.
     */
    private void configurePhysics(BallOwner ball)
    {
        MatchConfig m = this.physics;
        BallOwner b = ball;
        m.minX = -2600.0f;
        m.minZ = -4300.0f;
        m.maxX = 1700.0f;
        m.maxZ = 3400.0f;
        m.zoom = 4.5f;
        m.height = 240.0f;
        m.damping = 5;
        m.setOwner(b);
    }

    /**
     * Per-frame update, in this order: the open menu or tactics list, the lineup panel's
     * selection, the menu key, then (while the menu is closed) the clock, the phase script, the
     * end-of-step check, substitutions, and the ball, player and view updates.
     */
    public final void layoutComponents()
    {
        // Picker kind 0 is the pause menu whose `update` result picks an action; kind 1 is the
        // tactics list opened from it.
        if (formationPicker != null) {
            switch (formationPicker.kind) {
                case 0: {
                    switch (formationPicker.update()) {
                        // Result 0 opens the lineup panel with three columns of rows built from
                        // `order`.
                        case 0: {
                            this.clearPopup();
                            this.setState(9);
                            System.gc();
                            PitchPanel.init(smallFont.lineHeight(), smallFont.lineHeight(), this.palette, this.shadowPalette);
                            this.cursor = -1;
                            this.pitchPanel = new PitchPanel(this);
                            MatchScreen screen = this;
                            // Per-row style code: one for starter slots, one for the bench entries
                            // still pickable, and one for entries past `playerCount`.
                            int[] lists = new int[gameData.playerCount];
                            PitchPanel.fill(lists, 6, 0, screen.activePlayer.starterCount);
                            PitchPanel.fill(lists, 10, screen.activePlayer.starterCount, screen.playerCount);
                            PitchPanel.fill(lists, 0xe, screen.playerCount, gameData.playerCount);
                            screen.pitchPanel.setTable(gameData.buildRows(gameData.playerTeam, true, screen.order),
                                new byte[][] { getText(0x17), getText(0x18), getText(0x19) },
                                new int[] { 2, 6, 2 }, new int[] { 24, 20, 20 }, null, lists);
                            // Dialog width is the table width plus a 57-pixel margin on each side,
                            // capped at 0x130; a 150-wide table gives 264.
                            int dlgW = Math.min(pitchPanel.contentWidth + 0x39 + 0x39, 0x130);
                            int dlgX = (screenWidth - dlgW) >> 1;
                            int dlgY = (screenHeight - 288) >> 1;
                            setArea(dlgX, dlgY, dlgW, 288);
                            popup = new Dialog(dlgX, dlgY, dlgW, 288, getText(8), (dlgW << 3) / 10, -1207957488, 536872976, 57, 67, dlgW - 57 - 57, 188);
                            pitchPanel.setBounds(areaX + 57, areaY + 67, areaWidth - 57 - 57, areaHeight - 67 - 33);
                            pitchPanel.show();
                            pitchPanel.select(0);
                            // Draws the player in slot 0 into the dialog's first panel.
                            centerOnPlayer(activePlayer.roster.lineup[order[0]]);
                            break;
                        }
                        // Result 1 opens the tactics list at `scrollX`, below the popup.
                        case 1: {
                            this.clearPopup();
                            this.setState(10);
                            System.gc();
                            loadImagesFor(11, 12);
                            showPopup(7);
                            scrollX += popup.y;
                            createTacticsPanel(1, 119, MatchScreen.scrollX, -15, 0);
                            break;
                        }
                        case 2: {
                            this.hideMenu();
                            break;
                        }
                        // Result 3 leaves the match with `subState` 1.
                        case 3: {
                            this.hideMenu();
                            menuState.subState = 1;
                            popState();
                            return;
                        }
                    }
                    break;
                }
                // Any non-negative result closes the tactics list; the chosen row was already
                // applied through `onComponentEvent`.
                case 1: {
                    if (formationPicker.update() < 0) break;
                    hideMenu();
                }
            }
        }
        if (this.pitchPanel != null) {
            int index = this.pitchPanel.update();
            // Only rows below `playerCount` react, so entries moved out by `moveToEnd` cannot be
            // picked.
            if (index >= 0 && index < this.playerCount) {
                // New picks are ignored while any change is queued, so one panel session makes at
                // most one change until it is applied.
                if (this.pendingCount < 1 && this.swapCount < 1) {
                    // First pick marks a row; a second pick on another row tries the swap, and a
                    // pick on the same row cancels the mark.
                    if (this.cursor >= 0) {
                        int srcOrder = this.order[this.cursor];
                        int dstOrder = this.order[index];
                        // The roles of the two entries must be allowed together in `FLAG_TABLE`;
                        // if not, the mark stays and nothing happens.
                        if (FLAG_TABLE[this.activePlayer.roster.getPlayer(srcOrder).role][this.activePlayer.roster.getPlayer(dstOrder).role]) {
                            if (this.cursor != index) {
                                // Neither entry may be expelled; a failed `trySwap` has already
                                // restored `order`, so the rows stay as they were.
                                if (!this.activePlayer.stats.isExpelled(srcOrder) && !this.activePlayer.stats.isExpelled(dstOrder) && this.trySwap(this.cursor, index)) {
                                    this.pitchPanel.swapRows(this.cursor, index);
                                    this.pitchPanel.select(index);
                                    this.centerOnPlayer(this.activePlayer.roster.lineup[this.order[index]]);
                                    this.pitchPanel.unhighlight(this.cursor);
                                    this.cursor = -1;
                                }
                            } else {
                                this.pitchPanel.unhighlight(this.cursor);
                                this.cursor = -1;
                            }
                        }
                    } else {
                        this.cursor = index;
                        this.pitchPanel.highlight(this.cursor);
                    }
                }
            }
        }
        // The menu key toggles the pause menu; the flag is cleared so one press acts once.
        if (Game.menuPressed) {
            Game.menuPressed = false;
            this.panelOpen = !this.panelOpen;
            if (this.panelOpen) {
                this.showMenu();
            } else {
                this.hideMenu();
            }
        }
        // Nothing below runs while the menu is open, so the clock and play stand still.
        if (!this.panelOpen) {
            // Single-side mode has no match clock.
            if (this.phase != 33) {
                this.elapsedTick();
            }
            switch (this.phase) {
                case 0: 
                case 1: 
                case 14: 
                case 15: 
                case 16: 
                case 17: 
                case 18: 
                case 19: 
                case 25: 
                case 26: 
                case 27: 
                case 28: 
                case 29: 
                case 30: 
                // Intro and interval steps pan the view each frame by `kickSpeed` in x and the
                // opposite in z, then fall through to the key check below.
                case 31: {
                    physics.x += this.kickSpeed;
                    physics.z -= this.kickSpeed;
                    physics.apply();
                }
                case 2: 
                case 3: 
                case 4: 
                case 5: 
                case 6: 
                case 7: 
                case 8: 
                case 9: 
                case 10: 
                case 13: 
                case 20: 
                case 21: 
                case 24: {
                    // Any key skips the step: the script moves to `nextPhase`, and setting
                    // `phaseEnd` to `stateStamp` makes the end-of-step check below fire in this
                    // same frame.
                    if (!Game.anyKeyPressed()) {
                        break;
                    }
                    popup = null;
                    this.phase = this.nextPhase;
                    this.phaseEnd = this.stateStamp;
                    break;
                }
                // First-half watch: at minute 45 it turns the stoppages into added minutes and
                // announces them. Example: 2 added minutes end the half when `phaseTimer` reaches
                // 47.
                case 11: {
                    int added;
                    if (this.phaseTimer < 45) break;
                    added = this.takeAddedTime();
                    this.endTick = added + 45;
                    this.hud.queueMessages(new byte[][]{this.getText(0x5b), this.formatText(0x5c, this.toBytes(String.valueOf(added)))}, new short[]{1, 1}, 1);
                    this.hud.note = this.getText(0x2e);
                    this.phase = 12;
                    break;
                }
                case 12: {
                    // At `endTick`, stops the music and plays the end-of-half sounds, then enters
                    // state 10 at phase 13 for the half-time steps.
                    if (this.phaseTimer < this.endTick) break;
                    if (Game.audio != null) {
                        Game.audio.stop();
                        this.setMusic(8, 5);
                        this.setMusic(8, 10);
                        Game.audio.play(2, 0, 25);
                    }
                    this.hud.note = null;
                    System.currentTimeMillis();
                    this.phase = 13;
                    this.playShot(10, 0);
                    break;
                }
                // Second-half watch, the same as the first half but at minute 90.
                case 22: {
                    int added;
                    if (this.phaseTimer < 90) break;
                    added = this.takeAddedTime();
                    this.endTick = added + 90;
                    this.hud.queueMessages(new byte[][]{this.getText(0x5b), this.formatText(0x5c, this.toBytes(String.valueOf(added)))}, new short[]{1, 1}, 1);
                    this.hud.note = this.getText(0x2e);
                    this.phase = 23;
                    break;
                }
                case 23: {
                    if (this.phaseTimer < this.endTick) break;
                    if (Game.audio != null) {
                        Game.audio.stop();
                        this.setMusic(8, 5);
                        this.setMusic(8, 10);
                        Game.audio.play(2, 0, 25);
                    }
                    this.hud.note = null;
                    // Full time: enters the end-of-match script through `startKickoff`.
                    this.startKickoff();
                    break;
                }
                // In single-side mode, once the ball is no longer active the side is reset and
                // play restarts from the centre.
                case 33: {
                    if (!this.field.active) {
                        this.players[0].prepareSolo();
                        this.setPhase(9, 0);
                    }
                }
            }
            // The current step or restart has run its time; `state` decides what follows.
            if (this.stateStamp == this.phaseEnd) {
                this.hud.restart();
                // States 2–7 are foul and ball-out restarts: input returns to the human and play
                // resumes.
                switch (this.state) {
                    case 2: 
                    case 3: 
                    case 4: 
                    case 6: 
                    case 7: {
                        this.hud.ready = true;
                        this.interactive = true;
                        this.resumeGame();
                        break;
                    }
                    // State 5 also stores the restart spot in the ball, which `handleBallOut`
                    // reads as `restartZ` for a later sideline restart.
                    case 5: {
                        this.resumeGame();
                        this.field.restartX = this.targetX;
                        this.field.restartZ = this.targetY;
                        break;
                    }
                    // After the goal step, the conceding side (set in `setPhase` state 8) kicks
                    // off.
                    case 8: {
                        this.setPhase(9, this.sidePlayer);
                        break;
                    }
                    case 9: {
                        this.resumeGame();
                        break;
                    }
                    // State 10 runs the scripted steps: most phases advance by one and re-enter
                    // state 10 to start the next step.
                    case 10: {
                        switch (this.phase) {
                            case 0: 
                            case 1: 
                            case 2: 
                            case 3: 
                            case 4: 
                            case 5: 
                            case 6: 
                            case 7: 
                            case 8: 
                            case 9: 
                            case 13: 
                            case 14: 
                            case 15: 
                            case 16: 
                            case 17: 
                            case 18: 
                            case 19: 
                            case 20: 
                            case 24: 
                            case 25: 
                            case 26: 
                            case 27: 
                            case 28: 
                            case 29: 
                            // Re-entering with `state` still 10 runs the `setPhase` branch for the
                            // new phase value.
                            case 30: {
                                ++this.phase;
                                this.setPhase(this.state, 0);
                                break;
                            }
                            // The end of the kick-off intros: `nextPhase` 10 gives phase 11
                            // (first-half watch), and `nextPhase` 21 gives 22 (second-half watch);
                            // the clock restarts from 0 at a kick-off.
                            case 10: 
                            case 21: {
                                this.phase = this.nextPhase + 1;
                                this.prepareQuality();
                                this.elapsed = 0.0f;
                                this.hud.showNote = true;
                                this.setPhase(9, this.sidePlayer);
                                break;
                            }
                            // After the last end-of-match step, leaves the screen with `subState`
                            // 0.
                            case 31: {
                                this.menuState.subState = 0;
                                this.popState();
                                return;
                            }
                        }
                        break;
                    }
                }
            }
            // A queued bench change starts at the first stop with no card involved;
            // `keepPossession` keeps this from firing again until `endTurn` clears it.
            if (this.suppressShot && !this.keepPossession && this.pendingCount > 0 && this.stateFlags == 0) {
                this.keepPossession = true;
                this.suppressShot = false;
                this.beginSubstitution();
            }
            if (this.swapCount > 0) {
                this.applySwaps();
            }
            this.field.update();
            // Players update every frame but rethink their plans only on every 32nd stamp, and
            // only while play is running.
            boolean flag = this.stateStamp % 32 == 0 && this.running;
            for (int i = 0; i < this.players.length; ++i) {
                if (flag) {
                    this.players[i].think();
                }
                this.players[i].update();
            }
            this.field.move();
            // In live play with nobody holding the ball, the view jumps straight to the ball
            // instead of easing after it.
            if (this.physics.owner == this.field && this.state == -1 && this.field.holder == null) {
                this.physics.snap();
            }
            this.layout.pitch.tick();
            Layout.activeCamera.tick();
        }
    }

    /**
     * Builds the four-entry pause menu below the popup and disables entries by `formationIndex`
     * and `keepTurn`. Example: index 1 disables entries 0 and 1, so the cursor starts on entry 2.
     */
    private void showMenu()
    {
        this.popup = null;
        System.gc();

        loadImagesFor(0x9, 0xa);
        clearTargets();

        showPopup(0);

        formationPicker = new FormationPicker(this, new byte[][]{getText(0x8), getText(0x4), getText(0x23), getText(0x24)}, new byte[][][]{null, null, null, null}, getImage(9));
        formationPicker.layoutMode = 0;
        formationPicker.setPosition(popup.x + (popup.width >> 1), popup.y + 0x40, 0x11);

        // Lookup by `formationIndex`: 0 keeps all entries, 1 and 2 disable the first two.
        int maxEntries = new int[]{0, 2, 2}[this.formationIndex];
        int activeEntry = 0;
        while (activeEntry < maxEntries)
        {
            formationPicker.items[activeEntry].enabled = false;
            ++activeEntry;
        }
        // The first entry is also disabled after a red card to the active side, unless it is
        // already off.
        if (formationPicker.items[0].enabled) {
            formationPicker.items[0].enabled = !this.keepTurn;
        }
        // Moves the starting row to the first enabled entry; this code never disables entries 2
        // and 3.
        while (!formationPicker.items[activeEntry].enabled) {
            ++activeEntry;
        }
        formationPicker.currentRow = activeEntry;
        formationPicker.show();
        this.hud.ready = false;
    }

    /**
     * Closes any menu or panel and frees its images and row cache. Input returns only if
     * `interactive` allows it, so a menu closed during a substitution stays passive.
     */
    private void hideMenu()
    {
        releaseImages(4, 14);
        PitchPanel.cache = null;
        System.gc();
        this.clearPopup();
        this.resetOrder();
        this.panelOpen = false;
        this.hud.ready = this.interactive;
    }

    /**
     * Drops the dialog, picker, panel and all registered components together; `layoutComponents`
     * calls this before opening another panel so only one is held in memory.
     */
    private void clearPopup()
    {
        this.popup = null;
        this.disposeFormationPicker();
        this.disposePitchPanel();
        this.components.removeAllElements();
        System.gc();
    }

    /**
     * Sets the menu restriction for the coming play: none with an active side in a normal match,
     * the first two entries in single-side mode. The end-of-match step sets 2 directly.
     */
    private void prepareQuality()
    {
        this.formationIndex = 1;
        if (this.activePlayer != null && this.phase != 0x21) {
            this.formationIndex = 0;
        }
    }

    /**
     * Runs only while play is live, so stoppages do not count toward the minute.
     */
    private void elapsedTick()
    {
        if (this.running) {
            this.countPossession();
            this.elapsed += 1.0f;
            // Example: 200 ticks at 0.125 minutes per tick give minute 25.
            this.phaseTimer = (int)((float)this.elapsed * this.timeScale);
            // In the second half the clock restarts at 0, so 45 is added; the players' time is
            // updated only outside phases 22 and 23.
            switch (this.phase) {
                case 22: 
                case 23: {
                    this.phaseTimer += 45;
                    break;
                }
                default: {
                    for (int i = 0; i < this.players.length; ++i) {
                        this.players[i].setTime(this.phaseTimer);
                    }
                }
            }
        }
    }

    /**
     * Splits the argument into restart state (low 16 bits) and card flags, points the view at a
     * carded player, then starts the state's step and usually sets `phaseEnd`. Example: 0x10003
     * gives state 3 with a yellow flag. State 10 runs the scripted step chosen by `phase`.
     */
    public final void setPhase(int p1, int p2) 
    {
        // low 16 bits select the phase, the high bits carry the card flags
        state = p1 & 65535;
        stateFlags = p1 & ~65535;

        // With a yellow or red flag the view follows the fouling player, and held input is
        // cleared.
        switch (stateFlags) 
        {
            case 65536: 
            {
                physics.setOwner(shooter);
                clearTargets();
                break;
            }
            case 131072: 
            {
                physics.setOwner(shooter);
                clearTargets();
                break;
            }
        }

        switch (state) {
            // Free-kick restarts (kinds 2 and 3 from `awardFoul`) place the takers through
            // `setUpFreeKick`; with no card the view follows the fouled player.
            case 0x02:
                
                this.releaseMove();
                this.releaseCamera();
                this.hud.ready = false;
                this.interactive = false;
                this.hud.setMode(0);
                // `p2` is the side index awarded against; `p2 ^ 1` is the other side.
                this.setUpFreeKick(p2);
                if (this.stateFlags == 0) 
                {
                    this.hud.init(21, 3, 0);
                    this.physics.setOwner(this.receiver);
                    break;
                }
                break;

            case 0x03:
                this.releaseMove();
                this.releaseCamera();
                this.hud.setMode(0);
                this.setUpFreeKick(p2);
                if (this.stateFlags == 0) 
                {
                    this.hud.init(21, 3, 0);
                    break;
                }
                break;

            case 0x04: 
            {
                this.setMusic(7, 4);
                this.releaseMove();
                this.releaseCamera();
                this.hud.ready = false;
                this.interactive = false;
                this.hud.setMode(0);
                this.players[p2 ^ 1].setAnimation(0xf);
                this.players[p2].setAnimation(0x10);
                if (this.stateFlags == 0) {
                    this.hud.init(0x17, 3, 0);
                    this.physics.setOwner(this.receiver);
                    break;
                }
                break;
            }
            // Kind 5 (the sideline restart from `handleBallOut`) plays fixed animations for both
            // sides.
            case 0x05: 
            {
                this.releaseMove();
                this.releaseCamera();
                this.hud.setMode(0);
                this.hud.init(0x18, 3, 0);
                this.players[p2].setAnimation(0x9);
                this.players[p2 ^ 1].setAnimation(0x2);
                break;
            }
            case 0x06: 
            {
                this.setMusic(10, 4);
                this.releaseMove();
                this.releaseCamera();
                this.hud.setMode(0);
                this.hud.init(0x19, 3, 0);
                this.players[p2 ^ 1].setAnimation(0x3);
                this.players[p2].setAnimation(0xa);
                break;
            }
            case 0x07: 
            {
                this.releaseMove();
                this.releaseCamera();
                this.hud.setMode(0);
                this.hud.init(0x1a, 3, 0);
                this.players[p2 ^ 1].setAnimation(0x4);
                this.players[p2].setAnimation(0xb);
                break;
            }
            // Goal step: the other side of `p2` will kick off, and the step lasts half the length
            // of the scoring side's animation.
            case 0x08: 
            {
                this.setMusic(9, 3);
                this.setMusic(7, 25);
                this.releaseCamera();
                this.sidePlayer = p2 ^ 1;
                this.hud.setMode(0);
                this.hud.init(0x1b, 4, 2);
                this.pitch.celebrate();

                this.passTarget = this.field.lastTouch;
                // If the last toucher is a position-0 player of the side that will kick off, the
                // previous toucher is credited instead.
                if (this.field.previousTouch != null && this.passTarget != null && this.passTarget.info.position == 0 && this.passTarget.team == this.players[this.sidePlayer]) 
                {
                    this.passTarget = this.field.previousTouch;
                }
                this.players[this.sidePlayer].setAnimation(0x7);
                int p6 = this.players[p2].setAnimation(0x6);
                // `setAnimation` returns a length; 40 gives a step of 40 * 33 / 66 = 20 stamps.
                this.phaseEnd = this.stateStamp + p6 * 33 / 66;
                break;
            }
            // Kick-off: the ball goes to the centre, the view follows it and jumps there, and
            // input returns except in single-side mode.
            case 0x09: 
            {
                if (Game.audio != null) 
                {
                    Game.audio.stop();
                }
                this.releaseMove();
                this.field.setPosition(0.0f, 0.0f, 0.0f);
                this.configurePhysics(this.field);
                this.finishPlay();
                Move.update();
                // `phase` 0x21 is 33, the single-side mode, which gets its own animation and
                // leaves the HUD alone.
                if (this.phase != 0x21) 
                {
                    this.hud.setMode(0);
                    this.hud.init(0x11, 4, 0);
                    this.hud.ready = true;
                    this.interactive = true;
                    this.players[p2].setAnimation(0x1);
                    this.players[p2 ^ 1].setAnimation(0x8);
                    break;
                }
                this.players[p2].setAnimation(0x13);
                break;
            }
            case 0x0a: 
            {
                Game.anyKeyPressed();
                switch (this.phase) {
                    // Opening step: starts the music, sets the first-half kick-off side to 0, and
                    // picks one of two camera start points with a matching pan direction for the
                    // intro.
                    case 0:
                        if (Game.audio != null) 
                        {
                            Game.audio.loop(2, 0);
                        }

                        this.prepareQuality();
                        // A key press during the intro jumps to phase 10, the first-half kick-off
                        // setup.
                        this.nextPhase = 0x0a;
                        this.sidePlayer = 0;
                        this.hud.setMode(3);
                        this.hud.note = null;
                        this.hud.showNote = false;
                        this.pitch.setActive(true);

                        this.phaseTimer = 0;
                        this.field.setPosition(0.0f, 0.0f, 0.0f);

                        // `dir` is declared at switch scope here and reassigned in the phase-19
                        // branch.
                        int dir = this.randomInt(2);
                        switch (dir) 
                        {
                            case 1 -> 
                            {
                                physics.x = 1700.0f;
                                physics.y = 2800.0f;
                                physics.z = -1700.0f;
                                kickSpeed = -16.0f;
                            }
                            case 0 -> 
                            {
                                physics.x = 0;
                                physics.y = 2800.0f;
                                physics.z = 0;
                                kickSpeed = 16.0f;
                            }
                        }

                        this.physics.apply();
                        this.players[0].setAnimation(0x11);
                        this.players[1].setAnimation(0x11);
                        this.hud.queueMessage(this.getText(0x59), 1, 1);

                        // Each scripted step sets how long it lasts; here 35 stamps, after which
                        // the state-10 check advances the phase by one.
                        this.phaseEnd = this.stateStamp + 35;

                        return;
                    case 1: 
                        this.showPopup(1);
                        this.phaseEnd = this.stateStamp + 55;
                        return;
                    // Frames each side's lineup in turn, with the view parked on a fixed point off
                    // the pitch.
                    case 2: 
                    {
                        this.popup = null;
                        BallOwner ball = new BallOwner();
                        ball.x = -2600.0f;
                        ball.y = 175.0f;
                        ball.z = 300.0f;
                        this.physics.setOwner(ball);
                        this.players[0].showLineup();
                        this.hud.queueMessage(this.getText(45), 1, 1);
                        this.phaseEnd = this.stateStamp + 60;
                        return;
                    }
                    case 3:
                        this.players[1].showLineup();
                        this.phaseEnd = this.stateStamp + 60;
                        return;
                    case 4:
                        this.phaseEnd = this.stateStamp + 50;
                        return;
                    case 5:
                        this.showPopup(2);
                        this.phaseEnd = this.stateStamp + 75;
                        return;
                    case 6:
                        this.popup = null;
                        this.phaseEnd = this.stateStamp + 15;
                        return;
                    case 7: 
                    {
                        BallOwner ball = new BallOwner();
                        ball.x = -2600.0f;
                        ball.y = 175.0f;
                        ball.z = -1400.0f;
                        this.physics.setOwner(ball);
                        this.phaseEnd = this.stateStamp + 20;
                        return;
                    }
                    case 8:
                        this.showPopup(3);
                        this.phaseEnd = this.stateStamp + 75;
                        return;
                    case 9:
                    case 16:
                    case 27:
                    case 29: 
                    {
                        this.popup = null;
                        this.phaseEnd = this.stateStamp + 20;
                        return;
                    }
                    // Lines up both sides for the first half and falls out of the switch to the
                    // shared ending: view on the ball for 115 stamps.
                    case 10:
                    {
                        this.players[this.sidePlayer].setFormation(11);
                        this.players[this.sidePlayer ^ 1].setFormation(12);
                        short[] positions = new short[]{Short.MAX_VALUE, Short.MAX_VALUE};
                        this.players[0].setPositions(positions);
                        this.players[1].setPositions(positions);
                        break;
                    }
                    // Half-time: the first-half stoppages are already used, the view returns to
                    // the ball, input is disabled, and a key press skips to phase 18.
                    case 13: 
                    {
                        this.prepareQuality();
                        this.physics.setOwner(this.field);
                        this.physics.snap();
                        this.nextPhase = 18;
                        this.hud.init(0x12, 4, 0);
                        this.hud.setMode(0);
                        this.hud.queueMessage(this.getText(0x5d), 0, 1);
                        this.hud.ready = false;
                        this.interactive = false;
                        this.players[0].setAnimation(0x12);
                        this.players[1].setAnimation(0x12);
                        this.phaseEnd = this.stateStamp + 35;
                        return;
                    }
                    // Phase 14 adds a message and falls through to the second-half view setup it
                    // shares with phase 25.
                    case 14:
                        this.hud.queueMessage(this.getText(0xb), 0, 1);
                    case 25: 
                    {
                        BallOwner ball;
                        this.hud.showNote = false;
                        this.pitch.setActive(true);
                        this.field.setPosition(0.0f, 0.0f, 0.0f);
                        ball = new BallOwner();
                        ball.x = -2600.0f;
                        ball.y = 175.0f;
                        ball.z = 300.0f;
                        this.physics.setOwner(ball);
                        this.phaseEnd = this.stateStamp + 35;
                        return;
                    }
                    // Phase 15 also switches the HUD mode, then shares the popup step with phase
                    // 28.
                    case 15:
                        this.hud.setMode(3);
                    case 28: 
                    {
                        this.showPopup(4);
                        this.phaseEnd = this.stateStamp + 75;
                        return;
                    }
                    case 17:
                    case 30: 
                    {
                        this.showPopup(5);
                        this.phaseEnd = this.stateStamp + 75;
                        return;
                    }
                    case 18:
                    case 31: 
                    {
                        this.popup = null;
                        this.phaseEnd = this.stateStamp + 50;
                        return;
                    }
                    // Second-half intro: side 1 kicks off, the clock starts at 45, the view starts
                    // from a random point, and the sides change ends before taking their
                    // formations.
                    case 19: 
                    {
                        this.nextPhase = 21;
                        this.sidePlayer = 1;
                        this.hud.setMode(3);
                        this.hud.showNote = false;
                        this.pitch.setActive(true);
                        // Reset to 45 here; the second-half clock then restarts from 0 and
                        // `elapsedTick` adds the 45.
                        this.phaseTimer = 45;
                        this.field.setPosition(0.0f, 0.0f, 0.0f);
                        this.physics.owner = null;
                        this.physics.snap();

                        dir = this.randomInt(2);
                        switch (dir) 
                        {
                            case 1: 
                            {
                                this.physics.x = 1700.0f;
                                this.physics.y = 2800.0f;
                                this.physics.z = -1700.0f;
                                this.kickSpeed = -16.0f;
                                break;
                            }
                            case 0: 
                            {
                                this.physics.x = 0;
                                this.physics.y = 2800.0f;
                                this.physics.z = 0;
                                this.kickSpeed = 16.0f;
                                break;
                            }
                        }

                        this.physics.apply();
                        // Swapping ends before `setFormation` puts each side in its new half.
                        swapSides();
                        this.players[this.sidePlayer].setFormation(11);
                        this.players[this.sidePlayer ^ 1].setFormation(12);
                        this.players[0].setAnimation(0x11);
                        this.players[1].setAnimation(0x11);
                        this.hud.queueMessage(this.getText(0x5a), 1, 1);
                        this.phaseEnd = this.stateStamp + 30;
                        return;
                    }
                    case 20: 
                    {
                        BallOwner ball = new BallOwner();
                        ball.x = -2600.0f;
                        ball.y = 175.0f;
                        ball.z = 300.0f;
                        this.physics.setOwner(ball);
                                               
                        // Each side is placed at x -2340 with a y taken from its direction (100 or
                        // -100).
                        int y = (int)(100.0f * this.players[0].direction);
                        short[] positions = new short[]{-2340, (short)y, Short.MAX_VALUE, Short.MAX_VALUE};
                        this.players[0].setPositions(positions);
                        y = (int)(100.0f * this.players[1].direction);
                        positions = new short[]{-2340, (short)y, Short.MAX_VALUE, Short.MAX_VALUE};
                        this.players[1].setPositions(positions);
                        this.hud.queueMessage(this.getText(45), 1, 1);
                        this.phaseEnd = this.stateStamp + 145;
                        return;
                    }
                    case 21: 
                        break;
                    // End-of-match step: the menu loses its first two entries, and a key press
                    // skips to phase 31, the exit.
                    case 24: 
                    {
                        this.formationIndex = 2;
                        this.physics.setOwner(this.field);
                        this.physics.snap();
                        this.nextPhase = 31;
                        this.hud.init(20, 4, 0);
                        this.hud.setMode(0);
                        this.hud.queueMessage(this.getText(10), 0, 1);
                        this.hud.ready = false;
                        this.interactive = false;
                        this.players[0].setAnimation(0x12);
                        this.players[1].setAnimation(0x12);
                        this.phaseEnd = this.stateStamp + 35;
                        return;
                    }
                    // Phase 26 falls into `default` only to return.
                    case 26:
                        this.hud.setMode(3);
                        this.showPopup(6);
                        this.phaseEnd = this.stateStamp + 50;
                    default:
                        return;
                    // Single-side mode skips the whole script and goes straight to a kick-off.
                    case 33: 
                    {
                        this.prepareQuality();
                        this.pitch.setActive(false);
                        this.players[0].prepareSolo();
                        this.setPhase(9, 0);
                        return;
                    }
                }
                // Shared ending for phases 10 and 21: the view follows the ball for 115 stamps.
                this.physics.setOwner(this.field);
                this.phaseEnd = this.stateStamp + 115;
                return;
            }
        }
    }

    /**
     * Grades a free kick from 0 to 5 by distance and angle to goal and picks the animations for
     * the taker and the defending side. Example: 2000 units out and dead centre give 0.007 * 800 =
     * 5.6, so grade 5; 2500 out with an angle difference of 20 give 2.1 - 0.9 = 1.2, so grade 1.
     */
    private void setUpFreeKick(int side)
    {
        MatchScreen screen = this;
        // Distance from the restart spot to the goal line of the side awarded against, measured
        // along the pitch's length.
        float field_x = screen.shooter.team.goalLine - screen.targetY;
        float dist = (float)Math.sqrt((double)(screen.targetX * screen.targetX + field_x * field_x));
        float angle = angleTo(-screen.targetX, field_x);
        screen.receiver.team.aimAngle = angle;
        // The receiving side's aim keeps the raw angle; only the grading uses the folded value.
        if (angle > 180.0f) {
            angle = -angle;
        }
        int level = (int)(0.007f * (2800.0f - dist) - 0.045f * angleDiff(angle, 90.0f));
        screen.kickLevel = Math.max(Math.min(level, 5), 0);
        // Grades 2–5 use the second pair of animations, 0 and 1 the first.
        if (screen.kickLevel > 1) {
            screen.players[side].setAnimation(0xe);
            screen.players[side ^ 1].setAnimation(0xd);
        } else {
            screen.players[side].setAnimation(0xc);
            screen.players[side ^ 1].setAnimation(0x5);
        }
    }

    /**
     * Live play: clearing `state` to -1 lets the touch, tackle and out-of-bounds callbacks act,
     * and the view goes back to the ball.
     */
    public final void resumeGame()
    {
        this.running = true;
        this.state = -1;
        this.keepTurn = false;
        this.physics.setOwner(this.field);
        if (this.phase != 0x21) {
            this.hud.setMode(1);
            this.players[0].setAnimation(0);
            this.players[1].setAnimation(0);
        }
    }

    /**
     * Jumps the view to its owner's position instead of easing there; the view must have a
     * non-null owner.
     */
    public final void finishPlay()
    {
        MatchConfig m = this.physics;
        m.y = m.owner.y;
        m.x = m.owner.x;
        m.z = m.owner.z;
        m.apply();
    }

    /**
     * Draws the frame: the 3D scene if a camera exists, then the HUD, the popup panels, the
     * registered components, and the tactics lineup overlay when that list is open.
     */
    public final void updateComponents(boolean flip)
    {
        Layout layout = this.layout;
        if (Layout.activeCamera != null) {
            int i;
            int count;
            Layout.graphics.setClip(Layout.clipX, Layout.clipY, Layout.clipWidth, Layout.clipHeight);
            // Clears the per-frame drawn marks so each table entry can be drawn once in this
            // frame.
            for (i = 0; i < PlayerTable.count; ++i) {
                PlayerTable.drawn[i] = false;
            }
            layout.visible.removeAllElements();
            // Shapes refresh their geometry only when marked dirty, then add whatever is visible
            // to the list.
            for (i = 0; i < layout.shapeCount; ++i) {
                Shape next;
                if ((next = layout.shapes[i]).dirty) {
                    next.refresh();
                    next.dirty = false;
                }
                next.collect(layout.visible);
            }
            // sort the visible shapes before drawing them
            if ((count = layout.visible.size()) > 0) {
                layout.visible.copyInto(layout.sortBuffer);
                layout.sort(0, count - 1);
                for (i = 0; i < count; ++i) {
                    layout.visible.setElementAt(layout.sortBuffer[i], i);
                }
            }
            // Layers are drawn back to front: pitch, underlays, the sorted shapes, then overlays.
            Shape.prepare();
            layout.pitch.draw();
            count = layout.underlays.size();
            for (i = 0; i < count; ++i) {
                ((PlayerEntry)layout.underlays.elementAt(i)).draw();
            }
            count = layout.visible.size();
            for (i = 0; i < count; ++i) {
                ((Shape)layout.visible.elementAt(i)).draw();
            }
            count = layout.overlays.size();
            for (i = 0; i < count; ++i) {
                ((PlayerEntry)layout.overlays.elementAt(i)).draw();
            }
        }
        this.hud.update();
        // Popup panels are pixel buffers blitted with alpha, clipped to the dialog's area.
        if (this.popup != null) {
            Dialog dlg = this.popup;
            graphics.setClip(dlg.x, dlg.y, dlg.width, dlg.height);
            for (int i = 0; i < dlg.count; ++i) 
            {
                ImageBuilder img = dlg.panels[i];
                graphics.drawRGB(img.pixels, 0, img.width, dlg.x + dlg.offsetX[i], dlg.y + dlg.offsetY[i], img.width, img.height, true);
            }
        }

        renderComponents();

        // The tactics list (picker kind 1) also shows the current lineup to its right.
        if (this.formationPicker != null && this.formationPicker.kind == 1) 
        {
            resetClip(graphics);
            graphics.drawImage(getImage(0xb), 281, MatchScreen.scrollX, 3);
            drawPlayerLineup(281, MatchScreen.scrollX, graphics, this.order);
        }
    }

    /**
     * Changes ends for the second half: both restart side indexes flip, and each side mirrors
     * itself.
     */
    private void swapSides() 
    {
        this.sideFlags[0] ^= 1;
        this.sideFlags[1] ^= 1;
        this.players[0].switchSides();
        this.players[1].switchSides();
    }

    /**
     * Mode 5 marks the move as followed by the view; `releaseCamera` undoes only that mode.
     */
    public final void lockCamera(Move cameraTarget) 
    {
        this.cameraTarget = cameraTarget;
        this.cameraTarget.mode = 5;
    }

    public final void releaseCamera() 
    {
        // A move whose mode changed since it was locked is left as it is.
        if (this.cameraTarget != null && this.cameraTarget.mode == 5) 
        {
            this.cameraTarget.mode = 0;
            this.cameraTarget.followIndex = -1;
            this.cameraTarget.followSlot = -1;
            this.cameraTarget = null;
        }
    }

    /**
     * Loads everything the match needs, builds both sides, the pitch, the ball and the view, and
     * starts the script. Any failure during loading is rethrown unchanged through `sneakyThrow`.
     */
    public final void activate() 
    {
        try
        {
            Image[] images = null;
            Image[] images1 = null;
            TeamData awayTeamData = null;

            // Screen 2 collects the statistics and receives `subState` when the match ends.
            this.menuState = (GameScreen2) canvas.screens[2];
            super.activate();
            canvas.beginLoading();
            setArea(0, 0, 480, 360);

            TeamData homeTeamData = gameData.teams[homeTeam];

            // A normal match needs the away team's crest, kit and clock scale; single-side mode
            // builds only one `Player`.
            if (this.phase != 33) 
            {
                awayTeamData = gameData.teams[awayTeam];
                TeamData tacticTeam = homeTeamData;
                // The random tactic goes to the side the human does not control.
                if (controlled == 0) 
                {
                    tacticTeam = awayTeamData;
                }
                // Weighted pick from 15 entries: tactics 4 and 5 come up twice, 7 and 8 three
                // times, and the rest once.
                tacticTeam.tactic = new byte[]{0,1,2,3,4,4,5,5,6,7,7,7,8,8,8}[randomInt(15)];
                SpriteSheet sheet = (SpriteSheet)Resource.resources[4];
                images = new Image[]{sheet.createFrameImage(homeTeam), sheet.createFrameImage(awayTeam)};

                PlayerData kits = (PlayerData)Resource.resources[5];

                images1 = new Image[] {kits.getKit(homeTeam, homeTeam), kits.getKit(awayTeam, awayTeam)};
                
                // Integer division first: `durationScale` 3 gives 150000 / 5940 = 25 ticks per
                // minute, so `timeScale` is 0.04.
                this.timeTotal = (float)(this.durationScale * 50000 / 5940);
                timeScale = 1f / timeTotal;
                players = new Player[2];
            }
            else 
            {
                players = new Player[1];
            }

            // Slots 4 and 5 are used only for the crest and kit images above, then released before
            // the match data is loaded.
            Resource.resources[4] = null;
            Resource.resources[5] = null;
            PlayerData.release();
            Move.screen = this;
            Player.currentMatch = this;

            Player.layout = this.layout = createPlayerPool();
            this.pitch = createWorld();
            byte style = homeTeamData.style;
            // The team's style picks the pitch options through three small lookup tables using
            // style mod 6, mod 2 and mod 7.
            this.pitch.configure(new int[]{0, 0, 0, 1, 1, 2}[style % 6], new int[]{0, 1}[style % 2], new int[]{0, 0, 1, 0, 2, 0, 3}[style % 7], this.quality);

            DataInputStream inputStream;
            DataInputStream in = inputStream = new DataInputStream(openResource("cfonts.bin"));
            loadFonts(in);
            inputStream.close();

            TextRenderer2 topFont = new TextRenderer2(new Image[]
            {
                fontImage(1, 1), fontImage(1, 0)
            }, '!', readResource("mfont.bin"), 19, 8.6f);

            mediumFont = topFont;

            TextRenderer2 lowerFont = new TextRenderer2(new Image[]
            {
                getImage(3)
            }, '!', readResource("lfont.bin"), 30, 11.0f);

            largeFont = lowerFont;

            this.resetOrderCache();
            this.loadTexts("match_");

            // Slot 0 holds the player sprite data; the sprite sheets below take slots 1–3 and 7–9,
            // which `deactivate` releases.
            String str = "pl_spr.bin";
            int slot = 0;
            DataInputStream dis = inputStream = new DataInputStream(openResource(str));
            Resource.resources[slot] = new PlayerData(dis);
            inputStream.close();

            final String name = "sj.bin";
            SpriteSheet.loadSpriteSheet(1, name);
            final String name2 = "india.bin";
            SpriteSheet.loadSpriteSheet(2, name2);
            final String name3 = "banderin.bin";
            SpriteSheet.loadSpriteSheet(3, name3);
            final String name4 = "goals.bin";
            SpriteSheet.loadSpriteSheet(9, name4);
            PlayerData.prepare();
            final String name5 = "ball.bin";
            SpriteSheet.loadSpriteSheet(7, name5);
            final String name6 = "sball.bin";
            SpriteSheet.loadSpriteSheet(8, name6);
            final DataInputStream dataInputStream2 = new DataInputStream(openResource("csbgfxs.bin"));
            loadFonts(dataInputStream2);
            dataInputStream2.close();
            
            // The lineup arrays are sized from `gameData.playerCount`, so this must come after the
            // game data is ready and before any panel is used.
            this.initOrder();
            loadImagesFor(15, 16);

            // The shared static state is set up before the ball and the sides are created.
            Config.init();
            Move.init();
            Player.init();

            this.pitch.build();
            this.layout.pitch = this.pitch;

            // The ball is created after the pitch is built and shared through statics with
            // `Player` and `Move`.
            field = new Config(this);
            Player.ball = field;
            Move.ball = field;
            layout.getLayer(0).add(field);


            this.layout.add(this.field);
            // Home plays toward +1 and is index 0; away plays toward -1 and is index 1.
            this.players[0] = new Player(controlled, homeTeamData, 1f, 0);

            menuState.homeStats = (players[0].stats = new Stats());
            sideFlags[0] = 1;
            sideFlags[1] = 0;

            if (phase != 33) 
            {
                players[1] = new Player(awayControl, awayTeamData, -1f, 1);

                menuState.awayStats = (players[1].stats = new Stats());
                players[0].setOpponent(players[1]); players[1].setOpponent(players[0]);
                // pick the pair of kits whose colours are far enough apart
                int bestIndex = 0;
                int bestScore = 0;
                int[] scores = new int[4];
                // Kit choice: the first combination whose colour distance reaches 1906000 wins,
                // trying home/home, home/away-alt, both alternates, then home-alt/away.
                // Combinations that use the home side's alternate lose 220000 first. If none
                // reaches it, the highest score wins; example: 1500000 and 1700000 for the first
                // two and lower values after give index 1.
                scores[0] = TeamData.kitDistance(homeTeamData.homeKit, awayTeamData.homeKit, Move.colorTable);

                if (scores[0] < 1906000) {
                    scores[1] = TeamData.kitDistance(homeTeamData.homeKit, awayTeamData.awayKit, Move.colorTable);

                    if (scores[1] < 1906000) {
                        scores[2] = TeamData.kitDistance(homeTeamData.awayKit, awayTeamData.awayKit, Move.colorTable) - 220000;
                        
                        if (scores[2] < 1906000) {
                            scores[3] = TeamData.kitDistance(homeTeamData.awayKit, awayTeamData.homeKit, Move.colorTable) - 220000;
                            if (scores[3] < 1906000) {
                                bestScore = scores[0];
                                int i = 1;
                                while (i < 4)
                                {
                                    if (scores[i] > bestScore) 
                                    {
                                        bestIndex = i;
                                        bestScore = scores[i];
                                    }
                                    ++i;
                                }
                            } else 
                            {
                                bestIndex = 3;
                            }
                        }
                        else 
                        {
                            bestIndex = 2;
                        }
                    }
                    else 
                    {
                        bestIndex = 1;
                    }
                }

                // Index 1 puts the away side in its alternate kit, 3 the home side, and 2 falls
                // through to give both sides their alternates.
                switch (bestIndex) 
                {
                    case 2: 
                    {
                        this.players[0].altKit = 1;
                    }
                    case 1: 
                    {
                        this.players[1].altKit = 1;
                        break;
                    }
                    case 3: 
                    {
                        this.players[0].altKit = 1;
                        break;
                    }
                    case 0: 
                    {
                        break;
                    }
                }

                this.players[1].loadKit();
            }
            else 
            {
                this.players[0].setOpponent((Player)null);
            }

            this.players[0].loadKit();
            this.activePlayer = this.players[0];

            // A non-zero `controlled` gives the human the away side.
            if (this.controlled != 0) 
            {
                this.activePlayer = this.players[1];
            }

            this.activePlayer.configure(this.controlScheme);
            this.physics = this.createMatchConfig();
            Layout phaseManager = this.layout;
            MatchConfig config = this.physics;
            // The view is registered as the first camera and made the active one.
            phaseManager.cameras[phaseManager.cameraCount++] = config;
            View.camera = Layout.activeCamera = this.layout.cameras[0];
            this.configurePhysics((BallOwner)null);
            PlanetScreen infoBar = new PlanetScreen(this, images, images1);
            this.hud = infoBar;
            Player.hud = infoBar;
            Move.hud = infoBar;
            // Starts the script at the current `phase`: 0 after `initialize`, 33 after
            // `setupQuick`.
            this.setPhase(10, 0);
            this.resetOrderCache();
            canvas.endLoading();
            System.gc();
            // The flags are cleared after `setPhase`, so nothing left from an earlier match
            // carries into the first step.
            this.running = false;
            this.penaltyFlag = false;
            this.shotPending = false;
            this.keepTurn = false;
            this.suppressShot = false;
            this.keepPossession = false;
            this.drawBackground(false);
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Stops the sound, releases fonts, resources and images, and drops every reference to match
     * objects before disposing the shared statics of `Layout`, `Move`, `Config` and `Player`.
     */
    public final void deactivate()
    {
        if (Game.audio != null) {
            Game.audio.stop();
        }
        super.deactivate();
        mediumFont = null;
        largeFont = null;
        extraFont = null;
        Resource.resources[7] = null; Resource.resources[8] = null;
        Resource.resources[1] = null; Resource.resources[2] = null; Resource.resources[3] = null;
        Resource.resources[9] = null; Resource.resources[0] = null;
        releaseImages(4, 36);
        PitchPanel.cache = null;

        System.gc();

        this.menuState = null;
        this.hud = null;
        this.layout = null;
        this.physics = null;
        this.ballOwner = null;

        Layout.dispose();
        
        this.receiver = null;
        this.shooter = null;
        this.pendingPlayer = null;
        this.passTarget = null;
        this.cameraTarget = null;

        Move.dispose();
        this.field = null;

        Config.dispose();
        this.activePlayer = null;
        this.players = null;

        Player.dispose();
        this.pitch = null;
        this.clearPopup();
        this.components.removeAllElements();
        System.gc();
        this.unloadImagesIfNeeded();
    }


    /**
     * A tactics row choice is written to the player's team and applied at once. A lineup row
     * change redraws that slot's player in the dialog.
     */
    public final void onComponentEvent(Sprite source, int code)
    {
        if (source == this.formationPicker) 
        {
            switch (this.formationPicker.kind) 
            {
                case 1: 
                {
                    gameData.playerTeam.tactic = (byte)((FormationPicker)source).currentRow;
                    this.activePlayer.refreshTactic();
                }
            }
        }
        if (source == this.pitchPanel) {
            this.centerOnPlayer(this.activePlayer.roster.lineup[this.order[this.pitchPanel.selectedRow]]);
        }
    }

    /**
     * Builds the dialog for `index` and centres it on screen; the old dialog is dropped first so
     * its memory can be collected before the new one is built.
     */
    private void showPopup(int index)
    {
        this.popup = null;
        System.gc();
        this.popup = this.createDialog(index);
        MatchScreen screen = this;
        screen.popup.x = (screenWidth - screen.popup.width >> 1);
        screen.popup.y = (screenHeight - screen.popup.height >> 1);
        screen.setArea(screen.popup.x, screen.popup.y, screen.popup.width, screen.popup.height);
    }

    /**
     * Clears the state of the last restart: penalty flag, taken flag and held player.
     */
    private void releaseMove()
    {
        this.penaltyFlag = false;
        this.shotPending = false;
        this.pendingPlayer = null;
    }


    /**
     * During live play, a touch by a side that also made the last touch, outside ball zone 2, is a
     * kind-3 foul against that player at its own spot. Card code 0 makes it count toward the
     * every-third-foul card.
     */
    public final void handleTouch(Move move)
    {
        MatchScreen screen = this;
        switch (screen.state) {
            case -1: {
                if (screen.field.lastTouch.team != move.team || screen.field.zone == 2) break;
                screen.awardFoul(move, move.opponent.keeper(), move.x, move.z, 3, 0);
            }
        }
    }

    /**
     * Judges a tackle during live play. Kind 2 is always a foul with a yellow. Other kinds are
     * fouls only while the tackler's `protectedUntil` is ahead of `stateStamp` and the let-go roll
     * fails; then there is a 20% roll for a yellow, otherwise a plain foul.
     */
    public final void handleTackle(Move shooterMove, Move targetMove, int shotType)
    {
        switch (this.state) {
            case -1: 
            {
                MatchScreen screen = this;
                Move shooter = shooterMove;
                Move target = targetMove;
                int kind = shotType;
                int mode = -1;
                // Kind 2 never reaches the let-go table.
                if (kind == 2) 
                {
                    mode = 65536;
                } 
                else if (shooter.protectedUntil > screen.stateStamp && !screen.chance(MatchScreen.letGoChance[kind], 100)) 
                {
                    if (screen.chance(20, 100)) 
                    {
                        mode = 65536;
                    } 
                    else 
                    {
                        mode = 0;
                    }
                }
                // -1 means the tackle stands and no foul is given.
                if (mode != -1) 
                {
                    float tx = target.x;
                    float ty = target.z;
                    // A tackle on a position-0 player who holds the ball is always a yellow;
                    // without the ball, the foul is credited to that player's teammate nearest the
                    // spot.
                    if (target.info.position == 0) 
                    {
                        if (!target.hasBall()) 
                        {
                            target = target.team.nearestTo(target, tx, ty);
                        } else 
                        {
                            mode = 65536;
                        }
                    }
                    screen.awardFoul(shooter, target, tx, ty, 2, mode);
                }
            }
        }
    }


    /**
     * Called with the player who just played the ball: if a restart was taken and that same player
     * is still the last toucher, a kind-3 foul with no card is given against them. Either way the
     * penalty flag is cleared.
     */
    public final void resolvePendingFoul(Move shooter)
    {
        this.penaltyFlag = false;
        if (this.shotPending) 
        {
            this.shotPending = false;
            if (this.field.lastTouch == shooter) 
            {
                this.awardFoul(shooter, shooter.opponent.keeper(), shooter.x, shooter.z, 3, -1);
            }
        }
    }

    /**
     * Flags an attacker as offside and gives a kind-3 restart with no card at their spot, adding
     * to that side's offside count. All of these must hold: the passer is in their own half, ball
     * zone is not 1, the ball heads forward, the passer's furthest teammate is another player
     * within 4016 units, that teammate is the focused player or wins a 40% roll, and the
     * opponents' last defender is further than the teammate.
     */
    public final void checkOffside(Move shooter)
    {
        Move targetMove;
        Move ownGoal;
        if (shooter.z * shooter.team.direction < 0.0f && this.field.zone != 1 
            && (this.field.heading - 180.0f) * shooter.team.direction < 0.0f 
            && (targetMove = shooter.team.furthest(1.0f)) != shooter 
            && targetMove.distance < 4016.0f 
            && (Move.focus == targetMove 
            || this.chance(40, 100)) && (ownGoal = shooter.opponent.furthest(-1.0f)).distance > targetMove.distance) 
        {
            targetMove.team.stats.offsides++;
            this.awardFoul(targetMove, ownGoal, targetMove.x, targetMove.z, 3, -1);
            this.hud.init(22, 3, 0);
        }
    }

    /**
     * Out when x leaves ±2480 or z leaves ±4056.
     */
    protected static boolean isOutOfBounds(Move move)
    {
        if (move.x < -2480.0f || move.x > 2480.0f || move.z < -4056.0f || move.z > 4056.0f) 
        {
            return true;
        }
        return false;
    }

    /**
     * A player must stay out for more than 6 consecutive checks during live play in a normal
     * match. Their side then concedes a kind-3 restart with a yellow at the nearest spot inside
     * ±2340 by ±3916; example x 2600 gives 2340.
     */
    protected final void checkOutOfBounds(Move move)
    {
        MatchScreen screen = this;
        if (MatchScreen.isOutOfBounds(move) && screen.state == -1 && screen.phase != 0x21) 
        {
            if (++move.outTicks <= 6) 
            {
                return;
            }
            float tokenX = move.x;
            float x = tokenX < -2340.0f ? -2340.0f : tokenX;
            x = x > 2340.0f ? 2340.0f : x;
            float y = move.z;
            float tokenY = y < -3916.0f ? -3916.0f : y;
            float finalY = tokenY > 3916.0f ? 3916.0f : tokenY;
            screen.awardFoul(move, move.opponent.keeper(), x, finalY, 3, 65536);
        }
        // Any check that does not lead on to the foul resets the count, including checks during
        // stops.
        move.outTicks = 0;
    }


    /**
     * Records a foul and starts its restart. `card` -1 means no card, 0x10000 a yellow, 0x20000 a
     * red, and any other value counts toward a card on every third foul. Fouls inside the penalty
     * area move the spot or become a penalty, stoppage units are added, and `playShot` enters the
     * restart state with the card bits attached.
     */
    public final void awardFoul(Move shooter, Move fouled, float targetX, float targetY, int shotType, int card)
    {
        int given = -1;
        if (card != -1) 
        {
            MatchScreen screen = this;
            Move fouler = shooter;

            // a player about to be substituted gets no card
            boolean leaving = false;
            // A player queued to leave the pitch gets no card: their lineup slot is searched among
            // the queued bench pairs.
            if (screen.pendingCount > 0 && fouler.team == screen.activePlayer) 
            {
                for (int i = screen.pendingCount - 1 << 1; i >= 0; i -= 2) 
                {
                    if (((Integer)screen.pendingSwaps.elementAt(i)).intValue() != fouler.index) 
                        continue;
                    leaving = true;
                    break;
                }
            }

            given = leaving ? -1 : card;
        }
        
        // A kind-2 foul whose fouled player's side has input set returns without any restart.
        if (shotType == 2 && fouled.team.input != null) 
            return;
            
        Player kicker = shooter.team;
        int kickerIndex = kicker.index;
        this.shooter = shooter;
        this.shotKind = shotType;
        this.receiver = fouled;
        // Inside the penalty area, kind 3 moves the spot to the nearest area edge, and kind 2
        // becomes either no foul or a penalty.
        if (shooter.inPenaltyArea(targetX, targetY)) 
        {
            ++this.endTick;
            if (shotType == 3) 
            {
                // Example with direction 1: spot (-1400, 2500) is 145 from the left edge, 2945
                // from the right and 190 from the front line at 2690, so it moves to (-1545,
                // 2500).
                float goalY = 2690.0f * kicker.direction;
                float leftGoalDist = Math.abs(targetX + 1545.0f);
                float rightGoalDist = Math.abs(targetX - 1545.0f);
                float frontGoalDist = Math.abs(targetY - goalY);

                if (leftGoalDist < rightGoalDist) 
                {
                    if (leftGoalDist < frontGoalDist) 
                    {
                        this.targetX = -1545.0f;
                        this.targetY = targetY;
                    } 
                    else 
                    {
                        this.targetX = targetX;
                        this.targetY = goalY;
                    }
                } 
                else if (rightGoalDist < frontGoalDist) 
                {
                    this.targetX = 1545.0f;
                    this.targetY = targetY;
                } 
                else 
                {
                    this.targetX = targetX;
                    this.targetY = goalY;
                }
            } 
            else {
                // A 50% roll lets the foul go with nothing recorded.
                if (this.chance(50, 100)) 
                {
                    return;
                }
                // Penalty: kind 4 from the penalty spot at 3155 toward the kicker's side's
                // direction, with extra stoppage.
                kicker.stats.penalties++;
                this.shotKind = 4;
                this.targetX = 0.0f;
                this.targetY = 3155.0f * kicker.direction;
                this.stoppageTime += 256;
            }
        } 
        else 
        {
            this.targetX = targetX;
            this.targetY = targetY;
        }

        MatchScreen screen = this;
        switch (given) 
        {
            case 65536: 
            {
                // A forced yellow goes through nextCard, so a second yellow turns into a red
                // flag.
                screen.shotKind |= MatchScreen.nextCard(shooter);
                break;
            }
            case 131072: 
            {
                screen.shotKind |= 131072;
                break;
            }
            case -1: 
            {
                break;
            }
            
            // Plain fouls count on the fouling player; every third foul calls `nextCard`, which
            // gives a yellow or, for the second card, a red.
            default: 
            {
                int shotBits = screen.shotKind;
                int bitVal = ++shooter.foulCount % 3 == 0 ? MatchScreen.nextCard(shooter) : 0;
                screen.shotKind = shotBits | bitVal;
                break;
            }
        }

        // Units per foul: 128, plus 256 for a red or 128 for a yellow, plus what `playShot` adds
        // by kind. A penalty with a yellow totals 256 + 128 + 128 + 448 = 960.
        this.stoppageTime += 128;

        switch (this.shotKind & 0xffff0000) 
        {
            case 131072: 
            {
                Stats stats = kicker.stats;
                ++stats.redCards;
                stats.sentOff.addElement(new Integer(shooter.number));
                this.stoppageTime += 256;
                // A red to the human's side disables the first pause-menu entry until play
                // resumes.
                if (shooter.team == this.activePlayer) 
                {
                    this.keepTurn = true;
                }
                break;
            }
            case 65536: 
            {
                kicker.stats.yellowCards++;
                this.stoppageTime += 128;
                break;
            }
        }

        // The restart goes to `kickerIndex`, the side of the fouling player; the card bits travel
        // in `shotKind` to `setPhase`.
        kicker.stats.fouls++;
        this.playShot(this.shotKind, kickerIndex);
        this.setMusic(10, 5);
    }

    /**
     * Direction 0 on a kind-3 restart arms the penalty flag that the last two cases of
     * `handleBallOut` read.
     */
    public final void onRestartTaken(int direction)
    {
        this.shotPending = true;
        if (direction == 0 && (this.shotKind & 0xffff) == 3) 
        {
            this.penaltyFlag = true;
        }
    }

    // the second card for the same player is a red card
    private static int nextCard(Move move)
    {
        // The counter is kept on the player, so cards from earlier fouls carry over.
        if (++move.cardCount >= 2) 
        {
            return 0x20000;
        }
        return 0x10000;
    }

    /**
     * Gives the restart for the ball leaving the pitch, during live play in a normal match only.
     * Sides 1 and 2 are the two ends, 3 the sideline, 4 and 5 the two goals; the kind and spot
     * depend on the direction of the side that played it out and on which half of the width the
     * ball left.
     */
    public final void handleBallOut(int side)
    {  
        if (this.state != -1 || this.phase == 0x21) 
            return;

        // A held player overrides the usual handling: their side gets a kind-5 restart and the
        // hold is cleared.
        if (this.pendingPlayer != null) 
        {
            this.playShot(5, this.pendingPlayer.team.index);
            this.pendingPlayer = null;
            return;
        }
        MatchScreen screen = this;
        // With no player to blame, the ball-out is ignored.
        Move pass = screen.field.outPlayer();
        if (pass == null) 
            return;
        
        int passerIndex = pass.team.index;
        switch (side) {
            case 2: 
            {
                // At this end, a side playing toward +1 gets kind 7 from the corner at (±2439,
                // 4015), and a side playing toward -1 gets kind 6 at (±875, 3470); the sign
                // follows the ball's x.
                if (pass.team.direction == 1.0f) 
                {
                    if (screen.field.x > 0.0f) 
                    {
                        screen.targetX = 2439.0f;
                    } 
                    else 
                    {
                        screen.targetX = -2439.0f;
                    }
                    screen.targetY = 4015.0f;
                    screen.playShot(7, passerIndex);
                    break;
                }
                if (screen.field.x > 0.0f) 
                {
                    screen.targetX = 875.0f;
                } 
                else 
                {
                    screen.targetX = -875.0f;
                }
                screen.targetY = 3470.0f;
                screen.playShot(6, passerIndex);
                break;
            }
            // Sideline: kind 5 at x ±2465, at the length stored when the last kind-5 restart
            // ended.
            case 3: 
            {
                if (screen.field.x > 0.0f) 
                {
                    screen.targetX = 2465.0f;
                } 
                else 
                {
                    screen.targetX = -2465.0f;
                }
                screen.targetY = screen.field.restartZ;
                screen.playShot(5, passerIndex);
                break;
            }
            // The opposite end, mirrored: direction -1 gives kind 7 at z -4015, and direction +1
            // gives kind 6 at z -3470.
            case 1: 
            {
                if (pass.team.direction == -1.0f) 
                {
                    if (screen.field.x > 0.0f) 
                    {
                        screen.targetX = 2439.0f;
                    } 
                    else 
                    {
                        screen.targetX = -2439.0f;
                    }
                    screen.targetY = -4015.0f;
                    screen.playShot(7, passerIndex);
                    break;
                }
                if (screen.field.x > 0.0f) 
                {
                    screen.targetX = 875.0f;
                } 
                else 
                {
                    screen.targetX = -875.0f;
                }
                screen.targetY = -3470.0f;
                screen.playShot(6, passerIndex);
                break;
            }
            // Into a goal: with the penalty flag set and the ball played by side 1, a kind-6
            // restart; otherwise kind 8 for the side in `sideFlags[1]`. The flag is used once.
            case 4: 
            {
                if (screen.penaltyFlag && pass.team.side == 1) 
                {
                    screen.playShot(6, screen.sideFlags[0]);
                } 
                else 
                {
                    screen.playShot(8, screen.sideFlags[1]);
                }
                screen.penaltyFlag = false;
                break;
            }
            case 5: 
            {
                if (screen.penaltyFlag && pass.team.side == 0) 
                {
                    screen.playShot(6, screen.sideFlags[1]);
                } 
                else 
                {
                    screen.playShot(8, screen.sideFlags[0]);
                }
                screen.penaltyFlag = false;
            }
        }
    }

    // turns the accumulated stoppages into added minutes
    private int takeAddedTime()
    {
        // Example: stoppageTime 640 with timeScale 0.5 gives (int)(640 * 0.5 * 0.04) = 12. The
        // accumulator is cleared so each half counts only its own stoppages.
        int minutes = (int)(this.stoppageTime * this.timeScale * 0.04f);
        // The accumulator is cleared so each half counts only its own stoppages.
        this.stoppageTime = 0;
        return minutes;
    }

    /**
     * `kind` may carry card bits in its high half; only the low 16 bits select the stoppage
     * amount, and the full value goes on to `setPhase`.
     */
    private void playShot(int kind, int playerIdx)
    {
        // Stops play before the restart phase is entered; every kind adds stoppage to stoppageTime
        // except kinds that are not 4 to 8, such as the kickoff kind 10.
        MatchScreen screen = this;
        screen.running = false;
        switch (kind & 0xFFFF) 
        {
            case 4 -> 
            {
                screen.stoppageTime += 448;
            }
            case 5 -> 
            {
                screen.stoppageTime += 128;
            }
            case 6 -> 
            {
                screen.stoppageTime += 384;
            }
            case 7 -> 
            {
                screen.stoppageTime += 256;
            }
            case 8 -> 
            {
                screen.stoppageTime += 448;
            }
        }
        
        screen.setPhase(kind, playerIdx);
        // Every restart makes the sides rethink 8 stamps later.
        signal(8);
    }

    /**
     * Restarts the clock and thinking without touching `state`, unlike `resumeGame`.
     */
    public final void resumePlay()
    {
        this.running = true;
        this.keepTurn = false;
        this.suppressShot = false;
        signal(8);
    }


    /**
     * Drops all held key presses and the focused player, so no input meant for live play carries
     * over into a stop or a menu.
     */
    private void clearTargets()
    {
        Game.confirm = Game.enter = Game.back = Game.prev = Game.next = false;
        Move.focus = null;
    }

    private void resetOrder()
    {
        this.cursor = -1;
    }

    private void resetOrderCache()
    {
        PitchPanel.cache = null;
    }

    // the footballers think again n ticks after play stops or goes on
    private void signal(int n)
    {
        for (int i = 0; i < this.players.length; i++)
            this.players[i].thinkAt = stateStamp + n;
    }

    private void setMusic(int id, int delay)
    {
        // The third argument is 100 minus twice the delay; a delay of 5 gives 90. Nothing plays
        // when there is no audio.
        if (Game.audio != null)
            Game.audio.play(id, 0, 100 - delay * 2);
    }

    // counts the ticks of the running clock each side has the ball, as a share of the whole
    private void countPossession()
    {
        Move h = this.field.holder;
        if (h != null && this.players.length == 2) {
            h.team.holdTicks++;
            // The holder's side was just counted, so the sum is at least 1. Example: 30 and 10
            // ticks give 75 and 25.
            int p = this.players[0].holdTicks * 100 / (this.players[0].holdTicks + this.players[1].holdTicks);
            this.players[0].stats.possession = p;
            this.players[1].stats.possession = 100 - p;
        }
    }

    /**
     * Draws the player for `number` into the dialog's first panel, so a popup must be open.
     */
    private void centerOnPlayer(int number)
    {
        this.drawFrame(number, 9, 9, this.popup.panels[0].getCanvas());
    }

    // rethrows checked exceptions from the loading code unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to `T` is unchecked and erased, so the original throwable goes out unchanged
        // while the caller can still write `throw`.
        throw (T) thrown;
    }

}
