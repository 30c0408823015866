/*
 * Callbacks TcpClient makes when a link opens, when it closes with its cause, and for each
 * brace-ended message.
 */
package ch.lordaro.mtel.voice.service;

public interface TcpConnectionHandler {
	public void didConnect();
	public void didDisconnect(Exception e);
	public void didReceiveData(String data);
}
