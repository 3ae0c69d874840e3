package com.meltenia.parser.cpp;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.dom.ast.IASTPreprocessorIncludeStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.gnu.c.GCCLanguage;
import org.eclipse.cdt.core.dom.ast.gnu.cpp.GPPLanguage;
import org.eclipse.cdt.core.model.AbstractLanguage;
import org.eclipse.cdt.core.model.ILanguage;
import org.eclipse.cdt.core.index.IIndexFileLocation;
import org.eclipse.cdt.core.parser.FileContent;
import org.eclipse.cdt.core.parser.NullLogService;
import org.eclipse.cdt.core.parser.ScannerInfo;
import org.eclipse.cdt.internal.core.parser.IMacroDictionary;
import org.eclipse.cdt.internal.core.parser.scanner.InternalFileContent;
import org.eclipse.cdt.internal.core.parser.scanner.InternalFileContentProvider;
import org.eclipse.core.runtime.CoreException;

import lombok.Getter;

/**
 * A C/C++ file parsed by CDT: `.c` files as C (GCC), the others as C++ (G++). Quoted includes are
 * searched in the file's folder first, then in the include folders, which also serve angle includes.
 */
public class CCppParsableFile {

    private final Path file;
    private final List<String> includeDirs;
    @Getter
    private int resolvedIncludesCount;
    @Getter
    private int unresolvedIncludesCount;
    @Getter
    private final List<String> unresolvedIncludes = new ArrayList<>();

    public CCppParsableFile(Path file, List<String> includeDirs) {
        // Absolute and normalized, so the string compares equal to CDT's containing filename in
        // ownIncludes.
        this.file = file.toAbsolutePath().normalize();
        this.includeDirs = includeDirs;
    }

    public IASTTranslationUnit parseASTTranslationUnit() throws CoreException {
        // Only a ".c" ending selects C, so headers such as ".h" are parsed as C++.
        AbstractLanguage language = file.toString().endsWith(".c") ? GCCLanguage.getDefault() : GPPLanguage.getDefault();
        // No macros are predefined. Function bodies are skipped because only include directives
        // are read from the unit.
        return language.getASTTranslationUnit(FileContent.createForExternalFileLocation(file.toString()),
                new ScannerInfo(Map.of(), includeDirs.toArray(String[]::new)),
                diskFiles(), null,
                ILanguage.OPTION_SKIP_FUNCTION_BODIES | ILanguage.OPTION_NO_IMAGE_LOCATIONS, new NullLogService());
    }

    /**
     * Reads included files from disk (CDT's own providers need an Eclipse workspace); one per parse,
     * as a provider keeps per translation unit state.
     */
    private static InternalFileContentProvider diskFiles() {
        return new InternalFileContentProvider() {
            @Override
            public InternalFileContent getContentForInclusion(String path, IMacroDictionary macros) {
                // A missing file returns null, which leaves the include unresolved instead of
                // failing the parse.
                return getInclusionExists(path) ? (InternalFileContent) FileContent.createForExternalFileLocation(path) : null;
            }

            @Override
            public InternalFileContent getContentForInclusion(IIndexFileLocation location, String astPath) {
                // Index locations are looked up by their path like any other inclusion.
                return getContentForInclusion(astPath, null);
            }
        };
    }

    /** The active include directives written in this file, not in the headers it includes. */
    List<IASTPreprocessorIncludeStatement> ownIncludes(IASTTranslationUnit tu) {
        return Arrays.stream(tu.getIncludeDirectives())
                .filter(i -> i.isActive() && file.toString().equals(i.getContainingFilename())).toList();
    }

    /** Counts this file's resolved includes, and its unresolved ones that are not system includes. */
    public void calculateIncludeResolutionStats(IASTTranslationUnit tu) {
        // Recounts from zero, so calling it again does not add up.
        resolvedIncludesCount = 0;
        unresolvedIncludes.clear();
        for (IASTPreprocessorIncludeStatement include : ownIncludes(tu)) {
            if (include.isResolved()) {
                resolvedIncludesCount++;
            } else if (!include.isSystemInclude()) {
                unresolvedIncludes.add(include.getName().toString());
            }
        }
        // Resolved counts include system includes, while unresolved ones leave them out.
        unresolvedIncludesCount = unresolvedIncludes.size();
    }
}
