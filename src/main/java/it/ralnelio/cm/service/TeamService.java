/*
 * Manages teams keyed by name and attaches each team's players, sorted by name, to the transfer
 * objects it returns. Lookups, creation and deletion go through the team repository, and player
 * lists come from the player repository by team name. Renaming moves players from the source team
 * to a target team, creating the target when absent, and then deletes the source.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.Team;
import it.ralnelio.cm.repository.PlayerRepository;
import it.ralnelio.cm.repository.TeamRepository;
import it.ralnelio.cm.to.TeamTO;

import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TeamService {
	
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	@Autowired
	private TeamRepository teamRepository;
	@Autowired
	private PlayerRepository playerRepository;
	
	public Page<TeamTO> getAll(String text, int pageNum, int pageSize) {
		Preconditions.checkArgument(pageNum >= 0);
		Preconditions.checkArgument(pageSize >= 0);
		// Null or empty text becomes null; otherwise it is upper-cased and wrapped in percent
		// wildcards for a pattern match, so "rom" becomes "%ROM%".
		String queryText = Strings.isNullOrEmpty(text) ? null : "%"+text.toUpperCase()+"%";
		Page<TeamTO> result = teamRepository.search(queryText, new PageRequest(pageNum, pageSize));
		// Each team on the page is filled with its players in name order, one player query per
		// team.
		for(TeamTO to : result.getContent()){
			if (to != null){
				to.updateWith(playerRepository.findByTeam(to.getName(), PlayerRepository.OrderBy.nameAsc()));
			}
		}
		return result;
	}
	
	public List<TeamTO> search(String text, int limit) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(text));
		Preconditions.checkArgument(limit > 0);
		String queryText = "%"+text.toUpperCase()+"%";
		// Only the first page is read, so limit acts as the maximum number of results.
		Page<TeamTO> result = teamRepository.search(queryText, new PageRequest(0, limit));
		return result.getContent();
	}

	public TeamTO getByName(String name) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
		Team result = teamRepository.findOne(name);
		// Returns null when no team has this name.
		return result != null ? new TeamTO(result, playerRepository.findByTeam(name, PlayerRepository.OrderBy.nameAsc())) : null;
	}
	
	public boolean exists(String name) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
		Team result = teamRepository.findOne(name);
		return result != null;
	}

	@Transactional
	public TeamTO save(String name) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
		// An existing team is returned unchanged, so calling this twice with the same name leaves
		// one record.
		Team old = teamRepository.findOne(name);
		if (old == null){
			old = teamRepository.save(new Team(name));
		}
		return old != null ? new TeamTO(old, playerRepository.findByTeam(name, PlayerRepository.OrderBy.nameAsc())) : null;
	}

	public boolean delete(String name) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
		Team existingTeam = teamRepository.findOne(name);
		if (existingTeam != null){
			teamRepository.delete(existingTeam);
			return true;
		}
		return false;
	}

	/**
	 * !!NOTE!! this method does not rename a record in team table, but updates players with destName and removes record sourceName.
	 * @return the TeamTO of renamed/updated team
	 */
	@Transactional
	public TeamTO rename(String sourceName, String destName) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(sourceName));
		Preconditions.checkArgument(!Strings.isNullOrEmpty(destName));
		
		// The target is created first when absent, so it exists afterwards even if the source team
		// is missing or has the same name.
		Team dest = teamRepository.findOne(destName);
		if (dest == null){
			dest = teamRepository.save(new Team(destName));
		}
		
		Team src = teamRepository.findOne(sourceName);
		// With equal names nothing moves; otherwise every player of the source gets the target
		// team and a fresh update time, all are saved, then the source record is deleted. If the
		// target already existed, the two teams' players end up merged.
		if (src != null && !sourceName.equals(destName)){
			List<Player> players = playerRepository.findByTeam(sourceName, PlayerRepository.OrderBy.nameAsc());
			for(Player p : players){
				p.setTeam(dest);
				p.setLastUpdate(DateTime.now());
			}
			playerRepository.save(players);
			teamRepository.delete(src);
		}
		
		return dest != null ? new TeamTO(dest, playerRepository.findByTeam(destName, PlayerRepository.OrderBy.nameAsc())) : null;
	}
}
