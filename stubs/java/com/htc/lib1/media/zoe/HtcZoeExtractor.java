// Stand-in for the HTC Zoe file library (lib1.media.zoe): reads the HTC data blocks that a Zoe JPEG or MP4 carries.
package com.htc.lib1.media.zoe;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds data blocks appended after a JPEG or after an MP4's last top-level box: each block is a
 * 4-byte type tag, a 4-byte big-endian length and the data. Metadata blocks ("ZCVR" …) hold a
 * 4-byte big-endian int. A file with no such blocks is no Zoe.
 */
public class HtcZoeExtractor {
    private File mFile;
    private final List<String> mTypes = new ArrayList<>();
    private final List<long[]> mBlocks = new ArrayList<>();

    public void setDataSource(String path) throws IOException, IllegalArgumentException {
        if (path == null) throw new IllegalArgumentException("path is null");
        mFile = new File(path);
        mTypes.clear();
        mBlocks.clear();
        try (RandomAccessFile f = new RandomAccessFile(mFile, "r")) {
            long pos = jpegEnd(f);
            if (pos < 0) pos = mp4End(f);
            while (pos > 0 && pos + 8 <= f.length()) {
                f.seek(pos);
                byte[] tag = new byte[4];
                f.readFully(tag);
                long len = f.readInt() & 0xffffffffL;
                if (pos + 8 + len > f.length()) break;
                mTypes.add(new String(tag, StandardCharsets.US_ASCII));
                mBlocks.add(new long[] {pos + 8, len});
                pos += 8 + len;
            }
        }
    }

    /** Offset just after the JPEG's end-of-image marker, or -1. */
    private static long jpegEnd(RandomAccessFile f) throws IOException {
        if (f.length() < 4 || f.readUnsignedShort() != 0xFFD8) return -1;
        int prev = 0;
        for (long p = 2; p < f.length(); p++) {
            int b = f.read();
            if (prev == 0xFF && b == 0xD9) return p + 1;
            prev = b;
        }
        return -1;
    }

    /** Offset just after the last whole top-level box of an MP4 (a file that starts with an "ftyp" box), or -1. */
    private static long mp4End(RandomAccessFile f) throws IOException {
        long pos = 0;
        while (pos + 8 <= f.length()) {
            f.seek(pos);
            long size = f.readInt() & 0xffffffffL;
            if (f.readInt() != 0x66747970 && pos == 0) return -1;
            if (size == 1 && pos + 16 <= f.length()) size = f.readLong();
            if (size < 8 || pos + size > f.length()) break;
            pos += size;
        }
        return pos;
    }

    public boolean isZoe() { return !mBlocks.isEmpty(); }

    public IHtcData extractHtcDataInformation(final String type) {
        final List<long[]> found = new ArrayList<>();
        for (int i = 0; i < mTypes.size(); i++) if (mTypes.get(i).equals(type)) found.add(mBlocks.get(i));
        if (found.isEmpty()) return null; // no such block: a plain file
        return new IHtcData() {
            public int getCounts() { return found.size(); }
            public long getOffset(int index) { return index >= 0 && index < found.size() ? found.get(index)[0] : -1; }
            public int getLength(int index) { return index >= 0 && index < found.size() ? (int) found.get(index)[1] : 0; }
        };
    }

    public InputStream extractHtcDataByIndex(String type, int index) {
        IHtcData info = extractHtcDataInformation(type);
        if (info == null || index < 0 || index >= info.getCounts()) return null;
        try (RandomAccessFile f = new RandomAccessFile(mFile, "r")) {
            byte[] data = new byte[info.getLength(index)];
            f.seek(info.getOffset(index));
            f.readFully(data);
            return new ByteArrayInputStream(data);
        } catch (IOException e) {
            return null;
        }
    }

    public int extractHtcDataCounts(String type) {
        IHtcData info = extractHtcDataInformation(type);
        return info == null ? 0 : info.getCounts();
    }

    public byte[] extractHtcDataByIndexAsByteArray(String type, int index) throws IOException {
        InputStream in = extractHtcDataByIndex(type, index);
        return in == null ? null : in.readAllBytes();
    }

    /** True when the file carries a metadata block of this type. */
    public boolean isMetadataExist(String type) { return mTypes.contains(type); }

    public int extractHtcMetadataAsInt(String type) {
        InputStream in = extractHtcDataByIndex(type, 0);
        if (in == null) return -1;
        try {
            byte[] b = in.readNBytes(4);
            return b.length < 4 ? -1 : ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
        } catch (IOException e) {
            return -1;
        }
    }

    /** The metadata block of this type as text, or null when absent. */
    public String extractHtcMetadataAsString(String type) {
        try {
            byte[] b = extractHtcDataByIndexAsByteArray(type, 0);
            return b == null ? null : new String(b, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }

    public void release() { mFile = null; mTypes.clear(); mBlocks.clear(); }
}
