/*
 * Maps algorithm names found in configurations to algorithm instances, holding one constructor
 * reference per known algorithm. Every lookup builds a fresh instance of each entry to read its
 * name or type, so names and types come from the algorithms themselves. create returns a new
 * instance on every call, and getNamesFor lists names in registration order.
 */
package com.meltenia.data.conf;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.algorithms.MelteniaStrategyAlgorithm.Type;
import com.meltenia.data.ves.FileDescriptorEnumerationStrategy;
import com.meltenia.data.ves.LastVersionEnumerationStrategy;
import com.meltenia.data.ves.StartEndDateEnumerationStrategy;
import com.meltenia.processors.smells.CDDetector;
import com.meltenia.processors.smells.GCDetector;
import com.meltenia.processors.smells.HLDetector;
import com.meltenia.processors.smells.SizeCharacteristic;
import com.meltenia.processors.smells.UDDetector;
import com.meltenia.processors.trackingengine.EntityTracker;
import com.meltenia.processors.trackingengine.NOPTracker;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * The registry of every algorithm that a configuration can name.
 */
public class Algorithms {

    /**
     * Order matters: of and create return the first match, and getNamesFor lists names in this
     * order.
     */
    private static final List<Supplier<MelteniaStrategyAlgorithm>> ALL = List.of(
            LastVersionEnumerationStrategy::new,
            StartEndDateEnumerationStrategy::new,
            FileDescriptorEnumerationStrategy::new,
            CDDetector::new,
            GCDetector::new,
            HLDetector::new,
            UDDetector::new,
            SizeCharacteristic::new,
            EntityTracker::new,
            NOPTracker::new);

    /**
     * Compares exact classes, so a subclass does not match its parent's entry.
     */
    public static String of(Class<? extends MelteniaStrategyAlgorithm> algorithmClass) {
        return ALL.stream().map(Supplier::get).filter(a -> a.getClass().equals(algorithmClass))
                .findFirst().map(MelteniaStrategyAlgorithm::getName)
                .orElseThrow(() -> new IllegalArgumentException("Unknown algorithm: " + algorithmClass));
    }

    /**
     * The given names, checked to be algorithms of that type; blank names are skipped.
     */
    public static List<String> fromNames(Type type, String... names) {
        List<String> known = getNamesFor(type);
        // peek runs the check as each name passes, so the exception surfaces when toList consumes
        // the stream; duplicates are kept. Example: ("CD ", "", "GC") gives [CD, GC] provided both
        // are names of that type.
        return Arrays.stream(names).map(String::trim).filter(n -> !n.isEmpty()).peek(n -> {
            if (!known.contains(n)) {
                throw new IllegalArgumentException("Unknown " + type + " algorithm: " + n);
            }
        }).toList();
    }

    public static List<String> getNamesFor(Type type) {
        return ALL.stream().map(Supplier::get).filter(a -> a.getType() == type)
                .map(MelteniaStrategyAlgorithm::getName).toList();
    }

    public static MelteniaStrategyAlgorithm create(String name) {
        // An unknown name throws IllegalArgumentException; callers cast the result to the
        // interface their role expects.
        return ALL.stream().map(Supplier::get).filter(a -> a.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown algorithm: " + name));
    }
}
