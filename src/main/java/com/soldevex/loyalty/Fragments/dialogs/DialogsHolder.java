/*
 * Empty final class with no members, fields or methods.
 */
package com.soldevex.loyalty.Fragments.dialogs;

public final class DialogsHolder {
}
