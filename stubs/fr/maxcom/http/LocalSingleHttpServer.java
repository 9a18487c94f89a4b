/*
 * Stand-in for LibMedia's fr.maxcom.http.LocalSingleHttpServer, which no registry serves:
 * a small HTTP server on the loopback address that serves local files decrypted through the cipher.
 */
package fr.maxcom.http;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class LocalSingleHttpServer
{
    private Cipher mCipher;
    private HttpServer mServer;

    public void setCipher(Cipher cipher)
    {
        mCipher = cipher;
    }

    public void start() throws IOException
    {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    public void stop()
    {
        mServer.stop(0);
    }

    // The URL under which the server gives the decrypted content of the file at the path
    public String getURL(String path)
    {
        InetSocketAddress address = mServer.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + Uri.encode(path, "/");
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        File file = new File(exchange.getRequestURI().getPath());
        if (!file.isFile())
        {
            exchange.sendResponseHeaders(404, -1);
        }
        else
        {
            exchange.sendResponseHeaders(200, 0);
            try (InputStream in = new CipherInputStream(new FileInputStream(file), mCipher))
            {
                in.transferTo(exchange.getResponseBody());
            }
        }
        exchange.close();
    }
}
