/*
 * Guice module that binds OutputManager to an OutputManagerImpl built from the output
 * configuration. Two outputs, an entity-tracking CSV and a temporal GraphML graph, are always
 * listed at project level. Smell characteristics and per-version dependency graphs are added only
 * when their configuration flags are set. Each descriptor pairs a generator, which produces the
 * data, with a writer, which formats it into one named file or a file-name format.
 */
package com.meltenia.inject;

import com.meltenia.data.conf.OutputConfiguration;
import com.meltenia.processors.outputengine.CSVOutputWriter;
import com.meltenia.processors.outputengine.DependencyGraphGenerator;
import com.meltenia.processors.outputengine.EntityTrackingRecordGenerator;
import com.meltenia.processors.outputengine.GraphMLGraphWriter;
import com.meltenia.processors.outputengine.OutputDescriptor;
import com.meltenia.processors.outputengine.OutputManager;
import com.meltenia.processors.outputengine.OutputManagerImpl;
import com.meltenia.processors.outputengine.SmellCharacteristicsGenerator;
import com.meltenia.processors.outputengine.TemporalGraphGenerator;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides the output manager that writes into the configured directory's "melteniaOutput".
 */
public class OutputModule extends AbstractModule {

    /**
     * Read on each call to outputManager, so flags set on it before injection take effect.
     */
    private final OutputConfiguration configuration;

    public OutputModule(OutputConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Unscoped, so Guice calls this for every injection and each OutputManager gets its own
     * generators and writers.
     */
    @Provides
    OutputManager outputManager() {
        // Fixed list of the project outputs.
        List<OutputDescriptor> projectOutputs = List.of(
                OutputDescriptor.singleStreamOutput("entity-tracking.csv", new EntityTrackingRecordGenerator(), new CSVOutputWriter()),
                OutputDescriptor.singleStreamOutput("temporal-graph.graphml", new TemporalGraphGenerator(), new GraphMLGraphWriter()));
        // Mutable, because its entries depend on the flags; it is empty when both flags are off.
        List<OutputDescriptor> versionOutputs = new ArrayList<>();
        if (configuration.isWriteSmellCharacteristics()) {
            versionOutputs.add(OutputDescriptor.singleStreamOutput("smell-characteristics.csv",
                    new SmellCharacteristicsGenerator(), new CSVOutputWriter()));
        }
        if (configuration.isWriteDependencyGraph()) {
            // Takes a file-name format from the configuration instead of a fixed file name, unlike
            // the other descriptors.
            versionOutputs.add(OutputDescriptor.perVersionOutput(configuration.getDependencyGraphFileNameFormat(),
                    new DependencyGraphGenerator(), new GraphMLGraphWriter()));
        }
        return new OutputManagerImpl(projectOutputs, versionOutputs,
                Paths.get(configuration.getOutputDirPath(), "melteniaOutput"));
    }
}
