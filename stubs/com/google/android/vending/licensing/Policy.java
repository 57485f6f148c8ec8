/*
 * Stand-in for the licensing library, whose licence server can't be had here: the reasons that
 * a licence check gives.
 */
package com.google.android.vending.licensing;

public interface Policy {

    /** The server couldn't be reached: the check should be tried again later. */
    int RETRY = 1;

    /** The server says this app is not licensed to this user. */
    int NOT_LICENSED = 2;
}
