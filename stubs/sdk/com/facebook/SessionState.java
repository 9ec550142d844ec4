/*
 * Stand-in for the Facebook SDK's SessionState (a sign-in service that is not rebuilt here):
 * only the states that AppsBuilderApplication names.
 */
package com.facebook;

public enum SessionState {
    CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED, CLOSED_LOGIN_FAILED
}
