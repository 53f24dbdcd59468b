// Stand-in for the Facebook SDK: no Facebook login succeeds here, so no token is ever made.
package com.facebook;

public class AccessToken {
    private final String m_Token;

    private AccessToken(String token) {
        m_Token = token;
    }

    public String getToken() {
        return m_Token;
    }
}
