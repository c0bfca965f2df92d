/* Stand-in for the Fyber SDK's request error (com.fyber.requesters.RequestError). */
package com.fyber.requesters;

public class RequestError {
    private final String description;

    public RequestError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
