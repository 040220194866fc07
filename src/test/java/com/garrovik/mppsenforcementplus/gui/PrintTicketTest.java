/*
 * Robolectric tests cover ticket confirmation, printing, the Bluetooth check and the printer
 * settings popup. setUp bonds one shadow printer ("ZQ520" at MAC), turns Bluetooth on and sets
 * zebra.printer.dir to a temporary folder. The print test reads the printed ticket from that
 * folder. createTicket opens zone 101 with statuses, tickets space 3 through the ticket form and
 * returns the confirmation popup. Tests that print save the printer's address first.
 */
package com.garrovik.mppsenforcementplus.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garrovik.mppsenforcementplus.AppTestSupport;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.PrintTicketConfirmationData;
import com.garrovik.mppsenforcementplus.zebra.demo.BluetoothConnectivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/** The ticket confirmation and printing, the printer settings popup. */
public class PrintTicketTest extends AppTestSupport {

    private static final String MAC = "00:11:22:33:44:55";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // The print test reads the printer output from this folder. tearDown clears the property
        // so it does not carry into other tests.
        System.setProperty("zebra.printer.dir", folder.getRoot().getPath());
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(printer).setName("ZQ520");
        // This bonded printer is the one device the printer settings list can show.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        main = AppTestSupport.loginToMain(backend, "officer1", "pass1");
    }

    @After
    public void tearDown() {
        System.clearProperty("zebra.printer.dir");
    }

    @Test
    public void printSendsTheTicketToTheSavedPrinter() throws Exception {
        BluetoothConnectivity.saveBluetoothAddress(app, MAC);
        View confirmation = createTicket();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // A dimension in pixels is rounded to the nearest whole pixel: 990.6 + 0.5 = 991.1, which
        // truncates to 991.
        assertEquals((int) (app.getResources().getDimension(R.dimen.dp_990) + 0.5f), popup.getWidth());
        assertEquals((int) (app.getResources().getDimension(R.dimen.dp_700) + 0.5f), popup.getHeight());
        assertEquals("700001", text(confirmation, R.id.ticket_number_txtv));
        assertEquals("Anna Reyes", text(confirmation, R.id.officer_txtv));
        View print = confirmation.findViewById(R.id.print_ticket_btn);
        assertTrue(print.isEnabled());

        print.performClick();
        // The button disables itself as soon as it is clicked, so a second tap cannot start
        // another print.
        assertFalse("one print at a time", print.isEnabled());
        AppTestSupport.waitUntil("the popup closed after printing", () -> !popup.isShowing());
        // The output file name is the MAC address with its colons removed ("001122334455").
        String printed = new String(Files.readAllBytes(new File(folder.getRoot(), "zebra-001122334455.prn").toPath()),
                StandardCharsets.UTF_8);
        // Each line ends in CRLF. The ticket starts with number, zone and space, and ends with the
        // officer line.
        assertTrue(printed, printed.startsWith("Ticket number: 700001\r\nParking zone: 101\r\nSpace number: 3\r\n"));
        assertTrue(printed, printed.contains("License number: 2QRS456\r\nLicense state: IL\r\n"));
        assertTrue(printed, printed.endsWith("Officer: Anna Reyes\r\n"));
    }

    @Test
    public void confirmationShownAgainPrintsAndCloses() {
        BluetoothConnectivity.saveBluetoothAddress(app, MAC);
        // Only the ticket number is set; no other field is filled.
        PrintTicketConfirmationData data = new PrintTicketConfirmationData();
        data.ticketNumber = "700009";
        View anchor = main.get().findViewById(R.id.ticket_all_btn);
        PrintTicketConfirmationPopup confirmation = new PrintTicketConfirmationPopup(main.get());
        confirmation.show(data, anchor);
        // Show, dismiss and show again on one popup object. The second showing must still print
        // and close.
        confirmation.dismiss();
        confirmation.show(data, anchor);
        AppTestSupport.idle();

        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.print_ticket_btn).performClick();
        AppTestSupport.waitUntil("the popup closed after printing", () -> !popup.isShowing());
    }

    @Test
    public void bluetoothOffAsksToSwitchItOn() {
        // With Bluetooth off, the print button starts disabled and a dialog asks for Bluetooth to
        // be switched on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        View confirmation = createTicket();
        assertFalse(confirmation.findViewById(R.id.print_ticket_btn).isEnabled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please, Switch On Bluetooth", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void printerSettingsListBondedPrintersAndSaveThePickedOne() {
        main.get().findViewById(R.id.menu_btn).performClick();
        AppTestSupport.idle();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.zebra_settings_btn).performClick();
        View settings = AppTestSupport.waitForPopup("the printer settings", R.id.saveMacButton);
        ListView list = settings.findViewById(android.R.id.list);
        // The list is filled from the bonded devices after the popup opens, so the test waits for
        // its single entry.
        AppTestSupport.waitUntil("the discovered printer", () -> list.getAdapter().getCount() == 1);
        // Each entry reads as the MAC address followed by the device name in parentheses.
        assertEquals(MAC + " (ZQ520)", list.getAdapter().getItem(0));
        assertEquals(View.GONE, settings.findViewById(R.id.no_printers_txtv).getVisibility());

        // Clicking the entry copies its MAC into the input field, and Save stores it and confirms
        // with a dialog.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(MAC, ((EditText) settings.findViewById(R.id.macInput)).getText().toString());
        settings.findViewById(R.id.saveMacButton).performClick();
        AppTestSupport.idle();
        assertEquals(MAC, BluetoothConnectivity.getBluetoothAddress(app));
        assertEquals("MAC address has been saved.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Saving also closes the settings popup.
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
    }

    /** Tickets the expiring space 3 (no live validation) and returns the confirmation popup. */
    private View createTicket() {
        AppTestSupport.openZoneWithStatuses(main.get(), "101");
        AppTestSupport.tapSpace(main.get(), "3").findViewById(R.id.ticket_btn).performClick();
        View form = AppTestSupport.waitForPopup("the ticket form", R.id.create_ticket_btn);
        // The create button becomes clickable only once the session info has loaded. Clicking it
        // earlier would have no effect.
        AppTestSupport.waitUntil("the session info", () -> form.findViewById(R.id.create_ticket_btn).isClickable());
        form.findViewById(R.id.create_ticket_btn).performClick();
        return AppTestSupport.waitForPopup("the confirmation", R.id.print_ticket_btn);
    }
}
