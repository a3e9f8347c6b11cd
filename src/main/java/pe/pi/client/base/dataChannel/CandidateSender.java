package pe.pi.client.base.dataChannel;

import javax.json.JsonObject;

/**
 * Sends a session's local ICE candidates to the far side, as the session's screen does through
 * the rendezvous socket.
 */
public interface CandidateSender {

    public void sendCandidate(JsonObject candidate);
}
