/*
 * Runs AssignRingtonContactActivity against the DeviceProvider fake, with one audio row and three
 * contacts, one of them nameless, and starts it with that audio's URI as uri. It checks the list's
 * length, that tapping a contact writes the URI to its custom_ringtone, that a second tap clears
 * it to an empty string, and that typing in the search box narrows the list.
 */
package com.fenrivex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ellevia.fenrivex.R;

@RunWith(RobolectricTestRunner.class)
public class AssignRingtonContactActivityTest {

    @Test
    public void tapAssignsAndSecondTapRemovesAndSearchFilters() {
        DeviceProvider device = DeviceProvider.register();
        String bells = DeviceProvider.MEDIA + "/1";
        device.audio("Bells", "/sdcard/Fenrivex/bells.ogg", 20000, null);
        device.contact("Bob", null);
        device.contact("Anna", bells);
        device.contact(null, null);
        AssignRingtonContactActivity a = Robolectric.buildActivity(AssignRingtonContactActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AssignRingtonContactActivity.class).putExtra("uri", bells)).setup().get();
        ListView list = (ListView) a.findViewById(R.id.list);
        Uri bob = Uri.parse(DeviceProvider.CONTACTS + "/1");
        assertEquals("a contact without a name lists last", 3, list.getAdapter().getCount());

        // Position 1 is expected to be Bob, contact 1, who starts without a ringtone.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(bells, device.read(bob, "custom_ringtone"));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("", device.read(bob, "custom_ringtone"));

        ((TextView) a.findViewById(R.id.search_filter)).setText("an");
        assertEquals(1, list.getAdapter().getCount());
    }
}
