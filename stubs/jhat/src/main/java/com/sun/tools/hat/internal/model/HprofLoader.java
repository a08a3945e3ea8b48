// Part of stubs/jhat: a small working replacement for the JDK 8 heap analysis library (not served here).
package com.sun.tools.hat.internal.model;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Parses the records of an HPROF file into a Snapshot. It lives in the model package so that it
 * can build the model's objects, whose constructors are not public.
 */
public class HprofLoader {
    private static final String TYPES = "??L?ZCFDBSIJ";

    private final CountingStream counter;
    private final DataInputStream in;
    private Snapshot snapshot;
    private int idSize;
    private final HashMap<Long, String> strings = new HashMap<Long, String>();
    private final HashMap<Long, Long> classNameIds = new HashMap<Long, Long>();

    private HprofLoader(InputStream stream) {
        counter = new CountingStream(new BufferedInputStream(stream, 1 << 16));
        in = new DataInputStream(counter);
    }

    public static Snapshot load(String path) throws IOException {
        try (InputStream stream = new FileInputStream(path)) {
            return new HprofLoader(stream).read();
        }
    }

    private Snapshot read() throws IOException {
        StringBuilder header = new StringBuilder();
        for (int b = in.readUnsignedByte(); b != 0 && header.length() < 32; b = in.readUnsignedByte()) {
            header.append((char) b);
        }
        if (!header.toString().equals("JAVA PROFILE 1.0.1") && !header.toString().equals("JAVA PROFILE 1.0.2")) {
            throw new IOException("not a heap dump of JAVA PROFILE 1.0.1 or 1.0.2");
        }
        idSize = in.readInt();
        if (idSize != 4 && idSize != 8) {
            throw new IOException("unsupported identifier size " + idSize);
        }
        snapshot = new Snapshot(idSize);
        in.readLong();
        for (int tag = in.read(); tag != -1; tag = in.read()) {
            in.readInt();
            long length = in.readInt() & 0xffffffffL;
            if (tag == 0x01) {
                long id = readId();
                strings.put(id, new String(bytes((int) (length - idSize)), StandardCharsets.UTF_8));
            } else if (tag == 0x02) {
                in.readInt();
                long classId = readId();
                in.readInt();
                classNameIds.put(classId, readId());
            } else if (tag == 0x0C || tag == 0x1C) {
                readHeapDump(counter.pos + length);
            } else {
                // Stack frame and stack trace records are skipped here, along with any other
                // top-level record that is not a string, a class load or a heap dump; jhat's
                // HprofReader can keep frames and traces so that it can show where objects were
                // allocated.
                skip(length);
            }
        }
        return snapshot;
    }

    private void readHeapDump(long end) throws IOException {
        while (counter.pos < end) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                case 0xFF:
                    snapshot.addRoot(readId(), false);
                    break;
                case 0x05: case 0x07:
                    snapshot.addRoot(readId(), true);
                    break;
                case 0x01:
                    snapshot.addRoot(readId(), true);
                    readId();
                    break;
                case 0x04: case 0x06:
                    snapshot.addRoot(readId(), true);
                    in.readInt();
                    break;
                case 0x02: case 0x03: case 0x08:
                    snapshot.addRoot(readId(), true);
                    // The thread serial number and the frame number of these roots are read and
                    // then dropped, while jhat's reader keeps them to tell which thread and frame
                    // hold the root.
                    in.readInt();
                    in.readInt();
                    break;
                case 0xFE:
                    in.readInt();
                    readId();
                    break;
                case 0x20:
                    readClassDump();
                    break;
                case 0x21: {
                    long id = readId();
                    in.readInt();
                    long classId = readId();
                    snapshot.addThing(new JavaObject(id, classId, bytes(in.readInt())));
                    break;
                }
                case 0x22: {
                    long id = readId();
                    in.readInt();
                    int count = in.readInt();
                    long classId = readId();
                    snapshot.addThing(new JavaObjectArray(id, classId, bytes(count * idSize)));
                    break;
                }
                case 0x23: {
                    long id = readId();
                    in.readInt();
                    int count = in.readInt();
                    char type = type(in.readUnsignedByte());
                    snapshot.addThing(new JavaValueArray(id, type, bytes(count * JavaField.sizeOf(type, idSize))));
                    break;
                }
                default:
                    throw new IOException("unknown heap dump record 0x" + Integer.toHexString(tag));
            }
        }
    }

    private void readClassDump() throws IOException {
        long id = readId();
        in.readInt();
        long superId = readId();
        long loaderId = readId();
        for (int i = 0; i < 4; i++) {
            readId();
        }
        int instanceSize = in.readInt();
        int constants = in.readUnsignedShort();
        for (int i = 0; i < constants; i++) {
            in.readUnsignedShort();
            skip(JavaField.sizeOf(type(in.readUnsignedByte()), idSize));
        }
        JavaStatic[] statics = new JavaStatic[in.readUnsignedShort()];
        for (int i = 0; i < statics.length; i++) {
            JavaField field = new JavaField(strings.get(readId()), type(in.readUnsignedByte()));
            statics[i] = new JavaStatic(field, bytes(field.size(idSize)), snapshot);
        }
        JavaField[] fields = new JavaField[in.readUnsignedShort()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new JavaField(strings.get(readId()), type(in.readUnsignedByte()));
        }
        String name = strings.get(classNameIds.get(id));
        name = name == null ? "unknown-class-0x" + Long.toHexString(id) : name.replace('/', '.');
        snapshot.addThing(new JavaClass(snapshot, id, name, superId, loaderId, instanceSize, fields, statics));
    }

    private char type(int code) throws IOException {
        char type = code < TYPES.length() ? TYPES.charAt(code) : '?';
        if (type == '?') {
            throw new IOException("unknown basic type " + code);
        }
        return type;
    }

    private long readId() throws IOException {
        return idSize == 4 ? in.readInt() & 0xffffffffL : in.readLong();
    }

    private byte[] bytes(int count) throws IOException {
        byte[] data = new byte[count];
        in.readFully(data);
        return data;
    }

    private void skip(long count) throws IOException {
        while (count > 0) {
            int skipped = in.skipBytes((int) Math.min(count, Integer.MAX_VALUE));
            if (skipped <= 0) {
                throw new IOException("unexpected end of the heap dump");
            }
            count -= skipped;
        }
    }

    /** Counts the bytes read, since heap dump sub-records carry no length of their own. */
    private static class CountingStream extends FilterInputStream {
        long pos = 0;

        CountingStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            pos += b < 0 ? 0 : 1;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            pos += Math.max(n, 0);
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = super.skip(n);
            pos += skipped;
            return skipped;
        }
    }
}
