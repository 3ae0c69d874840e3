/*
 * Carries the overall outcome of one analysis run as an immutable value.
 */
package com.meltenia.analysis;

import lombok.Value;

@Value
public class AnalysisSummary {

    ExitStatus exitStatus;

    public enum ExitStatus { COMPLETED, PARTIAL, FAILED }
}
