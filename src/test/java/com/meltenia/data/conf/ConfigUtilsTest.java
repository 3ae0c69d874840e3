/*
 * Tests that merging section.key=value strings into an analysis configuration sets typed values on
 * a copy and rejects malformed or unknown keys.
 */
package com.meltenia.data.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigUtilsTest {

    @Test
    void mergeAppliesSectionKeysToACopy() {
        AnalysisConfiguration ac = new AnalysisConfiguration();
        // Covers a boolean, a comma list with a space, an integer, a key without section, and an
        // empty entry that must not raise an error.
        AnalysisConfiguration merged = ConfigUtils.merge(ac, new String[]{"output.writeDependencyGraph=false",
                "detectors.smellDetectors=CD, UD", "versionEnum.intervalDays=7", "failOnError=true", ""});
        assertFalse(merged.getOutput().isWriteDependencyGraph());
        assertEquals(List.of("CD", "UD"), merged.getDetectors().getSmellDetectors());
        assertEquals(7, merged.getVersionEnum().getIntervalDays());
        assertEquals(true, merged.isFailOnError());
        // The input must still equal a default configuration, showing merge left it unchanged.
        assertEquals(new AnalysisConfiguration(), ac);
    }

    @Test
    void mergeRefusesUnknownKeysAndPairsWithoutValue() {
        AnalysisConfiguration ac = new AnalysisConfiguration();
        // An unknown key, an unknown section and a pair with no '=' each throw.
        assertThrows(IllegalArgumentException.class, () -> ConfigUtils.merge(ac, new String[]{"output.noSuchKey=1"}));
        assertThrows(IllegalArgumentException.class, () -> ConfigUtils.merge(ac, new String[]{"nosection.tracker=1"}));
        assertThrows(IllegalArgumentException.class, () -> ConfigUtils.merge(ac, new String[]{"output.writeDependencyGraph"}));
    }
}
