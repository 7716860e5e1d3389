package it.ralnelio.cm.platform;

import java.lang.reflect.Method;

import org.jasypt.digest.StandardStringDigester;
import org.jasypt.digest.StringDigester;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reflective access to the licence key's vendor API. The API object answers one method,
 * {@code short (short function, short[] handle, int[] lp1, int[] lp2, short[] p1, short[] p2,
 * short[] p3, short[] p4, byte[] buffer)}, where 0 means success and the function codes are 1 find,
 * 3 open, 4 close, 5 read, 6 write, 7 random and 8 seed. Callers hold {@link DongleHelper#lock()}
 * around every exchange.
 */
public final class Dongle
{
    private static final Logger logger     = LoggerFactory.getLogger("CLUBMANAGER");

    private static final String API_CLASS  = "rockey.Rockey";
    private static final String API_METHOD = "rockey";
    private static final String LIB_NAME   = "rockey";

    /**
     * Checks the management console password against its stored SHA-1 digest (20 bytes, so no
     * salt).
     */
    public static final StringDigester digester = createDigester();

    private static StringDigester createDigester()
    {
        final StandardStringDigester result = new StandardStringDigester();
        result.setAlgorithm("SHA-1");
        result.setSaltSizeBytes(0);
        return result;
    }

    /**
     * Loads the vendor's native library. A missing library is only logged: without it no key is
     * found and the program runs in demo mode.
     */
    public static void loadLib()
    {
        try
        {
            System.loadLibrary(LIB_NAME);
        }
        catch (final UnsatisfiedLinkError | SecurityException ex)
        {
            logger.warn("Licence key library not loaded: {}", ex.getMessage());
        }
    }

    public Object newInstance() throws ReflectiveOperationException
    {
        return Class.forName(API_CLASS).newInstance();
    }

    public Method getMethod() throws ReflectiveOperationException
    {
        return Class.forName(API_CLASS).getMethod(API_METHOD, short.class, short[].class, int[].class,
                int[].class, short[].class, short[].class, short[].class, short[].class, byte[].class);
    }
}
