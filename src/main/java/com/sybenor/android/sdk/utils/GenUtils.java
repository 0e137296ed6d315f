/*
 * Static helpers, mostly for debug output: a blank-string test, a set of print overloads that turn
 * V8 values, Intents, Lists, Maps, Pairs and String arrays into multi-line text, literal substring
 * replacement, chunked logcat output, stack printing and a running-service check. print(Object)
 * picks an overload by runtime type. Nested V8Object and Map values go through the private
 * print(Object, int), which indents with pad. Each value read out of a V8Array or V8Object is
 * passed to JsWrapper.release once it has been printed.
 */
package com.sybenor.android.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.sybenor.android.sdk.js.JsWrapper;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class GenUtils {

    private static String TAG = "GenUtils";

    /**
     * True for null, for whitespace only, and for the text "null" after trimming; "  null " gives
     * true, while "NULL" and "null1" give false.
     */
    public static boolean isBlank(CharSequence string) {
        if (string == null) return true;
        string = string.toString().trim();
        return string.equals("") ||
                string.equals("null");
    }

    public static String print(V8Array array) {
        String out;
        if (array == null) {
            // A null array prints as "V8Array(null)".
            out = "V8Array(" + "null)";
        } else {
            out = "V8Array(" + array.length() + "):";
            for (int i = 0; i < array.length(); i++) {
                Object o = array.get(i);
                out += "\n[" + i + "]=" + GenUtils.print(o);
                // Released only after its text is built, so the value is still usable while it is
                // printed.
                JsWrapper.release(o);
            }
        }
        return out;
    }

    public static String print(String[] arr) {
        String out;
        if (arr == null) {
            // A null array prints "String[0]" without braces, while an empty one prints
            // "String[0]{" and a closing "}" on its own line.
            out = "String[" + "0]";
        } else {
            out = "String[" + arr.length + "]{";
            for (int i = 0; i < arr.length; i++) {
                // Elements go through print(Object), so null prints "null" and a string gets a "
                // (class java.lang.String)" suffix.
                out += "\n[" + i + "]=" + GenUtils.print(arr[i]);
            }
            out += "\n}";
        }
        return out;
    }

    public static String print(List l) {
        String out;
        if (l == null) {
            out = "List[" + "0]";
        } else {
            out = "List[" + l.size() + "]{";
            for (int i = 0; i < l.size(); i++) {
                out += "\n[" + i + "]=" + GenUtils.print(l.get(i));
            }
            out += "\n}";
        }
        return out;
    }

    /**
     * Checks run in order and the first match wins; a Map matches none of them and falls through
     * to toString plus its class, because only print(Object, int) gives Maps the indented form.
     */
    public static String print(Object object) {
        if (object == null) return "null";
        else if (object instanceof V8Object) return print((V8Object) object);
        else if (object instanceof Intent) return print((Intent) object);
        else if (object instanceof List) return print((List) object);
        else if (object instanceof Pair) return print((Pair) object);
        else
            return object.toString() + " (" + object.getClass() + ")";
    }

    private static String print(Object object, int depth) {
        // Returns null for null, and concatenation at the call site then shows it as "null".
        if (object == null) return null;
        if (object instanceof Map) return print((Map) object, depth);
        else if (object instanceof V8Object) return print((V8Object) object, depth);
        else return pad(depth) + print(object);
    }

    public static String print(V8Object object) {
        return print(object, 0);
    }

    public static String print(V8Object object, int depth) {
        String out = object + " (" + object.getClass() + ")";
        boolean hadKeys = false;
        try {
            // If key listing throws, the loop stops; entries already printed stay in the output.
            String[] keys = object.getKeys();
            for (int i = 0; i < keys.length; i++) {
                hadKeys = true;
                String key = keys[i];
                out += "\n" + pad(depth) + "[" + key + "(" + i + ")]=";
                Object o = object.get(key);
                out += print(o, depth + 1);
                JsWrapper.release(o);
            }
        } catch (UnsupportedOperationException e) {
            // ignore, indicates no keys available
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        if (!hadKeys) {
            // Appended straight after the header with no newline; this happens when getKeys
            // returns nothing or throws before the first key.
            out += "[No Keys]";
        }

        return out;
    }

    public static String print(Pair p) {

        if (p == null) {
            return "Pair: null";
        }

        String out =
                "Pair: " +
                        "first(" + p.first + ") " +
                        "second(" + p.second + ")";

        return out;
    }

    public static String print(Map hash, int depth) {

        if (hash == null) {
            return "Map: null";
        }

        // A HashMap with two entries at depth 0 starts "Map[class java.util.HashMap](2):",
        // followed by one "[key]=value" line per entry.
        String out = "Map[" + hash.getClass() + "](";
        out += hash.size() + "):";

        Set<Object> keys = hash.keySet();
        for (Object key : keys) {
            Object value = hash.get(key);
            out += "\n" + pad(depth) + "[" + key + "]=";
            // Values go one level deeper, so nested Maps and V8Objects indent further.
            out += print(value, depth + 1);
        }


        return out;
    }

    /**
     * Depth 0 gives an empty string; depth 2 gives "." followed by eight spaces.
     */
    private static String pad(int depth) {
        StringBuilder out = new StringBuilder();
        if (depth > 0) {
            out.append(".");
        }
        for (int i = 0; i < depth; i++) {
            out.append("    ");
        }
        return out.toString();
    }

    public static String print(Intent i) {

        if (i == null) {
            return "Intent: null";
        }

        String out = "Intent: " + i.toString();

        Uri data = i.getData();
        if (data != null) {
            out += "\nData: " + data;
        }

        try {
            Bundle bundle = i.getExtras();
            if (bundle != null && !bundle.isEmpty()) {
                out += "\nExtras: ";
                Set<String> keys = bundle.keySet();
                for (String key : keys) {
                    Object value = bundle.get(key);
                    out += "\nkey(" + key + ") val(" + (value == null ? "null" : value.toString()) + ")";
                }
            }
        } catch (Exception e) {
            // A failure while reading extras is added to the returned text instead of being
            // thrown.
            out += "\nError: " + e.getMessage();
            Log.w(TAG, e);
        }

        return out;
    }

    /**
     * Replaces every literal occurrence of pattern, with no regex, and returns the input unchanged
     * when any argument is null. The search resumes after the inserted text, so replacing "a" with
     * "aa" in "aa" gives "aaaa" and ends there.
     */
    public static String replace(String string, String pattern, String replacement) {

        if (pattern == null || replacement == null || string == null) {
            return string;
        }
        int offset = 0;
        int index = 0;
        while (index != -1) {
            index = string.indexOf(pattern, offset);
            if (index != -1) {
                string = string.substring(0, index) + replacement +
                        string.substring(index + pattern.length());
                offset = index + replacement.length();
            }
        }
        return string;
    }

    public static void printChunked(String tag, String str) {
        if (str.length() > 4000) {
            // One less than the number of chunks: 8000 characters gives 7999/4000 = 1, so 2
            // chunks, and 8001 gives 3; exactly 4000 characters takes the else branch.
            int partitions = (str.length() - 1) / 4000;
            Log.v(tag, "Dividing long string(" + str.length() + ") into " + (partitions + 1) + " chunks: ");
            for (int i = 0; i <= partitions; i++) {
                // no need to preserve existing line breaks,
                // just print each partition separately
                int end = (i + 1) * 4000;
                // The last chunk takes whatever is left of the string.
                if (end >= str.length()) {
                    Log.v(tag, "Chunk " + (i + 1) + " of " + (partitions + 1) + ":****************\n" + str.substring(i * 4000));
                } else {
                    Log.v(tag, "Chunk " + (i + 1) + " of " + (partitions + 1) + ":****************\n" + str.substring(i * 4000, end));
                }
            }
            Log.v(tag, "End of chunks ********************************************************");
        } else {
            Log.v(tag, str);
        }
    }

    public static void printStack(String msg) {
        try {
            // Throwing and catching here only captures the current stack; the log shows msg and
            // then each frame, beginning with this method.
            throw new Exception("Stack trace: " + msg + " (" + Thread.currentThread() + ")");
        } catch (Exception e) {
            Log.i(TAG, msg);
            StackTraceElement[] stackTrace = e.getStackTrace();
            for (int i = 0; i < stackTrace.length; i++) {
                StackTraceElement el = stackTrace[i];
                Log.i(TAG, "\tat " + el);
            }
        }
    }


    /**
     * Checks whether a service of the given class is currently running.
     */
    public static boolean isServiceRunning(Context ctx, Class serviceClass) {
        // A null context gives false.
        if (ctx == null) return false;

        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches on the fully qualified class name only, so a service of the same class in
            // another package name would also count.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
