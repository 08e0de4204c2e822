/*
 * Base type for a deferred operation; subclasses supply the body of execute().
 */
package com.lanmelia.androidapp;

public abstract class Action {
    public abstract void execute();
}
