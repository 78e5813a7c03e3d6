// Stand-in for the Facebook login SDK: the login dialog answered with an error.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
