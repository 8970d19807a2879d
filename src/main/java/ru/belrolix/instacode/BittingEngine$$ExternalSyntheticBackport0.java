package ru.belrolix.instacode;

/**
 * Final and empty, with no fields or methods.
 */
public final class BittingEngine$$ExternalSyntheticBackport0 {
}
