/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android.core.Result), which no registry here serves.
 * The data a successful request returns.
 */
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
