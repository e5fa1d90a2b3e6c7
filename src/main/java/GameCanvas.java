/*
 * Drives the whole application from one full-screen canvas. A background thread requests a repaint
 * about every 66 ms. Each paint first advances a state machine held in the static byte state and
 * then draws that state, and key presses are routed by the same state. The usual path runs 17, 0
 * and 2 (title and splash), then 12 and 1 (language), 13 (sound prompt), 3, 4 and 5 (menu load),
 * and 6 (table); state 8 loads a game step by step before state 7 plays it. Static helpers cover
 * text, boxes, number formatting, record-store persistence and localized strings read from an
 * in-memory language file.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    
    /**
     * Set by the constructor. The static helpers drawDialog, drawWordBar, playDefaultCue and
     * playCue reach the instance through it, so they can only run after a GameCanvas has been
     * built.
     */
    public static GameCanvas current;
    public WPT2 midlet;
    
    // Frame timing
    private long frameStart, frameEnd, sleepTime;
    
    // Graphics object
    private Graphics g;
    
    // Threading
    public Thread thread;
    /**
     * Written by stop() and read by the run loop on another thread, which is why it is volatile;
     * the loop ends after its current sleep.
     */
    private volatile boolean running = true;
    
    // Background image
    public static Image bgImage = null;
    
    // Global state
    public static byte state = 17;
    /**
     * -1 means nothing is queued. requestState stores a value here, and applyPendingState copies
     * it into state at the end of updateState.
     */
    private static int pendingState = -1;
    
    // Language/strings
        public static final String[] langCodes = { "en-GB", "fr-FR", "de-DE", "it-IT", "es-ES" } ;

        // Words
        public static final String[][] words = { 
            { "ENGLISH",                "FRAN\u00c7AIS",         "DEUTSCH",      "ITALIANO",         "ESPA\u00d1OL" },
            { "SELECT",                 "S\u00c9LECT.",          "AUSW.",        "SELEZ.",           "SELEC." },
            { "EXIT",                   "QUITT.",           "BEENDEN",      "ESCI",             "SALIR" }
        };
    
    
    // Selected language index
    public int selectedLang = 0;
    
    // Game tables and UI
    public Table game;
    /**
     * Created in loading step 1 of runStateInit and dropped by releaseResources.
     */
    public Dialog menu;
    /**
     * Table drawn and fed keys in state 6. It is replaced by startGameMode and set to null by
     * releaseTable, so state 5 may have to rebuild it.
     */
    public Table table;
    /**
     * drawWave draws nothing while this is null.
     */
    public static Table defaultGame = Table.create();
    
    // Game components
    public Scene scene;
    
    // Audio
    public  SoundEffects        audio  = new SoundEffects();
    /**
     * Singleton settings object. The constructor sets its owner and loads it before anything reads
     * its values.
     */
    public  GameSettings  profile = GameSettings.getInstance();
    
    // Table setup chosen for the next game
    public int subState = 0;
    
    // Game flags
    public static boolean cheatsEnabled = false;
    public static boolean extraFlag = false;
    /**
     * Refreshed from game.isDone() after every state 7 update. While it is true, keys are ignored
     * and state 7 shows word 152 before running extra ticks.
     */
    public boolean gameWaiting = false;
    public boolean paused = false;
    // Set by Table when a seat starts its wait; Dialog clears it once the wait has run.
    public boolean turnActive = false;
    /**
     * Start time for the timed states 0, 2, 4 and 9, which compare it against the current clock.
     */
    private long stateStartTime;
    /**
     * Chooses the subState in startGameMode (0 gives 1, 1 gives 3). When it is 1 and the settings
     * view is in subMode 5, paint and keys in state 7 go to that view instead of the dialog and
     * game.
     */
    public static int modeFlag;
    public static int difficulty = 2;
    
    // Indices of the languages offered
    private int[] langIndices;
    /**
     * Cleared by hideNotify and set by showNotify. State 9 waits for it to be true before moving
     * on.
     */
    public boolean visible = true;
    
    
    /**
     * Target frame period in milliseconds. run subtracts the time spent in repaint from it.
     */
    private static int frameDelay = 66; // ~15 FPS
    /**
     * Set by showNotify so the next paint blacks out the whole 240x320 screen before drawing the
     * state.
     */
    private boolean needClear = false;
    /**
     * Doubles as the loading step counter in runStateInit and as the highlighted quarter in
     * drawWordBar. applyPendingState resets it whenever a queued state is applied.
     */
    public int stepIndex = 0;
    /**
     * Scratch buffer shared by the synchronized text methods. drawWrappedText fills it with the
     * encoded form of the text.
     */
    public static byte[]              encodedText;
    
    
    // Soft key labels
    public int leftKeyAction = -1;
    /**
     * For each side, -1 means no action and no label is drawn. Labels carry the "* " or "# "
     * prefix added by setSoftKeys.
     */
    public int rightKeyAction = -1;
    public int centerKeyAction = -1;
    public String leftLabel = null;
    public String rightLabel = null;
    public String centerLabel = null;


    // Image availability flags
    public static boolean bgLoaded = false, charFLoaded = false, charBLoaded = false, charAltLoaded = false;
    
    
    /**
     * Indexed by the number of digit groups minus one, so 12345 (one group) gets 'K' and 1500000
     * (two groups) gets 'M'.
     */
    private static final char[] suffixChars = { 'K', 'M', 'B', 'T', 'Q' };
    
    /**
     * Frame counter for the wave stripes. Each drawWave call moves them 20 px, and it wraps to 0
     * once it passes 40.
     */
    private static int waveScrollStep = 0;


    /**
     * Nine stripe colours in a symmetric order, each drawn 10 px wide by drawWave.
     */
    public static final int[] waveColors = new int[] {
        11354,
        15204,
        19061,
        22917,
        25745,
        22917,
        19061,
        15204,
        11354
    };
    
    // Application memory
    public static byte[] babbleData;      // Loaded language file
    /**
     * Column into words and index into langCodes. paintState state 1 changes it briefly to print
     * each language's name and then sets it back to the highlighted one.
     */
    public static byte    langId = 0;     // Selected language index
    /**
     * Wraps babbleData. lookupWord resets it to the start and skips forward for every lookup.
     */
    public static DataInputStream babbleStream;  // Stream for reading strings

    /**
     * Set when HO-LangList names en-US. That code is offered as en-GB, and getUrl then reads the
     * en-US URL property instead.
     */
    private static boolean enUsAlias = false;

    // Buy menu flags
    public static boolean showBuyMenu = false;
    /**
     * These buy and demo values are all recomputed by loadDemoSettings each time a language is
     * chosen.
     */
    public static boolean showBuyExit = false;
    public static boolean demoMode = false;
    public static boolean configured = false;

    // Demo mode URLs and labels
    public static String liveUrl = "";
    public static String buyLabel = "";
    public static String demoInfo = "";
    public static String demoInfoLive = "";
    public static boolean noExitRequest;
    
    /**
     * The order matters: fonts and resources load first, then the profile and saved sound mode,
     * then images and audio. The frame thread starts last, so the first paint finds everything in
     * place.
     */
    public GameCanvas(WPT2 midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        current = this;
        
        // Loads the shared resources that drawText, textWidth and drawWrappedText take their fonts
        // from.
        initLibrary();
        profile.owner = this;
        profile.load();
        // Replaces whatever soundMode profile.load() set with the value Table keeps for the
        // profile's slot.
        profile.soundMode = (byte) Table.readSetting(profile.slot);

        Table.loadStartImages();
        this.audio.loadAll();

        // Check if images exist
        bgLoaded = resourceExists("/bg.png");
        // Both character image sets are probed before either flag is adjusted below.
        charBLoaded = resourceExists("/charb0.png");
        charFLoaded = resourceExists("/charf0.png");
        
        // If charb0 and charf0 both exist, charBLoaded is turned off so only the F set is used.
        // The alternate set is then judged by charb6 when charb0 exists, otherwise by char2.
        if(charBLoaded) {
            charAltLoaded = resourceExists("/charb6.png");
            if(charFLoaded) {
                charBLoaded = false;
            }
        } else {
            charAltLoaded = resourceExists("/char2.png");
        }

        // Cheats are on only when the property is exactly the string "true"; a missing property
        // gives false.
        cheatsEnabled = "true".equals(midlet.getAppProperty("CHEATS_ENABLED"));

        // Placeholder table with all-zero arguments, so table is not null before the first
        // startGameMode.
        table = new Table(0,0,0,0,0,0,0,0,0,0);

        thread  = new Thread(this);
        thread.start();

        stateStartTime = System.currentTimeMillis();
    }
    
    /**
     * Reports whether a resource can be opened, closing the stream again. Any exception counts as
     * absent.
     */
    private static boolean resourceExists(String path) {
        boolean exists = false;
        InputStream s;
        
        try {
            
            // The Runtime class serves only as the anchor for getResourceAsStream; paths starting
            // with "/" resolve from the root of the application's resources.
            s = Runtime.getRuntime().getClass().getResourceAsStream(path);

            if (exists = s != null) {
                s.close();
            }
        } catch (Exception e) {
        }
        return exists;
    }
    
    /**
     * repaint only queues a paint, so the time measured here is mainly the cost of the request.
     * The actual update and draw run in paint on the UI thread.
     */
    public final void run() {
        while (running) {
            // Begin frame
            frameStart = System.currentTimeMillis();
            
            this.repaint();
            
            // End frame
            frameEnd = System.currentTimeMillis();
            // For example, if the repaint call took 10 ms the thread sleeps 56 ms. If it took 70
            // ms the result is -4, which is raised to 1 below.
            sleepTime = frameDelay - (frameEnd - frameStart);
            
            // Ensure minimum sleep time
            if (sleepTime < 1) {
                sleepTime = 1;
            }
            
            // Sleep until next frame
            try {
                // An interrupted sleep is ignored, and the loop keeps running until stop() clears
                // running.
                Thread.sleep(sleepTime);
            } catch (Exception e) {
            }
        }
    }
    
    public final void stop() {
        running = false;
    }
    
    /**
     * Stops all sounds when the canvas is hidden. It pauses the game only while one is in play
     * (state 7).
     */
    public final void hideNotify() {
        if (this.audio != null) {
            this.audio.stopAll();
        }
        
        this.visible = false;
        
        if (state == 7 && this.game != null) {
            this.game.pause();
        }
    }
    
    public static boolean isFullVersion() {
        return false;
    }
    
    public static final int imageWidth(Image image) {
        return image.getWidth();
    }
    
    public static final int imageHeight(Image image) {
        return image.getHeight();
    }
    
    public static final void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }
    
    public static final void setColor(Graphics g, int color) {
        g.setColor(color);
    }
    
    public final void showNotify() {
        this.visible = true;
        // The screen may hold stale content after being hidden, so a full clear is requested for
        // the next paint.
        this.needClear = true;
    }
    
    /**
     * Game logic advances inside paint, so logic runs once per drawn frame and at the pace of the
     * repaint loop.
     */
    public final void paint(Graphics g) {
        this.updateState();
        // Stored because paintState state 9 draws one line through this.g rather than the
        // parameter.
        this.g = g;
        this.paintState(this.g);
    }
    
    // Loads the chosen language and its demo settings, then switches to state 13
    // lang: index of the selected language in the available set
    private final void selectLanguage(int lang) {
        // A negative index passes a null code, and loadBabble then falls back to the device
        // locale. Otherwise the offered list maps the on-screen row to a langCodes index.
        loadBabble("/language", lang >= 0 ? langCodes[langIndices[lang]] : null, -1);
        // Uses langId as loadBabble just set it, so the buy and demo texts match the loaded
        // language.
        loadDemoSettings(langId);
        stateStartTime = System.currentTimeMillis();
        this.profile.apply();
        if (!demoMode) {
            Table.setFlags(false, true);
        }
        this.state = 13;
    }
    
    // Advances the current state machine state, handling transitions and timing logic
    private void updateState() {
        switch (state) {
            case 0:
                // Title image stays up for 2 s and then hands over to the splash with a fresh
                // timer.
                if (System.currentTimeMillis() - this.stateStartTime > 2000L) {
                    state = 2;
                    this.stateStartTime = System.currentTimeMillis();
                }
                break;
                
            case 2:
                // Splash ends after 2 s. stateStartTime is cleared to 0, and state 12 does not use
                // it.
                if (System.currentTimeMillis() - stateStartTime > 2000L) {
                    stateStartTime = 0L;
                    state = 12;
                }
                break;
                
            // Entered once the sound choice is made in state 13. It frees the title images, plays
            // sound 0 and starts the 3 s timer that state 4 waits on.
            case 3:
                Table.releaseTitleImages();
                state = 4;
                this.audio.play(0);
                stateStartTime = System.currentTimeMillis();
                break;
                
            case 4:
                // If Table.loadMenuImage throws, the state stays 4 and loadMenuImage is tried again
                // on every later frame.
                if (System.currentTimeMillis() - stateStartTime > 3000L) {
                    try {
                        Table.loadMenuImage();
                        state = 5;
                    } catch (Exception e) {
                    }
                }
                break;
                
            // Frees the game objects and then sets up the table according to subState. 0 resets
            // it; 1 returns from a game; 2 and 3 open table states 8 and 7; 4 and 5 open 10 and
            // 12.
            case 5:
                this.releaseResources();
                
                switch (subState) {
                    case 0:
                        this.table.reset();
                        this.releaseResources();
                        break;
                        
                    case 1:
                        this.releaseResources();
                        // Shows table state 5 after a win and 0 otherwise, then banks the pending
                        // coins.
                        this.table.setState(Table.lastWon ? 5 : 0);
                        this.profile.coins += this.profile.pendingCoins;
                        this.profile.pendingCoins = 0;
                        // For example, 80 coins plus 15 pending gives 95, which is at most 100, so
                        // the table starts again and word 52 is shown.
                        if (this.profile.coins <= 100L) {
                            Table.setFlags(true, false);
                            this.table.start();
                            Table.showMessage(getWord(52), 1, (byte) 4);
                        }
                        break;
                        
                    case 2:
                    case 3:
                        this.releaseResources();
                        // releaseTable may have set the table to null, so it is rebuilt and
                        // initialised before its state is set.
                        if (this.table == null) {
                            this.table = new Table(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                            this.table.init();
                        }
                        if (subState == 2) {
                            this.table.setState(8);
                        } else if (subState == 3) {
                            GameSettings.prepare();
                            this.table.setState(7);
                        }
                        break;
                        
                    case 4:
                        this.table.reset();
                        this.releaseResources();
                        this.table.setState(10);
                        break;
                        
                    case 5:
                        this.table.reset();
                        this.releaseResources();
                        this.table.setState(12);
                        break;
                }
                
                Table.releaseTitleImages();
                this.state = 6;
                break;
                
            // While the game is waiting, the first frame shows word 152 for 120 frames and returns
            // at once. That early return also skips applyPendingState, so a queued state waits a
            // frame.
            case 7:
                if (this.gameWaiting) {
                    if (this.menu.pendingMessage == null) {
                        this.menu.showMessage(getWord(152));
                        this.menu.messageTimer = 120;
                        this.repaint();
                        return;
                    }
                    // Once the message is up, ticks run back to back with paused forced off until
                    // the game's tickCount reaches 4. If it is already 4 or more, no tick runs.
                    while (this.game.tickCount < 4) {
                        this.paused = false;
                        this.scene.update(this.paused);
                        this.game.tick();
                    }
                } else {
                    this.scene.update(this.paused);
                    this.game.tick();
                }
                if (this.game != null) {
                    this.gameWaiting = this.game.isDone();
                }
                break;
                
            // Performs one loading step per frame, so drawWordBar can show progress between steps.
            case 8:
                this.runStateInit();
                break;
                
            case 9:
                this.setSoftKeys(-1, -1);
                // The about screen lasts at least 2 s and moves on only while the canvas is
                // visible.
                if (System.currentTimeMillis() - this.stateStartTime > 2000L && this.visible) {
                    this.state = 14;
                }
                break;
                
            case 12:
                langIndices = loadLanguageList();
                // With a single offered language the selection screen (state 1) is skipped.
                if (this.langIndices.length == 1) {
                    this.selectLanguage(0);
                } else {
                    this.state = 1;
                }
                break;
                
            case 14:
                if (!demoMode) {
                    Table.setFlags(true, true);
                }
                // Neither updateState nor paintState has a case for state 11, so after the launch
                // request the canvas only draws soft keys.
                this.state = 11;
                this.midlet.launch(null, false);
                break;
                
            // Initial state. It starts the timer for the 2 s title screen.
            case 17:
                this.stateStartTime = System.currentTimeMillis();
                this.state = 0;
                break;
                
            case 18:
                this.midlet.launch(liveUrl, noExitRequest);
                // With noExitRequest set, the canvas returns to the table screen after asking the
                // platform to open liveUrl; otherwise it goes idle in state 11.
                if (noExitRequest) {
                    this.state = 6;
                } else {
                    this.state = 11;
                }
                break;
        }
        
        // Runs after the switch, so a state queued by requestState overrides any transition the
        // switch made in the same frame.
        this.applyPendingState();
    }
    

    /**
     * Static so that other classes can queue a state change without a reference to the canvas. The
     * change takes effect at the end of the next updateState.
     */
    public static final void requestState(int newState) {
        pendingState = newState;
    }
    
    private void applyPendingState() {
        if (pendingState != -1) {
            state = (byte) pendingState;
            pendingState = -1;
            stepIndex = 0;
        }
    }
    
    // Reloads table data, releases the table and restarts the timed state 9 screen
    public final void resetGame() {
        Table.loadStartImages();
        state = 9;
        this.releaseTable();
        stateStartTime = System.currentTimeMillis();
    }
    

    // Builds the list of offered language indices from the HO-LangList property, or all languages
    private int[] loadLanguageList() {
        String list = this.midlet.getAppProperty("HO-LangList");
        
        if(list == null) {
            int[] indices = new int[langCodes.length];
            for(int i=0; i<indices.length; i++) {
                indices[i] = i;
            }
            return indices;
        }

        String[] langList = splitString(list, ",");
        for(int i=0; i<langList.length; i++) {
            
            if(langList[i].compareTo("en-US") == 0) {
                System.out.println("found EN-US");
            System.out.println("babble_languages.length:" + langCodes.length);
            
                langList[i] = "en-GB";
                enUsAlias = true;
            }
        }

        // Indices are stored as strings because a Vector holds only objects; they are parsed back
        // into ints below.
        Vector v = new Vector();
            
        for(int i=0; i<langList.length; i++) {
            for(int j=0; j<langCodes.length; j++) {
                if(langList[i].equals(langCodes[j])) {
                    v.addElement(Integer.toString(j));
                }
            }
        }

        if(v.size() == 0) {
            int[] indices = new int[langCodes.length];
            for(int i=0; i<indices.length; i++) {
                indices[i] = i;
            }
            return indices;
        } else {
            int[] indices = new int[v.size()];

            for(int i=0; i<indices.length; i++) {
                indices[i] = Integer.parseInt((String)v.elementAt(i));
            }

            return indices;
        }
    }

    /**
     * Example: "a,,b" splits on "," into {"a", "", "b"}. A string without the delimiter, including
     * an empty one, gives a single piece.
     */
    private static String[] splitString(String str, String delim) {
        Vector v = new Vector();

        int foundIndex;
        while ((foundIndex = str.indexOf(delim)) >= 0) {
            v.addElement(str.substring(0, foundIndex));
            str = str.substring(foundIndex + delim.length());
        }
        v.addElement(str);

        String[] pieces = new String[v.size()];
        if (v.size() > 0) {
            for (int i = 0; i < v.size(); i++) {
                pieces[i] = (String) v.elementAt(i);
            }
        }

        return pieces;
    }
    
    // Draws the background and the game title bar
    // rows: Y position of the title bar
    public static void drawTitleBar(Graphics g, int rows) {
        fillRect(g, 0, 0, 240, 320, 9811);
        fillRect(g, 0, rows, 240, 9, 13303811);
        drawText(g, "WPT TEXAS HOLD 'EM 2", 120, rows + 2, 17, 8);
    }
    
    // Renders the current frame based on the active state
    // g: Graphics context for drawing
    private void paintState(Graphics g) {
        String copyright = "\u00a92007 Example Games, Inc.";
        
        if (this.needClear) {
            if (g != null) {
                fillRect(g, 0, 0, 240, 320, 0);
            }
            this.needClear = false;
        }
        
        switch (state) {
            // Image anchored TOP|HCENTER at y = 160 - height/2, which centres it vertically; a 100
            // px image starts at y 110.
            case 0: {
                setColor(g, 16777215);
                g.fillRect(0, 0, 240, 320);
                if (Table.titleImage != null) {
                    drawImage(g, Table.titleImage, 120, 160 - (imageHeight(Table.titleImage) >> 1), 17);
                }
                break;
            }
            
            case 1: { // Language selection
                drawTitleBar(g, 7);
                // Highlight sits 2 px above the selected row. With selectedLang 1 the row text is
                // at y 45 and the box at y 43.
                drawBevelBox(g, 0, 30 + 15 * this.selectedLang - 2, 240, 9, 24741, true);
                for (int l = 0; l < this.langIndices.length; l++) {
                    // Switching langId for each row makes getWord(0) return every language's name
                    // in its own language.
                    langId = (byte) this.langIndices[l];
                    drawText(g, getWord(0), 120, 30 + 15 * l, 17, 8);
                }
                langId = (byte) this.langIndices[this.selectedLang];
                setSoftKeys(10, -1);
                break;
            }
            
            case 2: {
                setColor(g, 16777215);
                g.fillRect(0, 0, 240, 320);
                if (Table.splashImage != null) {
                    drawImage(g, Table.splashImage, 120, 160 - (imageHeight(Table.splashImage) >> 1), 17);
                }
                break;
            }
            
            // The shift binds after the additions, so with images 40 and 60 px tall topY = 160 -
            // (120 >> 1) = 100. The bottom image is then drawn at 160, and the pair with its 20 px
            // gap is centred.
            case 4: {
                g.setClip(0, 0, 240, 320);
                fillRect(g, 0, 0, 240, 320, 9811);
                drawWave(g);
                if (Table.topImage != null && Table.bottomImage != null) {
                    int topY = 160 - (Table.topImage.getHeight() + Table.bottomImage.getHeight() + 20 >> 1);
                    drawImage(g, Table.topImage, 120, topY, 17);
                    drawImage(g, Table.bottomImage, 120, topY + imageHeight(Table.topImage) + 20, 17);
                }
                break;
            }
            
            case 5: {
                g.setClip(0, 0, 240, 320);
                fillRect(g, 0, 0, 240, 320, 9811);
                drawWave(g);
                break;
            }
            
            case 6: {
                this.table.paint(g);
                break;
            }
            
            // A drawing exception is printed and swallowed so that one bad frame does not stop
            // later ones.
            case 7: {
                // Special handling for settings view
                if (modeFlag != 1 || GameSettings.view.subMode != 5) {
                    try {
                        this.menu.drawFrame(g);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // The settings view path returns directly, and draws soft keys only while a dialog
                // overlay is active.
                GameSettings.view.paint(g);
                if (Dialog.isOverlayActive()) {
                    this.drawSoftKeys(g);
                }
                return;
            }
            
            case 8:
            case 15:
            case 16: {
                // The highlighted quarter of word 83 follows stepIndex, so it moves as each
                // loading step runs.
                drawWordBar(g, getWord(83), this.stepIndex);
                break;
            }
            
            case 9: { // About screen
                fillRect(g, 0, 0, 240, 320, 16777215);
                drawWrappedText(g, copyright, 120, 8, 17, 1, 240, 320, 0);
                if (Table.titleImage != null) {
                    drawImage(g, Table.titleImage, 120, 160 - (imageHeight(Table.titleImage) >> 1), 17);
                }
                drawText(this.g, getWord(108), 120, 306, 17, 1);
                break;
            }
            
            case 13: {
                drawTitleBar(g, 80);
                drawWrappedText(g, getWord(162), 120, 160, 17, 8, 230, 320, 0);
                // Both tests are always true inside this case, so the keys are 3 and 4 (words 75
                // and 76) for the sound on/off choice.
                this.setSoftKeys(this.state == 13 ? 3 : -1, this.state == 13 ? 4 : -1);
                break;
            }
        }
        
        // During play the soft keys are drawn only over an overlay; otherwise the game frame owns
        // the whole screen.
        if (state == 7 && !Dialog.isOverlayActive()) {
            return;
        }
        
        this.drawSoftKeys(g);
    }
    
    // Draws the center, left and right soft key labels along the bottom of the screen
    // g: Graphics context
    private void drawSoftKeys(Graphics g) {
        // The action checks come first, so the labels, which are null before the first
        // setSoftKeys, are never measured while their action is -1.
        if (this.centerKeyAction != -1) {
            this.drawSoftLabel(g, this.centerLabel, false, true);
        }
        if (this.leftKeyAction != -1 && this.leftLabel.length() > 0) {
            this.drawSoftLabel(g, this.leftLabel, true, false);
        }
        if (this.rightKeyAction != -1 && this.rightLabel.length() > 0) {
            this.drawSoftLabel(g, this.rightLabel, false, false);
        }
    }
    
    // Draws a soft-key label on a black strip at the bottom left, right or centre
    public final void drawSoftLabel(Graphics g, String label, boolean left, boolean center) {
        // The strip is 4 px wider than the text. A 50 px wide label goes to x 190 on the right, x
        // 0 on the left or x 95 in the centre.
        int w = textWidth(label, 0) + 4;
        int x = center ? 120 - w / 2 : left ? 0 : 240 - w;
        // The clip is reset because earlier drawing may have narrowed it, and the strip sits in
        // the bottom 9 px of the screen.
        g.setClip(0, 0, 240, 320);
        fillRect(g, x, 311, w, 9, 0);
        drawText(g, label, x + 2, 313, 20, 0);
    }
    
    public final void keyPressed(int keyCode) {
        this.handleKey(keyCode);
    }
    
    private static final int KEY_UP = 1;
    private static final int KEY_DOWN = 6;
    private static final int KEY_SELECT = 8;
    private static final int KEY_NUM_STAR = 42;
    private static final int KEY_NUM_HASH = 35;
    private static final int KEY_CLEAR = -8;
    
    /**
     * Digits, '*', '#' and -8 pass through unchanged. The left soft key becomes '*', the right one
     * '#', and a clear key -8. Other codes except -10 and 0 become game actions, where UP is 1,
     * DOWN 6 and FIRE 8.
     */
    private void handleKey(int keyCode) {
        int key = keyCode;
        
        // Key mapping logic
        if ((key < '0' || key > '9') && key != KEY_NUM_STAR && key != KEY_NUM_HASH && key != KEY_CLEAR) {
            if (Font.isLeftSoftKey(key)) {
                key = KEY_NUM_STAR;
            } else if (Font.isRightSoftKey(key)) {
                key = KEY_NUM_HASH;
            } else if (Font.isClearKey()) {
                key = KEY_CLEAR;
            } else if (key != -10 && key != 0) {
                key = this.getGameAction(key);
            }
        }
        
        // Zero means getGameAction found no action, so the key is dropped.
        if (key == 0) {
            return;
        }
        
        switch (state) {
            case 1: { // Language selection
                switch (key) {
                    case KEY_SELECT:
                    case KEY_NUM_STAR:
                        this.setSoftKeys(-1, -1);
                        this.selectLanguage(this.selectedLang);
                        return;
                    
                    case KEY_UP:
                    case KEY_DOWN:
                        // Selection wraps around: with three languages, UP on row 0 moves to row 2
                        // and DOWN on row 2 moves to row 0.
                        this.selectedLang += (key == KEY_UP) ? -1 : 1;
                        if (this.selectedLang < 0) {
                            this.selectedLang = this.langIndices.length - 1;
                        } else if (this.selectedLang > this.langIndices.length - 1) {
                            this.selectedLang = 0;
                        }
                        this.setSoftKeys(-1, -1);
                        return;
                }
                break;
            }
            
            // On the table screen every mapped key goes straight to the table.
            case 6: {
                this.table.handleKey(key);
                break;
            }
            
            case 7: {
                if (this.gameWaiting) {
                    return;
                }
                // Same routing test as paintState state 7, so keys reach whichever object is
                // drawing.
                if (modeFlag != 1 || GameSettings.view.subMode != 5) {
                    this.game.onKey(key);
                } else {
                    GameSettings.view.handleKey(key);
                }
                break;
            }
            
            // '*' or FIRE turns sound on and '#' turns it off. Both store the choice and continue
            // to state 3; other keys are ignored.
            case 13: {
                switch (key) {
                    case KEY_SELECT:
                    case KEY_NUM_STAR: {
                        GameSettings.getInstance().soundOn = true;
                        this.profile.commit();
                        this.state = 3;
                        this.setSoftKeys(-1, -1);
                        break;
                    }
                    
                    case KEY_NUM_HASH: {
                        GameSettings.getInstance().soundOn = false;
                        this.profile.commit();
                        this.state = 3;
                        this.setSoftKeys(-1, -1);
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Unlike keyPressed, soft keys are not mapped here. The raw game action goes to the game
     * whenever one exists, whatever the state.
     */
    public final void keyReleased(int keyCode) {
        if (this.game != null) {
            this.game.onKeyRelease(this.getGameAction(keyCode));
        }
    }
    

    // Runs one step of the game loading sequence per frame
    private void runStateInit() {
        switch (this.stepIndex) {
            case 0:
                this.releaseTable();
                Table.loadTableImages();
                break;
                
            case 1:
                this.scene = new Scene(this);
                this.game = new Table(this, this.scene);
                this.menu = new Dialog(this);
                Table.startPhase = 5;
                break;
                
            // Step 2 has no break, so after loading the card images it also calls game.advance(2).
            // Step 3 then calls advance(3).
            case 2: {
                Table.loadCardImages();
            }
            case 3: {
                this.game.advance(this.stepIndex);
                break;
            }
            
            case 4: case 5: case 6: case 7: case 8: {
                this.menu.onEvent(this.stepIndex);
                break;
            }
            
            case 9: {
                // A profile with no coins left is refilled to 10000 before the game starts.
                if (this.profile.coins <= 0) {
                    this.profile.coins = 10000L;
                }
                this.profile.commit();
                break;
            }
            
            case 11: {
                // Copies settings flags 0 to 4 from GameSettings.flags and sets flag 5 from
                // humanSeatFlag.
                for (int i = 0; i < 6; i++) {
                    if (i == 5) {
                        this.profile.setFlag(i, this.profile.humanSeatFlag);
                    } else {
                        this.profile.setFlag(i, GameSettings.flags[i]);
                    }
                }
                this.scene.setActive(true);
                this.state = 7;
                break;
            }
        }
        
        this.stepIndex++;
    }
    
    /**
     * Each release is guarded, so calling this several times in a row, as state 5 does, only
     * repeats the two Table releases.
     */
    private void releaseResources() {
        Table.releaseCache();
        if (this.menu != null) {
            this.menu = null;
        }
        if (this.game != null) {
            this.game.dispose();
            this.game = null;
        }
        if (this.scene != null) {
            this.scene = null;
        }
        Table.releaseImages();
    }
    
    private void releaseTable() {
        if (this.table != null) {
            Table.releaseAll();
            this.table = null;
        }
    }
    

    // Begins a game with the specified flags
    public final void startGameMode(int v) {
        this.table = new Table(0,0,0,0,0,0,0,0,0,0);
        this.table.init();
        this.state = 5;
        if (v == 5) {
            this.subState = 5;
            return;
        }
        switch (modeFlag) {
            case 0:
                this.subState = 1;
                break;
            case 1:
                this.subState = 3;
                break;
        }
    }
    

    // Draws text at the specified position with the specified font size
    public static synchronized void drawText(Graphics g, String text, int x, int y, int anchor, int fontSize) {
        Font f = Resources.fonts.getFont(fontSize);
        // Every string is drawn 1 px above the requested y.
        f.drawString(g, text, x, y - 1, anchor);
    }
    

    // Same as drawText
    public static synchronized void drawTextLeft(Graphics g, String text, int x, int y, int anchor, int fontSize) {
        drawText(g, text, x, y, anchor, fontSize);
    }
    

    // Draws wrapped text using the specified font with word wrapping
    // params: Graphics context, text string, x, y position, anchor, font size, then crop params
    // Returns the number of lines; a negative crop only measures without drawing
    public static synchronized int drawWrappedText(Graphics g, String text, int x, int y, int anchor, int fontSize, int width, int crop, int linesAdvance) {
        Font memFont = Resources.fonts.getFont(fontSize);
        encodedText = Font.encodeString(text);
        
        // First pass - measure the text
        int totalLines = memFont.wrapText(encodedText, width, false);
        // A negative crop returns the wrapped line count before anything is drawn, which is why
        // measureText can pass a null Graphics.
        if (crop < 0) {
            return totalLines;
        }
        
        // Second pass - encode text if needed for drawing
        if (totalLines > 1) {
            encodedText = Font.encodeString(text);
        }
        
        int lines = linesAdvance * memFont.getLineAdvance();
        int result = memFont.drawBytes(g, encodedText, x, y, width, crop, lines, anchor);
        // Only the low 10 bits are used; since they are divided by the line advance, they are
        // handled as a pixel height.
        int lineCount = result & 0x03FF;  // Lower 10 bits
        
        return (lineCount + lines) / memFont.getLineAdvance();
    }
    

    // Returns the width of a string using the specified font
    public static int textWidth(String text, int fontSize) {
        Font f = Resources.fonts.getFont(fontSize);
        return f.measureStringWidth(text);
    }

    
    private static void initLibrary() {
        Resources.load();
    }
    

    // Counts the lines of wrapped text without drawing
    public static int measureText(String text, int fontSize, int width) {
        return drawWrappedText(null, text, 0, 0, 20, fontSize, width, -1, 0);
    }
    

    // Formats a value, abbreviating large ones with a K/M/B/T/Q suffix, optionally prefixed with '$'
    public static String formatNumber(long value, int groupSize, boolean hasSymbol) {
        StringBuffer sb = null;
        boolean largeNumber = groupSize == 3;
        int threshold = largeNumber ? 10000 : 100000;
        
        if (value >= threshold) {
            sb = new StringBuffer(String.valueOf(value));
            // Examples: 12345 with groupSize 3 becomes "12K". 1500000 becomes "1.5M", 1000000
            // "1M", and 123456 with another groupSize "123.4K".
            int digitGroups = sb.length() / 3;
            int remainingDigits = sb.length() % 3;
            
            // Keep the largest suffix for numbers beyond it
            if(digitGroups > suffixChars.length) {
                remainingDigits += (digitGroups - suffixChars.length) * 3;
                digitGroups = suffixChars.length;
                largeNumber = true;
            }

            // A length that is an exact multiple of three, such as 123456, would leave no leading
            // digits, so one group is moved back to give three.
            if (remainingDigits == 0) {
                digitGroups--;
                remainingDigits = 3;
            }
            
            if (!largeNumber || remainingDigits == 1) {
                sb.insert(remainingDigits, '.');
                // A zero after the point is dropped: the suffix then overwrites the '.', so
                // 1000000 gives "1M" rather than "1.0M".
                if (sb.charAt(remainingDigits + 1) != '0') {
                    remainingDigits += 2;
                }
            }
            
            sb.setCharAt(remainingDigits, suffixChars[digitGroups - 1]);
            // delete clamps its end to the buffer length, so 20 covers every possible long value
            // with an inserted point.
            sb.delete(remainingDigits + 1, 20);
        }
        
        if (hasSymbol) {
            if (sb == null) {
                sb = new StringBuffer(String.valueOf(value));
            }
            sb.insert(0, '$');
            return sb.toString();
        }
        
        return sb != null ? sb.toString() : String.valueOf(value);
    }
    
    public static void drawFrame(Graphics g, int x, int y, int width, int height, int color) {
        // Restores the previous colour afterwards. A 0 by 0 rectangle covers a single pixel, which
        // drawTwoLabelBox uses for corner dots.
        int oldColor = g.getColor();
        g.setColor(color);
        g.drawRect(x, y, width, height);
        g.setColor(oldColor);
    }
    
    public static void fillRect(Graphics g, int x, int y, int width, int height, int color) {
        int oldColor = g.getColor();
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setColor(oldColor);
    }
    
    /**
     * Fills a box, with cut corners when cutCorners is set
     */
    public static void drawBevelBox(Graphics g, int x, int y, int w, int h, int color, boolean cutCorners) {
        if (cutCorners) {
            // The cut-corner form fills an inset rectangle and then a narrower one at full height,
            // which leaves each corner pixel unfilled.
            fillRect(g, x + 1, y + 1, w - 2, h - 2, color);
            x += 2;
            w -= 4;
        }
        fillRect(g, x, y, w, h, color);
    }
    
    /**
     * Draws a filled strip with a "* "-prefixed label
     */
    public static void drawBanner(Graphics g, int y, int bgColor, int fontSize) {
        // The strip is 80 px wide and 8 px tall, with the label centred at x 40.
        fillRect(g, 0, y, 80, 8, bgColor);
        String text = "* " + getWord(73);
        drawText(g, text, 40, y + 1, 17, fontSize);
    }
    
    /**
     * Draws a centered message inside a dialog box
     */
    public static void drawCenteredMessage(Graphics g, String message, int style, byte colorStyle) {
        // A negative crop only measures, and one is taken off the count. Three lines give a text
        // height of 16, y = 154 and a box height raised to the 90 px minimum.
        int lines = drawWrappedText(g, message, 46, 10, 20, 0, 148, -1, 0) - 1;
        int textHeight = lines * 8;
        int y = 160 - textHeight / 2 + 2;
        int boxHeight = textHeight + 20;
        if (boxHeight < 90) {
            boxHeight = 90;
        }
        
        drawDialog(g, 160, boxHeight, style, Table.showBorder, colorStyle);
        drawWrappedText(g, message, 120, y, 17, 0, 148, 261, 0);
    }
    
    /**
     * Draws a dialog with border
     */
    public static void drawDialog(Graphics g, int width, int height, int buttons, boolean showBorder, byte style) {
        // The three white frames, one of them a pixel wider and one a pixel taller, give the box a
        // thicker border.
        int x = 120 - width / 2;
        int y = 160 - height / 2;
        
        fillRect(g, x, y, width, height, 0);
        drawFrame(g, x, y, width, height, 16777215);
        drawFrame(g, x - 1, y, width + 2, height, 16777215);
        drawFrame(g, x, y - 1, width, height + 2, 16777215);
        
        // For an even height, y ends up at 145 whatever the box height, so the buttons always sit
        // at the same place.
        y += height / 2 - 15;
        
        // Style 7 draws its buttons inside the box; any other style puts the choices on the soft
        // keys instead.
        if (style == 7) {
            if (buttons == 1) {
                fillRect(g, 91, y + 1, 58, 5, 24741);
                fillRect(g, 92, y, 56, 7, 24741);
                drawText(g, getWord(73), 120, y + 1, 17, 5);
            } else if (buttons == 0) {
                drawTwoLabelBox(g, getWord(75), getWord(76), y - 3, showBorder);
            } else if (buttons == 2) {
                drawTwoLabelBox(g, getWord(14), getWord(2), y - 3, showBorder);
            }
        } else if (buttons == 1) {
            current.setSoftKeys(0, -1);
        } else if (buttons == 2) {
            current.setSoftKeys(11, 2);
        } else if (buttons == 0) {
            current.setSoftKeys(3, 4);
        }
    }
    
    /**
     * Draws a two-label box
     */
    private static void drawTwoLabelBox(Graphics g, String leftText, String rightText, int y, boolean showBorder) {
        int width1 = textWidth(leftText, 0);
        int width2 = textWidth(rightText, 0);
        int width = (width2 > width1) ? width2 : width1;
        width += 18;
        int x = 120 - width;
        
        drawFrame(g, x, y, width << 1, 12, 24741);
        // Black single-pixel dots on the four corners of the frame.
        drawFrame(g, x, y, 0, 0, 0);
        drawFrame(g, x + (width << 1), y, 0, 0, 0);
        drawFrame(g, x, y + 12, 0, 0, 0);
        drawFrame(g, x + (width << 1), y + 12, 0, 0, 0);
        
        // showBorder fills the left half and otherwise the right half starting at x 121, marking
        // the selected choice.
        fillRect(g, showBorder ? x + 2 : 121, y + 2, width - 2, 9, 24741);
        drawText(g, leftText, x + width / 2, y + 4, 17, 0);
        drawText(g, rightText, 120 + width / 2, y + 4, 17, 0);
    }
    
    /**
     * Draws a triangle
     */
    public static void drawTriangle(Graphics g, int x, int y, int size, byte direction, int color) {
        int lineLength = 0;
        
        int centerX = x - 1;
        int centerY = y;
        
        // An even size is made odd. Size 4 becomes 5, giving 7 steps with lengths 1, 2, 3, 4, 3,
        // 2, 1.
        if (size % 2 == 0) {
            size++;
        }
        
        int steps = size + 2;
        
        switch (direction) {
            case 0:
            case 1: {
                for (int i = 0; i < steps; i++) {
                    if (direction == 0) {
                        if (i <= steps >> 1) {
                            lineLength++;
                            fillRect(g, centerX + size - i, centerY + i, lineLength, 1, color);
                        } else {
                            lineLength--;
                            fillRect(g, centerX + size - (lineLength - 1), centerY + i, lineLength, 1, color);
                        }
                    } else if (i <= steps >> 1) {
                        lineLength++;
                        fillRect(g, centerX, centerY + i, lineLength, 1, color);
                    } else {
                        lineLength--;
                        fillRect(g, centerX, centerY + i, lineLength, 1, color);
                    }
                }
                break;
            }
            case 2:
            case 3: {
                for (int i = 0; i < steps; i++) {
                    if (direction == 2) {
                        if (i <= steps >> 1) {
                            lineLength++;
                            fillRect(g, centerX + i, centerY + size - i, 1, lineLength, color);
                        } else {
                            lineLength--;
                            fillRect(g, centerX + i, centerY + size - (lineLength - 1), 1, lineLength, color);
                        }
                    } else if (i <= steps >> 1) {
                        lineLength++;
                        fillRect(g, centerX + i, centerY + 2, 1, lineLength, color);
                    } else {
                        lineLength--;
                        fillRect(g, centerX + i, centerY + 2, 1, lineLength, color);
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Draws a message bar split in four parts, one part highlighted per step
     */
    public static void drawWordBar(Graphics g, String message, int flashCount) {
        current.setSoftKeys(-1, -1);
        
        if (g == null) {
            return;
        }
        
        if (message.compareTo(getWord(83)) == 0) {
            g.setClip(0, 0, 240, 320);
            setColor(g, 0);
            g.fillRect(0, 0, 240, 320);
        }
        
        setColor(g, 16777215);
        g.fillRect(0, 159, 240, 1);
        g.fillRect(0, 172, 240, 1);
        setColor(g, 13144);
        g.fillRect(0, 160, 240, 12);
        
        int messageLength = message.length();
        // Example: a 10-character message gives (1 + 10) >> 2 = 2, so the parts are 2, 2, 2 and 4
        // characters. A 1-character message gives 0, leaving the first three parts empty.
        int quarterLength = (messageLength / 2 == 0) ? 0 : 1;
        quarterLength += messageLength;
        quarterLength >>= 2;
        
        int x = 120;
        int y = 163;
        
        // Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT, so the first two parts end left of x 120 and
        // the last two start right of it. The part at stepIndex % 4 uses font 5 and the others
        // font 7.
        drawText(g, message.substring(0, quarterLength), x - textWidth(message.substring(quarterLength, quarterLength * 2), 0) - 2, y, 24, flashCount % 4 == 0 ? 5 : 7);
        drawText(g, message.substring(quarterLength, quarterLength * 2), x - 1, y, 24, flashCount % 4 == 1 ? 5 : 7);
        drawText(g, message.substring(quarterLength * 2, quarterLength * 3), x + 1, y, 20, flashCount % 4 == 2 ? 5 : 7);
        drawText(g, message.substring(quarterLength * 3), x + textWidth(message.substring(quarterLength * 2, quarterLength * 3), 0) + 2, y, 20, flashCount % 4 == 3 ? 5 : 7);
    }
    
    /**
     * Draws the wave background
     */
    public static void drawWave(Graphics g) {
        if ((bgLoaded && GameCanvas.defaultGame != null) && Table.waveImage != null) {
            // span is 90 px; the post-increment means the first call uses step 0.
            int span = waveColors.length * 10;
            int h = imageHeight(Table.waveImage);
            // The shift binds after the subtraction, so y2 is (320 - h) / 2 and the wave image is
            // centred vertically.
            int y2 = 320 - h >> 1;
            // Step 0 gives phase 90, placing the stripes at x -90 to -10, off screen. Step 5 gives
            // -10, so they cover x 10 to 99, and they keep sliding right 20 px per frame.
            int phase = span - waveScrollStep++ * 20;
            
            for (int i = 0; i < waveColors.length; i++) {
                fillRect(g, i * 10 - phase, y2, 10, h, waveColors[i]);
            }
            
            if (waveScrollStep > 40) {
                waveScrollStep = 0;
            }
            
            drawImage(g, Table.waveImage, 0, y2, 20);
        }
    }
    
    public static void playDefaultCue() {
        // Plays cue 11 through the current canvas.
        current.audio.play(11);
    }
    
    /**
     * Does nothing if the canvas has no audio object.
     */
    public static void playCue(int id) {
        if (current.audio != null) {
            current.audio.play(id);
        }
    }
    
    public static void saveRecord(String name, byte[] data) throws Exception {
        RecordStore file = null;
        // A store that already has records is deleted and recreated, so it ends up holding only
        // the new data. A new store gives that record ID 1, which loadRecord reads.
        if ((file = RecordStore.openRecordStore(name, true)).getNumRecords() > 0) {
            file.closeRecordStore();
            RecordStore.deleteRecordStore(name);
            file = RecordStore.openRecordStore(name, true);
        }
        file.addRecord(data, 0, data.length);
        file.closeRecordStore();
    }
    
    /**
     * Any failure, including a store that does not exist, is caught and returns null. Callers get
     * null rather than an exception despite the throws clause.
     */
    public static byte[] loadRecord(String name) throws Exception {
        byte[] data = null;
        try {
            RecordStore file = null;
            if ((file = RecordStore.openRecordStore(name, false)) != null) {
                data = file.getRecord(1);
                file.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return data;
    }
    

    // Loads demo mode settings from JAD properties and sets up live URL, labels, and check
    private void loadDemoSettings(int lang) {
        showBuyMenu = false;
        showBuyExit = false;
        liveUrl = getUrl(lang);
        int result = -1;
        noExitRequest = "true".equals(this.midlet.getAppProperty("HO-Platform-Request-No-Exit"));
        
        // Check demo setting
        String val = "4e7100babe";
        String demo = ((MIDlet) this.midlet).getAppProperty("HO-Demo");
        
        if (demo != null) {
            result = demo.toLowerCase().compareTo(val.toLowerCase());
        }
        
        demoMode = (result == 0);
        configured = true;
        
        demoInfo = getWord(160);
        demoInfoLive = getWord(161);
        
        if (demoMode) {
            // In demo mode
            buyLabel = getLabel(lang, 163);
            showBuyMenu = hasBuyButton(true);
            showBuyExit = hasBuyButton(false);
        } else {
            // In full mode
            buyLabel = getLabel(lang, 157);
            
            // In full mode, a live URL enables both buy options. Without one, only the menu option
            // can be enabled, by HO-BuySetup.
            if (liveUrl != null) {
                showBuyMenu = true;
                showBuyExit = true;
            } else {
                showBuyMenu = hasBuyButton(true);
                showBuyExit = false;
            }
            
            String key = new StringBuffer().append("HO-DEMOINFO-").append(langCodes[lang]).toString();
            demo = this.midlet.getAppProperty(key);
            
            if (demo != null && demo.length() > 0) {
                // The pattern is a backslash followed by 'n' in the property text, which is turned
                // into a real newline.
                demoInfo = replaceAll(demo, "\\n", "\n");
            }
            
            key = new StringBuffer().append("HO-DEMOINFOLIVE-").append(langCodes[lang]).toString();
            demo = this.midlet.getAppProperty(key);
            
            if (demo != null && demo.length() > 0) {
                demoInfoLive = replaceAll(demo, "\\n", "\n");
            }
        }
    }
    
    /**
     * Replaces all occurrences of a string with another string
     */
    private static String replaceAll(String input, String from, String to) {
        // The search resumes after the inserted text, so a replacement that contains the pattern
        // is not scanned again.
        int index = input.indexOf(from);
        while (index != -1) {
            StringBuffer sb = new StringBuffer();
            sb.append(input.substring(0, index));
            sb.append(to);
            sb.append(input.substring(index + from.length()));
            input = sb.toString();
            index = input.indexOf(from, index + to.length());
        }
        return input;
    }
    
    /**
     * Gets the URL for a language
     */
    private String getUrl(int lang) {
        String lc = langCodes[lang];
        // When the language list named en-US, the URL property is read under that code even though
        // en-GB was loaded.
        if (enUsAlias && lc.compareTo("en-GB") == 0) {
            lc = "en-US";
        }
        
        String key = new StringBuffer().append("HO-URL-").append(lc).toString();
        String url = this.midlet.getAppProperty(key);
        
        // A missing or empty property both give null, which loadDemoSettings checks.
        if (url == null || url.length() == 0) {
            return null;
        }
        
        return url;
    }
    
    /**
     * Gets a label for a language
     */
    private String getLabel(int lang, int wordIndex) {
        String key = new StringBuffer().append("HO-Label-").append(langCodes[lang]).toString();
        String label = this.midlet.getAppProperty(key);
        
        if (label == null || label.length() == 0) {
            return getWord(wordIndex);
        }
        
        if (label.indexOf("\\u") >= 0) {
            StringBuffer sb = new StringBuffer(label);
            int index = 0;
            char[] unicode = new char[4];
            do {
                if (sb.charAt(index++) == '\\' && sb.charAt(index) == 'u') {
                    sb.getChars(index + 1, index + 4 + 1, unicode, 0);
                    char c = (char) Integer.parseInt(new String(unicode), 16);
                    sb.setCharAt(index - 1, c);
                    sb.delete(index, index + 4 + 1);
                }
            } while (index < sb.length());
            label = sb.toString();
        }
        
        return label;
    }
    
    /**
     * Checks if a buy button exists
     */
    private boolean hasBuyButton(boolean isMenu) {
        // Plain substring search, so "menu,exit" enables both options.
        String result = this.midlet.getAppProperty("HO-BuySetup");
        
        if (result == null || result.length() == 0) {
            return false;
        }
        
        if (isMenu) {
            if (result.indexOf("menu") > -1) {
                return true;
            }
        } else {
            if (result.indexOf("exit") > -1) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Gets the label for a soft key
     */
    private static String labelFor(int keyCode) {
        // Maps a soft-key action to its word; any other action, including -1, gives a single
        // space.
        switch (keyCode) {
            case 0: return getWord(73);
            case 1: return getWord(77);
            case 2: return getWord(2);
            case 3: return getWord(75);
            case 4: return getWord(76);
            case 10: return getWord(1);
            case 11: return getWord(14);
            case 12: return lookupWord(163);
            case 13: return getWord(78);
        }
        return " ";
    }
    
    /**
     * Sets the left and right soft key actions and their labels
     */
    public final void setSoftKeys(int left, int right) {
        // paintState calls this every frame, so a side is rebuilt only when its action changes. A
        // label keeps the language it was built in until its action changes again.
        this.centerKeyAction = -1;
        
        byte rightChanged = (byte) (this.rightKeyAction != right ? 1 : 0);
        byte leftChanged = (byte) (this.leftKeyAction != left ? 1 : 0);
        
        String rightLabel = (rightChanged != 0) ? labelFor(right) : "";
        String leftLabel = (leftChanged != 0) ? labelFor(left) : "";
        
        // The prefix matches the key mapping in handleKey: the left soft key acts as '*' and the
        // right as '#'.
        if (left != -1 && leftLabel.length() > 0) {
            leftLabel = "* " + leftLabel;
        }
        if (right != -1 && rightLabel.length() > 0) {
            rightLabel = "# " + rightLabel;
        }
        
        if (leftChanged != 0) {
            this.leftKeyAction = left;
            this.leftLabel = leftLabel;
        }
        if (rightChanged != 0) {
            this.rightKeyAction = right;
            this.rightLabel = rightLabel;
        }
    }
    
    public static String getWord(int index) {
        return lookupWord(index);
    }
    

    // Finds the index of the language code corresponding to the given locale
    private static int findLangIndex(String locale) {
        int result = -1;
        
        try {
            if (locale == null) {
                locale = System.getProperty("microedition.locale");
            }
        } catch (Exception e) {
            locale = null;
        }
        
        if (locale != null) {
            for (int i = 0; i < langCodes.length; i++) {
                if (langCodes[i].toLowerCase().compareTo(locale.toLowerCase()) == 0) {
                    result = i;
                    break;
                }
            }
            
            if (result == -1) {
                for (int i = 0; i < langCodes.length; i++) {
                    if (langCodes[i].toLowerCase().substring(0, 2).compareTo(locale.toLowerCase().substring(0, 2)) == 0) {
                        result = i | 0x00008000;
                        break;
                    }
                }
            }
        }
        
        return result;
    }
    



    // Loads the language file and prepares the string data stream for localized string lookups
    private static void loadBabble(String prefix, String langCode, int index) {
        DataInputStream s = null;
        try {
            if (index < 0) {
                index = findLangIndex(langCode);
                // An unknown locale falls back to index 0, English.
                if (index == -1) {
                    index = 0;
                }
            }
            
            langId = (byte) (index & 0x00007FFF);
            
            InputStream fs = Runtime.getRuntime().getClass().getResourceAsStream(prefix + "." + langCodes[langId]);
            s = new DataInputStream(fs);
            
            int size = s.readInt();
            babbleData = new byte[size];
            
            int pos = 0;
            do {
                pos += s.read(babbleData, pos, size - pos);
            } while (pos < size);
            
        } catch (IOException ioe) {
            System.out.println("ERROR: Couldn't load babble file." + ioe);
        } finally {
            // Closed here so that a short language file does not leave the stream open either.
            try {
                if (s != null) {
                    s.close();
                }
            } catch (IOException e) {
            }
        }
        
        // The in-memory stream is recreated so later lookups read the newly loaded data.
        babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData));
    }
    
    /**
     * Looks up a string from the loaded language data
     */
    public static String lookupWord(int index) {
        // Indices 0 to 2 come from the words table; later ones are looked up in the language file.
        try {
            if (index <= 2) {
                return words[index][langId];
            }
            
            index -= 3;
            
            // reset returns to the start of the byte array. Entry i of the 4-byte offset table is
            // read, and its value is skipped from the position just after that entry. Word 5 reads
            // the offset at bytes 8 to 11 and skips it from byte 12, plus 2 bytes, before the UTF
            // string.
            babbleStream.reset();
            babbleStream.skip(index << 2);
            
            int offset = babbleStream.readInt();
            babbleStream.skip(offset);
            babbleStream.skip(2L);
            
            return babbleStream.readUTF();
            
        } catch (IOException e) {
            // A failed lookup prints the adjusted index and returns null, which callers such as
            // textWidth receive as is.
            System.out.println("Couldn't find word " + index + " " + e);
            return null;
        }
    }
}
