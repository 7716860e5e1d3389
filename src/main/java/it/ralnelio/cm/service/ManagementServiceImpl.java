/*
 * Runs a caller-supplied SQL update through the repository after rejecting any statement that
 * matches ServiceUtil.MGMT_PATTERN. Each statement that passes is logged at warn level before it
 * runs.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import it.ralnelio.cm.platform.ManagementService;
import it.ralnelio.cm.repository.ManagementRepository;
import it.ralnelio.cm.util.ServiceUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("managementService")
public class ManagementServiceImpl implements ManagementService {

	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	@Autowired
	private ManagementRepository managementRepository;

	public Integer executeUpdate(String sql) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(sql));

		// matches() needs the whole statement to fit the pattern, so only text that matches it in
		// full is rejected here.
		if (ServiceUtil.MGMT_PATTERN.matcher(sql).matches()) {
			throw new IllegalArgumentException("You are trying to alter system tables!");
		}

		logger.warn("Executing update code: {}", sql);
		// Returns whatever count the repository reports for the update.
		return managementRepository.executeUpdate(sql);
	}

}
