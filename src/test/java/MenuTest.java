import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Around the hands: pausing and the in-game menu of a cash game, then the tournament's blind
 * levels and the custom game's speed. The steps share one MIDlet and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static final int SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, HASH = 35;
    static final String G = Game.GAME, P = "GameCanvas.current.profile.", FRAMES = "GameCanvas.current.scene.frames";

    // The game logic runs inside paint; MicroEmulator prints what it throws and carries on.
    @After
    public void gameLoopNeverThrew() {
        Game.assertNoPaintError();
    }

    @Test
    public void a_pauseFreezesAnAiTurn() throws Exception {
        Game.boot();
        Game.key(SELECT);
        Game.reach(7);
        // MicroEmulator pauses the MIDlet (its window minimised) while an AI seat waits its turn.
        Game.waitFor("an AI turn", () -> (Boolean) Game.onUi(() -> {
            // An AI seat's turn is waiting when the game is armed and a turn is active. Both are
            // read on the UI thread, so they agree.
            boolean ai = Game.is(G + "armed") && Game.is("GameCanvas.current.turnActive");
            if (ai) {
                // The pause is called inside the same onUi step that saw the turn waiting, so the
                // seat cannot act in between.
                MIDletBridge.getMIDletAccess().pauseApp();
            }
            return ai;
        }), 30000);
        // The seat and the frame count are snapshot together. If either moves while paused, the
        // turn was not frozen.
        String turn = Game.get(G + "activeSeat") + " " + Game.get(FRAMES);
        Thread.sleep(1000);
        // Restoring the window redraws, but only a key resumes.
        Game.onUi(() -> {
            MIDletBridge.getMIDletAccess().startApp();
            return null;
        });
        Thread.sleep(200);
        assertTrue(Game.is("GameCanvas.current.turnActive"));
        assertTrue(Game.is(G + "armed"));
        assertEquals(turn, Game.get(G + "activeSeat") + " " + Game.get(FRAMES));
        // The key that resumes does nothing else: '#' would open the menu.
        Game.key(HASH);
        assertFalse((Boolean) Game.call("Table.isPaused"));
        assertEquals(0, Game.num("Table.overlay"));
        // The same seat then acts.
        Game.waitFor("the seat acts", () -> !Game.is(G + "armed"), 5000);
        assertEquals(turn.split(" ")[0], Game.get(G + "activeSeat").toString());
    }

    @Test
    public void b_menuTogglesHelpAndQuit() throws Exception {
        Game.key(HASH);
        assertEquals(1, Game.num("Table.overlay"));
        Game.key(UP);
        // The menu has four items, and UP from item 0 wraps to 3.
        assertEquals(3, Game.num(G + "menuCursor"));
        Game.key(DOWN);
        assertEquals(0, Game.num(G + "menuCursor"));
        // Auto blinds (item 0) and sound (item 1) flip and are saved; load() reads them back.
        Game.key(RIGHT);
        Game.key(DOWN);
        Game.key(SELECT);
        assertFalse(Game.is(P + "autoBlinds"));
        assertTrue(Game.is(P + "soundOn"));
        // The value in memory is made wrong on purpose. Only the saved value can bring load back
        // to false.
        Game.set(P + "autoBlinds", true);
        Game.call(P + "load");
        assertFalse(Game.is(P + "autoBlinds"));
        // Byte 0 of the profile record is the sound switch.
        assertEquals(1, (int) (Integer) Game.call("Table.readSetting", 0));
        // LEFT flips auto blinds back, so later hands need no blind prompt.
        Game.key(UP);
        Game.key(LEFT);
        assertTrue(Game.is(P + "autoBlinds"));
        // Help (item 2): pages 1 to helpPageCount + 1, held at both ends; '#' returns to the menu.
        Game.key(DOWN);
        Game.key(DOWN);
        Game.key(SELECT);
        assertTrue(Game.is("Table.helpScreen"));
        Game.key(UP);
        assertEquals(1, Game.num(G + "helpPage"));
        long last = Game.num(G + "helpPageCount") + 1;
        // The loop presses DOWN one more time than the number of pages, to show the last page
        // holds.
        for (int i = 0; i <= last; i++) {
            Game.key(DOWN);
        }
        assertEquals(last, Game.num(G + "helpPage"));
        Game.key(HASH);
        assertFalse(Game.is("Table.helpScreen"));
        // Quit (item 3) asks with NO highlighted; LEFT/RIGHT toggle; NO goes back to the table.
        Game.key(DOWN);
        Game.key(SELECT);
        assertTrue(Game.is("Table.quitScreen"));
        // No border means NO is highlighted.
        assertFalse(Game.is("Table.showBorder"));
        Game.key(RIGHT);
        assertTrue(Game.is("Table.showBorder"));
        Game.key(LEFT);
        Game.key(SELECT);
        assertEquals(0, Game.num("Table.overlay"));
        // State 7 is play, so NO leaves the game running.
        assertEquals(7, Game.num("GameCanvas.state"));
        // YES keeps the table's gain or loss so far, saved at once.
        Game.turn();
        // The gain or loss is the human's stack less the 1000 bought in.
        long coins = Game.num(P + "coins") + Game.num(Game.HAND + "seats.5.chips") - 1000;
        Game.leave();
        // Zeroing in memory means only the saved record can give the expected coins back.
        Game.set(P + "coins", 0L);
        Game.call(P + "load");
        assertEquals(coins, Game.num(P + "coins"));
    }

    @Test
    public void c_tournamentBlindsDoubleAtHandSix() throws Exception {
        Game.key(DOWN);
        Game.key(SELECT);
        Game.reach(7);
        Game.turn();
        // Five hands are past: the next is the sixth.
        Game.set(G + "hands", 5);
        // '3' folds, which ends the fifth hand.
        Game.key('3');
        Game.results();
        Game.key(SELECT);
        Game.waitFor("blinds screen", () -> Game.num("GameSettings.view.subMode") == 5, 5000);
        // The hand waits behind the screen: no blind is posted.
        Thread.sleep(500);
        // With the blinds screen up no blind is posted, so the bet to match stays 0.
        assertEquals(0, Game.num(Game.HAND + "currentBet"));
        Game.key(SELECT);
        assertEquals(0, Game.num("GameSettings.view.subMode"));
        // The small blind was 10 at the start (see the next step), so it has doubled to 20.
        assertEquals(20, Game.num("Table.smallBlind"));
        // The human's first turn is preflop: the big blind of 40 is in.
        Game.turn();
        // Raises may already be in, so only the lower bound is checked.
        assertTrue(Game.num(Game.HAND + "currentBet") >= 40);
        Game.leave();
    }

    @Test
    public void d_newTournamentStartsAtTheFirstBlinds() throws Exception {
        Game.key(DOWN);
        Game.key(SELECT);
        Game.reach(7);
        Game.turn();
        assertEquals(10, Game.num("Table.smallBlind"));
        Game.leave();
    }

    @Test
    public void e_customGameKeepsItsSpeedAndRunsOnAfterAFold() throws Exception {
        Game.key(DOWN);
        Game.key(DOWN);
        Game.key(SELECT);
        // Speed NORMAL (1) -> FAST (0), then PLAY.
        Game.key(RIGHT);
        // RIGHT changes NORMAL (1) to FAST (0).
        assertEquals(0, Game.num(P + "scrollSpeed"));
        Game.key(DOWN);
        Game.key(SELECT);
        Game.reach(7);
        Game.turn();
        // Loader event 5 left the chosen speed; the other modes reset it to 1.
        assertEquals(0, Game.num(P + "scrollSpeed"));
        Game.key('3');
        assertTrue(Game.is("Dialog.suspended"));
        // No AI seat waits out the 11 frames of its turn: it acts once the view is still.
        long[] since = { -1 };
        Game.waitFor("results", () -> (Boolean) Game.onUi(() -> {
            long frame = Game.num(FRAMES);
            // since holds the frame at which the current armed period began, and -1 while nothing
            // is armed.
            since[0] = !Game.is(G + "armed") ? -1 : since[0] < 0 ? frame : since[0];
            // A seat may stay armed for at most 5 frames, well under the 11 of a normal turn.
            assertTrue(since[0] < 0 || frame - since[0] <= 5);
            return Game.num(G + "gamePhase") == 5;
        }), 30000);
        // The fast run lasts until the next hand.
        assertTrue(Game.is("Dialog.suspended"));
        Game.key(SELECT);
        Game.waitFor("next hand", () -> !Game.is("Dialog.suspended"), 5000);
    }
}
