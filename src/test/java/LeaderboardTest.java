/*
 * Drives the leaderboard inside one running MIDlet against a stub server run as a separate Java
 * process, reached through the HTTP proxy properties. Server and game start once for the class;
 * most tests call restart to build a fresh LeaderboardScreen, wire it into the canvas and the
 * MIDlet, and on a new install delete the ml record store. Most navigation tests begin at the main
 * menu and back out to it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The leaderboard in the running MIDlet, online against stubs/LeaderboardServer.java. */
public class LeaderboardTest extends Phone {
    static Process server;
    static int port;
    static LeaderboardScreen board;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        port = freePort();
        // The stub is a single source file run by the same Java that runs the tests, with its port
        // as the one argument.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LeaderboardServer.java",
                "" + port).redirectErrorStream(true).start();
        // Blocks until the stub writes its first line, errors included, so the game's first
        // request comes after it.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        proxy(port);
        start();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The setting that sends the code's fixed host name to this machine. */
    static void proxy(int to) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + to);
    }

    /** A new leaderboard, initialised as the MIDlet's start does; with no ml, a new install. */
    static void restart(boolean install) throws Exception {
        // listRecordStores gives null when the MIDlet has no stores, so the delete is tried only
        // when one exists.
        if (install && RecordStore.listRecordStores() != null)
            RecordStore.deleteRecordStore("ml");
        board = new LeaderboardScreen();
        // Wired as the MIDlet's start does; tokenHolder must point here too, or the more-games
        // address would read an older board's token.
        board.init(GameMIDlet.getInstance(), (ScreenManager) canvas.menu, canvas);
        canvas.leaderboard = board;
        GameMIDlet.getInstance().tokenHolder = board;
    }

    /** From the main menu: a new account through the entry screens, up to the created message. */
    static void createAccount(String nameKeys, String pin) throws Exception {
        // Row 0 opens the leaderboards and row 1 online scores, whose account message leads on to
        // New account; names are typed by multi-tap, so 2345 spells ADGJ.
        select(0);
        select(1);
        press(LEFT_SOFT);
        select(0);
        press(LEFT_SOFT);
        keys(nameKeys);
        press(LEFT_SOFT);
        keys(pin);
        // The answer comes before the next tick, so no Connecting screen stands between.
        canvas.keyPressed(LEFT_SOFT);
        canvas.tick(50);
        // The sleep between the two ticks leaves the stub time to answer.
        Thread.sleep(300);
        canvas.tick(50);
    }

    /** From the main menu, with no account: the entry screen of the log-in name. */
    static void openLogInName() {
        select(0);
        select(1);
        press(LEFT_SOFT);
        select(1);
        press(LEFT_SOFT);
    }

    /** From the created message: log in with the name filled in, up to the answer. */
    static void logIn(String pin) throws Exception {
        press(LEFT_SOFT);
        select(1);
        // These two presses pass the screens up to the PIN, keeping the filled-in name.
        press(LEFT_SOFT, LEFT_SOFT);
        keys(pin);
        press(LEFT_SOFT);
        until(() -> ListView.title != null && !ListView.title.equals("Connecting"));
    }

    /** The text on screen with its lines joined by spaces, free of where they wrap. */
    static String flat() {
        return text().replace('\n', ' ');
    }

    static void waitForAnswer() throws Exception {
        until(() -> !"Connecting".equals(ListView.title));
    }

    @Test
    public void localScoresEnterTheTopTenAndOutliveARestart() throws Exception {
        restart(true);
        // Ranks trace the inserts: 50 is first, 70 then tops it, 60 falls between them at 2; the
        // empty rows hold 0, so a 0 ranks below all ten and stays out.
        assertEquals(1, board.submitScore(0, new int[] { 50, 3 }, null));
        assertEquals(1, board.submitScore(0, new int[] { 70, 4 }, null));
        assertEquals(2, board.submitScore(0, new int[] { 60, 2 }, null));
        assertEquals(11, board.submitScore(0, new int[] { 0, 9 }, null));
        // Board -1 takes the chip count, shown at the end of the Classic text.
        board.submitScore(-1, new int[] { 25 }, null);
        // No new install: the scores must come back from the record store.
        restart(false);
        select(0);
        select(0);
        assertArrayEquals(new String[] { "Classic", "Timed" }, ListView.rows);
        press(FIRE);
        assertEquals("Classic", ListView.title);
        assertTrue(text().startsWith("1.  70  4 \n2.  60  2 \n3.  50  3 \n4.  0  0 "));
        assertTrue(text().endsWith("Columns:\n  Score  Level\n\nChips: 25"));
        press(LEFT_SOFT);
        assertEquals("Timed", ListView.title);
        assertTrue(text().startsWith("1.  0  0 "));
        press(RIGHT_SOFT);
        assertEquals("Leaderboards", ListView.title);
        press(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals("Sample Game", ListView.title);
    }

    @Test
    public void newAccountEndsOnTheCreatedMessageWithoutBack() throws Exception {
        restart(true);
        createAccount("2345", "1234");
        waitForAnswer();
        // With no right soft key the message can only be left through OK.
        assertEquals("The account ADGJ was created. Log in with its name and PIN.", flat());
        assertEquals("OK", softKey(0));
        assertNull(softKey(1));
        press(LEFT_SOFT);
        assertArrayEquals(new String[] { "New account", "Log in" }, ListView.rows);
        press(RIGHT_SOFT);
    }

    @Test
    public void logInReportsTheChipsAndShowsTheOnlineBoards() throws Exception {
        restart(true);
        createAccount("2346", "4321");
        waitForAnswer();
        // Chips won before the log-in; the chip leaders later list them under ADGM, which 2346
        // spells.
        board.submitScore(-1, new int[] { 30 }, null);
        logIn("4321");
        String token = board.getToken();
        assertNotNull(token);
        assertArrayEquals(new String[] { "Classic", "Timed", "Chip leaders", "My account" }, ListView.rows);
        press(FIRE);
        assertEquals("Classic", ListView.title);
        assertTrue(text().contains(". ADGM:\n   0  0"));
        assertTrue(text().contains("Your rank: "));
        assertTrue(text().contains("\n\nPlayers: "));
        press(LEFT_SOFT, LEFT_SOFT);
        assertEquals("Chip leaders", ListView.title);
        assertTrue(text().contains(". ADGM: 30"));
        press(LEFT_SOFT);
        assertEquals("My account", ListView.title);
        assertTrue(text().startsWith("User: ADGM\n\nSample Game chips: 30"));
        press(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals("Remove account (ADGM)", ListView.rows[2]);
        // Back in the local Classic board, the chips read 0 once the log-in has reported them.
        select(0);
        select(0);
        assertTrue(text().endsWith("Chips: 0"));
        press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
        // The token outlives a restart that keeps the record store, and the more-games address
        // appends it.
        restart(false);
        assertEquals(token, board.getToken());
        select(3);
        press(LEFT_SOFT);
        assertEquals("http://games.example/more?tok=" + token, moreGamesUrl());
        press(RIGHT_SOFT);
    }

    @Test
    public void removedAccountStaysGoneAfterARestart() throws Exception {
        restart(true);
        createAccount("2347", "1111");
        waitForAnswer();
        logIn("1111");
        press(RIGHT_SOFT);
        // Row 2 removes the account; its left soft key confirms and returns to the main menu with
        // the token cleared.
        select(2);
        assertEquals("Remove account", ListView.title);
        press(LEFT_SOFT);
        assertEquals("Sample Game", ListView.title);
        assertNull(board.getToken());
        restart(false);
        assertNull(board.getToken());
        select(0);
        assertEquals(3, ListView.rows.length);
        press(RIGHT_SOFT);
    }

    @Test
    public void answersWithEmptyTextsAreReadAndOnlyADeepSearchEntersNestedObjects() {
        // An empty msg still yields a value; a deep search finds rows inside T-0, while the
        // shallow one at the end yields null.
        JsonNode answer = JsonNode.parse("{\"msg\":\"\",\"T-0\":{\"rows\":0}}");
        assertEquals("", answer.get("msg", true).value);
        assertEquals(0, answer.get("rows", true).value);
        assertNull(answer.get("T-0", true).get("rows", false));
    }

    @Test
    public void helpExplainsTheLeaderboards() throws Exception {
        restart(true);
        select(0);
        select(2);
        assertEquals("Help", ListView.title);
        assertTrue(text().startsWith("Play Sample Game to win"));
        press(RIGHT_SOFT, RIGHT_SOFT);
    }

    @Test
    public void rejectedRequestsShowTheServerMessageAndUnknownAccountsAreForgotten() throws Exception {
        restart(true);
        createAccount("2348", "2222");
        waitForAnswer();
        // A PIN other than the one the account was created with; the stub's message follows the
        // fixed failure text.
        logIn("9999");
        assertEquals("Error", ListView.title);
        assertEquals("The request failed.  Wrong name or PIN.", flat());
        press(RIGHT_SOFT);
        openLogInName();
        // The log-in name stays filled in after a rejection: 2348 spells ADGT, and four deletes
        // then empty it.
        assertEquals("ADGT_", text());
        press(-8, -8, -8, -8);
        // A deleted letter ends the letter: the same key starts a new one.
        keys("7");
        press(-8);
        // After the delete, 7 then 9 gives PW, a name the stub does not know.
        keys("79");
        press(LEFT_SOFT);
        keys("1");
        press(LEFT_SOFT);
        waitForAnswer();
        assertEquals("The request failed.  There is no account PW.", flat());
        press(RIGHT_SOFT);
        openLogInName();
        // After There is no account, the remembered name is dropped and the field is empty.
        assertEquals("_", text());
        press(RIGHT_SOFT, RIGHT_SOFT);
    }

    @Test
    public void unreachableServerShowsTheDefaultTextAndCancelDropsTheRequest() throws Exception {
        restart(true);
        createAccount("2349", "3333");
        waitForAnswer();
        logIn("3333");
        press(RIGHT_SOFT, RIGHT_SOFT);
        try (ServerSocket silent = new ServerSocket(0)) {
            // A port freed by freePort has no listener, so the connection is refused.
            proxy(freePort());
            select(0);
            select(1);
            waitForAnswer();
            assertEquals("The request failed.  The leaderboard server could not be reached.", flat());
            press(RIGHT_SOFT);
            // This socket accepts but stays silent, holding the request at Connecting.
            proxy(silent.getLocalPort());
            select(0);
            select(1);
            assertEquals("Connecting", ListView.title);
            // Waits for the game's connection, so the cancel below hits a request in flight.
            Socket client = silent.accept();
            press(RIGHT_SOFT);
            assertEquals(4, ListView.rows.length);
            // An answer that would end the session reaches a cancelled request and changes nothing.
            client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n{\"retc\":100}".getBytes());
            // Closing the output ends the HTTP/1.0 body; the sleep and tick let the game read it.
            client.shutdownOutput();
            Thread.sleep(300);
            canvas.tick(50);
            assertEquals("Leaderboards", ListView.title);
            assertNotNull(board.getToken());
            client.close();
        } finally {
            proxy(port);
        }
        press(RIGHT_SOFT);
        assertEquals("Sample Game", ListView.title);
    }
}
