/*
 * Unchecked exception with only the implicit no-argument constructor and no message.
 */
package com.samsung.attvvm.exception;

public class ProviderUnavailableException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
