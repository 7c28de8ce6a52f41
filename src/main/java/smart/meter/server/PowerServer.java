package smart.meter.server;

import android.content.Context;

import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

/**
 * Publishes the current reading over HTTP: every request is answered with {"kw": powerText}.
 */
public class PowerServer extends NanoHTTPD {
    // Set by the analyzer thread on each frame, read by the server's threads.
    public volatile String powerText = "---";

    public PowerServer(Context context, int port) {
        super(port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Every path and method gets the same answer. JSONObject.quote escapes the text and adds
        // the quotes, e.g. {"kw":"1800"}.
        return newFixedLengthResponse(Response.Status.OK, "application/json",
                "{\"kw\":" + JSONObject.quote(powerText) + "}");
    }
}
