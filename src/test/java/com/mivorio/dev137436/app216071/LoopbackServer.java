package com.mivorio.dev137436.app216071;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A server on loopback (port 0) that answers /playlist.m3u with a small .m3u. It can also answer
 * the stations' http://localhost:8000/... locations: route() makes it their HTTP proxy, so the app
 * fetches the URLs as they are written.
 */
class LoopbackServer
{
    /**
     * A titled entry with duration -1 and an untitled 215-second entry whose relative path
     * resolves against the playlist's URL.
     */
    static final String PLAYLIST =
            "#EXTM3U\n#EXTINF:-1,Morning show\nhttp://localhost:8000/morning\n\n#EXTINF:215,\nlate.mp3\n";

    /** While set, a request for the playlist waits: requested opens, then it waits for release. */
    CountDownLatch requested;
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;
    private ProxySelector saved;

    LoopbackServer() throws IOException
    {
        // Port 0 lets the system pick a free port, which url() reports; backlog 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/playlist.m3u", exchange -> {
            // Set requested before the fetch starts; it is read as each playlist request arrives.
            if (requested != null)
            {
                requested.countDown();
                try
                {
                    // Waits at most 10 seconds, so a test that never releases still gets its
                    // response.
                    release.await(10, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = PLAYLIST.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
    }

    /** Answers path with body. */
    void serve(String path, String contentType, byte[] body)
    {
        // createContext throws for a path already registered, so each path can be served once.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
    }

    String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Sends requests for localhost:8000 to this server, or to port when given (0: this server). */
    void route(int port)
    {
        final InetSocketAddress proxy = new InetSocketAddress("127.0.0.1", port != 0 ? port : server.getAddress().getPort());
        saved = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector()
        {
            @Override
            public List<Proxy> select(URI uri)
            {
                boolean local = "localhost".equals(uri.getHost()) && uri.getPort() == 8000;
                return Collections.singletonList(local ? new Proxy(Proxy.Type.HTTP, proxy) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e)
            {
            }
        });
    }

    void close()
    {
        if (saved != null)
        {
            ProxySelector.setDefault(saved);
        }
        // Released first, so a handler still waiting returns; stop(0) then closes without waiting
        // for exchanges.
        release.countDown();
        server.stop(0);
    }
}
