/*
 * Reads a whole stream into memory and splits it into rows of cells. It first decodes the bytes as
 * UTF-8 and re-decodes them as GBK if any replacement character appears; if GBK is unavailable,
 * the UTF-8 text is kept.
 */
package com.tallavio.zhiji;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** 轻量 CSV 读取器，支持常见引号、逗号、换行和 GBK/UTF-8 自动兜底。 */
public final class Csv {
    private Csv() {}

    public static List<List<String>> read(InputStream input) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        while ((n = input.read(buf)) != -1) bo.write(buf, 0, n);
        byte[] all = bo.toByteArray();
        String text = new String(all, StandardCharsets.UTF_8);
        if (text.contains("\uFFFD")) {
            try { text = new String(all, Charset.forName("GBK")); } catch (Exception ignored) {}
        }
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '"') {
                // Inside quotes, a doubled quote becomes one literal quote, so "b,""c""" yields
                // the cell b,"c"; any other quote just flips the quoted state.
                if (quoted && i + 1 < text.length() && text.charAt(i + 1) == '"') { cell.append('"'); i++; }
                else quoted = !quoted;
            } else if (ch == ',' && !quoted) {
                row.add(cell.toString()); cell.setLength(0);
            } else if ((ch == '\n' || ch == '\r') && !quoted) {
                // CRLF is consumed as one break, and a blank line still yields a row holding one
                // empty cell.
                if (ch == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
                row.add(cell.toString()); cell.setLength(0);
                if (!row.isEmpty()) rows.add(row);
                row = new ArrayList<>();
            } else cell.append(ch);
        }
        // Flushes a last row that has no trailing newline; text that ends in a newline adds
        // nothing here.
        if (cell.length() > 0 || !row.isEmpty()) { row.add(cell.toString()); rows.add(row); }
        return rows;
    }
}
