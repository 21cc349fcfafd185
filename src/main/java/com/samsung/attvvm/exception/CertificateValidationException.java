package com.samsung.attvvm.exception;

/**
 * Certificate validation exception
 */
public class CertificateValidationException extends MessagingException {

    public static final long serialVersionUID = -1;

    /**
     * Creates an exception with a given string
     */
    public CertificateValidationException(String _msg) {
        // Always tags the exception as CERTIFICATE_VALIDATION_ERROR, so handlers can branch on
        // getExceptionType() instead of the class.
        super(CERTIFICATE_VALIDATION_ERROR, _msg);
    }

    /**
     * Creates an exception with a given string and throwable
     */
    public CertificateValidationException(String _msg, Throwable _t) {
        // Keeps the underlying cause for chaining while fixing the type code.
        super(CERTIFICATE_VALIDATION_ERROR, _msg, _t);
    }
}
