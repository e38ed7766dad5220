/*
 * Runs each download against a local HTTP server and checks what Probe hands back on the game
 * loop: the status-and-body string, the byte counts, failures and cancelling.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

public class DownloadTest {

    // Answers with the method, the X-Pipe header and the body it was sent; /chunked without a Content-Length,
    // /slow after a while, /short with a Content-Length past its end, anything else with 404
    private static String serve() throws Exception {
        // Port 0 takes any free port, and serve puts the chosen one in the URL it returns.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                body.write(b);
            }
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Pipe") + " "
                    + body).getBytes();
            if (path.equals("/slow")) {
                BaseCanvas.pause(1000);
            }
            int status = path.equals("/missing") ? 404 : 200;
            // A length of 0 makes HttpServer send the body chunked, and five past the real length
            // leaves the client short.
            exchange.sendResponseHeaders(status,
                    path.equals("/chunked") ? 0 : path.equals("/short") ? answer.length + 5 : answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Fails unless the result arrived on the loop thread, and clears it so the next download's
     * result is not mistaken for this one.
     */
    private static String await(Probe probe) {
        Host.waitFor(() -> probe.download != null);
        assertTrue(probe.downloadOnLoop);
        String result = probe.download;
        probe.download = null;
        return result;
    }

    @Test
    public void downloadsReachOnDownloadCompleteFromTheGameLoop() throws Exception {
        String url = serve();
        Probe probe = new Probe();
        probe.download(url + "/fixed", "X-Pipe: red\nAccept: text/plain");
        assertEquals("200 GET red ", await(probe));
        // The eight bytes are the body "GET red ", with no request body after the last space.
        assertEquals(8, probe.getDownloadedBytes());
        probe.downloadWithBody(url + "/fixed", "X-Pipe:  blue ", "flow".getBytes());
        // The padded header reaches the server as blue, and the posted bytes end the answer.
        assertEquals("200 POST blue flow", await(probe));
        probe.download(url + "/chunked", null);
        assertEquals("200 GET null ", await(probe));
        assertEquals(9, probe.getDownloadedBytes());
        probe.download(url + "/missing", null);
        assertEquals("404 null", await(probe));
        // a body that ends before its Content-Length is a failure, not a success
        probe.download(url + "/short", null);
        assertEquals("-12 null", await(probe));
        // The server holds /slow for a second before answering, so the cancel comes first. The 1.5
        // s wait outlasts that answer, and no result may arrive.
        probe.download(url + "/slow", null);
        probe.cancelDownload();
        assertEquals(0, probe.getDownloadedBytes());
        BaseCanvas.pause(1500);
        assertNull(probe.download);
    }
}
