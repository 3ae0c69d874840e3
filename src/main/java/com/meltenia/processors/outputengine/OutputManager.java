/*
 * Receives project-level and per-version output requests during a run and releases open files at
 * close.
 */
package com.meltenia.processors.outputengine;

import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

public interface OutputManager {

    void processProjectOutput(Project project);

    void processVersionOutput(Project project, Version version);

    void close();
}
