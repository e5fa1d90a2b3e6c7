import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class in several roles, as the screen loop and the in-play view use it: the front end
 * (new Table(0, ...), the main menu and its screens), the images (statics), the game
 * (new Table(host, scene), which deals and plays the hands), the hand (game.handState: the seats
 * and the betting) and the results of the last showdown (Table.current).
 */
public final class Table {

    // Images. Those the view draws without a null check ship as blank placeholders.
    public static Image titleImage, splashImage, topImage, bottomImage, waveImage, menuImage;
    public static Image tableLeftImage, tableRightImage, logoImage, dealerImage, dealerImage2, cardBackImage, cardBackSmall;
    public static Image rankImage, suitImage, chipImage;
    public static Image[] avatarSheets, avatarImages, animatedAvatarImages;
    public static byte[][] avatarRects;
    // {x, y, width of all frames, height}: big suits, then small suits, 4 frames a row
    public static byte[][] suitRects = { { 0, 0, 32, 8 }, { 0, 8, 24, 6 } };
    // One row a chip value, 3 frames a row
    public static byte[][] chipRects = { { 0, 0, 21, 4 }, { 0, 4, 21, 4 }, { 0, 8, 21, 4 }, { 0, 12, 21, 4 }, { 0, 16, 21, 4 } };

    // What the in-play view reads and the flags it shares with the game (see Dialog)
    public static Table current;
    public static int humanSeat = 5;
    public static int[][] holeCards = new int[6][4];
    public static int[][] boardCards = new int[5][2];
    public static int[] seatActions = { -1, -1, -1, -1, -1, -1 };
    public static long[] chipAmounts = new long[6];
    public static String[] chipLabels = new String[6];
    public static String[] names = new String[6];
    public static String[] actionNames = new String[5];
    public static String banner;
    public static int labelSeat = -1, startSeat = 0, startPhase = 0, menuItemCount, overlay = 0;
    public static boolean allIn, autoScroll, cheatsEnabled, collectingChips, dealingCards, bannerShown, dirty, focusLeft, focusRight,
            handEnded, quitScreen, helpScreen, rankingScrolled, resultShown, roundOver, scrolling, selectionPending,
            showActions, showBorder, showTip = true, waiting;
    private static boolean paused;

    /**
     * Indexed by seat for every seat but humanSeat, so the five names cover seats 0-4 only while
     * humanSeat is 5.
     */
    private static final String[] aiNames = { "ANNIE", "BUCK", "CARLA", "DUKE", "EVE" };
    private static final Random random = new Random();

    // The front end
    public static boolean lastWon = false;
    private static boolean broke, relabel;
    private static String message;
    private static int messageButtons;
    private static byte messageStyle;
    // What the open message's soft keys do: 0 close, 1 the exit question
    private static int messageKind;
    private int screen, cursor, helpLine;
    private int[] items;

    // The game
    public GameCanvas host;
    public Scene scene;
    public Table handState;
    public int gamePhase, activeSeat = -1, betColumn, menuSel, menuCursor, helpPage, helpPageCount;
    public long raiseAmount;
    public boolean betMode, acted, menuVisibleFlag;
    public String helpText;
    public byte tickCount;
    public static long smallBlind = 10;
    private long buyIn;
    private int hands, blindStep, resultFrame, overFrame;
    private boolean armed, over, foldOut;

    // The hand
    public Seat[] seats;
    public int stage, dealerSeat = -1, currentSeat = -1;
    public long currentBet, committed, lastRaise;

    // The results
    public byte[] cardInfo = new byte[42];
    public String[] labels = new String[6];
    public long[] amounts = new long[6];

    public static final class Seat {
        public int status;
        public long bet, chips, committed;
        public boolean isFinished, acted;
    }

    private Table() {
    }

    // The front end: its screen, cursor and help line. GameCanvas passes ten zeros; the front end
    // keeps no more than these three.
    public Table(int screen, int cursor, int helpLine, int... unused) {
        this.screen = screen;
        this.cursor = cursor;
        this.helpLine = helpLine;
    }

    public Table(GameCanvas host, Scene scene) {
        this.host = host;
        this.scene = scene;
        this.handState = new Table();
        // Each game starts with fresh results; the previous game's Table.current is dropped.
        current = new Table();
    }

    public static Table create() {
        return new Table();
    }

    // ---- Images ----

    private static Image loadImage(String name) {
        // Any load failure gives null, and the image stays unset.
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    // Start-up images: title, splash and the loading screen
    public static void loadStartImages() {
        titleImage = loadImage("/title.png");
        splashImage = loadImage("/splash.png");
        topImage = loadImage("/top.png");
        bottomImage = loadImage("/bottom.png");
        waveImage = loadImage("/wave.png");
    }

    // Front-end images
    public static void loadMenuImage() {
        menuImage = loadImage("/menu.png");
    }

    // The title and splash are shown once; the about screen loads them again through
    // loadStartImages.
    public static void releaseTitleImages() {
        titleImage = null;
        splashImage = null;
    }

    // Loader step 0: the table's own art
    public static void loadTableImages() {
        tableLeftImage = loadImage("/table.png");
        tableRightImage = loadImage("/table2.png");
        logoImage = loadImage("/logo.png");
        dealerImage = loadImage("/dealer.png");
        dealerImage2 = loadImage("/dealer2.png");
    }

    // Loader step 2: cards and chips
    public static void loadCardImages() {
        cardBackImage = loadImage("/cardback.png");
        cardBackSmall = loadImage("/cardbacks.png");
        rankImage = loadImage("/ranks.png");
        suitImage = loadImage("/suits.png");
        chipImage = loadImage("/chips.png");
    }

    public static void releaseCache() {
        Font.cache.clear();
    }

    public static void releaseImages() {
        tableLeftImage = tableRightImage = logoImage = dealerImage = dealerImage2 = cardBackImage = cardBackSmall = null;
        rankImage = suitImage = chipImage = null;
    }

    public static void releaseAll() {
        menuImage = null;
        releaseCache();
    }

    // One byte of the saved profile, or 1 (sound on) before anything is saved
    public static int readSetting(int slot) {
        try {
            byte[] data = GameCanvas.loadRecord("WPT2");
            if (data != null) {
                // A missing record, or one too short for slot, falls through to 1.
                return data[slot];
            }
        } catch (Exception e) {
        }
        return 1;
    }

    // ---- The front end ----

    public final void init() {
        this.buildMenu();
    }

    public final void reset() {
        this.screen = 0;
        this.cursor = 0;
        message = null;
    }

    // A broke player gets a new bankroll.
    public final void start() {
        if (broke) {
            // The refill is saved at once, so it survives a restart.
            GameCanvas.current.profile.coins = 10000L;
            GameCanvas.current.profile.commit();
            broke = false;
        }
        this.screen = 0;
    }

    // broke: start() refills the coins; relabel: the menu is rebuilt in the current language
    public static void setFlags(boolean isBroke, boolean isRelabel) {
        broke = isBroke;
        relabel = isRelabel;
    }

    public static void showMessage(String text, int buttons, byte style) {
        message = text;
        messageButtons = buttons;
        messageStyle = style;
        // Always resets to a plain close; a caller wanting the exit question sets messageKind
        // after this call.
        messageKind = 0;
    }

    // The screen to show on return from a game: 0 menu, 5 won, 7 tournament over, 8 and 10 the
    // custom game setup, 12 left the table
    public final void setState(int state) {
        // Only a game Table has a host; the front end Table takes the branch below.
        if (this.host != null) {
            this.setPhase(state);
            return;
        }
        // 8 and 10 both return to the custom setup; any other state returns to the main menu.
        this.screen = state == 8 || state == 10 ? 8 : 0;
        this.cursor = 0;
        if (state == 5) {
            showMessage(GameCanvas.getWord(8), 1, (byte) 4);
        } else if (state == 7) {
            showMessage(GameCanvas.getWord(9) + " " + GameSettings.place, 1, (byte) 4);
        } else if (state == 12) {
            showMessage(GameCanvas.getWord(46), 1, (byte) 4);
        }
    }

    // Menu entries as word ids; the link entry (-1) shows only when the properties turn it on.
    private void buildMenu() {
        // The last entry, word 2, falls to the default case of handleKey. Index 2 is word 5 in
        // both lists.
        this.items = GameCanvas.showBuyMenu ? new int[] { 3, 4, 5, 64, -1, 2 } : new int[] { 3, 4, 5, 64, 2 };
        relabel = false;
    }

    // The rules, the hand rankings and the in-game menu, for both help screens
    private static String help() {
        return GameCanvas.getWord(6) + "\n\n" + GameCanvas.getWord(65) + "\n\n" + GameCanvas.getWord(66);
    }

    private static String label(int word) {
        return word == -1 ? GameCanvas.buyLabel : GameCanvas.getWord(word);
    }

    public final void paint(Graphics g) {
        // relabel, set through setFlags, makes the next paint rebuild the menu.
        if (this.items == null || relabel) {
            this.buildMenu();
        }
        g.setClip(0, 0, 240, 320);
        GameCanvas.drawTitleBar(g, 7);
        if (menuImage != null) {
            GameCanvas.drawImage(g, menuImage, 120, 30, 17);
        }
        GameCanvas.drawText(g, GameCanvas.getWord(7) + " " + GameCanvas.formatNumber(GameCanvas.current.profile.coins, 6, true), 120, 24, 17, 3);
        if (this.screen == 64) {
            GameCanvas.drawWrappedText(g, help(), 10, 40, 20, 0, 220, 260, this.helpLine);
            GameCanvas.current.setSoftKeys(-1, 1);
        } else if (this.screen == 8) {
            // The custom game setup: speed 0 is the fastest, so words 13, 12, 11 read FAST, NORMAL, SLOW.
            String[] lines = { GameCanvas.getWord(10) + ": " + GameCanvas.getWord(13 - GameCanvas.current.profile.scrollSpeed),
                    GameCanvas.getWord(49), GameCanvas.getWord(77) };
            this.drawItems(g, lines);
        } else {
            String[] lines = new String[this.items.length];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = label(this.items[i]);
            }
            this.drawItems(g, lines);
        }
        if (message != null) {
            GameCanvas.drawCenteredMessage(g, message, messageButtons, messageStyle);
        }
    }

    private void drawItems(Graphics g, String[] lines) {
        for (int i = 0; i < lines.length; i++) {
            if (i == this.cursor) {
                // Rows are 15 px apart from y 100, and the highlight starts 2 px above its text:
                // cursor 2 puts the text at 130 and the box at 128.
                GameCanvas.drawBevelBox(g, 0, 100 + 15 * i - 2, 240, 9, 24741, true);
            }
            GameCanvas.drawText(g, lines[i], 120, 100 + 15 * i, 17, 8);
        }
        GameCanvas.current.setSoftKeys(10, -1);
    }

    public final void handleKey(int key) {
        GameCanvas host = GameCanvas.current;
        if (message != null) {
            // '*' (or SELECT) answers with the left soft key, '#' with the right one.
            if (key != 42 && key != 35 && key != 8) {
                return;
            }
            message = null;
            host.setSoftKeys(-1, -1);
            // messageKind 1 is the exit question: '#' resets the game, '*' or SELECT goes to state
            // 18. Any other message just closes.
            if (messageKind == 1) {
                if (key == 35) {
                    host.resetGame();
                } else {
                    GameCanvas.requestState(18);
                }
            }
            return;
        }
        // Help scrolling keeps helpLine within 0 to lines - 32: 40 lines of text allow 0-8, and
        // text of 32 lines or fewer never scrolls.
        if (this.screen == 64) {
            if (key == 35) {
                this.screen = 0;
            } else if (key == 1 || key == 6) {
                // 32 lines fit the 260 px box; the text scrolls a line at a time.
                this.helpLine = Math.max(0, Math.min(GameCanvas.measureText(help(), 0, 220) - 32, this.helpLine + (key == 1 ? -1 : 1)));
            }
            return;
        }
        int count = this.screen == 8 ? 3 : this.items.length;
        if (key == 1 || key == 6) {
            // Adding count - 1 instead of subtracting 1 keeps the value non-negative: with 5
            // items, up from 0 lands on 4.
            this.cursor = (this.cursor + (key == 1 ? count - 1 : 1)) % count;
            GameCanvas.playDefaultCue();
            return;
        }
        if (this.screen == 8 && this.cursor == 0 && (key == 2 || key == 5 || key == 8 || key == 42)) {
            // Key 2 adds 1 and the others add 2, which is one back mod 3: from speed 0, key 2
            // gives 1 and key 5 gives 2.
            host.profile.scrollSpeed = (host.profile.scrollSpeed + (key == 2 ? 1 : 2)) % 3;
            return;
        }
        // Only SELECT and '*' confirm an entry.
        if (key != 8 && key != 42) {
            return;
        }
        if (this.screen == 8) {
            if (this.cursor == 1) {
                GameCanvas.modeFlag = 2;
                // subState 2 brings the player back to this setup after the game.
                host.subState = 2;
                // The chosen speed is saved before the game starts.
                host.profile.commit();
                GameCanvas.requestState(8);
            } else {
                this.screen = 0;
                // Back returns the cursor to the custom game entry, index 2 in both menu lists.
                this.cursor = 2;
            }
            return;
        }
        switch (this.items[this.cursor]) {
            case 3:
            case 4:
                // Word 3 gives modeFlag 0, the cash game, and word 4 gives 1, the tournament. The
                // custom setup uses 2.
                GameCanvas.modeFlag = this.items[this.cursor] - 3;
                GameCanvas.requestState(8);
                break;
            case 5:
                this.screen = 8;
                this.cursor = 0;
                break;
            case 64:
                this.screen = 64;
                this.helpLine = 0;
                break;
            case -1:
                GameCanvas.requestState(18);
                break;
            default:
                if (GameCanvas.showBuyExit) {
                    showMessage(GameCanvas.demoInfoLive, 2, (byte) 4);
                    messageKind = 1;
                } else {
                    host.resetGame();
                }
                break;
        }
    }

    // ---- The game ----

    // The in-game menu starts closed in every game.
    public final void closeMenu() {
        overlay = 0;
        quitScreen = false;
        helpScreen = false;
    }

    // Loader steps 2 and 3: the seats, then their names and chips
    public final void advance(int step) {
        if (step == 2) {
            this.handState.seats = new Seat[6];
            // A cash game stakes at most the coins the player has: with 600 coins the human sits
            // with 600. Other modes always give 1000.
            this.buyIn = GameCanvas.modeFlag == 0 ? Math.min(1000L, this.host.profile.coins) : 1000L;
            smallBlind = 10;
            for (int i = 0; i < 6; i++) {
                this.handState.seats[i] = new Seat();
                this.handState.seats[i].status = 1;
                this.handState.seats[i].chips = i == humanSeat ? this.buyIn : 1000L;
                names[i] = i == humanSeat ? GameCanvas.getWord(50) : aiNames[i];
            }
        } else {
            for (int i = 0; i < 6; i++) {
                chipLabels[i] = GameCanvas.formatNumber(this.handState.seats[i].chips, 6, false);
                // 127 is the value settle writes for a seat out of the game.
                current.cardInfo[i * 7 + 6] = 127;
            }
            this.gamePhase = 0;
            paused = false;
        }
    }

    public final void dispose() {
        this.closeMenu();
        paused = false;
        Dialog.setSuspended(false);
        // Clears the tournament blinds screen so the next game does not start behind it.
        GameSettings.view.subMode = 0;
    }

    public final void pause() {
        paused = true;
        GameCanvas.current.paused = true;
    }

    // True while the game is paused: the view then draws without moving on.
    public static boolean isPaused() {
        return paused;
    }

    // The word 152 banner stays up about 3 s before GameCanvas takes the game down.
    public final boolean isDone() {
        return this.over && this.scene.frames - this.overFrame > 45;
    }

    private void setPhase(int phase) {
        this.gamePhase = phase;
        if (phase == 5) {
            handEnded = true;
            for (int i = 0; i < 6; i++) {
                chipLabels[i] = GameCanvas.formatNumber(this.handState.seats[i].chips, 6, false);
            }
            this.host.menu.prepareRanking();
            // The results wait counts from this frame; onKey can shorten it.
            this.resultFrame = this.scene.frames;
        }
    }

    public final void tick() {
        if (this.over) {
            // GameCanvas ticks a finished game until tickCount reaches 4; the fourth leaves.
            if (this.isDone() && ++this.tickCount == 4) {
                this.leave(0);
            }
            return;
        }
        // GameCanvas keeps gameWaiting from the last game, so a new game's first frame may tick it
        // until tickCount reaches 4: a running game counts up to 4 and stops there.
        if (this.tickCount < 4) {
            this.tickCount++;
        }
        // Nothing moves while paused, while the in-game menu is open, or while the tournament
        // blinds screen is up.
        if (paused || overlay != 0 || GameSettings.view.subMode == 5) {
            return;
        }
        Table hand = this.handState;
        // The first hand starts at once; later ones start from the results (startPhase) after a
        // while or on a key.
        if (this.gamePhase == 0 || this.gamePhase == startPhase && this.scene.frames - this.resultFrame > 90) {
            this.nextHand();
            return;
        }
        switch (this.gamePhase) {
            case 3:
                // A collection that ended without a banner to show leaves bannerShown set.
                if (bannerShown && !collectingChips && this.host.menu.pendingMessage == null) {
                    bannerShown = false;
                }
                // The next street's betting waits until the view has finished the banner, the chip
                // collection, dealing and scrolling.
                if (!bannerShown && !collectingChips && !dealingCards && !scrolling) {
                    this.gamePhase = 1;
                    // A fold-out has no showdown, so settle runs here, once the chips are
                    // collected.
                    if (this.foldOut) {
                        this.foldOut = false;
                        this.settle();
                        dirty = true;
                        this.setPhase(5);
                    }
                }
                return;
            case 1:
                break;
            default:
                return;
        }
        // Also waits for an action label or the human's action bar to clear.
        if (bannerShown || collectingChips || dealingCards || scrolling || labelSeat != -1 || showActions) {
            return;
        }
        if (this.armed) {
            // While Dialog is suspended, the seat acts without waiting for the view.
            if (this.host.turnActive && !Dialog.suspended) {
                return;
            }
            this.armed = false;
            this.host.turnActive = false;
            this.aiAct(this.activeSeat);
            return;
        }
        // Stage 1 posts one blind a tick, then opens the betting.
        if (hand.stage == 1) {
            this.postBlind();
            return;
        }
        int seat = hand.getCurrentSeat();
        // -1 from nextToAct means every seat has acted or cannot act.
        if (hand.liveCount() == 1 || seat == -1) {
            this.endRound();
        } else if (seat == humanSeat) {
            this.activeSeat = seat;
            this.humanTurn();
        } else {
            // The view counts the seat's wait and clears turnActive when it has run.
            this.activeSeat = seat;
            this.host.turnActive = true;
            this.armed = true;
        }
    }

    private void humanTurn() {
        showActions = true;
        this.gamePhase = 2;
        // Preselects call when facing a bet, and check otherwise.
        this.menuSel = this.handState.currentBet > this.handState.seats[humanSeat].bet ? 1 : 3;
    }

    private void postBlind() {
        Table hand = this.handState;
        // blindStep 0 gives the seat after the dealer (small blind); later steps give the one
        // after that (big blind), so at step 2 seat is the big blind.
        int seat = hand.next(this.blindStep == 0 ? hand.dealerSeat : hand.next(hand.dealerSeat));
        if (this.blindStep == 2) {
            // Blinds are in: the hole cards are out and betting starts left of the big blind.
            hand.stage = 2;
            // A preflop raise must add at least the big blind.
            hand.lastRaise = smallBlind * 2;
            hand.currentSeat = hand.nextToAct(seat);
            return;
        }
        this.activeSeat = seat;
        if (seat == humanSeat && !this.host.profile.autoBlinds) {
            // With auto blinds off the human posts the blind, or leaves, by hand.
            showActions = true;
            this.gamePhase = 2;
            // menuSel 0 selects post; onKey toggles it to 1, leave.
            this.menuSel = 0;
            return;
        }
        // Action 6 is the small blind and 7 the big blind.
        this.pay(seat, this.blindStep == 0 ? smallBlind : smallBlind * 2, this.blindStep == 0 ? 6 : 7);
    }

    private void pay(int seat, long amount, int action) {
        Table hand = this.handState;
        Seat s = hand.seats[seat];
        // Paying is capped at the seat's chips, so a short blind or call takes only what is left.
        amount = Math.min(amount, s.chips);
        s.chips -= amount;
        s.bet += amount;
        s.committed += amount;
        // Blinds advance blindStep and leave acted unset, so the big blind still gets to act.
        if (action == 6 || action == 7) {
            this.blindStep++;
        } else {
            s.acted = true;
        }
        // A raise short of lastRaise lifts currentBet without reopening the betting. At 40 with
        // lastRaise 20, an all-in to 50 leaves the acted flags alone, though seats below 50 must
        // still answer.
        if (s.bet > hand.currentBet) {
            // A full raise reopens the betting for everyone who has acted.
            if (s.bet - hand.currentBet >= hand.lastRaise) {
                hand.lastRaise = s.bet - hand.currentBet;
                for (int i = 0; i < 6; i++) {
                    hand.seats[i].acted = i == seat && action != 6 && action != 7;
                }
            }
            hand.currentBet = s.bet;
        }
        if (action == 2) {
            s.isFinished = true;
        }
        // During the blinds the turn moves to the next seat in the game; afterwards, to the next
        // seat that still owes an action.
        hand.currentSeat = hand.stage == 1 ? hand.next(seat) : hand.nextToAct(seat);
        // Action codes: 0 bet, 1 call, 2 fold, 3 check, 4 raise, 5 all in, 6 and 7 the blinds.
        seatActions[seat] = action;
        labelSeat = seat;
        this.activeSeat = seat;
    }

    // Check or call (toCall 0 checks), bet or raise to total, fold, or all in
    private void act(int seat, int action, long total) {
        Seat s = this.handState.seats[seat];
        long toCall = this.handState.currentBet - s.bet;
        if (action == 1 || action == 3) {
            // A call that needs all the chips becomes an all in, e.g. 30 to call with 20 chips.
            action = toCall == 0 ? 3 : toCall >= s.chips ? 5 : 1;
            this.pay(seat, toCall, action);
        } else if (action == 2) {
            this.pay(seat, 0, 2);
        } else {
            // total is the seat's whole bet this round, not the added amount: raising to 100 with
            // 20 already in moves 80.
            long amount = action == 5 ? s.chips : total - s.bet;
            this.pay(seat, amount, amount >= s.chips ? 5 : this.handState.currentBet == 0 ? 0 : 4);
        }
    }

    // A plain strength-based choice
    private void aiAct(int seat) {
        Table hand = this.handState;
        Seat s = hand.seats[seat];
        // Noise of -15 to +14 keeps the same cards from always playing alike.
        int strength = this.strength(seat) + random.nextInt(30) - 15;
        long toCall = hand.currentBet - s.bet;
        // Raises by one to three minimum raises: at 20 with lastRaise 20, the target is 40, 60 or
        // 80, capped below at the seat's whole stack.
        long raiseTo = hand.currentBet + Math.max(hand.lastRaise, smallBlind * 2) * (1 + random.nextInt(3));
        if (strength > 95 && random.nextInt(4) == 0) {
            this.act(seat, 5, 0);
        } else if (strength > 70 && s.chips > toCall) {
            // A raise needs chips beyond the call; otherwise a strong hand falls through to
            // calling.
            this.act(seat, 4, Math.min(raiseTo, s.bet + s.chips));
        } else if (strength > 40 || toCall == 0 || toCall <= smallBlind * 2 && strength > 25) {
            // Checking is always taken over folding, and a call of at most the big blind is made
            // from strength 25.
            this.act(seat, 1, 0);
        } else {
            this.act(seat, 2, 0);
        }
    }

    // 0-100 from the seat's cards and the board cards dealt so far, never from those to come
    private int strength(int seat) {
        int[] hole = holeCards[seat];
        int high = Math.max(rankValue(hole[0]), rankValue(hole[1]));
        int low = Math.min(rankValue(hole[0]), rankValue(hole[1]));
        // hole is {rank, rank, suit, suit}. Ace-king suited scores 28 + 13 + 5 = 46; a pair of
        // aces scores 28 + 14 + 25 + 28 = 95.
        int score = high * 2 + low + (hole[0] == hole[1] ? 25 + high * 2 : 0) + (hole[2] == hole[3] ? 5 : 0);
        // Stages 3, 4 and 5 have shown 3, 4 and 5 board cards. A board card matching a hole rank
        // adds 20 plus that rank.
        int shown = this.handState.stage <= 2 ? 0 : this.handState.stage;
        for (int i = 0; i < shown && i < 5; i++) {
            for (int c = 0; c < 2; c++) {
                if (boardCards[i][0] == hole[c]) {
                    score += 20 + rankValue(hole[c]);
                }
            }
        }
        return Math.min(100, score);
    }

    private static int rankValue(int rank) {
        return rank == 1 ? 14 : rank;
    }

    private void endRound() {
        Table hand = this.handState;
        for (int i = 0; i < 6; i++) {
            // The view collects these amounts into the pot.
            chipAmounts[i] = hand.seats[i].bet;
            hand.seats[i].bet = 0;
            hand.seats[i].acted = false;
        }
        hand.currentBet = 0;
        hand.lastRaise = smallBlind * 2;
        collectingChips = true;
        this.activeSeat = -1;
        if (hand.liveCount() == 1) {
            // Everyone else folded: no showdown, the results come up once the chips are in.
            this.foldOut = true;
            this.gamePhase = 3;
        } else if (hand.stage == 5) {
            hand.stage = 6;
            this.settle();
            startSeat = hand.nextLive(hand.dealerSeat);
            selectionPending = true;
            this.setPhase(4);
        } else {
            hand.stage++;
            selectionPending = true;
            GameCanvas.playCue(hand.stage - 2);
            // After the flop, betting starts from the first seat after the dealer that can act.
            hand.currentSeat = hand.nextToAct(hand.dealerSeat);
            this.gamePhase = 3;
        }
    }

    // Scores every seat dealt in, places them and pays the pots out.
    private void settle() {
        Table hand = this.handState;
        int[] score = new int[6];
        long[] committed = new long[6];
        boolean[] folded = new boolean[6];
        for (int i = 0; i < 6; i++) {
            Seat s = hand.seats[i];
            // Folded seats' chips still feed the pots; those seats are scored but never win.
            committed[i] = s.committed;
            folded[i] = s.isFinished;
            if (s.status == 1) {
                // code() turns rank 1-13 and suit 0-3 back into the deck's 0-51 card number.
                int[] codes = { code(holeCards[i][0], holeCards[i][2]), code(holeCards[i][1], holeCards[i][3]), 0, 0, 0, 0, 0 };
                for (int b = 0; b < 5; b++) {
                    codes[2 + b] = code(boardCards[b][0], boardCards[b][1]);
                }
                score[i] = evaluate(codes, current.cardInfo, i * 7);
            }
        }
        for (int i = 0; i < 6; i++) {
            // Place is 1 plus the number of seats that beat this one, so tied seats share a place:
            // two tied for first both get 1, and the next gets 3.
            int place = 1;
            for (int j = 0; j < 6; j++) {
                // Folded seats place behind every seat still in the hand.
                if (hand.seats[j].status == 1 && j != i && (folded[i] && !folded[j] || folded[i] == folded[j] && score[j] > score[i])) {
                    place++;
                }
            }
            // Each seat owns 7 bytes of cardInfo: five cards, the hand type, then the place, or
            // 127 for a seat out of the game.
            current.cardInfo[i * 7 + 6] = (byte) (hand.seats[i].status == 1 ? place : 127);
        }
        long[] won = payout(committed, folded, score, hand.nextLive(hand.dealerSeat));
        for (int i = 0; i < 6; i++) {
            hand.seats[i].chips += won[i];
            // amounts is net: what came back minus what went in.
            current.amounts[i] = won[i] - committed[i];
            current.labels[i] = names[i];
        }
    }

    private static int code(int rank, int suit) {
        return suit * 13 + rank - 1;
    }

    private void nextHand() {
        Table hand = this.handState;
        Dialog menu = this.host.menu;
        for (int i = 0; i < 6; i++) {
            if (hand.seats[i].status == 1 && hand.seats[i].chips == 0) {
                // Status 2 marks a busted seat, which stays out for the rest of the game.
                hand.seats[i].status = 2;
            }
        }
        int left = 0;
        for (int i = 0; i < 6; i++) {
            left += hand.seats[i].status == 1 ? 1 : 0;
        }
        if (hand.seats[humanSeat].status != 1 || left == 1) {
            // The human is out, or alone: the game is over.
            GameSettings.place = hand.seats[humanSeat].status == 1 ? 1 : left + 1;
            menu.showMessage(GameCanvas.getWord(152));
            bannerShown = true;
            this.over = true;
            this.tickCount = 0;
            this.overFrame = this.scene.frames;
            return;
        }
        menu.reset();
        Dialog.setSuspended(false);
        roundOver = false;
        handEnded = false;
        allIn = false;
        dirty = false;
        for (int i = 0; i < 6; i++) {
            seatActions[i] = -1;
            Seat s = hand.seats[i];
            s.bet = 0;
            s.committed = 0;
            s.acted = false;
            // Busted seats start each hand folded, so the live-seat walks skip them.
            s.isFinished = s.status != 1;
            chipLabels[i] = GameCanvas.formatNumber(s.chips, 6, false);
        }
        this.deal();
        // dealerSeat starts at -1, so the first button goes to the first seat in the game counting
        // from 0.
        hand.dealerSeat = hand.next(hand.dealerSeat);
        hand.stage = 1;
        hand.currentBet = 0;
        hand.activeSeat = 2;
        this.blindStep = 0;
        this.gamePhase = 1;
        this.activeSeat = -1;
        this.hands++;
        // Tournament blinds double every 5 hands, and the view says so before the hand.
        if (GameCanvas.modeFlag == 1 && this.hands % 5 == 1 && this.hands > 1) {
            GameSettings.level++;
            GameSettings.view.subMode = 5;
        }
        // Hands 6, 11 and 16 raise the level: level 1 gives 20/40, level 2 gives 40/80. Other
        // modes reset to 10 every hand.
        smallBlind = GameCanvas.modeFlag == 1 ? 10L << GameSettings.level : 10;
        menu.showMessage(GameCanvas.getWord(35));
    }

    // Shuffles a deck and deals two cards a seat and all five board cards at once.
    private void deal() {
        int[] deck = new int[52];
        for (int i = 0; i < 52; i++) {
            deck[i] = i;
        }
        for (int i = 51; i > 0; i--) {
            // A Fisher-Yates shuffle: each position draws from the cards not yet placed.
            int j = random.nextInt(i + 1);
            int swap = deck[i];
            deck[i] = deck[j];
            deck[j] = swap;
        }
        for (int i = 0; i < 6; i++) {
            // Cards 0-11 go to the seats, busted ones too, and cards 12-16 to the board. Rank is
            // 1-13 with 1 the ace; suit is 0-3.
            holeCards[i] = new int[] { deck[i * 2] % 13 + 1, deck[i * 2 + 1] % 13 + 1, deck[i * 2] / 13, deck[i * 2 + 1] / 13 };
        }
        for (int i = 0; i < 5; i++) {
            boardCards[i] = new int[] { deck[12 + i] % 13 + 1, deck[12 + i] / 13 };
        }
    }

    // Ends the game: back to the front end with the coins won or lost (cash game) or the place.
    private void leave(int mode) {
        GameSettings profile = this.host.profile;
        // change is measured against the buy-in, so a cash game at 1000 that ends with 1400 gives
        // +400.
        long change = this.handState.seats[humanSeat].chips - this.buyIn;
        lastWon = change > 0;
        if (mode == 5) {
            // Leaving a tournament readies the next one, as its normal end does; leaving a cash
            // game keeps what was won or lost so far.
            GameSettings.prepare();
            if (GameCanvas.modeFlag == 0) {
                profile.coins += change;
                profile.commit();
            }
        } else if (GameCanvas.modeFlag == 0) {
            // A normal cash game end leaves the change in pendingCoins rather than saving it here.
            profile.pendingCoins = change;
        }
        this.host.startGameMode(mode);
    }

    public final void onKeyRelease(int action) {
    }

    public final void onKey(int key) {
        if (paused) {
            // Any key resumes a paused game; the turn it was in carries on.
            paused = false;
            this.host.paused = false;
            return;
        }
        if (overlay == 1) {
            this.menuKey(key);
            return;
        }
        // '#' opens the in-game menu, except while a bet is being set, where it cancels the bet.
        if (key == 35 && !this.betMode) {
            overlay = 1;
            this.menuCursor = 0;
            return;
        }
        if (this.gamePhase == startPhase && (key == 8 || key == 42)) {
            // A key skips the rest of the results wait.
            this.resultFrame -= 90;
            return;
        }
        if (!showActions) {
            return;
        }
        Table hand = this.handState;
        Seat human = hand.seats[humanSeat];
        if (this.handState.stage == 1) {
            // The blinds prompt: 1 posts, 2 leaves the table.
            if (key == 1 || key == 6) {
                // menuSel 0 is post and 1 is leave; up and down toggle it. '1' and '2' are the
                // digit key codes 49 and 50, not the up code 1.
                this.menuSel = 1 - this.menuSel;
            } else if (key == '1' || key == 8 && this.menuSel == 0) {
                showActions = false;
                this.gamePhase = 1;
                this.pay(humanSeat, this.blindStep == 0 ? smallBlind : smallBlind * 2, this.blindStep == 0 ? 6 : 7);
            } else if (key == '2' || key == 8) {
                this.leave(5);
            }
            return;
        }
        if (this.betMode) {
            if (key == 1 || key == 6) {
                // Up adds a big blind and down takes one off, within getMinBet and getMaxBet.
                long step = key == 1 ? smallBlind * 2 : -smallBlind * 2;
                this.raiseAmount = Math.max(hand.getMinBet(), Math.min(hand.getMaxBet(), this.raiseAmount + step));
            } else if (key == 8 || key == 42) {
                // The raise goes to currentBet plus raiseAmount, so act pays the difference from
                // the human's bet.
                this.humanAct(4, hand.currentBet + this.raiseAmount);
            } else if (key == 35) {
                this.betMode = false;
            }
            return;
        }
        // The status lines: 1 check/call, 2 bet/raise (or all in), 3 fold
        int[] lines = { hand.currentBet > human.bet ? 1 : 3, 4, 2 };
        // Digit keys '1'-'3' pick a line directly; other keys give a line outside 0-2.
        int line = key - '1';
        if (key == 1 || key == 6) {
            int row = this.menuSel == 2 ? 2 : this.menuSel == 0 || this.menuSel == 4 ? 1 : 0;
            this.menuSel = lines[(row + (key == 1 ? 2 : 1)) % 3];
            return;
        }
        if (key == 8) {
            line = this.menuSel == 2 ? 2 : this.menuSel == 0 || this.menuSel == 4 ? 1 : 0;
        }
        if (line < 0 || line > 2) {
            return;
        }
        if (line == 1) {
            if (allIn) {
                return;
            }
            // A raise that must be all in goes straight in, without the bet screen, unless nobody
            // can call it.
            if (!hand.othersAllIn() && hand.raiseIsAllIn()) {
                this.humanAct(5, 0);
                return;
            }
            // With everyone else all in there is nothing to raise against, so the line calls or
            // checks.
            if (hand.othersAllIn()) {
                this.humanAct(1, 0);
                return;
            }
            this.betMode = true;
            this.raiseAmount = hand.getMinBet();
            return;
        }
        this.humanAct(lines[line], 0);
    }

    private void humanAct(int action, long total) {
        showActions = false;
        this.betMode = false;
        allIn = false;
        this.gamePhase = 1;
        this.act(humanSeat, action, total);
        // Once the human is out of a custom game's hand, the rest of it runs at full speed.
        if (action == 2) {
            Dialog.setSuspended(true);
        }
    }

    // The in-game menu: 1 auto blinds, 2 sound, 3 help, 4 leave the table
    private void menuKey(int key) {
        GameSettings profile = this.host.profile;
        if (helpScreen) {
            if (key == 1 || key == 6) {
                // Pages run from 1 to helpPageCount + 1, so help shorter than a page stays on page
                // 1.
                this.helpPage = Math.max(1, Math.min(this.helpPageCount + 1, this.helpPage + (key == 1 ? -1 : 1)));
            } else if (key == 35) {
                helpScreen = false;
            }
            return;
        }
        if (quitScreen) {
            if (key == 2 || key == 5) {
                // showBorder holds the yes/no answer to the leave question and starts at no.
                showBorder = !showBorder;
            } else if (key == 8 || key == 42) {
                quitScreen = false;
                if (showBorder) {
                    this.leave(5);
                } else {
                    overlay = 0;
                }
            }
            return;
        }
        if (key == 35) {
            overlay = 0;
        } else if (key == 1 || key == 6) {
            // Adding 3 is one step back mod 4.
            this.menuCursor = (this.menuCursor + (key == 1 ? 3 : 1)) % 4;
        } else if ((key == 2 || key == 5 || key == 8) && this.menuCursor < 2) {
            if (this.menuCursor == 0) {
                profile.autoBlinds = !profile.autoBlinds;
            } else {
                profile.soundOn = !profile.soundOn;
                // Switching sound stops whatever is playing.
                this.host.audio.stopAll();
            }
            // Both toggles are saved at once.
            profile.commit();
        } else if ((key == 8 || key == 42) && this.menuCursor == 2) {
            helpScreen = true;
            this.helpText = help();
            this.helpPage = 1;
            // The page counts lines: 32 lines of font 5 fit the 261 px box.
            this.helpPageCount = Math.max(0, GameCanvas.measureText(this.helpText, 5, 220) - 32);
        } else if ((key == 8 || key == 42) && this.menuCursor == 3) {
            quitScreen = true;
            showBorder = false;
        }
    }

    // ---- The hand ----

    public final long getPot() {
        long pot = 0;
        for (int i = 0; i < 6; i++) {
            // Counts folded seats' chips too.
            pot += this.seats[i].committed;
        }
        return pot;
    }

    // The betting round: 0 until the blinds are in, then 1 preflop to 4 on the river
    public final int getRound() {
        return Math.max(0, this.stage - 1);
    }

    public final int getCurrentSeat() {
        return this.currentSeat;
    }

    // The largest raise over currentBet the human can make: all their chips
    public final long getMaxBet() {
        Seat human = this.seats[humanSeat];
        // With 20 in and 280 behind, facing 40, the human can raise by up to 260.
        return human.bet + human.chips - this.currentBet;
    }

    public final long getMinBet() {
        // At least the last raise and never under the big blind, but a short stack may raise all
        // it has.
        return Math.min(Math.max(this.lastRaise, smallBlind * 2), this.getMaxBet());
    }

    // Nobody is left to bet against: every other seat in the hand is all in.
    public final boolean othersAllIn() {
        for (int i = 0; i < 6; i++) {
            // Folded and busted seats do not count, nor do seats already out of chips.
            if (i != humanSeat && this.seats[i].status == 1 && !this.seats[i].isFinished && this.seats[i].chips > 0) {
                return false;
            }
        }
        return true;
    }

    // A raise would take all the human's chips.
    public final boolean raiseIsAllIn() {
        return this.getMaxBet() <= this.getMinBet();
    }

    private int liveCount() {
        int count = 0;
        for (int i = 0; i < 6; i++) {
            count += this.seats[i].status == 1 && !this.seats[i].isFinished ? 1 : 0;
        }
        return count;
    }

    // The next seat in the game after seat
    private int next(int seat) {
        // Needs a seat with status 1, or it never returns.
        do {
            seat = (seat + 1) % 6;
        } while (this.seats[seat].status != 1);
        return seat;
    }

    // The next seat after seat still in the hand
    private int nextLive(int seat) {
        // Needs a seat still in the hand, or it never returns.
        do {
            seat = (seat + 1) % 6;
        } while (this.seats[seat].status != 1 || this.seats[seat].isFinished);
        return seat;
    }

    // The next seat after seat that still has to act this round, or -1 when the round is over
    private int nextToAct(int seat) {
        // able counts seats that can still put chips in. If all others are all in, the human, with
        // chips and no bet to answer, is not asked.
        int able = 0;
        for (int i = 0; i < 6; i++) {
            Seat s = this.seats[i];
            able += s.status == 1 && !s.isFinished && s.chips > 0 ? 1 : 0;
        }
        // With one live seat or fewer, nobody acts.
        for (int i = 1; i <= 6 && this.liveCount() > 1; i++) {
            Seat s = this.seats[(seat + i) % 6];
            // A lone seat with chips left acts only if it has a bet to answer.
            if (s.status == 1 && !s.isFinished && s.chips > 0 && (!s.acted && able > 1 || s.bet < this.currentBet)) {
                return (seat + i) % 6;
            }
        }
        return -1;
    }

    // ---- Scoring and payout ----

    // Rank value of a card code: 2..14, ace high.
    private static int val(int code) {
        int rank = code % 13;
        // A code with code % 13 == 0 is the ace of its suit and maps to 14: code 26 is an ace,
        // code 30 a five.
        return rank == 0 ? 14 : rank + 1;
    }

    // Copies up to wanted cards of the given value from cards into chosen starting at count; returns the new count.
    private static int take(int[] cards, int[] chosen, int count, int value, int wanted) {
        // evaluate sorts cards high first, so the first matches are taken; which suit comes first
        // does not change the score.
        for (int i = 0; i < 7 && wanted > 0; i++) {
            if (val(cards[i]) == value) {
                chosen[count] = cards[i];
                count++;
                wanted--;
            }
        }
        return count;
    }

    // Highest straight in cards (restricted to suit if suit >= 0), written top-down into chosen.
    private static boolean straight(int[] cards, int suit, int[] chosen) {
        int[] byValue = new int[15];
        for (int value = 0; value < 15; value++) {
            byValue[value] = -1;
        }
        for (int i = 0; i < 7; i++) {
            if (suit < 0 || cards[i] / 13 == suit) {
                // A later card of the same value overwrites an earlier one; either does for the
                // straight.
                byValue[val(cards[i])] = cards[i];
            }
        }
        byValue[1] = byValue[14]; // ace also plays low in the wheel
        for (int top = 14; top >= 5; top--) {
            int length = 0;
            // Counts down from top: a run of 5 from 9 is 9-8-7-6-5, and top 5 reaches index 1, the
            // low ace.
            while (length < 5 && byValue[top - length] >= 0) {
                length++;
            }
            if (length == 5) {
                for (int i = 0; i < 5; i++) {
                    chosen[i] = byValue[top - i];
                }
                return true;
            }
        }
        return false;
    }

    static int evaluate(int[] codes, byte[] out, int base) {
        int[] cards = new int[7];
        int[] valueCounts = new int[15];
        int[] suitCounts = new int[4];
        // Sort by value descending so every "first found" pick is the highest.
        for (int i = 0; i < 7; i++) {
            int card = codes[i];
            int slot = i;
            while (slot > 0 && val(cards[slot - 1]) < val(card)) {
                cards[slot] = cards[slot - 1];
                slot--;
            }
            cards[slot] = card;
            valueCounts[val(card)]++;
            suitCounts[card / 13]++;
        }
        int flushSuit = -1;
        // Seven cards can hold at most one suit of five or more.
        for (int suit = 0; suit < 4; suit++) {
            if (suitCounts[suit] >= 5) {
                flushSuit = suit;
            }
        }
        int[] chosen = new int[5]; // chosen cards, most significant first
        int count = 0;
        int type;
        // A straight flush must come from the flush suit's cards alone; type 8 covers the royal
        // flush too.
        if (flushSuit >= 0 && straight(cards, flushSuit, chosen)) {
            count = 5;
            type = 8;
        } else {
            // Highest quad, trips and two highest pairs (a second trips counts as a pair).
            int quads = 0;
            int trips = 0;
            int pair = 0;
            int secondPair = 0;
            for (int value = 14; value >= 2; value--) {
                if (valueCounts[value] == 4) {
                    quads = value;
                } else if (valueCounts[value] == 3 && trips == 0) {
                    trips = value;
                } else if (valueCounts[value] >= 2 && pair == 0) {
                    // A second set of trips lands in pair, so two trips make a full house.
                    pair = value;
                } else if (valueCounts[value] >= 2 && secondPair == 0) {
                    secondPair = value;
                }
            }
            if (quads > 0) {
                count = take(cards, chosen, count, quads, 4);
                type = 7;
            } else if (trips > 0 && pair > 0) {
                count = take(cards, chosen, count, trips, 3);
                count = take(cards, chosen, count, pair, 2);
                type = 6;
            } else if (flushSuit >= 0) {
                // The first five flush cards in sorted order are the highest five.
                for (int i = 0; i < 7 && count < 5; i++) {
                    if (cards[i] / 13 == flushSuit) {
                        chosen[count] = cards[i];
                        count++;
                    }
                }
                type = 5;
            } else if (straight(cards, -1, chosen)) {
                count = 5;
                type = 4;
            } else if (trips > 0) {
                count = take(cards, chosen, count, trips, 3);
                type = 3;
            } else if (secondPair > 0) {
                count = take(cards, chosen, count, pair, 2);
                count = take(cards, chosen, count, secondPair, 2);
                type = 2;
            } else if (pair > 0) {
                count = take(cards, chosen, count, pair, 2);
                type = 1;
            } else {
                type = 0;
            }
            // Kickers: highest cards not already chosen (a third pair can be the kicker).
            for (int i = 0; i < 7 && count < 5; i++) {
                boolean used = false;
                for (int j = 0; j < count; j++) {
                    if (chosen[j] == cards[i]) {
                        used = true;
                    }
                }
                if (!used) {
                    chosen[count] = cards[i];
                    count++;
                }
            }
        }
        int score = type;
        for (int i = 0; i < 5; i++) {
            int value = val(chosen[i]);
            // In a wheel the ace is chosen last, and scoring it 1 ranks 5-4-3-2-A (0x454321) below
            // a six-high straight.
            if (i == 4 && value == 14 && (type == 4 || type == 8)) {
                value = 1; // wheel ace is low
            }
            // The type, then five 4-bit values, so a higher type always wins and ties fall to each
            // card in turn. Kings with A, Q, 9 give 0x1DDEC9.
            score = score << 4 | value;
            out[base + 4 - i] = (byte) chosen[i]; // display wants ascending significance
        }
        // base + 6, the place, is written by settle.
        out[base + 5] = (byte) type;
        return score;
    }

    static long[] payout(long[] committed, boolean[] folded, int[] score, int firstSeat) {
        long[] won = new long[6];
        long previousLevel = 0;
        while (true) {
            long level = -1;
            for (int seat = 0; seat < 6; seat++) {
                // Each pass takes the next distinct commitment above the last as a pot level; when
                // none is left, every chip has been paid.
                if (committed[seat] > previousLevel && (level < 0 || committed[seat] < level)) {
                    level = committed[seat];
                }
            }
            if (level < 0) {
                break;
            }
            long slice = 0;
            long deepest = 0;
            boolean reached = false;
            for (int seat = 0; seat < 6; seat++) {
                if (committed[seat] >= level) {
                    // Every seat that put in this much, folded or not, adds the band between the
                    // two levels. With A 50, B 100 and C 100 (C folded), level 50 makes 150 for A
                    // or B, and level 100 makes 100 that only B can win.
                    slice += level - previousLevel;
                }
                if (!folded[seat] && committed[seat] > 0) {
                    if (committed[seat] >= level) {
                        reached = true;
                    }
                    if (committed[seat] > deepest) {
                        deepest = committed[seat];
                    }
                }
            }
            // Only folded seats reached this level: it goes to the deepest live seats.
            long needed = reached ? level : deepest;
            int bestScore = 0;
            int winners = 0;
            for (int seat = 0; seat < 6; seat++) {
                if (folded[seat] || committed[seat] <= 0 || committed[seat] < needed) {
                    continue;
                }
                if (winners == 0 || score[seat] > bestScore) {
                    bestScore = score[seat];
                    winners = 1;
                } else if (score[seat] == bestScore) {
                    winners++;
                }
            }
            if (winners > 0) {
                // A slice of 101 between two winners gives 50 each, and the odd chip goes to the
                // first of them after the dealer.
                long share = slice / winners;
                long oddChips = slice % winners;
                for (int i = 0; i < 6; i++) {
                    int seat = (firstSeat + i) % 6; // odd chips go in seat order after the dealer
                    if (folded[seat] || committed[seat] <= 0 || committed[seat] < needed || score[seat] != bestScore) {
                        continue;
                    }
                    won[seat] += share;
                    if (oddChips > 0) {
                        won[seat]++;
                        oddChips--;
                    }
                }
            }
            previousLevel = level;
        }
        return won;
    }
}
