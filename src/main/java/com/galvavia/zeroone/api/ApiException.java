/*
 * Exception carrying a numeric status code and a separate error text alongside its message.
 */
package com.galvavia.zeroone.api;

public class ApiException extends Exception {
    public int statusCode;
    public String error;

    public ApiException(String message, int code, String errorMessage) {
        super(message);
        this.statusCode = code;
        this.error = errorMessage;
    }
}
