/*
 * Uploads a chosen set of one day's performances to the remote service in a single request and
 * stores the remote ids that come back. A task holds either Performance objects or their ids, and
 * at most one of the two lists is non-null. merge folds another task of this type into this one,
 * switching to objects whenever either side has them. execute loads the day, builds one DTO per
 * performance together with its purchases, posts the batch, and passes each returned
 * local-to-remote id pair to persistInTransaction. The persist override writes the remote id onto
 * the local performance.
 */
package it.ralnelio.cm.remote;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.Purchase;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.repository.DayRepository;
import it.ralnelio.cm.repository.PerformanceRepository;
import it.ralnelio.cm.repository.PurchaseRepository;
import it.ralnelio.cmweb.api.client.dto.PerformanceDTO;

import java.util.List;
import java.util.Map;

final class UploadPerformanceListTask extends AbstractTask<Void> {

	private final long dayId;
	private List<Performance> performances;
	private List<Long> performanceIds;
	
	private final DayRepository dayRepository;
	private final PerformanceRepository performanceRepository;
	private final PurchaseRepository purchaseRepository;
	
	private UploadPerformanceListTask(long dayId, List<Performance> performances, List<Long> performanceIds) {
		// At least one list must be given, so ofPerformances or ofIds called with a null list
		// fails here.
		Preconditions.checkArgument(performances != null || performanceIds != null);
		this.dayId = dayId;
		this.performances = performances;
		// Ids are kept only when no performances were given, so at most one of the two fields is
		// non-null.
		this.performanceIds = performances == null ? performanceIds : null;
		
		this.dayRepository = (DayRepository) AppContext.getBean("dayRepository");
		this.performanceRepository = (PerformanceRepository) AppContext.getBean("performanceRepository");
		this.purchaseRepository = (PurchaseRepository) AppContext.getBean("purchaseRepository");
	}
	
	public static UploadPerformanceListTask ofPerformances(long dayId, List<Performance> performances) {
		return new UploadPerformanceListTask(dayId, performances, null);
	}
	
	public static UploadPerformanceListTask ofIds(long dayId, List<Long> performanceIds) {
		return new UploadPerformanceListTask(dayId, null, performanceIds);
	}
	
	@Override
	public void merge(AbstractTask<?> other) {
		if (other instanceof UploadPerformanceListTask) {
			UploadPerformanceListTask that = (UploadPerformanceListTask) other;
			if (this.performances != null) {
				if (that.performances != null) {
					mergePerformances(this.performances, that.performances);
				} else if (that.performanceIds != null) {
					mergePerformanceWithIds(this.performances, that.performanceIds);
				}
			} else if (this.performanceIds != null) {
				if (that.performances != null) {
					// The other task's performance list receives this task's ids and then becomes
					// this task's list, so the task now holds objects only.
					mergePerformanceWithIds(that.performances, this.performanceIds);
					this.performances = that.performances;
					this.performanceIds = null;
				} else if (that.performanceIds != null) {
					mergePerformanceIds(this.performanceIds, that.performanceIds);
				}
			}
		}
	}
	
	@Override
	public Void execute() throws Exception {
		Day day = dayRepository.findById(dayId);
		// Nothing is uploaded unless the day exists locally and has a positive remote id.
		if (day != null && day.getRemoteId() != null && day.getRemoteId() > 0) {
			Tournament t = day.getTournament();
			// Exactly one list is non-null, so its size is the number of requested entries; an
			// empty list ends the task without a request.
			int expectedSize = performances != null ? performances.size() : performanceIds.size(); 
			if (expectedSize == 0) {
				return null;
			}
			List<PerformanceDTO> payload = Lists.newArrayListWithExpectedSize(expectedSize);
			if (performances != null) {
				for (Performance p : performances) {
					if (p != null) {
						// Purchases are looked up for the performance's players up to this day,
						// newest first, and converted together with the performance.
						List<Purchase> purchases = purchaseRepository.findByPerfPlayersAndDayUntil(t.getId(), day.getId(), day.getMajor(), p.getId(), PurchaseRepository.OrderBy.timeDesc());
						payload.add(getRemoteDataConverter().toPerformanceDTO(p, purchases));
					}
				}
			} else {
				for (Long id : performanceIds) {
					if (id != null) {
						// Ids with no matching local performance are skipped silently.
						Performance p = performanceRepository.findById(id);
						if (p != null) {
							List<Purchase> purchases = purchaseRepository.findByPerfPlayersAndDayUntil(t.getId(), day.getId(), day.getMajor(), p.getId(), PurchaseRepository.OrderBy.timeDesc());
							payload.add(getRemoteDataConverter().toPerformanceDTO(p, purchases));
						}
					}
				}
			}
			if (!payload.isEmpty()) {
				// The returned map is keyed by local performance id with the remote id as value.
				Map<Long, Long> result = getRemoteClientService().postPerformances(day, payload, false, false);
				if (result != null) {
					for (Long id : result.keySet()) {
						if (id != null) {
							persistInTransaction(id, result.get(id));
						}
					}
				}
			}
		}
		return null;
	}
	
	@Override
	Object persist(Object localPK, Object remoteObject) {
		// A performance deleted locally since the upload is ignored.
		Performance local = performanceRepository.findById((Long) localPK);
		if (local == null) {
			return null;
		}
		local.setRemoteId((Long) remoteObject);
		return performanceRepository.save(local);
	}

	private void mergePerformances(List<Performance> destPerfs, List<Performance> srcPerfs) {
		for (Performance p : srcPerfs) {
			// Duplicates are detected with Performance.equals.
			if (!destPerfs.contains(p)) {
				destPerfs.add(p);
			}
		}
	}
	
	private void mergePerformanceWithIds(List<Performance> destPerfs, List<Long> srcPerfIds) {
		for (final Long id : srcPerfIds) {
			// Ids already present are matched by getId. Ids that do not resolve to a local
			// performance are dropped.
			if (destPerfs.stream().noneMatch(existing -> id.equals(existing.getId()))) {
				Performance p = performanceRepository.findById(id);
				if (p != null) {
					destPerfs.add(p);
				}
			}
		}
	}
	
	private void mergePerformanceIds(List<Long> destPerfIds, List<Long> srcPerfIds) {
		for (Long id : srcPerfIds) {
			if (!destPerfIds.contains(id)) {
				destPerfIds.add(id);
			}
		}
	}
	
	@Override
	public String toString() {
		return "UploadPerformanceListTask(dayId=" + this.dayId + ")";
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality and hashCode depend only on dayId, so two tasks for the same day are equal
		// whatever lists they hold.
		if (o == this) {
			return true;
		}
		if (!(o instanceof UploadPerformanceListTask)) {
			return false;
		}
		UploadPerformanceListTask other = (UploadPerformanceListTask) o;
		if (!other.canEqual(this)) {
			return false;
		}
		if (this.dayId != other.dayId) {
			return false;
		}
		return true;
	}
	
	@Override
	protected boolean canEqual(Object other) {
		return other instanceof UploadPerformanceListTask;
	}
	
	@Override
	public int hashCode() {
		int PRIME = 59;
		int result = 1;
		long value = this.dayId;
		// Folds the 64-bit id into an int; for dayId 5 the result is 1*59 + 5 = 64.
		result = result * PRIME + (int) (value >>> 32 ^ value);
		return result;
	}
}
