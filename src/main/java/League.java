/*
 * Builds the season fixtures from the team count, then records each round: the user's match from
 * its real Stats, and every other match from MatchScreen.computeStrength. Results feed both the
 * standings and per-player goal counts. Positions are recomputed after every change, and the
 * tables the screens show are built on demand as byte-string cells. save and loadSaved keep only
 * the results and the goal counts, and rebuild the standings from them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class League
{

    /**
     * A team's league record; position is its 0-based rank, set by sort().
     */
    static final class Standing
    {
        byte position;
        int played, won, drawn, lost, goalsFor, goalsAgainst, points;
    }

    GameData data;
    byte name[];
    byte description[];
    int round;
    int roundCount;
    int matchesPerRound;
    /**
     * Indexed [round][match][side], where side 0 is the home team index and side 1 the away team.
     */
    byte fixtures[][][];
    int matchSlot;
    int opponentIndex;
    Standing standings[];
    /**
     * Each entry is null until played, then holds {home goals, away goals}.
     */
    private byte results[][][];
    /**
     * Goals per team and player index. Player indices come from the team's lineup, not from lineup
     * slots.
     */
    private int scored[][];

    // A double round robin by the circle method: the second half repeats the first with home and
    // away swapped.
    League(GameData data, DataInputStream in) throws IOException
    {
        this.data = data;
        name = Screen.toBytes(in.readUTF());
        description = Screen.toBytes(in.readUTF());
        int n = data.teamCount;
        int half = n - 1;
        roundCount = 2 * half;
        matchesPerRound = n / 2;
        fixtures = new byte[roundCount][matchesPerRound][2];
        for(int r = 0; r < half; r++)
        {
            for(int m = 0; m < matchesPerRound; m++)
            {
                // Team half stays fixed while the others rotate. With 4 teams (half 3), round 0
                // gives 3 v 0 and 2 v 1 (swapped because m is odd), round 1 gives 1 v 3 and 0 v 2,
                // round 2 gives 3 v 2 and 1 v 0, and rounds 3 to 5 repeat these reversed.
                int a = m == 0 ? half : (r + m) % half;
                int b = (r - m + half) % half;
                if((m == 0 ? r : m) % 2 == 1)
                {
                    int t = a;
                    a = b;
                    b = t;
                }
                // Each pairing is written twice, with sides exchanged, so every team hosts each
                // opponent once.
                fixtures[r][m][0] = fixtures[r + half][m][1] = (byte)a;
                fixtures[r][m][1] = fixtures[r + half][m][0] = (byte)b;
            }
        }
        results = new byte[roundCount][matchesPerRound][];
        scored = new int[n][data.playerCount];
        standings = new Standing[n];
        for(int i = 0; i < n; i++)
            standings[i] = new Standing();
        sort();
    }

    final int findMatch(int round, byte team)
    {
        for(int m = 0; m < matchesPerRound; m++)
            if(fixtures[round][m][0] == team || fixtures[round][m][1] == team)
                return m;
        return -1;
    }

    final void recordResult(Stats home, Stats away)
    {
        // Only the selected team's match in the current round uses the passed Stats; every other
        // match in the round is simulated.
        int slot = findMatch(round, (byte)data.selectedTeamIndex);
        for(int m = 0; m < matchesPerRound; m++)
        {
            Stats s[] = { home, away };
            if(m != slot)
            {
                s = new Stats[] { new Stats(), new Stats() };
                // computeStrength fills both Stats for a simulated match, including the goal
                // counts that follow.
                MatchScreen.computeStrength(fixtures[round][m][0], fixtures[round][m][1], s[0], s[1]);
            }
            for(int side = 0; side < 2; side++)
            {
                TeamData team = data.teams[fixtures[round][m][side]];
                int goals[] = scored[fixtures[round][m][side]];
                if(m != slot)
                {
                    // Simulated goals get no events, so each goal is credited to a weighted random
                    // scorer.
                    for(int g = 0; g < s[side].goals; g++)
                        goals[pickScorer(team)]++;
                    continue;
                }
                // Events come in triples: element i is the scorer's lineup slot and element i + 2
                // a Boolean. Only triples whose flag is false add a goal to that player.
                for(int i = 0; i < s[side].events.size(); i += 3)
                    if(!((Boolean)s[side].events.elementAt(i + 2)).booleanValue())
                        goals[team.lineup[((Integer)s[side].events.elementAt(i)).intValue()]]++;
            }
            results[round][m] = new byte[] { (byte)s[0].goals, (byte)s[1].goals };
            addResult(round, m);
        }
        sort();
    }

    // Forwards are four times and midfielders twice as likely to score as defenders; keepers never.
    private static int pickScorer(TeamData team)
    {
        int total = 0;
        // The weight is (1 << position) >> 1, so position 0 weighs 0, 1 weighs 1, 2 weighs 2 and 3
        // weighs 4. Lineup slot 0 is never considered.
        for(int i = 1; i < 11; i++)
            total += 1 << team.getPlayer(i).position >> 1;
        // Roulette pick: weights 1, 1, 2, 4 give a total of 8. With r = 3, the running value goes
        // 2, 1, -1, so the third player scores.
        int r = Screen.randomInt(total);
        for(int i = 1; i < 11; i++)
            if((r -= 1 << team.getPlayer(i).position >> 1) < 0)
                return team.lineup[i];
        return team.lineup[10];
    }

    private void addResult(int r, int m)
    {
        for(int side = 0; side < 2; side++)
        {
            Standing st = standings[fixtures[r][m][side]];
            // f is the goals for this side and a the goals against it; a win earns 3 points and a
            // draw 1.
            int f = results[r][m][side];
            int a = results[r][m][1 - side];
            st.played++;
            st.goalsFor += f;
            st.goalsAgainst += a;
            if(f > a)
            {
                st.won++;
                st.points += 3;
            }
            else if(f == a)
            {
                st.drawn++;
                st.points++;
            }
            else
            {
                st.lost++;
            }
        }
    }

    // Order: points, goal difference, goals scored, then team index.
    private void sort()
    {
        int n = standings.length;
        for(int i = 0; i < n; i++)
        {
            Standing a = standings[i];
            // The rank is the number of teams ahead of this one. Full ties are split by index, so
            // the positions 0 to n-1 are each used exactly once. For example, two teams equal on
            // every measure rank 0 for the lower index and 1 for the other.
            int rank = 0;
            for(int j = 0; j < n; j++)
            {
                Standing b = standings[j];
                int d = b.points - a.points;
                if(d == 0)
                    d = b.goalsFor - b.goalsAgainst - a.goalsFor + a.goalsAgainst;
                if(d == 0)
                    d = b.goalsFor - a.goalsFor;
                if(d > 0 || d == 0 && j < i)
                    rank++;
            }
            a.position = (byte)rank;
        }
    }

    private int teamAt(int position)
    {
        for(int i = 0; i < standings.length; i++)
            if(standings[i].position == position)
                return i;
        return -1;
    }

    final byte[][][] getStandings()
    {
        byte rows[][][] = new byte[standings.length][][];
        for(int p = 0; p < rows.length; p++)
        {
            // Walks positions in order, so row p holds the team ranked p. Its cells are position,
            // name, played, W, D, L, GF, GA and Pts.
            int t = teamAt(p);
            Standing s = standings[t];
            rows[p] = new byte[][] { num(p + 1), data.teams[t].name, num(s.played), num(s.won), num(s.drawn), num(s.lost), num(s.goalsFor), num(s.goalsAgainst), num(s.points) };
        }
        return rows;
    }

    // The user's match of every round: the opponent, (H) or (A), and the score once played.
    final byte[][][] getFixtureTable()
    {
        byte rows[][][] = new byte[roundCount][][];
        byte team = (byte)data.selectedTeamIndex;
        for(int r = 0; r < roundCount; r++)
        {
            int m = findMatch(r, team);
            // The side decides both the (H)/(A) tag and the order of the score, so the user's
            // goals are always printed first.
            int side = fixtures[r][m][0] == team ? 0 : 1;
            String text = Screen.toText(data.teams[fixtures[r][m][1 - side]].name) + (side == 0 ? " (H)" : " (A)");
            if(results[r][m] != null)
                text += " " + results[r][m][side] + "-" + results[r][m][1 - side];
            rows[r] = new byte[][] { num(r + 1), Screen.toBytes(text) };
        }
        return rows;
    }

    final byte[][][] getRound(int r)
    {
        byte rows[][][] = new byte[matchesPerRound][][];
        for(int m = 0; m < matchesPerRound; m++)
            rows[m] = new byte[][] { data.teams[fixtures[r][m][0]].name, data.teams[fixtures[r][m][1]].name };
        return rows;
    }

    final byte[][][] getLastResults()
    {
        // round counts the rounds played, so this is the latest round and needs at least one
        // result recorded.
        int r = round - 1;
        byte rows[][][] = new byte[matchesPerRound][][];
        for(int m = 0; m < matchesPerRound; m++)
            rows[m] = new byte[][] { data.teams[fixtures[r][m][0]].name, num(results[r][m][0]), num(results[r][m][1]), data.teams[fixtures[r][m][1]].name };
        return rows;
    }

    // The top scorers: rank, number, name, goals, position.
    final byte[][][] getStatsTable()
    {
        byte rows[][][] = new byte[data.entryCount][][];
        boolean taken[][] = new boolean[scored.length][data.playerCount];
        for(int row = 0; row < rows.length; row++)
        {
            // A selection sort: each row takes the highest untaken count. On equal counts the
            // earliest team and then the earliest player win, because only a strictly greater
            // count replaces the current best.
            int bestTeam = 0, bestPlayer = -1;
            for(int t = 0; t < scored.length; t++)
                for(int p = 0; p < data.playerCount; p++)
                    if(!taken[t][p] && (bestPlayer < 0 || scored[t][p] > scored[bestTeam][bestPlayer]))
                    {
                        bestTeam = t;
                        bestPlayer = p;
                    }
            taken[bestTeam][bestPlayer] = true;
            Bytes player = data.teams[bestTeam].entries[bestPlayer];
            rows[row] = new byte[][] { num(row + 1), num(player.number), player.name, num(scored[bestTeam][bestPlayer]), data.positionNames[player.position] };
        }
        return rows;
    }

    private static byte[] num(int n)
    {
        return Screen.toBytes("" + n);
    }

    final void save(DataOutputStream out) throws IOException
    {
        // Format: the round count, then 2 bytes per match for each played round, then every goal
        // count as one byte. Only counts from 0 to 255 come back unchanged on load.
        out.writeByte(round);
        for(int r = 0; r < round; r++)
            for(int m = 0; m < matchesPerRound; m++)
                out.write(results[r][m]);
        for(int t = 0; t < scored.length; t++)
            for(int p = 0; p < scored[t].length; p++)
                out.writeByte(scored[t][p]);
    }

    final void loadSaved(DataInputStream in) throws IOException
    {
        // The results are replayed through addResult, so the standings must still be at zero, as
        // they are straight after the constructor.
        round = in.readUnsignedByte();
        for(int r = 0; r < round; r++)
            for(int m = 0; m < matchesPerRound; m++)
            {
                in.readFully(results[r][m] = new byte[2]);
                addResult(r, m);
            }
        for(int t = 0; t < scored.length; t++)
            for(int p = 0; p < scored[t].length; p++)
                scored[t][p] = in.readUnsignedByte();
        // The positions are rebuilt once all the replayed results are in.
        sort();
    }
}
