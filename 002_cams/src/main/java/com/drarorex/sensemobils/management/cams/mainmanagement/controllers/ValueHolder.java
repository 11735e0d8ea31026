package com.drarorex.sensemobils.management.cams.mainmanagement.controllers;

/**
 * Holds a value of the given type.
 */
public interface ValueHolder<Element> {
    /**
     * Getter and setter pair over a single value of type Element.
     */
    Element getValue();

    void setValue(Element element);
}
