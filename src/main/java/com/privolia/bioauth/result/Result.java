/*
 * Holds a call's outcome in three fields set once by the constructor; the tests read a failure as
 * an error code such as ERROR_NONEXISTENT_KEY with a null value.
 */
package com.privolia.bioauth.result;

/**
 * A KeyStoreManager call's outcome: success, an error code, and its value.
 */
public class Result<T> {
    private final boolean successful;

    private final String error;

    private final T result;

    public Result(boolean successful, String error, T result) {
        this.successful = successful;
        this.error = error;
        this.result = result;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getError() {
        return error;
    }

    public T getResult() {
        return result;
    }
}
