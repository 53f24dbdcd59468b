// Stand-in for the Facebook SDK: the answer of a Graph request, which can't reach Facebook here.
package com.facebook;

public class GraphResponse {
    private final FacebookException m_Error;

    GraphResponse(FacebookException error) {
        m_Error = error;
    }

    @Override
    public String toString() {
        return "GraphResponse{error=" + m_Error.getMessage() + "}";
    }
}
