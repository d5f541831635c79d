// Stand-in for the device's local (Unix domain) sockets, written for this project: under Robolectric
// LocalSocket cannot bind, and a socket path under the cache folder is longer than a Unix socket path
// may be. A Robolectric shadow of LocalSocket, registered in src/test/resources/robolectric.properties:
// bind listens on a loopback TCP port and writes that port into the file at the socket's path, where
// the OpenVPN stand-in reads it; an accepted or connected socket is a TCP socket. DeviceLocalServerSocket
// accepts on the listener that getFileDescriptor() names.
package device;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(LocalSocket.class)
public class DeviceLocalSocket {
    private static final Map<FileDescriptor, ServerSocket> listeners = Collections.synchronizedMap(new WeakHashMap<>());

    private volatile ServerSocket listener;
    private volatile Socket socket;
    private FileDescriptor descriptor;
    private volatile boolean closed;

    static ServerSocket listenerOf(FileDescriptor descriptor) {
        return listeners.get(descriptor);
    }

    void attach(Socket accepted) {
        socket = accepted;
    }

    @Implementation
    protected void bind(LocalSocketAddress endpoint) throws IOException {
        ServerSocket bound = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The address's namespace is ignored and its name is taken as a file path, whereas Android
        // binds a Unix domain socket in that namespace.
        try (Writer out = new FileWriter(endpoint.getName())) {
            out.write(bound.getLocalPort() + "\n");
        } catch (IOException e) {
            bound.close();
            throw e;
        }
        listener = bound;
    }

    @Implementation
    protected boolean isBound() {
        return listener != null || socket != null;
    }

    @Implementation
    protected void setSoTimeout(int timeout) throws IOException {
        if (listener != null) {
            listener.setSoTimeout(timeout);
        } else if (socket != null) {
            socket.setSoTimeout(timeout);
        }
    }

    @Implementation
    protected synchronized FileDescriptor getFileDescriptor() {
        if (descriptor == null && listener != null) {
            // This descriptor holds no open file; it only keys the listener for
            // DeviceLocalServerSocket, and it stays null for a socket that is not listening.
            descriptor = new FileDescriptor();
            listeners.put(descriptor, listener);
        }
        return descriptor;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return connected().getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return connected().getOutputStream();
    }

    private Socket connected() throws IOException {
        if (socket == null) {
            throw new IOException("socket not connected");
        }
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        closed = true;
        if (listener != null) {
            listener.close();
        }
        if (socket != null) {
            socket.close();
        }
    }

    @Implementation
    protected boolean isClosed() {
        return closed;
    }
}
