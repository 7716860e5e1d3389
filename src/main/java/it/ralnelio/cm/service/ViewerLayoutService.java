/*
 * Manages viewer layouts: listing by name, lookup by id or through a Day, checks that an image or
 * audio name is not referenced by other layouts, saving and deleting. save works as an upsert.
 * When the id is positive it loads the stored layout; when no stored layout is found it first
 * persists a new editable one. It then copies the caller's fields onto that entity and saves it
 * again. delete ignores unknown ids and removes only layouts flagged editable.
 */
package it.ralnelio.cm.service;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.ViewerLayout;
import it.ralnelio.cm.repository.DayRepository;
import it.ralnelio.cm.repository.ViewerLayoutRepository;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ViewerLayoutService {
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	@Autowired private DayRepository dayRepository;
	@Autowired private ViewerLayoutRepository viewerLayoutRepository;

	public List<ViewerLayout> getAll() {
		return viewerLayoutRepository.findAll(ViewerLayoutRepository.OrderBy.nameAsc());
	}
	
	public ViewerLayout get(long id) {
		checkArgument(id > 0);
		return viewerLayoutRepository.findById(id);
	}
	
	public boolean imageIsNotUsedByOtherLayouts(long id, String imageName) {
		checkArgument(id > 0);
		// The repository count leaves out the layout with this id, so a result of zero means no
		// other layout uses the name. For example, a count of 1 returns false.
		return viewerLayoutRepository.countWithImageExcludingId(id, imageName) <= 0;
	}
	
	public boolean audioIsNotUsedByOtherLayouts(long id, String imageName) {
		checkArgument(id > 0);
		// Works like the image check above, but for the audio name passed in imageName.
		return viewerLayoutRepository.countWithAudioExcludingId(id, imageName) <= 0;
	}
	
	public ViewerLayout getByDayId(long dayId) {
		checkArgument(dayId > 0);
		// An unknown day id returns null instead of throwing.
		Day d = dayRepository.findById(dayId);
		if (d == null) {
			return null;
		}
		return d.getViewerLayout();
	}
	
	@Transactional
	public ViewerLayout save(ViewerLayout layout) {
		
		checkNotNull(layout);
		
		ViewerLayout old = null;
		// A zero or negative id, or an id with no stored row, leaves old null and takes the
		// new-layout path.
		if (layout.getId() > 0L) {
			old = viewerLayoutRepository.findById(layout.getId());
		}
		
		//new layout
		if (old == null) {
			// The new layout is always editable, and it is saved once here so that it has an id.
			// The copies below are then applied and saved a second time. Existing layouts keep
			// their stored editable flag, since it is never copied from the caller.
			ViewerLayout tmp = new ViewerLayout();
			tmp.setEditable(true);
			tmp.setName(layout.getName());
			tmp.setBackColor(layout.getBackColor());
			tmp.setLabelColor(layout.getLabelColor());
			tmp.setTextColor(layout.getTextColor());
			tmp.setClockColor(layout.getClockColor());
			tmp.setPauseColor(layout.getPauseColor());
			tmp.setTickerColor(layout.getTickerColor());
			old = viewerLayoutRepository.save(tmp);
		}
		
		old.setType(layout.getType());

		old.setName(layout.getName());

		old.setHidePrizePool(layout.isHidePrizePool());
		old.setHidePurchases(layout.isHidePurchases());
		old.setHideBuyins(layout.isHideBuyins());
		// The border is hidden when the caller asks for it or when no border color is given. For
		// example, borderColor null with hideBorder false stores hidden as true.
		old.setHideBorder(layout.getBorderColor() == null || layout.isHideBorder());
		old.setHidePlayers(layout.isHidePlayers());
		old.setHideRegisterUntil(layout.isHideRegisterUntil());
		old.setHideEntries(layout.isHideEntries());
		old.setHideReEntries(layout.isHideReEntries());
		old.setSeparateReEntries(layout.isSeparateReEntries());

		old.setBackColor(layout.getBackColor());
		old.setLabelColor(layout.getLabelColor());
		old.setTextColor(layout.getTextColor());
		old.setClockColor(layout.getClockColor());
		old.setPauseColor(layout.getPauseColor());
		old.setTickerColor(layout.getTickerColor());
		old.setBorderColor(layout.getBorderColor());
		
		// Background and audio references are overwritten as sent, so a null from the caller
		// clears them.
		old.setLeftHeaderBg(layout.getLeftHeaderBg());
		old.setRightHeaderBg(layout.getRightHeaderBg());
		old.setFooterBg(layout.getFooterBg());
		old.setMainBg(layout.getMainBg());
		old.setLevelAudio(layout.getLevelAudio());
		
		return viewerLayoutRepository.save(old);
	}
	
	public void delete(long layoutId) {
		checkArgument(layoutId > 0);
		ViewerLayout existingLayout = viewerLayoutRepository.findById(layoutId);
		// A missing layout returns quietly, so deleting the same id twice does not fail. A
		// non-editable one makes checkState throw IllegalStateException before anything is
		// removed.
		if (existingLayout == null) {
			return;
		}
		// only editable layouts may be removed
		checkState(existingLayout.isEditable());
		viewerLayoutRepository.delete(existingLayout);
	}
}
