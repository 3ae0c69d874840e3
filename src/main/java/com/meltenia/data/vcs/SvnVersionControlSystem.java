/*
 * Drives an SVN working copy through one SVNKit client manager. Versions come from the log of the
 * working copy's URL, from revision 1 to the repository's latest, with the revision number as id
 * and index 0. The first checkout records the working copy's revision so restore can update back
 * to it; both are plain updates to a revision number.
 */
package com.meltenia.data.vcs;

import static com.meltenia.data.vcs.VersionControlSystems.call;

import com.meltenia.data.project.ProjectLocation;
import com.meltenia.data.project.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

/** The revisions that changed the working copy's URL, by number. */
public class SvnVersionControlSystem implements IVersionControlSystem {

    private final File workingCopy;
    private final SVNClientManager svn = SVNClientManager.newInstance();
    /** The working copy's greatest revision (svnversion's "4:7M": 7) before the first checkout. */
    private Long original;

    public SvnVersionControlSystem(ProjectLocation location) {
        workingCopy = location.getLocation().toFile();
    }

    @Override
    public List<Version> getVersions() {
        return call("read the log of " + workingCopy, () -> {
            List<Version> versions = new ArrayList<>();
            SVNRepository repository = svn.createRepository(
                    svn.getWCClient().doInfo(workingCopy, SVNRevision.WORKING).getURL(), true);
            // Only revisions touching that URL are logged, and each date is the UTC day taken from
            // the ISO instant.
            repository.log(new String[] {""}, 1, repository.getLatestRevision(), false, false,
                    entry -> versions.add(new Version(Long.toString(entry.getRevision()), 0,
                            entry.getDate().toInstant().toString().substring(0, 10))));
            return versions;
        });
    }

    @Override
    public void checkout(Version version) {
        if (original == null) {
            // Read once per checkout cycle. The regex drops everything up to the last colon, then
            // every non-digit, so 3:5MS gives 5.
            original = call("read the revision of " + workingCopy, () -> Long.parseLong(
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

    /**
     * Updates the whole tree to the revision; checked SVN failures come back through call as
     * IllegalStateException.
     */
    private void update(long revision) {
        call("update " + workingCopy + " to r" + revision, () -> svn.getUpdateClient().doUpdate(workingCopy,
                SVNRevision.create(revision), SVNDepth.INFINITY, false, false));
    }
}
