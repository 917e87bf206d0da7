/*
 * Entry point that logs which config file is used and then hands control to the sync loop, which
 * never returns on its own.
 */
package ralbeza;

import svt.PassPro.helpers.Constants;
import svt.PassPro.helpers.Log;

import ralbeza.Controllers.Syncronizer;

public class RalbeZa {

    public static void main(String[] args) {
        Log.logToFile_notification("Using ini file: " + Constants.ApplicationDirectoryPath + "config.ini");
        try {
            Syncronizer syncer = new Syncronizer();
            syncer.run();
        } catch (Exception all) {
            // An exception with no message is printed as a stack trace, since a log line would
            // carry no detail.
            if (all.getMessage() == null || all.getMessage().isEmpty()) {
                all.printStackTrace();
            } else {
                Log.logToFile_error("Method: RalbeZa.main; Error:" + all.getMessage());
            }
        }
    }
}
