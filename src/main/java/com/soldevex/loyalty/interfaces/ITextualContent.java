/*
 * Three String getters, each read on its own by whatever shows the item.
 */
package com.soldevex.loyalty.interfaces;

/** Content that can be shown as text. */
public interface ITextualContent {

    String getTitle();

    String getSubtitle();

    String getDisplayName();
}
