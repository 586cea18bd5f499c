// Stand-in for the Pushy SDK's PushyException: the base of its checked exceptions.
package me.pushy.sdk.util.exceptions;

public class PushyException extends Exception {

    public PushyException(String message) {
        super(message);
    }
}
