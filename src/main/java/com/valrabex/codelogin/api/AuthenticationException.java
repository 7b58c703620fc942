/*
 * Checked exception for a refused authentication, with an optional message.
 */
package com.valrabex.codelogin.api;

final class AuthenticationException extends Exception {

    protected AuthenticationException() {
    }

    protected AuthenticationException(String pMessage) {
        super(pMessage);
    }
}
