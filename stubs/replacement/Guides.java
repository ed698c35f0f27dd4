package replacement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * getallguides.php and guides.php, the city guide server: the guides are the files
 * stubs/data/guides/<guide name>.txt (a title line, "= section", "- page title" or a lone "-" for an
 * untitled page, then the page's text lines). get_all_guides_list lists the guides whose name ends
 * in "-<lang>", get_tree sends a guide's sections and page titles, get_guide_page one page's text,
 * all in glyph code; pay_guide is a purchase and answers unpaid. A guide, section or page the data
 * lacks gives VTERROR2, a request the server cannot read VTERROR0.
 */
final class Guides implements Server.Handler {
    public byte[] handle(Server.Request request) throws IOException {
        String cmd = request.param("cmd");
        String reply;
        if (cmd.equals("get_all_guides_list")) {
            StringBuilder list = new StringBuilder();
            String[] names = Server.data("guides").list();
            Arrays.sort(names);
            for (String name : names) {
                if (name.endsWith("-" + request.param("lang") + ".txt")) {
                    list.append(name.substring(0, name.length() - 4)).append(';');
                }
            }
            reply = list.length() == 0 ? "VTERROR2" : "VTGETGUIDELIST|0|" + list;
        } else if (cmd.equals("pay_guide")) {
            reply = "VTPAYGUIDE|1|";
        } else if (!cmd.equals("get_tree") && !cmd.equals("get_guide_page")) {
            reply = "VTERROR0";
        } else {
            reply = guide(cmd, request);
        }
        return reply.getBytes("ISO-8859-1");
    }

    private static String guide(String cmd, Server.Request request) throws IOException {
        File file = Server.data("guides/" + request.param("guidename") + ".txt");
        if (request.param("guidename").indexOf('/') >= 0 || !file.isFile()) {
            return "VTERROR2";
        }
        // sections.get(s) holds the section name, then per page its title and its text
        List<List<String[]>> sections = new ArrayList<List<String[]>>();
        String title = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                List<String[]> section = sections.isEmpty() ? null : sections.get(sections.size() - 1);
                if (line.startsWith("#")) {
                    continue;
                } else if (title == null) {
                    title = line;
                } else if (line.startsWith("= ")) {
                    sections.add(new ArrayList<String[]>());
                    sections.get(sections.size() - 1).add(new String[] {line.substring(2), ""});
                } else if (line.startsWith("-")) {
                    String page = line.substring(1).trim();
                    section.add(new String[] {page.length() == 0 ? "Null" : page, ""});
                } else {
                    String[] page = section.get(section.size() - 1);
                    page[1] += page[1].length() == 0 ? line : "\n" + line;
                }
            }
        } finally {
            in.close();
        }
        if (cmd.equals("get_tree")) {
            StringBuilder tree = new StringBuilder("VTGETTREE|0|").append(glyphs(title)).append('\\');
            for (List<String[]> section : sections) {
                for (String[] page : section) {
                    tree.append(glyphs(page[0])).append('\\');
                }
                tree.append("]\\");
            }
            return tree.toString();
        }
        int sec, page;
        try {
            sec = Integer.parseInt(request.param("secid"));
            page = Integer.parseInt(request.param("pageid"));
        } catch (NumberFormatException e) {
            return "VTERROR0";
        }
        if (sec < 0 || sec >= sections.size() || page < 0 || page + 1 >= sections.get(sec).size()) {
            return "VTERROR2";
        }
        return "VTGETGUIDEPAGE|0|" + glyphs(sections.get(sec).get(page + 1)[1]);
    }

    /** ASCII text in the font's glyph code: space 95, newline 92, other printable characters less 32 */
    private static String glyphs(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            out.append(c == ' ' ? (char) 95 : c == '\n' ? (char) 92 : (char) (c - 32));
        }
        return out.toString();
    }
}
