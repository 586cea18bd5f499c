// Stand-in for the Pushy SDK's PushyPubSubException: a topic subscribe/unsubscribe was refused.
package me.pushy.sdk.util.exceptions;

public class PushyPubSubException extends PushyException {

    public PushyPubSubException(String message) {
        super(message);
    }
}
