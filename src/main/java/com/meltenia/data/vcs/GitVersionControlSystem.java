package com.meltenia.data.vcs;

import com.meltenia.data.project.ProjectLocation;
import com.meltenia.data.project.Version;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand.ResetType;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.util.io.DisabledOutputStream;

import lombok.Setter;

/** The first-parent history of a Git branch (the location's, else the current one). */
public class GitVersionControlSystem implements IVersionControlSystem {

    private static final Logger logger = LogManager.getLogger(GitVersionControlSystem.class);

    private final Git git;
    private final Repository repo;
    private final String branch;
    /** The location relative to the work tree, "" at its top. */
    private final String prefix;
    @Setter
    private boolean forceCheckout;
    /** The branch (or commit) checked out before the first checkout. */
    private String original;

    /** Opens the repository at or above the location, or clones the location's remote into it. */
    public GitVersionControlSystem(ProjectLocation location) {
        Path path = location.getLocation().toAbsolutePath().normalize();
        try {
            if (location.getRemoteLocation() != null && !Files.exists(path.resolve(".git"))) {
                String url = location.getRemoteLocation().toString();
                logger.info("Cloning {} into {}", url, path);
                git = Git.cloneRepository().setURI(url).setDirectory(path.toFile())
                        .setBranch(location.getBranch()).call();
            } else {
                FileRepositoryBuilder builder = new FileRepositoryBuilder().findGitDir(path.toFile());
                if (builder.getGitDir() == null) {
                    throw new IllegalArgumentException("No Git repository at or above " + path);
                }
                git = new Git(builder.build());
            }
            repo = git.getRepository();
            branch = location.getBranch() != null ? location.getBranch() : repo.getFullBranch();
            prefix = repo.getWorkTree().toPath().toRealPath().relativize(path.toRealPath()).toString()
                    .replace('\\', '/');
        } catch (IOException | GitAPIException e) {
            throw new IllegalStateException("Cannot open the Git repository of " + path + ": " + e.getMessage(), e);
        }
    }

    @Override
    public List<Version> getVersions() {
        return call("read the history of " + branch, () -> {
            try (RevWalk walk = new RevWalk(repo)) {
                walk.setFirstParent(true);
                walk.sort(RevSort.COMMIT_TIME_DESC);
                walk.sort(RevSort.REVERSE, true);
                walk.markStart(walk.parseCommit(resolve(branch)));
                List<Version> versions = new ArrayList<>();
                walk.forEach(commit -> versions.add(toVersion(commit)));
                return versions;
            }
        });
    }

    @Override
    public Version getCurrentVersion() {
        return call("read " + branch, () -> toVersion(repo.parseCommit(resolve(branch))));
    }

    /** Does nothing when HEAD is already at the version; refuses uncommitted changes unless forced (then dropped). */
    @Override
    public void checkout(Version version) {
        call("check out " + version.getVersionId(), () -> {
            ObjectId target = resolve(version.getVersionId());
            if (target.equals(repo.resolve("HEAD^{commit}"))) {
                return null;
            }
            if (git.status().call().hasUncommittedChanges()) {
                if (!forceCheckout) {
                    throw new IllegalStateException("The work tree " + repo.getWorkTree() + " has uncommitted"
                            + " changes: commit or stash them, or use --forceGitCheckout (they would be lost)");
                }
                git.reset().setMode(ResetType.HARD).call();
            }
            if (original == null) {
                original = repo.getFullBranch();
            }
            return git.checkout().setName(target.getName()).call();
        });
    }

    @Override
    public void restore() {
        if (original != null) {
            call("check out " + original, () -> git.checkout().setName(original).call());
            original = null;
        }
    }

    /** Paths are relative to the location; files renamed outside it are left out. */
    @Override
    public Map<String, String> getRenamedFiles(Version from, Version to) {
        return call("diff " + from.getVersionId() + " and " + to.getVersionId(), () -> {
            Map<String, String> renames = new LinkedHashMap<>();
            try (DiffFormatter diff = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
                diff.setRepository(repo);
                diff.setDetectRenames(true);
                if (!prefix.isEmpty()) {
                    diff.setPathFilter(PathFilter.create(prefix));
                }
                for (DiffEntry entry : diff.scan(resolve(from.getVersionId()), resolve(to.getVersionId()))) {
                    if (entry.getChangeType() == DiffEntry.ChangeType.RENAME) {
                        renames.put(relative(entry.getOldPath()), relative(entry.getNewPath()));
                    }
                }
            }
            return renames;
        });
    }

    private <T> T call(String action, GitCall<T> call) {
        try {
            return call.call();
        } catch (IOException | GitAPIException e) {
            throw new IllegalStateException("Cannot " + action + " in " + repo.getWorkTree() + ": " + e.getMessage(),
                    e);
        }
    }

    private ObjectId resolve(String revision) throws IOException {
        ObjectId id = repo.resolve(revision + "^{commit}");
        if (id == null) {
            throw new IllegalArgumentException("Unknown Git revision " + revision + " in " + repo.getWorkTree());
        }
        return id;
    }

    private String relative(String path) {
        return prefix.isEmpty() ? path : path.substring(prefix.length() + 1);
    }

    private static Version toVersion(RevCommit commit) {
        return new Version(commit.getName(), 0,
                LocalDate.ofInstant(Instant.ofEpochSecond(commit.getCommitTime()), ZoneOffset.UTC).toString());
    }

    private interface GitCall<T> {
        T call() throws IOException, GitAPIException;
    }
}
