/*
 * Static helpers used across the client: finding the n-th occurrence of a character, splitting an
 * int array into fixed-size pieces, a plain HTTP GET that returns the body as text, integer
 * checks, joining option and vote arrays with a separator, and debug text for websocket frames and
 * per-source counter maps.
 */
package uk.co.evrato.enmasse.util;

import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Map;

/**
 * Miscellaneous helper methods.
 */
public final class Misc {
	public static final String COLON = ":";
	public static final String SLASH = "/";
	public static final String VERTICAL_SLASH = "|";
	/**
	 * A one-character string holding the NUL character (code 0).
	 */
	public static final String MESSAGES_DIVIDER = Character.toString((char) 0);
	
	private Misc() {
	}

	/**
	 * Counts occurrences from 1; n of zero or less, or fewer than n matches, gives -1. E.g.
	 * nthIndexOf("a:b:c", ':', 2) returns 3.
	 */
	public static int nthIndexOf(String string, char c, int n) {
		int charCounter = 0;
		for (int i = 0; i < string.length(); i++) {
			if (string.charAt(i) == c) {
				charCounter++;
				if (charCounter == n) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * numberOfArrays acts as the length of each piece, with the last piece taking the remainder: 7
	 * items and 3 give ceil(7/3) = 3 pieces of lengths 3, 3 and 1.
	 */
	public static int[][] chunkArray(int[] arrayToChunk, int numberOfArrays) {
	    final int q = (int) Math.ceil(arrayToChunk.length / (double) numberOfArrays);
	    final int[][] chunkedArray = new int[q][];

	    for (int i = 0; i < chunkedArray.length; i++) {
	        int start = i * numberOfArrays;
	        int length = Math.min(arrayToChunk.length - start, numberOfArrays);
	        int[] temp = new int[length];
	        System.arraycopy(arrayToChunk, start, temp, 0, length);
	        chunkedArray[i] = temp;
	    }
	    return chunkedArray;
	}
	
	@SuppressWarnings("resource")
	public static String httpGet(String theUrl, int timeoutMillis) throws Exception {
        final StringBuilder builder = new StringBuilder();
        final URL url = new URL(theUrl);
        final URLConnection connection = url.openConnection();
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        // Asking for identity encoding keeps the server from compressing the body, which is then
        // read as plain UTF-8 text.
        connection.setRequestProperty("Accept-Encoding", "identity");
        final BufferedReader r = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        
        String line;
        try {
            while ((line = r.readLine()) != null) {
                // Line endings become \n, and a trailing \n is added even if the body ended
                // without one.
                builder.append(line+"\n");
            }
        } finally {
            r.close();
        }
        return builder.toString();
    }
	
	/**
	 * True only for what Integer.valueOf parses: optional sign and decimal digits within int
	 * range; null, "" and "2147483648" give false.
	 */
	public static boolean isInteger(String s) {
	    boolean isValidInteger = false;
	    try
	    {
	    	Integer.valueOf(s);
	        isValidInteger = true;
	    } catch (NumberFormatException ex) {
	        // s is not an integer
	    }  
	    return isValidInteger;
	}
	
	/**
	 * Interleaves the parallel arrays as option, vote, option, vote with no trailing separator:
	 * options {1,2}, votes {5,7} and ":" give "1:5:2:7". votes must be at least as long as
	 * options.
	 */
	public static String concatWithSeparator(int[] options, int[] votes, String separator) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < options.length; i++) {
			builder.append(options[i]).append(separator).append(votes[i]);
			if (i != options.length - 1) {
				builder.append(separator);
			}
		}
		return builder.toString();
	}
	
	public static String getDebugString(WebSocketFrame frame) {
		if (frame instanceof TextWebSocketFrame) {
			return ((TextWebSocketFrame) frame).text();
		} else if (frame instanceof CloseWebSocketFrame) {
			return "CloseFrame code="+ ((CloseWebSocketFrame) frame).statusCode();
		}
		// Frames other than text and close are shown only by class name.
		return frame.getClass().getSimpleName();
	}
	
	public static String getDebugString(Map<String, int[]> map) {
		StringBuilder builder = new StringBuilder("[");
		for (Map.Entry<String, int[]> e : map.entrySet()) {
			builder.append(e.getKey() +"="+ Arrays.toString(e.getValue()) + " ");
		}
		// trim drops the trailing space, so an empty map gives "[]".
		return builder.toString().trim() + "]";
	}
}
