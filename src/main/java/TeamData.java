/*
 * Reads one team from a stream in a fixed order: four UTF strings stored as single-byte text, then
 * style, target rank and tactic bytes, then two three-byte kits. Then follow playerCount players,
 * each with a number, name, position and four skill bytes. lineup maps a slot to an entry index;
 * swapPlayers reorders slots without moving entries, and getPlayer reads through the mapping.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TeamData
{

    byte name[];
    byte description[];
    byte id[];
    byte coach[];
    byte style;
    byte targetRank;
    byte tactic;
    byte homeKit[];
    byte awayKit[];
    byte lineup[];
    Bytes entries[];

    TeamData(DataInputStream in, int playerCount) throws IOException
    {
        name = Screen.toBytes(in.readUTF());
        description = Screen.toBytes(in.readUTF());
        id = Screen.toBytes(in.readUTF());
        coach = Screen.toBytes(in.readUTF());
        style = in.readByte();
        targetRank = in.readByte();
        tactic = in.readByte();
        in.readFully(homeKit = new byte[3]);
        in.readFully(awayKit = new byte[3]);
        entries = new Bytes[playerCount];
        lineup = new byte[playerCount];
        for(int i = 0; i < playerCount; i++)
        {
            int number = in.readUnsignedByte();
            byte playerName[] = Screen.toBytes(in.readUTF());
            byte position = in.readByte();
            byte skills[] = new byte[4];
            in.readFully(skills);
            entries[i] = new Bytes(number, playerName, position, skills);
            // Slots start out in the stored player order.
            lineup[i] = (byte)i;
        }
    }

    final Bytes getPlayer(int slot)
    {
        return entries[lineup[slot]];
    }

    final void swapPlayers(int slotA, int slotB)
    {
        byte b = lineup[slotA];
        lineup[slotA] = lineup[slotB];
        lineup[slotB] = b;
    }

    // Starters' mean skill (0..99) over a base of 150, at least 205 so that computeStrength's away
    // ceiling (rating - 175) / 15 is at least 2 and a computed away match can give a goal.
    final int rating()
    {
        int sum = 0;
        // Slots 0..10 are the starters, so the team needs at least 11 players. Example: a skill
        // sum of 770 gives 150 + 70 = 220.
        for(int i = 0; i < 11; i++)
            sum += getPlayer(i).overall();
        return Math.max(205, 150 + sum / 11);
    }

    // Kits are shirt, shorts and socks colour indices; the shirt weighs 4, the shorts 2, the socks 1.
    static int kitDistance(byte kitA[], byte kitB[], int colorTable[])
    {
        int sum = 0;
        for(int i = 0; i < 3; i++)
        {
            int a = colorTable[kitA[i]];
            int b = colorTable[kitB[i]];
            int r = (a >> 16 & 0xff) - (b >> 16 & 0xff);
            int g = (a >> 8 & 0xff) - (b >> 8 & 0xff);
            int bl = (a & 0xff) - (b & 0xff);
            // 4 >> i gives weights 4, 2 and 1, and the channels weigh red 2, green 4 and blue 3.
            // Example: shirts differing only by 10 in red add 4 × 2 × 100 = 800.
            sum += (4 >> i) * (2 * r * r + 4 * g * g + 3 * bl * bl);
        }
        return sum;
    }
}
