/*
 * Serves game lookups, putting single-game reads behind a hardware-key check that is run through
 * reflection. getAll and getByName go straight to the game repository. get first takes the
 * helper's lock and asks whether the key is present. If it is, get opens the key, runs one call,
 * checks the four values it returns and closes it. If no key is found and none is configured, it
 * instead allows a trial window measured from the first club's timestamps. Any exception in that
 * block goes to the helper's error handler, and the lock is released before the game is read.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Preconditions;

import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.data.Game;
import it.ralnelio.cm.platform.DemoExpiredException;
import it.ralnelio.cm.platform.Dongle;
import it.ralnelio.cm.platform.DongleCheckException;
import it.ralnelio.cm.platform.DongleCloseException;
import it.ralnelio.cm.platform.DongleHelper;
import it.ralnelio.cm.platform.DongleNotFoundException;
import it.ralnelio.cm.platform.DongleOpenException;
import it.ralnelio.cm.platform.DongleOperationException;
import it.ralnelio.cm.repository.ClubRepository;
import it.ralnelio.cm.repository.GameRepository;

import java.lang.reflect.Method;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GameService {
  private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
  
  @Autowired
  private ClubRepository clubRepository;
  
  @Autowired
  private GameRepository gameRepository;
  
  /**
   * Games come back sorted by name, ascending.
   */
  public Iterable<Game> getAll() {
    return gameRepository.findAll(GameRepository.OrderBy.nameAsc());
  }
  /**
   * The id must be positive or checkArgument throws IllegalArgumentException. The game row is read
   * only after the key block ends, either normally or after its exception has gone to the error
   * handler.
   */
  public Game get(long gameId) {
    Preconditions.checkArgument(gameId > 0);
    
    // The lock is taken before the key is touched and released in finally, so it is freed even
    // when a step throws.
    DongleHelper.lock();
    try {
      Dongle dongle = new Dongle();
      Object theDong = dongle.newInstance();
      Method theMethod = dongle.getMethod();

      // Each one-element array works as an out-parameter. Every call receives the same arrays and
      // may write results into them, which later steps read, such as the handle and the four
      // values checked after call 8.
      short[] holderHandle = {0};
      int[] holderIo1 = {0};
      int[] holderIo2 = new int[2];
      short[] holderP1 = {0};
      short[] holderP2 = {0};
      short[] holderP3 = {0};
      short[] holderP4 = {0};
      byte[] holderBuffer = new byte[1024];

      holderP1[0] = (short) -2544;
      holderP2[0] = (short) 13577; //0x3509;

      // The first short argument selects the key operation, and the same nine arguments are passed
      // on each call.
      short fResult = (short) theMethod.invoke(theDong, (short) 1, holderHandle, holderIo1, holderIo2,
        holderP1, holderP2, holderP3, holderP4, holderBuffer); //find USB token
      
      if (fResult != 0) {
        // When a key id is configured but no key is found, that is a hard error. Only a setup with
        // no configured key falls back to the trial.
        if (DongleHelper.getDongleHid() != null) {
          throw new DongleNotFoundException(fResult);
        } else {
          // no dongle configured: only a time-limited demo is allowed
          Club c = clubRepository.findAll(ClubRepository.OrderBy.nameAsc()).get(0);
          LocalDateTime now = LocalDateTime.now(DateTimeZone.UTC);
          // The trial fails if either club timestamp lies in the future or the club time is more
          // than 28 days old. For example, a club time ten days ago passes, while one thirty days
          // ago throws.
          if (c.getTimeUtc().isAfter(now) ||
              c.getLastUpdateUtc().isAfter(now) ||
              c.getTimeUtc().plusDays(28).isBefore(now)) {
            throw new DemoExpiredException();
          }
        }
      } else {
        holderIo1[0] = DongleHelper.getDongleHid();

        fResult = (short) theMethod.invoke(theDong, (short) 3, holderHandle, holderIo1, holderIo2,
            holderP1, holderP2, holderP3, holderP4, holderBuffer); //open device

        if (fResult != 0) {
          throw new DongleOpenException(fResult);
        }
        holderIo2[0] = -1420525299;

        fResult = (short) theMethod.invoke(theDong, (short) 8, holderHandle, holderIo1, holderIo2,
            holderP1, holderP2, holderP3, holderP4, holderBuffer);

        if (fResult != 0) {
          throw new DongleOperationException(fResult);
        }

        // All four values written back by call 8 must match, and any mismatch throws.
        if (!((holderP1[0] == (short) 6225)
            && (holderP2[0] == (short) -8787)
            && (holderP3[0] == (short) -14789)
            && (holderP4[0] == (short) 29490))) {
          throw new DongleCheckException();
        }

        // The key is closed only after the check passes, so an earlier throw skips this call.
        fResult = (short) theMethod.invoke(theDong, (short) 4, holderHandle, holderIo1, holderIo2, // Leave the Dongle
          holderP1, holderP2, holderP3, holderP4, holderBuffer);

        if (fResult != 0) {
          throw new DongleCloseException(fResult);
        }
      }
    } catch (Exception ex) {
      // Exceptions are not rethrown here, so if the handler returns, execution continues to the
      // repository read.
      DongleHelper.getErrorHandler().handleException(ex);
    } finally {
      DongleHelper.unlock();
    }
    
    
    return gameRepository.findById(gameId);
  }
  public Game getByName(Game.Name name) {
    Preconditions.checkNotNull(name);
    return gameRepository.findByName(name);
  }
}
