/*
 * Stand-in for the WMA (JSR 120) interface javax.wireless.messaging.MessageConnection: no registry serves the WMA API.
 * Only what the game's SMS purchase uses. MicroEmulator has no SMS service: Connector.open("sms://...") throws there,
 * so every purchase answers unpaid.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
