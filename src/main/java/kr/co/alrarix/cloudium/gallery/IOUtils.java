/*
 * Stream helpers: read drains a stream into a String, the copy overloads move bytes in 4096-byte
 * chunks between streams, files and strings, and close shuts a resource while ignoring its errors.
 * Only the helpers that open a stream themselves close it.
 */
package kr.co.alrarix.cloudium.gallery;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public abstract class IOUtils {

    /**
     * Decodes with the platform default charset, 1024 chars at a time, and closes the reader, and
     * so in, even when reading fails.
     */
    public static String read(InputStream in) throws IOException {
        InputStreamReader r = null;
        try {
            r = new InputStreamReader(in);
            StringBuilder result = new StringBuilder();
            char[] scratch = new char[1024];
            while (true) {
                int len = r.read(scratch);
                if (len == -1) {
                    break;
                }
                result.append(scratch, 0, len);
            }
            return result.toString();
        } finally {
            close(r);
        }
    }

    /**
     * Flushes and closes neither stream; the caller owns both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] scratch = new byte[4096];
        while (true) {
            int len = in.read(scratch);
            if (len == -1) {
                break;
            }
            out.write(scratch, 0, len);
        }
    }

    /**
     * Closes only the file stream it opened; out stays open.
     */
    public static void copy(File in, OutputStream out) throws IOException {
        BufferedInputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(in));
            copy(is, out);
        } finally {
            close(is);
        }
    }

    /**
     * The buffered stream is flushed before it is closed, so a failed write is thrown.
     */
    public static void copy(InputStream in, File out) throws IOException {
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(out));
            copy(in, os);
            os.flush();
        } finally {
            close(os);
        }
    }

    /**
     * Encodes with the platform default charset.
     */
    public static void copy(String str, OutputStream out) throws IOException {
        out.write(str.getBytes());
    }

    /**
     * Accepts null, and a failing close is swallowed so it can sit in finally blocks.
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) { /* ignore */ }
        }
    }
}
