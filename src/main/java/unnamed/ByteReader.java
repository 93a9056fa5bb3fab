/*
 * Loads a class path resource whole into memory, then hands its bytes out in order from a cursor,
 * throwing EOFException past the end; images skip this and go straight to ImageIO.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/**
 * Reads resource id, the class path file named by the number, big-endian. The resource is read
 * whole through a shared buffer that clearBuffer lets go after loading.
 */
final class ByteReader {
    private static byte[] buffer;
    private final byte[] data;
    private int pos;

    ByteReader(int id) throws IOException {
        try (InputStream in = open(id)) {
            // Made again on the next load after clearBuffer has dropped it.
            if (buffer == null) {
                buffer = new byte[8192];
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            // The stream's -1 at its end stops the copy.
            for (int n; (n = in.read(buffer)) > 0; ) {
                all.write(buffer, 0, n);
            }
            data = all.toByteArray();
        }
    }

    private static InputStream open(int id) throws IOException {
        InputStream in = ByteReader.class.getResourceAsStream("/" + id);
        if (in == null) {
            throw new IOException("no resource " + id);
        }
        return in;
    }

    static void clearBuffer() {
        buffer = null;
    }

    static SpriteFrame loadFrame(int id) throws IOException {
        try (InputStream in = open(id)) {
            return new SpriteFrame(ImageIO.read(in));
        }
    }

    int available() {
        return data.length - pos;
    }

    /**
     * The next byte, 0 to 255.
     */
    int read() throws IOException {
        if (pos >= data.length) {
            throw new EOFException();
        }
        return data[pos++] & 0xff;
    }

    int read(byte[] b, int off, int len) throws IOException {
        // The check comes before the copy, so a short record leaves pos where it was.
        if (len > available()) {
            throw new EOFException();
        }
        System.arraycopy(data, pos, b, off, len);
        pos += len;
        return len;
    }

    short readValue() throws IOException {
        // The high byte comes first: 0x12, 0x34 give 0x1234, and 0xFF, 0xFE give -2.
        return (short) (read() << 8 | read());
    }

    int readIntValue() throws IOException {
        // The mask keeps the low half's sign from filling the top: 0x0001, 0xFFFF give 131071.
        return readValue() << 16 | readValue() & 0xffff;
    }

    void close() {
        // After this, available is 0 and every read throws EOFException.
        pos = data.length;
    }
}
