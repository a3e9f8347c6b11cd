package pe.pi.client.av;

import com.phono.audio.AudioException;
import com.phono.srtplight.Log;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

import pe.pi.client.av.keyframes.KeyFrameHolder;
import pe.pi.client.av.keyframes.KeyFrameListener;
import pe.pi.client.endpoints.rtmedia.AbstractRelay;
import pe.pi.client.endpoints.rtmedia.BweSetter;
import pe.pi.client.endpoints.rtmedia.util.GeometryChangedListener;

/**
 * Fans received video out to subscribed sinks. Tracks key frames and codec geometry through a
 * KeyFrameHolder and folds per-sink bandwidth estimates into one value.
 */
public abstract class AbstractAVMux {
    public final static String H264 = "H264";
    public final static String VP8 = "VP8";
    public final static String NONE = "none";
    
    protected int vtype = 96;
    protected String vcodec = H264;
    protected String acodec = "OPUS";
    protected int atype = 111;
    public String defaultVProfile = "42e01f";
    private ArrayList<RTPMarkedDataSink> audioSubs;
    private ArrayList<RTPMarkedDataSink> videoSubs;
    /**
     * Snapshot arrays are rebuilt under the lock whenever a list changes. Readers iterate them
     * without locking, so an array is replaced, never modified in place.
     */
    protected RTPMarkedDataSink[] vall = new RTPMarkedDataSink[0];
    protected RTPMarkedDataSink[] aall = new RTPMarkedDataSink[0];
    protected String selectedAudio = NONE;
    protected String cachedAudioSelection;
    private Timer bwepoller;
    private int maxSubs = 9;
    private KeyFrameHolder keyFrameHolder;
    public String fixedVProfile=null;
    
    public AbstractAVMux() {
	audioSubs = new ArrayList<RTPMarkedDataSink>();
	videoSubs = new ArrayList<RTPMarkedDataSink>();
	keyFrameHolder= KeyFrameHolder.makeKeyFrameHolder(vcodec,vtype);
    }

    private synchronized void setVall() {
	RTPMarkedDataSink[] tvall;
	tvall = new RTPMarkedDataSink[videoSubs.size()];
	videoSubs.toArray(tvall);
	vall = tvall;
    }

    private synchronized void setAall() {
	RTPMarkedDataSink[] taall;
	taall = new RTPMarkedDataSink[audioSubs.size()];
	audioSubs.toArray(taall);
	aall = taall;
	// Once the last audio sink is gone, the audio selection falls back to NONE.
	if (aall.length==0) {
	    selectedAudio=NONE;
	}
    }

    public void setSelectedAudio(String id) {
	selectedAudio = id;
	Log.debug("selected audio source is " + id);
    }

    public void setVCodec(String codec) {
	String oldcodec=vcodec;
	if (VP8.equalsIgnoreCase(codec)) {
	    vcodec=VP8;
	} else if(H264.equalsIgnoreCase(codec)) {
	    vcodec=H264;
	} else {
	    throw new IllegalArgumentException("New Video codec not supported - " + codec);
	}
	// vcodec is only set to the shared constants here, so an identity check finds a change. The
	// replacement holder gets the listeners of the current bwe setter.
	if (oldcodec!=vcodec){
	    keyFrameHolder=KeyFrameHolder.makeKeyFrameHolder(vcodec,vtype);
	    if (bweSetter instanceof GeometryChangedListener) {
		keyFrameHolder.setOnGeomChange((GeometryChangedListener) bweSetter);
	    }
	    if (bweSetter instanceof KeyFrameListener) {
		keyFrameHolder.setOnKeyframe((KeyFrameListener) bweSetter);
	    }
	}
    }

    public abstract void audioSink(String id, byte[] payload, long stamp, long seqno);

    public abstract void startListeningA(boolean ec) throws SocketException, AudioException;

    public abstract void startListeningV() throws SocketException, AudioException;
    /**
     * Scratch buffer reused across packets and reallocated only when the payload length changes. A
     * sink must not keep the array after dataPacketReceived returns, because the next copy
     * overwrites it.
     */
    byte[] vmp=new byte[0]; 
    protected void vDeliverPayload(byte[] payload, long stamp, int ssrc, long seqno, int mark) {
      videotimestamp = stamp;
      capture(payload, stamp, ssrc, seqno, mark);
      	// The last sink always gets the caller's own array, even if it modifies it. This is null
      	// when there are no sinks.
      	RTPMarkedDataSink last=(vall.length>0) ? vall[vall.length-1] : null;
	    for (RTPMarkedDataSink s : vall) {
	      try {
		if (s!=null) {
		    byte[] p=payload;
		    // every sink but the last that may modify the payload gets its own copy
		    if (s!=last) {
			if (s instanceof DirtyMarkedRTPDataSink) {
			    if (vmp.length!=payload.length) {
				vmp = new byte[payload.length];
			    }
			    System.arraycopy(payload,0, vmp, 0, payload.length);
			    p=vmp;
			}
		    }
		    s.dataPacketReceived(p, stamp, seqno, mark);
		} else {
		    Log.warn("Hole in the video relay list ");
		}
	      } catch(Throwable ex) {
		Log.warn("relay problem "+ex.getMessage());
	      }
	    }
    }

    public void startListening(boolean ec) throws SocketException, AudioException {
	// Video starts first; if it throws, audio is never started.
	startListeningV();
	startListeningA(ec);
    }

    public static class AVNoRoomException extends Exception {
    }

    public synchronized void addAudioSub(RTPMarkedDataSink a) throws AVNoRoomException {
	// The limit check runs before the add, so up to maxSubs + 1 sinks are accepted (9 gives 10). A
	// duplicate add to a full list still throws.
	if (audioSubs.size()<=getMaxSubs()) {
	    Log.info("adding audio sink " + a.toString());
	    if (!audioSubs.contains(a)) {
		audioSubs.add(a);
	    }
	    else {
		Log.info("ignoring duplicate add of audio source ");
	    }

	    setAall();
	}
	else {
	    throw new AVNoRoomException();
	}
    }

    /**
     * Returns 0 when the sink was already present. Otherwise it returns the current key frame
     * sequence number and asks for a fresh key frame outside the lock.
     */
    public long addVideoSub(RTPMarkedDataSink a) throws AVNoRoomException {
	long key=0;
	boolean added=false;
	synchronized(this) {
	    if (videoSubs.size()>getMaxSubs()) {
		throw new AVNoRoomException();
	    }
	    Log.info("adding video sink " + a.toString());
	    if (!videoSubs.contains(a)) {
		added=videoSubs.add(a);
	    }
	    else {
		Log.info("ignoring duplicate add of video source ");
	    }

	    setVall();
	}
	if (added) {
	    key=getKeyframeSeqNo();
	    sendKey(a);
	}
	return key;
    }

    public synchronized void removeVideoSub(RTPMarkedDataSink a) {
	if (a!=null) {
	    videoSubs.remove(a);
	    Log.info("removing video sink " + a.toString());
	    setVall();
	}
	else {
	    Log.warn("not removing null video sink ");
	}
    }

    public synchronized void removeAudioSub(RTPMarkedDataSink a) {
	if (a!=null) {
	    Log.info("removing audio sink " + a.toString());
	    audioSubs.remove(a);
	    setAall();
	}
	else {
	    Log.warn("not removing null audio sink ");
	}
    }

    public abstract String getAudioSampleRate();

    public abstract String getAudioPtime();

    /**
     * Returns true only when a request was already in flight and this one was skipped. Without a
     * holder, a request is always sent.
     */
    protected boolean requestKey() {
	boolean inFlight=false;
	if (bweSetter != null) {
	    if (keyFrameHolder!=null) {
	    inFlight=keyFrameHolder.isInFlight();
	    if (!inFlight) {
	    Log.info("setting in flight true");
	    keyFrameHolder.setInFlightTrue();
	    }
	    }
	   if (inFlight) {
	       Log.info("skipping keyframe req - one already in flight");
	    }
	    else {
	    bweSetter.requestKeyFrame();
	    }
	}
	else {
	    Log.warn("cant request keyframe - no BWE interface");
	}
	return inFlight;
    }

    public long getKeyframeSeqNo() {
	return keyFrameHolder.getKeyframeSeqNo();
    }
        
    public boolean sendKey(RTPMarkedDataSink a) {
	Log.info("request fresh keyframe...");
	return requestKey();
    }

    void capture(byte[] payload, long stamp, int ssrc, long seqno, int mark) {
	keyFrameHolder.capture(payload, stamp, ssrc, seqno, mark);
    }

    public String getVProfile() {
	String ret=null;
	if (fixedVProfile != null)
  	    ret=fixedVProfile;
	else if(keyFrameHolder!=null)
	    ret=keyFrameHolder.getVProfile();
	// Precedence is fixed profile, then the profile seen in the stream, then defaultVProfile.
	return (ret!=null) ? ret: defaultVProfile;
    }
    
    public int getVHeight() {
	Integer ret=null;
	if(keyFrameHolder!=null)
	    ret=keyFrameHolder.getHeight();
	return (ret!=null) ? ret: 0;
    }
    
    public int getVWidth() {
	Integer ret=null;
	if(keyFrameHolder!=null)
	    ret=keyFrameHolder.getWidth();
	return (ret!=null) ? ret: 0;
    }

    public Pkt getPktWithSeq(long seqno) {
	Pkt ret=null;
	if (keyFrameHolder != null) {
		ret =keyFrameHolder.getSinglePacket(seqno,vtype);
	}
	return ret;
    }

    long oldBWE = 768;
    long eBWE = 768;
    protected BweSetter bweSetter;
    /**
     * bweSetter must already be set, because it is dereferenced before any null check.
     */
    public void updateBWE() {
	Log.verb("BWE update...");
	eBWE = bweSetter.getEffectiveBWE();
	// Starting cap; the result is the lowest estimate over the sinks. Sinks giving 500 and 300
	// yield 300. If no sink has stats, it stays at 10000.
	int abwe = 10000;
	if (vall != null) {
	    for (RTPMarkedDataSink v : vall) {
		Map stats = v.getStatsMap();
		if (stats != null) {
		    Long bwe = (Long) stats.get("bwe");
		    Long ploss = (Long) stats.get("packetloss");
		    if (bwe != null && ploss != null) {
			// eBWE is scaled up by 1000 for recalcBwe and the result scaled back. An eBWE of 768
			// goes in as 768000.
			long nbwe = AbstractRelay.recalcBwe(bwe, eBWE * 1000, ploss);
			nbwe /= 1000;
			Long ssrc=(Long) stats.get("ssrc");
			Log.debug("BWE update from "+ssrc+" nbwe=" + nbwe + " bwe=" + bwe + " eBWE =" + eBWE );
			if (nbwe < abwe) {
			    abwe = (int) nbwe;
			}
		    }
		    else {
			Log.debug("bwe or ploss is null" + bwe + " " + ploss);
		    }
		}
		else {
		    Log.debug("null stats");
		}
	    }
	}
	else {
	    Log.debug("no video senders");
	}
	// Sent only when video sinks exist and the value changed since the last send.
	if (abwe != oldBWE && vall.length > 0) {
	    Log.debug("update bwe");
	    if (bweSetter != null) {       	
		bweSetter.sendBwe(abwe);
	    }
	    oldBWE = abwe;
	}
	else {
	    Log.debug("don't update bwe of " + oldBWE + " abwe=" + abwe);
	}
    }

    public long getEffectiveBWE() {
	// 768 stands in whenever the setter reported zero or a negative value.
	return (eBWE > 0) ? eBWE : 768;
    }

    public void setBweSetter(BweSetter b) {
		// Listeners go on the holder current at this call; setVCodec moves them to a new one.
		if (b instanceof GeometryChangedListener) {
			keyFrameHolder.setOnGeomChange((GeometryChangedListener) b);
		}
		if (b instanceof KeyFrameListener) {
			keyFrameHolder.setOnKeyframe((KeyFrameListener) b);
		}
	// Both values start at the setter's default, so the first update is sent only if the minimum
	// differs from it.
	oldBWE = eBWE = b.getDefaultBwe();
	bweSetter = b;
	Log.info("BWE setter configured at " + oldBWE);
    }

    public void pollBwe(BweSetter b) {
	Log.warn("this api is deprecated - please use setBweSetter()");
	setBweSetter(b);
    }

    public Map[] getVStats() {
	RTPMarkedDataSink[] all = vall;
	Map[] ret = new Map[all.length];
	for (int i = 0; i < all.length; i++) {
	    ret[i] = all[i].getStatsMap();
	}
	return ret;
    }

    public int getVtype() {
	return vtype;
    }

    public String getVcodec() {
	return vcodec;
    }

    public String getAcodec() {
	return acodec;
    }

    public int getAtype() {
	return atype;
    }

    public int getMaxSubs() {
	return maxSubs;
    }

    public void setMaxSubs(int maxSubs) {
	this.maxSubs = maxSubs;
    }
    /**
     * Set on every delivered video packet; stays null until the first one arrives.
     */
    Long videotimestamp;
}
