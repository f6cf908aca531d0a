/*
 * Holds four values of independent types in public final fields, each set once by the constructor,
 * so they travel together.
 */
package com.jaltatia.eap.cloudsdk.util;

/**
 * Immutable group of four values.
 */
public class FourTuple<A, B, C, D> {

    public final A first;

    public final B second;

    public final C third;

    public final D fourth;

    public FourTuple(A first, B second, C third, D fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
