/*
 * Hands the project's temporal graph out as a TinkerPop Graph; the version argument is not used.
 */
package com.meltenia.processors.outputengine;

import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import org.apache.tinkerpop.gremlin.structure.Graph;

public class TemporalGraphGenerator implements OutputGenerator<Graph> {

    @Override
    public Graph generate(Project project, Version version) {
        // A project with no temporal graph yields null rather than an empty graph.
        return project.getTemporalGraph() == null ? null : project.getTemporalGraph().getGraph();
    }
}
