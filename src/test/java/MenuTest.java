/*
 * Steps through the main menu, Options, Help, More games and text entry of one MIDlet started once
 * for the class. Each test opens its screen from the main menu and backs out to it, and the checks
 * read the state that ListView and Prefs keep in static fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends Phone {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void startsOnTheMainMenu() {
        // Opening and leaving the leaderboards puts the main menu on screen whatever ran before.
        select(0);
        press(RIGHT_SOFT);
        assertEquals("Sample Game", ListView.title);
        assertArrayEquals(new String[] { "Leaderboards", "Options", "Help", "More games", "Exit" }, ListView.rows);
        assertEquals("Select", softKey(0));
        assertEquals("Exit", softKey(1));
    }

    @Test
    public void cursorStopsAtBothEndsAndEachScreenRemembersItsRow() {
        // From row 0 the extra UPs leave the cursor at 0.
        press(UP, UP, UP, UP, UP);
        assertEquals(0, Prefs.selected);
        // The 8 key moves down like DOWN: 0, 1, 2.
        press(DOWN, '8');
        assertEquals(2, Prefs.selected);
        press(DOWN, DOWN, DOWN);
        assertEquals(4, Prefs.selected);
        press('2', UP, UP, UP, UP);
        assertEquals(0, Prefs.selected);
        press(DOWN, FIRE);
        assertEquals("Options", ListView.title);
        assertEquals("Back", softKey(1));
        press(RIGHT_SOFT);
        assertEquals("Sample Game", ListView.title);
        // Back puts the cursor on row 1 again, where 5 opens Options like FIRE.
        assertEquals(1, Prefs.selected);
        press('5');
        assertEquals("Options", ListView.title);
        press(RIGHT_SOFT, LEFT_SOFT);
        assertEquals("Options", ListView.title);
        press(RIGHT_SOFT);
    }

    @Test
    public void soundRowCyclesItsChoicesAndShowsThemWhenBuiltAgain() {
        select(1);
        assertEquals("Sound [On]", ListView.rows[0]);
        // The Sound row has two choices, so RIGHT and LEFT each flip it; value 1 of preference 1
        // means off.
        press(RIGHT);
        assertEquals("Sound [Off]", ListView.rows[0]);
        assertEquals(1, Prefs.getValue(1));
        press(RIGHT);
        assertEquals("Sound [On]", ListView.rows[0]);
        press(LEFT);
        assertEquals("Sound [Off]", ListView.rows[0]);
        press('6', FIRE);
        assertEquals("Sound [Off]", ListView.rows[0]);
        press('4');
        assertEquals("Sound [On]", ListView.rows[0]);
        // Leaving and reopening Options rebuilds the rows, which must show the kept Off; the last
        // RIGHT restores On for later tests.
        press(LEFT, RIGHT_SOFT, FIRE);
        assertEquals("Sound [Off]", ListView.rows[0]);
        press(RIGHT, RIGHT_SOFT);
    }

    @Test
    public void helpScrollsAndClosesAtItsEndOrOnSelect() {
        select(2);
        assertTrue(text().startsWith("HELP"));
        assertNull(softKey(0));
        press(DOWN);
        assertEquals(1, ListView.top);
        // DOWN is pressed until list rows are back, meaning Help closed at its end; the 50 cap
        // stops an endless loop.
        int presses = 1;
        while (ListView.rows == null && presses++ < 50)
            press(DOWN);
        assertTrue(presses > 3);
        assertEquals("Sample Game", ListView.title);
        select(2);
        press(FIRE);
        assertEquals("Sample Game", ListView.title);
    }

    @Test
    public void moreGamesOpensTheAddressWithTheToken() throws Exception {
        select(3);
        assertEquals("More games", ListView.title);
        press(LEFT_SOFT);
        // With no account the token is null, and the address carries it as the text null.
        assertEquals("http://games.example/more?tok=null", moreGamesUrl());
        press(RIGHT_SOFT);
        assertEquals("Sample Game", ListView.title);
    }

    @Test
    public void leaderboardsRowOpensTheLeaderboardMainList() {
        select(0);
        assertEquals(2, Prefs.getLevel());
        assertEquals(0, Prefs.getValue(11));
        assertArrayEquals(new String[] { "Local scores", "Online scores", "Help" }, ListView.rows);
        // The select key reaches the menu as well; the menu's second row (Options) must not open.
        press(DOWN, FIRE);
        assertEquals("Leaderboards", ListView.title);
        assertTrue(text().startsWith("You need an account"));
        press(RIGHT_SOFT);
        assertEquals(0, Prefs.getLevel());
        assertEquals("Sample Game", ListView.title);
    }

    @Test
    public void textEntryTakesMultiTapLettersDigitsAndDeletes() {
        select(0);
        select(1);
        press(LEFT_SOFT);
        select(0);
        press(LEFT_SOFT);
        assertEquals("Choose a user name", ListView.title);
        assertEquals("Back", softKey(1));
        // The first 2 gives A, and the right soft key becomes Delete while the text is not empty.
        press('2');
        assertEquals("A", Prefs.getString(0));
        assertEquals("Delete", softKey(1));
        press('2');
        assertEquals("B", Prefs.getString(0));
        // 1300 ms without a key ends the letter, and the cursor mark appears.
        canvas.tick(1300);
        assertEquals("B_", text());
        // After the pause the 2 starts a new A, and 3, another key, adds D at once.
        press('2', '3');
        assertEquals("BAD", Prefs.getString(0));
        press(RIGHT_SOFT);
        assertEquals("BA", Prefs.getString(0));
        press(-8, -8);
        assertEquals("", Prefs.getString(0));
        assertEquals("Back", softKey(1));
        press('2', LEFT_SOFT);
        assertEquals("Choose a PIN (digits)", ListView.title);
        // The PIN slot keeps a leading plus before the digits.
        keys("12");
        assertEquals("+12", Prefs.getString(0));
        keys("345678901234567890");
        // After 19 digits the 20th, 0, takes the place of the 19th, 9.
        assertEquals("+1234567890123456780", Prefs.getString(0));
        for (int i = 0; i < 20; i++)
            press(-8);
        press(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals("Sample Game", ListView.title);
    }
}
