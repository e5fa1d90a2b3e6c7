import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One run of the game the way a player goes through it: start-up, French, sound on, the front end
 * and its three game modes, exit. MicroEmulator holds one MIDlet per JVM, so the steps share it
 * and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    static final int SELECT = -5, UP = -1, DOWN = -2, STAR = 42;

    // The game logic runs inside paint; MicroEmulator prints what it throws and carries on.
    @After
    public void gameLoopNeverThrew() {
        Game.assertNoPaintError();
    }

    @Test
    public void a_startShowsTitleSplashThenLanguages() throws Exception {
        Game.start();
        // Records each screen once, in order, and when the title came up; 17 and 12 last a frame.
        StringBuilder seen = new StringBuilder();
        long[] titleAt = new long[1];
        Game.waitFor("language list", () -> {
            long s = Game.num("GameCanvas.state");
            // States 17 and 12 last one frame and polling may miss them, so they are left out. A
            // state is recorded only when it differs from the last one.
            if (s != 17 && s != 12 && !seen.toString().endsWith(s + " ")) {
                seen.append(s).append(' ');
                titleAt[0] = s == 0 ? System.currentTimeMillis() : titleAt[0];
            }
            return s == 1;
        }, 20000);
        assertEquals("0 2 1 ", seen.toString());
        assertTrue("title and splash last 2 s each", System.currentTimeMillis() - titleAt[0] >= 3500);
        assertArrayEquals(new int[] { 0, 1, 2, 3, 4 }, (int[]) Game.get("GameCanvas.current.langIndices"));
        // The list draws getWord(0) with langId switched to each language: every name must come
        // back through the font's character map (an unmapped character encodes to 0, not drawn).
        String[] expected = { "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL" };
        for (int l = 0; l < 5; l++) {
            int lang = l;
            String name = (String) Game.onUi(() -> {
                Game.set("GameCanvas.langId", lang);
                return Game.call("GameCanvas.getWord", 0);
            });
            assertEquals(expected[l], name);
            byte[] codes = (byte[]) Game.call("Font.encodeString", name);
            // Only bytes from index 4 on are checked for 0.
            for (int i = 4; i < codes.length; i++) {
                assertNotEquals(name, 0, codes[i]);
            }
            // Decoding the encoded bytes must give the same name back.
            assertEquals(name, Game.call("Font.decodeBytes", codes));
        }
    }

    @Test
    public void b_languageListWrapsAndLoadsFrench() throws Exception {
        String sel = "GameCanvas.current.selectedLang";
        Game.key(UP);
        assertEquals(4, Game.num(sel));
        Game.key(DOWN);
        assertEquals(0, Game.num(sel));
        Game.key(DOWN);
        // DOWN to index 1 selects French.
        Game.key(SELECT);
        Game.reach(13);
        assertEquals(1, Game.num("GameCanvas.langId"));
        assertEquals(Game.text("fr-FR", 162), Game.call("GameCanvas.getWord", 162));
    }

    @Test
    public void c_soundYesPlaysTitleAndReachesFrontEnd() throws Exception {
        // '*' answers yes to sound.
        Game.key(STAR);
        Game.reach(6);
        assertTrue(Game.is("GameCanvas.current.profile.soundOn"));
        // The answer is committed: byte 0 of the profile record is the sound switch.
        assertEquals(1, (int) (Integer) Game.call("Table.readSetting", 0));
        // State 3 played the title sound on the way.
        assertEquals(0, Game.num("GameCanvas.current.audio.currentIndex"));
        // A call sound cut short by a bet sound, then the call sound again: it starts from its
        // beginning. This player only keeps its media time, 100 ms on after each start.
        Object[] players = (Object[]) Game.get("GameCanvas.current.audio.players");
        Object callPlayer = players[5];
        List<Long> startedAt = new ArrayList<>();
        long[] mediaTime = { 0 };
        // Player media time is in microseconds, so 100000 is the 100 ms. Every method that returns
        // long gets the current media time.
        players[5] = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] { Player.class }, (proxy, method, args) -> {
            if (method.getName().equals("start")) {
                startedAt.add(mediaTime[0]);
                mediaTime[0] += 100000;
            } else if (method.getName().equals("setMediaTime")) {
                mediaTime[0] = (Long) args[0];
            }
            return method.getReturnType() == long.class ? mediaTime[0] : null;
        });
        Game.call("GameCanvas.current.audio.play", 5);
        Game.call("GameCanvas.current.audio.play", 6);
        Game.call("GameCanvas.current.audio.play", 5);
        // The real player is put back before anything else plays sound.
        players[5] = callPlayer;
        // Both starts were at 0, so the second call sound was rewound after the bet sound cut it
        // short.
        assertEquals(Arrays.asList(0L, 0L), startedAt);
    }

    @Test
    public void d_frontEndStartsEveryMode() throws Exception {
        String cursor = "GameCanvas.current.table.cursor";
        Game.key(UP);
        // The front end has five entries, and UP from 0 wraps to 4.
        assertEquals(4, Game.num(cursor));
        Game.key(DOWN);
        assertEquals(0, Game.num(cursor));
        play(0);
        Game.leave();
        Game.key(DOWN);
        play(1);
        Game.leave();
        // Custom game opens its setup (speed, PLAY, BACK): PLAY is its second line.
        Game.key(DOWN);
        Game.key(DOWN);
        Game.key(SELECT);
        Game.key(DOWN);
        play(2);
        Game.leave();
    }

    @Test
    public void e_exitGoesThroughAboutAndEndsTheMidlet() throws Exception {
        Game.key(UP);
        Game.key(SELECT);
        assertEquals(9, Game.num("GameCanvas.state"));
        Game.waitFor("MIDlet ended", () -> {
            // The start time is reset on every poll, so the about screen's wait always counts as
            // elapsed.
            Game.set("GameCanvas.current.stateStartTime", 0L);
            return !Game.running();
        }, 10000);
        assertFalse(Game.is("GameCanvas.current.running"));
    }

    @Test
    public void f_wordsAndFont() throws Exception {
        // The MIDlet has ended, so nothing else reads the language data while it is swapped here.
        for (String code : (String[]) Game.get("GameCanvas.langCodes")) {
            Game.call("GameCanvas.loadBabble", "/language", code, -1);
            // Every word id from 3 to 163 must match the reference text of that language.
            for (int id = 3; id <= 163; id++) {
                assertEquals(code + " word " + id, Game.text(code, id), Game.call("GameCanvas.lookupWord", id));
            }
        }
        int shortWidth = (Integer) Game.call("GameCanvas.textWidth", "WPT", 0);
        assertTrue(shortWidth > 0);
        assertTrue((Integer) Game.call("GameCanvas.textWidth", "WPT TEXAS", 0) > shortWidth);
        String help = Game.text("en-GB", 6);
        int wide = (Integer) Game.call("GameCanvas.measureText", help, 0, 220);
        assertTrue(wide > 1);
        // A narrower box wraps the same text into more lines, so the result grows.
        assertTrue((Integer) Game.call("GameCanvas.measureText", help, 0, 60) > wide);
        // Text cut by its box (too low a box, scrolled out above it, or running past its bottom)
        // leaves the caller's clip as it was.
        Graphics graphics = Image.createImage(240, 320).getGraphics();
        byte[] lines = (byte[]) Game.call("Font.encodeString", "A\nB\nC");
        long lineHeight = (Integer) Game.call("Resources.fonts.font.getLineAdvance");
        // Each box is a height and a scroll. The first is lower than one line. The second is one
        // line scrolled 10 lines down, past all three. The third is one pixel more than a line, so
        // the text runs past its bottom.
        for (long[] box : new long[][] { { 1, 0 }, { lineHeight, 10 * lineHeight }, { lineHeight + 1, 0 } }) {
            graphics.setClip(0, 0, 240, 320);
            Game.call("Resources.fonts.font.drawBytes", graphics, lines, 10, 10, 100, (int) box[0], (int) box[1], 0);
            // The clip must still be the full 320 pixels high after each draw.
            assertEquals(Arrays.toString(box), 320, graphics.getClipHeight());
        }
    }

    // SELECT on the highlighted entry: the loader (state 8) runs, then play (7) deals a hand.
    private static void play(int mode) throws Exception {
        Game.key(SELECT);
        Game.waitFor("loader", () -> Game.num("GameCanvas.state") == 8, 5000);
        Game.reach(7);
        // The mode flag equals the index of the front-end entry that was chosen.
        assertEquals(mode, Game.num("GameCanvas.modeFlag"));
        Game.waitFor("first hand", () -> Game.num("GameCanvas.current.game.gamePhase") != 0, 5000);
    }
}
