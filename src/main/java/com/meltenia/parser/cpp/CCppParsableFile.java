package com.meltenia.parser.cpp;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

public class CCppParsableFile {

    public CCppParsableFile(Path file, List<String> includeDirs) {
    }

    public IASTTranslationUnit parseASTTranslationUnit() throws Exception {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void calculateIncludeResolutionStats(IASTTranslationUnit tu) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public int getResolvedIncludesCount() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public int getUnresolvedIncludesCount() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public List<String> getUnresolvedIncludes() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
