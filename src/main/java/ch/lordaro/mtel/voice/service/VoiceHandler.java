/*
 * Callbacks for voice events: registration, loss of connection, an incoming call with its number
 * and video flag, answer, hangup with its error, and media streams.
 */
package ch.lordaro.mtel.voice.service;

public interface VoiceHandler {
	public void onRegistration(boolean registered);
	public void onRegistered();
	public void onUnregistered();
	public void onDisconnected();
	public void onIncoming(String remoteNumber, boolean video);
	public void onAnswer();
	public void onHangup(String error);
	public void onLocalStream();
	public void onRemoteStream();
}
