package it.ralnelio.cm.platform;

/**
 * Runs update statements typed in the management console (bean "managementService").
 */
public interface ManagementService
{
    Integer executeUpdate(String sql);
}
