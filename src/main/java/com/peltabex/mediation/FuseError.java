package com.peltabex.mediation;

/**
 * Errors reported to {@link FuseSDKListener}, each with its int value.
 */
public enum FuseError {
    NONE(0),
    NOT_CONNECTED(1),
    SERVER_ERROR(2),
    XML_PARSE_ERROR(3),
    BAD_DATA(4);

    private final int value;

    FuseError(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
