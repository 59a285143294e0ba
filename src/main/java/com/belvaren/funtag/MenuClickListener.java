/*
 * A single callback for menu clicks, taking no arguments and returning nothing.
 */
package com.belvaren.funtag;

public interface MenuClickListener {
    public void click();
}
