/*
 * Implementers expose two java.util.Date values, and nothing here requires them non-null.
 */
package com.soldevex.loyalty.interfaces;

import java.util.Date;

/** Content with a date that orders it (primary) and a second one such as its expiry. */
public interface IDatedContent {

    Date getPrimaryDate();

    Date getSecondaryDate();
}
