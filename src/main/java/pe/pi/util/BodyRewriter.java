package pe.pi.util;

import java.nio.charset.StandardCharsets;

/**
 * Replaces from by to in the body of one URL, and makes HTML pages load the script that the
 * replacement needs ahead of their own scripts.
 */
public class BodyRewriter {

    private final String url;
    private final String from;
    private final String to;
    private final String script;

    public BodyRewriter(String url, String from, String to, String script) {
        this.url = url;
        this.from = from;
        this.to = to;
        this.script = script;
    }

    public byte[] rewrite(String u, byte[] body, String contentType) {
        String text = new String(body, StandardCharsets.UTF_8);
        if (u.equals(url)) {
            return text.replace(from, to).getBytes(StandardCharsets.UTF_8);
        }
        String tag = "<script src=\"" + script + "\"></script>";
        int at = text.contains("<script") ? text.indexOf("<script") : text.indexOf("</head>");
        if (contentType.startsWith("text/html") && at >= 0 && !text.contains(tag)) {
            return (text.substring(0, at) + tag + text.substring(at)).getBytes(StandardCharsets.UTF_8);
        }
        return body;
    }
}
