/*
 * Holds shared constants: an icon font loaded once at class initialization, the icon strings drawn
 * with it, and two regular expressions for alphabet symbols and state names.
 */
package a_machine.util;

import a_machine.MainGUI;

import javafx.scene.text.Font;

public class Common {
    public static final char FIRST = '#';

    /**
     * Resolved relative to MainGUI's package; if the file is absent, getResource returns null and
     * class initialization fails.
     */
    public static final Font fontAwesome =
            Font.loadFont(MainGUI.class.getResource("font-awesome.ttf").toExternalForm(), 12);

    /**
     * Each string is one private-use character, so it shows as an icon only in a control using
     * fontAwesome.
     */
    public static final String PLAY = "\uF04B";
    public static final String PAUSE = "\uF04C";
    public static final String STOP = "\uF04D";
    public static final String STEP = "\uF051";
    public static final String FAST_FORWARD = "\uF050";
    public static final String DELETE = "\uF014";
    public static final String ADD = "\uF067";
    public static final String SORT = "\uF15D";
    public static final String RESET = "\uF021";

    public static final String OPEN = "\uF07C";
    public static final String SAVE = "\uF0C7";
    public static final String SAVE_AS = "\uF1C9";
    public static final String EXIT = "\uF00D";

    public static final String UNDO = "\uF0E2";
    public static final String REDO = "\uF01E";

    public static final String SETTINGS = "\uF0C9";
    public static final String LOG = "\uF0F6";

    public static final String EDIT = "\uF040";
    public static final String DEVELOPER = "\uF121";
    public static final String LICENSE = "\uF25E";

    public static final String alphabetRegex = "[a-zA-Z0-9_.,;:\\-|!$%&/=?^+#\\(\\)]";
    /**
     * As a full match this needs at least two characters: "q0" fits, "q" does not.
     */
    public static final String stateRegex = "[a-zA-Z_]\\w+";

}
