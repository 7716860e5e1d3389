/*
 * Maps customer records between CustomerTO objects and the CLIENTI table, keyed by a player id
 * that is stored with DAOFactory.ID_PREFIX in front and stripped again on read. Each of create,
 * read, update and delete opens its own connection from the injected DAOFactory, runs its
 * statements and closes them and the connection in a finally block, so calls share no state.
 * create picks the new IDCliente itself as the current maximum plus one and retries when a
 * concurrent insert takes the same key. Deletion is logical: the row stays and is flagged through
 * Cancellato.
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

/**
 * DAO for the customer
 */
@Service("paperMessagesCustomerDAO")
public class CustomerDAO {
    /** Logger */
    private static final Logger logger = LoggerFactory.getLogger(CustomerDAO.class);

    /**
     * Coalesce makes the first id 1 on an empty table; with a current maximum of 41 the query
     * yields 42.
     */
    private static final String SELECT_NEXT_ID_SQL =
            "SELECT Coalesce(Max(IDCliente), 0) + 1 AS NextID FROM CLIENTI";
    /**
     * Rows are found by the prefixed PlayerID with no condition on Cancellato, so rows flagged as
     * deleted are returned too.
     */
    private static final String SELECT_SQL = 
            "SELECT IDCliente,   PlayerID, SerialeBadge, Cognome, Nome, Sesso, DataNascita, CodComuneNascita,   CodiceFiscale, Cellulare, EMail, CodComuneResidenza, Indirizzo, CAP, NoteCliente, IDFoto "
          + "FROM CLIENTI "
          + "WHERE PlayerID = ?";
    /**
     * Only IDCliente and the 15 customer fields are parameters (16 placeholders); the insertion
     * timestamps come from the server's GetDate() and Cancellato starts at 0.
     */
    private static final String INSERT_SQL =
            "INSERT INTO CLIENTI(IDCliente,   DataTimeInserimento, Cancellato, DataInserimento, PlayerID, SerialeBadge,   Cognome, Nome, Sesso, DataNascita, CodComuneNascita,  CodiceFiscale,   Cellulare, EMail, CodComuneResidenza, Indirizzo, CAP, NoteCliente, IDFoto ) "
          + "VALUES (?, GetDate(), 0, GetDate(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * The 14 SET parameters come first and the PlayerID of the WHERE clause is parameter 15, the
     * order in which update binds them.
     */
    private static final String UPDATE_SQL =
            "UPDATE CLIENTI SET DataTimeModifica = GetDate(),   SerialeBadge = ?, Cognome = ?, Nome = ?, Sesso = ?, DataNascita = ?, CodComuneNascita = ?,   CodiceFiscale = ?, Cellulare = ?, EMail = ?, CodComuneResidenza = ?, Indirizzo = ?, CAP = ?,   NoteCliente = ?, IDFoto = ? "
          + "WHERE PlayerID = ?";
    /** Logical delete: the row is only flagged as deleted */
    private static final String DELETE_SQL =
            "UPDATE CLIENTI SET DataTimeCancellazione = GetDate(), Cancellato = 1 "
          + "WHERE PlayerID = ?";

    /**
     * Source of every connection, built from the host, database and credentials held in the
     * preferences.
     */
    @Autowired
    private DAOFactory paperMessagesDAOFactory;

    /**
     * Returns the new IDCliente, or -1 when the insert fails; a null entity throws
     * NullPointerException and a failure to open the connection propagates as SQLException.
     */
    public int create(CustomerTO entity) throws SQLException {
        Preconditions.checkNotNull(entity);

        int id = -1;
        // Opened outside the try, so a connection failure escapes to the caller instead of being
        // turned into -1.
        Connection con = paperMessagesDAOFactory.getConnection();
        Statement stmt = null;
        PreparedStatement prepStmt = null;
        ResultSet rs = null;

        try {
            stmt = con.createStatement();
            prepStmt = con.prepareStatement(INSERT_SQL);

            // Parameter 1 is IDCliente, bound only inside the retry loop once the next id is
            // known; the fields fill parameters 2 to 16.
            int i = 2; // parameters index, ignore 1
            // A player id of 123 is stored as CM-123.
            prepStmt.setString(i++, DAOFactory.ID_PREFIX + entity.getPlayerId()); // PlayerID 
            prepStmt.setString(i++, entity.getBadge()); // SerialeBadge
            prepStmt.setString(i++, entity.getLastName()); // Cognome
            prepStmt.setString(i++, entity.getFirstName()); // Nome
            prepStmt.setString(i++, entity.getGender()); // Sesso
            prepStmt.setTimestamp(i++, entity.getBirthTime()); // DataNascita 
            prepStmt.setString(i++, entity.getBirthLocation()); // CodComuneNascita
            prepStmt.setString(i++, entity.getTaxCode()); // CodiceFiscale
            prepStmt.setString(i++, entity.getPhone()); // Cellulare
            prepStmt.setString(i++, entity.getMail()); // EMail
            prepStmt.setString(i++, entity.getLocation()); // CodComuneResidenza
            prepStmt.setString(i++, entity.getAddress()); // Indirizzo
            prepStmt.setString(i++, entity.getPostalCode()); // CAP
            prepStmt.setString(i++, entity.getNotes()); // NoteCliente
            prepStmt.setInt(i, entity.getIdFoto()); // IDFoto
            
            // Max+1 and the insert are separate statements under auto-commit, so another writer
            // can claim the same id in between; the primary key violation that follows triggers
            // another round with a freshly computed id, at most NEXT_ID_MAX_ATTEMPTS times.
            for (int c = 0; c < DAOFactory.NEXT_ID_MAX_ATTEMPTS; ++c) {
                try {
                    // compute the next IDCliente, retrying on primary key conflicts
                    rs = stmt.executeQuery(SELECT_NEXT_ID_SQL);
                    if (rs.next()) {
                        // if found set the IDCliente (to NextID)
                        id = rs.getInt("NextID");
                        
                        // The other parameters stay bound from above, so each attempt only rebinds
                        // the id.
                        prepStmt.setInt(1, id);
                        prepStmt.executeUpdate();
                    } else {
                        // An empty result retries at once without pausing; if every attempt ends
                        // here, id stays -1 and that is returned.
                        continue;
                    }
                    // Reached only after a successful insert, ending the retries with id holding
                    // the inserted key.
                    break;
                } catch (SQLServerException ex) {
                    // Only primary key conflicts before the last attempt are retried; any other
                    // driver error, or a conflict on attempt index NEXT_ID_MAX_ATTEMPTS - 1, is
                    // rethrown to the outer catch, which logs it and returns -1.
                    if (ex.getMessage() == null ||
                            !ex.getMessage().contains("PRIMARY KEY") ||
                            c == DAOFactory.NEXT_ID_MAX_ATTEMPTS - 1) throw ex;
                    
                    // Waits NEXT_ID_SLEEP_MILLIS so the competing insert can finish before the
                    // maximum is read again.
                    try {
                        Thread.sleep(DAOFactory.NEXT_ID_SLEEP_MILLIS);
                    } catch (Exception e) {
                        // ignore
                    }
                } finally {
                    // close ResultSet
                    if (rs != null) try {
                        // Closed after every attempt because the next attempt reassigns rs.
                        rs.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        } catch (Exception ex) {
            // Errors, including rethrown key conflicts, end here: the caller sees only the -1
            // result, not the exception.
            logger.warn(null, ex);
            return -1;
        } finally {
            // close Statement
            if (stmt != null) try {
                stmt.close();
            } catch (Exception e) {
                // ignore
            }
            
                // close PreparedStatement
            if (prepStmt != null) try {
                prepStmt.close();
            } catch (Exception e) {
                // ignore
            }

            // close Connection
            if (con != null) try {
                con.close();
            } catch (Exception e) {
                // ignore
            }
        }

        return id;
    }

    /**
     * Looks up the customer by a player id given without prefix; returns null both when no row
     * matches and when reading fails, so callers cannot tell the two apart. A null or empty id
     * throws IllegalArgumentException before any connection is opened.
     */
    public CustomerTO read(String id) throws SQLException {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id));

        Connection con = paperMessagesDAOFactory.getConnection();
        PreparedStatement prepStmt = null;
        ResultSet rs = null;

        try {
           prepStmt = con.prepareStatement(SELECT_SQL);

            int i = 1; // parameters index
            prepStmt.setString(i, DAOFactory.ID_PREFIX + id); // PlayerID
            
            rs = prepStmt.executeQuery();
            // Only the first matching row is used.
            if (!rs.next()) return null;
            
            CustomerTO to = new CustomerTO(); 
            to.setId(rs.getInt("IDCliente"));
            // Strips the prefix again, so CM-123 comes back as 123, matching what create was
            // given.
            to.setPlayerId(rs.getString("PlayerID").substring(DAOFactory.ID_PREFIX.length())); // PlayerID 
            to.setBadge(rs.getString("SerialeBadge")); // SerialeBadge
            to.setLastName(rs.getString("Cognome")); // Cognome
            to.setFirstName(rs.getString("Nome")); // Nome
            to.setGender(rs.getString("Sesso")); // Sesso
            to.setBirthTime(rs.getTimestamp("DataNascita")); // DataNascita 
            to.setBirthLocation(rs.getString("CodComuneNascita")); // CodComuneNascita
            to.setTaxCode(rs.getString("CodiceFiscale")); // CodiceFiscale
            to.setPhone(rs.getString("Cellulare")); // Cellulare
            to.setMail(rs.getString("EMail")); // EMail
            to.setLocation(rs.getString("CodComuneResidenza")); // CodComuneResidenza
            to.setAddress(rs.getString("Indirizzo")); // Indirizzo
            to.setPostalCode(rs.getString("CAP")); // CAP
            to.setNotes(rs.getString("NoteCliente")); // NoteCliente
            // A NULL IDFoto reads as 0, since JDBC getInt returns 0 for SQL NULL.
            to.setIdFoto(rs.getInt("IDFoto")); // IDFoto

            return to;
        } catch (Exception ex) {
            logger.warn(null, ex);
        } finally {
            // close ResultSet
            if (rs != null) try {
                rs.close();
            } catch (Exception e) {
                // ignore
            }
            
            // close PreparedStatement
            if (prepStmt != null) try {
                prepStmt.close();
            } catch (Exception e) {
                // ignore
            }

            // close Connection
            if (con != null) try {
                con.close();
            } catch (Exception e) {
                // ignore
            }
        }
        
        // Reached only through the catch above, after the exception was logged.
        return null;
    }

    /**
     * Overwrites every stored field of the row matching the entity's player id, nulls included;
     * raises EntityNotFoundException when no row matches, and all errors are logged and rethrown.
     */
    public void update(CustomerTO entity) throws SQLException {
        Preconditions.checkNotNull(entity);
        
        Connection con = paperMessagesDAOFactory.getConnection();
        PreparedStatement prepStmt = null;
        
        try {
            prepStmt = con.prepareStatement(UPDATE_SQL);
            
            int i = 1; // parameters index

            prepStmt.setString(i++, entity.getBadge()); // SerialeBadge
            prepStmt.setString(i++, entity.getLastName()); // Cognome
            prepStmt.setString(i++, entity.getFirstName()); // Nome
            prepStmt.setString(i++, entity.getGender()); // Sesso
            prepStmt.setTimestamp(i++, entity.getBirthTime()); // DataNascita 
            prepStmt.setString(i++, entity.getBirthLocation()); // CodComuneNascita
            prepStmt.setString(i++, entity.getTaxCode()); // CodiceFiscale
            prepStmt.setString(i++, entity.getPhone()); // Cellulare
            prepStmt.setString(i++, entity.getMail()); // EMail
            prepStmt.setString(i++, entity.getLocation()); // CodComuneResidenza
            prepStmt.setString(i++, entity.getAddress()); // Indirizzo
            prepStmt.setString(i++, entity.getPostalCode()); // CAP
            prepStmt.setString(i++, entity.getNotes()); // NoteCliente
            prepStmt.setInt(i++, entity.getIdFoto()); // IDFoto
            // The WHERE parameter is bound last, at index 15.
            prepStmt.setString(i, DAOFactory.ID_PREFIX + entity.getPlayerId()); // PlayerID 

            int rowCount = prepStmt.executeUpdate();
            // Zero affected rows means no customer has that PlayerID; this unchecked exception
            // passes through the catch below, which logs and rethrows it.
            if (rowCount == 0) throw new EntityNotFoundException();
        } catch (Exception ex) {
            logger.warn(null, ex);
            throw ex;
        } finally {
            // close PreparedStatement
            if (prepStmt != null) try {
                prepStmt.close();
            } catch (Exception e) {
                // ignore
            }

            // close Connection
            if (con != null) try {
                con.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Flags the customer row as deleted instead of removing it; a row already flagged still
     * matches and gets a new deletion timestamp.
     */
    public void delete(String id) throws SQLException {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id));
        
        Connection con = paperMessagesDAOFactory.getConnection();
        PreparedStatement prepStmt = null;
        
        try {
            prepStmt = con.prepareStatement(DELETE_SQL);

             // Prefixed the same way as in create, so the caller passes the bare player id.
             prepStmt.setString(1, DAOFactory.ID_PREFIX + id); // PlayerID 
            
            int rowCount = prepStmt.executeUpdate();
            // As in update, a PlayerID with no row is reported as EntityNotFoundException after
            // being logged.
            if (rowCount == 0) throw new EntityNotFoundException();
        } catch (Exception ex) {
            logger.warn(null, ex);
            throw ex;
        } finally {
            // close PreparedStatement
            if (prepStmt != null) try {
                prepStmt.close();
            } catch (Exception e) {
                // ignore
            }

            // close Connection
            if (con != null) try {
                con.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }
    

}
