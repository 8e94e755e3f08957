package com.github.demidko.aot;

/**
 * Stand-in for the morphology tags of the Russian morphology library (com.github.demidko.aot),
 * which this build does not ship: only the tags the project names.
 */
public enum MorphologyTag {
    Singular,
    Plural,
    Nominative,
    Genitive,
    SuperlativeAdjective
}
