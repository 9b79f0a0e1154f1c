/*
 * Declares a final class with no fields, constructors or methods, so it carries no state or
 * behaviour.
 */
package com.soldevex.loyalty.screens.misc;

public final class MiscUtils {
}
