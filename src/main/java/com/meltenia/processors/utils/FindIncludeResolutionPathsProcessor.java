package com.meltenia.processors.utils;

import com.meltenia.data.paths.IncludeResolutionPathProvider;

import java.io.IOException;
import java.nio.file.Path;

public class FindIncludeResolutionPathsProcessor {

    public FindIncludeResolutionPathsProcessor(Path projectDir) {
    }

    public void process(IncludeResolutionPathProvider provider) throws IOException {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
