/*
 * Pops up a centered card describing one parking space and, when given, its parking session; the
 * user can dismiss it or, for an expired session, go on to print a ticket. The constructor
 * inflates the layout and records the screen center. show stores the session, space and anchor
 * view, sizes and centers the popup from dimension resources, fills the views through initControls
 * and then displays it. Zone labels come from the session or from ParkingZonesTable, which
 * getParkingZone opens on first need and keeps.
 */
package com.garrovik.mppsenforcementplus.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synerex.libs.ctrl.utils.gui.PopupWindows;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.ParkingSessionInfo;
import com.garrovik.mppsenforcementplus.data.ParkingSpace;
import com.garrovik.mppsenforcementplus.data.ParkingZone;
import com.garrovik.mppsenforcementplus.data.ParkingZonesTable;
import com.garrovik.mppsenforcementplus.data.TimeParkingInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InfoPlacePopup extends PopupWindows {
    /**
     * These are dimension resource ids, not pixels; show converts them to rounded pixel sizes.
     */
    public static final int WIDTH = R.dimen.dp_500;
    public static final int HEIDHT = R.dimen.dp_400;

    /**
     * Used for resources, strings, the zones table and the follow-up ticket popup.
     */
    private Context context;

    private Button closeBtn;
    private TextView parkingZoneTxtv;
    private TextView spaceNumberTxtv;
    private TextView licensePlateTxtv;
    private TextView startTimeTxtv;
    private TextView endTimeTxtv;
    private TextView parkingFeeTxtv;
    private TextView transactionFeeTxtv;
    private TextView totalTxtv;
    private LinearLayout statusLyt;
    private TextView statusTxtv;
    private Button proceedBtn;

    /**
     * Set by show before initControls reads them; parentView also anchors the ticket popup opened
     * from the proceed button.
     */
    private ParkingSessionInfo parkingSessionInfo;
    private ParkingSpace parkingSpace;
    private View parentView;

    public InfoPlacePopup(Context context) {
        super(context);
        this.context = context;

        setContentView(R.layout.info_place_popup);

        // Records the screen center; show later subtracts half the popup size so the popup ends up
        // centered.
        Display display = windowManager.getDefaultDisplay();

        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        xPos = screenWidth / 2;
        yPos = screenHeight / 2;
    }

    /**
     * Binds the views in rootView and fills them from parkingSessionInfo and parkingSpace, so both
     * must be set first, as show does.
     */
    private void initControls() {
        closeBtn = (Button) rootView.findViewById(R.id.close_btn);
        parkingZoneTxtv = (TextView) rootView.findViewById(R.id.parking_zone_txtv);
        spaceNumberTxtv = (TextView) rootView.findViewById(R.id.space_number_txtv);
        licensePlateTxtv = (TextView) rootView.findViewById(R.id.license_plate_txtv);
        startTimeTxtv = (TextView) rootView.findViewById(R.id.start_time_txtv);
        endTimeTxtv = (TextView) rootView.findViewById(R.id.end_time_txtv);
        parkingFeeTxtv = (TextView) rootView.findViewById(R.id.parking_fee_txtv);
        transactionFeeTxtv = (TextView) rootView.findViewById(R.id.transaction_fee_txtv);
        totalTxtv = (TextView) rootView.findViewById(R.id.total_txtv);
        statusLyt = (LinearLayout) rootView.findViewById(R.id.status_lyt);
        statusTxtv = (TextView) rootView.findViewById(R.id.status_txtv);
        proceedBtn = (Button) rootView.findViewById(R.id.proceed_btn);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoPlacePopup.this.dismiss();
            }
        });

        // With no session, only the zone and plate are filled, both from the space; every other
        // view keeps its layout text.
        if (parkingSessionInfo == null) {
            String parkingZoneStr = "";
            ParkingZone parkingZone = getParkingZone(parkingSpace);
            if (parkingZone != null) {
                parkingZoneStr = parkingZone.number;
            }
            parkingZoneTxtv.setText(checkEmpty(parkingZoneStr));

            String plateNumberStr = parkingSpace.licSate + parkingSpace.licNumber;
            licensePlateTxtv.setText(checkEmpty(plateNumberStr).toUpperCase());
        } else {
            String parkingZoneStr = "";
            // The session's zone number wins; otherwise the space's zone id is looked up, but a
            // negative id such as -1 skips the lookup and leaves the string empty.
            if (parkingSessionInfo.zoneNumber != null && parkingSessionInfo.zoneNumber.length() > 0) {
                parkingZoneStr = parkingSessionInfo.zoneNumber;
            } else {
                if (parkingSpace.parkingZoneId >= 0) {
                    ParkingZone parkingZone = getParkingZone(parkingSpace);
                    if (parkingZone != null) {
                        parkingZoneStr = parkingZone.number;
                    }
                }
            }
            parkingZoneTxtv.setText(checkEmpty(parkingZoneStr));

            String spaceNumberStr = "";
            // Space number uses the same precedence: session value first, then the space's own
            // number, else an empty string.
            if (parkingSessionInfo.spaceNumber != null && parkingSessionInfo.spaceNumber.length() > 0) {
                spaceNumberStr = parkingSessionInfo.spaceNumber;
            } else if (parkingSpace.number != null && parkingSpace.number.length() > 0) {
                spaceNumberStr = parkingSpace.number;
            }
            spaceNumberTxtv.setText(checkEmpty(spaceNumberStr));


            // State prefix followed by plate number, shown upper-case; a missing part adds nothing.
            String plateNumberStr = (parkingSessionInfo.licenseState == null ? "" : parkingSessionInfo.licenseState)
                    + (parkingSessionInfo.licensePlate == null ? "" : parkingSessionInfo.licensePlate);
            // When the session has neither state nor plate, the concatenation is empty and the
            // space's licSate and licNumber are used instead.
            if (plateNumberStr == null || plateNumberStr.isEmpty()) {
                plateNumberStr = parkingSpace.licSate + parkingSpace.licNumber;
            }
            licensePlateTxtv.setText(checkEmpty(plateNumberStr).toUpperCase());

            // Twelve-hour clock with an AM/PM marker in US form, formatted in the device's default
            // time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
            Date date;
            String displayTime;

            // startedAt and endedAt are seconds; the long literal keeps the multiply in long
            // arithmetic, e.g. 1500 becomes 1500000 milliseconds.
            date = new Date(parkingSessionInfo.startedAt * 1000L);
            displayTime = sdf.format(date);
            startTimeTxtv.setText(displayTime);

            date = new Date(parkingSessionInfo.endedAt * 1000L);
            displayTime = sdf.format(date);
            endTimeTxtv.setText(displayTime);

            // Amounts are in cents, so 1234 shows as $12.34; a zero or negative amount leaves the
            // view's layout text unchanged.
            if (parkingSessionInfo.parkingFee > 0) {
                parkingFeeTxtv.setText(String.format("$%.2f", (float) parkingSessionInfo.parkingFee / 100.0));
            }

            if (parkingSessionInfo.transactionFee > 0) {
                transactionFeeTxtv.setText(String.format("$%.2f", (float) parkingSessionInfo.transactionFee / 100.0));
            }

            if (parkingSessionInfo.total > 0) {
                totalTxtv.setText(String.format("$%.2f", (float) parkingSessionInfo.total / 100.0));
            }

            if (parkingSessionInfo.status != null && parkingSessionInfo.status.length() > 0) {
                // Status matching ignores case, so EXPIRED and expired both count; only an expired
                // session gets the proceed button.
                if (parkingSessionInfo.status.compareToIgnoreCase("Expired") == 0) {
                    statusTxtv.setText(context.getString(R.string.expired));
                    statusTxtv.setTextColor(Color.RED);
                    proceedBtn.setVisibility(View.VISIBLE);
                    proceedBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TimeParkingInfo timeParkingInfo = new TimeParkingInfo();
                            timeParkingInfo.startedAt = parkingSessionInfo.startedAt;
                            timeParkingInfo.endedAt = parkingSessionInfo.endedAt;
                            // The ticket popup gets the same space and anchor plus the session's
                            // start and end, and this popup closes right after opening it.
                            new PrintTicketPopup(context).show(parkingSpace, parentView, timeParkingInfo);
                            InfoPlacePopup.this.dismiss();
                        }
                    });
                } else if (parkingSessionInfo.status.compareToIgnoreCase("Valid") == 0) {
                    statusTxtv.setText(context.getString(R.string.valid));
                    statusTxtv.setTextColor(Color.GREEN);
                }
                // The status row is shown for any non-empty status, even one matching neither
                // case, which keeps the layout's status text.
                statusLyt.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns null for a null space, otherwise whatever getById gives for the space's zone id; the
     * table is created on the first lookup and reused afterwards.
     */
    private ParkingZone getParkingZone(ParkingSpace parkingSpace) {
        ParkingZone parkingZone = null;
        if (parkingSpace != null) {
            if (parkingZonesTable == null) {
                parkingZonesTable = new ParkingZonesTable(context);
            }
            parkingZone = parkingZonesTable.getById(parkingSpace.parkingZoneId);
        }

        return parkingZone;
    }

    private ParkingZonesTable parkingZonesTable;

    /**
     * With a null anchor, nothing is stored, sized or filled, yet the base show is still called
     * with it.
     */
    public void show(ParkingSessionInfo parkingSessionInfo, View parentView, ParkingSpace parkingSpace) {
        if (parentView != null) {
            this.parkingSessionInfo = parkingSessionInfo;
            this.parkingSpace = parkingSpace;
            this.parentView = parentView;

            Resources r = context.getResources();
            // Adding 0.5f before truncating rounds to the nearest pixel, e.g. 500.6 becomes 501.
            width = (int) (r.getDimension(WIDTH) + 0.5f);
            height = (int) (r.getDimension(HEIDHT) + 0.5f);

            // Offsets the stored screen center by half the popup size so the popup's middle sits
            // at the center.
            setXPos(xPos - width / 2);
            setYPos(yPos - height / 2);

            initControls();
        }
        super.show(parentView);
    }
}
