// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.parser;

import com.sun.tools.hat.internal.model.HprofLoader;
import com.sun.tools.hat.internal.model.Snapshot;

import java.io.IOException;

/** Reads an HPROF heap dump ("JAVA PROFILE 1.0.1" or "1.0.2", 4- or 8-byte ids). */
public class Reader {
    public static Snapshot readFile(String path, boolean callStack, int debugLevel) throws IOException {
        return HprofLoader.load(path);
    }
}
