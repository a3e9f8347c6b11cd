/*
 * Bridges one SCTP data channel stream to a websocket whose URI is the stream's label. Text and
 * binary messages from the stream are forwarded to the websocket. Until the socket opens they are
 * queued in early, and onOpen flushes that queue before direct sends start. Websocket messages,
 * which may arrive in fragments, are joined whole and sent on the stream from a shared
 * single-thread executor. Closing the stream sends a websocket close frame, while a websocket
 * close or a failed connect closes the stream. A screen, if set, shows +, = and - marks with the
 * stream number.
 */
package pe.pi.client.endpoints.proxy;

import com.phono.srtplight.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pe.pi.client.small.screen.NeedsScreen;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPByteStreamListener;
import pe.pi.sctp4j.sctp.SCTPStream;

public class WebsocketEndpoint
        implements  SCTPByteStreamListener, NeedsScreen {

    private final SCTPStream stream;
    private final String streamName;
    private WebSocket ws;
    /**
     * Counter shared by all instances that gives each endpoint its id.
     */
    private static int scount = 0;
    /**
     * Messages from the stream that arrived before the websocket opened; non-null until
     * sendEarlyMessages flushes it.
     */
    private Vector early;
    /**
     * Builder and executor are static: the first instance creates them and later instances reuse
     * them.
     */
    private static WebSocket.Builder wsbuilder;

    /**
     * Set on a websocket error, a failed connect, or a close with any status other than normal
     * closure.
     */
    private boolean failed;
    private final int id;
    private static ExecutorService exec;
    private SmallScreen sq;

    /**
     * Synchronized with sendEarlyMessages, so a direct send cannot overtake queued messages. While
     * early exists the message is queued; otherwise it is sent, and join() blocks this caller
     * until the send completes.
     */
    @Override
    public synchronized void onMessage(SCTPStream s, String message) {
        Log.debug(streamName + " dc got text " + message.length());
        if (ws != null || early != null) {
            if (early == null) {
                if (!ws.isOutputClosed()) {
                    ws.sendText(message, true).join();
                } else {
                    Log.debug("ws closed");
                }
            } else {
                pushEarlyMessage(message);
            }
        }
    }

    private void pushEarlyMessage(Object mo) {
        early.add(mo);
        Log.debug("Did queue an early message");
    }

    /**
     * Sends queued items in arrival order, strings as text and byte arrays as binary, then sets
     * early to null so later messages go out directly. If output is already closed the queue is
     * kept, and later messages keep being queued.
     */
    private synchronized void sendEarlyMessages() {
        if (!ws.isOutputClosed()) {
            early.forEach(e -> {
                Log.debug("sending early message");
                if (e instanceof String) {
                    ws.sendText((String) e, true).join();
                }
                if (e instanceof byte[]) {
                    ByteBuffer b = ByteBuffer.wrap((byte[]) e);
                    ws.sendBinary(b, true).join();
                }
            });
            early = null;
        } else {
            Log.warn("output is closed - too early ?");
        }
    }

    /**
     * Same routing as the text case, with the bytes wrapped in a ByteBuffer.
     */
    @Override
    public synchronized void onMessage(SCTPStream s, byte[] message) {
        Log.debug(streamName + " dc got binary " + message.length);
        if (ws != null || early != null) {
            if (early == null) {
                ByteBuffer b = ByteBuffer.wrap(message);
                if (!ws.isOutputClosed()) {
                    ws.sendBinary(b, true).join();
                } else {
                    Log.debug("ws closed");
                }
            } else {
                pushEarlyMessage(message);
            }
        }
    }

    /**
     * Called when the stream closes: marks the screen with - and the stream number, then closes
     * the websocket if it ever opened.
     */
    @Override
    public void close(SCTPStream aThis) {
        if (sq  != null) {
            sq.setStatus("D", "-" + stream.getNum());
        }   
        Log.debug("stream closed  " + streamName);
        if (ws != null) {
            try {
                close();
            } catch (Exception ex) {            
                Log.warn("exception in close of websocket " + id + " "+ ex.getMessage());
            }
        }
    }
    
    void dropWs() {
        // A close frame goes only to a socket open in both directions; the code waits until it is
        // sent, then abort() drops the connection without waiting for the peer's reply.
        if (ws != null && !ws.isInputClosed() && !ws.isOutputClosed()) { // close this websocket
            Log.debug("closing open websocket " + id);        
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "ok")
                    .thenRun(() -> Log.debug("Sent ws close"))
                    .join();
            Log.debug("close sent");
            ws.abort();
        }
    }
    
    public WebsocketEndpoint(String label, SCTPStream s) throws IOException, URISyntaxException {
        stream = s;
        streamName = label;
        id = scount++;
                
        // The first instance builds an HTTP/1.1 client and a one-thread pool named after its own
        // id, and every later endpoint shares them.
        if (wsbuilder == null) {
            HttpClient h = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
            wsbuilder = h.newWebSocketBuilder();
            exec = Executors.newFixedThreadPool(1, r -> {
                return new Thread(r, "WebsocketEndpointExec" + id);
            });
        }
        // The queue exists from the start, so stream messages arriving before onOpen are kept.
        early = new Vector(5);
        Log.debug("about to open websocket " + id);
        Log.debug("ws URI is : " + streamName);
        // Keeps a fragment list and a pending future for each message kind, and replaces both
        // after every complete message.
        WebSocket.Listener wsl = new WebSocket.Listener() {
            ArrayList<ByteBuffer> binList;
            CompletableFuture<?> accumulatedBin;

            ArrayList<CharSequence> stringList;
            CompletableFuture<?> accumulatedString;

            { 
                accumulatedBin = new CompletableFuture<>();
                binList = new ArrayList<>();
                accumulatedString = new CompletableFuture<>();
                stringList = new ArrayList<>();
            }

            @Override
            public void onError(WebSocket webSocket, Throwable error) {
                Log.error("websocketEndpoint got error " + error.getMessage());
                failed = true;
                WebSocket.Listener.super.onError(webSocket, error);
            }

            // Completes the pending futures so held buffers are released, closes the stream, and
            // records failure unless the status is normal closure.
            @Override
            public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
                Log.debug("websocketEndpoint Connection closed:" + statusCode + " " + reason);
                accumulatedBin.complete(null);
                accumulatedString.complete(null);
                try {
                    stream.close();
                } catch (Exception ex) {
                    Log.warn("can't close stream "+streamName);
                }
                failed = !(statusCode == WebSocket.NORMAL_CLOSURE);
                return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
            }

            @Override
            public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
                // request(1) asks the WebSocket for the next message part, so parts are delivered
                // one at a time.
                webSocket.request(1);
                binList.add(data);
                Log.debug(streamName+" ws got Binary " + data.remaining() + " last =" + last);
                // On the last part the fragments are concatenated; for example, parts with 3 and 5
                // remaining bytes make one 8-byte array.
                if (last) {
                    int sz = 0;
                    for (ByteBuffer bb : binList) {
                        sz += bb.remaining();
                    }
                    byte[] b = new byte[sz];
                    int offs = 0;
                    for (ByteBuffer bb : binList) {
                        int s = bb.remaining();
                        bb.get(b, offs, s);
                        offs += s;
                    }
                    // Stream sends run on the shared executor rather than the websocket's thread,
                    // and a send failure closes this endpoint.
                    if (stream != null && stream.OutboundIsOpen()) {
                        exec.execute(() -> {
                            try {
                                stream.send(b);
                            } catch (Throwable t) {
                                Log.debug("Cant send on stream. (" + t.getClass().getCanonicalName() + " " + t.getMessage() + ") Closing");
                                if (stream != null) {
                                    close(stream);
                                }
                            }
                        }
                        );
                    } else {
                        Log.debug("Cant send on stream. (" + stream + ") outbound closed");
                    }
                    binList = new ArrayList<>();
                    // A completed future tells the WebSocket that the buffers may be reused.
                    // Partial parts get the pending future instead, which completes only after the
                    // last part has been copied.
                    accumulatedBin.complete(null);
                    CompletionStage<?> cf = accumulatedBin;
                    accumulatedBin = new CompletableFuture<>();
                    return cf;
                } else {
                    Log.debug("partial websocket binary message!" + data);
                }
                return accumulatedBin;
            }

            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                // Text parts are joined with a StringBuilder and handled like binary parts.
                webSocket.request(1);
                Log.debug(streamName+" ws got Text " + data + " last =" + last);
                stringList.add(data);
                if (last) {
                    StringBuilder msg = new StringBuilder();
                    for (CharSequence cs : stringList) {
                        msg.append(cs);
                    }
                    if (stream != null && stream.OutboundIsOpen()) {
                        exec.execute(() -> {
                            try {
                          
                                 Log.debug(streamName+" sending to dc " + msg);
                                 stream.send(msg.toString());
                              
                            } catch (Throwable t) {
                                Log.debug("Cant send on stream. (" + t.getClass().getCanonicalName() + " " + t.getMessage() + ") Closing");
                                if (stream != null) {
                                    close(stream);
                                }
                            }
                        }
                        );
                    } else {
                        Log.debug("Cant send on stream. (" + stream + ") outbound closed");
                    }

                    stringList = new ArrayList<>();
                    accumulatedString.complete(null);
                    CompletionStage<?> cf = accumulatedString;
                    accumulatedString = new CompletableFuture<>();
                    return cf;
                } else {
                    Log.debug("partial websocket text message!" + data);
                }
                return accumulatedString;
            }

 @Override
            public void onOpen(WebSocket webSocket) {
                Log.debug("Got connected to: " + streamName);
                try {
                    // ws is set before the flush because sendEarlyMessages sends through it.
                    ws = webSocket;
                    Log.debug("websocketEndpoint websocket opened...");
                    Log.debug("Connected to : " + streamName);
                    sendEarlyMessages();
                } catch (Throwable t) {
                    Log.error("got "+t.getMessage());
                    t.printStackTrace();
                }
                if (sq  != null) {
                    sq.setStatus("D", "=" + stream.getNum());
                }

                WebSocket.Listener.super.onOpen(webSocket);
           }

        };

        URI uri = new URI(streamName);
        // Connects asynchronously with a 20 s timeout; on failure, failed is set and the stream is
        // closed.
        wsbuilder.connectTimeout(Duration.ofMillis(20000))
                .buildAsync(uri, wsl)
                .whenCompleteAsync((result, ex) -> {
                    if (ex != null) {
                        Log.error("open failed on " + streamName + " because " + ex.getMessage());
                        failed = true;
                        try {
                            stream.close();
                        } catch (Exception x) {
                            Log.warn("can't close stream " + streamName);
                        }
                    } else {
                       Log.debug("connected on "+streamName);
                       
                    }
                });
        Log.debug("Initiated websocket to : " + label);
    }

    /**
     * Closes only the websocket side, through dropWs.
     */
    public void close() throws Exception {
        dropWs();    
    }
    @Override
    public void setScreen(SmallScreen s) {
        sq = s;
        if (sq  != null) {
            sq.setStatus("D", "+" + stream.getNum());
        }
    }
    
}
