/*
 * Receives the payload string of each acknowledged push message.
 */
package ch.lordaro.mtel.selfcare.services.push;

@SuppressWarnings("all")
public interface PushHandler {

    public void onMessage(String message);

}
