/*
 * Integration tests for the running service. RalbeZa.main is started once on a daemon thread after
 * five tables are emptied. The tests then insert workers, cards, terminals and relations over
 * JDBC, and poll worker_terminal_relation rows and the log file until the service has reached the
 * expected state. Each test starts its own TerminalStandIn HTTP servers on ports the OS picks, but
 * all tests share the database, the running service and the log. Every database access goes
 * through update or column, and every wait except one fixed sleep goes through await, which gives
 * up after 30 seconds.
 */
package ralbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import svt.PassPro.helpers.Log;
import svt.PassPro.helpers.SettingsFile;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;
import terminal.TerminalStandIn;

/**
 * Runs the service as RalbeZa starts it, against the database of config.ini and terminal
 * stand-ins, and checks what each pass leaves behind. Each test uses terminals of its own.
 */
class SyncronizerTest {

    /**
     * Evaluated during class initialisation, so a missing or non-numeric basegroup_id fails every
     * test in the class before any of them runs.
     */
    static final int BASE_GROUP = Integer.parseInt(SettingsFile.getBasegroupId());

    @BeforeAll
    static void startService() throws Exception {
        // Empties these tables before the service starts, so each run begins with no rows from
        // earlier runs.
        for (String table : new String[] {"workers", "access_cards", "terminals",
                "terminal_workstation_relations", "worker_terminal_relation"}) {
            update("DELETE FROM " + table);
        }
        // A daemon thread keeps the service running while the tests poll, without keeping the JVM
        // alive once they finish.
        Thread service = new Thread(() -> RalbeZa.main(new String[0]), "RalbeZa");
        service.setDaemon(true);
        service.start();
    }

    @Test
    void uploadsCardIntoNewSlotAndLogsStatistics() throws Exception {
        TerminalStandIn device = new TerminalStandIn(0, "admin", "secret");
        int t = terminal(device, "secret", BASE_GROUP);
        // The arguments are state 0, correct_state 1 and position -1. The test expects the service
        // to raise state to 1 and write a slot into position_in_terminal.
        int r = relation(card("Lee & Co", "1234"), t, 0, 1, -1);

        await(() -> column(r, "state") == 1);
        // The slot key is the position the service wrote back, and the value is TerminalStandIn's
        // "uname;cardnr;act" join. The '&' in "Lee & Co" therefore has to be URL-encoded by the
        // sender, or the form split would cut the name short.
        assertEquals("Lee & Co;1234;1", device.slots.get(String.valueOf(column(r, "position_in_terminal"))));
        // The statistics line is matched word for word, including its spellings.
        await(() -> log().contains("Card syncronization finished for terminal:" + t
                + "! Statistics: 1 cards succesfully uploaded and 0 were deleted!"));
        device.stop();
    }

    @Test
    void deletesCardFromItsSlotAlsoWhenTheCardIsGone() throws Exception {
        TerminalStandIn device = new TerminalStandIn(0, "admin", "secret");
        // Slots 7 and 8 are already filled. They match the two relations below, which have state
        // 1, correct_state 0 and positions 7 and 8.
        device.slots.put("7", "Bob Ray;555;1");
        device.slots.put("8", "Cy Dee;556;1");
        int t = terminal(device, "secret", BASE_GROUP);
        int r = relation(card("Bob Ray", "555"), t, 1, 0, 7);
        // 999998 is used as a card id that no inserted card has. This relation holds slot 8 but
        // has no card, and its slot is still expected to be cleared.
        int noCard = relation(999998, t, 1, 0, 8);

        // In deletesRelationsWithoutCardOrTerminal, a cardless relation that should be added is
        // deleted. This one, which should be removed, is expected to stay, with state 0.
        await(() -> column(r, "state") == 0 && column(noCard, "state") == 0);
        assertTrue(device.slots.isEmpty());
        device.stop();
    }

    @Test
    void reusesFreedSlotElseTakesOnePastHighestUpTo4999() throws Exception {
        TerminalStandIn device = new TerminalStandIn(0, "admin", "secret");
        int c = card("Cy Dee", "77");
        // All three terminals point at the same TerminalStandIn and so share one slot map. The
        // test checks only the positions stored in the database.
        int reusing = terminal(device, "secret", BASE_GROUP);
        // This relation is off and should stay off, yet it holds slot 3. The expected result is
        // that slot 3 moves to the relation below and this one's position becomes -1.
        int freed = relation(c, reusing, 0, 0, 3);
        int reused = relation(c, reusing, 0, 1, -1);
        int past = terminal(device, "secret", BASE_GROUP);
        // With slots 20 and 25 taken, the new card is expected at 25 + 1 = 26: one past the
        // highest slot, not the gap at 21.
        relation(c, past, 1, 1, 20);
        relation(c, past, 1, 1, 25);
        int next = relation(c, past, 0, 1, -1);
        int full = terminal(device, "secret", BASE_GROUP);
        // Slot 4999 is taken, so one past the highest would be 5000. The relation below is
        // expected to end with error_on_sync 10, state 0 and a log line naming the terminal.
        relation(c, full, 1, 1, 4999);
        int noSlot = relation(c, full, 0, 1, -1);

        await(() -> column(reused, "state") == 1 && column(next, "state") == 1);
        assertEquals(3, column(reused, "position_in_terminal"));
        assertEquals(-1, column(freed, "position_in_terminal"));
        assertEquals(26, column(next, "position_in_terminal"));
        await(() -> column(noSlot, "error_on_sync") == 10);
        assertEquals(0, column(noSlot, "state"));
        assertTrue(log().contains("No more empty slots for access cards in terminal Door(" + full + ")"));
        device.stop();
    }

    @Test
    void flagsErrorsAndRetriesThemWithTerminalAndCardAsTheyAreNow() throws Exception {
        TerminalStandIn device = new TerminalStandIn(0, "admin", "secret");
        int port = freePort();
        // Nothing listens on port yet, so a POST to it cannot connect. The expected flag 1 matches
        // what card_DataCreator.sendCardData returns for an unreachable terminal.
        int unreachable = relation(card("Di Eve", "1"), terminal(port, "secret", BASE_GROUP), 0, 1, -1);
        // The password "wrong" builds an Authorization header that TerminalStandIn does not
        // expect, so it answers 401, which sendCardData returns unchanged.
        int refused = relation(card("Di Eve", "1"), terminal(device, "wrong", BASE_GROUP), 0, 1, -1);
        int t = terminal(device, "secret", BASE_GROUP);
        int zeroCard = card("Ed Fox", "0");
        // Card number "0" is expected to give flag 11 and "12ab" flag 12. No slot is written for
        // either.
        int notPositive = relation(zeroCard, t, 0, 1, -1);
        int notNumeric = relation(card("Ed Fox", "12ab"), t, 0, 1, -1);

        await(() -> column(unreachable, "error_on_sync") == 1);
        await(() -> column(refused, "error_on_sync") == 401);
        await(() -> column(notPositive, "error_on_sync") == 11);
        await(() -> column(notNumeric, "error_on_sync") == 12);
        assertTrue(device.slots.isEmpty());
        assertTrue(log().contains("Card number error: 12ab"));

        // the flags are cleared and the relations tried again with the terminal and card as they are now
        TerminalStandIn revived = new TerminalStandIn(port, "admin", "secret");
        // Only the card row changes here. The relation rows still carry flags 1 and 11 from above.
        update("UPDATE access_cards SET card_number = '42' WHERE id = ?", zeroCard);
        await(() -> column(unreachable, "state") == 1 && column(notPositive, "state") == 1);
        assertEquals("Di Eve;1;1", revived.slots.get(String.valueOf(column(unreachable, "position_in_terminal"))));
        assertEquals("Ed Fox;42;1", device.slots.get(String.valueOf(column(notPositive, "position_in_terminal"))));
        revived.stop();
        device.stop();
    }

    @Test
    void deletesRelationsWithoutCardOrTerminal() throws Exception {
        TerminalStandIn device = new TerminalStandIn(0, "admin", "secret");
        int c = card("Flo Gil", "9");
        int deletedTerminal = terminal(device, "secret", BASE_GROUP);
        // deleted = 1 here and terminal_type 3 below both lead to the relation being deleted. The
        // "Terminal missing" line is checked only for the first.
        update("UPDATE terminals SET deleted = 1 WHERE id = ?", deletedTerminal);
        int typeThree = terminal(device, "secret", BASE_GROUP);
        update("UPDATE terminals SET terminal_type = 3 WHERE id = ?", typeThree);
        int onDeleted = relation(c, deletedTerminal, 0, 1, -1);
        int onTypeThree = relation(c, typeThree, 0, 1, -1);
        // 999999 is used as a card id that no inserted card has, on a terminal of its own.
        int noCard = relation(999999, terminal(device, "secret", BASE_GROUP), 0, 1, -1);

        // column gives null only when the row no longer exists, so these comparisons test for
        // deletion.
        await(() -> column(onDeleted, "id") == null && column(onTypeThree, "id") == null
                && column(noCard, "id") == null);
        assertTrue(log().contains("Terminal missing (id:" + deletedTerminal + ")! Relation will be deleted!"));
        assertTrue(log().contains("Card missing (id:999999)! Relation will be deleted!"));
        assertTrue(device.slots.isEmpty());
        device.stop();
    }

    @Test
    void keepsRelationsWhoseTerminalOrCardCannotBeReadForNow() throws Exception {
        TerminalStandIn device = new TerminalStandIn(0, "admin", "secret");
        int t = terminal(device, "secret", BASE_GROUP);
        for (String table : new String[] {"terminals", "access_cards"}) {
            int r = relation(card("Hal Ivy", "64"), t, 0, 1, -1);
            // Only log text written after this point is searched, so the error seen in the first
            // iteration cannot satisfy the second.
            int seen = log().length();
            // After the rename, every query on the table fails with MySQL's "Table 'schema.table'
            // doesn't exist" message. The next line expects the schema to be ralbeza.
            update("RENAME TABLE " + table + " TO unreadable");
            try {
                await(() -> log().substring(seen).contains("Table 'ralbeza." + table + "' doesn't exist"));
                // A second more gives the service time to act on the failure. Meanwhile the
                // relation must stay at state 0 and must not be deleted, or column would throw on
                // the null.
                Thread.sleep(1000);
                assertEquals(0, column(r, "state"));
            } finally {
                // The rename is undone in finally, so a failed assertion does not leave the table
                // missing for the other tests that share the database.
                update("RENAME TABLE unreadable TO " + table);
            }
            // Once the table is back, the same relation is expected to sync, so the failed read
            // only postponed it.
            await(() -> column(r, "state") == 1);
        }
        device.stop();
    }

    @Test
    void syncsOnlyTerminalsOfTheBaseGroup() throws Exception {
        TerminalStandIn other = new TerminalStandIn(0, "admin", "secret");
        TerminalStandIn device = new TerminalStandIn(0, "admin", "secret");
        int c = card("Gus Hal", "31");
        // This terminal is in group BASE_GROUP + 1. Waiting until inside reaches state 1 gives the
        // service time in which it could have synced outside.
        int outside = relation(c, terminal(other, "secret", BASE_GROUP + 1), 0, 1, -1);
        int inside = relation(c, terminal(device, "secret", BASE_GROUP), 0, 1, -1);

        await(() -> column(inside, "state") == 1);
        assertEquals(0, column(outside, "state"));
        assertTrue(other.slots.isEmpty());
        other.stop();
        device.stop();
    }

    // helpers

    static int freePort() throws Exception {
        // Port 0 lets the OS choose a free port. Closing the socket on return leaves that port
        // with nothing listening until a server binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static int terminal(TerminalStandIn device, String password, int group) throws Exception {
        return terminal(device.port, password, group);
    }

    static int terminal(int port, String password, int group) throws Exception {
        // Every terminal gets the name Door and the username admin; only the port and the password
        // vary. The second insert places the terminal in a group.
        int t = update("INSERT INTO terminals (ip, name, username, password) VALUES (?, 'Door', 'admin', ?)",
                "127.0.0.1:" + port, password);
        update("INSERT INTO terminal_workstation_relations (terminal_id, base_terminal_group) VALUES (?, ?)", t, group);
        return t;
    }

    static int card(String name, String number) throws Exception {
        // Each card gets a worker row of its own, so two cards with the same name stay separate.
        int w = update("INSERT INTO workers (name) VALUES (?)", name);
        return update("INSERT INTO access_cards (w_id, card_number) VALUES (?, ?)", w, number);
    }

    static int relation(int card, int t, int state, int correctState, int position) throws Exception {
        return update("INSERT INTO worker_terminal_relation (card_id, t_id, state, correct_state, position_in_terminal)"
                + " VALUES (?, ?, ?, ?, ?)", card, t, state, correctState, position);
    }

    /** Runs a statement and returns the generated id, if any. */
    static int update(String sql, Object... values) throws Exception {
        // Each statement runs on its own connection, which auto-commits by JDBC default, so the
        // running service can see the change at once.
        try (Connection c = DatabaseConnectionHelper.getInstance().getConnection();
                PreparedStatement s = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                s.setObject(i + 1, values[i]);
            }
            s.executeUpdate();
            try (ResultSet keys = s.getGeneratedKeys()) {
                // DELETE, UPDATE and RENAME generate no key, so they return 0.
                return keys.next() ? keys.getInt(1) : 0;
            }
        }
    }

    /** A column of a relation, or null when the relation is gone. */
    static Integer column(int relation, String name) {
        try (Connection c = DatabaseConnectionHelper.getInstance().getConnection();
                PreparedStatement s = c.prepareStatement("SELECT " + name + " FROM worker_terminal_relation WHERE id = ?")) {
            s.setInt(1, relation);
            try (ResultSet rs = s.executeQuery()) {
                // getInt gives 0 for an SQL NULL, so null here means only that no row has this id.
                return rs.next() ? rs.getInt(1) : null;
            }
        } catch (Exception ex) {
            // The SQL error is wrapped in an unchecked exception, so column can be called inside
            // BooleanSupplier lambdas.
            throw new RuntimeException(ex);
        }
    }

    static String log() {
        try {
            // The whole file is read on every call. Callers that need only new text take a
            // substring, as keepsRelationsWhoseTerminalOrCardCannotBeReadForNow does.
            return Files.readString(Path.of(Log.LogFilePath));
        } catch (Exception ex) {
            // A missing or unreadable log reads as empty, so conditions on it stay false until the
            // file appears.
            return "";
        }
    }

    /** Waits up to 30 seconds, a few passes, for the condition. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 300 rounds of 100 ms make the 30-second limit.
        for (int i = 0; i < 300; i++) {
            // Comparing a null from column with an int unboxes it and throws NullPointerException.
            // That is treated as not reached yet, so the wait goes on.
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (NullPointerException relationGone) {
            }
            Thread.sleep(100);
        }
        fail("condition not reached within 30 seconds");
    }
}
