/*
 * Reads, saves and deletes standings layouts, and finds the layout attached to a day or a league.
 * save treats a layout whose id is not positive, or is not found, as new: it creates an editable
 * row first, then copies every field over and returns the saved entity. delete refuses layouts
 * that are not editable. Before removing a layout, it blanks any club preference that names it as
 * the cash or jackpot layout.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Preconditions;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.League;
import it.ralnelio.cm.data.Preference;
import it.ralnelio.cm.data.StandingsLayout;
import it.ralnelio.cm.repository.ClubRepository;
import it.ralnelio.cm.repository.DayRepository;
import it.ralnelio.cm.repository.JackpotRepository;
import it.ralnelio.cm.repository.LeagueRepository;
import it.ralnelio.cm.repository.PreferenceRepository;
import it.ralnelio.cm.repository.StandingsLayoutRepository;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StandingsLayoutService {

	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	@Autowired
	private ClubRepository clubRepository;

	@Autowired
	private DayRepository dayRepository;

	@Autowired
	private JackpotRepository jackpotRepository;

	@Autowired
	private LeagueRepository leagueRepository;

	@Autowired
	private PreferenceRepository preferenceRepository;

	@Autowired
	private StandingsLayoutRepository standingsLayoutRepository;

	public List<StandingsLayout> getAll() {
		return standingsLayoutRepository.findAll(StandingsLayoutRepository.OrderBy.nameAsc());
	}

	public StandingsLayout get(long id) {
		Preconditions.checkArgument(id > 0);

		return standingsLayoutRepository.findById(id);
	}

	/**
	 * True when no layout other than id uses imageName; a count of zero or less counts as unused.
	 */
	public boolean imageIsNotUsedByOtherLayouts(long id, String imageName) {
		Preconditions.checkArgument(id > 0);

		return standingsLayoutRepository.countWithImageExcludingId(id, imageName) <= 0;
	}

	public List<StandingsLayout> getByType(StandingsLayout.Type type, Sort sort) {
		Preconditions.checkNotNull(type);

		return standingsLayoutRepository.findAllByType(type, sort);
	}

	/**
	 * Returns null both for an unknown day and for a day with no layout.
	 */
	public StandingsLayout getByDayId(long dayId) {
		Preconditions.checkArgument(dayId > 0);

		Day d = dayRepository.findById(dayId);
		if (d == null) {
			return null;
		}

		return d.getStandingsLayout();
	}

	/**
	 * Returns null both for an unknown league and for a league with no layout.
	 */
	public StandingsLayout getByLeagueId(long leagueId) {
		Preconditions.checkArgument(leagueId > 0);

		League l = leagueRepository.findById(leagueId);
		if (l == null) {
			return null;
		}

		return l.getStandingsLayout();
	}

	@Transactional
	public StandingsLayout save(StandingsLayout layout) {
		Preconditions.checkNotNull(layout);

		// read existing layout
		StandingsLayout old = null;
		if (layout.getId() > 0) {
			old = standingsLayoutRepository.findById(layout.getId());
		}

		// create new layout
		if (old == null) {
			StandingsLayout tmp = new StandingsLayout();
			tmp.setEditable(true);
			tmp.setName(layout.getName());
			tmp.setBackColor(layout.getBackColor());
			tmp.setLabelColor(layout.getLabelColor());
			tmp.setTextColor(layout.getTextColor());
			tmp.setTickerColor(layout.getTickerColor());

			old = standingsLayoutRepository.save(tmp);
		}

		// update layout
		old.setType(layout.getType());
		old.setName(layout.getName());
		old.setHideCountry(layout.isHideCountry());
		old.setHideSeat(layout.isHideSeat());
		old.setHideAddon(layout.isHideAddon());
		old.setHideRewards(layout.isHideRewards());
		old.setHideReEntries(layout.isHideReEntries());
		old.setBackColor(layout.getBackColor());
		old.setLabelColor(layout.getLabelColor());
		old.setTextColor(layout.getTextColor());
		old.setTickerColor(layout.getTickerColor());
		old.setLeftHeaderBg(layout.getLeftHeaderBg());
		old.setRightHeaderBg(layout.getRightHeaderBg());
		old.setFooterBg(layout.getFooterBg());

		return standingsLayoutRepository.save(old);
	}

	@Transactional
	public void delete(long layoutId) {
		Preconditions.checkArgument(layoutId > 0);

		// read layout
		StandingsLayout existingLayout = standingsLayoutRepository.findById(layoutId);
		if (existingLayout == null) {
			return;
		}

		// check if can edit
		Preconditions.checkState(existingLayout.isEditable());

		// if layout is the default cash layout remove it from the preferences
		if (Objects.equals(existingLayout.getType(), StandingsLayout.Type.cash)) {
			Preference preference = preferenceRepository.findOne("club.layout.cash");
			if (preference != null && Objects.equals(preference.getValue(), existingLayout.getId().toString())) {
				preference.setValue("");
				preferenceRepository.save(preference);
			}
		}

		// if layout is the default jackpot layout remove it from the preferences
		if (Objects.equals(existingLayout.getType(), StandingsLayout.Type.jackpot)) {
			Preference preference = preferenceRepository.findOne("club.layout.jackpot");
			if (preference != null && Objects.equals(preference.getValue(), existingLayout.getId().toString())) {
				preference.setValue("");
				preferenceRepository.save(preference);
			}
		}

		standingsLayoutRepository.delete(existingLayout);
	}
}
