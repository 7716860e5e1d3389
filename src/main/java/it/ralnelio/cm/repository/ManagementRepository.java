/*
 * Repository for ManagementBean keyed by Long; its methods come only from
 * ManagementRepositoryCustom.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.ManagementBean;

import org.springframework.data.repository.Repository;

public interface ManagementRepository
    extends Repository<ManagementBean, Long>, ManagementRepositoryCustom {
}
