/*
 * Collects include folders from Makefiles. It walks the project for Makefiles in sorted order,
 * pulls out each literal -I argument, resolves it to a path relative to the project, and registers
 * those paths with the provider for everything under that Makefile's folder.
 */
package com.meltenia.processors.utils;

import com.meltenia.data.paths.IncludeResolutionPathProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Reads the -I flags of a project's Makefiles: every file under a Makefile's folder gets the folders
 * named by the literal -I arguments of that Makefile (arguments using make variables are skipped).
 */
public class FindIncludeResolutionPathsProcessor {

    /**
     * -I must start the text or follow whitespace or '='; the argument runs up to whitespace or
     * the end and may not hold '$' or quotes, so -I$(DIR) never matches.
     */
    private static final Pattern INCLUDE_FLAG = Pattern.compile("(?<=^|[\\s=])-I\\s*([^\\s$'\"]+)(?=\\s|$)");

    private final Path projectDir;

    public FindIncludeResolutionPathsProcessor(Path projectDir) {
        // Normalised and absolute, so relativize works against the paths the walk returns.
        this.projectDir = projectDir.toAbsolutePath().normalize();
    }

    public void process(IncludeResolutionPathProvider provider) throws IOException {
        List<Path> makefiles;
        // The walk stream holds open directory handles and is closed before any Makefile is read.
        try (Stream<Path> files = Files.walk(projectDir)) {
            makefiles = files.filter(f -> Files.isRegularFile(f) && isMakefile(f.getFileName().toString()))
                    .sorted().toList();
        }
        for (Path makefile : makefiles) {
            Path dir = makefile.getParent();
            // ISO-8859-1 maps every byte to a character, so reading cannot fail on encoding;
            // backslash-newline continuations are joined first so flags on continued lines still
            // match.
            Matcher m = INCLUDE_FLAG.matcher(new String(Files.readAllBytes(makefile), StandardCharsets.ISO_8859_1).replace("\\\n", " "));
            // Each argument resolves against the Makefile's folder: in src/Makefile, -I../include
            // becomes include, and an argument naming the project folder itself becomes '.'.
            String[] includeDirs = m.results().map(r -> projectDir.relativize(dir.resolve(r.group(1)).normalize()))
                    .map(p -> p.toString().isEmpty() ? "." : p.toString()).distinct().toArray(String[]::new);
            if (includeDirs.length > 0) {
                // The pattern covers the folder's contents at any depth; a Makefile without flags
                // registers nothing.
                provider.addMatcher(dir + "/**", includeDirs);
            }
        }
    }

    private static boolean isMakefile(String name) {
        return name.equals("Makefile") || name.equals("makefile") || name.equals("GNUmakefile") || name.endsWith(".mk");
    }
}
