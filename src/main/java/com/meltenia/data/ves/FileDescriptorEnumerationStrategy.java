package com.meltenia.data.ves;

import com.meltenia.data.conf.VersionEnumConfiguration;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.data.vcs.IVersionControlSystem;

import java.util.List;

public class FileDescriptorEnumerationStrategy implements IVersionEnumerationStrategy {

    @Override
    public String getName() {
        return "FileDescriptor";
    }

    @Override
    public List<Version> enumerate(Project project, IVersionControlSystem vcs, VersionEnumConfiguration configuration) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
