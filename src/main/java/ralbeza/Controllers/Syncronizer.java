package ralbeza.Controllers;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import svt.PassPro.helpers.Log;

import ralbeza.DataAccessLayer.AccessCardDAO;
import ralbeza.DataAccessLayer.TerminalDAO;
import ralbeza.DataAccessLayer.WorkerTerminalRelationDAO;
import ralbeza.Helpers.card_DataCreator;
import ralbeza.Models.AccessCard;
import ralbeza.Models.Terminal;
import ralbeza.Models.WorkerTerminalRelation;

/**
 * Polls worker-terminal relations forever and pushes card changes to each terminal, one thread per
 * terminal per pass.
 */
public class Syncronizer {

    WorkerTerminalRelationDAO relationDAO = null;
    Map<Integer, Terminal> terminals = null;
    Map<Integer, AccessCard> cards = null;

    public Syncronizer() {
        relationDAO = new WorkerTerminalRelationDAO();
        // the caches are shared by the per-terminal sync threads
        terminals = Collections.synchronizedMap(new HashMap<>());
        cards = Collections.synchronizedMap(new HashMap<>());
    }

    // Terminals and cards are cached so each relation does not need a new database query
    private Terminal getTerminal(Integer terminalId) {
        Terminal t = terminals.get(terminalId);
        if (t == null) {
            TerminalDAO tDAO = new TerminalDAO();
            t = tDAO.getTerminal(terminalId);
            if (t != null) {
                terminals.put(terminalId, t);
            }
        }
        return t;
    }

    private AccessCard getAccessCard(Integer cardId) {
        AccessCard ac = cards.get(cardId);
        if (ac == null) {
            AccessCardDAO cardDAO = new AccessCardDAO();
            ac = cardDAO.getCard(cardId);
            if (ac != null) {
                cards.put(cardId, ac);
            }
        }
        return ac;
    }
    
    public void run() {
        // Error flags and the caches are cleared at the start of each pass, so failed relations are
        // retried every pass, about 5 seconds apart, with terminals and cards as they are now.
        while (true) {

            relationDAO.clearErrorFlags();
            terminals.clear();
            cards.clear();
            try {
                syncAllTerminal();
            } catch (Exception ex) {
                Log.logToFile_error("Card sync error(" + ex.toString() + "): " + ex.getMessage());
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void delete_relation(int relation_id) {
        relationDAO.deleteRelation(relation_id);
    }

    /**
     * Returns true if the terminal is online. An offline terminal gets error
     * flag 1; a missing terminal causes the relation to be deleted.
     */
    private boolean isTerminalValid(Terminal t, WorkerTerminalRelation relation) {
        try {
            if (!t.isOffline()) {
                return true;
            } else {
                relationDAO.setErrorFlag(relation.getId(), relation.getPosition_in_terminal(), 1);
                return false;
            }
        } catch (NullPointerException ex) {
            Log.logToFile_error("Terminal missing (id:" + relation.getTerminalId() + ")! Relation will be deleted!");
            delete_relation(relation.getId());
            return false;
        }
    }

    /**
     * Waits for every terminal thread before returning, so one pass never overlaps the next and
     * the caches are not cleared mid-pass.
     */
    private void syncAllTerminal() {
        ArrayList<Integer> terminalIds = relationDAO.getDistinctTerminalsFromRelations();
        
        ArrayList<Thread> syncThreads = new ArrayList<>();
        terminalIds.stream().forEach((terminalId) -> {
            // Each terminal gets its own thread, so a slow or offline terminal only delays its own
            // relations.
            Thread t = new Thread(() -> sync(terminalId), "Sync cards-" + terminalId);
            t.start();
            syncThreads.add(t);
        });
        
        syncThreads.stream().forEach(t -> {
            try {
                t.join();
            } catch (InterruptedException e) {}
        });
    }

    /**
     * Processes all unresolved relations of a terminal, uploading or deleting
     * the cards on the device.
     */
    private void sync(Integer terminalId) {
        // Stops when getUnresolvedWork returns null; a relation that is neither resolved nor
        // flagged would be fetched again here.
        WorkerTerminalRelation relation = null;
        Integer upload_count = 0;
        Integer delete_count = 0;
        Integer error_count = 0;
        while ((relation = relationDAO.getUnresolvedWork(terminalId)) != null) {
            try {
                // The 500 ms pause spaces out requests to the same terminal.
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // The terminal is looked up by the relation's terminal id, which may differ from the
            // id this thread was started for.
            Terminal t = getTerminal(relation.getTerminalId());
            AccessCard card = getAccessCard(relation.getCardId());
            if (!isTerminalValid(t, relation)) {
                error_count++;
                continue;
            }
            // A delete needs only the slot, so the card is checked for uploads alone.
            if (!relation.shouldDelete() && !isCardValid(card, relation)) {
                error_count++;
                continue;
            }
            if (relation.shouldDelete()) {
                if (!delete_card(relation, t)) {
                    error_count++;
                } else {
                    // delete_card already set state 0 on success, so this repeats the same update.
                    relationDAO.updateState(relation.getId(), 0, relation.getPosition_in_terminal());
                    delete_count++;
                }
            } else {
                if (!isRelationValid(t, relation)) {
                    error_count++;
                } else if (uploadCard(relation, card, t)) {
                    relationDAO.updateState(relation.getId(), 1, relation.getPosition_in_terminal());
                    upload_count++;
                } else {
                    error_count++;
                }
            }
        }
        // Passes that only hit errors log nothing.
        if (upload_count > 0 || delete_count > 0) {
            Log.logToFile_notification("Card syncronization finished for terminal:" + terminalId 
                    + "! Statistics: " + upload_count + " cards succesfully uploaded and " + delete_count 
                    + " were deleted! Errors found: " + error_count);
        }
    }

    private boolean delete_card(WorkerTerminalRelation relation, Terminal t) {
        String data = "ri=" + relation.getPosition_in_terminal()
                + "&"
                + "del=1";

        Integer errCode = card_DataCreator.sendCardData(t, data);

        // Code 0 is success; code 1 marks the cached terminal offline and falls through to set the
        // error flag, so later relations on it are skipped until the cache is rebuilt.
        switch (errCode) {
            case 0: {
                relationDAO.updateState(relation.getId(), 0, relation.getPosition_in_terminal());
                return true;
            }
            case 1: {
                t.setOffline();
            }
        }
        // The device error code itself is stored as the error flag.
        relationDAO.setErrorFlag(relation.getId(), relation.getPosition_in_terminal(), errCode);
        return false;
    }
    
    private boolean uploadCard(WorkerTerminalRelation relation, AccessCard card, Terminal t) {
        // The user name and card number are URL-encoded, so spaces, '&' or '=' stay in their field.
        String data = "ri=" + relation.getPosition_in_terminal()
                + "&uname=" + URLEncoder.encode(String.valueOf(card.getUserName()), StandardCharsets.UTF_8)
                + "&cardnr=" + URLEncoder.encode(card.getNumber(), StandardCharsets.UTF_8) + "&act=1&save=1";
        Integer errCode = card_DataCreator.sendCardData(t, data);

        // Same codes as delete_card: 0 success, 1 marks the cached terminal offline before
        // flagging.
        switch (errCode) {
            case 0: {
                relationDAO.updateState(relation.getId(), 0, relation.getPosition_in_terminal());
                return true;
            }
            case 1: {
                t.setOffline();
            }
        }
        relationDAO.setErrorFlag(relation.getId(), relation.getPosition_in_terminal(), errCode);
        return false;
    }

    /**
     * Assigns a free slot in the terminal to a relation without a position (-1).
     * Returns false and sets error flag 10 when no slot up to 4999 is left.
     */
    private boolean isRelationValid(Terminal t, WorkerTerminalRelation relation) {
        if (relation.getPosition_in_terminal() == -1) {
            int position = relationDAO.getNewUnusedPosition(relation.getTerminalId());
            if (position > 4999) {
                Log.logToFile_error("No more empty slots for access cards in terminal " + t.getName() + "(" + t.getId() + ")");
                relationDAO.setErrorFlag(relation.getId(), relation.getPosition_in_terminal(), 10);
                return false;
            } else {
                // The new position is only set on this object; it reaches the database through the
                // later updateState or setErrorFlag call.
                relation.setPosition_in_terminal(position);
            }
        }
        return true;
    }
    
    /**
     * Checks that the card to upload exists and has a positive numeric card number.
     * A missing card causes the relation to be deleted; an invalid number sets
     * error flag 11 (not positive) or 12 (not numeric).
     */
    private boolean isCardValid(AccessCard card, WorkerTerminalRelation relation) {
        try {
            // Long.parseLong throws NumberFormatException for null, so a null number gets flag 12,
            // while a null card gets deletion.
            if (Long.parseLong(card.getNumber()) <= 0) {
                relationDAO.setErrorFlag(relation.getId(), relation.getPosition_in_terminal(), 11);
                return false;
            } else {
                return true;
            }
        } catch (NullPointerException ex) {
            Log.logToFile_error("Card missing (id:" + relation.getCardId() + ")! Relation will be deleted!");
            delete_relation(relation.getId());
            return false;
        } catch (NumberFormatException ex) {
            Log.logToFile_error("Card number error: " + card.getNumber() + " (id:" + relation.getCardId() + ")! Relation will be deleted!");
            //Card number missing or corrupted:
            relationDAO.setErrorFlag(relation.getId(), relation.getPosition_in_terminal(), 12);
            return false;
        }
    }

}
