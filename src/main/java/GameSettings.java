import javax.microedition.lcdui.Graphics;

/**
 * The player's profile and settings, kept in the record store "WPT2", and the in-play
 * tournament screen (view, subMode 5) of mode 1.
 */
public final class GameSettings {

    private static GameSettings instance;
    // The tournament screen is drawn by the settings object itself.
    public static GameSettings view = getInstance();

    // Seat art variants for seats 0-5: flags are the defaults (humanSeatFlag for seat 5), seatFlags
    // what Dialog draws.
    public static boolean[] flags = { true, true, true, true, true, true };
    public static boolean[] seatFlags = { true, true, true, true, true, true };

    // Tournament state (mode 1): the blind level and the human's finishing place.
    public static int level = 0;
    public static int place = 0;

    public GameCanvas owner;
    // Byte of the profile record that holds the sound choice, read before the rest is applied.
    public int slot = 0;
    public byte soundMode = 1;
    public long coins = 10000L;
    public long pendingCoins = 0L;
    public boolean soundOn = true;
    public boolean autoBlinds = true;
    public int scrollSpeed = 1;
    public boolean customAvatar = false;
    public boolean humanSeatFlag = true;
    public int subMode = 0;

    public static GameSettings getInstance() {
        if (instance == null) {
            instance = new GameSettings();
        }
        return instance;
    }

    // Reads the profile: [sound][auto blinds][scroll speed][coins, 8 bytes]. A first start keeps
    // the defaults.
    public final void load() {
        try {
            byte[] data = GameCanvas.loadRecord("WPT2");
            if (data != null) {
                // Byte 0, the sound choice, is not read here. A missing record keeps every
                // default.
                this.autoBlinds = data[1] != 0;
                this.scrollSpeed = data[2];
                this.coins = 0L;
                for (int i = 3; i < 11; i++) {
                    // Coins are big-endian. The & 0xff keeps a byte of 0x80 or more from
                    // sign-extending over the bits already read.
                    this.coins = this.coins << 8 | (data[i] & 0xff);
                }
            }
        } catch (Exception e) {
        }
    }

    public final void commit() {
        // Same 11-byte layout load reads. Byte i of coins, counted from the low end, goes to
        // data[10 - i], so 10000 puts 0x10 in data[10] and 0x27 in data[9].
        byte[] data = new byte[11];
        data[0] = (byte) (this.soundOn ? 1 : 0);
        data[1] = (byte) (this.autoBlinds ? 1 : 0);
        data[2] = (byte) this.scrollSpeed;
        for (int i = 0; i < 8; i++) {
            data[10 - i] = (byte) (this.coins >> (i * 8));
        }
        try {
            GameCanvas.saveRecord("WPT2", data);
        } catch (Exception e) {
            // A failed save is only logged; the values stay in memory until the next commit.
            e.printStackTrace();
        }
    }

    // Applies the stored sound choice once a language is chosen.
    public final void apply() {
        // Any nonzero soundMode turns sound on.
        this.soundOn = this.soundMode != 0;
    }

    public final void setFlag(int seat, boolean value) {
        // seat must be 0-5; any other index throws.
        seatFlags[seat] = value;
    }

    public static boolean isSeatActive(int seat) {
        return seatFlags[seat];
    }

    // Readies the next tournament: blinds start again from the first level.
    public static void prepare() {
        level = 0;
    }

    // Cash games and tournaments play at normal speed; only a custom game keeps its own.
    public static void applyDefaults() {
        getInstance().scrollSpeed = 1;
    }

    // subMode 5: the blinds of the tournament have gone up
    public final void paint(Graphics g) {
        GameCanvas.fillRect(g, 0, 0, 240, 320, 9811);
        GameCanvas.fillRect(g, 0, 100, 240, 9, 13303811);
        GameCanvas.drawText(g, GameCanvas.getWord(4), 120, 102, 17, 8);
        GameCanvas.drawText(g, GameCanvas.getWord(47) + " " + Table.smallBlind + "/" + (Table.smallBlind * 2), 120, 150, 17, 0);
        this.owner.setSoftKeys(0, -1);
    }

    public final void handleKey(int key) {
        // '*' or SELECT closes the screen. subMode 0 lets Table.tick run the game again, since it
        // stands still while subMode is 5.
        if (key == 42 || key == 8) {
            this.subMode = 0;
            this.owner.setSoftKeys(-1, -1);
        }
    }
}
