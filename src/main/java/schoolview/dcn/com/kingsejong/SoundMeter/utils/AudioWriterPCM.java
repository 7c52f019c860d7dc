/*
 * Streams sample buffers into one file at a time. open creates the folder and a buffered file
 * stream, each write appends a buffer, and close flushes and drops the stream. When open fails,
 * the stream stays null and write and close do nothing.
 */
package schoolview.dcn.com.kingsejong.SoundMeter.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes recorded samples as raw 16-bit little-endian PCM to "<name>.pcm" in the given folder.
 */
public class AudioWriterPCM {

    private final String folder;
    private OutputStream out;

    public AudioWriterPCM(String folder) {
        this.folder = folder;
    }

    public void open(String name) {
        File dir = new File(folder);
        // The result is ignored; if the folder cannot be made, the FileOutputStream constructor
        // throws, and that is caught below.
        dir.mkdirs();
        try {
            out = new BufferedOutputStream(new FileOutputStream(new File(dir, name + ".pcm")));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void write(short[] samples) {
        if (out == null) {
            return;
        }
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            // The low byte goes first. Example: 0x1234 becomes 0x34, 0x12, and -1 becomes 0xFF,
            // 0xFF because >> keeps the sign.
            bytes[i * 2] = (byte) samples[i];
            bytes[i * 2 + 1] = (byte) (samples[i] >> 8);
        }
        try {
            out.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Cleared so that a second close returns early.
        out = null;
    }
}
