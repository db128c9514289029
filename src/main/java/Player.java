/**
 * Runs one side of a match: the footballers in moves, their formation places, set-piece restarts,
 * the keeper, AI passing and shooting, and the user's steering and aiming. update is the per-tick
 * entry point. It times a pending substitution and re-plans through think when thinkAt matches.
 * Then it hands the tick to play (open play, kind 0), restart (a taker is set) or walkPath (a path
 * is set), and finally steps every footballer. setAnimation moves the side into a new kind of
 * phase and places the taker and everyone else. Formation places come from spot, which the
 * position helpers scale into pitch coordinates with the own goal at goalLine and the attacked
 * goal at -goalLine.
 */
public final class Player extends Screen
{

    /**
     * Static, so every Player reads the same match, layout, ball and hud; dispose clears all four.
     */
    static MatchScreen currentMatch;
    static Layout layout;
    static Config ball;
    static PlanetScreen hud;
    // The nine formations of the tactics picker, as their line counts from the back.
    private static final int TACTICS[] = {
        433, 451, 343, 352, 541, 523, 424, 532, 442
    };

    int index;
    int side;
    int control;
    /**
     * Footballers on the pitch: it starts at 11 and drops by one per send-off, so only
     * moves[0..starterCount) are valid.
     */
    int starterCount;
    int altKit;
    int tactic;
    /**
     * The sign of direction picks this side's end: its own goal line is goalLine = 4056 *
     * direction and it attacks -goalLine; switchSides negates both.
     */
    float direction;
    float goalLine;
    float aimAngle;
    TeamData roster;
    Stats stats;
    Player opponent;
    Object input;
    Move moves[];
    Move pendingShot;
    Move receiver;
    Move chosen;
    int holdTicks;
    int thinkAt;
    int minute;
    /**
     * -1 until setAnimation first runs; update calls play only while it is 0.
     */
    private int kind = -1;
    /**
     * Tick when kind was set; restart and aim measure their waits from it.
     */
    private int kindStart;
    private int formation;
    private int scheme;
    /**
     * Pairs of (x, z) shorts shared by all footballers; each walks it through his own pathPos.
     */
    private short path[];
    /**
     * Footballer taking the current set piece; while it is non-null and kind is not open play,
     * update runs restart.
     */
    private Move taker;
    private float steerX, steerZ;
    private int steerUntil;
    /**
     * Starts far in the past so the 75-tick user window in play stays closed until a key is
     * pressed.
     */
    private int keyAt = -999;
    private boolean powering;
    /**
     * Nonzero while a card message shows; restart books the card when it runs out.
     */
    private int cardUntil;
    private int subUntil;
    private boolean subApply;
    private Move subIn;

    Player(int control, TeamData team, float direction, int index)
    {
        this.control = control;
        roster = team;
        this.direction = direction;
        this.index = index;
        // side starts as the opposite of index; switchSides later flips side but never index.
        side = index ^ 1;
        goalLine = 4056F * direction;
        tactic = team.tactic;
        starterCount = 11;
        moves = new Move[11];
        for(int i = 0; i < 11; i++)
            moves[i] = new Move(this, i, i, -2700F, 150F * direction);
    }

    static void init()
    {
    }

    static void dispose()
    {
        currentMatch = null;
        layout = null;
        ball = null;
        hud = null;
    }

    static void reset()
    {
        dispose();
    }

    // Writes count (dx, dy) pixel offsets of the formation around the centre of the lineup picture.
    static void placeLineup(int count, int tactic, int mode, short out[], float scale)
    {
        for(int i = 0; i < count; i++)
        {
            int s = spot(tactic, i, count);
            // Example at scale 1: x = -36 gives -50 px; depth 4 (keeper) gives (44 - 4) * 1.4 = 56
            // px below the centre and depth 72 gives 39 px above it.
            out[2 * i] = (short)((s >> 8) * scale * 1.4F);
            out[2 * i + 1] = (short)((44 - (s & 0xff)) * scale * 1.4F);
        }
    }

    // Formation place of lineup slot i of n: (x from -40 to 40) << 8 | depth from the own goal 0..100.
    private static int spot(int tactic, int i, int n)
    {
        // Slot 0 is always the keeper: x 0, depth 4.
        if(i == 0)
            return 4;
        int code = TACTICS[tactic % 9];
        // The three digits are the back, middle and front line sizes, e.g. 433 gives {4, 3, 3}.
        int lines[] = { code / 100, code / 10 % 10, code % 10 };
        int k = i - 1;
        int line = 0;
        // Finds the line of outfield slot k by subtracting whole lines; the third line takes
        // whatever remains.
        while(line < 2 && k >= lines[line])
            k -= lines[line++];
        // The line size is cut down to the footballers actually left for it when the side is
        // short: a 433 side with n = 10 has only two forwards, spread to -36 and 36.
        int count = Math.min(lines[line], Math.max(1, n - 1 - (line == 0 ? 0 : line == 1 ? lines[0] : lines[0] + lines[1])));
        // Spreads the line evenly from -36 to 36, and a lone footballer goes to 0. Example 433,
        // slot 5: k = 0 in the middle line of three, so fx = -36.
        int fx = count == 1 ? 0 : -36 + 72 * k / (count - 1);
        // fx may be negative; the arithmetic >> 8 in callers gets it back, and & 0xff gives the
        // depth 24, 48 or 72.
        return fx << 8 | 24 + line * 24;
    }

    private float spotX(Move m)
    {
        // x from -1980 to 1980.
        return (spot(tactic, m.index, starterCount) >> 8) * 55F;
    }

    private float spotZ(Move m)
    {
        // Depth counts from the own goal, so the keeper (depth 4) stands at 3824 * direction near
        // goalLine and the forward line (72) at 832 * direction.
        return direction * (4000F - (spot(tactic, m.index, starterCount) & 0xff) * 44F);
    }

    // Where a footballer plays with the ball at z: his line moves with the ball, up when his side
    // has it.
    private float planZ(Move m, float bz, boolean ours)
    {
        // Example: a midfielder (depth 48) with the ball at 0 and his side in possession gets a =
        // -100 + 600 = 500, so he stands 500 towards the attacked goal; each 1000 the ball moves
        // towards that goal lifts the line by 700.
        float a = ((spot(tactic, m.index, starterCount) & 0xff) - 50) * 50F - bz * direction * 0.7F + (ours ? 600F : -300F);
        return -direction * clamp(a, 3800F);
    }

    void setOpponent(Player p)
    {
        opponent = p;
        for(int i = 0; i < starterCount; i++)
            moves[i].opponent = p;
    }

    void loadKit()
    {
        // The second setKit argument is true for slot 0 only.
        byte kit[] = altKit == 0 ? roster.homeKit : roster.awayKit;
        for(int i = 0; i < starterCount; i++)
            moves[i].setKit(kit, i == 0);
    }

    void configure(int controlScheme)
    {
        scheme = controlScheme;
    }

    void refreshTactic()
    {
        tactic = roster.tactic;
        // think re-plans at once, so the new formation shows without waiting for thinkAt.
        think();
    }

    void setTime(int minute)
    {
        this.minute = minute;
    }

    void setFormation(int id)
    {
        formation = id;
    }

    void setPositions(short path[])
    {
        this.path = path;
        // Every footballer starts the new path from its first pair.
        for(int i = 0; i < starterCount; i++)
            moves[i].pathPos = 0;
    }

    void showLineup()
    {
        for(int i = 0; i < starterCount; i++)
            moves[i].runTo(-2150F, (index == 0 ? -200F : -1900F) + 100F * i, 14F);
    }

    void switchSides()
    {
        direction = -direction;
        goalLine = -goalLine;
        side ^= 1;
    }

    Move keeper()
    {
        // Finds the keeper by position 0, not by slot; falls back to slot 0 when no keeper
        // remains.
        for(int i = 0; i < starterCount; i++)
            if(moves[i].info.position == 0)
                return moves[i];
        return moves[0];
    }

    Move nearestTo(Move exclude, float x, float z)
    {
        // exclude may be null; the result is null when nobody but exclude is on.
        Move best = null;
        float bestD = Float.MAX_VALUE;
        for(int i = 0; i < starterCount; i++)
        {
            Move m = moves[i];
            float d = m.dist(x, z);
            if(m != exclude && d < bestD)
            {
                bestD = d;
                best = m;
            }
        }
        return best;
    }

    // +1: the outfield footballer nearest the goal the side attacks; -1: the rearmost. distance is
    // measured from that goal line.
    Move furthest(float sign)
    {
        Move best = null;
        for(int i = 0; i < starterCount; i++)
        {
            Move m = moves[i];
            if(m.info.position == 0)
                continue;
            // The value is stored on the footballer itself, where callers can read it afterwards.
            m.distance = 4056F + sign * m.z * direction;
            if(best == null || m.distance < best.distance)
                best = m;
        }
        return best;
    }

    void swapPlayers(int slotA, int slotB)
    {
        Move a = moves[slotA];
        moves[slotA] = moves[slotB];
        moves[slotB] = a;
        // index must follow the slot, because spot and the formation helpers read m.index.
        moves[slotA].index = slotA;
        moves[slotB].index = slotB;
    }

    // One queued substitution: the footballer of lineup slot comes off for squad index order[slot].
    void moveTo(int slot, boolean apply)
    {
        MatchScreen s = currentMatch;
        Move out = moves[slot];
        // The newcomer appears at the touchline (x ±2470) on the side where the outgoing
        // footballer stands, at his z.
        Move in = new Move(this, slot, s.order[slot], out.x < 0 ? -2470F : 2470F, out.z);
        in.opponent = opponent;
        // The keeper kit follows the newcomer's position, not his slot.
        in.setKit(altKit == 0 ? roster.homeKit : roster.awayKit, in.info.position == 0);
        moves[slot] = in;
        layout.remove(out);
        // Ball possession, chosen and taker pass to the newcomer.
        handOver(out, in);
        stats.substitutions++;
        hud.setLabelOne(out);
        hud.setLabelTwo(in);
        hud.setMode(4);
        s.physics.setOwner(in);
        subIn = in;
        subApply = apply;
        // update switches the hud to mode 5 twenty ticks before subUntil and ends the turn with
        // subApply at subUntil.
        subUntil = stateStamp + 40;
    }

    void finish()
    {
        // Clearing subIn stops update's substitution timer, so endTurn is not called for it.
        subIn = null;
        think();
    }

    // A red card: the footballer leaves and the side plays on with one fewer.
    void sendOff(Move m)
    {
        // k is read before the shift below renumbers the slots.
        int k = m.index;
        layout.remove(m);
        if(currentMatch.activePlayer == this)
            currentMatch.moveToEnd(k);
        // Closes the gap so moves stays packed: a send-off from slot 3 of 11 moves slots 4..10
        // down to 3..9.
        System.arraycopy(moves, k + 1, moves, k, starterCount - k - 1);
        moves[--starterCount] = null;
        // Renumbering gives later footballers new formation places, since spot uses index and the
        // smaller starterCount.
        for(int i = k; i < starterCount; i++)
            moves[i].index = i;
        // m is already out of moves, so the ball and roles go to the nearest remaining team-mate.
        handOver(m, nearestTo(m, m.x, m.z));
    }

    private void handOver(Move from, Move to)
    {
        currentMatch.replaceBall(from, to);
        if(chosen == from)
            chosen = to;
        if(taker == from)
        {
            taker = to;
            // A new taker takes the exact spot the old one stood on.
            to.place(from.x, from.z);
        }
    }

    void prepareSolo()
    {
        // Puts each footballer straight onto his formation place, with no run.
        for(int i = 0; i < starterCount; i++)
            moves[i].place(spotX(moves[i]), spotZ(moves[i]));
    }

    /**
     * Switches the side into phase kind, picks and places a taker for restarts and arranges the
     * others; returns 120 for kind 6 and 0 otherwise.
     */
    int setAnimation(int kind)
    {
        MatchScreen s = currentMatch;
        this.kind = kind;
        kindStart = stateStamp;
        // A new phase drops any old taker and path.
        taker = null;
        path = null;
        // Kinds 1 to 5, 0xd and 0xf have a taker from this side, and the ball spot comes from the
        // match target.
        if(kind <= 5 && kind >= 1 || kind == 0xd || kind == 0xf)
        {
            float bx = s.targetX;
            float bz = s.targetY;
            switch(kind)
            {
            case 1:
                bx = bz = 0F;
                // Kind 1 is taken at the centre by the most advanced outfield footballer.
                taker = furthest(1F);
                break;
            case 3:
                taker = keeper();
                break;
            case 4:
                // Kind 4 also counts a corner, then picks its taker like kind 2.
                stats.corners++;
                // fall through
            case 2:
                taker = nearestTo(null, bx, bz);
                // The nearest non-keeper takes; if the keeper is nearest, the next nearest takes
                // instead.
                if(taker.info.position == 0)
                    taker = nearestTo(taker, bx, bz);
                break;
            default:
                taker = s.receiver;
                // The match receiver keeps the kick if he is ours and not a keeper more than 1500
                // from the ball; otherwise the nearest footballer other than the keeper takes it.
                if(taker == null || taker.team != this || taker.info.position == 0 && taker.dist(bx, bz) > 1500F)
                    taker = nearestTo(keeper(), bx, bz);
                break;
            }
            // Kind 1 leaves the ball where it lies; the zero bx and bz only place the taker.
            if(kind != 1)
                ball.setPosition(bx, 0F, bz);
            // The taker stands 45 behind the ball towards his own goal, and for kind 2 also 10
            // further out sideways.
            taker.place(bx + (bx > 0 ? 10F : -10F) * (kind == 2 ? 1 : 0), bz + 45F * direction);
            s.receiver = taker;
            // A nonzero stateFlags means a card: the message shows for 45 ticks and restart books
            // it; 0x20000 picks text 101 and leads to a send-off.
            if(s.stateFlags != 0)
            {
                cardUntil = stateStamp + 45;
                hud.queueMessage(formatText(s.stateFlags == 0x20000 ? 101 : 100, s.shooter.info.name), 1, 2);
            }
        }
        // Kinds 8 to 0x10 get no taker here; arrange places the whole side for them as defenders.
        if(kind >= 1 && kind <= 5 || kind >= 8 && kind <= 0x10)
        {
            arrange(kind);
            if(s.activePlayer == this && s.pendingCount > 0)
                s.suppressShot = true;
        }
        switch(kind)
        {
        case 0:
            think();
            break;
        case 6:
            // A null passTarget only counts a goal. Otherwise the hud records the scorer and the
            // event log gets three entries: number, phaseTimer and the own-goal flag.
            Move scorer = s.passTarget;
            if(scorer != null)
            {
                boolean own = scorer.team != this;
                hud.recordMove(scorer, own);
                stats.events.addElement(new Integer(scorer.number));
                stats.events.addElement(new Integer(s.phaseTimer));
                stats.events.addElement(own ? Boolean.TRUE : Boolean.FALSE);
                Move prev = ball.previousTouch;
                // An assist needs a goal for this side whose previous touch came from another
                // footballer of this side.
                if(!own && prev != null && prev != scorer && prev.team == this)
                    stats.assists++;
            }
            else
            {
                stats.goals++;
            }
            return 120;
        case 0x11:
            for(int i = 0; i < starterCount; i++)
            {
                // Kind 0x11 puts the side in a file at x = -2700 and walks it to x = -2150, 100
                // apart.
                moves[i].place(-2700F, 40F * direction * i);
                moves[i].runTo(-2150F, direction * (300F + 100F * i), 14F);
            }
            break;
        case 0x12:
            for(int i = 0; i < starterCount; i++)
                moves[i].runTo(-2800F, 60F * i * direction, 16F);
            break;
        case 0x13:
            // Kind 0x13 restarts with the last slot at z = -1500 * direction and the ball 30
            // beyond him; the phase ends next tick and the side is in open play (kind 0) at once.
            Move m = moves[starterCount - 1];
            m.place(0F, -1500F * direction);
            m.angle = direction > 0 ? 270F : 90F;
            ball.setPosition(0F, 0F, -1530F * direction);
            ball.take(m);
            currentMatch.phaseEnd = stateStamp + 1;
            this.kind = 0;
            break;
        }
        // arrange skipped everyone for kinds 1 and 8, so all but the taker go straight to kick-off
        // places here.
        if(kind == 1 || kind == 8)
            for(int i = 0; i < starterCount; i++)
                if(moves[i] != taker)
                    moves[i].place(kickoffX(moves[i]), kickoffZ(moves[i], kind == 1));
        return 0;
    }

    // Everyone but the taker to a place for the set piece; the defending side keeps its distance,
    // forms a wall (0xe) or leaves the area at a penalty (0xf, 0x10).
    private void arrange(int kind)
    {
        MatchScreen s = currentMatch;
        float bx = s.targetX;
        float bz = s.targetY;
        boolean defending = kind >= 8;
        // wall counts down from 3, so the first three outfield footballers placed, in slot order,
        // form it.
        int wall = kind == 0xe ? 3 : 0;
        for(int i = 0; i < starterCount; i++)
        {
            Move m = moves[i];
            if(m == taker || kind == 1 || kind == 8)
                continue;
            // Keepers run to 90 in front of their goal line, except in kind 3.
            if(m.info.position == 0 && kind != 3)
            {
                m.runTo(0F, goalLine - direction * 90F, 30F);
                continue;
            }
            // Like think's x: 80% formation plus 30% ball.
            float x = clamp(spotX(m) * 0.8F + bx * 0.3F, 2300F);
            float z = planZ(m, bz, !defending);
            if(kind == 0xf || kind == 0x10)
                z = clamp(z, 2500F);
            float dx = x - bx;
            float dz = z - bz;
            float d = (float)Math.sqrt(dx * dx + dz * dz);
            if(wall > 0)
            {
                float gx = -bx;
                float gz = goalLine - bz;
                float g = (float)Math.sqrt(gx * gx + gz * gz);
                // Example: with the ball straight in front of goal (bx = 0), the wall stands 915
                // towards the own goal, its three members at x = 60, 0 and -60.
                x = bx + gx / g * 915F + (wall - 2) * 60F;
                z = bz + gz / g * 915F;
                wall--;
            }
            else if(defending && d < 915F)
            {
                // Defenders closer than 915 are pushed out along the line from the ball to 915;
                // one standing on the ball (d < 1) moves 915 towards his own goal instead,
                // avoiding a division by almost zero.
                x = d < 1F ? x : bx + dx / d * 915F;
                z = d < 1F ? z + direction * 915F : bz + dz / d * 915F;
            }
            m.runTo(clamp(x, 2400F), clamp(z, 4000F), 30F);
        }
    }

    private float kickoffX(Move m)
    {
        return spotX(m) * 0.8F;
    }

    private float kickoffZ(Move m, boolean taking)
    {
        if(m.info.position == 0)
            return goalLine - direction * 90F;
        // At a kick-off the taking side lets its most advanced other footballer stand 60 from
        // halfway; everyone else stays at least 400 away.
        float min = taking && m == furthestNot(taker) ? 60F : 400F;
        // Always in the own half: for direction 1, a forward (depth 72) stands at max(832 * 0.55,
        // 400) = 457.6 and a midfielder (48) at 1038.4.
        return direction * Math.max(Math.abs(spotZ(m) * 0.55F), min);
    }

    private Move furthestNot(Move t)
    {
        Move best = null;
        // Starts at slot 1, so slot 0 never counts; the smallest z * direction is nearest the
        // attacked goal.
        for(int i = 1; i < starterCount; i++)
            if(moves[i] != t && (best == null || moves[i].z * direction < best.z * direction))
                best = moves[i];
        return best;
    }

    // AI plan, every 32nd tick: each footballer's place from the formation, the ball and who has it.
    void think()
    {
        float bx = ball.x;
        float bz = ball.z;
        boolean ours = ball.holder != null && ball.holder.team == this;
        for(int i = 0; i < starterCount; i++)
        {
            Move m = moves[i];
            // Keepers are left alone, and in any phase other than open play nobody is moved.
            if(m.info.position == 0 || kind != 0)
                continue;
            float x = spotX(m) * 0.8F + bx * 0.3F;
            m.runTo(clamp(x, 2300F), planZ(m, bz, ours), 18F);
        }
    }

    static float clamp(float v, float limit)
    {
        return v < -limit ? -limit : v > limit ? limit : v;
    }

    void update()
    {
        MatchScreen s = currentMatch;
        // With subUntil set to the start plus 40, the hud changes mode at tick 20 of the
        // substitution.
        if(subIn != null && stateStamp == subUntil - 20)
            hud.setMode(5);
        if(subIn != null && stateStamp >= subUntil)
        {
            subIn = null;
            s.endTurn(subApply);
        }
        // pendingShot holds our ball holder, or null when the ball is loose or the other side has
        // it.
        pendingShot = ball.holder != null && ball.holder.team == this ? ball.holder : null;
        if(thinkAt == stateStamp && s.running)
            think();
        // Only one of open play, restart or path walking runs per tick, in that order of priority.
        if(kind == 0 && s.running)
            play(s);
        else if(taker != null)
            restart(s);
        else if(path != null)
            walkPath();
        for(int i = 0; i < starterCount; i++)
        {
            Move m = moves[i];
            // Footballers step after their targets are set, then get checked against the pitch
            // bounds.
            m.step();
            s.checkOutOfBounds(m);
        }
    }

    private void walkPath()
    {
        for(int i = 0; i < starterCount; i++)
        {
            Move m = moves[i];
            int p = m.pathPos;
            // A footballer takes his next pair only after he stops running, and stops at the path
            // end; the length must be even.
            if(p >= path.length || m.running())
                continue;
            float x = path[p], z = path[p + 1];
            // Short.MAX_VALUE in x means his own kick-off place instead, with the taker rule when
            // formation is 11.
            if(path[p] == Short.MAX_VALUE)
            {
                x = kickoffX(m);
                z = kickoffZ(m, formation == 11);
            }
            m.runTo(x, z, 30F);
            m.pathPos = p + 2;
        }
    }

    // A set piece: the taker waits for the card, a substitution or the key, then kicks.
    private void restart(MatchScreen s)
    {
        Move t = taker;
        // Phase 33 counts as not the user, even for control 0.
        boolean user = control == 0 && s.phase != 33;
        // Booking waits for the card message. Then the fouler's side gets the card, a 0x20000 card
        // also sends him off, and the phase is set again for the fouler's team index.
        if(cardUntil != 0)
        {
            if(stateStamp < cardUntil)
                return;
            cardUntil = 0;
            Move fouler = s.shooter;
            fouler.team.stats.cards++;
            if(s.stateFlags == 0x20000)
                fouler.team.sendOff(fouler);
            s.setPhase(s.state, fouler.team.index);
            return;
        }
        // Nothing happens in the first 30 ticks of the phase or while keepPossession is set.
        if(s.keepPossession || stateStamp - kindStart < 30)
            return;
        // The user aims kinds 4, 5, 0xd and 0xf himself.
        if(user && (kind == 4 || kind == 5 || kind == 0xd || kind == 0xf))
        {
            aim(s, t);
            return;
        }
        // Other user restarts wait for fire, but for at most 150 ticks; then they kick by
        // themselves.
        if(user && !Game.confirm && stateStamp - kindStart < 150)
            return;
        Game.confirm = false;
        Move mate = t;
        float ax, az;
        float power;
        int zone = kind == 1 ? 0 : 1;
        int kickType = 1;
        // A shot for kind 0xf always, and for kind 0xd only when kickLevel > 1 and the low 16 bits
        // of state are 2; both shot counters rise.
        if(kind == 0xf || kind == 0xd && s.kickLevel > 1 && (s.state & 0xffff) == 2)
        {
            // Aims at a point within 250 of the goal centre, relative to the taker.
            ax = (randomInt(500) - 250) - t.x;
            az = -goalLine - t.z;
            power = 120F;
            kickType = 0;
            zone = 0;
            stats.shots++;
            stats.shotsOnTarget++;
        }
        else
        {
            mate = kind == 1 ? nearestTo(t, t.x, t.z) : bestMate(t, 2400F);
            ax = mate.x - t.x;
            az = mate.z - t.z;
            // Power grows with distance and caps at 110: a mate 1500 away gives 30 + 57 = 87, and
            // kind 2 never exceeds 60.
            power = Math.min(30F + t.dist(mate.x, mate.z) * 0.038F, 110F);
            if(kind == 2)
                power = Math.min(power, 60F);
        }
        taker = null;
        receiver = mate;
        Move.focus = mate;
        // Kinds 3 and 4 are lifted (22), the rest go along the ground; missUntil blocks the
        // taker's tackles for 20 ticks.
        t.kick(ax, az, power, kind == 3 || kind == 4 ? 22F : 0F, zone);
        t.missUntil = stateStamp + 20;
        s.onRestartTaken(kickType);
        s.phaseEnd = stateStamp + 1;
    }

    // The user's set piece: the arrow keys turn the aim arrow, fire starts the power pulse, fire again
    // kicks.
    private void aim(MatchScreen s, Move t)
    {
        AimArrow a = hud.aimArrow;
        float goal = angleTo(-t.x, -goalLine - t.z);
        if(a == null)
        {
            // The first call attaches the arrow with a ±40 degree range. Corners start aimed at x
            // = 0, 78% of the way from halfway to the attacked goal line; penalties start at the
            // goal and other kinds at aimAngle.
            float aim = kind == 4 ? angleTo(-t.x, -goalLine * 0.78F - t.z) : kind == 0xf ? goal : aimAngle;
            hud.attachArrow(kind == 0xf ? 1 : kind == 4 ? 2 : 0, aim - 40F, aim + 40F);
            hud.aimArrow.value = aim;
            hud.setMode(2);
            powering = false;
            return;
        }
        // The step is +3 while value % 360 is under 180 and -3 otherwise, so the same key reverses
        // its turn past 180.
        float turn = a.value % 360F < 180F ? 3F : -3F;
        if(Game.prev || Game.back)
            a.value += turn;
        if(Game.next || Game.enter)
            a.value -= turn;
        Game.prev = Game.next = Game.back = Game.enter = false;
        // Fire also comes by itself at ticks 400 and 460 of the phase. The first starts the power
        // pulse and the second kicks, so an idle user's kick still happens.
        boolean fire = Game.confirm || stateStamp - kindStart == 400 || stateStamp - kindStart == 460;
        Game.confirm = false;
        if(!fire)
            return;
        if(!powering)
        {
            powering = true;
            hud.start(100F, 3F);
            return;
        }
        float r = (float)Math.toRadians(a.value);
        float ax = (float)Math.cos(r), az = (float)Math.sin(r);
        // Power is 45 plus the pulse at the moment of the second fire.
        float power = 45F + hud.pulse;
        // Within 12 degrees of the goal direction the kick counts as a shot; it is on target when
        // the aim line meets the goal line within 300 of the centre.
        int kickType = angleDiff(a.value, goal) < 12F ? 0 : 1;
        if(kickType == 0)
        {
            stats.shots++;
            if(Math.abs(t.x + ax * (-goalLine - t.z) / az) < 300F)
                stats.shotsOnTarget++;
        }
        hud.stop();
        hud.detachArrow();
        taker = null;
        Move.focus = null;
        // Corners are lifted at 24; other kicks get 6 plus a tenth of the pulse.
        t.kick(ax, az, power, kind == 4 ? 24F : 6F + hud.pulse * 0.1F, kind == 4 ? 1 : 0);
        t.missUntil = stateStamp + 20;
        s.onRestartTaken(kickType);
        s.phaseEnd = stateStamp + 1;
    }

    // Open play for every tick.
    private void play(MatchScreen s)
    {
        Move holder = ball.holder;
        // The chaser is the nearest non-keeper to where the ball will be in 6 ticks at its current
        // speed.
        Move chaser = nearestTo(keeper(), ball.x + ball.vx * 6F, ball.z + ball.vz * 6F);
        boolean solo = s.phase == 33;
        // With scheme 0 the user keeps control for only 75 ticks after his last key; after that
        // the AI moves the chosen footballer too.
        boolean user = control == 0 && (scheme != 0 || solo || stateStamp - keyAt < 75);
        // userInput runs even when the user is not steering, so a key press reopens the 75-tick
        // window.
        if(control == 0)
            userInput(s, holder, chaser, user);
        // In solo phase 33 only the user's footballer acts.
        if(solo)
            return;
        for(int i = 0; i < starterCount; i++)
        {
            Move m = moves[i];
            if(user && m == chosen)
                continue;
            if(m.info.position == 0)
                keep(m);
            else if(m == holder)
                dribble(m);
            else if(m == chaser && (holder == null || holder.team != this))
            {
                // Chases where the ball will be in 4 ticks and now and then tries a tackle.
                m.runTo(ball.x + ball.vx * 4F, ball.z + ball.vz * 4F, 26F);
                if(holder != null && chance(1, 40))
                    tackle(m, holder, 1);
            }
        }
    }

    private void keep(Move keeper)
    {
        if(keeper == ball.holder)
        {
            // After holding the ball for more than 30 ticks he kicks it long and high to the best
            // mate within 3500.
            if(stateStamp - keeper.holdSince > 30)
            {
                Move mate = bestMate(keeper, 3500F);
                keeper.kick(mate.x - keeper.x, mate.z - keeper.z, 95F, 26F, 0);
            }
            return;
        }
        float gz = goalLine - direction * 90F;
        // Without the ball he shadows its x along his line, at 12% of it and within ±260.
        keeper.runTo(clamp(ball.x * 0.12F, 260F), gz, 20F);
        // He comes out only for a loose ball within 700, at most 1500 in front of his line, that
        // is not moving towards his own goal.
        if(ball.holder == null && keeper.dist(ball.x, ball.z) < 700F && (ball.z - gz) * direction > -1500F && ball.vz * direction <= 0F)
            keeper.runTo(ball.x, ball.z, 24F);
    }

    private void dribble(Move m)
    {
        float gz = -goalLine;
        float toGoal = m.dist(0F, gz);
        // Within 1300 of the goal he always shoots; within 2300 he shoots only when a decision is
        // due.
        if(toGoal < 2300F && (m.decideAt <= stateStamp || toGoal < 1300F))
        {
            shoot(m);
            return;
        }
        if(m.decideAt <= stateStamp)
        {
            // The next decision comes in 8 plus randomInt(16) ticks.
            m.decideAt = stateStamp + 8 + randomInt(16);
            Move near = opponent == null ? null : opponent.nearestTo(null, m.x, m.z);
            // && binds first: he passes when an opponent is within 450 and chance(2, 3) holds, or
            // whenever chance(1, 8) holds.
            if(near != null && near.dist(m.x, m.z) < 450F && chance(2, 3) || chance(1, 8))
            {
                Move mate = bestMate(m, 2600F);
                if(mate != null)
                {
                    pass(m, mate);
                    return;
                }
            }
        }
        // Otherwise he runs for the goal, drifting 10% towards the middle each time this runs.
        m.runTo(clamp(m.x * 0.9F, 2200F), gz, 20F);
    }

    void shoot(Move m)
    {
        // The side offset is 140 plus randomInt(260), either way; only offsets under 300 count as
        // on target.
        float gx = (randomInt(2) == 0 ? -1 : 1) * (140 + randomInt(260));
        stats.shots++;
        if(Math.abs(gx) < 300F)
            stats.shotsOnTarget++;
        Move.focus = null;
        m.kick(gx - m.x, -goalLine - m.z, 125F + randomInt(20), 4F + randomInt(10), 0);
    }

    void pass(Move m, Move mate)
    {
        receiver = mate;
        Move.focus = mate;
        float lead = 120F;
        float ax = mate.x - m.x;
        // Aims 120 ahead of the mate towards the attacked goal. Passes longer than 1800 are
        // lifted: d = 2000 gives power min(28 + 76, 105) = 104 and lift 18.
        float az = mate.z - direction * lead - m.z;
        float d = (float)Math.sqrt(ax * ax + az * az);
        m.kick(ax, az, Math.min(28F + d * 0.038F, 105F), d > 1800F ? 18F : 0F, 0);
    }

    // The free team-mate furthest forward within range, not the keeper.
    Move bestMate(Move from, float range)
    {
        Move best = null;
        float bestScore = -Float.MAX_VALUE;
        for(int i = 0; i < starterCount; i++)
        {
            Move m = moves[i];
            float d = m.dist(from.x, from.z);
            // Skips the passer, keepers, and mates out of range or nearer than 200.
            if(m == from || m.info.position == 0 || d > range || d < 200F)
                continue;
            // The score is forwardness minus 0.3 per unit of distance plus a random bonus; a mate
            // with an opponent within 250 loses 800.
            float score = -m.z * direction - d * 0.3F + randomInt(400);
            if(opponent != null)
            {
                Move o = opponent.nearestTo(null, m.x, m.z);
                if(o != null && o.dist(m.x, m.z) < 250F)
                    score -= 800F;
            }
            if(score > bestScore)
            {
                bestScore = score;
                best = m;
            }
        }
        // Falls back to the nearest footballer, who may be the keeper.
        return best != null ? best : nearestTo(from, from.x, from.z);
    }

    private void tackle(Move m, Move victim, int tackleKind)
    {
        // Nothing happens when the victim is over 90 away, the tackler is on cooldown or blocked
        // by missUntil, or the victim is a team-mate.
        if(m.dist(victim.x, victim.z) > 90F || m.protectedUntil > stateStamp || m.missUntil > stateStamp || victim.team == this)
            return;
        // Each attempt blocks the next one for 8 ticks.
        m.protectedUntil = stateStamp + 8;
        // A kind-0 tackle made from behind the victim, along his facing, becomes kind 2.
        if(tackleKind == 0 && (victim.x - m.x) * victim.dirX() + (victim.z - m.z) * victim.dirZ() > 0F)
            tackleKind = 2;
        // Success takes the ball and blocks the victim's tackles for 25 ticks; otherwise
        // handleTackle may get the case.
        if(chance(11, 20))
        {
            stats.tackles++;
            victim.missUntil = stateStamp + 25;
            ball.take(m);
        }
        else if(chance(1, 4))
        {
            currentMatch.handleTackle(m, victim, tackleKind);
        }
    }

    // The user's side: arrows steer the chosen footballer, fire passes, shoots or tackles.
    private void userInput(MatchScreen s, Move holder, Move chaser, boolean steering)
    {
        // Our outfield holder is always chosen. Otherwise the chaser replaces a missing or keeper
        // choice, and with scheme 0 also every 8th tick.
        if(holder != null && holder.team == this && holder.info.position != 0)
            chosen = holder;
        else if(chosen == null || scheme == 0 && stateStamp % 8 == 0 || chosen.info.position == 0)
            chosen = chaser;
        Move m = chosen;
        Move.focus = m;
        // The pitch lies across the screen: x runs down it, z to the right.
        float kx = (Game.next ? 1 : 0) - (Game.prev ? 1 : 0);
        float kz = (Game.enter ? 1 : 0) - (Game.back ? 1 : 0);
        // Any arrow key or fire stamps keyAt, even when the user is not steering.
        if(kx != 0 || kz != 0 || Game.confirm)
            keyAt = stateStamp;
        if(!steering)
            return;
        // Keys are consumed only when the user steers.
        Game.back = Game.enter = Game.prev = Game.next = false;
        if(kx != 0 || kz != 0)
        {
            steerX = kx;
            steerZ = kz;
            // Steering holds for 6 ticks after the last arrow key, running 300 ahead in that
            // direction.
            steerUntil = stateStamp + 6;
        }
        if(steerUntil > stateStamp)
            m.runTo(m.x + steerX * 300F, m.z + steerZ * 300F, 24F);
        else if(m != holder && scheme == 0 && s.phase != 33)
            m.runTo(ball.x + ball.vx * 4F, ball.z + ball.vz * 4F, 24F);
        else
            m.runTo(m.x, m.z, 0F);
        if(!Game.confirm)
            return;
        Game.confirm = false;
        // Fire with the ball shoots within 2200 of the goal and otherwise passes to the mate he
        // faces. Within 110 of the holder it tackles; otherwise, with a scheme other than 0,
        // control switches to the chaser.
        if(m == holder)
        {
            if(m.dist(0F, -goalLine) < 2200F)
                shoot(m);
            else
                pass(m, aimedMate(m));
        }
        else if(holder != null && m.dist(holder.x, holder.z) < 110F)
        {
            tackle(m, holder, 0);
        }
        else if(scheme != 0)
        {
            chosen = chaser;
        }
    }

    // The team-mate best in line with the way the footballer faces.
    private Move aimedMate(Move m)
    {
        Move best = null;
        float bestScore = -Float.MAX_VALUE;
        // Starts at slot 1, so slot 0 is never picked; the result is null when nobody else is 150
        // or more away.
        for(int i = 1; i < starterCount; i++)
        {
            Move o = moves[i];
            float d = o.dist(m.x, m.z);
            if(o == m || d < 150F)
                continue;
            // The cosine of the angle between his facing and the mate, times 1000, minus 0.2 per
            // unit of distance: a mate straight ahead at 1000 scores 800, and one at right angles
            // at 500 scores -100.
            float score = ((o.x - m.x) * m.dirX() + (o.z - m.z) * m.dirZ()) / d * 1000F - d * 0.2F;
            if(score > bestScore)
            {
                bestScore = score;
                best = o;
            }
        }
        return best;
    }
}
