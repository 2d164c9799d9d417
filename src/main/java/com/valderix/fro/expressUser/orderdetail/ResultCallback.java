/*
 * A one-method callback that hands a single result of type T to the caller.
 */
package com.valderix.fro.expressUser.orderdetail;

public interface ResultCallback<T> {
    void onResult(T object);
}
