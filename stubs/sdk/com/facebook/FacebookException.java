// Stand-in for the Facebook SDK: the error a Facebook login ends in here.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
