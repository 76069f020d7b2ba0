/*
 * Holds a 64-byte buffer, a two-int counter and four seeded state words; the copy constructor
 * first builds fresh seeded arrays, then overwrites every element from the source, so the copy
 * shares no array with it.
 */
package kd.taxc.itp.common.util.crypto;

class MD5State
{
    protected byte buffer[];
    protected int count[];
    protected int state[];

    public MD5State(MD5State from)
    {
        this();
        for(int i = 0; i < buffer.length; i++)
            buffer[i] = from.buffer[i];

        for(int i = 0; i < state.length; i++)
            state[i] = from.state[i];

        for(int i = 0; i < count.length; i++)        
            count[i] = from.count[i];

    }
    public MD5State()
    {
        buffer = new byte[64];
        count = new int[2];
        state = new int[4];
        state[0] = 1732584193;
        state[1] = -271733879;
        state[2] = -1732584194;
        state[3] = 271733878;
        count[1] = count[0] = 0;
    }
}
