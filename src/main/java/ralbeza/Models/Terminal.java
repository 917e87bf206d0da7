package ralbeza.Models;

import java.io.Serializable;

public class Terminal implements Serializable {

    private Integer id;
    private String ip;
    private String name;
    private String username;
    private String password;
    // Set when the terminal could not be reached; a terminal read from the database starts online.
    private boolean offline = false;

    public Terminal(int id, String ip, String name, String username, String password) {
        this.id = id;
        this.ip = ip;
        this.name = name;
        this.username = username;
        this.password = password;
    }

    public Integer getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isOffline() {
        return offline;
    }

    /**
     * The flag can only be raised: nothing in this class clears it, so once marked, this object
     * stays offline.
     */
    public void setOffline() {
        this.offline = true;
    }
}
