package com.elvetro.sdk.event;

/**
 * One event on the EventBus: the outcome (status) of a request (path and type), with optional
 * data such as a CSErrorCode on failure.
 */
public class Event<T> {
    public final Path path;
    public final Type type;
    public final Status status;
    public final T data;

    public Event(Path path, Type type, Status status) {
        this(path, type, status, null);
    }

    public Event(Path path, Type type, Status status, T data) {
        this.path = path;
        this.type = type;
        this.status = status;
        this.data = data;
    }

    public Path request() {
        return path;
    }

    public boolean checkType(Type type) {
        return this.type == type;
    }
}
