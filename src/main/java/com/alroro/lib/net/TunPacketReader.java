/*
 * Drains packets from a VPN tun file descriptor on a background thread and discards them. A single
 * shared instance holds the descriptor. start closes any previous descriptor and then launches a
 * thread that reads into an MTU-sized buffer until end of stream or interruption. stop closes the
 * descriptor and clears the running flag.
 */
package com.alroro.lib.net;

import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class TunPacketReader implements Runnable {

    private volatile ParcelFileDescriptor tunFd;
    private Thread thread;
    private int mtu;
    private volatile boolean running = false;
    private static final Object lock = new Object();
    private static TunPacketReader instance;

    private TunPacketReader() {

    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Creates the one shared instance on first use, taking the class lock only when no instance
     * exists yet.
     */
    public static TunPacketReader getInstance() {
        if (instance == null) {
            synchronized (TunPacketReader.class) {
                if (instance == null) {
                    instance = new TunPacketReader();
                }
            }
        }
        return instance;
    }

    public void start(ParcelFileDescriptor fd, int mtu) {
        if (this.tunFd != null) {
            // A restart keeps running true: the soft close stops the old thread and closes its
            // descriptor without clearing the flag.
            closeTunnel(false);
        }
        running = true;
        tunFd = fd;
        this.mtu = mtu;
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        closeTunnel(true);
    }

    @Override
    public synchronized void run() {
        try {
            if (tunFd == null) {
                return;
            }
            FileInputStream fis = new FileInputStream(tunFd.getFileDescriptor());
            // Falls back to 1500 bytes when mtu is zero or negative.
            ByteBuffer buffer = ByteBuffer.allocate(mtu > 0 ? mtu : 1500);
            while (true) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From Android N the channel read waits for data. The buffer is cleared after
                    // each read, so the packet is dropped and the next read starts at position 0.
                    int len = fis.getChannel().read(buffer);
                    ((Buffer) buffer).clear();
                    if (len < 0) {
                        break;
                    }
                } else {
                    boolean idle = true;
                    // Before N the loop polls: it reads only when bytes are available and
                    // otherwise sleeps 250 ms, checking for interruption after each read.
                    if (fis.available() > 0) {
                        int len = fis.read(buffer.array());
                        idle = false;
                        ((Buffer) buffer).clear();
                        if (len < 0 || Thread.interrupted()) {
                            break;
                        }
                    }
                    if (idle) {
                        Thread.sleep(250);
                    }
                }
            }
        } catch (InterruptedException | IOException ignored) {

        } catch (Throwable e) {
            FirebaseCrashlytics.getInstance().log("Exception = " + e.toString());
        }
    }

    private void closeTunnel(boolean hardClose) {
        if (tunFd != null) {
            synchronized (lock) {
                try {
                    // Interrupts the reader thread and waits for it to exit before closing the
                    // descriptor, under a static lock so that two closes do not overlap.
                    thread.interrupt();
                    thread.join();
                    tunFd.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                tunFd = null;
            }
        }
        if (hardClose) {
            running = false;
        }
    }
}
