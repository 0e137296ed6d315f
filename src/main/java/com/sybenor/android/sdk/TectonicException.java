package com.sybenor.android.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tectonic generic error
 */
public class TectonicException extends Exception {

    /** Generic Error */
    public static final int ERROR_UNKNOWN = -1;

    /**
     * Codes from -1000 down are SDK-side failures. isSdkError() accepts -1000, -1001, -1002, -1007
     * and ERROR_UNKNOWN, and TectonicSDK reconnects on those.
     */
    public static final int CONFIG_DOWNLOAD_FAILED = -1000;

    public static final int JAVASCRIPT_DOWNLOAD_FAILED = -1001;

    public static final int NOT_CONNECTED = -1002;

    public static final int APPLICATION_OUT_OF_DATE = -1003;

    public static final int SYSTEM_ERROR = -1004;

    public static final int GEO_BLOCKED = -1005;

    public static final int IMPLEMENTATION_ERROR = -1006;

    public static final int JS_RUNTIME_ERROR = -1007;


    private static String TAG = "TectonicException";
    private int errorCode;

    /**
     * Constructs a new {@code Exception} with the current stack trace, the
     * specified detail message, and the error code. The cause is null.
     *
     * @param detailMessage the detail message for this exception.
     * @param errorCode     the error code of this exception.
     */
    public TectonicException(String detailMessage, int errorCode) {
        this(detailMessage, null, errorCode);
    }

    /**
     * Constructs a new {@code Exception} with the current stack trace, the
     * specified detail message and cause.
     *
     * @param detailMessage the detail message for this exception.
     * @param throwable     the cause of this exception.
     * @param errorCode     the error code of this exception.
     */
    public TectonicException(String detailMessage, Throwable throwable, int errorCode) {
        super(detailMessage, throwable);
        this.errorCode = errorCode;
    }

    /**
     * Get the error code associated with this exception.
     *
     * @return the error code.
     */
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        // Concatenating with an empty string turns a null detail message into the text "null"
        // instead of failing.
        String msg = "" + super.getMessage();

        // the unknown error code adds no useful information
        if (getErrorCode() != ERROR_UNKNOWN)
            msg += " (" + getErrorCode() + ")";

        return msg;
    }


    public boolean isSdkError() {
        boolean is = false;

        switch(errorCode) {
            case JS_RUNTIME_ERROR:
            case NOT_CONNECTED:
            case JAVASCRIPT_DOWNLOAD_FAILED:
            case CONFIG_DOWNLOAD_FAILED:
            case ERROR_UNKNOWN:
                is = true;
                break;

            default:
                is = false;
        }

        return is;
    }


    // ****************************
    // EXCEPTION FACTORY
    // ****************************

    public static TectonicException create(JSONObject json) throws JSONException {
        // Both "details" and its integer "code" are required. getJSONObject and getInt throw
        // JSONException when either is missing.
        JSONObject details = json.getJSONObject("details");
        int code = details.getInt("code");
        String message;

        if(details.has("message"))
            message = details.getString("message");
        else if(json.has("message"))
            message = json.getString("message");
        else
            message = "Error: " + code;

        return new TectonicException(message, code);
    }


    /**
     * An existing TectonicException is returned unchanged so its error code survives. Anything
     * else is wrapped with ERROR_UNKNOWN and kept as the cause.
     */
    public static TectonicException create(Throwable nonTectonicException) {
        return (nonTectonicException instanceof TectonicException)
            ? (TectonicException) nonTectonicException
            : new TectonicException(nonTectonicException.getMessage(), nonTectonicException, ERROR_UNKNOWN);
    }
}
