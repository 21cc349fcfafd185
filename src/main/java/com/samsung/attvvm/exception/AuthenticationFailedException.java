package com.samsung.attvvm.exception;

/**
 * The server refused the login.
 */
public class AuthenticationFailedException extends MessagingException {

    public static final long serialVersionUID = -1;

    /**
     * Creates an exception with the server's text; the type is always AUTHENTICATION_FAILED.
     */
    public AuthenticationFailedException(String _msg) {
        super(AUTHENTICATION_FAILED, _msg);
    }
}
