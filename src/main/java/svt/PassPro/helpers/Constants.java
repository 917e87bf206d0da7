package svt.PassPro.helpers;

import java.io.File;

public class Constants {

    // When true the DAOs also print the stack trace of each logged SQL error.
    public static final boolean isDebug = false;

    // config.ini and the log file are kept in the program's working directory.
    public static final String ApplicationDirectoryPath = System.getProperty("user.dir") + File.separator;
}
