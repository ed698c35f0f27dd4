package replacement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * loadfont.php, the font server: part `frame` of the glyph pages of language `fname`. The glyph
 * rows of each two-byte language's glyph set, in the order of its map in the app
 * (/bin/<set>/map.bin), are in stubs/data/fonts/<set>.bin; fonts/fonts.txt names each language's
 * set and its rows per glyph ("code set rows"). Part n is glyphs 256n to 256n+255 of the set, as
 * raw big-endian rows. An unknown language or a part past the last glyph is a 404.
 */
final class Fonts implements Server.Handler {
    public byte[] handle(Server.Request request) throws IOException {
        BufferedReader index = new BufferedReader(new InputStreamReader(new FileInputStream(Server.data("fonts/fonts.txt")), "US-ASCII"));
        try {
            for (String line = index.readLine(); line != null; line = index.readLine()) {
                String[] field = line.split(" ");
                if (field.length == 3 && field[0].equals(request.param("fname"))) {
                    return part(Server.data("fonts/" + field[1] + ".bin"), Integer.parseInt(field[2]), request.param("frame"));
                }
            }
        } finally {
            index.close();
        }
        return null;
    }

    private static byte[] part(File file, int rows, String frame) throws IOException {
        byte[] all = java.nio.file.Files.readAllBytes(file.toPath());
        int size = 256 * rows * 2;
        int start;
        try {
            start = Integer.parseInt(frame) * size;
        } catch (NumberFormatException e) {
            return null;
        }
        if (start < 0 || start >= all.length) {
            return null;
        }
        return Arrays.copyOfRange(all, start, Math.min(all.length, start + size));
    }
}
