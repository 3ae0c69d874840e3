/*
 * Writes a tiny C project into a temporary folder and parses its main.c with the include paths a
 * provider returns for that file. main.c includes one header beside it, one in a separate inc
 * folder, one that does not exist and one system header. The test then counts the resolved
 * includes and lists the unresolved ones.
 */
package com.meltenia.parser.cpp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltenia.data.paths.IAuxiliaryPathsProvider;
import com.meltenia.data.paths.IncludeResolutionPathProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CCppParsableFileTest {

    @TempDir
    Path dir;

    private CCppParsableFile parse(IAuxiliaryPathsProvider provider) throws Exception {
        Files.createDirectories(dir.resolve("src"));
        Files.createDirectories(dir.resolve("inc"));
        Files.writeString(dir.resolve("src/main.c"),
                "#include \"a.h\"\n#include \"b.h\"\n#include \"missing.h\"\n#include <stdio.h>\nint main() { return 0; }\n");
        Files.writeString(dir.resolve("src/a.h"), "int a;\n");
        Files.writeString(dir.resolve("inc/b.h"), "#include \"gone.h\"\nint b;\n");
        // The provider is resolved against the temporary folder before main.c's auxiliary paths
        // are requested.
        provider.resolveToAbsolutePaths(dir);
        Path main = dir.resolve("src/main.c");
        CCppParsableFile file = new CCppParsableFile(main, provider.getAuxiliaryPathsForAsStrings(main));
        file.calculateIncludeResolutionStats(file.parseASTTranslationUnit());
        return file;
    }

    @Test
    void resolvesThroughTheIncludeFile() throws Exception {
        IncludeResolutionPathProvider provider = new IncludeResolutionPathProvider();
        // The key is a glob for every file under src, and the value is the include folder inc.
        provider.addMatcher(dir.toAbsolutePath() + "/src/**", "inc");
        CCppParsableFile file = parse(provider);
        // a.h and b.h make the two resolved includes. stdio.h is in neither result, and gone.h is
        // included only from b.h, so it is not reported for main.c.
        assertEquals(2, file.getResolvedIncludesCount());
        assertEquals(List.of("missing.h"), file.getUnresolvedIncludes());
    }
}
