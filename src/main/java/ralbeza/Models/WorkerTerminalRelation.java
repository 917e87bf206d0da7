/*
 * Holds one link between a card and a terminal, with a current state, a correct state and a
 * position within that terminal, as a serializable object. Only the id is used for hashing and
 * equality, so the setters can change every other field without changing how the object compares.
 * shouldDelete checks the correct state to decide whether the link should be removed.
 */
package ralbeza.Models;

import java.io.Serializable;

public class WorkerTerminalRelation implements Serializable {

    private Integer id;
    private Integer cardId;
    private Integer tId;
    private Integer state;
    private Integer correctState;
    private Integer position_in_terminal;

    /**
     * The int parameters are boxed into Integer fields, so id is the only field that can start out
     * null.
     */
    public WorkerTerminalRelation(Integer id, int cardId, int tId,
                                  int state, int correctState, int position_in_terminal) {
        this.id = id;
        this.cardId = cardId;
        this.tId = tId;
        this.state = state;
        this.correctState = correctState;
        this.position_in_terminal = position_in_terminal;
    }


    public Integer getId() {
        return id;
    }

    public Integer getCardId() {
        return cardId;
    }

    public Integer getTerminalId() {
        return tId;
    }

    public Integer getState() {
        return state;
    }

    public Integer getCorrectState() {
        return correctState;
    }

    public Integer getPosition_in_terminal() {
        return position_in_terminal;
    }

    public void setCardId(Integer cardId) {
        this.cardId = cardId;
    }



    public void setTerminalId(Integer tId) {
        this.tId = tId;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setCorrectState(Integer correctState) {
        this.correctState = correctState;
    }

    public void setPosition_in_terminal(Integer position_in_terminal) {
        this.position_in_terminal = position_in_terminal;
    }


    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof WorkerTerminalRelation)) {
            return false;
        }
        WorkerTerminalRelation other = (WorkerTerminalRelation)object;
        // Two relations whose ids are both null pass this check and compare equal, which matches
        // the shared hash of 0.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ralbeza.Models.WorkerTerminalRelation[ id=" + id + " ]";
    }

    public boolean shouldDelete() {
        // The Integer is unboxed for the comparison, so a correct state set to null throws
        // NullPointerException here; 0 gives true and 1 gives false.
        return this.getCorrectState()==0;
    }
}
