package it.ralnelio.cm.data;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * Only the domain type of ManagementRepository, whose operations are all custom: it is never
 * queried and has no table.
 */
@Entity
public class ManagementBean {
	@Id
	private Long id;
}
