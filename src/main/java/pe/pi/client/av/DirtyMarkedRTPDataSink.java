package pe.pi.client.av;

/**
 * A sink that may change the payload it is given, so a mux hands it a copy.
 */
public interface DirtyMarkedRTPDataSink extends RTPMarkedDataSink {
}
