import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Hand scoring and payout. Both are pure logic that reads no resources, so this class calls them
 * directly without MicroEmulator.
 */
public class RulesTest {

    /**
     * A card code is the suit index × 13 plus the rank index, with ace as 0. "Kd" is 1 × 13 + 12 =
     * 25.
     */
    static final String RANKS = "A23456789TJQK", SUITS = "shdc";

    // Scores seven cards ("As Kd ..."); checks the type and the ranks of cards 0-4 as the results
    // table reads them: kickers first, the main group last.
    static int eval(String cards, int type, String ranks) {
        String[] names = cards.split(" ");
        int[] codes = new int[7];
        for (int i = 0; i < 7; i++) {
            codes[i] = SUITS.indexOf(names[i].charAt(1)) * 13 + RANKS.indexOf(names[i].charAt(0));
        }
        // Writing at base 1 shows that evaluate keeps to its 6 bytes (a seat's cardInfo slice).
        byte[] out = { -1, 0, 0, 0, 0, 0, 0, -1 };
        int score = Table.evaluate(codes, out, 1);
        assertEquals(cards, type, out[6]);
        StringBuilder got = new StringBuilder();
        for (int i = 1; i <= 5; i++) {
            // code % 13 gives the rank index back, and code / 13 gives the suit.
            got.append(RANKS.charAt(out[i] % 13));
            boolean dealt = false;
            for (int c : codes) {
                dealt |= c == out[i];
            }
            assertTrue(cards, dealt);
            // A flush or straight flush must show five cards of its suit (card 0 gives the icon).
            assertTrue(cards, type != 5 && type != 8 || out[i] / 13 == out[1] / 13);
        }
        assertEquals(cards, ranks, got.toString());
        assertTrue(cards, out[0] == -1 && out[7] == -1);
        return score;
    }

    @Test
    public void evaluateRanksEveryHandTypeInOrder() {
        int[] scores = {
            eval("As Kd 9h 7c 5s 3d 2h", 0, "579KA"),
            eval("9s 9d Ah Kc 7s 4d 2h", 1, "7KA99"),
            // Of three pairs the third gives the kicker when it beats the odd card.
            eval("Ks Kd 5h 5c 4s 4d 2h", 2, "455KK"),
            eval("7s 7d 7h Ac Ks 4d 2h", 3, "KA777"),
            // The wheel: the ace plays low and is card 0.
            eval("As 2d 3h 4c 5s 9d Kh", 4, "A2345"),
            eval("9s 8d 7h 6c 5s 2d Kh", 4, "56789"),
            eval("As Ks 9s 7s 3s 2s Qd", 5, "379KA"),
            // Two sets of trips make a full house of the higher over the lower.
            eval("Ks Kd Kh 5c 5s 5d 2h", 6, "55KKK"),
            eval("8s 8d 8h 8c As Kd 2h", 7, "A8888"),
            // A straight flush beats the ace-high flush in the same cards.
            eval("9h 8h 7h 6h 5h Ah Kd", 8, "56789"),
            // ROYAL is type 8 with the ace as card 4.
            eval("Ah Kh Qh Jh Th 2c 3d", 8, "TJQKA"),
        };
        for (int i = 1; i < scores.length; i++) {
            // The scores must rise strictly in the order of the hand types above.
            assertTrue("hand " + i, scores[i] > scores[i - 1]);
        }
    }

    @Test
    public void evaluateTiesAndKickers() {
        // Suits never break a tie, nor do cards outside the best five.
        assertEquals(eval("As Kd 9h 7c 5s 3d 2h", 0, "579KA"), eval("Ah Ks 9d 7s 5c 3c 2d", 0, "579KA"));
        assertEquals(eval("2c 3d Ah Ks Qd Jc 9h", 0, "9JQKA"), eval("4c 5d Ah Ks Qd Jc 9h", 0, "9JQKA"));
        // Same pair, same first two kickers: the third decides.
        assertTrue(eval("9s 9d Ah Kc 7s 4d 2h", 1, "7KA99") > eval("9h 9c Ad Kd 6d 4s 2c", 1, "6KA99"));
    }

    @Test
    public void payoutSplitsPotAndGivesOddChipAfterDealer() {
        // Seats 0 and 1 tie; seat 2 folded its better hand; seat 3 folded after 1 chip. The 297
        // of the main level split 148/149, the odd chip to the first tied seat from firstSeat.
        long[] committed = { 100, 100, 100, 1, 0, 0 };
        boolean[] folded = { false, false, true, true, false, false };
        int[] score = { 5, 5, 9, 9, 0, 0 };
        // Level 1 holds 4 chips, split 2 and 2. The 297 of the level up to 100 split 148/149. From
        // firstSeat 1, seat 1 comes first and gets 2 + 149 = 151. From firstSeat 4 the search
        // wraps 4, 5, 0, so seat 0 gets the odd chip.
        assertArrayEquals(new long[] { 150, 151, 0, 0, 0, 0 }, Table.payout(committed, folded, score, 1));
        assertArrayEquals(new long[] { 151, 150, 0, 0, 0, 0 }, Table.payout(committed, folded, score, 4));
    }

    @Test
    public void payoutSidePots() {
        // Seat 0 is all in for 50 with the best hand: it wins only what each seat put in up to
        // 50 (and folded seat 3's 30); the rest goes to seat 1, the best of those who covered it.
        long[] committed = { 50, 100, 100, 30, 0, 0 };
        boolean[] folded = { false, false, false, true, false, false };
        int[] score = { 9, 7, 5, 0, 0, 0 };
        // Levels up to 30 give 4 × 30 = 120, and from 30 to 50 give 3 × 20 = 60, so seat 0 gets
        // 180. From 50 to 100 seats 1 and 2 put in 50 each, and seat 1 holds the better hand.
        assertArrayEquals(new long[] { 180, 100, 0, 0, 0, 0 }, Table.payout(committed, folded, score, 0));
        // A level only a folded seat reached goes to the live seats that went deepest.
        committed = new long[] { 200, 100, 100, 0, 0, 0 };
        folded = new boolean[] { true, false, false, false, false, false };
        // Up to 100 the pot is 3 × 100 = 300, and seat 2 (7) beats seat 1 (5). The 100 that only
        // folded seat 0 reached goes to seat 2 as well, for 400.
        assertArrayEquals(new long[] { 0, 0, 400, 0, 0, 0 }, Table.payout(committed, folded, new int[] { 9, 5, 7, 0, 0, 0 }, 0));
    }
}
