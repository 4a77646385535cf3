/*
 * Groups three private int values, each exposed through its own read-only getter.
 */
package com.lordavia.metaldecector.view;

public class IntTriple {
    public int getThird() {
        return third;
    }

    private int first;

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    private int second;
    private int third;
}
