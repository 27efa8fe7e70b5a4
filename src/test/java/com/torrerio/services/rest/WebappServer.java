package com.torrerio.services.rest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs a webapp folder (default src/main/webapp) in Jetty on a free loopback port, as mvn jetty:run does,
 * and sends requests to it.
 */
public final class WebappServer implements AutoCloseable {

    private final Server server;
    private final HttpClient client = HttpClient.newHttpClient();
    public final String base;

    private WebappServer(Server server) {
        this.server = server;
        // The only connector gets a free port when the server starts, so the port is read after
        // start.
        this.base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public static WebappServer start() throws Exception {
        return start("src/main/webapp");
    }

    /**
     * Starts the webapp; with extra class path folders it loads the project's classes itself (child first),
     * so what those folders hold is seen by this webapp only.
     */
    public static WebappServer start(String webappDir, String... extraClasspath) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Listens on loopback only.
        connector.setHost("localhost");
        server.addConnector(connector);
        WebAppContext webapp = new WebAppContext(webappDir, "/");
        // Without extra folders the webapp uses the test's own class loader first.
        webapp.setParentLoaderPriority(extraClasspath.length == 0);
        if (extraClasspath.length > 0) {
            StringBuilder classpath = new StringBuilder();
            for (String dir : extraClasspath) {
                // Each folder gets a trailing "/" and a comma, e.g. "target/x" becomes "<absolute
                // path>/target/x/,".
                classpath.append(Paths.get(dir).toAbsolutePath()).append("/,");
            }
            webapp.setExtraClasspath(classpath.toString());
        }
        server.setHandler(webapp);
        server.start();
        return new WebappServer(server);
    }

    /**
     * Sends a request; headers are given as name, value pairs.
     */
    public HttpResponse<String> send(String method, String path, String contentType, String body, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            builder.header("Content-Type", contentType);
        }
        // Headers go in name, value pairs, and an unpaired last entry is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            builder.header(headers[i], headers[i + 1]);
        }
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> get(String path, String... headers) throws Exception {
        return send("GET", path, null, null, headers);
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
