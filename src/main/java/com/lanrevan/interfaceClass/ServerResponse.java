/*
 * Status code and whole body text of one POST, as RequestBuilder.request returns them.
 */
package com.lanrevan.interfaceClass;

/**
 * An HTTP answer from the server.
 */
public interface ServerResponse {
    int getStatusCode();

    String getBody();
}
