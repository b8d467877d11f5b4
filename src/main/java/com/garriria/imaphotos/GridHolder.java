/*
 * Public-field record for one grid item: several ids and image source strings plus a one-character
 * type.
 */
package com.garriria.imaphotos;

public class GridHolder {
    public String instagram_id;
    public String fb_id;
    public String fbBookSource;
    public Integer local_id;
    public char type;
    public String fbMinSource;
    public String fbMaxSource;
}
