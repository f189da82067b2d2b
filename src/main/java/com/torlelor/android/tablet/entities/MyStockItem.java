package com.torlelor.android.tablet.entities;

import java.io.Serializable;

/**
 * Accessors are named after the field: the one-argument form sets, the no-argument form gets.
 */
public class MyStockItem implements Serializable
{

    /**
     * Keep fixed; changing it breaks reading instances serialized earlier.
     */
    private static final long serialVersionUID = 8789576734273336691L;
    /**
     * -1 until an id is assigned.
     */
    public int id = -1;
    private int statusId = 0;

    private double position;
    private double price;

    private String ticker;
    private String name;

    public MyStockItem ()
    {

    }

    /**
     * Copies all six fields, id and statusId included. item must not be null.
     */
    public MyStockItem(MyStockItem item)
    {
        this.id         = item.id;
        this.statusId   = item.statusId;
        this.ticker     = item.ticker;
        this.name       = item.name;
        this.price      = item.price;
        this.position   = item.position;

    }

    public void statusId(int statusId)
    {
        this.statusId = statusId;
    }
    public int statusId()
    {
        return this.statusId;
    }

    /**
     * Set the Stock item company ticker.
     */
    public void ticker(String ticker)
    {
        this.ticker = ticker;
    }

    /**
     * returns the stock item ticker.
     */
    public String ticker()
    {
        return this.ticker;
    }

    /**
     * Set the Stock item company name.
     */
    public void name(String name)
    {
        this.name = name;
    }

    /**
     * returns the stock item company name.
     */
    public String name()
    {
        return this.name;
    }

    /**
     * Set the Stock item price.
     */
    public void price(double price)
    {
        this.price = price;
    }

    /**
     * returns the stock item price.
     */
    public double price()
    {
        return this.price;
    }


    /**
     * Set the Stock item position.
     */
    public void position(double position)
    {
        this.position = position;
    }

    /**
     * returns the stock item position.
     */
    public double position()
    {
        return this.position;
    }

    @Override
    public String toString()
    {
        // 32 is only the starting capacity; the builder grows. Name and id are left out of the
        // text.
        StringBuilder sb = new StringBuilder(32);
        sb.append("MyStkItm[");
        sb.append(ticker);
        sb.append(", ");
        sb.append(position);
        sb.append(", ");
        sb.append(price);
        sb.append("]");
        return sb.toString();
    }
}
