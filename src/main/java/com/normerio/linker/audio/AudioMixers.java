/*
 * Finds and lists javax.sound mixers for playback. findPlaybackMixer walks the system mixer list
 * once and returns the first mixer that can supply a SourceDataLine. dumpMixers prints each
 * mixer's name, description and SourceDataLine count to standard output.
 */
package com.normerio.linker.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public final class AudioMixers {
    private AudioMixers() {}

    /** Pick the first mixer with source lines that supports the requested format, or any SourceDataLine. */
    public static Mixer.Info findPlaybackMixer(AudioFormat fmt) {
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            Mixer m = AudioSystem.getMixer(mi);
            if (m.getSourceLineInfo().length == 0) continue;
            // Both checks run for each mixer before the loop moves on, so an earlier mixer that
            // offers any SourceDataLine wins over a later one that matches fmt exactly.
            if (m.isLineSupported(new DataLine.Info(SourceDataLine.class, fmt))) return mi;
            if (m.isLineSupported(new DataLine.Info(SourceDataLine.class, null))) return mi;
        }
        // Null when no mixer with source lines passes either check.
        return null;
    }

    /** Debug util to print available mixers and their SourceDataLine counts. */
    public static void dumpMixers() {
        System.out.println("=== Mixers ===");
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            Mixer m = AudioSystem.getMixer(mi);
            System.out.printf("- %s (%s)%n", mi.getName(), mi.getDescription());
            Line.Info[] src = m.getSourceLineInfo(new Line.Info(SourceDataLine.class));
            System.out.println("  SourceDataLine: " + src.length);
        }
    }
}
