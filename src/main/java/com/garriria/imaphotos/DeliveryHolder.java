/*
 * Public-field record for one delivery option: id, name, description and cost.
 */
package com.garriria.imaphotos;

public class DeliveryHolder {
    public int id;

    public String name;

    public String desc;

    public float cost;
}
