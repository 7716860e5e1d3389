package it.ralnelio.cm.api.config;

import java.util.List;

import org.springframework.data.domain.Page;

/**
 * A page as JSON, with the same property names that a v2 resource's Page gets: content,
 * totalElements, totalPages, number, size, numberOfElements, first and last.
 */
public class PageDecorator<T> {

	private final Page<T> page;

	public PageDecorator(Page<T> page) {
		this.page = page;
	}

	public List<T> getContent() {
		return page.getContent();
	}

	public long getTotalElements() {
		return page.getTotalElements();
	}

	public int getTotalPages() {
		return page.getTotalPages();
	}

	public int getNumber() {
		return page.getNumber();
	}

	public int getSize() {
		return page.getSize();
	}

	public int getNumberOfElements() {
		return page.getNumberOfElements();
	}

	public boolean isFirst() {
		return page.isFirst();
	}

	public boolean isLast() {
		return page.isLast();
	}
}
