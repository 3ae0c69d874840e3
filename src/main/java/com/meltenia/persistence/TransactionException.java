package com.meltenia.persistence;

/**
 * A database transaction that could not be completed and was rolled back.
 */
public class TransactionException extends Exception {

    /**
     * The cause is the error that ended the transaction.
     */
    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
