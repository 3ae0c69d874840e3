package com.meltenia.lsp.model;

import lombok.Value;

@Value
public class CallHierarchyItem {
    String name;
    String uri;
    Range range;
    Range selectionRange;
}
