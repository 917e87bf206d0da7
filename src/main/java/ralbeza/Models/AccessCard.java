/*
 * Serializable value for one access card: its id, the holder's name and the card number. Only the
 * name and the number have getters.
 */
package ralbeza.Models;

import java.io.Serializable;

public class AccessCard implements Serializable {

    private Integer id;
    private String userName;
    private String number;

    public AccessCard(int id, String userName, String number) {
        this.id = id;
        this.userName = userName;
        this.number = number;
    }

    public String getUserName() {
        return userName;
    }

    public String getNumber() {
        return number;
    }
}
