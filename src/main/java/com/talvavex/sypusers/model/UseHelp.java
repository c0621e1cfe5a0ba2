/*
 * Holds one help entry: a title, a link and an int icon.
 */
package com.talvavex.sypusers.model;

public class UseHelp {
    public String title;
    public String link;
    public int icon;
}
