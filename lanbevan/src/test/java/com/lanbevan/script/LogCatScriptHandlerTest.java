/*
 * Covers LogCatScriptHandler's dataProxy, which turns a line of byte tokens into Longs and reads
 * them as 8-, 4- or 2-byte values in either byte order. It also covers getViewTitle, which prints
 * a request line to standard output, and the stored PID-to-process-name map.
 */
package com.lanbevan.script;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class LogCatScriptHandlerTest {

    @Test
    public void dataProxyParsesALineAndReadsBothByteOrders() {
        LogCatScriptHandler handler = new LogCatScriptHandler();
        // With true the tokens are read as hex, so "ff" gives 255.
        ArrayList<Long> hex = handler.dataProxy.parseDataArray("01 02 03 04 05 06 07 08 ff fe", true);
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 255L, 254L), hex);
        // true reads big-endian, with the first byte most significant; false reads the same eight
        // bytes little-endian.
        assertEquals(0x0102030405060708L, handler.dataProxy.read8Byte(hex, 0, true));
        assertEquals(0x0807060504030201L, handler.dataProxy.read8Byte(hex, 0, false));
        // From offset 4 the bytes are 05 06 07 08.
        assertEquals(Integer.valueOf(0x05060708), handler.dataProxy.read4Bypte(hex, 4, true));
        assertEquals(Integer.valueOf(0x08070605), handler.dataProxy.read4Bypte(hex, 4, false));
        // ff fe read big-endian gives 0xfffe, which as a short is -2.
        assertEquals(Short.valueOf((short) 0xfffe), handler.dataProxy.read2Bypte(hex, 8, true));
        assertEquals(Short.valueOf((short) 0xfeff), handler.dataProxy.read2Bypte(hex, 8, false));
        // With false the tokens are decimal, so "10" gives 10 rather than 16.
        assertEquals(Arrays.asList(10L, 255L), handler.dataProxy.parseDataArray("10 255", false));
    }

    @Test
    public void aViewsTitleIsAskedOfTheHostAsItsTitle() {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        // Standard output is swapped for a buffer to capture the printed line, and the finally
        // puts it back even if the call throws.
        System.setOut(new java.io.PrintStream(printed));
        try {
            new LogCatScriptHandler().getViewTitle("view1");
        } finally {
            System.setOut(out);
        }
        assertEquals("script host: logcat.getViewTitle[view1]", printed.toString().trim());
    }

    @Test
    public void processNamesComeFromTheMap() {
        LogCatScriptHandler handler = new LogCatScriptHandler();
        HashMap<String, String> pids = new HashMap<String, String>();
        pids.put("1234", "com.example.app");
        handler.setPIDProcessNameMap(pids);
        assertEquals("com.example.app", handler.getProcessName("1234"));
        assertEquals(pids, handler.getPIDProcessNameMap());
    }
}
