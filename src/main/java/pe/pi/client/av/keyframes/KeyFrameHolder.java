/*
 * Collects the RTP packets of each video frame as they arrive, keeps the last frame that a
 * codec-specific subclass accepts as a key frame, and can replay it into a sink or serve single
 * packets from it. capture groups packets by timestamp until a packet with the marker set closes
 * the frame. It then hands the group to filterKeyFrame, and a non-null result becomes the cached
 * key frame and opens an in-flight window. sendKey and getSinglePacket only read that cache, while
 * setGeom lets subclasses report picture size to a geometry listener.
 */
package pe.pi.client.av.keyframes;

import com.phono.srtplight.Log;

import java.util.HashMap;
import java.util.Optional;

import pe.pi.client.av.Pkt;
import pe.pi.client.av.RTPMarkedDataSink;
import pe.pi.client.endpoints.rtmedia.AbstractRelay;
import pe.pi.client.endpoints.rtmedia.util.GeometryChangedListener;

/**
 * Caches the most recent key frame of a video stream so it can be resent.
 */
public abstract class KeyFrameHolder  {

    /**
     * Timestamp of the frame currently being gathered; sendKey measures the cached key frame's age
     * against it.
     */
    private long lastcapstamp;
    /**
     * True when the next captured packet opens a new frame and so resets cap.
     */
    private boolean firstcap = true;
    /**
     * Packets of the last accepted key frame keyed by sequence number; null until one is accepted.
     */
    private HashMap<Long, Pkt> lastKey = null;
    private HashMap<Long, Pkt> cap;
    private final int vtype;
    private final String vcodec;
    public static boolean LOGKEYFRAMES = false;
    private Integer width = null;
    private Integer height = null;
    private GeometryChangedListener onGeomChange;
    private KeyFrameListener onKeyframe;
    /**
     * Largest key frame age, in RTP timestamp ticks, that sendKey will still replay; the code
     * turns ticks into ms by dividing by 90, so this is logged as 1000 ms.
     */
    public static long MAXAGE = 90000;
    /**
     * Milliseconds after a newly accepted key frame during which isInFlight reports true.
     */
    public static long KEYFLIGHTTIME = 500;
    private boolean inFlight = false;
    private long inFlightTill;
        
    KeyFrameHolder( String codec, int ptype) {
        this.vtype = ptype;
        this.vcodec = codec;
    }

    public void setOnKeyframe(KeyFrameListener l) {
        this.onKeyframe = l;
    }

    public void setOnGeomChange(GeometryChangedListener handler) {
        onGeomChange = handler;
        // Replays an already known geometry at once, so a listener set late still learns the
        // current size.
        if (width != null && height != null && onGeomChange != null) {
            onGeomChange.onGeometryChange(width, height);
        }
    }
    
    /**
     * Picks the subclass by codec name: "H264" and "VP8" get their own holders, and any other name
     * gets a LastFrameHolder.
     */
    public static KeyFrameHolder makeKeyFrameHolder(String codec, int ptype) {
        KeyFrameHolder ret = null;
        
        switch (codec) {
            case "H264":
                ret = new H264KeyFrameHolder(codec,ptype);
                break;
                
            case "VP8":
                ret = new VP8KeyFrameHolder(codec,ptype);
                break;
                    
            default:
                ret = new LastFrameHolder(codec,ptype);
        }
        if (ret != null) {
            ret.logDebug("Made a " + ret.getClass().getName()+ " keyframe holder");
        }
        
        return ret;
    }

    

    void logDebug(String s) {
        // Key frame messages go out at info level when LOGKEYFRAMES is set or the Log level is
        // above 4.
        if (LOGKEYFRAMES ||  Log.getLevel() > 4) {
            Log.info(s);
        }
    }

    /**
     * Looks for a cached key frame packet whose seqno, passed through AbstractRelay.shortSeq,
     * equals the given seqno and whose ssrc matches; returns null when there is no cache or no
     * match.
     */
    public Pkt getSinglePacket(long seqno, int ssrc) {
        Pkt p = (lastKey == null) ? null : lastKey.values().stream()
                .filter(c -> AbstractRelay.shortSeq(c.seqno) == seqno && c.ssrc == ssrc)
                .findAny().orElse(null);
        if (p == null) {
            Log.debug("no pkt in keyframe cache with seqno " + seqno + " (" + AbstractRelay.shortSeq(seqno) + ")");
        } else {
            Log.info(" found " + seqno + " in cached keyframe");
        }
        return p;
    }

    public void capture(byte[] payload, long stamp, int ssrc, long seqno, int mark) {
        Log.verb("saw video RTP  packet length "
                + payload.length + "seq =" + (int) seqno
                + " csrc=" + ssrc + " stamp=" + stamp);
        Pkt part = new Pkt(payload, stamp, ssrc, seqno, getVtype(),mark);
        // First packet after a marker: remember its timestamp and start an empty group.
        if (firstcap) {
            this.lastcapstamp  = stamp;
            cap = new HashMap<>();
            firstcap = false;
        }
        // Packets whose timestamp differs from the one that opened the frame are dropped, and a
        // repeated seqno overwrites the earlier packet.
        if (lastcapstamp == stamp && cap != null) {
            cap.put(seqno,part);
        }
        // The marker closes the frame. For example, seqnos 10, 11 and 12 at stamp 3000 with the
        // marker on 12 give a three-packet group to filterKeyFrame; whatever it returns, firstcap
        // is reset so the next packet opens a new group.
        if (1 == mark) {
           Log.verb("got frame at " + stamp + "seq =" + (int) seqno);
            HashMap<Long, Pkt> newkey = filterKeyFrame(cap);
            if ( newkey != null) {
                lastKey = newkey;
                // Accepting a key frame clears any explicit in-flight flag and opens a
                // KEYFLIGHTTIME window instead.
                inFlightTill = System.currentTimeMillis() + KEYFLIGHTTIME;
                inFlight = false;
                Log.info("got keyframe at " + stamp + "seq =" + (int) seqno);
                if (onKeyframe != null) {
                    onKeyframe.keyframeReceived();
                }
            }
            firstcap = true;
        }
    }

    abstract HashMap<Long, Pkt> filterKeyFrame(HashMap<Long, Pkt> packets) ;

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    void setGeom(int w, int h) {
        // The listener fires only for the first size or when either dimension changes.
        if (width == null || height  == null || w != width|| h != height) {
            width = w;
            height = h;
            if (onGeomChange != null) {
                onGeomChange.onGeometryChange(w, h);
            }
        }
    }

    public boolean sendKey(RTPMarkedDataSink vsender) {
        boolean sent = false;
        if (lastKey != null) {    
            // lastKey is read once, so the whole replay uses one map even if capture replaces the
            // field meanwhile.
            HashMap<Long,Pkt> myKey = lastKey;
            Optional<Pkt> f = myKey.values().stream().findFirst();
            if (f.isPresent()) {
                // Every packet in a key frame shares one timestamp because capture groups by
                // timestamp, so any packet gives the frame's stamp.
                long kstamp = f.get().stamp;
                long diff = lastcapstamp - kstamp;
                // Example: a key frame at stamp 3000 with the current frame at 48000 gives diff
                // 45000, which is logged as 500 ms and is within MAXAGE.
                if (diff <= MAXAGE) {
                    Log.info("(re)sending keyFrame of age " + diff / 90 + "ms on "+vsender.toString());
                    // Packets go out in Pkt's natural order, each as a fresh copy of its payload,
                    // so the sink never holds the cached array.
                    myKey.values().stream()
                            .sorted()
                            .forEach(p -> {
                                byte[] mp = new byte[p.payload.length];
                                System.arraycopy(p.payload, 0, mp, 0, p.payload.length);
                                vsender.dataPacketReceived(mp, p.stamp, p.seqno, p.mark);
                                logDebug("resending " + (int) p.seqno);
                            });
                    sent = true;
                } else {
                    Log.info("stored keyframe too old " + diff / 90 + "ms ");
                }
            }
        }
        return sent;
    }

    /**
     * Returns the seqno of the first cached packet in natural order, or 0 when there is no key
     * frame; an empty map makes get() throw, which is caught and logged.
     */
    public long getKeyframeSeqNo() {
        long ret = 0;
        if (lastKey !=  null) {
            try {
                ret = lastKey.values().stream().sorted().findFirst().get().seqno;
            } catch (Throwable npe) {
                Log.warn("empty keyframe ?!");
            }
        }
        return ret;
    }    

    /**
     * @return the vtype
     */
    private int getVtype() {
        return this.vtype;
    }

    /**
     * @return the vcodec
     */
    private String getVcodec() {
        return this.vcodec;
    }    

    public String getVProfile() {
        return "none";
    }

    public boolean isInFlight() {
        // True after setInFlightTrue until the next key frame is accepted, and for KEYFLIGHTTIME
        // ms after any acceptance.
        return inFlight || inFlightTill > System.currentTimeMillis();
    }

    public void setInFlightTrue() {
        inFlight = true;
    }


    
}
