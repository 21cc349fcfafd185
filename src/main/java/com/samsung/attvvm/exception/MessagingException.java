/*
 * Checked exception that carries an integer type code next to its message, plus either a cause or
 * an arbitrary data object. Every constructor ends in one of two base constructors. The (type,
 * message, Object) form keeps the data and passes no cause, while the (type, message, Throwable)
 * form keeps the cause and sets the data to null. Constructors without a type argument use
 * UNSPECIFIED_EXCEPTION.
 */
package com.samsung.attvvm.exception;

/**
 * A class to encapsulate the various exceptions that may result in handling
 * messages.
 * TO DO: check whether we need separate subclasses for each Exception
 */
public class MessagingException extends Exception {

    public static final long serialVersionUID = -1;

    public static final int UNSPECIFIED_EXCEPTION = 0;
    /**
     * NO_ERROR is -1, below UNSPECIFIED_EXCEPTION's 0, and no constructor here assigns it by
     * default.
     */
    public static final int NO_ERROR = -1;

    public static final int IOERROR = 1;
    public static final int TLS_REQUIRED = 2;
    public static final int AUTH_REQUIRED = 3;
    public static final int GENERAL_SECURITY = 4;
    public static final int AUTHENTICATION_FAILED = 5;
    public static final int DUPLICATE_ACCOUNT = 6;
    public static final int SECURITY_POLICIES_REQUIRED = 7;
    public static final int SECURITY_POLICIES_UNSUPPORTED = 8;
    public static final int PROTOCOL_VERSION_UNSUPPORTED = 9;

    public static final int CERTIFICATE_VALIDATION_ERROR = 10;
    public static final int AUTODISCOVER_AUTHENTICATION_FAILED = 11;
    public static final int AUTODISCOVER_AUTHENTICATION_RESULT = 12;

    public static final int AUTHENTICATION_FAILED_OR_SERVER_ERROR = 13;

    public static final int ACCESS_DENIED = 14;
    public static final int ATTACHMENT_NOT_FOUND = 15;
    public static final int CLIENT_CERTIFICATE_REQUIRED = 16;
    public static final int CLIENT_CERTIFICATE_ERROR = 17;

    /**
     * This initializer is always overwritten, since every constructor ends in one that assigns the
     * type.
     */
    protected int mExceptionType = UNSPECIFIED_EXCEPTION;
    protected Object mExceptionData;

    public MessagingException(String _msg, Throwable _t) {
        this(UNSPECIFIED_EXCEPTION, _msg, _t);
    }

    public MessagingException(int exceptionType) {
        // A bare null third argument resolves to the Throwable overload, the more specific match,
        // so both message and cause are null.
        this(exceptionType, null, null);
    }

    public MessagingException(String _msg) {
        // Here too, a null third argument picks the Throwable overload.
        this(UNSPECIFIED_EXCEPTION, _msg, null);
    }

    public MessagingException(int exceptionType, String _msg) {
        this(exceptionType, _msg, null);
    }

    /**
     * Only this constructor stores data, and it passes no cause, so getCause() stays null.
     */
    public MessagingException(int exceptionType, String _msg, Object data) {
        super(_msg);
        mExceptionType = exceptionType;
        mExceptionData = data;
    }

    public MessagingException(int exceptionType, String _msg, Throwable _t) {
        super(_msg, _t);
        mExceptionType = exceptionType;
        mExceptionData = null;
    }

    /**
     * Return the exception type
     */
    public int getExceptionType() {
        return mExceptionType;
    }

    public Object getExceptionData() {
        return mExceptionData;
    }
}
