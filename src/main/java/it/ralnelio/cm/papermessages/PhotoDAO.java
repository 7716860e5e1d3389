package it.ralnelio.cm.papermessages;

import com.google.common.base.Preconditions;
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

/**
 * Data access for FOTO rows, the player photos that CLIENTI.IDFoto points at. The row is keyed by
 * IDFoto alone; like the other DAOs it soft-deletes and opens one connection per call.
 */
@Service("paperMessagesPhotoDAO")
public class PhotoDAO {

	private static final Logger logger = LoggerFactory.getLogger(PhotoDAO.class);

	/**
	 * The next key is the highest IDFoto plus one, or 1 on an empty table. create retries on a
	 * collision.
	 */
	private static final String SELECT_NEXT_ID_SQL = "SELECT Coalesce(Max(IDFoto), 0) + 1 AS NextID FROM FOTO"; //$NON-NLS-1$
	private static final String SELECT_SQL = "SELECT IDFoto, Descrizione, Foto FROM FOTO WHERE IDFoto = ?"; //$NON-NLS-1$
	private static final String INSERT_SQL = "INSERT INTO FOTO(IDFoto, " //$NON-NLS-1$
			+ "  DataTimeInserimento, Cancellato, Descrizione, Foto " //$NON-NLS-1$
			+ ") VALUES (?, GetDate(), 0, ?, ?)"; //$NON-NLS-1$
	private static final String UPDATE_SQL = "UPDATE FOTO SET DataTimeModifica = GetDate(), Descrizione = ?, Foto = ? WHERE IDFoto = ?"; //$NON-NLS-1$
	private static final String DELETE_SQL = "UPDATE FOTO SET DataTimeCancellazione = GetDate(), Cancellato = 1 WHERE IDFoto = ?"; //$NON-NLS-1$

	@Autowired
	private DAOFactory paperMessagesDAOFactory;

	/**
	 * Returns the IDFoto assigned to the new row, or -1 if any step fails.
	 */
	public int create(final PhotoTO entity) throws SQLException {
		Preconditions.checkNotNull(entity);

		int id = -1;
		final Connection con = paperMessagesDAOFactory.getConnection();
		Statement stmt = null;
		PreparedStatement prepStmt = null;
		ResultSet rs = null;
		try {
			stmt = con.createStatement();

			prepStmt = con.prepareStatement(INSERT_SQL);
			// Slot 1 is reserved for the key, which is set on each attempt.
			prepStmt.setString(2, entity.getDescription());
			prepStmt.setBytes(3, entity.getBitmap());

			for (int c = 0; c < DAOFactory.NEXT_ID_MAX_ATTEMPTS; c++) {
				try {
					rs = stmt.executeQuery(SELECT_NEXT_ID_SQL);
					if (rs.next()) {
						id = rs.getInt("NextID");
						prepStmt.setInt(1, id);
						prepStmt.executeUpdate();
						break;
					}
				} catch (SQLServerException ex) {
					// Only a primary-key collision is retried, and never on the last attempt.
					if (ex.getMessage() != null && ex.getMessage().contains("PRIMARY KEY")
							&& (c != DAOFactory.NEXT_ID_MAX_ATTEMPTS - 1)) {
						try {
							Thread.sleep(DAOFactory.NEXT_ID_SLEEP_MILLIS);
						} catch (Exception ignore) {
						}
						continue;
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
			close(stmt);
			close(prepStmt);
			close(con);
		}
		return id;
	}

	/**
	 * Returns null when no row matches or the query fails.
	 */
	public PhotoTO read(final int id) throws SQLException {
		final Connection con = paperMessagesDAOFactory.getConnection();
		PreparedStatement prepStmt = null;
		ResultSet rs = null;
		try {
			prepStmt = con.prepareStatement(SELECT_SQL);
			prepStmt.setInt(1, id);
			rs = prepStmt.executeQuery();
			if (rs.next()) {
				final PhotoTO to = new PhotoTO();
				to.setId(rs.getInt("IDFoto"));
				to.setDescription(rs.getString("Descrizione"));
				to.setBitmap(rs.getBytes("Foto"));
				return to;
			}
		} catch (Exception ex) {
			logger.warn(null, ex);
		} finally {
			close(rs);
			close(prepStmt);
			close(con);
		}
		return null;
	}

	/**
	 * Overwrites description and image of the row with the photo's id.
	 */
	public void update(final PhotoTO entity) throws SQLException {
		Preconditions.checkNotNull(entity);

		final Connection con = paperMessagesDAOFactory.getConnection();
		PreparedStatement prepStmt = null;
		try {
			prepStmt = con.prepareStatement(UPDATE_SQL);
			prepStmt.setString(1, entity.getDescription());
			prepStmt.setBytes(2, entity.getBitmap());
			prepStmt.setInt(3, entity.getId());

			if (prepStmt.executeUpdate() == 0) {
				throw new EntityNotFoundException();
			}
		} catch (Exception ex) {
			logger.warn(null, ex);
			throw ex;
		} finally {
			close(prepStmt);
			close(con);
		}
	}

	/**
	 * Soft delete: the row stays and is flagged with Cancellato = 1 and a deletion time.
	 */
	public void delete(final int id) throws SQLException {
		final Connection con = paperMessagesDAOFactory.getConnection();
		PreparedStatement prepStmt = null;
		try {
			prepStmt = con.prepareStatement(DELETE_SQL);
			prepStmt.setInt(1, id);

			if (prepStmt.executeUpdate() == 0) {
				throw new EntityNotFoundException();
			}
		} catch (EntityNotFoundException ex) {
			logger.warn(null, ex);
		} catch (Exception ex) {
			logger.warn(null, ex);
			throw ex;
		} finally {
			close(prepStmt);
			close(con);
		}
	}

	private static void close(final AutoCloseable resource) {
		if (resource != null) {
			try {
				resource.close();
			} catch (Exception ignore) {
			}
		}
	}
}
