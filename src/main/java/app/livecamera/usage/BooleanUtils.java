/*
 * Turns a possibly null Boolean into a primitive, with null counting as false.
 */
package app.livecamera.usage;

public class BooleanUtils {
    public static boolean unboxOrFalse(Boolean b){
        return b != null ? b : false;
    }
}
