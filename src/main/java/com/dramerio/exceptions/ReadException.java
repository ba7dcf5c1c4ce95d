package com.dramerio.exceptions;

public class ReadException extends Exception {

    public ReadException(Throwable cause) {
        super(cause);
    }
}
