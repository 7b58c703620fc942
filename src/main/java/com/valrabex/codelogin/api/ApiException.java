package com.valrabex.codelogin.api;

/**
 * Class representing a generic API exception thrown when unexpected error happens.
 */
final class ApiException extends Exception {
    /**
     * The serial version.
     */
    private static final long serialVersionUID = -6771930015157658025L;

    /**
     * The ApiException constructor can only be accessible from within the package.
     */
    protected ApiException() {
    }

    /**
     * A constructor which sets the message for the exception.
     *
     * @param message
     *            Message to be shown when throwing the exception.
     */
    protected ApiException(final String message) {
        super(message);
    }
}
