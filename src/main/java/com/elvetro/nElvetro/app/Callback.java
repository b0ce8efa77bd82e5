/*
 * Signals success or failure with no result data, as permission requests need.
 */
package com.elvetro.nElvetro.app;

public interface Callback {
    void success();
    void failure();
}
