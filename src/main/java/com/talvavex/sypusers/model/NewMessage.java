/*
 * Holds one message's title, time, content, link and image, all as strings.
 */
package com.talvavex.sypusers.model;

public class NewMessage {
    public String title;
    public String add_time;
    public String content;
    public String link;
    public String img_url;
}
