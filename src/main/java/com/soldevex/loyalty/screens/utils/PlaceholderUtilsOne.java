/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package com.soldevex.loyalty.screens.utils;

public final class PlaceholderUtilsOne {}
