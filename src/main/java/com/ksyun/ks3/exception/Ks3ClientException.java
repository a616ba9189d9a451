package com.ksyun.ks3.exception;

/**
 * An error inside the client; unchecked, so callers catch it only where they print it.
 */
public class Ks3ClientException extends RuntimeException {

    public Ks3ClientException(String message) {
        super(message);
    }

    public Ks3ClientException(Throwable cause) {
        super(cause);
    }
}
