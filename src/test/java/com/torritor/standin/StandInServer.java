package com.torritor.standin;

import com.pelvalia.mobileapilib.R;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;

/**
 * Runs the stand-in server (stubs/server) in this JVM for tests, on the port of the app's Prod base
 * URL. Call start() in a @Before; the first call starts it, later ones find it running.
 */
public final class StandInServer {

    private static HttpServer _server;

    private StandInServer() {
    }

    public static synchronized void start() throws IOException {
        if (_server == null) {
            try {
                _server = Server.start(baseUrl().getPort());
            } catch (BindException e) {
                // Already started, by another Robolectric sandbox of this JVM or by hand.
            }
        }
    }

    /** Takes the server down, to test the app without it; start() brings it back. */
    public static synchronized void stop() {
        if (_server != null) {
            _server.stop(0);
            _server = null;
        }
    }

    /** The request lines the server received lately, one a line: "METHOD /prod/path?query body". */
    public static String received() throws IOException {
        try (InputStream in = new URL(baseUrl(), "_log").openStream()) {
            return IOUtils.toString(in, "UTF-8");
        }
    }

    private static URL baseUrl() throws IOException {
        return new URL(RuntimeEnvironment.getApplication().getString(R.string.mobileapi_base_url_prod));
    }
}
