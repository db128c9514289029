/*
 * Holds the loaded clubs, the player's chosen team and the current league, and saves and restores
 * them. load reads counts, position names and teamCount TeamData records from one resource;
 * loadLeague builds a League from another and keeps its file name so save can write it. loadSaved
 * reads what save writes in the same order, file name, team index, tactic and lineup, then reloads
 * the league file before the League restores its own state.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameData
{

    TeamData teams[];
    TeamData playerTeam;
    int selectedTeamIndex = -1;
    int side;
    int teamCount;
    int playerCount;
    int entryCount;
    League competition;
    byte positionNames[][];
    private String leagueFile;

    final void load(String clubsFile, String textBundle) throws IOException
    {
        DataInputStream in = new DataInputStream(Screen.openResource(clubsFile));
        try
        {
            // The header is three unsigned bytes: team count, players per team, number of position
            // names.
            teamCount = in.readUnsignedByte();
            playerCount = in.readUnsignedByte();
            positionNames = new byte[in.readUnsignedByte()][];
            for(int i = 0; i < positionNames.length; i++)
                positionNames[i] = Screen.toBytes(in.readUTF());
            teams = new TeamData[teamCount];
            for(int i = 0; i < teamCount; i++)
                teams[i] = new TeamData(in, playerCount);
        }
        finally
        {
            in.close();
        }
        // At most 10 entries.
        entryCount = Math.min(10, teamCount * playerCount);
        // A team chosen before a reload is picked again from the new teams.
        playerTeam = selectedTeamIndex >= 0 ? teams[selectedTeamIndex] : null;
    }

    final void loadLeague(String file, String textBundle) throws IOException
    {
        DataInputStream in = new DataInputStream(Screen.openResource(leagueFile = file));
        try
        {
            competition = new League(this, in);
        }
        finally
        {
            in.close();
        }
    }

    final void reset()
    {
        selectedTeamIndex = -1;
        playerTeam = null;
        competition = null;
        side = 0;
    }

    final void setTeam(int teamIndex)
    {
        selectedTeamIndex = teamIndex;
        playerTeam = teams[teamIndex];
    }

    // One row per squad slot (or per order[] entry): number, name, position and, unless compact,
    // the four skills.
    final byte[][][] buildRows(TeamData team, boolean compact, int order[])
    {
        // Compact rows have 3 columns, full rows 7.
        byte rows[][][] = new byte[playerCount][compact ? 3 : 7][];
        for(int r = 0; r < playerCount; r++)
        {
            Bytes p = team.getPlayer(order == null ? r : order[r]);
            byte row[][] = rows[r];
            row[0] = Screen.toBytes("" + p.number);
            row[1] = p.name;
            row[2] = positionNames[p.position];
            // Columns 3 to 6 hold the first four skills as text.
            for(int i = 3; i < row.length; i++)
                row[i] = Screen.toBytes("" + p.skills[i - 3]);
        }
        return rows;
    }

    final void save(DataOutputStream out) throws IOException
    {
        out.writeUTF(leagueFile);
        // Needs a chosen team and a loaded league; the index is written as one byte and read back
        // signed.
        out.writeByte(selectedTeamIndex);
        out.writeByte(playerTeam.tactic);
        out.write(playerTeam.lineup);
        competition.save(out);
    }

    final void loadSaved(DataInputStream in) throws IOException
    {
        String file = in.readUTF();
        setTeam(in.readByte());
        playerTeam.tactic = in.readByte();
        // Fills the existing lineup array, so its length must equal the number of bytes save
        // wrote.
        in.readFully(playerTeam.lineup);
        loadLeague(file, null);
        competition.loadSaved(in);
    }
}
