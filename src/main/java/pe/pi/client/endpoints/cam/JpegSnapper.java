/*
 * Extends the JPEG pipe camera with a "snap" command that saves the current frame as
 * snaps/<millis>.jpg and appends a name and label entry to a per-instance snaps/<millis>.json log.
 * All file work runs on one single-thread executor, so the log is opened before any snap writes to
 * it and entries keep their order. Any other command is answered by the superclass.
 */
package pe.pi.client.endpoints.cam;

import com.phono.srtplight.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.json.JsonObject;

import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;

/**
 * A test endpoint on top of the jpeg pipe camera which saves the current frame on
 *  { "label": "....", "command": "snap" }
 */
public class JpegSnapper extends JpegPipeCameraEndpoint {

    private FileOutputStream jwriter;
    Executor filewriteExec =  Executors.newSingleThreadExecutor(r -> {return new Thread(r,"JpegSnapperExec");});

    public JpegSnapper(SCTPStream s, String label, SmallScreen lcd) {
        super(s, label, lcd);
        File jfile = new File("snaps/"+System.currentTimeMillis()+".json");
        // If the log cannot be opened, jwriter stays null and snap entries go to the info log
        // instead.
        filewriteExec.execute(() ->{
            try {
                jwriter = new FileOutputStream(jfile);
                Log.info("writing actions to "+jfile.getName());
            } catch (Exception x) {
                jwriter = null;
                Log.warn("cant open  json file .."+x.getMessage());
            }
        });
    }


    @Override
    public JsonObject onJsonMessage(JsonObject jo) {
        JsonObject bret = null;
        String command = jo.getString("command", "none");
        switch (command) {
            // Unknown commands fall through with read and write to the superclass.
            default:
            case "read":
            case "write":
                bret = super.onJsonMessage(jo);
                break;
                
            case "snap":
                // label must be present, because getString without a default throws when the key
                // is missing.
                String lab = jo.getString("label");
                // The frame is fetched on the message thread, so the executor writes this frame
                // even if a newer one arrives before the task runs.
                byte[]data = this.getFrame();
                String name = "snaps/"+System.currentTimeMillis()+".jpg";
                filewriteExec.execute(()-> {
                    try {
                        File outfile = new File(name);
                        try (FileOutputStream writer = new FileOutputStream(outfile)) {
                            writer.write(data);
                        }
                        // Each entry looks like {name:'snaps/1234.jpg', label:'door'} followed by
                        // a comma and newline.
                        String m = "{name:\'"+name+"\', label:\'"+lab +"\'},\n";
                        if (jwriter != null) {
                            jwriter.write(m.getBytes());
                            jwriter.flush();
                        } else {
                            Log.info("{name:\'"+name+"\', label:\'"+lab +"\'}");
                        }
                    } catch (Exception x) {
                        Log.warn("cant write jpegfile.."+x.getMessage());
                    }
                });
                break;
        }
        // snap sends no reply, so bret stays null for it.
        return bret;
    }

}
