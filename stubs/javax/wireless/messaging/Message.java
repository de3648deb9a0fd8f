/*
 * Stand-in for the WMA (JSR 120) interface javax.wireless.messaging.Message: no registry serves the WMA API.
 * Only what the game's SMS purchase uses.
 */
package javax.wireless.messaging;

public interface Message {
}
