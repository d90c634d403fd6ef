package com.peltabex.mediation.data;

/**
 * A server message; this build receives none.
 */
public class Message {
}
