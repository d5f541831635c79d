// Stand-in for the device's local (Unix domain) server sockets, written for this project: see
// DeviceLocalSocket. A Robolectric shadow of LocalServerSocket, registered in
// src/test/resources/robolectric.properties: built on a bound LocalSocket's descriptor, it accepts on
// that socket's loopback TCP listener (with its timeout) and hands each connection out as a LocalSocket.
package device;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.ServerSocket;

@Implements(LocalServerSocket.class)
public class DeviceLocalServerSocket {
    private ServerSocket listener;

    @Implementation
    protected void __constructor__(FileDescriptor descriptor) throws IOException {
        listener = DeviceLocalSocket.listenerOf(descriptor);
        if (listener == null) {
            throw new IOException("not a bound socket");
        }
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        // The accepted socket wraps a loopback TCP connection, not a Unix domain one as on
        // Android.
        LocalSocket accepted = new LocalSocket();
        ((DeviceLocalSocket) Shadow.extract(accepted)).attach(listener.accept());
        return accepted;
    }

    @Implementation
    protected void close() throws IOException {
        listener.close();
    }
}
