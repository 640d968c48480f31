/*
 * Records one timed run as a start time, an end time and an ordered list of named TimeSpan
 * segments. addSegment opens a segment and closes a differently named open one at the same
 * instant, endSegment fixes the run's end once and closes the last segment at it, and currentName
 * reads the last segment's tag. toMap flattens the run and each segment's own map into HashMaps
 * keyed by strings from decodeString, while equals, hashCode and default serialization cover the
 * same three instance fields.
 */
package com.branevel;

import com.selnofen.core.log.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

final class TimeTrace implements MapConvertible<String, Object>, Serializable {
    /**
     * An endTime of 0 means the run has not ended; endSegment writes it only while it is still 0.
     */
    long startTime;
    long endTime;
    /**
     * Raw list of TimeSpan, null until the first addSegment; equals treats null and an empty list
     * as different.
     */
    private ArrayList segments;

    /**
     * Leaves segments null, so currentName returns null and toMap omits the timeline until
     * addSegment runs.
     */
    TimeTrace(long firstSeen) {
        startTime = firstSeen;
    }

    TimeTrace(String name, long firstSeen) {
        startTime = firstSeen;
        addSegment(name, firstSeen);
    }

    final void addSegment(String name, long swappedAt) {
        // collect segments in order
        if (segments == null) {
            segments = new ArrayList<>();
        }
        // only add segment if not already in progress.
        if (segments.size() > 0) {
            TimeSpan last = (TimeSpan)segments.get(segments.size() - 1);
            // A segment counts as open when its start or its end is 0, so one begun at time 0 is
            // treated as open.
            boolean hasClosedOut = (last.startTime != 0) && (last.endTime != 0);
            if (!hasClosedOut) {
                // Repeating the open segment's name does nothing: addSegment("a", 10) then
                // addSegment("a", 20) keeps the single segment built at 10, while addSegment("b",
                // 30) then ends "a" at 30 and opens "b" at 30.
                if (name.equals(last.tag)) {
                    return;
                } else {
                    last.setEndTime(swappedAt);
                }
            }
        }

        // Reached for the first segment, after closing a differing open one, or when the last is
        // already closed, so a closed segment's name can appear again.
        TimeSpan segment = new TimeSpan(name, swappedAt);
        segments.add(segment);
    }

    final void endSegment(long swappedAt) {
        // warning texts below are decoded but never emitted
        if (swappedAt < startTime) {
            byte b = (byte) (seed - 4);
            // seed is 55 after initStringTable, so b is 51 and decodeString builds 52 characters.
            String message = decodeString(b, (short) b, stringTable[17]);
        }
        // Only the first call sets the end; later calls keep the earlier time and fall to the
        // branch below.
        if (endTime == 0) {
            endTime = swappedAt;
        } else {
            String message = decodeString((byte) -stringTable[44], 80, stringTable[17]);
            Object[] args = {endTime};
        }
        if ((segments != null) && (segments.size() > 0)) {
            TimeSpan segment = (TimeSpan)segments.get(segments.size() - 1);
            // Uses the stored endTime rather than swappedAt, so endSegment(50) followed by
            // endSegment(70) leaves the last segment ending at 50.
            segment.setEndTime(endTime);
            if (endTime < startTime) {
                String message = decodeString((short) 65, 145, stringTable[17]);
                Object[] args = {segment.tag};
            }
        }
        // The stored end can precede startTime when the first endSegment call passed an earlier
        // time.
        if (endTime < startTime) {
            byte b = (byte) (seed - 4);
            String message = decodeString(b, (short) b, stringTable[17]);
        }
    }

    final String currentName() {
        // Tag of the most recent segment, open or closed; null when none has been added.
        return ((segments != null) && (segments.size() != 0)) ? ((TimeSpan)segments.get(
                segments.size() - 1)).tag : null;
    }

    @Override
    public final HashMap toMap() {
        HashMap properties = new HashMap();
        byte b3 = (byte) (stringTable[92] + 1);
        // Both times go in as boxed Long values, including an endTime still at 0.
        properties.put(decodeString(b3, b3, b3), startTime);
        byte b5 = (byte) (stringTable[92] + 1);
        properties.put(decodeString(b5, b5, stringTable[11]), endTime);
        if (segments != null) {
            // Each TimeSpan becomes its own map in list order, giving a list of maps under one
            // key.
            ArrayList timeLine = new ArrayList();
            Iterator iterator = segments.iterator();
            // noinspection WhileLoopReplaceableByForEach
            while (iterator.hasNext()) {
                timeLine.add(((TimeSpan) iterator.next()).toMap());
            }
            byte b7 = stringTable[0];
            byte b8 = (byte) (stringTable[92] + 1);
            properties.put(decodeString(b7, b8, b7), timeLine);
        }
        if (endTime < startTime) {
            // warning text is decoded but never emitted
            byte b10 = (byte) (seed - 4);
            String s8 = decodeString(b10, (short) b10, stringTable[17]);
            return properties;
        }
        return properties;
    }

    /**
     * Default serialization writes startTime, endTime and segments but not the static table or
     * seed; every TimeSpan held must be Serializable or writing throws NotSerializableException.
     */
    private void writeObject(ObjectOutputStream oos)
            throws IOException {
        oos.defaultWriteObject();
    }

    private void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        TimeTrace timeTrace = (TimeTrace) o;

        if (startTime != timeTrace.startTime) {
            return false;
        }
        if (endTime != timeTrace.endTime) {
            return false;
        }
        if (segments != null) {
            // ArrayList.equals compares element by element in order, relying on TimeSpan's equals.
            return segments.equals(timeTrace.segments);
        }
        else {
            return timeTrace.segments == null;
        }
    }

    @Override
    public final int hashCode() {
        // Folds each long's high and low 32 bits with xor and combines them with the usual 31
        // multiplier over the same fields as equals, so equal traces hash alike.
        int result = (int)(startTime ^ (startTime >>> 32));
        result = (31 * result) + (int)(endTime ^ (endTime >>> 32));
        result = (31 * result) + ((segments != null) ? segments.hashCode() : 0);
        return result;
    }

    private static byte[] stringTable;
    private static int seed;
    private static int branchState;
    private static int branchStep;
    static {
        // Must run before any decodeString call, since decoding reads stringTable and callers
        // derive lengths from seed.
        initStringTable();
        branchState = 0;
        branchStep = 1;
        new Logger();
    }
    private static void initStringTable() {
        stringTable = new byte[] {
                0x9,
                -0x6c,
                0xe,
                0x5a,
                -0xa,
                -0x4,
                -0x5,
                0xd,
                0x10,
                -0x16,
                -0x5,
                0x7,
                0x16,
                -0x22,
                -0x9,
                0x4e,
                -0x2,
                0x8,
                -0x4d,
                0xa,
                -0x13,
                -0x2,
                0x32,
                -0x23,
                -0x12,
                0xa,
                -0xe,
                0xc,
                -0xc,
                -0x6,
                0x58,
                -0x58,
                0xd,
                -0xc,
                0xb,
                0x47,
                -0x46,
                -0xa,
                0x9,
                0xf,
                -0x16,
                -0x5,
                0x7,
                0x44,
                -0x1d,
                0x1b,
                -0x54,
                -0x2,
                0x12,
                -0x12,
                -0x3,
                0x1f,
                -0x16,
                -0x5,
                0x7,
                0x44,
                -0xd,
                -0x36,
                -0x3,
                -0x12,
                0xa,
                -0xe,
                0xc,
                -0xc,
                -0x6,
                0x3e,
                0x14,
                -0x4f,
                0x52,
                -0xa,
                -0x4,
                -0x5,
                0xd,
                0x10,
                -0x16,
                -0x5,
                0x7,
                0x16,
                -0x22,
                -0x9,
                0x4e,
                -0x2,
                0x8,
                -0x46,
                -0xa,
                0x9,
                0xf,
                -0x16,
                -0x5,
                0x7,
                0x44,
                -0x1e,
                -0x1,
                0x1c,
                -0x6,
                -0x40,
                0x3e,
                -0x4a,
                -0xa,
                -0x4,
                -0x5,
                0xd,
                0x10,
                -0x16,
                -0x5,
                0x7,
                0x16,
                -0x22,
                -0x9,
                0x4e,
                -0x2,
                0x8,
                -0x4d,
                0xa,
                -0x13,
                -0x2,
                0x32,
                -0x23,
                -0x12,
                0xa,
                -0xe,
                0xc,
                -0xc,
                -0x6,
                0x58,
                -0x58,
                0xd,
                -0xc,
                0xb,
                0x47,
                -0x46,
                -0xa,
                0x9,
                0xf,
                -0x16,
                -0x5,
                0x7,
                0x44,
                -0x1d,
                0x1b,
                -0x54,
                -0x2,
                0x12,
                -0x12,
                -0x3,
                0x1f,
                -0x16,
                -0x5,
                0x7,
                -0x3,
                -0x12,
                0xa,
                -0xe,
                0xc,
                -0xc,
                0xa,
                0x3,
                -0xf
        };
        seed = 0x37;
    }
    // lastIndex + 1 characters, read backwards-offset from the table and accumulated from the base value
    private static String decodeString(short lastIndex, int tableOffset, short base) {
        byte[] table = stringTable;
        int len = lastIndex + 1;
        byte[] arr = new byte[len];
        // The first char is 115 - 2 * base and each next one is the previous minus (table[j] + 1),
        // with j starting at 149 - tableOffset; tableOffset 80 starts reading at index 69. A
        // negative lastIndex throws NegativeArraySizeException.
        int k = 115 - base * 2;
        int j = 149 - tableOffset;
        int i = 0;
        while (true) {
            arr[i] = (byte) k;
            i++;
            if (i == len) {
                // intern returns one shared instance per distinct text, so repeated toMap calls
                // reuse the same key objects.
                return new String(arr, 0).intern();
            }
            k = k - table[j] - 1;
            j++;
            // branchStep is assigned only 1, in the static block, so this stores 80 on every step.
            branchState = (branchStep + 79) % 128;
        }
    }

}
