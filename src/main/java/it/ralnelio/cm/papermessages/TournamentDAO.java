/*
 * Keeps tournaments in the TORNEO table over plain JDBC, converting TournamentTO objects to rows
 * and back. Keys go to the database with a "CM-" prefix and come back without it. The start time
 * is optional: create and update each pick a SQL variant with or without StartDate, and the
 * parameter indexes after it shift by one. Every method opens and closes its own connection from
 * the injected DAOFactory, and delete only flags the row, which read then no longer returns.
 */
package it.ralnelio.cm.papermessages;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.microsoft.sqlserver.jdbc.SQLServerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.persistence.EntityNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("paperMessagesTournamentDAO")
public class TournamentDAO {

	private static final Logger logger = LoggerFactory.getLogger(TournamentDAO.class);

	/**
	 * One past the highest IDTorneo, or 1 when the table is empty; create retries when another
	 * insert took the same value.
	 */
	private static final String SELECT_NEXT_ID_SQL = "SELECT Coalesce(Max(IDTorneo), 0) + 1 AS NextID FROM TORNEO"; //$NON-NLS-1$
	/**
	 * Filters out soft-deleted tournaments, so read returns null for them.
	 */
	private static final String SELECT_SQL = "SELECT IDTorneo, TournamentID, Code, Description, StartDate, Buyin, Fee, RebuyAmount, RebuyFee FROM TORNEO WHERE TournamentID = ? AND Cancellato = 0"; //$NON-NLS-1$
	private static final String INSERT_SQL = "INSERT INTO TORNEO(IDTorneo, " //$NON-NLS-1$
			+ "  DataTimeInserimento, Cancellato,   TournamentID, Code, Description, StartDate, Buyin, Fee, RebuyAmount, RebuyFee " //$NON-NLS-1$
			+ ") VALUES (?, GetDate(), 0, ?, ?, ?, ?, ?, ?, ?, ?)"; //$NON-NLS-1$
	/**
	 * Same insert without the StartDate column, used when the entity has no start time, so this
	 * statement supplies no value for that column.
	 */
	private static final String INSERT_WITHOUT_STARTDATE_SQL = "INSERT INTO TORNEO(IDTorneo, " //$NON-NLS-1$
			+ "  DataTimeInserimento, Cancellato, TournamentID, Code, Description, Buyin, Fee, RebuyAmount, RebuyFee " //$NON-NLS-1$
			+ ") VALUES (?, GetDate(), 0, ?, ?, ?, ?, ?, ?, ?)"; //$NON-NLS-1$
	/**
	 * Code and TournamentID are never changed by an update.
	 */
	private static final String UPDATE_SQL = "UPDATE TORNEO SET DataTimeModifica = GetDate(),   Description = ?, StartDate = ?, Buyin = ?, Fee = ?, RebuyAmount = ?, RebuyFee = ? WHERE TournamentID = ?"; //$NON-NLS-1$
	private static final String UPDATE_WITHOUT_STARTDATE_SQL = "UPDATE TORNEO SET DataTimeModifica = GetDate(),   Description = ?, Buyin = ?, Fee = ?, RebuyAmount = ?, RebuyFee = ? WHERE TournamentID = ?"; //$NON-NLS-1$
	private static final String DELETE_SQL = "UPDATE TORNEO SET DataTimeCancellazione = GetDate(), Cancellato = 1 WHERE TournamentID = ?"; //$NON-NLS-1$

	@Autowired
	private DAOFactory paperMessagesDAOFactory;

	/**
	 * Inserts the tournament and returns its new IDTorneo, or -1 after logging any exception. Key
	 * allocation reads max+1 and inserts; on a PRIMARY KEY clash it waits 50 ms and tries again,
	 * up to 10 attempts.
	 */
	public int create(final TournamentTO entity) throws SQLException {
		Preconditions.checkNotNull(entity);

		int id = -1;
		final Connection con = paperMessagesDAOFactory.getConnection();
		Statement stmt = null;
		PreparedStatement prepStmt = null;
		ResultSet rs = null;
		try {
			stmt = con.createStatement();

			// Index layout with a start time: 1 key, 2 TournamentID, 3 Code, 4 Description, 5
			// StartDate, 6 to 9 amounts; without one the amounts move to 5 to 8. The counter i
			// tracks this shift, so the condition here and the one guarding setTimestamp must stay
			// the same.
			prepStmt = con.prepareStatement((entity.getStartTime() != null) ? INSERT_SQL : INSERT_WITHOUT_STARTDATE_SQL);
			int i = 2;
			prepStmt.setString(i++, "CM-" + entity.getTournamentId());
			prepStmt.setInt(i++, entity.getCode());
			prepStmt.setString(i++, entity.getDescription());
			if (entity.getStartTime() != null) {
				prepStmt.setTimestamp(i++, entity.getStartTime());
			}
			prepStmt.setDouble(i++, entity.getBuyIn());
			prepStmt.setDouble(i++, entity.getFee());
			// The re-entry amount and fee are stored in the RebuyAmount and RebuyFee columns.
			prepStmt.setDouble(i++, entity.getReEntryAmount());
			prepStmt.setDouble(i++, entity.getReEntryFee());

			for (int c = 0; c < 10; c++) {
				try {
					final String sql = SELECT_NEXT_ID_SQL;
					rs = stmt.executeQuery(sql);
					if (rs.next()) {
						id = rs.getInt("NextID");
						prepStmt.setInt(1, id);
						prepStmt.executeUpdate();
						break;
					}
				} catch (SQLServerException ex) {
					if (ex.getMessage() != null) {
						// Retries only key clashes before the last attempt; anything else leaves
						// the loop through the outer catch.
						if (ex.getMessage().contains("PRIMARY KEY") && (c != 9)) {
							try {
								Thread.sleep(50);
								continue;
							} catch (Exception ignore) {
								continue;
							}
						}
					}
					throw (ex);
				} finally {
					if (rs != null) {
						try {
							rs.close();
							rs = null;
						} catch (Exception ignore) {
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.warn(null, ex);
			return -1;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
					stmt = null;
				} catch (Exception ignore) {
				}
			}
			if (prepStmt != null) {
				try {
					prepStmt.close();
					prepStmt = null;
				} catch (Exception ignore) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception ignore) {
				}
			}
		}
		return id;
	}

	/**
	 * Returns the active tournament with the given key, or null when none exists, it is
	 * soft-deleted or a logged exception occurs. StartDate may come back null when it was never
	 * set.
	 */
	public TournamentTO read(final String id) throws SQLException {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(id));

		final Connection con = paperMessagesDAOFactory.getConnection();
		PreparedStatement prepStmt = null;
		ResultSet rs = null;
		try {
			prepStmt = con.prepareStatement(SELECT_SQL);
			prepStmt.setString(1, "CM-" + id);
			rs = prepStmt.executeQuery();
			if (rs.next()) {
				final TournamentTO to = new TournamentTO();
				to.setId(rs.getInt("IDTorneo"));

				to.setTournamentId(rs.getString("TournamentID").substring("CM-".length()));
				to.setCode(rs.getInt("Code"));
				to.setDescription(rs.getString("Description"));
				to.setStartTime(rs.getTimestamp("StartDate"));
				to.setBuyIn(rs.getDouble("Buyin"));
				to.setFee(rs.getDouble("Fee"));
				to.setReEntryAmount(rs.getDouble("RebuyAmount"));
				to.setReEntryFee(rs.getDouble("RebuyFee"));

				return to;
			}
		} catch (Exception ex) {
			logger.warn(null, ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception ignore) {
				}
			}
			if (prepStmt != null) {
				try {
					prepStmt.close();
					prepStmt = null;
				} catch (Exception ignore) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception ignore) {
				}
			}
		}
		return null;
	}

	/**
	 * Rewrites the description, the amounts and, when present, the start time; a null start time
	 * leaves the stored one unchanged. With a start time TournamentID is bound at index 7, without
	 * it at 6. Zero matched rows raise EntityNotFoundException, which is logged and rethrown along
	 * with other failures.
	 */
	public void update(final TournamentTO entity) throws SQLException {
		Preconditions.checkNotNull(entity);

		final Connection con = paperMessagesDAOFactory.getConnection();
		PreparedStatement prepStmt = null;
		try {
			prepStmt = con.prepareStatement((entity.getStartTime() != null) ? UPDATE_SQL : UPDATE_WITHOUT_STARTDATE_SQL);
			int i = 1;
			prepStmt.setString(i++, entity.getDescription());
			if (entity.getStartTime() != null) {
				prepStmt.setTimestamp(i++, entity.getStartTime());
			}
			prepStmt.setDouble(i++, entity.getBuyIn());
			prepStmt.setDouble(i++, entity.getFee());
			prepStmt.setDouble(i++, entity.getReEntryAmount());
			prepStmt.setDouble(i++, entity.getReEntryFee());
			prepStmt.setString(i++, "CM-" + entity.getTournamentId());

			final int rowCount = prepStmt.executeUpdate();
			if (rowCount == 0) {
				throw new EntityNotFoundException();
			}
		} catch (Exception ex) {
			logger.warn(null, ex);
			throw ex;
		} finally {
			if (prepStmt != null) {
				try {
					prepStmt.close();
					prepStmt = null;
				} catch (Exception ignore) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * Soft-deletes the tournament; an unknown key is only logged, while SQL failures are rethrown.
	 * Registrations of the tournament are not touched here.
	 */
	public void delete(final String id) throws SQLException {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(id));

		final Connection con = paperMessagesDAOFactory.getConnection();
		PreparedStatement prepStmt = null;
		try {
			prepStmt = con.prepareStatement(DELETE_SQL);
			prepStmt.setString(1, "CM-" + id);

			final int rowCount = prepStmt.executeUpdate();
			if (rowCount == 0) {
				throw new EntityNotFoundException();
			}
		} catch (EntityNotFoundException ex) {
			logger.warn(null, ex);
		} catch (Exception ex) {
			logger.warn(null, ex);
			throw ex;
		} finally {
			if (prepStmt != null) {
				try {
					prepStmt.close();
					prepStmt = null;
				} catch (Exception ignore) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

}
