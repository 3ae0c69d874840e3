package com.meltenia.data.graphs.depend;

/**
 * A package or directory: the units that belong to it are its members.
 */
public class Container extends Component {
}
