/*
 * Exposes analysis, saving and the backing project repository to callers.
 */
package com.meltenia.analysis;

import com.meltenia.data.project.Project;
import com.meltenia.persistence.IProjectRepository;

public interface MelteniaFacade {

    IProjectRepository getRepository();

    AnalysisSummary analyse(Project project);

    void save(Project project);
}
