package com.peltabex.mediation.api;

import android.support.annotation.NonNull;

import com.peltabex.mediation.FuseError;

/**
 * A request to the server.
 */
public class Action {

    /**
     * The outcome of a request, handed back on the main thread with the object that asked for it.
     */
    public abstract static class ActionListener<T> {
        private final T owner;

        public ActionListener(T owner) {
            this.owner = owner;
        }

        public abstract void onActionRequestCompleted(T owner, Response response);

        public abstract void onActionRequestFailed(T owner, @NonNull FuseError error);

        void completed(Response response) {
            onActionRequestCompleted(owner, response);
        }

        void failed(FuseError error) {
            onActionRequestFailed(owner, error);
        }
    }
}
