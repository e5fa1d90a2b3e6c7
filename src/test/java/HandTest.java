import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Hands of one cash game: one called down to the showdown, the betting rules, a fold-out, and the
 * human's bust that ends the game. The steps share one MIDlet and run in name order; each plays
 * a new hand.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HandTest {

    /**
     * The negative codes are MicroEmulator's navigation keys; 35 is the character code of '#'.
     */
    static final int SELECT = -5, UP = -1, DOWN = -2, HASH = 35;
    static final String G = Game.GAME, H = Game.HAND;

    // The game logic runs inside paint; MicroEmulator prints what it throws and carries on.
    @After
    public void gameLoopNeverThrew() {
        Game.assertNoPaintError();
    }

    static long seat(int seat, String field) throws Exception {
        return Game.num(H + "seats." + seat + "." + field);
    }

    /**
     * A seat is still in the hand only while its status is 1 and it is not marked finished.
     */
    static boolean live(int seat) throws Exception {
        return seat(seat, "status") == 1 && !Game.is(H + "seats." + seat + ".isFinished");
    }

    static long num(String field) throws Exception {
        return Game.num(H + field);
    }

    // Table's own rule: seat checks/calls (1), folds (2), bets or raises to total (4).
    static void act(int seat, int action, long total) throws Exception {
        Game.call(G + "act", seat, action, total);
    }

    // What a stray key could change: phase, chooser, bet to match, human's stack, menu
    static String table() throws Exception {
        return Game.onUi(() -> Game.get(G + "gamePhase") + " " + Game.get(G + "betMode") + " " + num("currentBet") + " "
                + seat(5, "chips") + " " + Game.get("Table.overlay")).toString();
    }

    @Test
    public void a_handCalledDownToTheShowdown() throws Exception {
        Game.boot();
        Game.key(SELECT);
        Game.reach(7);
        // One bit per stage seen: stage n sets bit n. The mask 0x78 below is bits 3 to 6, so
        // stages 3, 4, 5 and 6 must each have been seen.
        int[] stages = { 0 };
        Game.waitFor("results", () -> {
            long phase = (Long) Game.onUi(() -> {
                // The stage is sampled on every poll, so the mask shows every stage that lasted at
                // least one poll.
                stages[0] |= 1 << num("stage");
                // Phase 2 is where the human is asked to act. The chip total is checked only
                // there, while no transfer is half done.
                if (Game.num(G + "gamePhase") == 2) {
                    // Stacks and pot always make the six buy-ins of 1000.
                    long total = (Long) Game.call(H + "getPot");
                    for (int i = 0; i < 6; i++) {
                        total += seat(i, "chips");
                    }
                    assertEquals(6000, total);
                }
                return Game.num(G + "gamePhase");
            });
            // The key is sent outside onUi. The human answers every turn with '1' until phase 5,
            // the results.
            if (phase == 2) {
                Game.key('1');
            }
            return phase == 5;
        }, 120000);
        // The human never folds, nor need the last AI seat to raise: the hand runs through flop,
        // turn and river to the showdown.
        assertEquals(0x78, stages[0] & 0x78);
        long[] won = (long[]) Game.get("Table.current.amounts");
        byte[] info = (byte[]) Game.get("Table.current.cardInfo");
        long sum = 0;
        for (int i = 0; i < 6; i++) {
            // Each stack is its buy-in plus the net won; the winners' gain is the others' loss.
            assertEquals(1000 + won[i], seat(i, "chips"));
            // Each seat owns 7 bytes of cardInfo. Byte 6 is 1 for a seat the hand paid, so a paid
            // seat never lost and any other seat never gained.
            assertTrue(info[i * 7 + 6] == 1 ? won[i] >= 0 : won[i] <= 0);
            sum += won[i];
        }
        assertEquals(0, sum);
        // The next steps start from even stacks, with nobody busted.
        for (int i = 0; i < 6; i++) {
            // Winners now hold more than 1000 and losers less. Resetting to 1000 keeps any seat
            // from starting the next step short or busted.
            Game.set(H + "seats." + i + ".chips", 1000L);
        }
    }

    @Test
    public void b_bettingRules() throws Exception {
        Game.turn();
        // A fresh round the human opens: every seat in, 1000 chips, no bet yet.
        Game.onUi(() -> {
            for (int i = 0; i < 6; i++) {
                String s = H + "seats." + i + ".";
                Game.set(s + "chips", 1000L);
                Game.set(s + "bet", 0L);
                Game.set(s + "acted", false);
                Game.set(s + "isFinished", false);
                Game.set(s + "status", 1);
            }
            Game.set(H + "currentBet", 0L);
            // 20 is the big blind, so the chooser below opens at 20.
            Game.set(H + "lastRaise", 20L);
            return null;
        });
        // A key that means nothing here changes nothing.
        String before = table();
        Game.key('7');
        // The fields are phase 2 (the human to act), chooser closed, no bet, 1000 chips and no
        // overlay.
        assertEquals("2 false 0 1000 0", before);
        assertEquals(before, table());
        // The chooser opens at the least bet, the big blind, and stops there and at the stack.
        Game.key('2');
        assertEquals(20, Game.num(G + "raiseAmount"));
        Game.key(DOWN);
        assertEquals(20, Game.num(G + "raiseAmount"));
        // One step is 20 (two UPs take 20 to 60). From 990 a step would reach 1010, so it stops at
        // the 1000 stack.
        Game.set(G + "raiseAmount", 990L);
        Game.key(UP);
        assertEquals(1000, Game.num(G + "raiseAmount"));
        // '#' goes back without acting; the chooser opens again at the minimum. Bet 60.
        Game.key(HASH);
        assertFalse(Game.is(G + "betMode"));
        Game.key('2');
        Game.key(UP);
        Game.key(UP);
        Game.key(SELECT);
        Game.onUi(() -> {
            // A bet of 60: the least raise is now 60. The view still shows the human's action,
            // so no AI seat has started its turn.
            assertEquals(60, num("currentBet"));
            assertEquals(60, (long) (Long) Game.call(H + "getMinBet"));
            assertFalse(Game.is(G + "armed"));
            // Seat 0, with 30 chips, calls all in: it keeps nothing and the bet to match stays.
            assertEquals(0, num("currentSeat"));
            Game.set(H + "seats.0.chips", 30L);
            // Action 1 with 30 chips against 60 puts all 30 in.
            act(0, 1, 0);
            assertEquals(0, seat(0, "chips"));
            assertEquals(60, num("currentBet"));
            // Seat action 5 is the all-in, the same code act passes for seat 2 below.
            assertEquals(5, ((int[]) Game.get("Table.seatActions"))[0]);
            // Seat 1 raises by 100, a full raise: the least raise is now 100 and the human, who
            // had bet, must act again.
            act(1, 4, 160);
            assertEquals(100, (long) (Long) Game.call(H + "getMinBet"));
            assertFalse(Game.is(H + "seats.5.acted"));
            // Seat 2 goes all in for 40 more, short of a full raise: the least raise stays 100
            // and seat 1 is not reopened, though it will have to answer the 200.
            Game.set(H + "seats.2.chips", 200L);
            act(2, 5, 0);
            assertEquals(200, num("currentBet"));
            assertEquals(100, (long) (Long) Game.call(H + "getMinBet"));
            assertTrue(Game.is(H + "seats.1.acted"));
            // Seats 3 and 4 fold: the human is next.
            act(3, 2, 0);
            act(4, 2, 0);
            assertEquals(5, num("currentSeat"));
            return null;
        });
        Game.turn();
        // '3' folds, so the next step finds a new hand.
        Game.key('3');
    }

    @Test
    public void c_foldOutPaysTheLastSeat() throws Exception {
        Game.turn();
        // Every AI seat in the hand folds but the one that has put most in (out of turn, so the
        // winner is one the order of play could leave), then the human.
        long[] w = (long[]) Game.onUi(() -> {
            int win = 0;
            for (int i = 0; i < 5; i++) {
                // This picks the live seat with the most committed. On a tie the lower index is
                // kept.
                win = live(i) && (!live(win) || seat(i, "committed") > seat(win, "committed")) ? i : win;
            }
            for (int i = 0; i < 5; i++) {
                if (i != win && live(i)) {
                    act(i, 2, 0);
                }
            }
            // The winner's stack and the pot are read before the human folds, so the payout can be
            // checked against them.
            return new long[] { win, seat(win, "chips"), (Long) Game.call(H + "getPot") };
        });
        Game.key('3');
        Game.waitFor("results", () -> {
            long phase = Game.num(G + "gamePhase");
            // Phase 4 is the showdown, which a fold-out must skip.
            assertNotEquals("showdown", 4, phase);
            return phase == 5;
        }, 30000);
        int win = (int) w[0];
        assertTrue(Game.is("Table.dirty"));
        assertEquals(w[1] + w[2], seat(win, "chips"));
        // The net won is the pot less the winner's own part of it.
        assertEquals(w[2] - seat(win, "committed"), ((long[]) Game.get("Table.current.amounts"))[win]);
        assertEquals(1, ((byte[]) Game.get("Table.current.cardInfo"))[win * 7 + 6]);
    }

    @Test
    public void d_bustEndsTheGame() throws Exception {
        Game.turn();
        long coins = Game.num("GameCanvas.current.profile.coins");
        Game.onUi(() -> {
            // Board A K Q 9 4: each AI seat holds trips, the human seven high and one chip.
            int[] ranks = { 1, 13, 12, 9, 4 }, suits = { 0, 1, 2, 3, 1 };
            int[][] board = (int[][]) Game.get("Table.boardCards"), hole = (int[][]) Game.get("Table.holeCards");
            for (int i = 0; i < 5; i++) {
                board[i] = new int[] { ranks[i], suits[i] };
                // A hole entry is two ranks, then two suits. Both suits differ from the board
                // card's suit, so no card is dealt twice.
                hole[i] = new int[] { ranks[i], ranks[i], (suits[i] + 1) % 4, (suits[i] + 2) % 4 };
            }
            hole[5] = new int[] { 2, 7, 3, 2 };
            Game.set(H + "seats.5.chips", 1L);
            return null;
        });
        // '2' with one chip is all in.
        Game.key('2');
        // The single chip goes into the pot at once.
        assertEquals(0, seat(5, "chips"));
        // SELECT cuts the results short; the next hand finds the human out.
        Game.results();
        Game.key(SELECT);
        // State 6 is the front end. The bust ends the game without a further hand.
        Game.reach(6);
        // The cash game cost the 1000 bought in.
        assertEquals(coins - 1000, Game.num("GameCanvas.current.profile.coins"));
    }
}
