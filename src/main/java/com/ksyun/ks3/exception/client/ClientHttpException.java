/*
 * Wraps any causing throwable so callers can catch it as a Ks3ClientException.
 */
package com.ksyun.ks3.exception.client;

import com.ksyun.ks3.exception.Ks3ClientException;

public class ClientHttpException extends Ks3ClientException {

	public ClientHttpException(Throwable cause) {
		super(cause);
	}

}
