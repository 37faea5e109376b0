/*
 * Holds the game's shared text services and resources in static state: the language list and the
 * chosen language's string table, both read as lines from the pak archive, plus the font, a shared
 * Random, the format argument array and two images loaded when the class initializes. load, or a
 * setLanguage call that finds its code, must run before get returns anything but empty strings.
 * format, formatTime and the wrap methods turn values into display text, and drawText,
 * createGradient and fillPixels draw it. Every resource read goes through openResource, so
 * readLines, openStream and loadImage all see the same archive.
 */
package app.audio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * String table, text drawing and formatting, shared random numbers, and the game's resources,
 * which are read from the pak archive.
 */
public final class Text {
    // Soft keys, generic
    public static final int SOFTKEY_SELECT = 0;
    public static final int SOFTKEY_BACK = 1;
    public static final int SOFTKEY_YES = 2;
    public static final int SOFTKEY_NO = 3;
    public static final int SOFTKEY_BUY = 4;
    public static final int SOFTKEY_PAINT = 5;
    public static final int LOADING = 6;
    public static final int PRESS_KEY = 7;
    // Main menu (MenuScreen state 4) + captions (bottom ticker, updateCaption)
    public static final int QUICK_START = 8;
    public static final int SELECT_TYPE = 9;
    public static final int CAREER = 10;
    public static final int MULTIPLAYER = 11;
    public static final int OPTIONS = 12;
    public static final int HELP = 13;
    public static final int EXIT = 14;
    public static final int CAPTION_QUICK_START = 15;
    public static final int CAPTION_SELECT_TYPE = 16;
    public static final int CAPTION_CAREER = 17;
    public static final int CAPTION_OPTIONS = 18;
    public static final int CAPTION_HELP = 19;
    public static final int CAPTION_EXIT = 20;
    public static final int CAPTION_NEW_GAME = 21;
    public static final int CAPTION_CONTINUE = 22;
    public static final int CAPTION_ENTER_WORLD = 23;
    public static final int CAPTION_STATISTICS = 24;
    public static final int CAPTION_PICK_FIRST = 25;
    public static final int CAPTION_PICK_SECOND = 26;
    // Career menu, lists, career screens
    public static final int CONTINUE = 27;
    public static final int NEW_GAME = 28;
    public static final int ENTER_WORLD = 29;
    public static final int STATISTICS = 30;
    public static final int RESET_WARNING = 31;
    public static final int ROSTER_TITLE = 32;
    public static final int COMPLETION_TEXT = 33;
    public static final int TYPE_TITLE = 34;
    public static final int LEVEL_TITLE = 35;
    public static final int VARIANT_TITLE = 36;
    public static final int VARIANT_FIRST = 37;
    public static final int VARIANT_SECOND = 38;
    // Options (state 8) and their value formats (GameMidlet.getLocalizedString)
    public static final int OPTION_SOUND = 39;
    public static final int OPTION_VIBRATION = 40;
    public static final int OPTION_ROTATE = 41;
    public static final int OPTION_TOGGLE = 42;
    public static final int OPTION_LANGUAGE = 43;
    public static final int SOUND_MUSIC_ONLY = 44;
    public static final int SOUND_EFFECTS_ONLY = 45;
    public static final int SOUND_ALL = 46;
    public static final int SOUND_OFF = 47;
    public static final int ON = 48;
    public static final int OFF = 49;
    public static final int ROTATE_ON = 50;
    public static final int ROTATE_OFF = 51;
    // Help, intro, controls
    public static final int HELP_FIRST_TITLE = 52;
    public static final int HELP_SECOND_TITLE = 53;
    public static final int CONTROLS = 54;
    public static final int HELP_LAST_TITLE = 55;
    public static final int HELP_FIRST_TEXT = 56;
    public static final int HELP_SECOND_TEXT = 57;
    public static final int HELP_LAST_TEXT = 58;
    public static final int MSG_CONTROLS = 59;
    public static final int INTRO_TEXT = 60;
    // Statistics labels (state 38)
    public static final int STATISTIC_LABEL = 61;   // 61..64
    // Career data (GameState)
    public static final int TYPE_FIRST = 65;   // 65..70
    /**
     * The six type ids are consecutive, so type index t (0..5) maps to TYPE_FIRST + t.
     */
    public static final int TYPE_SECOND = TYPE_FIRST + 1;
    public static final int TYPE_THIRD = TYPE_FIRST + 2;
    public static final int TYPE_FOURTH = TYPE_FIRST + 3;
    public static final int TYPE_FIFTH = TYPE_FIRST + 4;
    public static final int TYPE_SIXTH = TYPE_FIRST + 5;
    public static final int AREA_NAME = 71;   // 71..72
    public static final int CAR_NAME = 73;   // 73..76
    public static final int CREW_NAME = 77;   // 77..80
    /**
     * This range and the two after it each hold 24 consecutive ids, so one offset selects the
     * matching entry in all three.
     */
    public static final int RACE_BRIEF = 81;   // 81..104
    public static final int RACE_WON_TEXT = 105;   // 105..128
    public static final int RACE_LOST_TEXT = 129;   // 129..152
    public static final int TYPE_DESCRIPTION = 153;   // 153..158
    public static final int CELL_FORMAT = 159;
    public static final int INFO_TYPE = 160;
    public static final int INFO_AREA = 161;
    public static final int INFO_TRACK = 162;
    public static final int INFO_ROUTE = 163;
    public static final int INFO_PRIZE = 164;
    // Race screen (RaceScreen, KartRacer)
    public static final int WELCOME_TO = 165;
    public static final int WELCOME_CITY = 166;
    public static final int WELCOME_FOREST = 167;
    public static final int GO = 168;
    public static final int SHIFT_TOO_EARLY = 169;
    public static final int SHIFT_TOO_LATE = 170;
    public static final int SHIFT_GOOD = 171;
    public static final int TIME_LOW = 172;
    public static final int CARS_LEFT = 173;
    public static final int SPLIT_TIME = 174;
    public static final int WRONG_WAY = 175;
    public static final int BOOST_EMPTY = 176;
    // HUD (HudRenderer)
    public static final int HUD_POSITION = 177;
    public static final int HUD_TIME = 178;
    public static final int HUD_BEST = 179;
    public static final int HUD_LAP = 180;
    public static final int HUD_GEAR = 181;
    public static final int PAUSED = 182;
    public static final int MENU_RESUME = 183;
    public static final int MENU_RESTART = 184;
    public static final int MENU_QUIT = 185;
    public static final int RESULT_WIN = 186;
    public static final int RESULT_LOSE = 187;
    public static final int RESULT_OUT_OF_TIME = 188;
    public static final int RESULT_HIT_WALL = 189;
    public static final int RESULT_ELIMINATED = 190;
    public static final int REWARD_PRIZE = 191;
    public static final int REWARD_RACE_TYPE = 192;
    public static final int REWARD_TRACK = 193;
    public static final int REWARD_CREW = 194;
    public static final int REWARD_CAR = 195;
    public static final int NEW_RECORD = 196;
    public static final int SLOWER_THAN_RECORD = 197;
    // Garage (GameScreen)
    public static final int GARAGE_MONEY = 198;
    public static final int UPGRADE_ENGINE = 199;
    public static final int UPGRADE_TYRES = 200;
    public static final int UPGRADE_EXHAUST = 201;
    public static final int UPGRADE_TURBO = 202;
    public static final int UPGRADE_PAINT = 203;
    public static final int UPGRADE_NITROUS = 204;
    public static final int UPGRADE_HINT = 205;
    public static final int HINT_UPGRADE_STAGES = 206;
    public static final int HINT_PAINT = 207;
    public static final int HINT_NITROUS = 208;
    public static final int STAGE_HINT = 209;
    public static final int STAGE_STREET = 210;
    public static final int STAGE_SPORT = 211;
    public static final int STAGE_RACE = 212;
    public static final int ALREADY_FITTED = 213;
    public static final int NOT_AVAILABLE_YET = 214;
    public static final int NOT_ENOUGH_MONEY = 215;
    public static final int CONFIRM_BUY = 216;
    public static final int CONFIRM_CHANGE = 217;
    // Cheats (RaceCanvas.runCheat), message box for 5 s
    public static final int MSG_ON = 218;
    public static final int MSG_OFF = 219;
    public static final int MSG_HOLD_ZERO_TO_WIN = 220;
    public static final int MSG_CASH_ADDED = 221;
    public static final int MSG_ALL_UNLOCKED = 222;
    public static final int MSG_TURBO = 223;

    // arguments for format, filled by index before each call
    public static final String[] args = new String[3];
    /**
     * One generator for all callers, so their draws come from a single interleaved sequence.
     */
    public static final Random random = new Random();
    // paint colours for rival cars
    public static final int[] paintColours = {0xFFFFFF, 0xC81E1E, 0x1E50C8, 0x28A028, 0xF0C814, 0x282828, 0xF07814, 0x8C3CB4};
    /**
     * Small bold system font; the style overload of drawText derives its variants from this face
     * and size.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final int fontHeight = font.getHeight();
    /**
     * Must be declared before the two images below: static fields initialize in textual order, and
     * image reads through pak, which would still be null if it came later.
     */
    private static final PakArchive pak = new PakArchive();
    /**
     * image turns a missing resource into IllegalStateException, so if either image is absent the
     * class fails to initialize and nothing in it can be used.
     */
    public static final Image cornerImage = image("/logo.png");
    public static final Image splashImage = image("/splash.png");

    // lines "name;code;select;back" of the language list
    private static String[] languages;
    /**
     * Stays null until a setLanguage call finds its code; it then holds that language's lines with
     * their \n escapes turned into newlines.
     */
    private static String[] strings;
    /**
     * Index into languages of the last code that matched; setLanguage does not change it when
     * nothing matches.
     */
    private static int language;
    private static boolean languageFound;

    /**
     * The default language is the code field of the list's first line, so languages.txt must hold
     * at least one line.
     */
    public static void load() {
        loadLanguages();
        setLanguage(languageInfo(0, 1));
    }

    /**
     * Once any setLanguage call has matched, this stays true, because a later miss keeps the old
     * table.
     */
    public static boolean isLoaded() {
        return strings != null;
    }

    /**
     * Re-reading replaces the whole list.
     */
    public static void loadLanguages() {
        languages = readLines("/languages.txt");
    }

    public static boolean languagesLoaded() {
        return languages != null;
    }

    public static int languageCount() {
        return languages.length;
    }

    /** Field 0 is the language's name, 1 its code, 2 and 3 the select and back labels in it. */
    public static String languageInfo(int index, int field) {
        // Each pass drops everything up to and including the next ';'. For
        // "English;EN;Select;Back" and field 1, one pass leaves "EN;Select;Back" and the cut at
        // the next ';' gives "EN". Asking past the last field returns the last field, because
        // indexOf gives -1 and substring(0) keeps the rest.
        String info = languages[index];
        for (int i = 0; i < field; i++) {
            info = info.substring(info.indexOf(';') + 1);
        }
        int end = info.indexOf(';');
        return end == -1 ? info : info.substring(0, end);
    }

    public static void setLanguage(String code) {
        if (!languagesLoaded()) {
            loadLanguages();
        }
        languageFound = false;
        // The loop does not stop at a match, so with duplicate codes the last entry wins and its
        // file is read once per match.
        for (int i = 0; i < languages.length; i++) {
            if (languageInfo(i, 1).equals(code)) {
                // A missing language file gives an empty array, so the flag is still set but get
                // then returns "" for every id.
                String[] lines = readLines("/lang_" + code + ".txt");
                for (int j = 0; j < lines.length; j++) {
                    // The language files write a line break as the two characters backslash and n;
                    // readLines already split on real newlines.
                    lines[j] = replace(lines[j], "\\n", "\n");
                }
                strings = lines;
                language = i;
                languageFound = true;
            }
        }
    }

    public static boolean hasLanguage() {
        return languageFound;
    }

    /** Index of the current language, which picks the list widths in MenuScreen. */
    public static int languageIndex() {
        return language;
    }

    /**
     * An id is the 0-based index of a non-empty line in the language file, because readLines drops
     * empty lines. Out-of-range ids, and any call before a language is loaded, give "" so callers
     * draw nothing.
     */
    public static String get(int id) {
        return strings != null && id >= 0 && id < strings.length ? strings[id] : "";
    }

    /** Replaces {0}..{2} in the pattern with the arguments. */
    public static String format(String pattern, String[] values) {
        // The slots are applied in order, so "{0} of {1}" with "3" and "5" becomes "3 of 5", and a
        // {1} that appears inside the value for {0} is itself replaced in the next pass.
        for (int i = 0; i < values.length; i++) {
            pattern = replace(pattern, "{" + i + "}", values[i] == null ? "" : values[i]);
        }
        return pattern;
    }

    /** Race time given in fixed-point seconds, as seconds:hundredths. */
    public static String formatTime(int time) {
        // The time has 12 fractional bits, so multiplying by 100 and shifting right by 12 gives
        // hundredths. For 65.5 s (268288), 26828800 >> 12 = 6550, which prints "65:50". The long
        // product keeps times above about 5242 s from overflowing int.
        int hundredths = (int) ((long) Math.abs(time) * 100 >> 12);
        int rest = hundredths % 100;
        // Hundredths below 10 get a leading zero, so 5 prints as ":05". The sign is added
        // separately because the arithmetic uses the absolute value.
        return (time < 0 ? "-" : "") + hundredths / 100 + (rest < 10 ? ":0" : ":") + rest;
    }

    public static String formatAmount(int money) {
        return "$" + money;
    }

    public static String formatNumber(int n) {
        return Integer.toString(n);
    }

    public static String formatPercent(int percent) {
        return percent + "%";
    }

    /**
     * Turns a 0-based position into a 1-based label, so 0 gives "1".
     */
    public static String digitLabel(int position) {
        return Integer.toString(position + 1);
    }

    public static int lineHeight() {
        return fontHeight;
    }

    public static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /** Draws in white with the game's font. */
    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawText(g, s, x, y, Font.STYLE_BOLD, 0xFFFFFF, anchor);
    }

    public static void drawText(Graphics g, String s, int x, int y, int style, int rgb, int anchor) {
        // A new Font is fetched on every call, with the shared face and size but the requested
        // style. The Graphics font and colour stay set for later draws on g.
        g.setFont(Font.getFont(font.getFace(), style, font.getSize()));
        g.setColor(rgb);
        g.drawString(s, x, y, anchor);
    }

    public static String[] wrapText(String text, int maxWidth, boolean upperCase) {
        // wrapLines does the work; this only copies its Vector into an array.
        Vector lines = wrapLines(maxWidth, text, upperCase);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Breaks the text at spaces into lines no wider than maxWidth, and at every newline. */
    public static Vector wrapLines(int maxWidth, String text, boolean upperCase) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        // A word ends at whichever comes first, the next space or the next newline. The <= bound
        // lets the last word, which ends at the text's end, still be read.
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            int newline = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            if (newline != -1 && newline < end) {
                end = newline;
            }
            String word = text.substring(start, end);
            // Runs of spaces produce empty words, which are skipped.
            if (word.length() > 0) {
                String joined = line.length() == 0 ? word : line + " " + word;
                // Width is measured on the upper-cased text when the caller draws in upper case. A
                // word that is too wide for an empty line still goes onto that line whole, since a
                // line is only broken when it already has text.
                if (line.length() > 0 && stringWidth(upperCase ? joined.toUpperCase() : joined) > maxWidth) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
            }
            // A newline always closes the line, even an empty one, so "a\n\nb" gives "a", "" and
            // "b". A trailing newline adds no extra line.
            if (end == newline) {
                lines.addElement(line);
                line = "";
            }
            start = end + 1;
        }
        if (line.length() > 0) {
            lines.addElement(line);
        }
        return lines;
    }

    /** Mutable image filled with a vertical gradient, the overlay pixels drawn at its bottom. */
    public static Image createGradient(int width, int height, int topRgb, int bottomRgb, int[] overlay, int overlayWidth, int overlayHeight, boolean overlayAlpha) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        for (int y = 0; y < height; y++) {
            int color = 0;
            // Shifts 0, 8 and 16 select blue, green and red, each blended separately.
            for (int shift = 0; shift < 24; shift += 8) {
                int top = topRgb >> shift & 0xFF;
                // Row y gets top + (bottom - top) * y / height, with integer division. From blue 0
                // to 255 over 4 rows, row 2 gets 127. The last row is height - 1, so it never
                // quite reaches bottomRgb.
                color |= (top + ((bottomRgb >> shift & 0xFF) - top) * y / height) << shift;
            }
            g.setColor(color);
            g.drawLine(0, y, width - 1, y);
        }
        if (overlay != null) {
            // The overlay's top-left corner is at x 0 and overlayHeight rows above the bottom
            // edge, with overlayWidth as its scan length.
            g.drawRGB(overlay, 0, overlayWidth, 0, height - overlayHeight, overlayWidth, overlayHeight, overlayAlpha);
        }
        return image;
    }

    /** Fills the area with the one-row pixel strip made by HudRenderer.createPixels. */
    public static void fillPixels(Graphics g, int[] strip, int x, int y, int width, int height, boolean alpha) {
        // The same one-row strip is drawn on each row, using only its first width pixels.
        for (int i = 0; i < height; i++) {
            g.drawRGB(strip, 0, HudRenderer.widthOf(strip), x, y + i, width, 1, alpha);
        }
    }

    /** Bytes of a resource in the pak archive, or null. */
    public static byte[] openResource(String path) {
        // The callers below treat a null result as a missing resource.
        return pak.readEntry(path);
    }

    public static InputStream openStream(String path) {
        byte[] data = openResource(path);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    public static Image loadImage(String path) throws IOException {
        byte[] data = openResource(path);
        if (data == null) {
            // A missing resource becomes an IOException naming the path, instead of a null image.
            throw new IOException("no resource " + path);
        }
        return Image.createImage(data, 0, data.length);
    }

    /** Non-empty lines of a UTF-8 text resource; none if it is missing. */
    public static String[] readLines(String path) {
        Vector lines = new Vector();
        // The only checked failure here is decoding UTF-8; it is caught, and the result is then
        // empty.
        try {
            byte[] data = openResource(path);
            // A missing resource is read as empty text, giving an empty array.
            String text = data == null ? "" : new String(data, "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end == -1) {
                    end = text.length();
                }
                // Drops a '\r' before the '\n', so files with CRLF line endings split the same
                // way.
                String line = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
                // Empty lines are skipped, so line indices, and therefore string ids, count only
                // non-empty lines.
                if (line.length() > 0) {
                    lines.addElement(line);
                }
                start = end + 1;
            }
        } catch (IOException e) {
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Turns the checked exception into an unchecked one so loadImage can be called from static
     * field initializers.
     */
    private static Image image(String path) {
        try {
            return loadImage(path);
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Replaces every occurrence. The search resumes after the inserted text, so a replacement that
     * contains from is not scanned again. For example, "a\\nb\\n" becomes "a", newline, "b",
     * newline.
     */
    private static String replace(String text, String from, String to) {
        int index = text.indexOf(from);
        while (index != -1) {
            text = text.substring(0, index) + to + text.substring(index + from.length());
            index = text.indexOf(from, index + to.length());
        }
        return text;
    }
}
