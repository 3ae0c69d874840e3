package com.meltenia.processors.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltenia.data.paths.IncludeResolutionPathProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FindIncludeResolutionPathsProcessorTest {

    @TempDir
    Path dir;

    @Test
    void readsTheLiteralIncludeFlagsOfEveryMakefile() throws Exception {
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("Makefile"), "CFLAGS=-Iinclude -I ../ext -I$(SRC)/x \\\n  -Isrc/../lib -Wall\n");
        Files.writeString(dir.resolve("sub/rules.mk"), "CPPFLAGS += -I. -DX=1\n");
        Files.writeString(dir.resolve("sub/notes.txt"), "-Inot-a-makefile\n");
        IncludeResolutionPathProvider provider = new IncludeResolutionPathProvider();
        new FindIncludeResolutionPathsProcessor(dir).process(provider);

        Path root = dir.toAbsolutePath().normalize();
        assertEquals(Map.of(root + "/**", List.of("include", "../ext", "lib"), root.resolve("sub") + "/**", List.of("sub")),
                provider.getMatchers());
    }
}
