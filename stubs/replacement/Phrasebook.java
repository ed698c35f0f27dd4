package replacement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * topics.php and getphrase.php, the phrasebook server: the topic tree of a language
 * (cmd=get_tree), the phrases of one topic (cmd=get_topic&topicid=t) and a phrase's translation
 * with its sound (getphrase.php?cmd=getsnd&snd_id=id&phr_lang=l), built from
 * stubs/data/phrasebook/<lang>.txt ("= topic", "- subtopic", "<id> <phrase>", the same ids in
 * every language). Texts go out as the program reads them: glyph codes, one byte each, for the
 * single-byte languages and 16-bit units for the two-byte ones (glyph code below 256, else the
 * code point); a translation is always in 16-bit units. The sound is a blank placeholder,
 * phrasebook/silence.amr (AMR-NB NO_DATA frames), the same for every phrase.
 */
final class Phrasebook implements Server.Handler {
    private static final String WIDE = " ch_si ch_tr jp ko ar ";
    /** The letters of glyph codes 96 and up, in code order (TextRenderer.charToCode); 0 = no letter */
    private static final String LATIN = "ÄäÖöÜüß\0ÀàÂâÆæÇçÈèÉéÊêËëÎîÏïÔôŒœÙùÛûŸÿ\0ŠšŽžÅå\0ìòó\0ÁáÓõú«º»\0¿\0íñ¡ğİıŞş";

    public byte[] handle(Server.Request r) throws IOException {
        boolean sound = r.path.endsWith("getphrase.php");
        String lang = sound && r.param("phr_lang").length() > 0 ? r.param("phr_lang") : r.param("lang");
        File file = Server.data("phrasebook/" + lang + ".txt");
        String cmd = r.param("cmd");
        String fail = sound ? "ERR1" : cmd.equals("get_tree") ? "VTGETTREE|1|" : "VTGETTOPIC|1|";
        if (!file.isFile() || !(sound ? cmd.equals("getsnd") : cmd.equals("get_tree") || cmd.equals("get_topic"))) {
            return fail.getBytes("ISO-8859-1");
        }
        List<String> lines = Files.readAllLines(file.toPath(), java.nio.charset.StandardCharsets.UTF_8);
        boolean wide = WIDE.indexOf(" " + lang + " ") >= 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (sound) {
            for (String line : lines) {
                if (line.startsWith(r.param("snd_id") + " ") && Character.isDigit(line.charAt(0))) {
                    // the translation and its 0 end (TextRenderer stops there), then the 2 bytes the program skips
                    text(out, line.substring(line.indexOf(' ') + 1), true);
                    unit(out, 0, true);
                    unit(out, 0, true);
                    byte[] amr = Files.readAllBytes(Server.data("phrasebook/silence.amr").toPath());
                    // XOR-chained after the 6-byte "#!AMR\n" header: e[j] = p[j] ^ p[j+1], the last byte as is
                    for (int j = 6; j < amr.length - 1; j++) {
                        amr[j] ^= amr[j + 1];
                    }
                    byte[] block = out.toByteArray();
                    out.reset();
                    out.write((block.length + "|").getBytes("ISO-8859-1"));
                    out.write(block);
                    out.write(amr, 6, amr.length - 6);
                    return out.toByteArray();
                }
            }
            return fail.getBytes("ISO-8859-1");
        }
        boolean tree = cmd.equals("get_tree");
        out.write((tree ? "VTGETTREE|0|" : "VTGETTOPIC|0|").getBytes("ISO-8859-1"));
        if (tree) {
            unit(out, '[', wide);
            text(out, lang, wide);
            unit(out, 0, wide);
        }
        int topic = -1;
        int wanted = tree ? -1 : Integer.parseInt(r.param("topicid"));
        boolean inSub = false;
        for (String line : lines) {
            char kind = line.length() > 0 ? line.charAt(0) : '#';
            String text = line.substring(line.indexOf(' ') + 1);
            if (kind == '#' || kind != '=' && !tree && topic != wanted) {
                continue;
            }
            if (inSub && kind != '-' && kind != '=') {
                // TEXT '\' FIELD2 '\' UID '|' ID '\n'; FIELD2 is empty, UID and ID are single bytes
                if (!tree) {
                    text(out, text, wide);
                    unit(out, '\\', wide);
                    unit(out, '\\', wide);
                    String id = line.substring(0, line.indexOf(' '));
                    out.write((lang + id + "|" + id + "\n").getBytes("ISO-8859-1"));
                }
                continue;
            }
            if (inSub) {
                unit(out, ']', wide); // closes a subtopic (tree) or a section (topic)
            }
            inSub = kind == '-';
            if (kind == '=' && tree && topic >= 0) {
                unit(out, ']', wide); // closes the previous topic
            }
            topic += kind == '=' ? 1 : 0;
            if (tree || inSub) {
                unit(out, '[', wide);
            }
            if (tree) {
                text(out, text, wide);
                unit(out, 0, wide);
            }
        }
        if (tree ? topic < 0 : wanted > topic) {
            return fail.getBytes("ISO-8859-1");
        }
        if (inSub) {
            unit(out, ']', wide);
        }
        if (tree) {
            unit(out, ']', wide);
            unit(out, ']', wide);
        }
        return out.toByteArray();
    }

    private static void unit(ByteArrayOutputStream out, int unit, boolean wide) {
        if (wide) {
            out.write(unit >> 8);
        }
        out.write(unit);
    }

    private static void text(ByteArrayOutputStream out, String text, boolean wide) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int latin = LATIN.indexOf(c);
            int code = c == ' ' ? 95 : c > ' ' && c <= '~' ? c - 32 : c >= '\u0410' && c <= '\u044f' ? 192 + c - 0x410
                    : latin >= 0 ? 96 + latin : wide ? c : -1;
            if (code < 0) {
                throw new IllegalArgumentException("no glyph code for " + c);
            }
            unit(out, code, wide);
        }
    }
}
