/*
 * Holds one navigation drawer row: a fixed icon and label, plus a mutable selection flag that
 * starts false.
 */
package com.soldevex.loyalty.Models;

public class NavDrawerItem {

    public final String label;
    public final int icon;
    public boolean isSelected;

    public NavDrawerItem(int icon, String label) {
        this.icon = icon;
        this.label = label;
        this.isSelected = false;
    }
}
