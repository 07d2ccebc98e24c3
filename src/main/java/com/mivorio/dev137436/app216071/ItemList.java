/*
 * Holds a count and an array of ListItem entries, and builds equality, hashing and text form from
 * those two fields. The stored initial capacity plays no part in any of them.
 */
package com.mivorio.dev137436.app216071;

import java.util.Arrays;

public final class ItemList implements Marker
{
    private int size;
    private ListItem[] items;
    private int initialCapacity;

    public ItemList()
    {
        this(10);
    }

    public ItemList(int initialCapacity)
    {
        super();
        this.initialCapacity = initialCapacity;
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so an ItemList never equals an object of any other type.
        if (!getClass().equals(obj.getClass()))
            return false;

        ItemList other = (ItemList)obj;
        if (!IntCompare.isEqual(size, other.size))
            return false;
        // Arrays.equals compares element by element, and two null arrays count as equal.
        if (!Arrays.equals(items, other.items))
            return false;

        return true;
    }

    @Override
    public final int hashCode()
    {
        return HashUtils.hash(size + 851, items);
    }

    @Override
    public final String toString()
    {
        String result = getClass().getName() + "{";
        // Only the first size slots are printed. An empty list gives the class name followed by
        // {}, and slots look like 0:null, 1:item.
        for (int i = 0; i < size; i++)
        {
            if (i > 0)
                result += ", ";

            if (items[i] == null)
                result += i + ":null";
            else
                result += (i + ":" + items[i].toString());
        }

        return result + "}";
    }
}
