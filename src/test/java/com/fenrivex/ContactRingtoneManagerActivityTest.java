/*
 * Tests ContactRingtoneManagerActivity on the DeviceProvider fake. Each test starts with one
 * ringtone row and three contacts: Bob without a ringtone, Anna Bell with it, and Carl with an
 * empty one. The tests check the listing order, the search highlight and its reset, the removal of
 * a ringtone, a nameless contact, and the round trip through FenrivexSelectActivity, including
 * that later searches see the changed ringtones.
 */
package com.fenrivex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import ellevia.fenrivex.R;

@RunWith(RobolectricTestRunner.class)
public class ContactRingtoneManagerActivityTest {

    /**
     * The first audio row registered, expected at id 1.
     */
    static final Uri BELLS = Uri.parse(DeviceProvider.MEDIA + "/1");

    DeviceProvider device;
    ContactRingtoneManagerActivity a;
    ListView list;

    @Before
    public void setUp() {
        device = DeviceProvider.register();
        device.audio("Bells", "/sdcard/Ringtones/bells.ogg", 20000, "is_ringtone");
        device.contact("Bob", null);
        device.contact("Anna Bell", BELLS.toString());
        // An empty ringtone counts as none, so only Anna lists ahead of the others.
        device.contact("Carl", "");
        a = Robolectric.buildActivity(ContactRingtoneManagerActivity.class).setup().get();
        list = (ListView) a.findViewById(R.id.list);
    }

    /**
     * Builds a fresh row view for position k, bound to the adapter's current data.
     */
    View row(int k) {
        return list.getAdapter().getView(k, null, list);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> item(int k) {
        return (Map<String, Object>) list.getAdapter().getItem(k);
    }

    @Test
    public void listsContactsWithTheirRingtonesFirst() {
        assertEquals(3, list.getAdapter().getCount());
        View anna = row(0);
        assertEquals("Anna Bell", ((TextView) anna.findViewById(R.id.name)).getText().toString());
        assertEquals("Bells", ((TextView) anna.findViewById(R.id.ring)).getText().toString());
        // Row 1 has no ringtone, so its ringtone area is hidden.
        assertEquals(View.GONE, row(1).findViewById(R.id.ringarea).getVisibility());
    }

    @Test
    public void searchFiltersAndHighlightsAndClearRestores() {
        ((TextView) a.findViewById(R.id.search_filter)).setText("bel");
        assertEquals(1, list.getAdapter().getCount());
        Spanned title = (Spanned) item(0).get("title");
        BackgroundColorSpan span = title.getSpans(0, title.length(), BackgroundColorSpan.class)[0];
        // The query bel matches Anna Bell at 5 to 8, from the B of Bell through its first l,
        // whatever the case.
        assertEquals(5, title.getSpanStart(span));
        assertEquals(8, title.getSpanEnd(span));

        // The search icon clears the query and brings back all three rows.
        a.findViewById(R.id.searchimageview).performClick();
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void deleteClearsTheContactsRingtone() {
        // Row 0 is Anna, contact 2. The delete writes an empty ringtone both to the provider and
        // to the row's map.
        row(0).findViewById(R.id.deleterings).performClick();
        assertEquals("", device.read(Uri.parse(DeviceProvider.CONTACTS + "/2"), "custom_ringtone"));
        assertEquals("", item(0).get("ringtone"));
        ((TextView) a.findViewById(R.id.search_filter)).setText("bel");
        assertEquals("a search keeps the removal", "", item(0).get("ringtone"));
    }

    @Test
    public void aNamelessContactWithARingtoneWithoutSchemeStillLists() {
        // A fourth contact with no name and a ringtone value that is not a URI must still list,
        // last and without a ringtone area.
        device.contact(null, "bells.ogg");
        a = Robolectric.buildActivity(ContactRingtoneManagerActivity.class).setup().get();
        list = (ListView) a.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(View.GONE, row(3).findViewById(R.id.ringarea).getVisibility());
    }

    @Test
    public void tapPicksARingtoneForThatContact() {
        // Row 1 is Bob, contact 1. The tap should start FenrivexSelectActivity for a result, with
        // his id as contactid.
        list.performItemClick(row(1), 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FenrivexSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals("1", pick.intent.getStringExtra("contactid"));

        // The reply carries the same extras that FenrivexSelectActivity.onRingtoneClick sets when
        // it is started with contactid.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("ringtone_uri", BELLS.toString()).putExtra("ringtone_title", "Bells"));
        assertEquals(BELLS.toString(), device.read(Uri.parse(DeviceProvider.CONTACTS + "/1"), "custom_ringtone"));
        assertEquals("Bells", item(1).get("ringtone"));
        ((TextView) a.findViewById(R.id.search_filter)).setText("bob");
        assertEquals("a search keeps the new ringtone", "Bells", item(0).get("ringtone"));
    }
}
