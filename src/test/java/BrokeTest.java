import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A second run: German, sound off, the saved profile, and a cash game lost down to the last coins.
 * The steps share one MIDlet and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrokeTest {

    /**
     * Key codes as MicroEmulator delivers them, with '#' arriving as 35.
     */
    static final int SELECT = -5, UP = -1, DOWN = -2, HASH = 35;
    static final String PROFILE = "GameCanvas.current.profile.";

    // The game logic runs inside paint; MicroEmulator prints what it throws and carries on.
    @After
    public void gameLoopNeverThrew() {
        Game.assertNoPaintError();
    }

    @Test
    public void a_germanIsLoaded() throws Exception {
        Game.start();
        Game.reach(1);
        // Two DOWN then SELECT picks the entry that sets langId 2.
        Game.key(DOWN);
        Game.key(DOWN);
        Game.key(SELECT);
        Game.reach(13);
        assertEquals(2, Game.num("GameCanvas.langId"));
        assertEquals(Game.text("de-DE", 162), Game.call("GameCanvas.getWord", 162));
    }

    @Test
    public void b_soundNoKeepsEverySoundSilent() throws Exception {
        // '#' declines sound, and the front end (state 6) follows.
        Game.key(HASH);
        Game.reach(6);
        assertFalse(Game.is(PROFILE + "soundOn"));
        // The stored setting 0 holds 0 as well, so the choice was written and not only held in
        // memory.
        assertEquals(0, (int) (Integer) Game.call("Table.readSetting", 0));
        // Neither the title sound (state 3) nor the menu cue of a cursor move started a player.
        Game.key(DOWN);
        Game.key(UP);
        // Still -1: no player was started, neither by the title nor by the cursor moves.
        assertEquals(-1, Game.num("GameCanvas.current.audio.currentIndex"));
    }

    @Test
    public void c_profileIsFoundAgain() throws Exception {
        // This exceeds the int range, so the round trip checks that coins are stored as a full
        // long.
        Game.set(PROFILE + "coins", 123456789012L);
        Game.set(PROFILE + "autoBlinds", false);
        Game.set(PROFILE + "scrollSpeed", 2);
        Game.set(PROFILE + "soundOn", true);
        Game.call(PROFILE + "commit");
        // Memory now differs from the record in every field that load() reads back.
        Game.set(PROFILE + "coins", 5L);
        Game.set(PROFILE + "autoBlinds", true);
        Game.set(PROFILE + "scrollSpeed", 0);
        Game.set(PROFILE + "soundOn", false);
        Game.call(PROFILE + "load");
        assertEquals(123456789012L, Game.num(PROFILE + "coins"));
        assertFalse(Game.is(PROFILE + "autoBlinds"));
        assertEquals(2, Game.num(PROFILE + "scrollSpeed"));
        // The sound byte is read apart, as the constructor does, and applied after the language.
        Game.set(PROFILE + "soundMode", Game.call("Table.readSetting", (int) Game.num(PROFILE + "slot")));
        Game.call(PROFILE + "apply");
        assertTrue(Game.is(PROFILE + "soundOn"));
    }

    @Test
    public void d_brokePlayerGetsNewBankroll() throws Exception {
        // Exactly the buy-in, so losing the table chips leaves the player with no coins at all.
        Game.set(PROFILE + "coins", 100L);
        Game.key(SELECT); // cash game, bought in with all 100 coins
        Game.reach(7);
        Game.waitFor("first hand", () -> Game.num("GameCanvas.current.game.gamePhase") != 0, 5000);
        // The human loses every chip; the next hand then finds them out and ends the game.
        Game.onUi(() -> {
            // Seat 5 is the human's seat.
            Game.set("GameCanvas.current.game.handState.seats.5.chips", 0L);
            return Game.call("GameCanvas.current.game.nextHand");
        });
        Game.reach(6);
        assertEquals(Game.text("de-DE", 52), Game.get("Table.message"));
        // The broke player starts again with 10000 coins, not with the 0 that remained.
        assertEquals(10000L, Game.num(PROFILE + "coins"));
    }
}
