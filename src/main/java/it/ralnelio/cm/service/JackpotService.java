/*
 * Manages jackpots through the repository: paged listing by status, lookup, create-or-update,
 * delete, status changes and resetting the value. Only save is marked transactional. save,
 * changeStatus and reset each stamp the last-update time with the current moment before saving,
 * and every lookup by id requires a positive id.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Preconditions;

import it.ralnelio.cm.data.Jackpot;
import it.ralnelio.cm.repository.JackpotRepository;

import java.math.BigDecimal;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class JackpotService {
  private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
  
  @Autowired
  private JackpotRepository jackpotRepository;
  
  /**
   * Page index and size must both be non-negative. The status is passed to the repository as
   * given, including null.
   */
  public Page<Jackpot> getAll(Jackpot.Status status, int pageNum, int pageSize) {
    Preconditions.checkArgument(pageNum >= 0);
    Preconditions.checkArgument(pageSize >= 0);

    Pageable pageable = new PageRequest(pageNum, pageSize);
    return jackpotRepository.findAll(status, pageable);
  }
  
  public Jackpot get(long jackpotId) {
    Preconditions.checkArgument(jackpotId > 0);
    
    return jackpotRepository.findOne(jackpotId);
  }
  
  @Transactional
  public Jackpot save(Jackpot jackpot) {
    Preconditions.checkNotNull(jackpot);
    
    Jackpot old = null;
    // An id of zero or below means a new jackpot, and a positive id that finds no row is also
    // treated as new.
    if (jackpot.getId() > 0L) {
      old = jackpotRepository.findOne(jackpot.getId());
    }
    // A new jackpot starts today, and its current value starts at the start value, so a start
    // value of 100 gives a current value of 100. With no start value, the current value stays as
    // the constructor left it.
    if (old == null) {
      old = new Jackpot(jackpot.getName());
      old.setStartDate(LocalDate.now());
      if (jackpot.getStartValue() != null) {
        old.setCurrentValue(jackpot.getStartValue());
      }
    }
    
    // Only these fields are copied from the input. An existing jackpot keeps its current value,
    // status and start date, so changing its start value from 100 to 200 leaves the current value
    // where it was.
    old.setName(jackpot.getName());
    old.setDescription(jackpot.getDescription());
    old.setStartValue(jackpot.getStartValue());
    old.setValueToPay(jackpot.getValueToPay());
    old.setLastUpdate(DateTime.now());
    
    return jackpotRepository.save(old);
  }

  /**
   * Returns false instead of throwing when no jackpot has that id.
   */
  public boolean delete(long jackpotId) {
    Preconditions.checkArgument(jackpotId > 0L);
    
    Jackpot existingJackpot = jackpotRepository.findOne(jackpotId);
    if (existingJackpot != null) {
      jackpotRepository.delete(existingJackpot);
      return true;
    }
    return false;
  }
  public Jackpot changeStatus(long jackpotId, Jackpot.Status status) {
    Preconditions.checkArgument(jackpotId > 0);
    Preconditions.checkNotNull(status);
    
    Jackpot jackpot  = jackpotRepository.findOne(jackpotId);
    // A missing id throws NullPointerException here instead of returning null.
    Preconditions.checkNotNull(jackpot);
    
    jackpot.setStatus(status);
    // The end date is set to today only for the ended status and cleared for any other, so
    // reopening an ended jackpot removes its end date.
    jackpot.setEndDate(status.equals(Jackpot.Status.ended) ? LocalDate.now() : null);
    jackpot.setLastUpdate(DateTime.now());
    
    return jackpotRepository.save(jackpot);
  }
  
  public Jackpot reset(long jackpotId) {
    Preconditions.checkArgument(jackpotId > 0);
    
    Jackpot jackpot  = jackpotRepository.findOne(jackpotId);
    Preconditions.checkNotNull(jackpot);
    
    // The current value goes back to the start value, or to zero when no start value is set.
    jackpot.setCurrentValue(jackpot.getStartValue() != null ? jackpot.getStartValue() : BigDecimal.ZERO);
    jackpot.setLastUpdate(DateTime.now());
    
    return jackpotRepository.save(jackpot);
  }
}
