/*
 * Writes each output into a memory buffer first and touches the file system only when the buffer
 * is non-empty. Single-stream descriptors get one stream each, opened on their first non-empty
 * output and kept in openStreams until close. Per-version descriptors open, write and close a file
 * on each call. close must come after the last processing call, or single-stream files stay open.
 */
package com.meltenia.processors.outputengine;

import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes the outputs into a directory; single-stream files stay open until close.
 */
public class OutputManagerImpl implements OutputManager {

    private static final Logger logger = LogManager.getLogger(OutputManagerImpl.class);

    private final List<OutputDescriptor> projectOutputs;
    private final List<OutputDescriptor> versionOutputs;
    private final Path dir;
    /**
     * Keyed by the descriptor instance. A key is present exactly when that single-stream file has
     * been opened.
     */
    private final Map<OutputDescriptor, OutputStream> openStreams = new HashMap<>();

    public OutputManagerImpl(List<OutputDescriptor> projectOutputs, List<OutputDescriptor> versionOutputs, Path dir) {
        this.projectOutputs = projectOutputs;
        this.versionOutputs = versionOutputs;
        this.dir = dir;
    }

    @Override
    public void processProjectOutput(Project project) {
        // Project outputs run with a null version.
        projectOutputs.forEach(o -> write(o, project, null));
    }

    @Override
    public void processVersionOutput(Project project, Version version) {
        versionOutputs.forEach(o -> write(o, project, version));
    }

    private void write(OutputDescriptor output, Project project, Version version) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            // first stays true until a single-stream descriptor's file is opened, so a header is
            // still written if earlier calls produced nothing. Per-version descriptors never enter
            // the map, so every per-version file gets its own header.
            output.write(project, version, buffer, !openStreams.containsKey(output));
            // Empty output creates neither the directory nor the file.
            if (buffer.size() > 0) {
                Files.createDirectories(dir);
                OutputStream out = output.isSingleStream()
                        ? openStreams.computeIfAbsent(output, o -> open(o.getFileName())) : open(output.fileNameFor(version));
                buffer.writeTo(out);
                out.flush();
                if (!output.isSingleStream()) {
                    // Only per-version files are closed here; single-stream ones stay open for
                    // later calls.
                    out.close();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private OutputStream open(String fileName) {
        try {
            logger.debug("Writing {}", dir.resolve(fileName));
            // The default options create the file or truncate an existing one.
            return Files.newOutputStream(dir.resolve(fileName));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        // A failed close is logged so the remaining streams are still closed. After clearing, a
        // later write would reopen and truncate the file.
        for (OutputStream out : openStreams.values()) {
            try {
                out.close();
            } catch (IOException e) {
                logger.error("Cannot close output: {}", e.getMessage());
            }
        }
        openStreams.clear();
    }
}
