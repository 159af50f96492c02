package com.facebook;

/**
 * Stand-in for the Facebook SDK, which is not served: the error type of a dialog's result.
 */
public class FacebookException extends RuntimeException {
}
