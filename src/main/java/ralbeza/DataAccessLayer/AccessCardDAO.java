/*
 * Loads one access card by id for the card sync loop, joining the workers table so the card
 * carries its owner's name for upload. Each call opens its own connection from the shared
 * connection helper, and try-with-resources closes the connection, statement and result set even
 * when the query fails.
 */
package ralbeza.DataAccessLayer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import svt.PassPro.helpers.Constants;
import svt.PassPro.helpers.Log;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import ralbeza.Models.AccessCard;

public class AccessCardDAO {

    public AccessCardDAO() {
    }

    /**
     * Returns null when no card row exists, and the caller deletes the relation; a query error is
     * thrown, so the relation is kept for a later pass.
     */
    public AccessCard getCard(Integer cardId) {
        AccessCard ac = null;
        try (Connection connection = DatabaseConnectionHelper.getInstance().getConnection()) {
            // The LEFT JOIN still returns a card whose worker row is gone, with a null worker
            // name.
            String query = "SELECT c.id as cardId, c.w_id as workerId, c.card_number as cardNumber, w.name as workerName FROM access_cards as c \n"
                    + "LEFT JOIN workers as w ON c.w_id = w.id \n"
                    + "WHERE c.id = ? \n";

            try (PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setInt(1, cardId);
                try (ResultSet resultSet = statement.executeQuery()) {
                    // Only the first row is read.
                    if (resultSet.next()) {
                        ac = new AccessCard(resultSet.getInt("cardId"), resultSet.getString("workerName"), resultSet.getString("cardNumber"));
                    }
                }
            }
        } catch (SQLException sqlException) {
            Log.logToFile_error("Method: WorkerTerminalRelationDAO.getUnresolvedWork; Error:" + sqlException.getMessage());
            if (Constants.isDebug) {
                sqlException.printStackTrace();
            }
            // The unchecked wrapper escapes sync and ends that terminal's thread for this pass.
            // The relation row is left untouched, so the next pass picks it up again.
            throw new RuntimeException(sqlException);
        }
        return ac;
    }

}
