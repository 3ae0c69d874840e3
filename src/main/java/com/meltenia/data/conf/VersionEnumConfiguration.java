/*
 * Settings for choosing which versions to analyse: enumerator name, date window, interval,
 * version-control kind and checkout options.
 */
package com.meltenia.data.conf;

import com.meltenia.data.vcs.VersionControlSystems;

import lombok.Data;

@Data
public class VersionEnumConfiguration {
    private String versionEnumerator = "LastVersion";
    private int intervalDays = 90;
    private String startingDate = "1900-1-1";
    private String finishDate = "9999-1-1";
    private boolean firstNonAnalysedOnly = false;
    /**
     * vcs and forceGitCheckout are read by Meltenia when it creates the version-control handle.
     */
    private VersionControlSystems vcs = VersionControlSystems.AUTO_DETECT;
    private boolean forceGitCheckout = false;
    private String enumVersionsFile = null;
}
