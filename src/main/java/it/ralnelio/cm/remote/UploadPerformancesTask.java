/*
 * Uploads every uploadable performance of a day in pages of 100. Eliminated performances changed
 * since from are sent first, then active ones, and the request for the highest-index active page
 * carries the last-page flag. merge keeps the earlier from of two tasks, so the merged task covers
 * both time windows. Each returned local-to-remote id pair is passed to persistInTransaction, and
 * the persist override stores the remote id on the local performance. Equality and hashCode use
 * only day.
 */
package it.ralnelio.cm.remote;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.Purchase;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.repository.PerformanceRepository;
import it.ralnelio.cm.repository.PurchaseRepository;
import it.ralnelio.cmweb.api.client.dto.PerformanceDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

final class UploadPerformancesTask extends AbstractTask<Void> {
	
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
	
	private final Day day;
	private DateTime from;
	
	private final PerformanceRepository performanceRepository;
	private final PurchaseRepository purchaseRepository;

	private UploadPerformancesTask(Day day, DateTime from) {
		this.day = day;
		this.from = from;
		this.performanceRepository = (PerformanceRepository) AppContext.getBean("performanceRepository");
		this.purchaseRepository = (PurchaseRepository) AppContext.getBean("purchaseRepository");
	}
	
	public static UploadPerformancesTask of(Day day, DateTime from) {
		return new UploadPerformancesTask(day, from);
	}
	
	@Override
	public void merge(AbstractTask<?> other) {
		if (other instanceof UploadPerformancesTask) {
			UploadPerformancesTask that = (UploadPerformancesTask) other;
			// Keeps the earlier start: from 10:00 merged with 09:00 becomes 09:00. Both from
			// values must be non-null.
			if (from.isAfter(that.from)) {
				from = that.from;
			}
		}
	}
	
	@Override
	public Void execute() throws Exception {
		// A day without a positive remote id is not uploaded at all.
		if (day.getRemoteId() != null && day.getRemoteId() > 0) {
			Tournament t = day.getTournament();
			//first post eliminated & uploadable performances
			Sort sort = PerformanceRepository.OrderBy.timeDesc();
			// This first query is only used to learn the page count; page 0 is fetched again
			// inside the loop.
			int elimPages = performanceRepository.findEliminatedAndUploadableByDayIdFrom(day.getId(), from, new PageRequest(0, 100, sort)).getTotalPages();
			// Pages are walked from the highest index down. For 250 rows there are 3 pages,
			// fetched as i = 2, 1, 0. With a time-descending sort this sends the oldest rows
			// first.
			for (int i = elimPages - 1; i >= 0; i--) {
				List<Performance> perfs = performanceRepository.findEliminatedAndUploadableByDayIdFrom(day.getId(), from, new PageRequest(i, 100, sort)).getContent();
				postPerformances(t.getId(), false, perfs);
			}
			//then post uploadable active performances
			sort = PerformanceRepository.OrderBy.performanceTimeDesc();
			int activePages = performanceRepository.findActiveAndUploadableByDayId(day.getId(), new PageRequest(0, 100, sort)).getTotalPages();
			for (int i = activePages - 1; i >= 0; i--) {
				List<Performance> perfs = performanceRepository.findActiveAndUploadableByDayId(day.getId(), new PageRequest(i, 100, sort)).getContent();
				// The last-page flag is true only for i == activePages - 1, which is the first
				// active page posted.
				postPerformances(t.getId(), i == activePages - 1, perfs);
			}
			//force last page
			if (activePages <= 0) {
				postPerformances(t.getId(), true, Collections.emptyList());
			}
		}
		return null;
	}
	
	/**
	 * Converts one page into DTOs, each with its players' purchases up to the day, and posts it.
	 * Returned ids are written back through persistInTransaction.
	 */
	private void postPerformances(long tid, boolean isLastPage, List<Performance> perfs) throws Exception {
		List<PerformanceDTO> payload = new ArrayList<>(perfs.size() + 1);
		for (Performance p : perfs) {
			List<Purchase> purchases = purchaseRepository.findByPerfPlayersAndDayUntil(tid, day.getId(), day.getMajor(),
					p.getId(), PurchaseRepository.OrderBy.timeDesc());
			payload.add(getRemoteDataConverter().toPerformanceDTO(p, purchases));
		}
		// A page that yields no DTOs sends no request, unless it carries the last-page flag.
		if (!payload.isEmpty() || isLastPage) {
			Map<Long, Long> result = getRemoteClientService().postPerformances(day, payload, false, isLastPage);
			if (result != null) {
				for (Long id : result.keySet()) {
					if (id != null) {
						persistInTransaction(id, result.get(id));
					}
				}
			}
		}
	}

	@Override
	Object persist(Object localPK, Object remoteObject) {
		// A returned id whose local performance no longer exists is skipped.
		Performance local = performanceRepository.findById((Long) localPK);
		if (local == null) {
			return null;
		}
		local.setRemoteId((Long) remoteObject);
		return performanceRepository.save(local);
	}

	@Override
	public String toString() {
		return "UploadPerformancesTask(day=" + this.day + ", from=" + this.from + ")";
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof UploadPerformancesTask)) {
			return false;
		}
		UploadPerformancesTask other = (UploadPerformancesTask) o;
		if (!other.canEqual(this)) {
			return false;
		}
		Object this$day = this.day;
		Object other$day = other.day;
		if (this$day == null ? other$day != null : !this$day.equals(other$day)) {
			return false;
		}
		return true;
	}
	
	@Override
	protected boolean canEqual(Object other) {
		return other instanceof UploadPerformancesTask;
	}
	
	@Override
	public int hashCode() {
		int PRIME = 59;
		int result = 1;
		Object $day = this.day;
		result = result * PRIME + ($day == null ? 43 : $day.hashCode());
		return result;
	}
}
