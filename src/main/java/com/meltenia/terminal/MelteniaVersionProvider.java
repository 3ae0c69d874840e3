/*
 * Builds the version text from attributes in the JAR manifests, keeping a fixed placeholder string
 * for each attribute that is missing. The ${...} variables are left for picocli to expand into the
 * command name and Java and OS system properties.
 */
package com.meltenia.terminal;

import com.jcabi.manifests.Manifests;

import picocli.CommandLine.IVersionProvider;

public class MelteniaVersionProvider implements IVersionProvider {

    public String[] getVersion() throws Exception {
        String version = "no-version-info";
        String versionDate = "no-version-date-info";
        String versionBranch = "no-version-branch-info";
        // Each attribute is read in its own try, so one missing entry leaves the others intact.
        try {
            versionDate = Manifests.read("Meltenia-VersionDate");
        } catch (IllegalArgumentException ignored) { }
        try {
            version = Manifests.read("Meltenia-Version");
        } catch (IllegalArgumentException ignored) { }
        try {
            versionBranch = Manifests.read("Meltenia-Branch");
        } catch (IllegalArgumentException ignored) { }


        return new String[] {
                "Version info for ${COMMAND-FULL-NAME}",
                "${COMMAND-FULL-NAME}: " + version + " " + versionDate + " " + versionBranch,
                "JVM: ${java.version} (${java.vendor} ${java.vm.name} ${java.vm.version})",
                "OS: ${os.name} ${os.version} ${os.arch}"
        };
    }
}
