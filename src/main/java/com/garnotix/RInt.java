package com.garnotix;

/**
 * A mutable int, so that a method can hand a count or a card type back through its argument.
 */
public class RInt {
    public int value;

    public RInt(int value) {
        this.value = value;
    }
}
