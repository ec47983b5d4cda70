package se.pelrabex.mt.server;

/**
 * A compass direction.
 */
public enum Direction {
    N,
    S,
    W,
    E
}
