/*
 * Returns a copy of an int array without its last element, for example [3,1,4] becomes [3,1].
 */
package uk.co.evrato.lvis.util;

public class FadeHelper {

    public static int[] removeFadeValue(final int[] results) {
        int[] c = new int[results.length -1]; // new array 1 element less
        System.arraycopy(results, 0, c, 0, results.length - 1);

        return c;
    }

}
