package com.peltabex.mediation.login;

/**
 * A user account returned by the server; this build logs in no account.
 */
public class Account {
}
