/*
 * Stores tournament registrations in the TORNEO_GIOCATORI table over plain JDBC, mapping
 * RegistrationTO objects to rows and back. Every registration, tournament and player key is
 * written with a "CM-" prefix, and the prefix is cut off again when rows are read, so callers pass
 * and receive unprefixed keys. Each method takes its own connection from the injected DAOFactory
 * and closes result set, statements and connection in its finally block, so no state is shared
 * between calls. Deletion is normally a soft delete that sets Cancellato and a timestamp; only
 * deleteByTournamentId can remove rows physically.
 */
package it.ralnelio.cm.papermessages;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.microsoft.sqlserver.jdbc.SQLServerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.persistence.EntityNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("paperMessagesRegistrationDAO")
public class RegistrationDAO {

	private static final Logger logger = LoggerFactory.getLogger(RegistrationDAO.class);

	/**
	 * Computes the next surrogate key as one past the current maximum, or 1 for an empty table;
	 * two concurrent callers can read the same value, which is why create retries on a primary key
	 * clash.
	 */
	private static final String SELECT_NEXT_ID_SQL = "SELECT Coalesce(Max(IDTorneoGiocatore), 0) + 1 AS NextID FROM TORNEO_GIOCATORI"; //$NON-NLS-1$
	/**
	 * Looks up by external registration key only and does not test Cancellato, so read also
	 * returns rows that were soft-deleted.
	 */
	private static final String SELECT_SQL = "SELECT IDTorneoGiocatore, TournamentPlayerID, TournamentID, PlayerID, ReEntry FROM TORNEO_GIOCATORI WHERE TournamentPlayerID = ?"; //$NON-NLS-1$
	/**
	 * Parameter 1 is the surrogate key, set anew on each attempt in create; the insertion time
	 * comes from the server's GetDate() and Cancellato starts at 0.
	 */
	private static final String INSERT_SQL = "INSERT INTO TORNEO_GIOCATORI(IDTorneoGiocatore, " //$NON-NLS-1$
			+ "  DataTimeInserimento, Cancellato, TournamentPlayerID, TournamentID, PlayerID, ReEntry " //$NON-NLS-1$
			+ ") VALUES (?, GetDate(), 0, ?, ?, ?, ?)"; //$NON-NLS-1$
	private static final String UPDATE_SQL = "UPDATE TORNEO_GIOCATORI SET DataTimeModifica = GetDate(), ReEntry = ? WHERE TournamentPlayerID = ?"; //$NON-NLS-1$
	/**
	 * Soft delete: the row stays, marked with Cancellato = 1 and a deletion time.
	 */
	private static final String DELETE_SQL = "UPDATE TORNEO_GIOCATORI SET DataTimeCancellazione = GetDate(), Cancellato = 1 WHERE TournamentPlayerID = ?"; //$NON-NLS-1$
	private static final String SOFT_DELETE_BY_TOURNAMENT_SQL = "UPDATE TORNEO_GIOCATORI SET DataTimeCancellazione = GetDate(), Cancellato = 1 WHERE TournamentID = ?"; //$NON-NLS-1$
	private static final String HARD_DELETE_BY_TOURNAMENT_SQL = "DELETE FROM TORNEO_GIOCATORI WHERE TournamentID = ?"; //$NON-NLS-1$
	private static final String FIND_SQL = "SELECT IDTorneoGiocatore, TournamentPlayerID, TournamentID, PlayerID, ReEntry FROM TORNEO_GIOCATORI WHERE TournamentID = ? AND PlayerID = ?"; //$NON-NLS-1$
	/**
	 * Counts every row of the tournament regardless of Cancellato.
	 */
	private static final String COUNT_SQL = "SELECT COALESCE(COUNT(IDTorneoGiocatore), 0) FROM TORNEO_GIOCATORI WHERE TournamentID = ?"; //$NON-NLS-1$

	/**
	 * Source of connections for every method, injected by Spring into the field.
	 */
	@Autowired
	private DAOFactory paperMessagesDAOFactory;

	/**
	 * Inserts the registration and returns the generated IDTorneoGiocatore, or -1 when an
	 * exception occurs after the connection is obtained; that exception is only logged. For
	 * example, if the highest key is 41 the insert uses 42; if another writer takes 42 first, SQL
	 * Server reports a PRIMARY KEY violation, the loop waits 50 ms and retries with 43. At most 10
	 * attempts are made; a clash on the tenth is rethrown, caught below and turned into -1.
	 */
	public int create(final RegistrationTO entity) throws SQLException {
		Preconditions.checkNotNull(entity);

		int id = -1;
		final Connection con = paperMessagesDAOFactory.getConnection();
		Statement stmt = null;
		PreparedStatement prepStmt = null;
		ResultSet rs = null;
		try {
			// Plain statement reused for the next-id query on every attempt.
			stmt = con.createStatement();

			prepStmt = con.prepareStatement(INSERT_SQL);
			// Binding starts at index 2 because index 1, the key, is only known inside the retry
			// loop; the other bindings stay in place across retries.
			int i = 2;
			prepStmt.setString(i++, "CM-" + entity.getRegistrationId());
			prepStmt.setString(i++, "CM-" + entity.getTournamentId());
			prepStmt.setString(i++, "CM-" + entity.getPlayerId());
			prepStmt.setBoolean(i++, entity.isReEntry());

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
						// Only a message containing PRIMARY KEY on attempts 0 to 8 is retried;
						// other server errors and a clash on the last attempt reach the throw
						// below.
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
					// Closes this attempt's result so the next executeQuery starts with rs
					// cleared.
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
	 * Returns the registration with the given external key, or null when none matches or an
	 * exception is logged. Stored keys must begin with "CM-", since their first three characters
	 * are removed: read("7") queries "CM-7" and maps a TournamentID of "CM-3" back to "3".
	 */
	public RegistrationTO read(final String id) throws SQLException {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(id));

		final Connection con = paperMessagesDAOFactory.getConnection();
		PreparedStatement prepStmt = null;
		ResultSet rs = null;
		try {
			prepStmt = con.prepareStatement(SELECT_SQL);
			prepStmt.setString(1, "CM-" + id);
			rs = prepStmt.executeQuery();
			// Only the first matching row is mapped.
			if (rs.next()) {
				final RegistrationTO to = new RegistrationTO();
				to.setId(rs.getInt("IDTorneoGiocatore"));

				to.setRegistrationId(rs.getString("TournamentPlayerID").substring("CM-".length()));
				to.setTournamentId(rs.getString("TournamentID").substring("CM-".length()));
				to.setPlayerId(rs.getString("PlayerID").substring("CM-".length()));
				to.setReEntry(rs.getBoolean("ReEntry"));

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
	 * Changes only the ReEntry flag and the modification time of the row found by registration
	 * key. When no row matches, EntityNotFoundException is thrown, logged and passed on to the
	 * caller like any SQL failure.
	 */
	public void update(final RegistrationTO entity) throws SQLException {
		Preconditions.checkNotNull(entity);

		final Connection con = paperMessagesDAOFactory.getConnection();
		PreparedStatement prepStmt = null;
		try {
			prepStmt = con.prepareStatement(UPDATE_SQL);
			int i = 1;
			prepStmt.setBoolean(i++, entity.isReEntry());
			prepStmt.setString(i++, "CM-" + entity.getRegistrationId());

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
	 * Soft-deletes one registration. A missing row is only logged, so deleting an unknown key
	 * returns normally, while SQL failures are logged and rethrown.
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

	/**
	 * Removes every registration of a tournament: forceRemove true runs a physical DELETE, false
	 * only flags the rows. Zero affected rows is logged without an exception; other failures are
	 * rethrown.
	 */
	public void deleteByTournamentId(final String id, final boolean forceRemove) throws SQLException {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(id));

		final Connection con = paperMessagesDAOFactory.getConnection();
		PreparedStatement prepStmt = null;
		try {
			prepStmt = con.prepareStatement(forceRemove ? HARD_DELETE_BY_TOURNAMENT_SQL : SOFT_DELETE_BY_TOURNAMENT_SQL);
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

	/**
	 * Lists registrations matching both tournament and player; the list is empty when nothing
	 * matches and also when an exception is logged. Binding puts the tournament first and the
	 * player second, following FIND_SQL rather than the parameter order.
	 */
	@SuppressWarnings("boxing")
	public List<RegistrationTO> find(final String playerId, final String tournamentId) throws SQLException {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(playerId));
		Preconditions.checkArgument(!Strings.isNullOrEmpty(tournamentId));

		final Connection con = paperMessagesDAOFactory.getConnection();
		PreparedStatement prepStmt = null;
		ResultSet rs = null;
		final List<RegistrationTO> result = Lists.newArrayList();
		try {
			prepStmt = con.prepareStatement(FIND_SQL);
			prepStmt.setString(1, "CM-" + tournamentId);
			prepStmt.setString(2, "CM-" + playerId);
			rs = prepStmt.executeQuery();
			while (rs.next()) {
				final RegistrationTO to = new RegistrationTO();
				to.setId(rs.getInt("IDTorneoGiocatore"));

				to.setRegistrationId(rs.getString("TournamentPlayerID").substring("CM-".length()));
				to.setTournamentId(rs.getString("TournamentID").substring("CM-".length()));
				to.setPlayerId(rs.getString("PlayerID").substring("CM-".length()));
				to.setReEntry(rs.getBoolean("ReEntry"));

				result.add(to);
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
		return result;
	}

	/**
	 * Returns the tournament's row count, or 0 when the query yields no row or fails, the failure
	 * being only logged.
	 */
	public Long count(final String tournamentId) throws SQLException {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(tournamentId));

		final Connection con = paperMessagesDAOFactory.getConnection();
		PreparedStatement prepStmt = null;
		ResultSet rs = null;
		try {
			prepStmt = con.prepareStatement(COUNT_SQL);
			prepStmt.setString(1, "CM-" + tournamentId);
			rs = prepStmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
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
		return 0L;
	}

}
