/*
 * Lists page titles and, on a tap, loads by reflection the class named at the same position in a
 * parallel array of class names. Activity subclasses start by Intent; any other class is
 * instantiated and called with this activity.
 */
package com.mivorio.dev137436.app216071;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home ("activity 000"): lists the pages named in R.array.activity_000_classes and opens the
 * one tapped, an activity by Intent, a Market page through its runIntent(Context).
 */
public class Activity000 extends ListActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        try
        {
            // The position indexes both arrays, so the titles and class names must keep the same
            // order and length.
            Class<?> page = Class.forName(getResources().getStringArray(R.array.activity_000_classes)[position]);
            if (Activity.class.isAssignableFrom(page))
            {
                startActivity(new Intent(this, page));
            }
            else
            {
                // The class needs a public no-argument constructor and a public runIntent(Context)
                // method.
                page.getMethod("runIntent", Context.class).invoke(page.newInstance(), this);
            }
        }
        catch (ReflectiveOperationException e)
        {
            // A missing class or method fails loudly here instead of leaving the tap without
            // effect.
            throw new IllegalStateException(e);
        }
    }
}
