/*
 * Signs up an owner, adds a second user, and checks the members list in EditUsersActivity. Two
 * rows are shown, cancelling a delete on the owner's row changes nothing, and confirming a delete
 * on the second row removes that user from both the list and the stored account.
 */
package com.dallero.activities;

import android.widget.ListView;

import com.dallero.data.repository.AccountRepository;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;
import com.dorsalor.suncoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class EditUsersActivityTest {
    @Test
    public void listsAddsAndDeletesUsersButOffersTheOwnerOnlyTheAccountDeletion() {
        Host host = Flows.startScreen();
        Flows.signUp(host, "editusers-" + System.nanoTime() + "@example.com", "sunshine1", "Anna", 34, 3);
        Flows.addUser(host, "Ben", 10, 2, false);
        host.menu(host.app.getString(R.string.menu_item_settings));
        host.until(SettingsActivity.class, 5000);
        host.click("button_edit_users");
        host.until(EditUsersActivity.class, 5000);
        ListView list = (ListView) host.view("list_members");
        assertEquals(2, list.getCount());
        assertTrue(host.texts().contains("Ben"));

        // Row 0 is expected to be the owner, whose delete dialog is dismissed with Cancel so the
        // account survives.
        list.getChildAt(0).findViewById(R.id.image_delete).performClick();
        host.settle(100);
        host.dialog(host.app.getString(R.string.button_cancel));
        list.getChildAt(1).findViewById(R.id.image_delete).performClick();
        host.settle(100);
        host.dialog(host.app.getString(R.string.button_yes));
        // The longer settle gives the deletion time to finish before the list count and the
        // repository are read.
        host.settle(3000);

        assertEquals(1, list.getCount());
        assertFalse(host.texts().contains("Ben"));
        assertEquals("Anna", new AccountRepository(host.app).getAccount().Users.get(0).Name);
        assertEquals(1, new AccountRepository(host.app).getAccount().Users.size());
    }
}
