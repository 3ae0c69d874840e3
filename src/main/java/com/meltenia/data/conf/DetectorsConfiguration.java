/*
 * Lists the smell detectors to run, defaulting to four names in a mutable list.
 */
package com.meltenia.data.conf;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class DetectorsConfiguration {
    private List<String> smellDetectors = new ArrayList<>(List.of("CD", "GC", "HL", "UD"));
}
