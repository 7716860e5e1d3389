/*
 * Checks DongleHelper with no licence key attached. The key check ends in demo mode, with every
 * key-derived value empty and every feature off. The error handler passes an expired demo to the
 * consumer and rethrows it inside an AppException. checkValue accepts only the word that was set
 * at start.
 */
package it.ralnelio.cm.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The licence rules of DongleHelper on a machine without a key.
 */
public class DongleHelperTest
{
    @Test
    public void withoutKeyTheProgramIsInDemoAndCheckFailuresStopIt() throws Exception
    {
        final List<Exception> shown = new ArrayList<>();
        try
        {
            // Each exception given to the consumer ends up in shown. With no key, the check throws
            // DongleNotFoundException instead of returning.
            DongleHelper.checkAttachedDongles(shown::add);
            fail("a key was reported");
        }
        catch (final DongleNotFoundException expected)
        {
            // demo mode
        }
        assertNull(DongleHelper.getDongleHid());
        assertNull(DongleHelper.getUidAsString());
        assertNull(DongleHelper.getCardFormat());
        assertEquals(LicenseType.DEMO, DongleHelper.getType());
        assertEquals(0, DongleHelper.getTableLimit());
        assertFalse(DongleHelper.isCashEnabled() || DongleHelper.isPaperMessagesEnabled()
                || DongleHelper.isInANetwork() || DongleHelper.isNetworkChangeNeeded() || DongleHelper.isDebugEnabled());
        // Not finding the key is not handed to the consumer, so the later count of exactly one is
        // the expired demo alone.
        assertEquals(0, shown.size());

        final DemoExpiredException demoExpired = new DemoExpiredException();
        try
        {
            // The handler gives the exception to the consumer and then stops the run by throwing
            // an AppException whose cause is that same object.
            DongleHelper.getErrorHandler().handleException(demoExpired);
            fail("an expired demo went on");
        }
        catch (final AppException ex)
        {
            assertSame(demoExpired, ex.getCause());
        }
        assertEquals(1, shown.size());
        assertSame(demoExpired, shown.get(0));
    }

    @Test
    public void valueReadBackMustBeTheOneWrittenAtStart() throws Exception
    {
        // Word 0 starts as 0x1234. Reading back 0x1235 at index 0 differs by one and must throw.
        DongleHelper.setInitialValues(new short[] { 0x1234, 2, 3, 4 });
        DongleHelper.checkValue(0, (short) 0x1234);
        try
        {
            DongleHelper.checkValue(0, (short) 0x1235);
            fail("another key passed");
        }
        catch (final DongleCheckException expected)
        {
            // another key
        }
    }
}
