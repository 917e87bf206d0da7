/*
 * Serves the database connection settings and the base group id as raw strings taken from
 * config.ini. A key that is absent gives null. If the file cannot be read, the failure is logged
 * and every getter returns null.
 */
package svt.PassPro.helpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the key=value settings of config.ini in the application directory once, on first use.
 */
public class SettingsFile {

    /**
     * Filled during class initialisation, so a config.ini edited later is not seen until the JVM
     * restarts.
     */
    private static final Properties settings = load();

    private static Properties load() {
        Properties p = new Properties();
        // Properties.load reads the stream as ISO-8859-1 and accepts '=' or ':' between key and
        // value.
        try (InputStream in = new FileInputStream(Constants.ApplicationDirectoryPath + "config.ini")) {
            p.load(in);
        } catch (IOException ex) {
            Log.logToFile_error("Method: SettingsFile.load; Error:" + ex.getMessage());
        }
        return p;
    }

    /**
     * Returned unparsed: SyncronizerTest passes it to Integer.parseInt, which throws when it is
     * null or not an integer.
     */
    public static String getBasegroupId() {
        return settings.getProperty("basegroup_id");
    }

    public static String getDbHost() {
        return settings.getProperty("db_host");
    }

    public static String getDbPort() {
        return settings.getProperty("db_port");
    }

    public static String getDbName() {
        return settings.getProperty("db_name");
    }

    public static String getDbUser() {
        return settings.getProperty("db_user");
    }

    public static String getDbPassword() {
        return settings.getProperty("db_password");
    }
}
