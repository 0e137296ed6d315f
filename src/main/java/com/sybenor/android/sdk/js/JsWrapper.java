/*
 * Static helpers for J2V8: they look up JS functions, release native handles and convert values
 * between V8 objects and org.json. From V8 to JSON, convert walks keys or indexes recursively and
 * releases each child handle as soon as it is copied. From JSON to V8, it builds new V8Object and
 * V8Array trees and releases each child after attaching it, since the parent holds the value.
 * Returned V8 handles belong to the caller, who must release them.
 */
package com.sybenor.android.sdk.js;

import android.util.Log;

import com.eclipsesource.v8.Releasable;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.sybenor.android.sdk.utils.GenUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsWrapper {
	private static final boolean DEBUG = false;

    private static String TAG = JsWrapper.class.getSimpleName();

	/* ---------------------------------------------------------- *
	 * V8Function related functions
	 * ---------------------------------------------------------- */
    public static V8Function bind(V8Object This, String key) {
    	V8Object v8Function = This.getObject(key);
    	if (v8Function != null) {
			if (v8Function instanceof V8Function) {
				return (V8Function) v8Function;
			} else {
				Log.w(TAG, "This("+key+") is not a V8Function: " + v8Function);
			}
    	}
    	return null;
    }

	/**
	 * Each element fetched with get is a separate handle, so each is released before the array.
	 */
	public static void releaseParameters(V8Array a) {
		if (a!=null) {
			for (int i=0; i<a.length(); i++) {
				release(a.get(i));
			}
			a.release();
		}
	}

	/**
	 * Non-Releasable entries such as Strings or boxed numbers are skipped.
	 */
	public static void releaseParameters(Object[] args) {
		if (args!=null) {
			for (Object o: args) {
				release(o);
			}
		}
	}

    public static void release(Object o) {
    	// instanceof is false for null, so null needs no separate check.
    	if (o instanceof Releasable) {
    		((Releasable)o).release();
    	}
	}

	public static String print(V8Object o) {
		return GenUtils.print(o);
	}

	/* ---------------------------------------------------------- *
	 * V8 Conversion functions
	 * ---------------------------------------------------------- */

	/** <p>This methods services a Map/Object/Array */
	public static Object convert(V8Object o) {
		// V8Array is checked first because it is also a V8Object and would otherwise convert to a
		// JSONObject.
		if (o instanceof V8Array) {
			return create((V8Array) o);
		} else {
			return create(o);
		}
	}

	public static JSONObject convertObject(V8Object o) {
		return create(o);
	}

	public static JSONArray convertArray(V8Array o) {
		return create(o);
	}

    private static JSONObject create(V8Object o) {
		if (o == null) {
			return null;
		}
    	JSONObject json = new JSONObject();
		String[] keys = getKeys(o);
		for (String key : keys) {
			Object value = o.get(key);
			put(json, key, value);
			// The fetched child is released after its contents are copied, so no handles pile up
			// during deep conversion.
			release(value);
		}
		return json;
	}

    private static JSONArray create(V8Array a) {
		if (a == null) {
			return null;
		}
    	JSONArray jarr = new JSONArray();
    	for (int i=0; i<a.length(); i++) {
			Object value = a.get(i);
			put(jarr, value);
			release(value);
		}
    	return jarr;
	}

    private static void put(JSONObject j, String key, Object o) {
   		try {
	   		// Nested arrays and objects recurse. A value JSONObject rejects, such as a NaN double,
	   		// is logged and the key is left out.
	   		if (o instanceof V8Array) {
				j.put(key, create((V8Array) o));
			} else if (o instanceof V8Object) {
				j.put(key, create((V8Object) o));
			} else {
				j.put(key, o);
			}
		} catch (JSONException e) {
	    	Log.w(TAG, "Error adding this object("+key+"): " + GenUtils.print(o));
		}

    }

    /**
     * Same dispatch as the JSONObject version; JSONArray.put(Object) declares no JSONException, so
     * no catch is needed.
     */
    private static void put(JSONArray j, Object o) {
		if (o instanceof V8Array) {
			j.put(create((V8Array) o));
		} else if (o instanceof V8Object) {
			j.put(create((V8Object) o));
		} else {
			j.put(o);
		}
	}

	private static String[] getKeys(V8Object o) {
		try {
			//NOTE: might be a Map instead of an Object
			String[] keys = o.getKeys();
			if (keys!=null) {
				return keys;
			}
			if (keys.length>0) {
				return keys;
			}
		} catch (UnsupportedOperationException e) {
			//Empty fall through
		}catch (Exception e) {
		}
		// Any failure to read keys, such as an UnsupportedOperationException, gives an empty list,
		// so the object converts to {}.
		return new String[]{};
	}

	/* ---------------------------------------------------------- *
	 * JSON Conversion functions
	 * ---------------------------------------------------------- */

	public static V8Object convert(V8 v8runtime, JSONObject j) {
		return create(v8runtime, j);
	}

	public static V8Array convert(V8 v8runtime, JSONArray j) {
		return create(v8runtime, j);
	}

	private static V8Object create(V8 v8, JSONObject j) {

		V8Object o = new V8Object(v8);

		Iterator<String> i = j.keys();
		while(i.hasNext()) {
			String key = i.next();
			Object obj;
			try {
				// A key whose value cannot be read or added is logged and skipped; the remaining
				// keys are still copied.
				obj = j.get(key);
				put(v8, o, key, obj);
			} catch (JSONException e) {
				Log.w(TAG, "Error adding " + key, e);
			}
		}

		return o;
	}

	private static V8Array create(V8 v8, JSONArray a) {
		V8Array array = new V8Array(v8);
		Object obj;
		for(int i=0; i<a.length(); i++) {
			try {
				obj = a.get(i);
				// Only Integer, Boolean, Double, String, JSONObject and JSONArray map across.
				// Anything else, such as a Long or JSONObject.NULL, reaches the exception below
				// and is left out, so later elements move down one index.
				if (obj instanceof Integer) {
					array.push(((Integer)obj).intValue());
				} else if (obj instanceof Boolean) {
					array.push(((Boolean)obj).booleanValue());
				} else if (obj instanceof Double) {
					array.push(((Double)obj).doubleValue());
				} else if (obj instanceof String) {
					array.push((String)obj);
				} else if (obj instanceof JSONObject) {
					V8Object value = create(v8, (JSONObject) obj);
					array.push(value);
					// The array keeps the pushed value on the V8 side, so the Java handle can be
					// released at once.
					value.release();
				} else if (obj instanceof JSONArray) {
					V8Array value = create(v8, (JSONArray) obj);
					array.push(value);
					value.release();
				} else {
					throw new Exception("Didn't find v8 conversion for this: " + GenUtils.print(obj));
				}
			} catch (Exception e) {
				Log.w(TAG,"Error parsing JSONArray",e);;
			}
		}
		return array;
	}

	/**
	 * Same type dispatch as the array version. A Long or JSONObject.NULL is only logged, and the
	 * key is missing from the V8 object.
	 */
	private static void put(V8 v8, V8Object o, String key, Object obj) {
		if (obj instanceof JSONObject) {
			V8Object value = create(v8, (JSONObject) obj);
			o.add(key, value);
			value.release();
		} else if (obj instanceof JSONArray) {
			V8Array value = create(v8, (JSONArray) obj);
			o.add(key, value);
			value.release();
		} else if (obj instanceof Integer) {
			o.add(key, ((Integer) obj).intValue());
		} else if (obj instanceof Double) {
			o.add(key, ((Double) obj).doubleValue());
		} else if (obj instanceof Boolean) {
			o.add(key, ((Boolean) obj).booleanValue());
		} else if (obj instanceof String) {
			o.add(key, (String) obj);
		} else {
			Log.w(TAG, "Couldn't find method for adding('"+key+"'): " + GenUtils.print(obj));
		}
	}

}
