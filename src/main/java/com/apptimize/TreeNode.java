package com.apptimize;

import java.util.List;

/**
 * The root of a parsed configuration: its metadata version ({@link #getType()}) and the visual-change
 * items it carries ({@link #getRecords()}, e.g. for prefetching their images).
 * ExperimentTree is one; JsonRecord (and with it ActionEvent) has the same two members.
 */
public interface TreeNode {
    int getType();

    List<ExperimentItem> getRecords();
}
