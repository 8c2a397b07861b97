package com.sellator.quavador.baidu;

/**
 * A Baidu REST call that did not give what was asked (an error reply, or a token without the
 * scope the service needs).
 */
public class HttpException extends Exception {
    public HttpException(String message) {
        super(message);
    }
}
