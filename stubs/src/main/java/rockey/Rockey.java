package rockey;

/**
 * STAND-IN for the licence key vendor's Java API (a USB key read through JNI). No key exists on
 * this machine, so every call answers "not found" with a non-zero status and changes none of its
 * arguments. Only the call that it.ralnelio.cm.platform.Dongle reaches by reflection is here.
 */
public class Rockey
{
    /** Non-zero status: no key. */
    public static final short NOT_FOUND = -1;

    public short rockey(final short function, final short[] handle, final int[] lp1, final int[] lp2,
            final short[] p1, final short[] p2, final short[] p3, final short[] p4, final byte[] buffer)
    {
        return NOT_FOUND;
    }
}
