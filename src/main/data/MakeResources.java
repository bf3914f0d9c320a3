// MakeResources: the generator of the game's data resources /i /l /p /g0 /g1 /g2 /s /b0 /b1 /b2
// (byte layouts as GameScreen reads them). The art is placeholder flat-colour tiles,
// the music a few placeholder notes, and all text is our own words.
// Usage: java src/main/data/MakeResources.java <outDir>
import java.io.*;
import java.nio.file.*;

/**
 * Writes ten files into the directory given as the first argument. /i holds the tables that say
 * where everything in the other files starts.
 */
public class MakeResources {
    static Path dir;

    /** A resource file built in memory; size() is the byte offset of the next write. */
    static class Res extends DataOutputStream {
        Res() { super(new ByteArrayOutputStream()); }
        /**
         * The cast holds because the constructor always wraps a ByteArrayOutputStream. Each call
         * copies all bytes written so far.
         */
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
        /**
         * Uses the static dir, so main must set it before any save.
         */
        void save(String name) throws IOException { Files.write(dir.resolve(name), bytes()); }
    }

    static final String[] STRINGS = {
        // group 0 (main menu), 0..12
        "Main menu", "New game", "Version 1.0", "Start", "High scores", "Continue", "", "About",
        "Select level",
        "Drop the balls, join four or more of one colour and clear the board. A small puzzle game for"
            + " phones.",
        "A new game deletes the saved game. Go on?", "", "",
        // group 1 (always loaded), 13..40
        "Yes", "No", "%1?", "Select", "Back", "Change", "Exit", "Resume", "On", "Off",
        "Options", "Sound", "Volume", "Lights", "Reset high scores", "Help", "OK", "Loading", "Paused",
        "Quit to menu", "\u0014%1. %2\u0015%3", "---", "Your name:",
        "\u0014Keys:\nLeft/Right or 4/6: move the piece.\nUp or 2: flip the triangle.\n"
            + "Select/Enter or 5: swap two balls.\nDown or 8: drop the piece.\nSoft key (F1/F2): pause.\n\n"
            + "Four or more balls of one colour that touch are cleared. A bomb clears the stones around it."
            + " Lightning clears a path down.\n\nClear the goal number of balls to finish a level."
            + " Every 5th level is a 30-second timed round.",
        "", "", "", "",
        // group 2 (start-up), 41..42
        "Enable sound", "Skip",
        // group 3 (game), 43..63
        "Level %1 complete!", "Level %1 complete! That was the last level.", "Time is up!", "Game over",
        "Combo!", "Big group!", "All clear!", "Colour done!", "Halfway!", "20 to go!", "Faster!", "10 seconds!",
        "Tip: Up flips the piece to fit a gap.", "Tip: a bomb clears the stones around it.",
        "Tip: lightning clears a path down.", "Tip: clear every ball of a colour for a bonus.",
        "Delete", "Level %1\nClear %2 balls.", "Level %1\nBonus round: 30 seconds!", "New high score!", "OK",
    };
    /**
     * Group g covers string indexes STRING_GROUPS[g] up to STRING_GROUPS[g + 1] - 1. The last
     * entry, 64, must equal STRINGS.length.
     */
    static final int[] STRING_GROUPS = {0, 13, 41, 43, 64};

    /**
     * Stored palette colours in RGB565. Palette entry n is RGB565[n - 1], e.g. WHITE (1) is 0xFFFF
     * and GREY (10) is 0x8410.
     */
    static final short[] RGB565 = {(short) 0xFFFF, (short) 0xF800, 0x07E0, 0x001F, (short) 0xFFE0,
        (short) 0xF81F, 0x07FF, (short) 0xFC00, (short) 0x801F, (short) 0x8410, 0x4208, 0x0000,
        (short) 0xFFF0, (short) 0xFE60, (short) 0x8A22};
    // palette entries: 0 transparent, 1 white, 2..9 ball colours, 10 grey, 11 dark grey, 12 black,
    // 13 light yellow, 14 UI yellow, 15 brown
    static final int WHITE = 1, GREY = 10, DARK = 11, BLACK = 12, LIGHT = 13, YELLOW = 14, BROWN = 15;

    /**
     * Written as shorts, so each value must fit in 16 bits. Layout: 0..32 key table, 33..37 string
     * groups, 38..41 tile slot bounds, 42..100 first slot of tiles 0..58, 101..103 sound, 104..139
     * screens, 153..162 screen offsets, 163..238 menu items.
     */
    static final int[] dataTable = new int[239];
    /**
     * slot counts image slots, one per tile plus one per variant. tileNo counts tiles.
     */
    static int slot, tileNo;

    /** One flat tile: width, height, palette 0, pixels, variant count and transform codes. */
    static void tile(Res g, int w, int h, int colour, int... variants) throws IOException {
        dataTable[42 + tileNo++] = slot;
        slot += 1 + variants.length;
        g.writeShort(w);
        g.writeShort(h);
        g.writeByte(0);
        for (int i = 0; i < w * h; i++) g.writeByte(colour);
        g.writeByte(variants.length);
        for (int v : variants) g.writeByte(v);
    }

    /**
     * Builds a format 0 Standard MIDI File: a 14-byte header chunk, then one track chunk, 81 bytes
     * in all.
     */
    static byte[] midiTune() throws IOException {
        Res t = new Res();
        t.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20}); // tempo 500000 us/quarter
        // Each delta is a one-byte variable-length quantity, so it must stay below 128. 48 ticks
        // at 96 per quarter and 500000 us per quarter gives 250 ms per note.
        for (int note : new int[] {60, 64, 67, 72, 67, 64}) // delta 0 note on, delta 48 note off
            t.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 64});
        t.write(new byte[] {0, (byte) 0xFF, 0x2F, 0}); // end of track
        byte[] track = t.bytes();
        Res m = new Res();
        m.writeBytes("MThd");
        // The header chunk's data length is always 6.
        m.writeInt(6);
        m.writeShort(0); // format 0
        m.writeShort(1); // one track
        m.writeShort(96); // ticks per quarter note
        m.writeBytes("MTrk");
        m.writeInt(track.length);
        m.write(track);
        return m.bytes();
    }

    public static void main(String[] args) throws IOException {
        // The output directory is required; without it args[0] throws.
        dir = Paths.get(args[0]);
        Files.createDirectories(dir);
        // 0..3 are string group offsets in /l and 4..5 the offset and length of sound 0 in /s.
        // Then come three ints per chunk c at 6 + 3c: file (0 = /b0, 1 = /b1, 2 = /b2), offset,
        // length. Chunks 0..63 end at 198.
        int[] offsetTable = new int[198];

        // /l: all strings in index order; offsetTable[g] = byte offset of the first string of group g
        Res l = new Res();
        // writeUTF prefixes each string with a two-byte length, so an empty string still takes 2
        // bytes and keeps its index.
        for (int i = 0; i < 64; i++) {
            // Only groups 0..3 start at a real string; the closing bound 64 gets no offset.
            for (int g = 0; g < 4; g++) if (STRING_GROUPS[g] == i) offsetTable[g] = l.size();
            l.writeUTF(STRINGS[i]);
        }
        l.save("l");
        for (int g = 0; g < 5; g++) dataTable[33 + g] = STRING_GROUPS[g];

        // /p: one palette of 16 entries (entry 0 transparent, not stored)
        Res p = new Res();
        p.writeByte(1);
        // The count includes the unstored transparent entry 0: 16 entries, 15 colours.
        p.writeByte(RGB565.length + 1);
        for (short c : RGB565) p.writeShort(c);
        p.save("p");

        // /g0: panel and box corners; /g1: splash; /g2: game tiles. Slots and bounds follow from the writes.
        Res g0 = new Res(), g1 = new Res(), g2 = new Res();
        // dataTable[38..41] bound the slots of each file: g0 gets slots 0..9, g1 gets 10..12 and
        // g2 gets 13..63.
        dataTable[38] = slot;
        tile(g0, 8, 4, YELLOW);              // 0 menu backdrop strip
        tile(g0, 1, 1, 0);                   // 1 menu picture (transparent)
        tile(g0, 5, 5, YELLOW, 4);           // 2 panel corner, mirrored variant
        tile(g0, 5, 5, YELLOW, 4);           // 3 panel corner, mirrored variant
        tile(g0, 3, 3, BLACK, 5, 6, 4);      // 4 box corner
        dataTable[39] = slot;
        tile(g1, 100, 60, YELLOW);           // 5 splash picture
        tile(g1, 120, 40, 4);                // 6 title
        tile(g1, 120, 20, WHITE);            // 7 subtitle
        dataTable[40] = slot;
        tile(g2, 90, 90, DARK);              // 8 side picture
        tile(g2, 23, 5, YELLOW);             // 9 "level" label
        tile(g2, 23, 5, 5);                  // 10 "goal" label
        tile(g2, 23, 5, LIGHT);              // 11 "time" label
        tile(g2, 5, 5, YELLOW);              // 12 inner panel corner
        for (int c = 2; c <= 9; c++) tile(g2, 11, 11, c); // 13..20 balls
        tile(g2, 11, 11, GREY);              // 21 stone
        tile(g2, 11, 11, DARK);              // 22 fixed block
        for (int i = 0; i < 4; i++) tile(g2, 11, 11, WHITE);  // 23..26 bomb
        for (int i = 0; i < 4; i++) tile(g2, 11, 11, BROWN);  // 27..30 lightning
        for (int i = 0; i < 4; i++) tile(g2, 11, 11, YELLOW); // 31..34 bomb burst
        for (int i = 0; i < 4; i++) tile(g2, 11, 11, GREY);   // 35..38 stone burst
        for (int i = 0; i < 8; i++) tile(g2, 11, 11, WHITE);  // 39..46 blinking balls
        tile(g2, 11, 11, YELLOW);            // 47 bomb radius marker
        for (int i = 0; i < 10; i++) tile(g2, 5, 8, WHITE);   // 48..57 digits
        tile(g2, 2, 2, WHITE);               // 58 '.'
        dataTable[41] = slot;
        // 59 tiles plus five variants (tiles 2 and 3 one each, tile 4 three) make 64 slots.
        // Changing any tile or variant count trips this check.
        if (slot != 64 || tileNo != 59) throw new IllegalStateException("need 59 tiles in 64 slots");
        g0.save("g0");
        g1.save("g1");
        g2.save("g2");

        // /s: sound 0 = a MIDI tune (type 1) in musicData[0]
        Res s = new Res();
        // Sound 0 starts at 0 in /s, and its length is the whole tune.
        offsetTable[4] = s.size();
        s.write(midiTune());
        offsetTable[5] = s.size() - offsetTable[4];
        s.save("s");
        dataTable[101] = 1; // sounds in group 0
        dataTable[102] = 0; // first sound of group 0
        dataTable[103] = 0; // musicData slot of sound 0

        // /b0: multi-tap characters of keys 0..9 and their start offsets (chunks 0, 1)
        Res b0 = new Res();
        // Characters of keys 0..9, split by '|'. Each group ends with the digit itself. writeBytes
        // keeps only the low byte of each char.
        String keys = " 0|.,-!?'&:;/()+@1|ABC2|DEF3|GHI4|JKL5|MNO6|PQRS7|TUV8|WXYZ9";
        // Chunk 0 lies in file 0 (/b0) at the current offset.
        offsetTable[6] = 0; offsetTable[7] = b0.size();
        for (String k : keys.split("\\|")) b0.writeBytes(k);
        offsetTable[8] = b0.size() - offsetTable[7];
        offsetTable[9] = 0; offsetTable[10] = b0.size();
        int start = 0;
        // Eleven start bytes: key n uses characters start[n] up to start[n + 1] - 1. For example,
        // key 0 is 0..1, key 1 is 2..16 and key 2 starts at 17. These are single bytes, so the
        // character total must stay below 256; here it is 51.
        for (String k : keys.split("\\|")) { b0.writeByte(start); start += k.length(); }
        b0.writeByte(start);
        offsetTable[11] = b0.size() - offsetTable[10];
        b0.save("b0");

        // /b1: level parameters (chunks 2..32), /b2: level boards (chunks 33..63)
        Res b1 = new Res(), b2 = new Res();
        for (int lv = 1; lv <= 31; lv++) {
            // Level lv's parameters are chunk lv + 1. Level 1 gives k = 12, just past the two /b0
            // chunks.
            int k = 6 + 3 * (2 + lv - 1);
            offsetTable[k] = 1; offsetTable[k + 1] = b1.size();
            // Used for both bomb and stone %: 0 for levels 1..5, 4 for 6..15, 6 for 16..31.
            int special = lv <= 5 ? 0 : lv <= 15 ? 4 : 6;
            // Levels 5, 10, ..., 30 are timed.
            b1.writeInt(lv % 5 == 0 ? 1 : 0);                    // timed 30 s round
            // Level 2 needs 60 balls and level 15 needs 255.
            b1.writeInt(lv <= 15 ? 30 + 15 * lv : -1);            // goal (-1: 300 + 5 * (lv - 16))
            b1.writeInt(special);                                 // bomb %
            b1.writeInt(lv <= 10 ? 0 : lv <= 20 ? 90 : 60);       // lightning interval
            b1.writeInt(special);                                 // stone %
            // Levels 1..6 get 7, one less every six levels, down to 3 from level 25 on.
            b1.writeInt(Math.max(3, 7 - (lv - 1) / 6));           // fall speed
            b1.writeInt(2);                                       // first colour
            b1.writeInt(lv <= 5 ? 5 : lv <= 15 ? 6 : 7);          // last colour
            offsetTable[k + 2] = b1.size() - offsetTable[k + 1];

            // Level lv's board is chunk 32 + lv; level 1 gives k = 105.
            k = 6 + 3 * (33 + lv - 1);
            offsetTable[k] = 2; offsetTable[k + 1] = b2.size();
            // Filled bottom rows: 4 at level 1, one more every five levels, at most 8 from level
            // 21.
            int filled = Math.min(4 + (lv - 1) / 5, 8);
            // 18 rows of 8 ints, row by row: 576 bytes per board.
            for (int row = 0; row < 18; row++)
                for (int col = 0; col < 8; col++)
                    b2.writeInt(row >= 18 - filled && !(row % 2 == 0 && col == 7) ? 1 : 0); // 1 = random colour
            offsetTable[k + 2] = b2.size() - offsetTable[k + 1];
        }
        b1.save("b1");
        b2.save("b2");

        // dataTable: key table, screens and menu items (tile, string and sound parts are set above)
        int[] keyTable = {19, 70, 18, 76, 15, 14, 73, 15, 14, 13, 0, 0, 0, 0, 0, 16, 74, 17, 72, 17, 72,
            16, 74, 18, 76, 15, 73, 19, 70, 0, 0, 15, 73};
        // The key table fills dataTable[0..32].
        System.arraycopy(keyTable, 0, dataTable, 0, keyTable.length);
        int[] screens = {
            2, 8,                             // 0 level select (offset 0)
            0, 0, 7, 0, 1, 16, 4, 2, 6, 5,    // 1 main menu (2)
            0, 23, 4, 8, 10, 17, 7,           // 2 options (12)
            0, 31, 4, 11, 2, 16, 12,          // 3 pause menu (19)
            1, 7, 1, 9,                       // 4 about (26)
            2, 4,                             // 6 high scores (30)
            1, 28, 1, 36};                    // 7 help (32)
        // Screen lists occupy dataTable[104..139].
        System.arraycopy(screens, 0, dataTable, 104, screens.length);
        // Entry n is where screen n's list starts within that block, e.g. options (2) at 104 + 12.
        int[] screenOffsets = {0, 2, 12, 19, 26, 0, 30, 32, 0, 0};
        System.arraycopy(screenOffsets, 0, dataTable, 153, screenOffsets.length);
        // Item n fills dataTable[163 + 4n .. 166 + 4n]. The 19 items end exactly at 238, the
        // table's last entry.
        int[] items = { // type, argument, state, label
            3, 0, 2, 5,      // 0 continue (shown once a game is saved)
            3, 0, 0, 1,      // 1 new game
            1, 2, 0, 23,     // 2 options
            0, 0, 0, 0,      // 3 unused
            1, 6, 0, 4,      // 4 high scores
            2, 1, 0, 19,     // 5 exit
            1, 4, 0, 7,      // 6 about
            2, 1, 0, 27,     // 7 reset high scores
            4, 0, 0, 24,     // 8 sound on/off
            2, 1, 0, 41,     // 9 start-up sound question
            5, 0, 0, 25,     // 10 volume
            2, 0, 0, 20,     // 11 resume
            3, 1, 0, 32,     // 12 quit to menu
            2, 0, 0, 17,     // 13 back
            2, 0, 0, 13,     // 14 yes
            2, 0, 0, 14,     // 15 no
            3, 0, 0, 28,     // 16 help
            4, 1, 0, 26,     // 17 lights on/off
            0, 0, 0, 0};     // 18 unused
        System.arraycopy(items, 0, dataTable, 163, items.length);

        // /i: type of sound 0, dataTable[239], offsetTable[198]
        Res i = new Res();
        // /i is 1 + 239 * 2 + 198 * 4 = 1271 bytes.
        i.writeByte(1);
        // writeShort keeps only the low 16 bits of each value.
        for (int f : dataTable) i.writeShort(f);
        for (int t : offsetTable) i.writeInt(t);
        i.save("i");
    }
}
