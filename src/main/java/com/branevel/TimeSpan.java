/*
 * Holds one tagged span as a start time and an end time that can be set later, writes it out as a
 * map with the keys tag, start and end, and compares spans by all three values.
 */
package com.branevel;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One named span of a {@link TimeTrace}; a time of zero is "not set".
 */
final class TimeSpan implements MapConvertible<String, Object>, Serializable {

    final String tag;
    final long startTime;
    /**
     * Stays zero until setEndTime is called, so toMap reports end 0 for a span still open.
     */
    long endTime;

    TimeSpan(String tag, long startTime) {
        this.tag = tag;
        this.startTime = startTime;
    }

    void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("tag", tag);
        map.put("start", startTime);
        map.put("end", endTime);
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TimeSpan)) {
            return false;
        }
        TimeSpan other = (TimeSpan) o;
        return startTime == other.startTime && endTime == other.endTime && tag.equals(other.tag);
    }

    @Override
    public int hashCode() {
        // Folds each long into an int by XORing its high and low halves, so spans equal under
        // equals hash alike.
        return (31 * tag.hashCode() + (int) (startTime ^ (startTime >>> 32))) * 31 + (int) (endTime ^ (endTime >>> 32));
    }
}
