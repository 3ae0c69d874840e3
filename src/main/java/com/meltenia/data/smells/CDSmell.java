/*
 * An ArchitecturalSmell frame with no members of its own.
 */
package com.meltenia.data.smells;

public class CDSmell extends ArchitecturalSmell {
}
