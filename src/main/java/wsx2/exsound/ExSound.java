/*
 * Base sound interface whose methods do nothing; Render and Read return 0 unless a subclass
 * overrides them.
 */
package wsx2.exsound;

public class ExSound {
    public int Render()
    {
        return 0;
    }

    public void Volume(int volume)
    {
    }

    public void Write(int address, int value)
    {
    }

    public void WriteCurrent(int address, int value)
    {
    }

    public int Read(int address)
    {
        return 0;
    }

    public void Reset()
    {
    }
}
