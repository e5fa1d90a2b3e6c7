import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.log.Logger;

/**
 * A JAD with a "more games" URL for English and HO-BuySetup "menu,exit": the menu gets the link
 * entry and EXIT first asks whether to follow the link. With HO-Platform-Request-No-Exit the
 * game carries on after the platform request.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkTest {

    /**
     * 42 and 35 are the character codes of '*' and '#'.
     */
    static final int SELECT = -5, UP = -1, STAR = 42, HASH = 35;
    static final String URL = "http://localhost:8080/more";
    // What MicroEmulator logs; Headless answers platformRequest by logging the URL.
    static final List<String> log = new Vector<String>();

    // The game logic runs inside paint; MicroEmulator prints what it throws and carries on.
    @After
    public void gameLoopNeverThrew() {
        Game.assertNoPaintError();
    }

    @BeforeClass
    public static void toFrontEnd() throws Exception {
        // The appender is added before start, so the log line of the platform request is never
        // missed.
        Logger.addAppender(event -> log.add(event.getMessage()));
        Game.start("HO-URL-en-GB: " + URL, "HO-BuySetup: menu,exit", "HO-Platform-Request-No-Exit: true");
        Game.reach(1);
        Game.key(SELECT); // English
        Game.key(SELECT); // sound on
        Game.reach(6);
    }

    @Test
    public void a_exitQuestionFollowsTheLink() throws Exception {
        Game.waitFor("menu built", () -> Game.get("GameCanvas.current.table.items") != null, 5000);
        // EXIT (2) is the last item, so UP from the first one wraps to it.
        assertArrayEquals(new int[] { 3, 4, 5, 64, -1, 2 }, (int[]) Game.get("GameCanvas.current.table.items"));
        Game.key(UP); // wraps to EXIT, after the link entry
        Game.key(SELECT);
        assertEquals(Game.text("en-GB", 161), Game.get("Table.message"));
        Game.key(STAR);
        // Headless logs the URL instead of opening it. The log line is the only sign the request
        // went out.
        Game.waitFor("platform request", () -> log.stream().anyMatch(m -> m.endsWith("following URL: " + URL)), 5000);
        // With HO-Platform-Request-No-Exit the MIDlet goes back to the front end rather than
        // ending.
        Game.reach(6);
        assertTrue(Game.running());
    }

    @Test
    public void b_declineGoesToAboutScreen() throws Exception {
        Game.key(SELECT);
        // '#' declines the link, and EXIT then goes on to state 9.
        Game.key(HASH);
        assertEquals(9, Game.num("GameCanvas.state"));
    }
}
