/*
 * Lists the status values an Event can carry alongside its type.
 */
package com.elvetro.nElvetro.event;

public enum Status {

    Success,
    Failure,
    InProgress,
    KeepCart,
    NewCart,
    True,
    False,
    NotLoaded,
    Loaded,
    Error
}
