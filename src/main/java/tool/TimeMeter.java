/*
 * Times named code sections: start records a nanoTime stamp per name, stop stores the elapsed time
 * in whole milliseconds (truncated), and getTime reads it back.
 */
package tool;

import java.util.HashMap;
import java.util.Map;

/**
 * Замер времени выполнения именованных участков кода.
 */
public class TimeMeter {
    private final Map<String,Long> starts = new HashMap<>(); // имя - время старта, нсек.
    private final Map<String,Long> times = new HashMap<>();  // имя - длительность, мсек.

    public void start(final String a_name){
        starts.put(a_name, System.nanoTime());
    }

    public void stop(final String a_name){
        // start must come first for the same name, and getTime needs a prior stop; otherwise the
        // map gives null and unboxing it throws NullPointerException.
        times.put(a_name, (System.nanoTime() - starts.get(a_name)) / 1000000L);
    }

    // Миллисекунды между start и stop участка a_name.
    public long getTime(final String a_name){
        return times.get(a_name);
    }
}
