/*
 * Names the tracker algorithm to run, NOPTracker unless configured.
 */
package com.meltenia.data.conf;

import lombok.Data;

@Data
public class TrackerConfiguration {
    private String tracker = "NOPTracker";
}
