package com.facebook;

/**
 * Stand-in for the Facebook SDK, which is not served: the state passed to a session callback.
 */
public enum SessionState {
    /**
     * Only two of the SDK's states.
     */
    OPENED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
