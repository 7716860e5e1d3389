/*
 * Two scheduled jobs check a hardware dongle through a method obtained by reflection. Each job
 * first compares the stored club's last update time with the current UTC time, then takes a lock
 * from DongleHelper. It runs a find, open, read and close sequence on the device and passes every
 * failure to the helper's error handler before releasing the lock. When no device is found and no
 * dongle id is known, a demo period based on the club's timestamps is checked instead. The
 * frequent job validates a short value read from the device, and the twice-daily job checks an
 * expiry date.
 */
package it.ralnelio.cm.component;

import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.platform.DemoExpiredException;
import it.ralnelio.cm.platform.Dongle;
import it.ralnelio.cm.platform.DongleCloseException;
import it.ralnelio.cm.platform.DongleHelper;
import it.ralnelio.cm.platform.DongleNotFoundException;
import it.ralnelio.cm.platform.DongleOpenException;
import it.ralnelio.cm.platform.DongleReadException;
import it.ralnelio.cm.platform.LicenseExpiredException;
import it.ralnelio.cm.platform.PlatformUtil;
import it.ralnelio.cm.platform.SystemDateException;
import it.ralnelio.cm.repository.ClubRepository;

import java.lang.reflect.Method;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class DongleComponent {
	
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
	
	@Autowired
	private ClubRepository clubRepository;

	/**
	 * Runs at second zero of every fifteenth minute.
	 */
	@Scheduled(cron="0 0/15 * * * ?")
	public void scheduledCheck() {
		
		logger.debug("Executing periodic dongle check.");

		// Uses the first club ordered by name. This runs before the try block, so an empty
		// repository makes get(0) throw out of the method before the lock is taken.
		final Club club = clubRepository.findAll(ClubRepository.OrderBy.nameAsc()).get(0);
		// A last update time later than now means the system clock is behind stored data. The
		// error handler is called, and the check goes on only if that handler returns.
		if (club.getLastUpdateUtc().isAfter(LocalDateTime.now(DateTimeZone.UTC))) {
			DongleHelper.getErrorHandler().handleException(new SystemDateException());;
		}

		// The finally block releases this lock, so every return or exception after this point
		// still unlocks.
		DongleHelper.lock();		
		try {
			Dongle dongle = new Dongle();
			Object rockeyObj = dongle.newInstance();
			Method rockeyMethod = dongle.getMethod();
			short retVal;
			// Single-element arrays serve as in/out parameters that the reflective call can write
			// its results into.
			short[] handle = new short[1];
			int[] lp1 = new int[1];
			int[] lp2 = new int[2];
			short[] p1 = new short[1];
			short[] p2 = new short[1];
			short[] p3 = new short[1];
			short[] p4 = new short[1];
			byte[] buffer = new byte[1024];
			// Find
			p1[0] = -2544; // 0xf610
			p2[0] = 13577; // 0x3509
			retVal = (short) rockeyMethod.invoke(rockeyObj, new Object[] { 
					(short) 1, 
					handle, lp1, lp2, 
					p1, p2, 
					p3, p4, 
					buffer });
			// A failed find with no known dongle id is treated as demo mode rather than as a
			// missing device.
			if (retVal != 0) {
				if (DongleHelper.getDongleHid() == null) {
					LocalDateTime now = LocalDateTime.now(DateTimeZone.UTC);
					// A creation or update time in the future also ends the demo, so setting the
					// clock back cannot extend it.
					if (club.getTimeUtc().isAfter(now) || club.getLastUpdateUtc().isAfter(now)) {
						throw new DemoExpiredException();
					}
					// Example: with timeUtc ten days ago the demo continues. With it thirty days
					// ago, timeUtc plus 28 days lies in the past, so the demo has expired.
					if (club.getTimeUtc().plusDays(28).isBefore(now)) {
						throw new DemoExpiredException();
					}
					return;
				}
				throw new DongleNotFoundException(retVal);
			}
			// The id from DongleHelper is placed in lp1 so that the open call targets that device.
			lp1[0] = DongleHelper.getDongleHid();
			// Open
			retVal = (short) rockeyMethod.invoke(rockeyObj, new Object[] { 
					(short) 3, 
					handle, lp1, lp2, 
					p1, p2, 
					p3, p4, 
					buffer });
			if (retVal != 0) {
				throw new DongleOpenException(retVal);
			}
			// Read
			p1[0] = 0;
			// Requests 8 bytes starting at offset 0, given in p1 and p2.
			p2[0] = 8;
			retVal = (short) rockeyMethod.invoke(rockeyObj, new Object[] { 
					(short) 5, 
					handle, lp1, lp2, 
					p1, p2, 
					p3, p4, 
					buffer });
			if (retVal != 0) {
				throw new DongleReadException(p1[0], retVal);
			}
			// The first two bytes form a little-endian short. Masking buffer[0] with 0xff stops
			// its sign bit from spreading into the high byte, so bytes 0x34 and 0x12 give 0x1234.
			short value = (short) (buffer[1] << 8 | (buffer[0] & 0xff));
			DongleHelper.checkValue(PlatformUtil.getRandom().nextInt(1), value);
			// Close
			retVal = (short) rockeyMethod.invoke(rockeyObj, new Object[] { 
					(short) 4, 
					handle, lp1, lp2, 
					p1, p2, 
					p3, p4, 
					buffer });
			if (retVal != 0) {
				throw new DongleCloseException(retVal);
			}
		} catch (Exception ex) {
			DongleHelper.getErrorHandler().handleException(ex);
		} finally {
			DongleHelper.unlock();
		}
	}
	
	/**
	 * Runs at 9:05 and 18:05 each day.
	 */
	@Scheduled(cron = "0 5 9,18 * * ?")
	public void dailyCheck() {
		
		logger.debug("Executing daily dongle check.");

		final Club club = clubRepository.findAll(ClubRepository.OrderBy.nameAsc()).get(0);
		if (club.getLastUpdateUtc().isAfter(LocalDateTime.now(DateTimeZone.UTC))) {
			DongleHelper.getErrorHandler().handleException(new SystemDateException());;
		}

		DongleHelper.lock();		
		try {
			Dongle dongle = new Dongle();
			Object rockeyObj = dongle.newInstance();
			Method rockeyMethod = dongle.getMethod();
			short retVal;
			short[] handle = new short[1];
			int[] lp1 = new int[1];
			int[] lp2 = new int[2];
			short[] p1 = new short[1];
			short[] p2 = new short[1];
			short[] p3 = new short[1];
			short[] p4 = new short[1];
			byte[] buffer = new byte[1024];
			// Find
			p1[0] = -2544; // 0xf610
			p2[0] = 13577; // 0x3509
			retVal = (short) rockeyMethod.invoke(rockeyObj, new Object[] { 
					(short) 1, 
					handle, lp1, lp2, 
					p1, p2, 
					p3, p4, 
					buffer });
			if (retVal != 0) {
				if (DongleHelper.getDongleHid() == null) {
					LocalDateTime now = LocalDateTime.now(DateTimeZone.UTC);
					if (club.getTimeUtc().isAfter(now) || club.getLastUpdateUtc().isAfter(now)) {
						throw new DemoExpiredException();
					}
					if (club.getTimeUtc().plusDays(28).isBefore(now)) {
						throw new DemoExpiredException();
					}
					return;
				}
				throw new DongleNotFoundException(retVal);
			}
			lp1[0] = DongleHelper.getDongleHid();
			// Open
			retVal = (short) rockeyMethod.invoke(rockeyObj, new Object[] { 
					(short) 3, 
					handle, lp1, lp2, 
					p1, p2, 
					p3, p4, 
					buffer });
			if (retVal != 0) {
				throw new DongleOpenException(retVal);
			}
			// Read expire time
			p1[0] = 0x204;
			p2[0] = 4;
			retVal = (short) rockeyMethod.invoke(rockeyObj, new Object[] { 
					(short) 5, 
					handle, lp1, lp2, 
					p1, p2, 
					p3, p4, 
					buffer });
			if (retVal != 0) {
				throw new DongleReadException(p1[0], retVal);
			}
			// Java bytes are signed, so the expiry check is skipped when any of the four bytes is
			// zero or at least 128.
			if (buffer[0] > 0 && buffer[1] > 0 && buffer[2] > 0 && buffer[3] > 0) {
				// The year is the first byte times 100 plus the second byte, the month is the
				// third byte and the day is the fourth. An invalid month or day makes LocalDate
				// throw, and that exception goes to the error handler.
				LocalDate expireDate = new LocalDate((buffer[0] * 100) + buffer[1], buffer[2], buffer[3]);
				LocalDate today = new LocalDate();
				// Expiry applies only from the day after expireDate, so the expiry day itself
				// still passes.
				if (today.isAfter(expireDate)) {
					throw new LicenseExpiredException(expireDate);
				}
			}
			// Close
			retVal = (short) rockeyMethod.invoke(rockeyObj, new Object[] { 
					(short) 4, 
					handle, lp1, lp2, 
					p1, p2, 
					p3, p4, 
					buffer });
			if (retVal != 0) {
				throw new DongleCloseException(retVal);
			}
		} catch (Exception ex) {
			DongleHelper.getErrorHandler().handleException(ex);
		} finally {
			DongleHelper.unlock();
		}
	}

}
