/*
 * Moves text and BeanVpnServer lists between memory and files through readBytes and writeBytes,
 * optionally passing the bytes through CryptoUtils' AES encryption or decryption on the way. Text
 * calls throw IOException. Server-list calls swallow failures: reads return null and writes print
 * the stack trace, so callers cannot tell a missing file from a corrupt or undecryptable one.
 */
package com.alroro.lib.vpn;

import android.content.Context;

import com.alroro.lib.model.BeanVpnServer;
import com.alroro.lib.stat.util.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Text and server lists in files, plain or encrypted with CryptoUtils' AES bytes (the first 24
 * characters of the key). Server lists are Java-serialized; their reads return null on any
 * failure.
 */
public class EncryptedFileIO {
    public static String read(String path, String charset) throws IOException {
        // An unsupported charset name throws UnsupportedEncodingException, which is an
        // IOException.
        return new String(readBytes(path), charset);
    }

    public static void write(String path, String text, String charset) throws IOException {
        writeBytes(path, text.getBytes(charset));
    }

    /**
     * Returns null when the file does not decrypt with the key.
     */
    public static String readEncrypted(Context context, String path, String charset, String key, String prefKey) throws IOException {
        // A read failure still throws; only a failed decryption becomes null.
        byte[] data = CryptoUtils.decryptAesBytesLogged(context, readBytes(path), key, prefKey);
        return data == null ? null : new String(data, charset);
    }

    public static void writeEncrypted(String path, String text, String charset, String key) throws IOException {
        writeBytes(path, CryptoUtils.encryptAesBytes(text.getBytes(charset), key));
    }

    public static List<BeanVpnServer> readServers(String path) {
        try {
            return toServers(readBytes(path));
        } catch (Exception e) {
            return null;
        }
    }

    public static List<BeanVpnServer> readServersEncrypted(Context context, String path, String key, String prefKey) {
        try {
            // A failed decryption gives null data, and building the input stream on it throws,
            // which the catch turns into null.
            return toServers(CryptoUtils.decryptAesBytesLogged(context, readBytes(path), key, prefKey));
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeServers(String path, List<BeanVpnServer> servers) {
        try {
            writeBytes(path, toBytes(servers));
        } catch (IOException e) {
            // Write failures are only printed; the caller gets no signal.
            e.printStackTrace();
        }
    }

    public static void writeServersEncrypted(String path, List<BeanVpnServer> servers, String key) {
        try {
            writeBytes(path, CryptoUtils.encryptAesBytes(toBytes(servers), key));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<BeanVpnServer> toServers(byte[] data) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return (List<BeanVpnServer>) in.readObject();
        } finally {
            in.close();
        }
    }

    private static byte[] toBytes(List<BeanVpnServer> servers) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // Copying into an ArrayList gives the stream one concrete list class, whatever list the
        // caller passed. toServers casts it back to List.
        out.writeObject(new ArrayList<>(servers));
        // Closing flushes the object stream's buffer into bytes; without it toByteArray would miss
        // the tail.
        out.close();
        return bytes.toByteArray();
    }

    private static byte[] readBytes(String path) throws IOException {
        FileInputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 only at end of file, and each pass copies just the len bytes it
            // filled.
            for (int len = in.read(buffer); len != -1; len = in.read(buffer)) {
                bytes.write(buffer, 0, len);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Null data means encryption failed, and the file is left as it was.
     */
    private static void writeBytes(String path, byte[] data) throws IOException {
        // Checked before opening, because FileOutputStream empties an existing file as soon as it
        // opens.
        if (data == null) {
            throw new IOException("Encryption failed for " + path);
        }
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
