package com.meltenia.parser.ls;

import com.meltenia.data.conf.ParserConfiguration;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.lsp.api.ILanguageServerWrapper;
import com.meltenia.lsp.model.DocumentSymbolHierarchy;
import com.meltenia.parser.ISourceCodeParser;

import java.nio.file.Path;
import java.util.List;

public class DocumentSymbolParser implements ISourceCodeParser {

    public DocumentSymbolParser(ParserConfiguration configuration) {
    }

    @Override
    public DependencyGraph parse(List<Path> locations, List<Path> files) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public DocumentSymbolHierarchy getDocumentSymbolHierarchy() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public ILanguageServerWrapper languageServer() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
