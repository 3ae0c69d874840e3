/*
 * Wraps a JGit repository for one project location. The constructor opens the repository at or
 * above the location, or clones the remote there when the location names one and has no .git
 * folder, then fixes the branch and the location's prefix in the work tree. Versions follow the
 * branch's first parents. Checkout remembers where HEAD started so restore can return there, and
 * rename lookups stay inside the prefix.
 */
package com.meltenia.data.vcs;

import static com.meltenia.data.vcs.VersionControlSystems.call;

import com.meltenia.data.project.ProjectLocation;
import com.meltenia.data.project.Version;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand.ResetType;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

import lombok.Setter;
import lombok.experimental.Accessors;

/** The first-parent history of a Git branch (the location's, else the current one); a remote is cloned first. */
public class GitVersionControlSystem implements IVersionControlSystem {

    private static final Logger logger = LogManager.getLogger(GitVersionControlSystem.class);

    private final Git git;
    private final Repository repo;
    /**
     * The location's branch as given, or else the repository's full ref name, which is the commit
     * id when HEAD is detached.
     */
    private final String branch;
    /** The location relative to the work tree and "/", "" at its top. */
    private final String prefix;
    /**
     * Set by the factory; when true, checkout discards uncommitted changes instead of refusing.
     */
    @Setter
    @Accessors(chain = true)
    private boolean forceCheckout;
    /**
     * What HEAD held before the first real checkout; null while nothing has been switched.
     */
    private String original;

    public GitVersionControlSystem(ProjectLocation location) {
        Path path = location.getLocation().toAbsolutePath().normalize();
        try {
            if (location.getRemoteLocation() != null && !Files.exists(path.resolve(".git"))) {
                logger.info("Cloning {} into {}", location.getRemoteLocation(), path);
                git = Git.cloneRepository().setURI(location.getRemoteLocation().toString())
                        .setDirectory(path.toFile()).setBranch(location.getBranch()).call();
            } else {
                // findGitDir searches the location and its parents, so a location inside a larger
                // repository opens that repository.
                FileRepositoryBuilder builder = new FileRepositoryBuilder().findGitDir(path.toFile());
                if (builder.getGitDir() == null) {
                    throw new IllegalArgumentException("No Git repository at or above " + path);
                }
                git = new Git(builder.build());
            }
            repo = git.getRepository();
            branch = location.getBranch() != null ? location.getBranch() : repo.getFullBranch();
            // Both sides go through toRealPath, so symbolic links resolve alike. Example: work
            // tree /r and location /r/lib/core give lib/core/, and the tree's top gives an empty
            // prefix.
            String relative = repo.getWorkTree().toPath().toRealPath().relativize(path.toRealPath()).toString();
            prefix = relative.isEmpty() ? "" : relative.replace('\\', '/') + "/";
        } catch (IOException | GitAPIException e) {
            throw new IllegalStateException("Cannot open the Git repository of " + path + ": " + e.getMessage(), e);
        }
    }

    @Override
    public List<Version> getVersions() {
        return call("read the history of " + branch, () -> {
            try (RevWalk walk = new RevWalk(repo)) {
                // First parents only, so commits brought in by merges are skipped, and REVERSE
                // puts the oldest first. Each version gets index 0 and the UTC day taken from the
                // ISO instant.
                walk.setFirstParent(true);
                walk.sort(RevSort.REVERSE);
                walk.markStart(walk.parseCommit(resolve(branch)));
                return StreamSupport.stream(walk.spliterator(), false).map(commit -> new Version(commit.getName(), 0,
                        Instant.ofEpochSecond(commit.getCommitTime()).toString().substring(0, 10))).toList();
            }
        });
    }

    /** Refuses uncommitted changes unless forced, then drops them. */
    @Override
    public void checkout(Version version) {
        call("check out " + version.getVersionId(), () -> {
            ObjectId target = resolve(version.getVersionId());
            // Already at the target commit: nothing is reset and original is not recorded.
            if (target.equals(repo.resolve("HEAD^{commit}"))) {
                return null;
            }
            // This runs before original is recorded, so a refused first checkout leaves original
            // null.
            if (git.status().call().hasUncommittedChanges()) {
                if (!forceCheckout) {
                    throw new IllegalStateException("Uncommitted changes in " + repo.getWorkTree()
                            + ": commit or stash them, or use --forceGitCheckout to drop them");
                }
                git.reset().setMode(ResetType.HARD).call();
            }
            if (original == null) {
                // Taken only once, so restore returns here rather than to any version checked out
                // since.
                original = repo.getFullBranch();
            }
            return git.checkout().setName(target.getName()).call();
        });
    }

    @Override
    public void restore() {
        if (original != null) {
            // original is cleared only after this succeeds; on failure the exception escapes and
            // original stays set.
            call("check out " + original, () -> git.checkout().setName(original).call());
            original = null;
        }
    }

    /** Paths are relative to the location; files renamed outside it are left out. */
    @Override
    public Map<String, String> getRenamedFiles(Version from, Version to) {
        return call("diff " + from.getVersionId() + " and " + to.getVersionId(), () -> {
            try (DiffFormatter diff = new DiffFormatter(OutputStream.nullOutputStream())) {
                diff.setRepository(repo);
                diff.setDetectRenames(true);
                // Limits the diff to files under the prefix. Cutting prefix.length() characters
                // makes paths location-relative, for example lib/core/A.java becomes A.java.
                diff.setPathFilter(prefix.isEmpty() ? TreeFilter.ALL : PathFilter.create(prefix));
                return diff.scan(resolve(from.getVersionId()), resolve(to.getVersionId())).stream()
                        .filter(entry -> entry.getChangeType() == DiffEntry.ChangeType.RENAME)
                        .collect(Collectors.toMap(entry -> entry.getOldPath().substring(prefix.length()),
                                entry -> entry.getNewPath().substring(prefix.length())));
            }
        });
    }

    private ObjectId resolve(String revision) throws IOException {
        // ^{commit} peels tags to their commit. An unknown revision resolves to null and becomes
        // IllegalArgumentException.
        ObjectId id = repo.resolve(revision + "^{commit}");
        if (id == null) {
            throw new IllegalArgumentException("Unknown Git revision " + revision);
        }
        return id;
    }
}
