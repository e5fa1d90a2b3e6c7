/*
 * Renders the card-table screen once per frame and advances its animations. It draws a two-part
 * background that scrolls sideways, up to six seats with avatars, name boxes, stakes and chip
 * stacks, community cards that slide in, the showdown reveal, a ranking table, the action lines or
 * bet panel, a sliding message banner, and an options, help or quit overlay. drawFrame is the
 * per-frame entry: it draws the top panel, borders, play area, dialogs and overlay in that order,
 * then moves the scroll and turns pendingSeat, measured against maxSlides, into hintMode. Most
 * coordination runs through static flags on Table (scrolling, bannerShown, dealingCards,
 * collectingChips, roundOver and others) and through this class's static layout fields, which
 * several draw methods both read and set. reset must run before drawing, because it derives
 * bottomBarHeight, the scroll range and the labels. onEvent(4) must bind tableState and handState,
 * which every draw path dereferences.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog {

    /**
     * Cleared by setSuspended(true). While false, drawDealAnimation places each board card at once
     * instead of sliding it in.
     */
    private static boolean animateSlides = true;
    /**
     * Cleared by setSuspended(true). While false, drawHighlightLabel draws a plain full box
     * instead of the staged pulse.
     */
    private static boolean animateLabels = true;
    /**
     * Can only become true in GameCanvas.modeFlag 2, through setSuspended. It halves the scroll
     * step, starts banners centred with a shorter timer, and blocks chip collection.
     */
    public static boolean suspended = false;
    public GameSettings settings = GameSettings.getInstance();
    public GameCanvas host;
    public Table tableState;
    public Table handState;
    public Table menuState;
    /**
     * While true, drawSeat skips the stake count. drawMessageBox sets it back to false when a
     * banner finishes.
     */
    public static boolean stakesHidden = false;
    /**
     * Set equal to topBorder in reset. Table drawing and the sprite helpers clip to a height of
     * bottomBarHeight - 1, so nothing is drawn over the bar.
     */
    public static int bottomBarHeight;
    /**
     * Width of the left background half, or 240 without an image. Scroll speed and the scroll
     * range are derived from it.
     */
    public static int leftPosition = 0;
    /**
     * 240 - leftPosition, which is the lowest value scrollPos can take. With leftPosition 240 it
     * is 0.
     */
    public static int scrollOffset = 0;
    private static int topBorder;
    private static int bottomBorder;
    public static int labelWidth;
    public static int backgroundHeight;
    /**
     * Vertical offset of the background, 320 - (9 + backgroundHeight) capped at 0. A height of 311
     * gives 0, and a height of 400 gives -89.
     */
    public static int scrollMax;
    /**
     * Recomputed every frame by updateHandState. drawShowdown waits until waitTicks passes it, and
     * computeHintMode returns 1 once pendingSeat equals it.
     */
    public static byte maxSlides = 11;
    /**
     * Row of the frames table in drawAnimatedAvatar, from 0 to 3, written by actionLabel for the
     * highlighted seat.
     */
    public static int move = 0;
    /**
     * Follows handState.stage through updateHandState. Rows 1 to 6 pick the number of board cards,
     * the action menu and the banner texts.
     */
    public int selectedRow = -1;
    /**
     * Counts down once per unpaused banner frame from 10 (7 when suspended). drawMessageBox
     * derives the banner colour and slide phase from it.
     */
    public int messageTimer;
    /**
     * Horizontal shift applied to seats and the logo. It ranges from scrollOffset - leftPosition
     * up to 0.
     */
    public int scrollX = 0;
    /**
     * Seam between the two background halves. After clamping, scrollPos - scrollX always equals
     * leftPosition, and scrollPos runs from scrollOffset to leftPosition.
     */
    public int scrollPos = 0;
    /**
     * Counter stepped by applyMoveCode each frame that hintMode is 2, and reset to -1 or 0 by
     * scrolling, status lines and reset. drawShowdown also uses it to size cardSlide.
     */
    public byte pendingSeat;
    /**
     * Seat whose name box is highlighted, or -1 for none. drawTopPanel copies it from activeSeat
     * except during the phase-4 reveal.
     */
    public byte focusSeat;
    /**
     * Last value from computeHintMode: 0, 1 or 2. isMoveDone reports whether it is 1.
     */
    public byte hintMode;
    /**
     * Board cards already placed by drawDealAnimation. It rises by one per finished slide.
     */
    public byte visibleCount = 0;
    /**
     * Cached action lines. buildStatusLines fills them only while the third line is empty, so they
     * are rebuilt only after drawDialogs or reset empties them.
     */
    public String[] statusLines = new String[]{"", "", ""};
    /**
     * Overwritten by every drawCard call: 22 by 31 for full cards, smaller in phase 5. Later
     * layout reads whatever size was drawn last.
     */
    public int cardWidth = 0;
    public int cardHeight = 0;
    /**
     * Width taken by the human's hole cards at the bottom right, or 0. drawStatusLines ends its
     * rows left of it.
     */
    public int sideWidth = 0;
    public String labelText = "";
    public int labelFontSize = 3;
    /**
     * Pixels the current board card has travelled, raised by 10 per unpaused frame and reset to 0
     * when the card lands.
     */
    public int slideOffset = 0;
    /**
     * Position of the current layer in drawSeat. Helpers such as drawSeatMarker and drawStakeCount
     * read it instead of taking parameters.
     */
    public int drawX = 0;
    public int drawY = 0;
    /**
     * Sum of the focused seat's bet added while its label is at state 0. Chip collection only runs
     * while it is above 0.
     */
    public int pointsPending = 0;
    public boolean chipsMoving = false;
    /**
     * One third of the chip's horizontal distance to the collection point (120, 202), computed
     * each frame of the collection.
     */
    public int dxStep = 0;
    public int dyStep = 0;
    /**
     * Shared collection step. It reaches 10 to finish, and chips are hidden on steps 5 and 7.
     */
    public int animStep = 0;
    public int digitColor = -1;
    public int digitColorAlt = -1;
    /**
     * Indexed by the digit group count minus 1 in drawSeatChips.
     */
    public int[] colorPalette = new int[]{16777215, 7196662, 3716425, 16765440, 16225308, 11035560, 15538979, 9803157, 0};
    /**
     * Number of valid entries in seatOrder.
     */
    public int seatCount = 0;
    /**
     * Showdown order built by advanceSeat, or the ranking order built by collectActiveSeats and
     * sortSeats.
     */
    public int[] seatOrder = new int[]{-1, -1, -1, -1, -1, -1};
    /**
     * Hole-card positions recorded in phase 4 by drawSeatName without scrollX, so drawShowdown
     * adds the current scrollX when drawing.
     */
    public int[] seatX = new int[6];
    public int[] seatY = new int[6];
    /**
     * Offset of the second card back during the showdown deal, locked once it equals cardWidth +
     * 3.
     */
    public int cardSlide = 0;
    public int currentSeat = -1;
    /**
     * Frames spent on the current showdown seat. It is -1 while scrolling and reset to 0 by
     * advanceSeat.
     */
    public int waitTicks = -1;
    /**
     * Becomes true once cardSlide locks. From then on drawShowdown reveals seats one by one and
     * drawCard dims cards outside the best hand.
     */
    public boolean playerTurn = false;
    public boolean[] seatRevealed = new boolean[6];
    /**
     * 0 until prepareRanking runs, then 1. drawRankingTable shows its second page only when the
     * value is above 12.
     */
    public int roundPhase = 0;
    public int cardLimit = 0;
    /**
     * Label animation state per seat, 0 to 9. -1 marks a finished animation, and the next draw
     * turns it back into 0.
     */
    public int[] seatAnimState = new int[6];
    /**
     * Banner text, or null when no banner is pending. prepareRanking and drawMessageBox set it to
     * null.
     */
    public String pendingMessage = "";
    /**
     * Recomputed for each seat in drawSeat, and read by the label, chip and avatar code for that
     * same seat.
     */
    public boolean selectedHighlight;
    public boolean isFirstMenu;
    public boolean scrollingRight;
    public boolean scrollingLeft;
    public boolean scrollAtEnd;
    public boolean scrollAtStart;
    /**
     * X offsets read by seatOffset at layer * 12 + seat * 2 + variant. Layer 0 is the seat's base
     * point, and layers 1 to 5 are added to that base in drawSeat.
     */
    public static final short[] spriteOffsets = new short[]{0, 6, 18, 23, 152, 170, 323, 310, 466, 453, 476, 474, 60, 53, 59, 51, 41, 20,
            -10, -15, -60, -37, -58, -54, 110, 105, 44, 51, 25, 20, 2, 0, -41, -25, -89, -81, 63, 62, 82, 70, -2, -2,
            -58, 5, -92, -68, -69, -57, 0, -5, -17, -23, -46, -46, 47, 49, 12, 25, 2, 4, 79, 66, 70, 64, 30, 21, -30,
            -30, -72, -55, -74, -68};
    /**
     * One Y entry per seat and variant. seatOffset adds its difference from the matching
     * spriteOffsetsY entry, depending on GameCanvas.charBLoaded and the layer.
     */
    private static final short[] largeSpriteOffsetsY = new short[]{199, 197, 98, 99, 69, 76, 66, 76, 98, 100, 197, 192};
    /**
     * Y offsets laid out like spriteOffsets, with layer 0 also shifted by scrollMax in seatOffset.
     */
    public static final short[] spriteOffsetsY = new short[]{298, 294, 123, 118, 99, 110, 96, 109, 122, 119, 299, 298, 14, 16, 16, 18, 28, 21,
            32, 28, 27, 30, 11, 21, 29, 38, 51, 43, 49, 42, 52, 47, 56, 50, 32, 41, 5, 10, 15, 16, 43, 35, 46, 36, 21,
            22, 2, 9, 55, 55, 13, 7, 6, -2, 7, -2, 17, 14, 52, 60, 10, 5, 37, 36, 47, 43, 48, 41, 40, 28, 2, 12};
    public int subLabelWidth = 0;
    public int rowHeight = 0;
    /**
     * Number of ranking rows per page. Each row's height is the table height divided by it.
     */
    public static int visibleRows = 6;
    /**
     * Built once by initLabels and shared by every Dialog.
     */
    public static String[] menuLabels;
    /**
     * Parallel to menuLabels: menuEnabled raises the banner for the cursor item, menuSeparators
     * adds arrows around the value, and menuIcons kinds 3 and 4 show an on/off word.
     */
    public boolean[] menuEnabled = new boolean[]{false, false, true, true};
    public boolean[] menuSeparators = new boolean[]{true, true, false, false};
    public int[] menuIcons = new int[]{3, 4, 7, 5};
    public String[] menuItems;
    public boolean[] menuVisible;
    public boolean[] menuChecked;
    public int[] menuKinds;
    public boolean[] menuHighlighted;
    /**
     * Horizontal centre of the banner text. It starts at 240 or 120 and moves left 60 per frame
     * outside the hold phase.
     */
    public int messageX = 0;
    /**
     * Built by reset from word ids with a # or * prefix. drawStatusHeader and drawMenuTab draw
     * them.
     */
    private static String topLabel;
    private static String middleLabel;
    private static String bottomLabel;
    private static String starLabel;

    /**
     * Builds a numbered entry; for example 2 with a word gives "2. " followed by that word.
     */
    private static String numberedLabel(int number, int textId) {
        return String.valueOf(number) + ". " + GameCanvas.getWord(textId);
    }

    /**
     * The null check means only the first Dialog builds the shared labels; later instances reuse
     * them.
     */
    private static void initLabels() {
        if (menuLabels == null) {
            menuLabels = new String[4];
            menuLabels[0] = numberedLabel(1, 79);
            menuLabels[1] = numberedLabel(2, 48);
            menuLabels[2] = numberedLabel(3, 64);
            menuLabels[3] = numberedLabel(4, 15);
        }
    }

    /**
     * tableState and handState stay null here until onEvent(4) binds them.
     */
    public Dialog(GameCanvas host) {
        this.host = host;
        this.menuState = GameCanvas.defaultGame;
        initLabels();
    }

    public final void onEvent(int event) {
        switch (event) {
            // Binds the live game and its hand, then closes the menu of the default game held in
            // menuState.
            case 4:
                this.tableState = this.host.game;
                this.handState = this.tableState.handState;
                this.menuState.closeMenu();
                return;
            case 5:
                // In modeFlag 2 this event is ignored; in other modes it reapplies the default
                // settings.
                if (GameCanvas.modeFlag != 2) {
                    GameSettings.applyDefaults();
                    return;
                }
                break;
            case 6:
                this.reset();
                return;
            case 7:
                // Hides any banner and leaves suspended mode.
                Table.bannerShown = false;
                setSuspended(false);
                return;
            case 8:
                this.activateSelection();
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame entry. The order matters: drawTopPanel clamps the scroll and picks a direction
     * before anything is drawn, and the actual movement (step 2) happens after drawing.
     */
    public final void drawFrame(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        this.drawTopPanel(graphics);
        this.drawBorders(graphics);
        this.drawPlayArea(graphics);
        this.drawDialogs(graphics);
        this.drawSpecialScreen(graphics);
        // Counters and scroll steps in this class advance only while Table.isPaused() is
        // false. While it is true, frames are redrawn without progress.
        if (!Table.isPaused()) {
            this.updateScroll(2);
        }

        // computeHintMode compares pendingSeat with the maxSlides set during this frame, and
        // applyMoveCode then steps or resets pendingSeat.
        this.hintMode = this.computeHintMode();
        this.applyMoveCode(this.hintMode);
    }

    private void drawTopPanel(Graphics graphics) {
        // During the phase-4 reveal, focusSeat is driven by drawShowdown, so it is not overwritten
        // from activeSeat.
        if (this.tableState.gamePhase != 4 || !this.playerTurn) {
            this.focusSeat = (byte) this.tableState.activeSeat;
        }

        if (Table.cheatsEnabled) {
            // With cheats on, no seat is focused and the pendingSeat counter is parked at -1.
            this.pendingSeat = -1;
            this.focusSeat = -1;
        }

        this.updateScroll(1);
        // The logo sits 135 pixels below the background's top edge.
        int logoY = scrollMax + 135;
        // Clears the whole screen first, because the background may be narrower or shorter than
        // 240 by 320.
        GameCanvas.fillRect(graphics, 0, 0, 240, 320, 0);
        if (Table.tableLeftImage != null) {
            // The two background halves meet at scrollPos: tableLeftImage ends there, and
            // tableRightImage, or tableLeftImage mirrored, starts there.
            GameCanvas.drawImage(graphics, Table.tableLeftImage, this.scrollPos, scrollMax, 24);
            if (Table.tableRightImage != null) {
                GameCanvas.drawImage(graphics, Table.tableRightImage, this.scrollPos, scrollMax, 20);
            } else {
                drawImageMirrored(graphics, Table.tableLeftImage, this.scrollPos, scrollMax, 20);
            }
        } else {
            GameCanvas.fillRect(graphics, 0, 0, 240, 320, 16128);
        }

        if (Table.logoImage != null) {
            // The left edge is leftPosition - width / 2 + scrollX, so the logo is centred on
            // scrollPos, the same seam the two halves meet at.
            GameCanvas.drawImage(graphics, Table.logoImage, leftPosition - GameCanvas.imageWidth(Table.logoImage) / 2 + this.scrollX, logoY, 20);
        }
    }

    private void drawBorders(Graphics graphics) {
        drawBottomBar(graphics);
        this.drawMenuTab(graphics);
    }

    // Draws the image mirrored horizontally.
    private static void drawImageMirrored(Graphics graphics, Image image, int x, int y, int anchor) {
        graphics.drawRegion(image, 0, 0, GameCanvas.imageWidth(image), GameCanvas.imageHeight(image), 2, x, y, anchor);
    }

    /**
     * updateHandState runs first so that selectedRow and maxSlides are current for this frame's
     * table drawing.
     */
    private void drawPlayArea(Graphics graphics) {
        this.updateHandState();
        this.drawTable(graphics);
        if (this.tableState.gamePhase == 5) {
            this.drawRankingTable(graphics);
        }
    }

    private void drawDialogs(Graphics graphics) {
        // Action lines are only drawn while the table is still and cheats are off; during a scroll
        // the cached lines are kept.
        if (!Table.scrolling && !Table.cheatsEnabled) {
            if (Table.showActions && this.focusSeat != -1) {
                // The counter restarts at 0 on every frame the action lines show, so
                // computeHintMode sees it from zero again.
                this.pendingSeat = 0;
                if (!Table.collectingChips) {
                    this.drawStatus(graphics);
                }
            } else if (this.statusLines[2].length() != 0) {
                for (int i = 0; i < this.statusLines.length; i++) {
                    this.statusLines[i] = "";
                }
            }
        }

        if (Table.bannerShown) {
            this.drawMessageBox(graphics);
        }
    }

    private void drawSpecialScreen(Graphics graphics) {
        // Only overlay 1 has a screen here; other values draw nothing extra.
        switch (Table.overlay) {
            case 1:
                this.drawMenuScreen(graphics);
                break;
            default:
                break;
        }
    }

    private void drawTable(Graphics graphics) {
        // Limits drawing to the area above the bottom bar. drawSpriteFrame and drawImageFrame
        // restore this same clip.
        graphics.setClip(0, 0, 240, bottomBarHeight - 1);
        this.drawScores(graphics);
        this.drawSeats(graphics);
        if (this.tableState.gamePhase == 4) {
            // The showdown ends when the focus has come round to the active seat before startSeat,
            // and that seat is out of the showdown (127) or has waited past maxSlides. The table
            // then moves to phase 5, no seat is active, and the rest of the frame's table drawing
            // is skipped.
            if (this.focusSeat != -1 && this.focusSeat == this.previousActiveSeat(Table.startSeat)
                    && (Table.current.cardInfo[this.focusSeat * 7 + 6] == 127 || this.waitTicks > maxSlides)) {
                this.tableState.setState(5);
                this.tableState.activeSeat = -1;
                Table.autoScroll = false;
                return;
            }
            this.drawShowdown(graphics);
        }

        this.drawSideMarkers(graphics);
    }

    private void drawScores(Graphics graphics) {
        // The card count is selectedRow while it is 3 to 5, and 5 in phase 4 or on row 6. For
        // example row 3 shows the first three cards.
        if (this.tableState.gamePhase == 4 || this.selectedRow >= 3 && this.selectedRow <= 6) {
            this.drawDealAnimation(graphics, this.tableState.gamePhase != 4 && this.selectedRow <= 5 ? this.selectedRow : 5);
        }

        // The labels drift at half the scroll speed. For example, scrollPos = scrollOffset + 100
        // gives leftX 53 and valueX 130.
        int leftX = 3 + (this.scrollPos - scrollOffset) / 2;
        int valueX = 80 + (this.scrollPos - scrollOffset) / 2;
        int rightX = valueX + 35;
        // Once the round is over, the human's and the hand's committed amounts are zeroed, so the
        // second line below is skipped.
        if (Table.roundOver && Table.humanSeat != -1) {
            this.handState.seats[Table.humanSeat].committed = 0L;
            this.handState.committed = 0L;
        }

        GameCanvas.drawText(graphics, GameCanvas.getWord(43), leftX, 185, 20, 0);
        GameCanvas.drawText(graphics, GameCanvas.formatNumber(this.handState.getPot(), 6, false), rightX, 185, 24, 0);
        long paid;
        // The second line appears only while the human has committed chips, and shows the pot
        // without them.
        if (Table.humanSeat != -1 && (paid = this.handState.seats[Table.humanSeat].committed) > 0L) {
            GameCanvas.drawText(graphics, GameCanvas.getWord(44), leftX, 191, 20, 0);
            GameCanvas.drawText(graphics, GameCanvas.formatNumber(this.handState.getPot() - paid, 6, false), rightX, 191, 24, 0);
        }
    }

    private void drawSeats(Graphics graphics) {
        for (int seat = 0; seat < 6; seat++) {
            // The dealer highlight is drawn before the seat so that the seat's layers cover it.
            if (this.tableState.gamePhase >= 0 && this.handState.dealerSeat != -1 && seat == this.handState.dealerSeat) {
                this.drawHighlight(graphics, seat);
            }

            // Seats with status 0 are never drawn; status 2 seats are drawn only while the hand is
            // in round 0.
            if (this.handState.seats[seat].status != 0 && this.handState.seats[seat].status != 2
                    || this.handState.seats[seat].status == 2 && this.handState.getRound() == 0) {
                this.drawSeat(graphics, seat);
            }
        }
    }

    private void drawSideMarkers(Graphics graphics) {
        // Reset every frame, so the action lines use the full width whenever the hole cards are
        // hidden.
        this.sideWidth = 0;
        if (Table.humanSeat != -1 && this.selectedRow >= 2 && this.selectedRow <= 5) {
            if (this.handState.seats[Table.humanSeat].status != 1 || this.tableState.gamePhase >= 4) {
                return;
            }
            // Two cards and a gap. With cardWidth 22 this is 48, placing the first card at x = 193
            // flush against the bar.
            this.sideWidth = (this.cardWidth + 1) * 2 + 2;
            int panelHeight = this.cardHeight + 2;
            int x = 240 - this.sideWidth + 1;
            int y = bottomBarHeight - panelHeight;
            this.drawCard(graphics, x, y, Table.holeCards[Table.humanSeat][0], Table.holeCards[Table.humanSeat][2]);
            this.drawCard(graphics, x + this.cardWidth + 2, y, Table.holeCards[Table.humanSeat][1], Table.holeCards[Table.humanSeat][3]);
        }
    }

    private void drawHighlight(Graphics graphics, int seat) {
        // Same point as layer 5 in drawSeat, the seat base plus the layer-5 offset, so the
        // highlight matches the dealer button.
        int x = seatOffset((byte) 0, seat, (byte) 0) + this.scrollX + seatOffset((byte) 5, seat, (byte) 0);
        int y = seatOffset((byte) 0, seat, (byte) 1) + seatOffset((byte) 5, seat, (byte) 1);
        if (Table.dealerImage != null) {
            GameCanvas.drawImage(graphics, Table.dealerImage, x, y, isLeftSide(seat) ? 20 : 24);
            return;
        }
        GameCanvas.setColor(graphics, 16776960);
        // Fallback disc of diameter 15 centred on the point when no dealer image is loaded.
        graphics.fillArc(x - 7, y - 7, 15, 15, 0, 360);
    }

    private static void drawBottomBar(Graphics graphics) {
        // An 11-pixel strip starting one pixel above bottomBarHeight, then a 1-pixel line at
        // bottomBarHeight itself.
        GameCanvas.fillRect(graphics, 0, bottomBarHeight - 1, 240, 11, 0);
        GameCanvas.fillRect(graphics, 0, bottomBarHeight, 240, 1, 13303811);
    }

    private void drawMenuTab(Graphics graphics) {
        if (this.tableState.betMode) {
            return;
        }
        // The tab is shown as active whenever overlay 1 is open, except on the first menu with the
        // quit screen up and the cursor off item 2.
        boolean active = Table.overlay == 1 && (!this.isFirstMenu || !Table.quitScreen || this.tableState.menuCursor == 2);
        GameCanvas.setColor(graphics, active ? 61183 : 13303811);
        int y = topBorder + 8;
        int x;
        // The tab is 9 lines tall. Each line going up starts one pixel further left, giving a
        // slanted left edge that begins 8 pixels inside 248 - labelWidth.
        int textX = x = 248 - labelWidth;
        for (; y >= topBorder; y--) {
            graphics.drawLine(x, y, 240, y);
            x--;
        }
        GameCanvas.drawText(graphics, active ? bottomLabel : middleLabel, textX, bottomBorder, 20, 13);
    }

    private void drawSeat(Graphics graphics, int seat) {
        int baseX = seatOffset((byte) 0, seat, (byte) 0) + this.scrollX;
        int baseY = seatOffset((byte) 0, seat, (byte) 1);
        // A seat is only highlighted while no scroll, banner, deal or chip movement is running,
        // which also pauses the label animation through the checks that read this flag.
        this.selectedHighlight = seat == this.focusSeat && !Table.scrolling && !Table.bannerShown && !Table.dealingCards && !this.chipsMoving && !Table.collectingChips;
        int avatarWidth = 0;
        int avatarHeight = 0;
        int avatarIndex = 0;
        boolean hasAvatar = false;
        // The human without a custom avatar uses the next avatar, or 11 with large or animated
        // avatars. avatarImages lookups take index % 6, so 6 wraps to 0 and 11 to 5.
        if (seat < 6) {
            avatarIndex = seat;
            if (seat == Table.humanSeat && !this.settings.customAvatar) {
                if (!GameCanvas.charBLoaded && !GameCanvas.charFLoaded) {
                    avatarIndex++;
                } else {
                    avatarIndex = 11;
                }
            }

            if (Table.avatarSheets != null) {
                // avatarRects rows are read as x, y, width and height on the sheet, matching
                // drawSpriteFrame.
                avatarWidth = Table.avatarRects[avatarIndex][2];
                avatarHeight = Table.avatarRects[avatarIndex][3];
                hasAvatar = true;
            } else if (GameCanvas.charBLoaded || GameCanvas.charFLoaded) {
                avatarWidth = GameCanvas.imageWidth(Table.avatarImages[avatarIndex % 6]);
                avatarHeight = GameCanvas.imageHeight(Table.avatarImages[avatarIndex % 6]);
                hasAvatar = true;
            }
        }

        if (this.selectedHighlight) {
            // The label text is refreshed on every highlighted frame, but the sound argument is
            // true only on the human seat's first label state.
            this.labelText = this.actionLabel(seat, this.seatAnimState[seat] == 0 && Table.labelSeat == seat && seat == Table.humanSeat);
        }

        // Layers are drawn back to front.
        for (byte layer = 1; layer <= 5; layer++) {
            this.drawX = baseX + seatOffset(layer, seat, (byte) 0);
            this.drawY = baseY + seatOffset(layer, seat, (byte) 1);
            switch (layer) {
                case 1:
                    this.drawSeatMarker(graphics, seat);
                    // Seats 0 and 5 skip the avatar here and draw it in layer 2, after their stake
                    // count.
                    if (hasAvatar && seat != 0 && seat != 5) {
                        if (Table.avatarSheets != null) {
                            this.drawSprite(graphics, Table.avatarSheets[0], Table.avatarRects, baseX, baseY, avatarIndex, isLeftSide(seat) ? 36 : 40);
                            break;
                        }
                        if (!GameCanvas.charBLoaded && !GameCanvas.charFLoaded) {
                            break;
                        }
                        GameCanvas.drawImage(graphics, Table.avatarImages[avatarIndex % 6], baseX, baseY, isLeftSide(seat) ? 36 : 40);
                    }
                    break;
                case 2:
                    if (!stakesHidden) {
                        this.drawStakeCount(graphics, seat);
                    }

                    if (GameCanvas.charFLoaded && seat != 0 && seat != 5) {
                        // The animated avatar is placed at the avatar's top-left: on right-side
                        // seats the base point is its right edge, so the width is subtracted.
                        this.drawAnimatedAvatar(graphics, seat, baseX - (isLeftSide(seat) ? 0 : avatarWidth), baseY - avatarHeight);
                    }

                    if (hasAvatar && seat == 0 || seat == 5) {
                        if (Table.avatarSheets != null) {
                            this.drawSprite(graphics, Table.avatarSheets[0], Table.avatarRects, baseX, baseY, avatarIndex, isLeftSide(seat) ? 36 : 40);
                            break;
                        }
                        if (!GameCanvas.charBLoaded && !GameCanvas.charFLoaded) {
                            break;
                        }
                        GameCanvas.drawImage(graphics, Table.avatarImages[avatarIndex % 6], baseX, baseY, isLeftSide(seat) ? 36 : 40);
                    }
                    break;
                case 3:
                    // Seats draw their chip stacks in this layer; seats 0 and 5 then draw their
                    // animated avatar over the chips.
                    this.drawSeatChips(graphics, this.handState.seats[seat].bet, this.drawX, this.drawY, seat);
                    if (GameCanvas.charFLoaded && (seat == 0 || seat == 5)) {
                        this.drawAnimatedAvatar(graphics, seat, baseX - (isLeftSide(seat) ? 0 : avatarWidth), baseY - avatarHeight);
                    }
                    break;
                case 4:
                    this.drawSeatName(graphics, seat);
                    break;
                case 5:
                    if (seat == this.handState.dealerSeat) {
                        // Dealer button in the last layer, so it covers the seat's chips and name
                        // box.
                        if (Table.dealerImage != null) {
                            GameCanvas.drawImage(graphics, Table.dealerImage, this.drawX, this.drawY, isLeftSide(seat) ? 20 : 24);
                            break;
                        }
                        GameCanvas.setColor(graphics, 16776960);
                        graphics.fillArc(this.drawX - 7, this.drawY - 7, 15, 15, 0, 360);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void drawSeatMarker(Graphics graphics, int seat) {
        // While the hand is on rows 2 to 5, each seat still in play gets the image drawn twice:
        // once shifted 2 pixels right and 2 pixels down (left seats) or up (right seats), then at
        // the layer point.
        if (!this.handState.seats[seat].isFinished && this.selectedRow >= 2 && this.selectedRow <= 5) {
            GameCanvas.drawImage(graphics, Table.dealerImage2, this.drawX + 2, this.drawY + (isLeftSide(seat) ? 2 : -2), isLeftSide(seat) ? 20 : 24);
            GameCanvas.drawImage(graphics, Table.dealerImage2, this.drawX, this.drawY, isLeftSide(seat) ? 20 : 24);
        }
    }

    private void drawStakeCount(Graphics graphics, int seat) {
        long bet = this.handState.seats[seat].bet;
        // Nothing shows while cards are being dealt or when the seat has no bet.
        if (!Table.dealingCards && bet != 0L) {
            String formatted;
            int width = GameCanvas.textWidth(formatted = GameCanvas.formatNumber(bet, 3, false), 0);
            // The box spans width + 6 and ends at drawX, with the right-aligned text 3 pixels
            // inside it.
            drawFramedRect(graphics, this.drawX - (width + 4) - 2, this.drawY - 1, width + 6, 7, 0);
            GameCanvas.drawText(graphics, formatted, this.drawX - 3, this.drawY, 24, 0);
        }
    }

    private void drawSeatName(Graphics graphics, int seat) {
        // The name box is 83 by 16, growing right from drawX on left seats and left on right
        // seats.
        this.drawHighlightLabel(graphics, seat, this.drawX, this.drawY, 83, 16);
        if (this.tableState.gamePhase == 4) {
            // The hole-card spot is kept in table coordinates. Left seats put two card backs at
            // the right end of the name box, right seats at 83 pixels left of drawX, and the cards
            // sit one card-back height above the box.
            this.seatX[seat] = this.drawX + (seat < 3 ? 83 - GameCanvas.imageWidth(Table.cardBackImage) * 2 - 1 : -83) - this.scrollX;
            this.seatY[seat] = this.drawY - GameCanvas.imageHeight(Table.cardBackImage);
        }
    }

    private void drawHighlightLabel(Graphics graphics, int seat, int x, int y, int width, int height) {
        // No action labels are drawn from the showdown on.
        if (this.tableState.gamePhase >= 4) {
            return;
        }
        // A finished animation frees the label slot and readies the seat for its next action.
        if (this.seatAnimState[seat] == -1) {
            Table.labelSeat = -1;
            this.seatAnimState[seat] = 0;
        }

        // Only the seat holding Table.labelSeat animates. It must be highlighted, or be the active
        // seat before the focus while no deal or scroll runs.
        if (Table.labelSeat == seat && (this.selectedHighlight || seat == this.previousActiveSeat(this.focusSeat) && !Table.dealingCards && !Table.scrolling)) {
            if (animateLabels) {
                // States 0 to 2 and 6 to 8 draw an empty box inset 3 or 6 pixels top and bottom
                // (even states 3, odd 6), so state 1 is 4 pixels tall. States 3 to 5 show the
                // action text, and state 9 returns to the name and chips.
                switch (this.seatAnimState[seat]) {
                    case 0:
                    case 1:
                    case 2:
                    case 6:
                    case 7:
                    case 8:
                        GameCanvas.fillRect(graphics, isLeftSide(seat) ? x : x - width, y + (this.seatAnimState[seat] % 2 + 1) * 3, width,
                                height - (this.seatAnimState[seat] % 2 + 1) * 6, 0);
                        GameCanvas.drawFrame(graphics, isLeftSide(seat) ? x : x - width, y + (this.seatAnimState[seat] % 2 + 1) * 3, width,
                                height - 1 - (this.seatAnimState[seat] % 2 + 1) * 6, 16776960);
                        break;
                    case 3:
                    case 4:
                    case 5: {
                        GameCanvas.fillRect(graphics, isLeftSide(seat) ? x : x - width, y, width, height, 0);
                        GameCanvas.drawFrame(graphics, isLeftSide(seat) ? x : x - width, y, width, height - 1, 16776960);
                        // Centre of the box: x + width / 2 on left seats and x - width / 2 on
                        // right seats, with the text 2 pixels above the vertical middle.
                        int centerX = (x * 2 + (isLeftSide(seat) ? width : -width)) / 2;
                        int centerY = (y * 2 + height) / 2 - 2;
                        GameCanvas.drawText(graphics, this.labelText, centerX, centerY, 17, this.labelFontSize);
                        break;
                    }
                    case 9:
                        // The chip label is refreshed from the seat's current chips when the name
                        // comes back, so it reflects the action just shown.
                        Table.chipLabels[seat] = GameCanvas.formatNumber(this.handState.seats[seat].chips, 6, false);
                        GameCanvas.fillRect(graphics, isLeftSide(seat) ? x : x - width, y, width, height, 0);
                        GameCanvas.drawFrame(graphics, isLeftSide(seat) ? x : x - width, y, width, height - 1, 16776960);
                        GameCanvas.drawText(graphics, Table.names[seat], (isLeftSide(seat) ? x : x - width) + 2, y + 2, 20, 0);
                        GameCanvas.drawText(graphics, "$" + Table.chipLabels[seat], (isLeftSide(seat) ? x + width : x) - 1, y + height, 40, 3);
                        break;
                    default:
                        break;
                }
            } else {
                GameCanvas.fillRect(graphics, isLeftSide(seat) ? x : x - width, y, width, height, 0);
                GameCanvas.drawFrame(graphics, isLeftSide(seat) ? x : x - width, y, width, height - 1, 16776960);
                if (this.seatAnimState[seat] < 9) {
                    int centerX = (x * 2 + (isLeftSide(seat) ? width : -width)) / 2;
                    int centerY = (y * 2 + height) / 2 - 2;
                    GameCanvas.drawText(graphics, this.labelText, centerX, centerY, 17, this.labelFontSize);
                } else if (this.seatAnimState[seat] >= 9) {
                    Table.chipLabels[seat] = GameCanvas.formatNumber(this.handState.seats[seat].chips, 6, false);
                    GameCanvas.drawText(graphics, Table.names[seat], (isLeftSide(seat) ? x : x - width) + 2, y + 2, 20, 0);
                    GameCanvas.drawText(graphics, "$" + Table.chipLabels[seat], (isLeftSide(seat) ? x + width : x) - 1, y + height, 40, 3);
                }
            }

            // The state only advances while unpaused and while this seat still holds the label
            // slot.
            if (!Table.isPaused() && Table.labelSeat == seat) {
                this.seatAnimState[seat]++;
                // With maxSlides 11, the focused seat hands the turn on when the state reaches 10.
                // In that same frame the state passes 9, becomes -1 and the seat's action is
                // cleared.
                if (seat == this.focusSeat && this.seatAnimState[seat] == maxSlides - 1) {
                    this.tableState.activeSeat = this.handState.getCurrentSeat();
                }

                if (this.seatAnimState[seat] > 9) {
                    this.seatAnimState[seat] = -1;
                    Table.seatActions[seat] = -1;
                    return;
                }
            }
        } else {
            // Idle name box. The frame colour and both fonts switch with selectedHighlight.
            GameCanvas.fillRect(graphics, isLeftSide(seat) ? x : x - width, y, width, height, 0);
            GameCanvas.drawFrame(graphics, isLeftSide(seat) ? x : x - width, y, width, height - 1, this.selectedHighlight ? 16776960 : 7763574);
            GameCanvas.drawText(graphics, Table.names[seat], (isLeftSide(seat) ? x : x - width) + 2, y + 2, 20, this.selectedHighlight ? 0 : 2);
            GameCanvas.drawText(graphics, "$" + Table.chipLabels[seat], (isLeftSide(seat) ? x + width : x) - 1,
                    y + height, 40, this.selectedHighlight ? 3 : 2);
        }
    }

    private void drawDealAnimation(Graphics graphics, int count) {
        if (Table.collectingChips) {
            // During chip collection one card fewer is drawn, or none in phase 4 or after the hand
            // ended. No new slide starts in that case.
            if (this.tableState.gamePhase != 4 && !Table.handEnded) {
                count--;
            } else {
                count = 0;
            }
        }

        // Raised on every call and cleared only when all requested cards are placed. If the banner
        // is showing, the flag stays raised and nothing is drawn.
        Table.dealingCards = true;
        if (Table.bannerShown) {
            return;
        }

        int slideX = 0;
        int[] cardXs = new int[5];
        for (int i = 0; i < 5; i++) {
            // Card i sits at 1 + a third of the scroll drift + 23 * i (with cardWidth 22), plus 43
            // when scrolled to the start. Unscrolled this gives 1, 24, 47, 70, 93.
            cardXs[i] = 1 + (this.scrollPos - scrollOffset) / 3 + (this.cardWidth + 1) * i + (this.scrollAtStart ? 43 : 0);
        }

        if (this.visibleCount < count && !Table.collectingChips) {
            if (animateSlides) {
                if (!Table.isPaused()) {
                    this.slideOffset += 10;
                }
                // Cards fly in from the left edge while scrollPos is below 120, and from the right
                // edge (240 - slideOffset) otherwise.
                slideX = this.scrollPos < 120 ? this.slideOffset : 240 - this.slideOffset;
            }

            // A card lands once it reaches its slot. Flying from the left to slot 47, offsets 10,
            // 20, 30, 40, 50 land it on the fifth frame.
            if (!animateSlides || (this.scrollPos < 120 ? slideX >= cardXs[this.visibleCount] : slideX <= cardXs[this.visibleCount])) {
                for (int i = 0; i <= this.visibleCount; i++) {
                    this.drawCard(graphics, cardXs[i], 144, Table.boardCards[i][0], Table.boardCards[i][1]);
                }

                if (!Table.isPaused()) {
                    this.visibleCount++;
                }

                this.slideOffset = 0;
                return;
            }

            // A card coming from the right is drawn first, under the placed cards; one coming from
            // the left is drawn after them, on top and 2 pixels higher.
            if (this.scrollPos >= 120) {
                GameCanvas.drawImage(graphics, Table.cardBackImage, slideX, 144, 20);
            }

            if (this.visibleCount > 0) {
                for (int i = 0; i < this.visibleCount; i++) {
                    this.drawCard(graphics, cardXs[i], 144, Table.boardCards[i][0], Table.boardCards[i][1]);
                }
            }

            if (this.scrollPos < 120) {
                GameCanvas.drawImage(graphics, Table.cardBackImage, slideX, 142, 20);
                return;
            }
        } else {
            Table.dealingCards = false;
            // Once all cards are placed, fewer than three means no board is shown at all.
            if (count < 3) {
                return;
            }

            for (int i = 0; i < count; i++) {
                this.drawCard(graphics, cardXs[i], 144, Table.boardCards[i][0], Table.boardCards[i][1]);
            }
        }
    }

    private void drawCard(Graphics graphics, int x, int y, int rank, int suit) {
        // The rank image is a grid of 13 columns and two rows. Column rank - 1 is used, the top
        // row for the upper corner, and the second row through the bottom-right anchor below.
        int rankWidth = GameCanvas.imageWidth(Table.rankImage) / 13;
        int rankImageHeight = GameCanvas.imageHeight(Table.rankImage);
        int suitRow = 0;
        // Ranking rows in phase 5 use the small card layout and suit row 1.
        boolean small = this.tableState.gamePhase == 5;
        if (small) {
            suitRow = 1;
        }

        int rankHeight = rankImageHeight / 2;
        int innerWidth;
        int innerHeight;
        if (small) {
            innerWidth = 16;
            innerHeight = 21;
            if (Table.cardBackSmall != null) {
                innerWidth = GameCanvas.imageWidth(Table.cardBackSmall) - 2;
                innerHeight = GameCanvas.imageHeight(Table.cardBackSmall) - 2;
            }
        } else {
            innerWidth = 20;
            innerHeight = 29;
        }

        int suitWidth = Table.suitRects[suitRow][2] / 4;
        byte suitHeight = Table.suitRects[suitRow][3];
        this.cardWidth = innerWidth + 2;
        this.cardHeight = innerHeight + 2;
        // In phase 5, cards of any seat not revealed, other than the human, show only the small
        // card back, or nothing if that image is missing. This is why callers set focusSeat first.
        if (this.tableState.gamePhase == 5 && (this.focusSeat == -1 || !this.seatRevealed[this.focusSeat]) && this.focusSeat != Table.humanSeat) {
            if (Table.cardBackSmall == null) {
                return;
            }
            GameCanvas.drawImage(graphics, Table.cardBackSmall, x, y, 20);
            return;
        }

        GameCanvas.drawFrame(graphics, x, y, this.cardWidth - 1, this.cardHeight - 1, 0);
        // Cards outside the focused seat's best hand are dimmed during the reveal and on the
        // ranking table; otherwise every face uses the plain fill.
        GameCanvas.fillRect(graphics, x + 1, y + 1, innerWidth, innerHeight,
                !this.isWinningCard(rank, suit) && (this.tableState.gamePhase == 5 || this.playerTurn) ? 7763574 : 16777215);
        if (small) {
            drawImageFrame(graphics, Table.rankImage, x + 2, y + 2, rankWidth, rankHeight, rank - 1, 20);
            // Small cards carry one suit symbol centred on the bottom edge; full cards put it in
            // the middle and repeat the rank in the bottom-right corner.
            drawSpriteFrame(graphics, Table.suitImage, Table.suitRects, x + (this.cardWidth - suitWidth) / 2, y + this.cardHeight - 2, suitRow, suit, 36);
            return;
        }

        drawImageFrame(graphics, Table.rankImage, x + 2, y + 2, rankWidth, rankHeight, rank - 1, 20);
        drawSpriteFrame(graphics, Table.suitImage, Table.suitRects, x + (this.cardWidth - suitWidth) / 2, y + (this.cardHeight - suitHeight) / 2, suitRow, suit, 20);
        drawImageFrame(graphics, Table.rankImage, x + this.cardWidth - 2, y + this.cardHeight - 2, rankWidth, rankHeight, rank - 1, 40);
    }

    // True when the card belongs to the best hand of the focused seat.
    private boolean isWinningCard(int rank, int suit) {
        if (this.tableState.gamePhase >= 4 && this.focusSeat != -1 && this.seatRevealed[this.focusSeat]) {
            int base = this.focusSeat * 7;
            // Only the last cardLimit codes are checked. cardLimit is 0 until describeHand sets it
            // to 5, so nothing is marked before the first description.
            for (byte index = 4; index > 4 - this.cardLimit; index--) {
                // A card code packs rank and suit: rank = code % 13 + 1 and suit = code / 13, so
                // code 25 is rank 13 of suit 1.
                if (rank == Table.current.cardInfo[index + base] % 13 + 1 && suit == Table.current.cardInfo[index + base] / 13) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private void drawSeatChips(Graphics graphics, long amount, int x, int y, int seat) {
        // The focused seat's bet is added on each frame that its label sits at state 0.
        if (this.selectedHighlight && seat == this.focusSeat && this.seatAnimState[seat] == 0) {
            this.pointsPending = (int) (this.pointsPending + this.handState.seats[seat].bet);
        }

        if (Table.collectingChips && this.pointsPending > 0 && !suspended) {
            // During collection, the seat's collected amount is drawn instead of its bet, and the
            // scroll is steered toward the matching side.
            amount = Table.chipAmounts[seat];
            this.chipsMoving = true;
            if (!Table.scrolling) {
                Table.focusLeft = this.scrollAtEnd;
                Table.focusRight = this.scrollAtStart;
                Table.autoScroll = true;
            }

            this.dxStep = Math.abs(120 - x) / 3;
            this.dyStep = Math.abs(202 - y) / 3;
            // Step 10 ends the collection. The flags set when it began are cleared, the scroll
            // direction is set from the focused seat's side, and Table.bannerShown is raised while
            // selectedRow is below 6 or the table is in phase 4.
            if (this.animStep == 10) {
                if (this.selectedRow < 6 || this.tableState.gamePhase == 4) {
                    Table.bannerShown = true;
                }
                Table.focusRight = false;
                Table.focusLeft = false;
                Table.autoScroll = false;
                Table.collectingChips = false;
                this.chipsMoving = false;
                this.scrollingLeft = this.focusSeat > 2;
                this.scrollingRight = !this.scrollingLeft;
                this.animStep = 0;
                this.pointsPending = 0;
            } else {
                // Movement is capped at three steps, so chips reach the collection point on step 3
                // and stay there. For example, x = 30 gives dxStep 30 and positions 60, 90, 120.
                x += this.dxStep * (this.animStep <= 3 ? this.animStep : 3) * (120 < x ? -1 : 1);
                y += this.dyStep * (this.animStep < 3 ? this.animStep : 3) * (202 < y ? -1 : 1);
                // Only the first active seat advances the shared step, and only while the table is
                // centred and unpaused, so the step rises once per frame however many seats draw
                // chips.
                if (seat == this.firstActiveSeat() && this.isCentered() && !Table.isPaused()) {
                    this.animStep++;
                }
            }
        } else {
            // A collection flag left set with nothing pending ends at once, showing any pending
            // banner.
            if (Table.collectingChips && this.pendingMessage != null) {
                Table.bannerShown = true;
            }
            this.chipsMoving = false;
            Table.collectingChips = false;
            this.animStep = 0;
        }

        if (!Table.dealingCards && !Table.bannerShown && amount != 0L) {
            int baseY = y;
            String digits;
            // groups is the number of 3-digit groups. Above six digits only the two leading
            // groups' worth is kept: 12345678 has 3 groups and shows "12345".
            int groups = (digits = String.valueOf(amount)).length() / 3 + (digits.length() % 3 != 0 ? 1 : 0);
            String shown;
            int length = (shown = digits.length() > 6 ? digits.substring(0, digits.length() - 3 * (groups - 2)) : digits).length();
            int[][] stacks = new int[length][7];
            // Colours come from colorPalette by group count. 12345678 uses entry 2 for its leading
            // digits and entry 1 for the last three shown; a single group has no alternate colour
            // (-1).
            this.digitColor = this.colorPalette[groups - 1];
            this.digitColorAlt = groups > 1 ? this.colorPalette[groups - 2] : -1;
            int chipWidth = GameCanvas.imageWidth(Table.chipImage) / 3;
            int lastType = -1;
            boolean leftToRight = seat < 3;
            // Each digit becomes a stack of chips of value 5, 4, 3, 2 and 1.
            for (int n = 0; n < length; n++) {
                int pos = leftToRight ? n : length - 1 - n;
                int digit = Integer.parseInt(String.valueOf(shown.charAt(pos)));
                stacks[pos][5] = pos >= length - 3 ? this.digitColorAlt : this.digitColor;
                // The chip column cycles per digit within a group: ones get 0, tens 1, hundreds 2.
                // Adjacent digits therefore never share a column, and lastType only matches within
                // one digit.
                stacks[pos][6] = (length - pos) % 3 == 0 ? 2 : (length - pos) % 3 - 1;
                for (int value = 5; value > 0; value--) {
                    // Greedy split into at most one chip each of 5, 4, 3, 2 and 1: digit 9 gives 5
                    // + 4, digit 6 gives 5 + 1.
                    stacks[pos][value - 1] = digit / value;
                    digit %= value;
                    if (stacks[pos][value - 1] != 0) {
                        // A further chip of the same digit is drawn chipWidth + 3 back from x and
                        // 3 pixels lower. x then returns, so the next digit still starts one chip
                        // width on.
                        if (lastType == stacks[pos][6]) {
                            x += leftToRight ? -(chipWidth + 3) : chipWidth + 3;
                            y += 3;
                        }

                        if (this.animStep != 5 && this.animStep != 7) {
                            drawSpriteFrame(graphics, Table.chipImage, Table.chipRects, x, y, value - 1, stacks[pos][6], 36);
                            // Two fills form a small cross in the digit's group colour near the
                            // top of the chip.
                            GameCanvas.fillRect(graphics, x + 1, y - Table.chipRects[value - 1][3] + 1, 3, 1, stacks[pos][5]);
                            GameCanvas.fillRect(graphics, x + 2, y - Table.chipRects[value - 1][3], 1, 3, stacks[pos][5]);
                        }

                        int step;
                        if (lastType == stacks[pos][6]) {
                            step = leftToRight ? chipWidth + 3 : -(chipWidth + 3);
                        } else {
                            step = leftToRight ? chipWidth : -chipWidth;
                        }
                        x += step;
                        lastType = stacks[pos][6];
                    }
                }
                // Each digit's pile starts again at the original y.
                y = baseY;
            }
        }
    }

    private boolean isCentered() {
        // Centred means the seam sits at half of leftPosition; with leftPosition 240 that is
        // scrollPos 120.
        return this.scrollPos == leftPosition / 2;
    }

    private static int seatOffset(byte layer, int seat, byte axis) {
        int column = seat * 2;
        // variant is 0 or 1 per seat, from GameSettings.isSeatActive when charAltLoaded and from
        // GameSettings.seatFlags otherwise.
        int index = GameCanvas.charAltLoaded ? column + (GameSettings.isSeatActive(seat) ? 0 : 1) : column + (GameSettings.seatFlags[seat] ? 0 : 1);
        if (axis == 0) {
            return spriteOffsets[layer * 12 + index];
        }
        int offset = layer == 0 ? scrollMax : 0;
        // ^ binds looser than !=. The term is true for layer 0 with GameCanvas.charBLoaded, which
        // turns the base Y into scrollMax plus the large offset, and for other layers without it,
        // which shifts them by the large-minus-normal difference of the layer-0 entry.
        if (GameCanvas.charBLoaded ^ layer != 0) {
            offset += largeSpriteOffsetsY[index] - spriteOffsetsY[index];
        }
        return offset + spriteOffsetsY[layer * 12 + index];
    }

    private void buildStatusLines() {
        if (this.statusLines[2].length() != 0) {
            return;
        }
        // The first menu is used on row 1 when blinds are not automatic. It offers two entries,
        // with the top line left empty.
        this.isFirstMenu = !this.host.profile.autoBlinds && this.selectedRow == 1;
        if (this.isFirstMenu) {
            this.statusLines[0] = "";
            int textId;
            if (this.handState.currentBet == 0L) {
                textId = 17;
            } else {
                textId = 18;
            }
            this.statusLines[1] = new StringBuffer().append("1.").append(GameCanvas.getWord(textId)).toString();
            this.statusLines[2] = new StringBuffer().append("2.").append(GameCanvas.getWord(15)).toString();
        } else {
            // For example, a current bet of 100 against a human bet of 20 and 80 chips makes
            // raised and allIn true. The first line then uses word 24 and Table.allIn is set.
            boolean matched = this.handState.currentBet > 0L && this.handState.currentBet == this.handState.seats[Table.humanSeat].bet;
            boolean raised = this.handState.currentBet > 0L && this.handState.currentBet > this.handState.seats[Table.humanSeat].bet;
            boolean allIn = this.handState.currentBet >= this.handState.seats[Table.humanSeat].bet + this.handState.seats[Table.humanSeat].chips;
            int firstId;
            if (!matched && raised) {
                if (allIn) {
                    Table.allIn = true;
                    firstId = 24;
                } else {
                    firstId = 21;
                }
            } else {
                firstId = 19;
            }
            this.statusLines[0] = new StringBuffer().append("1.").append(GameCanvas.getWord(firstId)).toString();

            int secondId;
            // The second line uses word 24 when others are not all in, the raise would be all-in
            // and the first line did not already offer all-in; otherwise 20 with no bet to face,
            // else 22.
            if (!this.handState.othersAllIn() && this.handState.raiseIsAllIn() && !allIn) {
                secondId = 24;
            } else if (!raised && !matched) {
                secondId = 20;
            } else {
                secondId = 22;
            }
            this.statusLines[1] = new StringBuffer().append("2.").append(GameCanvas.getWord(secondId)).toString();
            this.statusLines[2] = new StringBuffer().append("3.").append(GameCanvas.getWord(23)).toString();
        }
    }

    private void drawStatusLines(Graphics graphics, String[] lines) {
        this.subLabelWidth = this.isFirstMenu ? 120 : 73;
        this.rowHeight = 9;
        // The first menu fills a fixed 120-pixel column at the screen edge; the normal lines are
        // as wide as their widest text plus 6, ending left of the hole cards.
        int right = this.isFirstMenu ? 240 : 240 - this.sideWidth;
        int bottom = bottomBarHeight - 1;
        int highlighted = 0;
        if (!this.isFirstMenu) {
            this.subLabelWidth = 1;
            for (int i = 0; i < 3; i++) {
                int width;
                // Empty lines do not count toward the width; with all lines empty the width is 1 +
                // 6.
                if (!lines[i].equals("") && (width = GameCanvas.textWidth(lines[i], 13)) > this.subLabelWidth) {
                    this.subLabelWidth = width;
                }
            }
            this.subLabelWidth += 6;
        }

        if (this.tableState.betMode) {
            this.drawStatusHeader(graphics, this.handState.activeSeat, right, bottom);
            return;
        }

        if (this.isFirstMenu) {
            // The selected menu entry maps to a row: on the first menu entry n lights row n + 1;
            // otherwise entries 0 and 4 light row 1, 1 and 3 row 0, and 2 row 2.
            highlighted = this.tableState.menuSel + 1;
        } else {
            switch (this.tableState.menuSel) {
                case 0:
                case 4:
                    highlighted = 1;
                    break;
                case 1:
                case 3:
                    highlighted = 0;
                    break;
                case 2:
                    highlighted = 2;
                    break;
                default:
                    break;
            }
        }

        for (int i = 0; i < 3; i++) {
            if (!lines[i].equals("")) {
                // Rows stack upward so that row 2 ends at the bottom edge: row i starts 9 * (3 -
                // i) pixels above it.
                GameCanvas.fillRect(graphics, right - this.subLabelWidth, bottom - this.rowHeight * (3 - i), this.subLabelWidth, this.rowHeight,
                        i == 1 && Table.allIn ? 12763842 : i == highlighted ? 16745472 : 16766976);
                GameCanvas.drawFrame(graphics, right - this.subLabelWidth, bottom - this.rowHeight * (3 - i), this.subLabelWidth, this.rowHeight, 0);
                GameCanvas.drawText(graphics, lines[i], right - this.subLabelWidth + 2, bottom - this.rowHeight * (3 - i) + 2, 20, i == 1 && Table.allIn ? 8 : 13);
            }
        }

        if (!this.tableState.betMode && Table.overlay != 1) {
            graphics.setClip(0, 0, 240, 320);
            GameCanvas.drawBanner(graphics, topBorder + 1, 16745472, 13);
        }
    }

    private void drawStatus(Graphics graphics) {
        // On the automatic-blinds first row, nothing is drawn while the table's menu flag is up.
        if (this.tableState.menuVisibleFlag && this.host.profile.autoBlinds && this.selectedRow == 1) {
            return;
        }
        this.buildStatusLines();
        this.drawStatusLines(graphics, this.statusLines);
    }

    /**
     * The value passed in is handState.activeSeat. When it is 2, a compact box fills the space
     * left of the action column; otherwise a full-width panel with five action columns is drawn.
     * Both end with starLabel on the left and topLabel on the right.
     */
    private void drawStatusHeader(Graphics graphics, int mode, int width, int bottom) {
        int boxWidth = width;
        int top = bottom - this.rowHeight * 4;
        if (mode == 2) {
            boxWidth -= this.subLabelWidth;
            GameCanvas.fillRect(graphics, 0, top, boxWidth, this.rowHeight * 3 + 2, 16766976);
            GameCanvas.drawFrame(graphics, 0, top, boxWidth, this.rowHeight * 3 + 2, 13369858);
            GameCanvas.fillRect(graphics, 2, top + 2, boxWidth - 4, 8, 13369858);
            GameCanvas.fillRect(graphics, 2, top + 2 + 16, boxWidth - 4, 8, 13369858);
            top += 3;
            GameCanvas.drawText(graphics, GameCanvas.getWord(40), boxWidth / 2, top, 17, 0);
            top += 8;
            // The total shown is the current bet plus the raise being set.
            GameCanvas.drawText(graphics, GameCanvas.formatNumber(this.handState.currentBet + this.tableState.raiseAmount, 9, true), boxWidth / 2, top, 17, 1);
            top += 8;
        } else {
            GameCanvas.fillRect(graphics, 0, top - 3, boxWidth, 16, 16775065);
            GameCanvas.fillRect(graphics, 0, top - 2, boxWidth - 3, 9, 19072);
            drawFramedRect(graphics, -2, top - 1, GameCanvas.textWidth(GameCanvas.getWord(40), 1) + 10, 10, 16775065);
            GameCanvas.fillRect(graphics, 0, top + 8, boxWidth, 18, 16766976);
            GameCanvas.fillRect(graphics, 0, top + 26, boxWidth, 8, 13369858);
            int column = this.tableState.betColumn;
            // Each column is a fifth of the width; 240 gives 48.
            int columnWidth = width / 5;
            for (int i = 0; i < 5; i++) {
                GameCanvas.fillRect(graphics, columnWidth * i, top + 8 + 4, columnWidth, 10, column == i ? 13369858 : i % 2 == 0 ? 19072 : 24741);
                GameCanvas.drawText(graphics, Table.actionNames[i], columnWidth * i + columnWidth / 2, top + 8 + 6, 17, 0);
                // Among the first three columns, the selected one shows an up arrow while the
                // raise is below the hand's maximum and a down arrow while it is above the
                // minimum. Drawing it also clears tableState.acted.
                if (column == i && i < 3) {
                    this.tableState.acted = false;
                    int upY = top + 8 - 1;
                    int downY = top + 8 + 8 + 5;
                    if (this.handState.getMaxBet() > this.tableState.raiseAmount) {
                        GameCanvas.drawTriangle(graphics, columnWidth * i + columnWidth / 2 - 1, upY, 3, (byte) 2, 16711680);
                    }
                    if (this.handState.getMinBet() < this.tableState.raiseAmount) {
                        GameCanvas.drawTriangle(graphics, columnWidth * i + columnWidth / 2 - 1, downY, 3, (byte) 3, 16711680);
                    }
                }
            }
            GameCanvas.drawText(graphics, GameCanvas.getWord(40), 3, top + 1, 20, 1);
            GameCanvas.drawText(graphics, GameCanvas.formatNumber(this.handState.currentBet + this.tableState.raiseAmount, 8, true), boxWidth - 5, top, 24, 0);
            top += 26;
        }
        GameCanvas.drawText(graphics, starLabel, 3, top + 1, 20, 0);
        GameCanvas.drawText(graphics, topLabel, boxWidth - 3, top + 1, 24, 0);
    }

    /**
     * Sets labelText and the static move code read by drawAnimatedAvatar. drawSeat calls this
     * every highlighted frame but passes playSound only in label state 0, so the sound plays once
     * per action.
     */
    private String actionLabel(int seat, boolean playSound) {
        switch (Table.seatActions[seat]) {
            case 0:
                this.labelText = GameCanvas.getWord(20);
                move = 1;
                if (playSound) {
                    this.host.audio.play(7);
                }
                break;
            case 1:
                this.labelText = GameCanvas.getWord(21);
                move = 1;
                if (playSound) {
                    this.host.audio.play(5);
                }
                break;
            case 2:
                this.labelText = GameCanvas.getWord(23);
                move = 3;
                if (playSound) {
                    this.host.audio.play(9);
                }
                break;
            case 3:
                this.labelText = GameCanvas.getWord(19);
                move = 2;
                if (playSound) {
                    this.host.audio.play(5);
                }
                break;
            case 4:
                this.labelText = GameCanvas.getWord(22);
                move = 1;
                if (playSound) {
                    this.host.audio.play(7);
                }
                break;
            case 5:
                this.labelText = GameCanvas.getWord(24);
                move = 1;
                if (playSound) {
                    this.host.audio.play(8);
                }
                break;
            case 6:
                this.labelText = GameCanvas.getWord(17);
                move = 1;
                if (playSound) {
                    this.host.audio.play(5);
                }
                break;
            case 7:
                this.labelText = GameCanvas.getWord(18);
                move = 1;
                if (playSound) {
                    this.host.audio.play(5);
                }
                break;
            default:
                this.labelText = "";
                move = 0;
                break;
        }

        // The larger font 10 is used only when the text fits in under 79 pixels; otherwise font 3.
        this.labelFontSize = 3;
        if (GameCanvas.textWidth(this.labelText, 10) < 79) {
            this.labelFontSize = 10;
        }

        return this.labelText;
    }

    private String describeHand(int seat) {
        // Each seat owns seven cardInfo entries: card codes in slots 0 to 4, the hand type in slot
        // 5, and in slot 6 a ranking value where 127 leaves the seat out and 1 marks a winner.
        int base = seat * 7;
        String handName = "";
        switch (Table.current.cardInfo[base + 5]) {
            case 0:
                handName = GameCanvas.getWord(25);
                break;
            case 1:
                handName = GameCanvas.getWord(26);
                break;
            case 2:
                handName = GameCanvas.getWord(27);
                break;
            case 3:
                handName = GameCanvas.getWord(28);
                break;
            case 4:
                handName = GameCanvas.getWord(29);
                break;
            case 5:
                handName = new StringBuffer().append(" ").append(GameCanvas.getWord(30)).toString();
                break;
            case 6:
                handName = GameCanvas.getWord(31);
                break;
            case 7:
                handName = GameCanvas.getWord(32);
                break;
            case 8:
                // Type 8 uses word 33 when the top card's code % 13 is 0, otherwise word 34.
                handName = GameCanvas.getWord(Table.current.cardInfo[4 + base] % 13 == 0 ? 33 : 34);
                break;
            default:
                break;
        }

        // Enables best-hand marking in isWinningCard for all five codes.
        this.cardLimit = 5;
        // Types 2 and 6 get two ranks from codes 1 and 4; type 5 and word 33 get none; the rest
        // get the top card's rank. Type 0 with code 12 reads "K " followed by its name.
        String ranks = !handName.equals(GameCanvas.getWord(27)) && !handName.equals(GameCanvas.getWord(31))
                ? !handName.equals(new StringBuffer().append(" ").append(GameCanvas.getWord(30)).toString()) && !handName.equals(GameCanvas.getWord(33))
                        ? new StringBuffer().append(rankName(Table.current.cardInfo[4 + base] % 13 + 1)).append(" ").toString() : ""
                : new StringBuffer().append(rankName(Table.current.cardInfo[1 + base] % 13 + 1)).append(", ")
                        .append(rankName(Table.current.cardInfo[4 + base] % 13 + 1)).append(" ").toString();
        return new StringBuffer().append(ranks).append(handName).toString();
    }

    private static String rankName(int rank) {
        // Ranks 1 and 14 both read as "A"; ranks 2 to 10 as their number.
        return rank == 11 ? "J"
                : rank == 12 ? "Q"
                : rank == 13 ? "K" : rank != 1 && rank != 14 ? String.valueOf(rank) : "A";
    }

    private static boolean isSeatLocked() {
        return false;
    }

    /**
     * Moves to the next showdown seat, wrapping from the last active seat to the first. Seats
     * marked 127 are skipped. Unless the walk is back at startSeat, the seat is appended to
     * seatOrder.
     */
    private void advanceSeat() {
        this.waitTicks = 0;
        if (this.currentSeat == this.lastActiveSeat()) {
            this.currentSeat = this.firstActiveSeat();
        } else {
            this.currentSeat++;
        }
        if (this.currentSeat != Table.startSeat) {
            while (this.currentSeat < 6) {
                if (this.currentSeat > this.lastActiveSeat()) {
                    this.currentSeat = this.firstActiveSeat();
                }
                if (Table.current.cardInfo[this.currentSeat * 7 + 6] != 127) {
                    break;
                }
                this.currentSeat++;
            }
            this.seatOrder[this.seatCount] = this.currentSeat;
            this.seatCount++;
        }
    }

    private void drawShowdown(Graphics graphics) {
        if (Table.collectingChips) {
            return;
        }

        if (this.waitTicks > maxSlides) {
            this.advanceSeat();
        }

        if (!Table.bannerShown) {
            // Before the reveal, the second card back slides out by (pendingSeat + 1) * 2 pixels.
            // With cardWidth 22 it locks at 25 once pendingSeat passes 11.
            if (this.cardSlide != this.cardWidth + 3) {
                this.cardSlide = (this.pendingSeat + 1) * 2;
            }

            if (this.cardSlide >= this.cardWidth + 3) {
                this.cardSlide = this.cardWidth + 3;
            }
        }

        for (int seat = 0; seat < 6; seat++) {
            // Every seat still in the showdown shows two card backs until revealed, then its two
            // hole cards.
            if (Table.current.cardInfo[seat * 7 + 6] != 127 && !this.handState.seats[seat].isFinished) {
                if (!this.seatRevealed[seat]) {
                    GameCanvas.drawImage(graphics, Table.cardBackImage, this.seatX[seat] + this.scrollX - 1, this.seatY[seat] - 1, 20);
                    if (this.cardSlide <= this.cardWidth + 3) {
                        GameCanvas.drawImage(graphics, Table.cardBackImage, this.seatX[seat] + this.scrollX + this.cardSlide - 1, this.seatY[seat] - 1, 20);
                    }
                } else {
                    this.drawCard(graphics, this.seatX[seat] + this.scrollX, this.seatY[seat], Table.holeCards[seat][0], Table.holeCards[seat][2]);
                    this.drawCard(graphics, this.seatX[seat] + this.scrollX + this.cardWidth + 3, this.seatY[seat], Table.holeCards[seat][1], Table.holeCards[seat][3]);
                }
            }
        }

        if (this.playerTurn) {
            // The scroll is steered toward the revealing seat's side, right when no seat is set.
            Table.focusLeft = this.currentSeat < 3 && this.currentSeat != -1;
            Table.focusRight = !Table.focusLeft;
            Table.autoScroll = true;
            this.focusSeat = (byte) this.currentSeat;
            if (this.waitTicks > -1 && (this.focusSeat != -1 && !Table.scrolling && !isSeatLocked() && !this.handState.seats[this.focusSeat].isFinished
                    || this.focusSeat == Table.humanSeat)) {
                // The first card turns over after 4 frames on a seat and the second after 6, when
                // the seat is marked revealed and its hand is named.
                if (this.waitTicks > 3) {
                    this.drawCard(graphics, this.seatX[this.focusSeat] + this.scrollX, this.seatY[this.focusSeat],
                            Table.holeCards[this.focusSeat][0], Table.holeCards[this.focusSeat][2]);
                }

                if (this.waitTicks > 5) {
                    this.drawCard(graphics, this.seatX[this.focusSeat] + this.scrollX + this.cardWidth + 3, this.seatY[this.focusSeat],
                            Table.holeCards[this.focusSeat][1], Table.holeCards[this.focusSeat][3]);
                    this.seatRevealed[this.focusSeat] = true;
                    if (!this.handState.seats[this.focusSeat].isFinished) {
                        int handType = Table.current.cardInfo[this.focusSeat * 7 + 5];
                        String description = this.describeHand(this.focusSeat);
                        // The description box starts 50 pixels left of the cards, 10 for seats 0,
                        // 1 and 3. It is at least 120 wide and is pulled back to end 4 pixels
                        // inside the screen.
                        int boxX = this.seatX[this.focusSeat] - (this.focusSeat != 0 && this.focusSeat != 1 && this.focusSeat != 3 ? 50 : 10) + this.scrollX;
                        int boxWidth;
                        if ((boxWidth = GameCanvas.textWidth(description, 1) + 10) < 120) {
                            boxWidth = 120;
                        }

                        if (boxX + boxWidth > 240) {
                            boxX = 240 - boxWidth - 4;
                        }

                        int textX = boxX + (boxWidth >> 1);
                        GameCanvas.fillRect(graphics, boxX, this.seatY[this.focusSeat] - 13, boxWidth, 10, 16777215);
                        GameCanvas.drawFrame(graphics, boxX, this.seatY[this.focusSeat] - 13, boxWidth, 10, 0);
                        // Types 5 and 8 add a suit symbol, taken from the seat's first card, in
                        // front of the text, shifting the text 5 pixels right.
                        if (handType == 5 || handType == 8) {
                            textX += 5;
                            int base = this.focusSeat * 7;
                            drawSpriteFrame(graphics, Table.suitImage, Table.suitRects,
                                    textX - (2 + GameCanvas.textWidth(description, 1) / 2 + Table.suitRects[1][2] / 4), this.seatY[this.focusSeat] - 12, 1,
                                    Table.current.cardInfo[base] / 13, 20);
                        }

                        GameCanvas.drawText(graphics, description, textX, this.seatY[this.focusSeat] - 10, 17, 1);
                    }
                }
            }

            // Seats that folded or are empty are skipped by pushing waitTicks past maxSlides, so
            // advanceSeat runs on the next frame.
            if (this.playerTurn && (this.handState.seats[this.currentSeat].isFinished || this.handState.seats[this.currentSeat].status == 0)) {
                this.waitTicks = maxSlides + 1;
            }

            if (!Table.isPaused()) {
                if (!Table.scrolling) {
                    // In phase 4, with maxSlides 18, each seat is shown for about 19 unpaused
                    // still frames before advancing.
                    this.waitTicks = this.waitTicks + 1;
                } else {
                    this.waitTicks = -1;
                }
            }
        }

        // Once the second card back has fully slid out, the reveal starts at startSeat.
        if (!this.playerTurn && this.cardSlide == this.cardWidth + 3) {
            this.playerTurn = true;
            this.seatOrder[0] = this.currentSeat = Table.startSeat;
        }
    }

    private byte collectActiveSeats() {
        // Lists, in seat order, every seat whose ranking value is not 127 and returns their count.
        byte count = 0;
        for (byte seat = 0; seat < 6; seat++) {
            if (Table.current.cardInfo[seat * 7 + 6] != 127) {
                this.seatOrder[count] = seat;
                count++;
            }
        }
        return count;
    }

    private void sortSeats() {
        // Exchange sort into ascending ranking value, ties broken by seat number. Seat 1 with 2
        // and seat 3 with 1 gives order 3, 1.
        for (int i = 0; i < this.seatCount; i++) {
            for (int j = i + 1; j < this.seatCount; j++) {
                if (Table.current.cardInfo[this.seatOrder[i] * 7 + 6] > Table.current.cardInfo[this.seatOrder[j] * 7 + 6]
                        || Table.current.cardInfo[this.seatOrder[i] * 7 + 6] == Table.current.cardInfo[this.seatOrder[j] * 7 + 6] && this.seatOrder[i] > this.seatOrder[j]) {
                    int swap = this.seatOrder[i];
                    this.seatOrder[i] = this.seatOrder[j];
                    this.seatOrder[j] = swap;
                }
            }
        }
    }

    public final void prepareRanking() {
        // Runs once per round: roundPhase leaves 0 after the first call, and the pending banner is
        // dropped.
        if (this.roundPhase == 0) {
            this.pendingMessage = null;
            // The list is rebuilt only when Table.dirty or suspended is set; otherwise the order
            // collected during the reveal is sorted.
            if (Table.dirty || suspended) {
                this.seatCount = this.collectActiveSeats();
                if (GameCanvas.modeFlag == 0 || suspended) {
                    for (int i = 0; i < this.seatCount; i++) {
                        // Without a reveal, seats still in the hand and the human seat are marked
                        // revealed directly.
                        this.seatRevealed[this.seatOrder[i]] = !this.handState.seats[this.seatOrder[i]].isFinished || this.seatOrder[i] == Table.humanSeat;
                    }
                }
            }
            this.sortSeats();
            this.roundPhase = 1;
        }
    }

    private void drawRankingTable(Graphics graphics) {
        try {
            int rows = visibleRows;
            // With bottomBarHeight 312 and 6 rows, each row is 50 pixels and the title bar starts
            // at y 0, rows from y 10.
            int lineHeight = (bottomBarHeight - 9) / rows;
            int top = (bottomBarHeight - (rows * lineHeight + 9 + 2)) / 2 + 9 + 1;
            if (this.seatCount == 0) {
                this.prepareRanking();
            }

            GameCanvas.fillRect(graphics, 0, 0, 240, bottomBarHeight, 0);
            GameCanvas.fillRect(graphics, 0, top - 10, 240, 9, 13303811);
            GameCanvas.drawText(graphics, GameCanvas.getWord(45), 120, top - 9 + 1, 17, 0);
            if (this.seatCount > rows) {
                // With more seats than rows, an arrow at the top points right on the first page
                // and left on the second.
                int arrowX = this.roundPhase > 12 ? 5 : 235;
                GameCanvas.drawTriangle(graphics, arrowX, 2, 3, this.roundPhase > 12 ? (byte) 0 : (byte) 1, 16777215);
            }

            // On the second page row indexes shift by one page, and the loop stops at the last
            // listed seat.
            for (int row = 0; row < rows && (this.seatCount > rows && this.roundPhase > 12 ? row + rows : row) <= this.seatCount - 1; row++) {
                int index = this.seatCount > rows && this.roundPhase > 12 ? row + rows : row;
                byte seat = (byte) this.seatOrder[index];
                Table.rankingScrolled = this.seatCount <= rows || this.roundPhase > 12;
                int rowTop;
                int textY;
                // Name and amount sit 2 pixels into the row; the cards and the winner or fold word
                // sit 7 pixels lower.
                int cardY = (textY = (rowTop = top + row * lineHeight) + 2) + 8 - 1;
                GameCanvas.fillRect(graphics, 0, rowTop, 240, lineHeight, row % 2 == 0 ? 20625 : 16251);
                boolean winner = Table.current.cardInfo[seat * 7 + 6] == 1;
                if (winner) {
                    GameCanvas.drawText(graphics, GameCanvas.getWord(42), 3, cardY, 20, 10);
                }

                GameCanvas.drawText(graphics, Table.current.labels[seat], 3, textY, 20, winner ? 3 : 0);
                // Amounts below 1, zero included, get a minus sign before the absolute value; a
                // gain of 150 shows as + followed by 150 formatted.
                GameCanvas.drawText(graphics,
                        new StringBuffer().append(Table.current.amounts[seat] < 1L ? "-" : "+")
                                .append(GameCanvas.formatNumber(Math.abs(Table.current.amounts[seat]), 6, false)).toString(), 235, textY, 24, winner ? 3 : 0);
                if (this.handState.seats[seat].isFinished) {
                    GameCanvas.drawText(graphics, GameCanvas.getWord(23), 3, cardY, 20, 0);
                }

                for (int card = 0; card < 5; card++) {
                    // focusSeat is switched for each row so drawCard judges reveal and
                    // best-hand cards for that row's seat. It keeps the last row's seat
                    // afterwards.
                    this.focusSeat = seat;
                    this.drawCard(graphics, 60, cardY, Table.holeCards[seat][0], Table.holeCards[seat][2]);
                    this.drawCard(graphics, 79, cardY, Table.holeCards[seat][1], Table.holeCards[seat][3]);
                    // Board cards are placed 19 pixels apart from x 120.
                    this.drawCard(graphics, 120 + 19 * card, cardY, Table.boardCards[card][0], Table.boardCards[card][1]);
                }
            }

            // Set on every drawn ranking frame, which also zeroes the committed amounts in
            // drawScores.
            Table.roundOver = true;
        } catch (Exception e) {
            // Any exception is printed and the rest of the frame still draws.
            e.printStackTrace();
        }
    }

    public static boolean isOverlayActive() {
        // True while a quit or help screen, a waiting state, overlay 5, or GameCanvas.state 7 in
        // modeFlag 1 with subMode 5 is active.
        if (!Table.quitScreen && !Table.helpScreen && (GameCanvas.state != 7 || GameCanvas.modeFlag != 1 || GameSettings.view.subMode != 5)
                && !Table.waiting && Table.overlay != 5) {
            return false;
        }
        return true;
    }

    private void drawMenuScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (Table.quitScreen) {
            GameCanvas.fillRect(graphics, 0, 0, 240, 320, 9811);
            // The quit screen covers the whole display and sets the soft keys for it.
            GameCanvas.drawDialog(graphics, 160, 60, 0, Table.showBorder, GameCanvas.state);
            GameCanvas.drawText(graphics, GameCanvas.getWord(16), 120, 155, 17, 0);
            GameCanvas.current.setSoftKeys(0, -1);
            return;
        }

        if (Table.helpScreen) {
            GameCanvas.fillRect(graphics, 0, 0, 240, 320, 9811);
            GameCanvas.fillRect(graphics, 0, 20, 240, 9, 13303811);
            GameCanvas.drawText(graphics, GameCanvas.getWord(64), 120, 22, 17, 8);
            // The help text is wrapped into a 220 by 261 area starting on page helpPage - 1;
            // arrows show when earlier or later pages exist.
            GameCanvas.drawWrappedText(graphics, this.tableState.helpText, 10, 49, 20, 5, 220, 261, this.tableState.helpPage - 1);
            graphics.setClip(0, 0, 240, 320);
            if (this.tableState.helpPage > 1) {
                GameCanvas.drawTriangle(graphics, 235, 49, 3, (byte) 2, 16777215);
            }

            if (this.tableState.helpPageCount > 0 && this.tableState.helpPage - 1 < this.tableState.helpPageCount) {
                GameCanvas.drawTriangle(graphics, 235, 305, 3, (byte) 3, 16777215);
            }

            GameCanvas.current.setSoftKeys(-1, 1);
            return;
        }

        // The menu arrays point at the shared label and option arrays; only menuHighlighted is
        // newly allocated each frame.
        this.menuItems = menuLabels;
        this.menuVisible = this.menuEnabled;
        this.menuChecked = this.menuSeparators;
        this.menuKinds = this.menuIcons;
        this.menuHighlighted = new boolean[this.menuItems.length];
        Table.menuItemCount = this.menuItems.length;
        // Each item is 9 pixels tall; four items make a 41-pixel box sitting on the bottom bar.
        int boxHeight = 9 * Table.menuItemCount + 5;
        int boxTop = bottomBarHeight - boxHeight;
        // Moves the cursor past entries marked in menuHighlighted, wrapping, for at most one full
        // pass.
        for (int i = 0; i < this.menuHighlighted.length && this.menuHighlighted[this.tableState.menuCursor]; i++) {
            this.tableState.menuCursor = (this.tableState.menuCursor + 1) % this.menuHighlighted.length;
        }

        int cursor = this.tableState.menuCursor;
        GameCanvas.fillRect(graphics, 85, boxTop, 155, boxHeight, 0);
        GameCanvas.drawFrame(graphics, 86, boxTop + 1, 153, boxHeight - 2, 61183);
        for (int i = 0; i < Table.menuItemCount; i++) {
            graphics.setClip(0, 0, 240, 320);
            int itemY = boxTop + 3 + 9 * i;
            String item = this.menuItems[i];
            int textY = itemY + 2;
            int font = i == cursor ? 13 : 8;
            if (this.menuHighlighted != null && this.menuHighlighted.length > i && this.menuHighlighted[i]) {
                font = 11;
            }

            if (cursor == i) {
                GameCanvas.fillRect(graphics, 88, itemY, 150, 9, 61183);
                // Items flagged in menuSeparators show left and right arrows around their value
                // when selected.
                if (this.menuChecked[cursor]) {
                    GameCanvas.drawTriangle(graphics, 189, textY, 3, (byte) 0, 0);
                    GameCanvas.drawTriangle(graphics, 222, textY, 3, (byte) 1, 0);
                }
            }

            GameCanvas.drawText(graphics, item, 90, textY, 20, font);
            // Kinds 3 and 4 add a value text chosen by autoBlinds or soundOn.
            if (this.menuKinds[i] == 3) {
                GameCanvas.drawText(graphics, GameCanvas.getWord(this.host.profile.autoBlinds ? 71 : 72), 207, textY, 17, font);
            }

            if (this.menuKinds[i] == 4) {
                GameCanvas.drawText(graphics, GameCanvas.getWord(this.host.profile.soundOn ? 71 : 72), 207, textY, 17, font);
            }

            graphics.setClip(0, 0, 240, 320);
        }

        // Only items enabled in menuEnabled raise the banner above the bottom bar.
        if (this.menuVisible[cursor]) {
            GameCanvas.drawBanner(graphics, topBorder + 1, 61183, 13);
        }
    }

    private static void drawFramedRect(Graphics graphics, int x, int y, int width, int height, int color) {
        // Two overlapping fills give a rectangle with each corner pixel cut off.
        GameCanvas.fillRect(graphics, x + 1, y + 1, width - 2, height - 2, color);
        GameCanvas.fillRect(graphics, x + 2, y, width - 4, height, color);
    }

    private void drawMessageBox(Graphics graphics) {
        if (Table.collectingChips) {
            return;
        }
        if (this.pendingMessage != null) {
            // On row 1, a pending tip replaces the message text while the round is not over.
            if (this.selectedRow == 1 && !Table.roundOver && Table.showTip) {
                this.pendingMessage = GameCanvas.getWord(153);
            }

            // The banner background fades with the timer.
            int color = this.messageTimer % 10 > 1 && this.messageTimer % 10 <= 9
                    ? this.messageTimer % 10 > 2 && this.messageTimer % 10 <= 8
                            ? this.messageTimer % 10 > 3 && this.messageTimer % 10 <= 7 ? 0 : 5263440 : 9408399
                    : 15132390;
            // Sliding in from 240: frames show the text at 240, 180, then hold at 120 while the
            // timer is 7 down to 3, then 60, 0, -60 and onward until it leaves the screen.
            if (this.messageTimer > 0) {
                GameCanvas.fillRect(graphics, 0, 160, 240, 12, color);
                int font = 8;
                if (GameCanvas.textWidth(this.pendingMessage, 8) > 240) {
                    font = 0;
                }
                GameCanvas.drawText(graphics, this.pendingMessage, this.messageX, 164, 17, font);
            }

            // When the round is over the timer stops once the colour reaches 0, at 7, so the
            // results banner stays centred until something else clears it.
            if ((!Table.roundOver || color != 0) && !Table.isPaused()) {
                this.messageTimer--;
            }

            // Two 1-pixel lines frame the banner while the round is over and the timer is above 5.
            if (Table.roundOver && this.messageTimer > 5) {
                GameCanvas.fillRect(graphics, 0, 159, 240, 1, 16777215);
                GameCanvas.fillRect(graphics, 0, 172, 240, 1, 16777215);
            }

            if (Table.roundOver) {
                return;
            }

            if (!Table.isPaused()) {
                if (this.messageTimer <= 7 && this.messageTimer >= 3) {
                    if (this.messageX < 120) {
                        this.messageX = 120;
                    }
                } else {
                    this.messageX = this.messageX - 60;
                }
            }

            // The banner ends when, in suspended mode, it passes the centre, or when its text has
            // left the left edge.
            if (suspended && this.messageX < 120 || this.messageX + GameCanvas.textWidth(this.pendingMessage, 8) < 0) {
                Table.bannerShown = false;
                // A tip shown on row 1 chains straight into the message for word 35.
                if (Table.showTip && this.selectedRow == 1) {
                    this.showMessage(GameCanvas.getWord(35));
                    Table.showTip = false;
                    return;
                }

                if (this.selectedRow == 0) {
                    // On row 0 the active seat's label animation is started once the banner is
                    // gone.
                    Table.labelSeat = this.tableState.activeSeat;
                }

                this.pendingMessage = null;
                stakesHidden = false;
            }
        }
    }

    public final void activateSelection() {
        Table.selectionPending = false;
        // In the showdown any selection shows word 39 instead.
        if (this.tableState.gamePhase == 4) {
            this.showMessage(GameCanvas.getWord(39));
            return;
        }
        int textId;
        switch (this.selectedRow) {
            case 0:
                if (Table.roundOver) {
                    textId = 45;
                } else {
                    // Row 0 shows word 153 once if a tip is pending, otherwise word 35; after the
                    // round it shows word 45.
                    textId = Table.showTip ? 153 : 35;
                    Table.showTip = false;
                }
                break;
            case 2:
                if (Table.banner != null) {
                    // Row 2 shows the stored banner text in quotes once, then drops it.
                    this.showMessage(new StringBuffer().append("\"").append(Table.banner).append("\"").toString());
                    Table.banner = null;
                    return;
                }
                return;
            case 3:
                // Rows 3 to 5 show words 36 to 38, unless Table.dirty is set.
                if (!Table.dirty) {
                    textId = 36;
                    break;
                }
                return;
            case 4:
                if (!Table.dirty) {
                    textId = 37;
                    break;
                }
                return;
            case 5:
                if (!Table.dirty) {
                    textId = 38;
                    break;
                }
                return;
            default:
                return;
        }
        this.showMessage(GameCanvas.getWord(textId));
    }

    public final void showMessage(String message) {
        // Table.bannerShown marks the banner as showing. drawDialogs draws it while the flag is
        // set, drawMessageBox clears it, and chips and board cards are skipped meanwhile.
        if (this.tableState.gamePhase == 4 && !Table.collectingChips || !Table.handEnded && this.selectedRow < 3) {
            Table.bannerShown = true;
        }

        // Normal banners enter from the right edge; suspended or end-of-round banners start
        // centred.
        this.messageX = !suspended && !Table.roundOver ? 240 : 120;
        this.messageTimer = suspended ? 7 : 10;
        this.pendingMessage = message;
        Table.selectionPending = false;
    }

    private void drawSprite(Graphics graphics, Image image, byte[][] rects, int x, int y, int index, int anchor) {
        drawSpriteFrame(graphics, image, rects, x, y, index, 0, anchor);
    }

    private static void drawSpriteFrame(Graphics graphics, Image image, byte[][] rects, int x, int y, int index, int frame, int anchor) {
        // Each rects row holds x, y, width and height on the sheet. Right anchors (24, 40) move
        // the left edge back by the width, and bottom anchors (36, 40) move the top edge up by the
        // height.
        int width = rects[index][2];
        byte height = rects[index][3];
        int left = x - (anchor != 24 && anchor != 40 ? 0 : width);
        int top = y - (anchor != 36 && anchor != 40 ? 0 : height);
        // Chip and suit rects span 3 and 4 frames side by side, so the frame width is a fraction
        // of the rect. For example, a 40-pixel suit rect gives 10-pixel frames, and frame 2 shifts
        // the image a further 20 pixels left.
        if (image == Table.chipImage) {
            width /= 3;
        }

        if (image == Table.suitImage) {
            width /= 4;
        }

        graphics.setClip(left, top, width, height);
        GameCanvas.drawImage(graphics, image, left - rects[index][0] - frame * width, top - rects[index][1], 20);
        // Restores the table clip, not the full screen, so it is only suitable inside table
        // drawing.
        graphics.setClip(0, 0, 240, bottomBarHeight - 1);
    }

    private static void drawImageFrame(Graphics graphics, Image image, int x, int y, int width, int height, int frame, int anchor) {
        int left = x - (anchor != 24 && anchor != 40 ? 0 : width);
        int top = y - (anchor != 36 && anchor != 40 ? 0 : height);
        graphics.setClip(left, top, width, height);
        // Image strips are cut horizontally when wider than a frame and vertically when taller. A
        // grid with a bottom-right anchor takes its frame from the second row. An image no larger
        // than the frame draws nothing.
        if (GameCanvas.imageWidth(image) > width && GameCanvas.imageHeight(image) > height && anchor == 40) {
            GameCanvas.drawImage(graphics, image, left - width * frame, top - height, 20);
        } else if (GameCanvas.imageWidth(image) > width) {
            GameCanvas.drawImage(graphics, image, left - width * frame, top, 20);
        } else if (GameCanvas.imageHeight(image) > height) {
            GameCanvas.drawImage(graphics, image, left, top - height * frame, 20);
        }

        graphics.setClip(0, 0, 240, bottomBarHeight - 1);
    }

    private void updateHandState() {
        // selectedRow is frozen once the hand ended, when Table.dirty is set, or during the
        // showdown.
        if (!Table.handEnded && !Table.dirty && this.tableState.gamePhase != 4) {
            this.selectedRow = (byte) this.handState.stage;
        }

        if (Table.selectionPending) {
            this.activateSelection();
        }

        switch (this.tableState.gamePhase) {
            case 0:
            case 3:
            case 5:
                // In phases 0, 3 and 5, the limit takes pendingSeat's value at this point. The
                // showdown uses 18 and other phases 11.
                maxSlides = this.pendingSeat;
                break;
            case 4:
                maxSlides = 18;
                break;
            default:
                maxSlides = 11;
                break;
        }

        // Any running animation forces the limit back to 11. Table.bannerShown does this only before
        // the round is over.
        if (!Table.roundOver && Table.bannerShown || Table.dealingCards || Table.scrolling || Table.collectingChips) {
            maxSlides = 11;
        }
    }

    private void updateScroll(int step) {
        // Scrolling only runs while the hand is live, or in the showdown. It freezes at the centre
        // while chips are being collected.
        if (!Table.handEnded && !Table.dirty || this.tableState.gamePhase == 4) {
            if (Table.collectingChips && this.isCentered()) {
                return;
            }

            if (step == 1) {
                // Clamps the range. Past the start, scrollX returns to 0 with scrollPos at
                // leftPosition; past the end, scrollPos returns to scrollOffset with scrollX at
                // scrollOffset - leftPosition.
                if (this.scrollX > 0) {
                    this.scrollX = 0;
                    this.scrollPos = leftPosition;
                }

                if (this.scrollPos < scrollOffset) {
                    this.scrollX = scrollOffset - leftPosition;
                    this.scrollPos = scrollOffset;
                }

                this.scrollAtStart = this.scrollX == 0;
                this.scrollAtEnd = this.scrollPos == scrollOffset;
                // Reaching either end stops a scroll. Without auto-scroll, pendingSeat jumps to
                // maxSlides when the focus is the current non-human seat, so computeHintMode
                // returns 1; otherwise it restarts at 0.
                if (Table.scrolling && (this.scrollAtStart || this.scrollAtEnd)) {
                    this.scrollingRight = false;
                    this.scrollingLeft = false;
                    if (!Table.autoScroll) {
                        if (this.tableState.gamePhase == 4) {
                            this.pendingSeat = 0;
                        } else {
                            this.pendingSeat = this.focusSeat == this.handState.getCurrentSeat() && this.focusSeat != Table.humanSeat ? maxSlides : 0;
                        }
                    }
                } else if (Table.autoScroll && Table.focusRight || !Table.autoScroll && !isLeftSide(this.focusSeat) && !this.scrollAtEnd) {
                    // The early returns leave Table.scrolling as it was.
                    if (Table.focusRight && this.scrollPos == scrollOffset) {
                        return;
                    }

                    this.scrollingLeft = true;
                    this.scrollingRight = false;
                    if (!Table.autoScroll) {
                        this.pendingSeat = -1;
                        this.focusSeat = -1;
                    }
                } else if (Table.autoScroll && Table.focusLeft || this.focusSeat != -1 && isLeftSide(this.focusSeat) && !this.scrollAtStart) {
                    if (Table.focusLeft && this.scrollX == 0) {
                        return;
                    }

                    this.scrollingRight = true;
                    this.scrollingLeft = false;
                    if (!Table.autoScroll) {
                        this.pendingSeat = -1;
                        this.focusSeat = -1;
                    }
                }

                // Table.scrolling is true while moving or between the ends, and only when the
                // scroll is manual or chips or the reveal drive it.
                Table.scrolling = (this.scrollingLeft || this.scrollingRight || !this.scrollAtStart && !this.scrollAtEnd)
                        && (!Table.autoScroll || this.chipsMoving || this.playerTurn);
                return;
            }

            if (step == 2) {
                // scrollSpeed 0, 1 and 2 divide leftPosition by 2, 4 and 8; with leftPosition 240
                // that is 120, 60 or 30 pixels per frame.
                int speed = leftPosition / (8 / (3 - this.host.profile.scrollSpeed));
                if (suspended) {
                    speed = leftPosition / 2;
                }

                if (this.scrollingLeft) {
                    this.scrollX -= speed;
                    this.scrollPos = this.scrollPos - speed;
                } else {
                    if (!this.scrollingRight) {
                        return;
                    }
                    this.scrollX += speed;
                    this.scrollPos = this.scrollPos + speed;
                }
            }
        }
    }

    private byte computeHintMode() {
        // Returns 1 when the counter has reached the limit, 0 while auto-scrolling, paused, with
        // cheats, with an action menu to answer, or when no turn is active outside the showdown,
        // and 2 otherwise, letting the counter grow.
        if (this.pendingSeat == maxSlides) {
            return 1;
        }

        if (Table.scrolling && (!Table.scrolling || Table.autoScroll) || Table.cheatsEnabled || Table.isPaused()
                || Table.showActions && (this.focusSeat != -1 || this.pendingSeat >= maxSlides)
                || this.tableState.gamePhase > 0 && (this.focusSeat == -1 || !GameCanvas.current.turnActive) && this.tableState.gamePhase != 4) {
            return 0;
        }
        return 2;
    }

    private void applyMoveCode(byte code) {
        switch (code) {
            // Reaching the limit resets the counter; before the showdown it also ends the host's
            // turn.
            case 1:
                this.pendingSeat = -1;
                if (this.tableState.gamePhase < 4) {
                    this.host.turnActive = false;
                    return;
                }
                break;
            case 2:
                this.pendingSeat++;
                break;
            default:
                break;
        }
    }

    public final boolean isMoveDone() {
        return this.hintMode == 1;
    }

    public final void reset() {
        for (int i = 0; i < this.statusLines.length; i++) {
            this.statusLines[i] = "";
        }

        // Labels are rebuilt here, so language changes take effect on the next reset.
        topLabel = new StringBuffer().append("#").append(GameCanvas.getWord(77)).toString();
        middleLabel = new StringBuffer().append("#").append(GameCanvas.getWord(78)).toString();
        bottomLabel = new StringBuffer().append("#").append(GameCanvas.getWord(77)).toString();
        starLabel = new StringBuffer().append("*").append(GameCanvas.getWord(73)).toString();
        labelWidth = Math.max(GameCanvas.textWidth(bottomLabel, 13), GameCanvas.textWidth(middleLabel, 13));
        // leftPosition and backgroundHeight must be set before the scroll range and borders below
        // are derived from them.
        if (Table.tableLeftImage == null) {
            leftPosition = 240;
            backgroundHeight = 311;
        } else {
            leftPosition = GameCanvas.imageWidth(Table.tableLeftImage);
            backgroundHeight = GameCanvas.imageHeight(Table.tableLeftImage);
        }

        scrollOffset = 240 - leftPosition;
        scrollMax = 320 - (9 + backgroundHeight);
        if (scrollMax > 0) {
            scrollMax = 0;
        }

        // Height 311 gives scrollMax 0, topBorder 312 and bottomBorder 314; height 280 gives
        // topBorder 281.
        topBorder = Math.min(312, scrollMax + 1 + backgroundHeight);
        bottomBorder = topBorder + 2;
        labelWidth += 9;
        bottomBarHeight = topBorder;
        // Starts fully scrolled to the end. The end flags stay false until the next
        // updateScroll(1) recomputes them.
        this.scrollPos = scrollOffset;
        this.scrollX = scrollOffset - leftPosition;
        this.scrollAtStart = false;
        this.scrollAtEnd = false;
        this.scrollingLeft = false;
        this.scrollingRight = false;
        Table.focusLeft = false;
        Table.focusRight = false;
        this.pendingSeat = -1;
        this.focusSeat = -1;
        Table.showActions = false;
        this.isFirstMenu = false;
        this.selectedRow = 0;
        this.visibleCount = 0;
        this.slideOffset = 0;
        Table.dealingCards = false;
        this.cardWidth = 22;
        this.cardHeight = 31;
        this.sideWidth = 0;
        Table.cheatsEnabled = false;
        Table.handEnded = false;
        Table.dirty = false;
        // Starts as over, so drawScores zeroes committed amounts and banners start centred until
        // play clears it.
        Table.roundOver = true;
        Table.autoScroll = false;
        Table.collectingChips = false;
        Table.resultShown = false;
        Table.rankingScrolled = false;
        this.cardSlide = 0;
        this.playerTurn = false;
        for (int i = 0; i < 6; i++) {
            this.seatRevealed[i] = false;
            this.seatOrder[i] = -1;
            Table.seatActions[i] = 0;
            this.seatAnimState[i] = 0;
        }

        Table.labelSeat = -1;
        this.currentSeat = -1;
        this.waitTicks = -1;
        this.cardLimit = 0;
        this.roundPhase = 0;
        // seatCount starts at 1, so drawRankingTable calls prepareRanking only once seatCount has
        // become 0.
        this.seatCount = 1;
        this.labelText = "";
    }

    private static boolean isLeftSide(int seat) {
        // Seats 0 to 2 are on the left; -1 also counts as left.
        return seat < 3;
    }

    private int lastActiveSeat() {
        int seat;
        // In the showdown a seat counts when it is not marked 127, otherwise when its status is 1.
        // With no such seat the result is -1.
        for (seat = 5; seat >= 0 && (this.tableState.gamePhase == 4 ? Table.current.cardInfo[seat * 7 + 6] == 127 : this.handState.seats[seat].status != 1); seat--) {
        }
        return seat;
    }

    private int firstActiveSeat() {
        int seat;
        // Same test as lastActiveSeat, scanning upward; with no seat it returns 6.
        for (seat = 0; seat < 6 && (this.tableState.gamePhase == 4 ? Table.current.cardInfo[seat * 7 + 6] == 127 : this.handState.seats[seat].status != 1); seat++) {
        }
        return seat;
    }

    private int previousActiveSeat(int seat) {
        int previous;
        // Walks backward, wrapping below the first active seat to the last. With seats 1, 3 and 4
        // active, seat 3 skips 2 and returns 1, and seat 1 wraps to 4.
        for (previous = seat == this.firstActiveSeat() ? this.lastActiveSeat() : seat - 1; previous >= 0; previous--) {
            if (previous < this.firstActiveSeat()) {
                previous = this.lastActiveSeat();
            }

            // In the showdown any seat not marked 127 qualifies; otherwise it needs status 1 and
            // must not be finished.
            if (this.tableState.gamePhase == 4 ? Table.current.cardInfo[previous * 7 + 6] != 127
                    : this.handState.seats[previous].status == 1 && !this.handState.seats[previous].isFinished) {
                break;
            }
        }
        return previous;
    }

    private static int seatSide(int seat) {
        if (GameSettings.isSeatActive(seat)) {
            return 0;
        }
        return 1;
    }

    private boolean usesDefaultSprite(int seat) {
        // Seat 5 uses the active check alone. Other seats compare it with seatFlags when
        // charAltLoaded, and always use the default sprite otherwise.
        boolean active = seatSide(seat) == 0;
        if (seat == 5) {
            return active;
        }
        if (GameCanvas.charAltLoaded) {
            return active == GameSettings.seatFlags[seat];
        }
        return true;
    }

    private void drawAnimatedAvatar(Graphics graphics, int seat, int x, int y) {
        // The seat plays its move row only while highlighted with label state 0 to 4; otherwise it
        // stays on the frames table's first row. Frame index is half the state: state 3 with move
        // 2 gives frame 3.
        int animation = this.selectedHighlight && this.seatAnimState[seat] >= 0 && this.seatAnimState[seat] < 5 ? move : 0;
        int[] spriteX = {42, 5, 0, 21, 2, -19, 55, 1, 0, 52, -3, -5};
        int[] spriteY = {44, 84, 50, 62, 78, 37, 49, 72, 57, 68, 72, 41};
        int[][] frames = {{0, 0, 0, 0, 0}, {0, 1, 2, 2, 1}, {0, 3, 4, 3, 4}, {0, 2, 1, 0, 0}};
        int index = seat;
        if (!this.usesDefaultSprite(seat)) {
            // Indexes 6 to 11 select the alternate offsets, while the image itself is shared
            // through index % 6.
            index += 6;
        }

        int step;
        if ((step = this.seatAnimState[seat] / 2) < 0) {
            step = 0;
        }

        int frame = frames[animation][step];
        drawSeatSpriteFrame(graphics, Table.animatedAvatarImages[index % 6], x + spriteX[index], y + spriteY[index], frame, 5);
    }

    private static void drawSeatSpriteFrame(Graphics graphics, Image image, int x, int y, int frame, int frameCount) {
        if (image == null) {
            return;
        }
        // The image is a vertical strip of frameCount equal frames; the clip shows one, shifted up
        // by frame times its height.
        int frameHeight = GameCanvas.imageHeight(image) / frameCount;
        graphics.setClip(x, y, GameCanvas.imageWidth(image), frameHeight);
        GameCanvas.drawImage(graphics, image, x, y - frame * frameHeight, 20);
        graphics.setClip(0, 0, 240, bottomBarHeight - 1);
    }

    public static void setSuspended(boolean value) {
        // Only modeFlag 2 can suspend; every other mode forces the flag off, and both animation
        // switches follow the opposite of the result.
        if (GameCanvas.modeFlag != 2) {
            value = false;
        }

        animateSlides = !value;
        animateLabels = !value;
        suspended = value;
    }
}
