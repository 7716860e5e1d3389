/*
 * Reads the levels of a named template, which are keyed by template name and number, in the order
 * of the given Sort.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.LevelTemplate;
import it.ralnelio.cm.data.LevelTemplatePK;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.domain.Sort.Order;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

public interface LevelTemplateRepository extends PagingAndSortingRepository<LevelTemplate, LevelTemplatePK> {
	/**
	 * All rows sharing a name form one template; an unknown name gives an empty list.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT t FROM LevelTemplate t WHERE t.pk.name = ?1")
	public List<LevelTemplate> findByName(String name, Sort sort);
	
	/**
	 * Sorts by the number part of the composite key, so a template's levels come in number order.
	 */
	public static class OrderBy {
		public static Sort numberAsc() {
			return new Sort(new Order(Direction.ASC, "pk.number"));
		}
	}
}
