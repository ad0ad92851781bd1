/*
 * Builds an XML-escaped copy of a string by walking it one character at a time into a buffer, so
 * the text can sit inside XML markup.
 */
package ru.pelbeno.www;

public class Utils {

    /**
     * Escapes the five characters that XML text cannot hold as they are. null gives "".
     */
    public static String textToXML(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; text != null && i < text.length(); i++) {
            char c = text.charAt(i);
            // An ampersand is escaped wherever it appears, so text that is already escaped, such
            // as &lt;, comes out as &amp;lt;.
            if (c == '&') {
                sb.append("&amp;");
            } else if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c == '"') {
                sb.append("&quot;");
            } else if (c == '\'') {
                sb.append("&apos;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
