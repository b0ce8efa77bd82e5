/*
 * Carries one bus message: a path subscribers match against, optional type and status, an optional
 * Bundle or typed payload, and a sticky flag.
 */
package com.elvetro.nElvetro.event;

import android.os.Bundle;

public class Event<T> {

    public String path;
    public Type type;
    public Status status;
    public Bundle data;
    public T object;
    public boolean sticky;

    public Event(String path){
        this(path, null, null);
    }

    public Event(String path, Type type, Status status)
    {
        this(path, type, status, null);
    }

    public Event(String path, Type type, Status status, boolean sticky)
    {
        // Delegates with a null Bundle, then sets sticky, which no other constructor takes.
        this(path, type, status, null);
        this.sticky = sticky;
    }

    public Event(String path, Type type, Status status, Bundle data){

        this.path = path;
        this.type = type;
        this.status = status;
        this.data = data;
    }
}
