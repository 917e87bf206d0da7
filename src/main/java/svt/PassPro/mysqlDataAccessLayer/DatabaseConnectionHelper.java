package svt.PassPro.mysqlDataAccessLayer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import svt.PassPro.helpers.SettingsFile;

public class DatabaseConnectionHelper {

    /**
     * Created eagerly and holds no state, so one instance is shared by all threads.
     */
    private static final DatabaseConnectionHelper instance = new DatabaseConnectionHelper();

    public static DatabaseConnectionHelper getInstance() {
        return instance;
    }

    /**
     * Opens a new connection, which the caller closes. scrollTolerantForwardOnly lets
     * WorkerTerminalRelationDAO call first() on its forward-only results.
     */
    public Connection getConnection() throws SQLException {
        String url = "jdbc:mysql://" + SettingsFile.getDbHost() + ":" + SettingsFile.getDbPort() + "/"
                + SettingsFile.getDbName() + "?scrollTolerantForwardOnly=true";
        return DriverManager.getConnection(url, SettingsFile.getDbUser(), SettingsFile.getDbPassword());
    }
}
