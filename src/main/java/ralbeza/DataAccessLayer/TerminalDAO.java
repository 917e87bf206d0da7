/*
 * Looks up one terminal by id so the sync loop gets the IP address, name and login it needs to
 * push card data. A new connection is opened per call and closed by try-with-resources.
 * Syncronizer caches the result only for one pass, so this runs again for each terminal on every
 * pass.
 */
package ralbeza.DataAccessLayer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import svt.PassPro.helpers.Constants;
import svt.PassPro.helpers.Log;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import ralbeza.Models.Terminal;

public class TerminalDAO {

    public TerminalDAO() {
    }

    /**
     * Returns null for a deleted terminal or for terminal type 3, and the caller deletes the
     * relation; a query error is thrown, so the relation is kept for a later pass.
     */
    public Terminal getTerminal(Integer terminalId) {
        Terminal t = null;
        try (Connection connection = DatabaseConnectionHelper.getInstance().getConnection()) {
            String query = "SELECT * FROM terminals\n"
                    + "WHERE id = ? AND deleted = 0 AND terminal_type <> ? ";
            try (PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setInt(1, terminalId);
                // The second placeholder is bound to 3 here, so any terminal of that type is
                // filtered out in SQL rather than in Java.
                statement.setInt(2, 3);
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        // Only these five columns are read. Offline state is never loaded, so it
                        // comes solely from setOffline calls made during the current pass.
                        t = new Terminal(resultSet.getInt("id"), resultSet.getString("ip"),
                                resultSet.getString("name"), resultSet.getString("username"), resultSet.getString("password"));
                    }
                }
            }
        } catch (SQLException sqlException) {
            Log.logToFile_error("Method: WorkerTerminalRelationDAO.getUnresolvedWork; Error:" + sqlException.getMessage());
            if (Constants.isDebug) {
                sqlException.printStackTrace();
            }
            // The relation row is not changed before this is thrown, so the failure costs only
            // this pass for that terminal.
            throw new RuntimeException(sqlException);
        }
        return t;
    }

}
