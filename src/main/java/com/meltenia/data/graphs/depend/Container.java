/*
 * Wrapper class chosen when framing container vertices.
 */
package com.meltenia.data.graphs.depend;

public class Container extends Component {
}
