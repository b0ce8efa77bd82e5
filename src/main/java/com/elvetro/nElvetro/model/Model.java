/*
 * Base for models that report changes. Each broadcast overload wraps a path, type and status,
 * optionally with a sticky flag or a Bundle, into an Event and posts it on the app's event bus.
 */
package com.elvetro.nElvetro.model;

import android.os.Bundle;

import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;

public abstract class Model {

    protected void broadcast(String path, Type type, Status status) {
        Elvetro.getApp().getEventBus().event(new Event<>(path, type, status));
    }

    protected void broadcast(String path, Type type, Status status, boolean sticky) {
        Event event = new Event<>(path, type, status);
        event.sticky = sticky;
        Elvetro.getApp().getEventBus().event(event);
    }

    protected void broadcast(String path, Type type, Status status, Bundle data) {
        Elvetro.getApp().getEventBus().event(new Event<>(path, type, status, data));
    }
}
