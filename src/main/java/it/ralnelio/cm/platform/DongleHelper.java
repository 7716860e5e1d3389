package it.ralnelio.cm.platform;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the licence key told at start, the lock around every key exchange, and the handler that the
 * key and demo checks report their failures to. Without a key the hid, uid and card format stay
 * null, the type is DEMO, every feature is off and there is no table limit: the callers then apply
 * the demo rules themselves.
 */
public final class DongleHelper
{
    private static final Logger       logger           = LoggerFactory.getLogger("CLUBMANAGER");

    /** Find passwords, the same that every caller passes. */
    private static final short        FIND_P1          = (short) 0xF610;
    private static final short        FIND_P2          = (short) 0x3509;

    /**
     * Licence area of the key memory: uid (4 bytes), end date (4 bytes at 0x0204, checked by the
     * callers), table limit (0x0208, as the callers read it), type (ordinal of LicenseType),
     * feature bits and the number of digits of the network card format.
     */
    private static final short        LICENCE_ADDRESS  = 0x0200;
    private static final short        LICENCE_LENGTH   = 12;
    private static final short        FEATURES_ADDRESS = 0x020A;

    private static final int          DEBUG            = 1;
    private static final int          PAPER_MESSAGES   = 2;
    private static final int          CASH             = 4;
    private static final int          NETWORK          = 8;
    private static final int          NETWORK_CHANGE   = 16;

    private static final ReentrantLock lock            = new ReentrantLock();
    private static final ErrorHandler errorHandler     = new ErrorHandler();

    private static volatile Consumer<Exception> onError;
    private static volatile Integer     dongleHid;
    private static volatile byte[]      uid;
    private static volatile LicenseType type           = LicenseType.DEMO;
    private static volatile int         features;
    private static volatile int         tableLimit;
    private static volatile String      cardFormat;
    private static volatile short[]     initialValues;

    private DongleHelper()
    {
    }

    public static void lock()
    {
        lock.lock();
    }

    public static void unlock()
    {
        lock.unlock();
    }

    /**
     * Registers onError as the place where every key and demo failure is shown, then looks for the
     * key and reads its licence. Failures of an attached key go to onError.
     *
     * @throws DongleNotFoundException when no key answers: the program runs in demo mode
     */
    public static void checkAttachedDongles(final Consumer<Exception> onError) throws DongleNotFoundException
    {
        DongleHelper.onError = onError;
        lock();
        try
        {
            final KeyCall key = new KeyCall();
            short retVal = key.run(1);
            if (retVal != 0)
            {
                throw new DongleNotFoundException(retVal);
            }
            dongleHid = key.lp1[0];
            if ((retVal = key.run(3)) != 0)
            {
                throw new DongleOpenException(retVal);
            }
            key.p1[0] = LICENCE_ADDRESS;
            key.p2[0] = LICENCE_LENGTH;
            if ((retVal = key.run(5)) != 0)
            {
                throw new DongleReadException(key.p1[0], retVal);
            }
            final byte[] b = key.buffer;
            uid = Arrays.copyOf(b, 4);
            tableLimit = b[8] > 0 && b[8] < 10 ? b[8] : 0;
            type = b[9] >= 0 && b[9] < LicenseType.values().length ? LicenseType.values()[b[9]] : LicenseType.DEMO;
            features = b[10] & 0xFF;
            cardFormat = b[11] > 0 ? "%0" + b[11] + "d" : null;
            if ((retVal = key.run(4)) != 0)
            {
                throw new DongleCloseException(retVal);
            }
        }
        catch (final DongleNotFoundException ex)
        {
            throw ex;
        }
        catch (final Exception ex)
        {
            report(ex);
        }
        finally
        {
            unlock();
        }
    }

    public static ErrorHandler getErrorHandler()
    {
        return errorHandler;
    }

    /**
     * @return the key's hardware id, null without a key
     */
    public static Integer getDongleHid()
    {
        return dongleHid;
    }

    /**
     * Keeps the four random values written to the key at start (address 0), for {@link #checkValue}.
     */
    public static void setInitialValues(final short[] values)
    {
        initialValues = values.clone();
    }

    /**
     * Checks a value read back from the key against the one written at start: another key, or none
     * written, fails.
     */
    public static void checkValue(final int index, final short value) throws DongleCheckException
    {
        final short[] values = initialValues;
        if (values == null || values[index] != value)
        {
            throw new DongleCheckException();
        }
    }

    public static LicenseType getType()
    {
        return type;
    }

    /**
     * @return the maximum number of tables (1 to 9), 0 for no limit
     */
    public static int getTableLimit()
    {
        return tableLimit;
    }

    public static boolean isDebugEnabled()
    {
        return (features & DEBUG) != 0;
    }

    public static boolean isPaperMessagesEnabled()
    {
        return (features & PAPER_MESSAGES) != 0;
    }

    public static boolean isCashEnabled()
    {
        return (features & CASH) != 0;
    }

    public static boolean isInANetwork()
    {
        return (features & NETWORK) != 0;
    }

    public static boolean isNetworkChangeNeeded()
    {
        return (features & NETWORK_CHANGE) != 0;
    }

    /**
     * Clears the network change request, on the key too.
     */
    public static void networkChangeDone()
    {
        if (!isNetworkChangeNeeded())
        {
            return;
        }
        features &= ~NETWORK_CHANGE;
        lock();
        try
        {
            final KeyCall key = new KeyCall();
            short retVal = key.run(1);
            if (retVal != 0)
            {
                throw new DongleNotFoundException(retVal);
            }
            key.lp1[0] = dongleHid;
            if ((retVal = key.run(3)) != 0)
            {
                throw new DongleOpenException(retVal);
            }
            key.p1[0] = FEATURES_ADDRESS;
            key.p2[0] = 1;
            key.buffer[0] = (byte) features;
            if ((retVal = key.run(6)) != 0)
            {
                throw new DongleWriteException(key.p1[0], retVal);
            }
            if ((retVal = key.run(4)) != 0)
            {
                throw new DongleCloseException(retVal);
            }
        }
        catch (final Exception ex)
        {
            errorHandler.handleException(ex);
        }
        finally
        {
            unlock();
        }
    }

    /**
     * @return the key's uid as hex digits (the club code), null without a key
     */
    public static String getUidAsString()
    {
        final byte[] id = uid;
        if (id == null)
        {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (final byte x : id)
        {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    /**
     * @return the key's uid as four characters (the prefix of the club's cards), null without a key
     */
    public static String getUidAsAsciiString()
    {
        final byte[] id = uid;
        return id != null ? new String(id, StandardCharsets.US_ASCII) : null;
    }

    /**
     * @return the printf format of the network cards (as "%08d"), null without one
     */
    public static String getCardFormat()
    {
        return cardFormat;
    }

    /**
     * @return the password of the property encryptor: the platform setting "app.code"
     */
    public static String getAppCode()
    {
        return PlatformUtil.getString("app.code");
    }

    private static void report(final Exception ex)
    {
        final Consumer<Exception> sink = onError;
        if (sink != null)
        {
            sink.accept(ex);
        }
    }

    /**
     * Receives the failures of the key and demo checks.
     */
    public static final class ErrorHandler
    {
        private ErrorHandler()
        {
        }

        /**
         * Shows the failure through the handler given to checkAttachedDongles and ends the caller's
         * work with an AppException.
         */
        public void handleException(final Exception ex)
        {
            logger.error("Licence check failed: {}", ex.getMessage());
            report(ex);
            throw ex instanceof AppException ? (AppException) ex : new AppException(ex);
        }
    }

    /**
     * One exchange with the key: the vendor object, its method and the in/out arguments that every
     * call shares.
     */
    private static final class KeyCall
    {
        private final Object  obj;
        private final Method  method;
        private final short[] handle = new short[1];
        private final int[]   lp1    = new int[1];
        private final int[]   lp2    = new int[2];
        private final short[] p1     = { FIND_P1 };
        private final short[] p2     = { FIND_P2 };
        private final short[] p3     = new short[1];
        private final short[] p4     = new short[1];
        private final byte[]  buffer = new byte[1024];

        KeyCall() throws ReflectiveOperationException
        {
            final Dongle dongle = new Dongle();
            obj = dongle.newInstance();
            method = dongle.getMethod();
        }

        short run(final int function) throws ReflectiveOperationException
        {
            return (Short) method.invoke(obj, (short) function, handle, lp1, lp2, p1, p2, p3, p4, buffer);
        }
    }
}
