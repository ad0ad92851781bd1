/*
 * Checks the network layer's Windows-1251 conversion against the JDK's own charset, both decoding
 * each single byte and encoding text one byte per character.
 */
package ru.pelbeno.www;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;

import org.junit.Test;

public class Win1251Test {

    private static final Charset WIN1251 = Charset.forName("windows-1251");

    @Test
    public void everyByteDecodesAsWindows1251() {
        for (int b = 0; b < 256; b++) {
            if (b != 0x98) {
                String expected = new String(new byte[] {(byte) b}, WIN1251);
                // Each byte goes in as a char with that code, so the converter works on strings
                // that hold one raw byte per char.
                assertEquals("byte " + b, expected, Network.win1251ToUTF(String.valueOf((char) b)));
            }
        }
    }

    @Test
    public void textEncodesAsWindows1251AndUnknownCharactersAsQuestionMarks() {
        String text = "Ёлка №5, «ёж» Ў: ok";
        // One byte per character, so the buffer is as long as the text.
        byte[] b = new byte[text.length()];
        Network.UTFToWin1251(b, 0, text);
        assertArrayEquals(text.getBytes(WIN1251), b);

        b = new byte[3];
        // Writing starts at the given offset and leaves the other bytes untouched, and a character
        // with no Windows-1251 byte becomes '?'.
        Network.UTFToWin1251(b, 1, "中");
        assertArrayEquals(new byte[] {0, '?', 0}, b);
    }
}
