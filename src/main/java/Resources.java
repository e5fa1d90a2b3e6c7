public final class Resources {

    public static Resources fonts;

    // The colour each font id draws in; ids share one Font, which holds an image per colour.
    private static final int[] idColors = {
        0xFFFFFF, // 0 on dark boxes
        0x000000, // 1 on white boxes
        0xAAAAAA, // 2 seats without focus
        0xFFDD00, // 3 chip amounts
        0xFFFFFF, // 4
        0xFFFFFF, // 5 loading bar, lit part
        0xFFFFFF, // 6
        0x7799BB, // 7 loading bar, unlit parts
        0xFFFFFF, // 8 titles and menu items
        0xFFFFFF, // 9
        0xFFAA00, // 10 action labels
        0x888888, // 11 disabled menu items
        0xFFFFFF, // 12
        0x000000  // 13 on orange and cyan bars
    };

    private Font font;

    // Reads the font header once, then builds the font with every colour in idColors
    public static void load() {
        // Loads once; later calls keep the first font.
        if (fonts == null) {
            Font.loadHeader("/font");
            fonts = new Resources();
            // Font recolours its palette step by step, so each colour is listed once and never the
            // white base colour again.
            fonts.font = new Font("/font", 0xFFFFFF, new int[] { 0x000000, 0xAAAAAA, 0xFFDD00, 0x7799BB, 0xFFAA00, 0x888888 });
        }
    }

    public Font getFont(int id) {
        // Every id shares this one Font, so the colour set here holds only until the next getFont
        // call. Ids outside 0-13 throw.
        this.font.setColor(idColors[id]);
        return this.font;
    }
}
