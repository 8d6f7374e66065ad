/*
 * Builds the status object sent to Unity: success true by default, or false with an error code and
 * a message, where a null message becomes an empty string.
 */
package com.pelrilia.mbsaen;

public class Result extends AsObject {
    public Result() {
        put("success", true);
    }

    public Result(int errorCode, String errorMessage) {
        put("success", false);
        put("errorCode", errorCode);
        put("errorMessage", errorMessage == null ? "" : errorMessage);
    }

    public boolean isSuccess() {
        return getBoolean("success");
    }

    public int getErrorCode(){
        return getInt("errorCode");
    }
}
