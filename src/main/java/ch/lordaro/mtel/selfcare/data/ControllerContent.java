/*
 * Keeps five mutable static flags and selections shared across the process, starting at false or
 * -1.
 */
package ch.lordaro.mtel.selfcare.data;

public class ControllerContent {

    public static boolean STATE_SHUFFLE = false;
    public static boolean STATE_REPEAT = false;
    public static int BTN_PREV_SEL = -1;
    public static int BTN_NEXT_SEL = -1;
    public static boolean ISPLAYING = false;
}
