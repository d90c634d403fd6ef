/*
 * Reasons an ad could not be displayed: a network failure or anything else.
 */
package com.peltabex.mediation.ads;

public enum AdDisplayError {
    NetworkError,
    UnexpectedError
}
