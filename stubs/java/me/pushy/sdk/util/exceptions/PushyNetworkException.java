// Stand-in for the Pushy SDK's PushyNetworkException: a request to the Pushy service failed.
package me.pushy.sdk.util.exceptions;

public class PushyNetworkException extends PushyException {

    public PushyNetworkException(String message) {
        super(message);
    }
}
