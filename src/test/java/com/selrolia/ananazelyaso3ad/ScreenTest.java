/*
 * Checks two screen behaviours under Robolectric: how many columns ColumnGridLayoutManager settles
 * on with and without the adaptive_columns preference, and whether CustomCheckboxPreference lets a
 * long title wrap once bound.
 */
package com.selrolia.ananazelyaso3ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Returns the span count after attaching the grid the given number of times; the manager
     * starts at 2, so any other result comes from the adaptive preference.
     */
    private int laidOutSpanCount(boolean adaptive, int attachments) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("adaptive_columns", adaptive).commit();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        for (int i = 0; i < attachments; i++) {
            // Swapping in a plain View first detaches the grid so the next call attaches it
            // afresh, and idling the main looper runs the queued layout pass.
            activity.setContentView(new View(activity));
            activity.setContentView(view);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return manager.getSpanCount();
    }

    @Test
    public void gridColumnsKeepTheirUprightWidth() {
        // 320 x 470 pixels upright: two columns of 160
        assertEquals(2, laidOutSpanCount(true, 1));
        RuntimeEnvironment.setQualifiers("+land");
        // 470 wide: three columns of 156 come nearest, however often the grid is attached again
        assertEquals(3, laidOutSpanCount(true, 3));
        // With the preference off, the landscape grid keeps its starting two columns.
        assertEquals(2, laidOutSpanCount(false, 1));
    }

    @Test
    public void checkboxTitleWraps() {
        // The AppCompat theme plus the preference overlay supply the attributes the preference
        // layout needs to inflate.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.appcompat.R.style.Theme_AppCompat);
        context.getTheme().applyStyle(android.support.v7.preference.R.style.PreferenceThemeOverlay, true);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title too long for one line of a narrow screen");
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        TextView title = view.findViewById(android.R.id.title);
        // Before binding, the inflated title is single-line; onBindViewHolder must switch that off
        // while keeping the text.
        assertTrue(title.isSingleLine());

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals("A title too long for one line of a narrow screen", title.getText().toString());
        assertFalse(title.isSingleLine());
    }
}
