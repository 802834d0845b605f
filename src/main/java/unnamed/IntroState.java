/*
 * A process-wide flag that any class can set or read.
 */
package unnamed;

/** Set when Back was pressed on the intro. */
public class IntroState {
    public static boolean backPressed;
}
