package com.meltenia.data.vcs;

import com.meltenia.data.project.ProjectLocation;
import com.meltenia.data.project.Version;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

/** The revisions that changed an SVN working copy's URL; the id of a version is its revision number. */
public class SvnVersionControlSystem implements IVersionControlSystem {

    static {
        FSRepositoryFactory.setup();
        DAVRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
    }

    private final File workingCopy;
    private final SVNClientManager svn = SVNClientManager.newInstance();
    /** The greatest revision in the working copy before the first checkout. */
    private Long original;

    public SvnVersionControlSystem(ProjectLocation location) {
        workingCopy = location.getLocation().toFile();
    }

    @Override
    public List<Version> getVersions() {
        return call("read the log of", () -> {
            List<Version> versions = new ArrayList<>();
            SVNRepository repository = svn.createRepository(
                    svn.getWCClient().doInfo(workingCopy, SVNRevision.WORKING).getURL(), true);
            repository.log(new String[] {""}, 1, repository.getLatestRevision(), false, false,
                    entry -> versions.add(new Version(Long.toString(entry.getRevision()), 0,
                            LocalDate.ofInstant(entry.getDate().toInstant(), ZoneOffset.UTC).toString())));
            return versions;
        });
    }

    /** The last revision that changed the working copy's URL. */
    @Override
    public Version getCurrentVersion() {
        List<Version> versions = getVersions();
        return versions.get(versions.size() - 1);
    }

    @Override
    public void checkout(Version version) {
        if (original == null) {
            // svnversion's form, e.g. "4:7M": the last number
            original = call("read the revision of", () -> Long.parseLong(
                    svn.getWCClient().doGetWorkingCopyID(workingCopy, null).replaceAll(".*:|\\D", "")));
        }
        update(Long.parseLong(version.getVersionId()));
    }

    @Override
    public void restore() {
        if (original != null) {
            update(original);
            original = null;
        }
    }

    /** Renames are not traced in SVN histories: none are reported. */
    @Override
    public Map<String, String> getRenamedFiles(Version from, Version to) {
        return Map.of();
    }

    private void update(long revision) {
        call("update to r" + revision, () -> svn.getUpdateClient().doUpdate(workingCopy,
                SVNRevision.create(revision), SVNDepth.INFINITY, false, false));
    }

    private <T> T call(String action, SvnCall<T> call) {
        try {
            return call.call();
        } catch (SVNException e) {
            throw new IllegalStateException("Cannot " + action + " " + workingCopy + ": " + e.getMessage(), e);
        }
    }

    private interface SvnCall<T> {
        T call() throws SVNException;
    }
}
