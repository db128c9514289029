/**
 * One footballer's squad number, name bytes, position, role (starting equal to position) and
 * skills; overall returns the skills' integer mean, truncated.
 */
public final class Bytes
{

    int number;
    byte name[];
    byte position;
    byte role;
    byte skills[];

    Bytes(int number, byte name[], byte position, byte skills[])
    {
        this.number = number;
        this.name = name;
        this.position = position;
        role = position;
        this.skills = skills;
    }

    final int overall()
    {
        int sum = 0;
        for(int i = 0; i < skills.length; i++)
            sum += skills[i];
        return sum / skills.length;
    }
}
