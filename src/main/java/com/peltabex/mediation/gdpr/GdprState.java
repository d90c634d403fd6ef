package com.peltabex.mediation.gdpr;

/**
 * The user's GDPR consent state, passed between the host and the SDK as its int value.
 */
public enum GdprState {
    Undefined(0),
    NON_GDPR(1),
    GDPR_PENDING_CONSENT(2),
    GDPR_CONSENT_GIVEN(3),
    GDPR_CONSENT_WITHDRAWN(4);

    private final int value;

    GdprState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** Unknown values give Undefined. */
    public static GdprState fromValue(int value) {
        for (GdprState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return Undefined;
    }
}
