package com.meltenia.processors.outputengine;

import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

/**
 * Computes what an output writes: for the project (version null) or for one of its versions.
 * Null writes nothing.
 */
public interface OutputGenerator<T> {

    /**
     * version is null for project outputs.
     */
    T generate(Project project, Version version);
}
