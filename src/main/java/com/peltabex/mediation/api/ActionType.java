package com.peltabex.mediation.api;

/**
 * The type of a server action, by the int value the server uses.
 */
public final class ActionType {
    public final int value;

    private ActionType(int value) {
        this.value = value;
    }

    public static ActionType fromValue(int value) {
        return new ActionType(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ActionType && ((ActionType) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return "ActionType(" + value + ")";
    }
}
