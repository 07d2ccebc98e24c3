/*
 * Checks three small pieces of the app. ItemList, filled through reflection, is compared as
 * values. FlagUtils.hasFlag is tested on a few integers. TintableImageView takes its tint from a
 * styled attribute, built with Robolectric's attribute set. Item gives ItemList contents with
 * value equality by name.
 */
package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndSmallClassesTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Equality and hash come from the name alone, so lists built separately with the same names
     * count as equal contents.
     */
    private static final class Item implements ListItem
    {
        final String name;
        Item(String name) { this.name = name; }
        @Override public boolean equals(Object o) { return o instanceof Item && ((Item) o).name.equals(name); }
        @Override public int hashCode() { return name.hashCode(); }
    }

    /** ItemList has no mutators, so the test fills its size and items directly. */
    private static ItemList list(int size, ListItem... items) throws Exception
    {
        ItemList list = new ItemList(items.length);
        Field s = ItemList.class.getDeclaredField("size");
        Field i = ItemList.class.getDeclaredField("items");
        s.setAccessible(true);
        i.setAccessible(true);
        s.setInt(list, size);
        i.set(list, items);
        return list;
    }

    @Test
    public void itemListEqualityAndHashFollowSizeAndItems() throws Exception
    {
        ItemList ab = list(2, new Item("a"), new Item("b"));
        assertEquals(ab, list(2, new Item("a"), new Item("b")));
        assertEquals(ab.hashCode(), list(2, new Item("a"), new Item("b")).hashCode());
        // Differs from ab only in its size field, so the assertion shows size takes part in
        // equality.
        assertNotEquals(ab, list(1, new Item("a"), new Item("b")));
        assertNotEquals(ab, list(2, new Item("a"), new Item("c")));
        assertNotEquals(ab, null);
        // Equality holds even though the constructors receive different ints (none versus 40), so
        // that value plays no part in equality.
        assertEquals(new ItemList(), new ItemList(40));
    }

    @Test
    public void flagUtilsTestsBitThree()
    {
        // 12 is 8|4 and 9 is 8|1, so both have the 8 bit; 4, and 7 (which is 4|2|1), do not.
        assertTrue(FlagUtils.hasFlag(12));
        assertTrue(FlagUtils.hasFlag(8 | 1));
        assertFalse(FlagUtils.hasFlag(4));
        assertFalse(FlagUtils.hasFlag(7));
    }

    @Test
    public void tintableImageViewTintsWithItsStyledColourAndFollowsState()
    {
        // An opaque red tint gives a SRC_IN filter in exactly Color.RED.
        TintableImageView red = new TintableImageView(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ffff0000").build());
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), red.getColorFilter());

        // A colour state list as the tint makes the filter colour depend on view state.
        TintableImageView stateful = new TintableImageView(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "@android:color/primary_text_light").build());
        // The enabled colour is read before setEnabled(false), so the second read shows the filter
        // is rebuilt when the state changes.
        int enabled = ((PorterDuffColorFilter) stateful.getColorFilter()).getColor();
        stateful.setEnabled(false);
        int disabled = ((PorterDuffColorFilter) stateful.getColorFilter()).getColor();
        assertNotEquals(enabled, disabled);
    }
}
