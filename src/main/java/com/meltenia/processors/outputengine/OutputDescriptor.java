/*
 * Pairs a generator with a writer for one output and names its file. The manager calls fileNameFor
 * to pick the file and write to fill it.
 */
package com.meltenia.processors.outputengine;

import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.io.IOException;
import java.io.OutputStream;

import lombok.Getter;

/**
 * One output file: either a single stream written through the whole run, or one file per
 * version named by a format of the version's index, id and date.
 */
@Getter
public class OutputDescriptor {

    private final String fileName;
    private final boolean singleStream;
    private final OutputGenerator<Object> generator;
    private final OutputWriter<Object> writer;

    /**
     * The factories' shared T checks at compile time that the generator's output fits the writer.
     * The unchecked casts keep that pairing only because this constructor is private.
     */
    @SuppressWarnings("unchecked")
    private <T> OutputDescriptor(String fileName, boolean singleStream, OutputGenerator<? extends T> generator, OutputWriter<T> writer) {
        this.fileName = fileName;
        this.singleStream = singleStream;
        this.generator = (OutputGenerator<Object>) generator;
        this.writer = (OutputWriter<Object>) writer;
    }

    public static <T> OutputDescriptor singleStreamOutput(String fileName, OutputGenerator<? extends T> generator, OutputWriter<T> writer) {
        return new OutputDescriptor(fileName, true, generator, writer);
    }

    public static <T> OutputDescriptor perVersionOutput(String fileNameFormat, OutputGenerator<? extends T> generator, OutputWriter<T> writer) {
        return new OutputDescriptor(fileNameFormat, false, generator, writer);
    }

    /**
     * The format gets index, id and date as arguments 1, 2 and 3, for example "smells-%1$s.csv"
     * with index 3 gives "smells-3.csv". Single-stream outputs ignore the version, which may be
     * null.
     */
    public String fileNameFor(Version version) {
        return singleStream ? fileName
                : String.format(fileName, version.getVersionIndex(), version.getVersionId(), version.getVersionDate());
    }

    /** Writes the generated output, if any. */
    void write(Project project, Version version, OutputStream out, boolean first) throws IOException {
        Object output = generator.generate(project, version);
        // A null output skips the writer, so nothing reaches the stream and the manager opens no
        // file.
        if (output != null) {
            writer.write(output, out, first);
        }
    }
}
