/*
 * Callbacks that the push TCP client makes from its reading thread.
 */
package ch.lordaro.mtel.selfcare.services.push;

@SuppressWarnings("all")
public interface PushTcpConnectionHandler {

    public void didReceiveData(String data);

    public void didDisconnect(Exception exception);

    public void didConnect();

}
