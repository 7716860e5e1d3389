/*
 * Uploads a day's standings rows changed since from as performance DTOs, in pages of 100 sorted by
 * performance ascending. Each row is converted together with its performance players' purchases.
 * postPerformances is called with its third flag true, and the last-page flag is set on the
 * highest-index page. Returned ids are keyed by local id, and each is stored on the standings row
 * identified by the day id and that key. merge keeps the earlier from; equality and hashCode use
 * only day.
 */
package it.ralnelio.cm.remote;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.Purchase;
import it.ralnelio.cm.data.StandingsRow;
import it.ralnelio.cm.data.StandingsRowPK;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.repository.PurchaseRepository;
import it.ralnelio.cm.repository.StandingsRowRepository;
import it.ralnelio.cmweb.api.client.dto.PerformanceDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

final class UploadStandingsRowsTask extends AbstractTask<Void> {

	private final Day day;
	private DateTime from;
	
	private final PurchaseRepository purchaseRepository;
	private final StandingsRowRepository standingsRowRepository;

	private UploadStandingsRowsTask(Day day, DateTime from) {
		this.day = day;
		this.from = from;
		this.purchaseRepository = (PurchaseRepository) AppContext.getBean("purchaseRepository");
		this.standingsRowRepository = (StandingsRowRepository) AppContext.getBean("standingsRowRepository");
	}
	
	public static UploadStandingsRowsTask of(Day day, DateTime from) {
		return new UploadStandingsRowsTask(day, from);
	}
	
	@Override
	public void merge(AbstractTask<?> other) {
		if (other instanceof UploadStandingsRowsTask) {
			UploadStandingsRowsTask that = (UploadStandingsRowsTask) other;
			// Keeps the earlier start time: 10:00 merged with 09:00 becomes 09:00.
			if (from.isAfter(that.from)) {
				from = that.from;
			}
		}
	}
	
	@Override
	public Void execute() throws Exception {
		// Days without a positive remote id are not uploaded.
		if (day.getRemoteId() != null && day.getRemoteId() > 0) {
			Tournament t = day.getTournament();
			Sort sort = StandingsRowRepository.OrderBy.performanceAsc();
			int pages = standingsRowRepository.findUploadableByDayFromDate(day.getId(), from, new PageRequest(0, 100, sort)).getTotalPages();
			// Pages are walked from the highest index to 0, so the flagged page is sent first.
			for (int i = pages - 1; i >= 0; i--) {
				List<StandingsRow> ranks = standingsRowRepository.findUploadableByDayFromDate(day.getId(), from, new PageRequest(i, 100, sort)).getContent();
				List<PerformanceDTO> payload = new ArrayList<>(ranks.size() + 1);
				for (StandingsRow rank : ranks) {
					Performance p = rank.getPerformance();
					// Rows without a performance are left out of the payload.
					if (p != null) {
						List<Purchase> purchases = purchaseRepository.findByPerfPlayersAndDayUntil(t.getId(), day.getId(), day.getMajor(), p.getId(), PurchaseRepository.OrderBy.timeDesc());
						// The converter receives the standings row itself, not only its
						// performance.
						payload.add(getRemoteDataConverter().toPerformanceDTO(rank, purchases));
					}
				}
				if (!payload.isEmpty()) {
					// The last-page flag is true only for i == pages - 1. If that page yields no
					// DTOs, no request carries the flag.
					Map<Long, Long> result = getRemoteClientService().postPerformances(day, payload, true, i == pages - 1);
					if (result != null) {
						for (Long id : result.keySet()) {
							if (id != null) {
								// The row key is the day id combined with each key returned by the
								// service.
								persistInTransaction(new StandingsRowPK(day.getId(), id), result.get(id));
							}
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	protected Object persist(Object localPK, Object remoteObject) {
		// Rows no longer present locally are ignored.
		StandingsRow local = standingsRowRepository.findOne((StandingsRowPK) localPK);
		if (local == null) {
			return null;
		}
		local.setRemoteId((Long) remoteObject);
		return standingsRowRepository.save(local);
	}

	@Override
	public String toString() {
		return "UploadStandingsRowsTask(day=" + this.day + ", from=" + this.from + ")";
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof UploadStandingsRowsTask)) {
			return false;
		}
		UploadStandingsRowsTask other = (UploadStandingsRowsTask) o;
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
		return other instanceof UploadStandingsRowsTask;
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
