/*
 * Shows a small popup anchored under a parking-space view, with ticket, clear, information and
 * acknowledge actions for that space and a background colored by its status. show() positions and
 * sizes the window, initControls() enables or dims the buttons from the space's status and flags
 * and wires the clicks, and initManagers() creates any missing request managers whose delegate
 * callbacks carry out each action. For a space in violation, the ticket button runs a chain: a
 * credentials request, then a stall lookup when the controller has spaces or a plate lookup
 * otherwise, then a parking-session request whose result opens InfoPlacePopup; failures before the
 * session request fall back to PrintTicketPopup. Information, clear and ticket are made
 * unclickable while a request is out and clickable again in the callbacks. The class-wide isActive
 * flag records whether a popup is showing, and dismiss() clears several per-show references so the
 * next show() rebuilds them.
 */
package com.garrovik.mppsenforcementplus.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.synerex.libs.ctrl.utils.gui.PopupWindows;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.CredentialsGson;
import com.garrovik.mppsenforcementplus.data.LprScannedTable;
import com.garrovik.mppsenforcementplus.data.ParkingSessionInfo;
import com.garrovik.mppsenforcementplus.data.ParkingSpace;
import com.garrovik.mppsenforcementplus.data.ParkingSpaceController;
import com.garrovik.mppsenforcementplus.data.TimeParkingInfo;
import com.garrovik.mppsenforcementplus.data.xml.PlateInfo;
import com.garrovik.mppsenforcementplus.data.xml.StallInfo;
import com.garrovik.mppsenforcementplus.utils.DateFormatter;
import com.garrovik.mppsenforcementplus.utils.ProgressDialogUtils;
import com.garrovik.mppsenforcementplus.utils.Utils;
import com.garrovik.mppsenforcementplus.webservice.AcknowledgeManager;
import com.garrovik.mppsenforcementplus.webservice.IntelCredentialsManager;
import com.garrovik.mppsenforcementplus.webservice.IntellapayManager;
import com.garrovik.mppsenforcementplus.webservice.ParkingSessionInfoManager;
import com.garrovik.mppsenforcementplus.webservice.ParkingSpaceClearManager;
import com.garrovik.mppsenforcementplus.webservice.RequestManager;
import com.garrovik.mppsenforcementplus.webservice.Session;

import java.util.HashMap;
import java.util.List;

public class ParkingSpacePopup extends PopupWindows {
    /**
     * Class-wide, so it reflects the last show() or dismissal of any instance: show() sets it, and
     * both the dismiss listener and dismiss() clear it.
     */
    private static boolean isActive;

    /**
     * These hold dimension resource ids, not pixels; show() and initControls() turn them into
     * pixels with getDimension, so changing a size means pointing at another dimen resource.
     */
    private static final int WIDTH = R.dimen.dp_170;
    private static final int HEIDHT = R.dimen.dp_200;
    private static final int Y_SHIFT = R.dimen.dp_20;
    /**
     * Created once per instance in the constructor; it only clears isActive, so a dismissal that
     * does not go through dismiss() here still resets the flag.
     */
    private PopupWindow.OnDismissListener onDismissListener;

    private TextView numberTxtv;
    private TextView timeTxtv;
    private LinearLayout acknowledgeBtn;
    private LinearLayout acknowledgeLyt;
    private LinearLayout clearBtn;
    private LinearLayout ticketBtn;
    private LinearLayout informationBtn;
    private FrameLayout statusLayt;
    private ImageView ticketImgv;
    private ImageView acknowLicImg;
    /**
     * Created lazily on the first violation ticket click and kept across shows; the credential,
     * lookup and session-info callbacks close it.
     */
    private ProgressDialogUtils progressDialog;

    /**
     * Replaced on each show() and not cleared by dismiss(), so callbacks arriving late still act
     * on the last shown space.
     */
    private ParkingSpace parkingSpace;
    /**
     * dismiss() nulls only this manager, so initManagers() builds a fresh one with a new delegate
     * on the next show(); the other managers keep their first delegates for the life of the
     * instance.
     */
    private ParkingSpaceClearManager parkingSpaceClearManager;
    private ParkingSessionInfoManager parkingSessionInfoManager;
    private ParkingSpaceController parkingSpaceController;
    private IntelCredentialsManager intelCredentialsManager;
    private IntellapayManager intellapayManager;
    private AcknowledgeManager acknowledgeManager;
    private LprScannedTable lprScannedTable;

    private View parentView;
    private Session session;
    private MainActivity mainActivity;
    private DateFormatter dateFormatter;
    private TimeParkingInfo timeParkingInfo;
    /**
     * Last response of the stall or plate lookup. getIntellapayInfo() resets it to null before
     * asking, and the session-info callback reads its first entry to fill status and times.
     */
    private HashMap<String, Object> intPayResultValues;

    /**
     * Only sets the layout and the dismiss listener; views, managers and sizes are set up on each
     * show().
     */
    public ParkingSpacePopup(Context context) {
        super(context);
        setContentView(R.layout.parking_place_popup);
        if (onDismissListener == null) {
            onDismissListener = new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    isActive = false;
                }
            };
        }
        setOnDismissListener(onDismissListener);
    }

    public static boolean isActive() {
        return isActive;
    }

    /**
     * Returns without showing when the space, anchor, session or session token is missing. The
     * controller and LPR table come from context cast to MainActivity; on a cast failure the error
     * is logged and those fields keep their earlier values.
     */
    public void show(ParkingSpace parkingSpace, View anchor) {
        this.session = Session.getInstance();
        if (parkingSpace == null || anchor == null || session == null || session.token == null) {
            return;
        }
        Log.d("MPay2ParkEnforcement", getClass().getName() + "->show parkingSpace :" + parkingSpace.toString());
        isActive = true;
        try {
            this.mainActivity = (MainActivity) context;
            this.parkingSpaceController = mainActivity.getParkingSpaceController();
            this.lprScannedTable = parkingSpaceController.getLprScannedTable();
        } catch (ClassCastException e) {
            e.printStackTrace();
            Log.e("MPay2ParkEnforcement", e.toString());
        }

        this.parkingSpace = parkingSpace;

        this.parentView = anchor;
        // The popup's left edge aligns with the anchor and its top sits Y_SHIFT above the anchor's
        // bottom edge. Example: an anchor at y=400 with height 120 and Y_SHIFT resolving to 40 px
        // gives y = 400 + 120 - 40 = 480.
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int xPos = location[0];
        int yPos = location[1];
        int v_h = anchor.getHeight();
        Resources resources = context.getResources();

        setXPos(xPos);
        setYPos(yPos + v_h - (int) resources.getDimension(Y_SHIFT));

        // Adding 0.5 before the cast rounds to the nearest pixel instead of truncating, so 340.6
        // becomes 341. This must run before initControls(), which may widen width for the
        // acknowledge row.
        this.width = (int)(resources.getDimension(WIDTH) + 0.5f);
        this.height = (int)(resources.getDimension(HEIDHT) + 0.5f);

        // dismiss() nulls the formatter, so it is rebuilt here on the next show; getTeime()
        // returns an empty string without it.
        if (dateFormatter == null) {
            dateFormatter = new DateFormatter(context);
        }

        // initControls() reads the parkingSpace, width and parkingSpaceController set above.
        // Clicks can only arrive once super.show() displays the window, by which time the managers
        // from initManagers() exist.
        initControls();
        initManagers();

        super.show(anchor);
    }

    /**
     * Looks up the views from rootView on each show, resets and then dims the buttons from the
     * space's state, and attaches new click listeners that read the current fields at click time.
     */
    private void initControls() {
        statusLayt = (FrameLayout) rootView.findViewById(R.id.status_layt);
        numberTxtv = (TextView) rootView.findViewById(R.id.number_txtv);
        timeTxtv = (TextView) rootView.findViewById(R.id.time_txtv);
        clearBtn = (LinearLayout) rootView.findViewById(R.id.clear_btn);
        ticketBtn = (LinearLayout) rootView.findViewById(R.id.ticket_btn);
        informationBtn = (LinearLayout) rootView.findViewById(R.id.information_btn);
        acknowledgeLyt = (LinearLayout) rootView.findViewById(R.id.acknowledge_lyt);
        acknowLicImg = (ImageView) rootView.findViewById(R.id.acknow_lic_img);
        acknowledgeBtn = (LinearLayout) rootView.findViewById(R.id.acknowledge_btn);
        ticketImgv = (ImageView) rootView.findViewById(R.id.ticket_imgv);

        // FREE disables information and clear. A ticketed or acknowledged space disables ticket
        // and acknowledge. The 0.6 alpha only dims the buttons; setEnabled is what blocks them.
        // A popup shown again starts with every button enabled.
        for (View button : new View[] {informationBtn, clearBtn, ticketBtn, acknowledgeBtn}) {
            button.setEnabled(true);
            button.setAlpha(1f);
        }
        if (parkingSpace != null) {
            if (parkingSpace.status == ParkingSpace.EStatus.FREE) {
                informationBtn.setEnabled(false);
                informationBtn.setAlpha(0.6f);
                clearBtn.setEnabled(false);
                clearBtn.setAlpha(0.6f);
            }
            if (parkingSpace.isTicketed) {
                ticketBtn.setEnabled(false);
                ticketBtn.setAlpha(0.6f);
                acknowledgeBtn.setEnabled(false);
                acknowledgeBtn.setAlpha(0.6f);
            }
            if (parkingSpace.isAcknowledged) {
                ticketBtn.setEnabled(false);
                acknowledgeBtn.setEnabled(false);
                ticketBtn.setAlpha(0.6f);
                acknowledgeBtn.setAlpha(0.6f);
            }
            // The acknowledged badge follows isAcknowledged; GONE removes it from the layout
            // rather than leaving a gap.
            acknowLicImg.setVisibility(parkingSpace.isAcknowledged ? View.VISIBLE : View.GONE);
            // The acknowledge row appears only for a violation when the controller has no spaces,
            // and the popup is widened to 1.3 times WIDTH to fit it: a 340 px width gives
            // (int)(340 × 1.3 + 0.5) = 442. Otherwise the row is hidden and the width stays as
            // show() set it.
            if (parkingSpace.status == ParkingSpace.EStatus.VIOLATION && !parkingSpaceController.haveSpaces()) {
                this.width = (int)(context.getResources().getDimension(WIDTH) * 1.3f + 0.5f);
                acknowledgeLyt.setVisibility(View.VISIBLE);
            } else {
                acknowledgeLyt.setVisibility(View.GONE);
            }
        }
        numberTxtv.setText(checkEmpty(parkingSpace.getNumberVar()).toUpperCase());
        // INVISIBLE, unlike GONE, keeps the ticket icon's space in the layout whether or not the
        // space is ticketed.
        ticketImgv.setVisibility(parkingSpace.isTicketed ? View.VISIBLE : View.INVISIBLE);
        spaceStatusRefresh();

        // Ticketing needs the session's ticketing flag. A violation, matched by status code, first
        // runs the session check chain set up in initManagers(); any other status goes straight to
        // PrintTicketPopup.
        ticketBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Session.getInstance().isEnableTicketing) {
                    if (parkingSpace.status != null && parkingSpace.status.getCode() == ParkingSpace.EStatus.VIOLATION.getCode()) {
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialogUtils(context);
                        }
                        // The dialog is shown before the request and closed by whichever callback
                        // ends the chain.
                        progressDialog.show("In progress", "Live Parking Session Validation in progress", true, true);
                        if (intelCredentialsManager != null) {
                            // Controls are blocked only when a request is actually sent.
                            setBlockControls();
                            intelCredentialsManager.request();
                        }
                    } else {
                        showPrintTicketPopup(parkingSpace, parentView, null);
                    }
                }else{
                    Utils.showSimpleMessage("Warning","Ticketing disabled for your company",context);
                }
            }
        });

        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manager is null between dismiss() and the next show(), so a click then does
                // nothing.
                if (parkingSpaceClearManager != null) {
                    showClearDialogAccept();
                }
            }
        });

        informationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a uid above zero, session details are fetched and the info popup opens from
                // the callback; a uid of zero or less opens it at once with null info.
                if (parkingSessionInfoManager != null && parkingSpace.uid > 0) {
                    parkingSessionInfoRequest();
                } else {
                    new InfoPlacePopup(context).show(null, parentView, parkingSpace);
                    dismiss();
                }
            }
        });

        acknowledgeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acknowledging asks for confirmation first. An LPR-scanned space is acknowledged
                // locally through the controller with no request; any other space sends zone,
                // license state and license number, and the acknowledge callback marks it.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setMessage("Are you sure?");
                alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (acknowledgeManager != null && parkingSpace != null) {
                            if (parkingSpace.isScanLpr) {
                                // The flag is set before the refresh and before the list is
                                // notified so both see the acknowledged state; getTeime() still
                                // returns "LPR" here because its scan test comes first.
                                parkingSpace.isAcknowledged = true;
                                spaceStatusRefresh();
                                parkingSpaceController.triggerAcknowlegedLPR(parkingSpace.lprScannedId, true);
                                if (mainActivity != null) {
                                    mainActivity.slideViewNotifyDataSet();
                                }
                                dismiss();
                            } else {
                                HashMap<String, String> params = new HashMap();
                                params.put("zone_id", Integer.toString(parkingSpace.parkingZoneId));
                                params.put("license_state", parkingSpace.licSate);
                                params.put("license_number", parkingSpace.licNumber);
                                // setBlockControls() does not touch the acknowledge button; the
                                // other three stay unclickable until the acknowledge callback
                                // runs.
                                setBlockControls();
                                acknowledgeManager.request(params);
                            }
                        }
                    }
                });
                alertDialogBuilder.setNegativeButton("No", null);
                alertDialogBuilder.show();
            }
        });
    }

    /**
     * Precedence is LPR scan, then acknowledged, then the formatted duration of parkingSpace.time;
     * a scanned space that is also acknowledged shows "LPR".
     */
    private String getTeime() {
        if (parkingSpace != null && dateFormatter != null) {
            if (parkingSpace.isScanLpr) {
                return "LPR";
            } else if (parkingSpace.isAcknowledged) {

                return context.getString(R.string.n_a);
            } else {
                return dateFormatter.getFormattedTimeDurection(parkingSpace.time);
            }
        } else {

            return "";
        }
    }

    /**
     * Used by the plain ticket path and by each fallback of the ticket chain; this popup is
     * dismissed after the ticket popup is shown.
     */
    private void showPrintTicketPopup(ParkingSpace parkingSpace, View parentView, TimeParkingInfo info) {
        PrintTicketPopup popup = new PrintTicketPopup(context);
        popup.show(parkingSpace, parentView, null);
        this.dismiss();
    }

    /**
     * Updates the time text, then the number color and background from the status code: 1 green, 2
     * red, 3 yellow, 0 red when ticketed or white otherwise. Any other code keeps the previous
     * background, and a null status leaves color and background alone.
     */
    private void spaceStatusRefresh() {
        timeTxtv.setText(getTeime());
        if (parkingSpace.status != null) {
            numberTxtv.setTextColor(parkingSpace.getTextColor());
            switch (parkingSpace.status.getCode()) {
                case 1:
                    statusLayt.setBackgroundResource(R.drawable.green_copy);
                    break;
                case 2:
                    statusLayt.setBackgroundResource(R.drawable.red_copy);
                    break;
                case 3:
                    statusLayt.setBackgroundResource(R.drawable.yellow_copy);
                    break;
                case 0:
                    if (parkingSpace.isTicketed) {
                        statusLayt.setBackgroundResource(R.drawable.red_copy);
                    } else {
                        statusLayt.setBackgroundColor(Color.WHITE);
                    }
                    break;
            }
        }
    }

    /**
     * With spaces in the controller, the slot is kept and reset to FREE, unticketed, time 0;
     * without them its scanned row is deleted and the entry removed from the list. The main
     * activity's list is refreshed either way while it is still attached.
     */
    private void removeParkingSpace(ParkingSpace parkingSpace) {
        if (parkingSpaceController.haveSpaces()) {
            parkingSpace.status = ParkingSpace.EStatus.FREE;
            parkingSpace.isTicketed = false;
            parkingSpace.time = 0;
            spaceStatusRefresh();
        } else {
            deleteScanLprDb(parkingSpace);
            parkingSpaceController.removeParkingSpace(parkingSpace);
        }
        if (mainActivity != null) {
            mainActivity.slideViewNotifyDataSet();
        }
    }

    /**
     * Each manager is created once, with a delegate whose callbacks run later and share this
     * popup's fields. The violation ticket chain goes through credentials, then
     * getIntellapayInfo(), then, on stall or plate records, parkingSessionInfoRequest(), whose
     * result opens InfoPlacePopup.
     */
    private void initManagers() {
        if (parkingSpaceClearManager == null) {
            parkingSpaceClearManager = new ParkingSpaceClearManager(context);
            parkingSpaceClearManager.setDelegate(new RequestManager.Delegate() {
                @Override
                public void managerResult(HashMap<String, Object> response) {
                    // Any non-null response counts as cleared; the popup also closes on a null
                    // response, but only a non-null one removes the space.
                    if (response != null) {
                        if (parkingSpace != null) {
                            removeParkingSpace(parkingSpace);
                        }
                    }
                    setUnBlockControls();
                    dismiss();
                }

                // On error the popup stays open with controls clickable, so the clear can be tried
                // again.
                @Override
                public void managerError(String error) {
                    if (error != null && error.length() > 0) {
                        Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                    }
                    setUnBlockControls();
                }
            });
        }

        if (parkingSessionInfoManager == null) {
            parkingSessionInfoManager = new ParkingSessionInfoManager(context);
            parkingSessionInfoManager.setDelegate(new RequestManager.Delegate() {
                @Override
                public void managerResult(HashMap<String, Object> response) {
                    // Without a session info entry or a current space, no popup opens; the
                    // progress dialog of the ticket flow is closed and the controls unblocked.
                    if (response != null && response.containsKey("parking_session_info")) {
                        ParkingSessionInfo parkingSessionInfo = (ParkingSessionInfo) response.get("parking_session_info");
                        if (parkingSpace != null) {
                            // Zone, id and number are copied from the shown space over whatever
                            // the response carried.
                            parkingSessionInfo.parkingZoneId = parkingSpace.parkingZoneId;
                            parkingSessionInfo.parkingSpaceId = parkingSpace.id;
                            parkingSessionInfo.number = parkingSpace.number;
                            // When the last lookup found records, only the first stall entry, or
                            // else the first plate entry, overrides status and times; stall data
                            // wins if both keys exist, and only a stall sets spaceNumber. Times
                            // are milliseconds divided by 1000 into int seconds, so 90,500 ms
                            // becomes 90.
                            if (intPayResultValues != null) {
                                if (intPayResultValues.containsKey("StallInfoService")) {
                                    List<StallInfo> stallInfoServiceList = (List<StallInfo>) intPayResultValues.get("StallInfoService");
                                    StallInfo stallInfo = stallInfoServiceList.get(0);
                                    if (stallInfo != null) {
                                        parkingSessionInfo.status = stallInfo.status;
                                        parkingSessionInfo.spaceNumber = stallInfo.stallNumber;
                                        parkingSessionInfo.startedAt = (int) (stallInfo.purchaseDateLong / 1000);
                                        parkingSessionInfo.endedAt = (int) (stallInfo.expiryDateLong / 1000);
                                    }
                                } else if (intPayResultValues.containsKey("PlateInfoService")) {
                                    List<PlateInfo> plateInfoServiceList = (List<PlateInfo>) intPayResultValues.get("PlateInfoService");
                                    PlateInfo plateInfo = plateInfoServiceList.get(0);
                                    if (plateInfo != null) {
                                        parkingSessionInfo.status = plateInfo.status;
                                        parkingSessionInfo.startedAt = (int) (plateInfo.purchasedDateLong / 1000);
                                        parkingSessionInfo.endedAt = (int) (plateInfo.expiryDateLong / 1000);
                                    }
                                }
                            }
                            if (progressDialog != null && progressDialog.isActive()) {
                                progressDialog.dismiss();
                            }
                            new InfoPlacePopup(context).show(parkingSessionInfo, parentView, parkingSpace);
                            dismiss();
                        }
                    }
                    // Runs on every result, so the dialog closes and the buttons unblock even when
                    // no popup opened.
                    if (progressDialog != null && progressDialog.isActive()) {
                        progressDialog.dismiss();
                    }
                    setUnBlockControls();
                }

                @Override
                public void managerError(String error) {
                    if (error != null && error.length() > 0) {
                        Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                    }
                    if (progressDialog != null && progressDialog.isActive()) {
                        progressDialog.dismiss();
                    }
                    setUnBlockControls();
                }
            });
        }

        if (intelCredentialsManager == null) {
            intelCredentialsManager = new IntelCredentialsManager(context);
            intelCredentialsManager.setDelegate(new RequestManager.Delegate() {
                @Override
                public void managerResult(HashMap<String, Object> response) {
                    // A null, empty or key-less response falls back to the ticket popup. The
                    // fallback sits inside the progressDialog check, which the ticket click
                    // satisfies by creating the dialog before it sends this request.
                    if (response == null || response.isEmpty() || !response.containsKey("ilpt")) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            setUnBlockControls();
                            showPrintTicketPopup(parkingSpace, parentView, null);
                        }
                        return;
                    }
                    CredentialsGson credentialsGson = (CredentialsGson) response.get("ilpt");
                    // Stall lookups need the stall token, plate lookups need the plate token
                    if (credentialsGson == null
                            || credentialsGson.password == null || credentialsGson.password.isEmpty()
                            || credentialsGson.login == null || credentialsGson.login.isEmpty()
                            || (!parkingSpaceController.haveSpaces()
                            && (credentialsGson.plateInfoToken == null || credentialsGson.plateInfoToken.isEmpty()))
                            || (parkingSpaceController.haveSpaces()
                            && (credentialsGson.stallInfoToken == null || credentialsGson.stallInfoToken.isEmpty()))) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            setUnBlockControls();
                            showPrintTicketPopup(parkingSpace, parentView, null);
                        }
                        return;
                    }
                    // Only complete credentials reach the lookup, and getIntellapayInfo() picks
                    // stall or plate with the same haveSpaces() test as above, so the token it
                    // uses is present.
                    getIntellapayInfo(credentialsGson);
                }

                // An error ends the chain at the ticket popup without showing the message.
                @Override
                public void managerError(String error) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    setUnBlockControls();
                    showPrintTicketPopup(parkingSpace, parentView, null);
                }
            });
        }

        if (intellapayManager == null) {
            intellapayManager = new IntellapayManager(context);
            intellapayManager.setDelegate(new RequestManager.Delegate() {
                @Override
                public void managerResult(HashMap<String, Object> response) {
                    // Stored before any branch so the session-info callback can read it; a null or
                    // empty response also replaces earlier values.
                    intPayResultValues = response;
                    if (response != null && !response.isEmpty() && parkingSpace != null) {
                        // With stall or plate records, the session info is fetched next and the
                        // progress dialog stays up. Without them, the scanned row of an LPR space
                        // is deleted and the ticket popup opens.
                        if (response.containsKey("StallInfoService")
                                || response.containsKey("PlateInfoService")) {
                            parkingSessionInfoRequest();
                        } else {
                            setUnBlockControls();
                            deleteScanLprDb(parkingSpace);
                            showPrintTicketPopup(parkingSpace, parentView, null);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    } else {
                        setUnBlockControls();
                        showPrintTicketPopup(parkingSpace, parentView, null);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                }

                // An error shows its message as a toast and then opens the ticket popup.
                @Override
                public void managerError(String error) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (error != null && error.length() > 0) {
                        Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                    }
                    setUnBlockControls();
                    showPrintTicketPopup(parkingSpace, parentView, null);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });
        }

        if (acknowledgeManager == null) {
            acknowledgeManager = new AcknowledgeManager(context);
            acknowledgeManager.setDelegate(new RequestManager.Delegate() {
                @Override
                public void managerResult(HashMap<String, Object> response) {
                    if (response != null) {
                        if (response.containsKey("acknowledge")) {
                            if ((boolean) response.get("acknowledge")) {
                                if (parkingSpace != null) {
                                    parkingSpace.isAcknowledged = true;
                                    deleteScanLprDb(parkingSpace);
                                    if (mainActivity != null) {
                                        mainActivity.slideViewNotifyDataSet();
                                    }
                                }
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                                alertDialogBuilder
                                        .setMessage("Acknowledged successfully")
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                alertDialogBuilder.show();
                                dismiss();
                            }
                        }
                    }
                    setUnBlockControls();
                }

                @Override
                public void managerError(String error) {
                    if (error != null && error.length() > 0) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder
                                .setMessage(error)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialogBuilder.show();
                        dismiss();
                    }
                    setUnBlockControls();
                }
            });
        }
    }

    /**
     * Shared by the information button and the end of the ticket chain; sends the space's uid as
     * "parking_session". Without a space or manager nothing is sent and the controls keep their
     * state.
     */
    private void parkingSessionInfoRequest() {
        if (parkingSpace != null && parkingSessionInfoManager != null) {
            HashMap<String, String> params = new HashMap();
            params.put("parking_session", Integer.toString(parkingSpace.uid));
            setBlockControls();
            parkingSessionInfoManager.request(params);
        }
    }

    /**
     * Deletes only rows of LPR-scanned spaces with an id of zero or more, and only when the table
     * was obtained in show().
     */
    private void deleteScanLprDb(ParkingSpace parkingSpace) {
        if (parkingSpace != null && parkingSpace.isScanLpr && parkingSpace.lprScannedId >= 0) {
            if (lprScannedTable != null) {
                lprScannedTable.delete(parkingSpace.lprScannedId);
            }
        }
    }

    /**
     * Clears the previous lookup result, then asks by stall number when the controller has spaces,
     * or by license number otherwise. Returns early when the space, controller, credentials or
     * manager is missing.
     */
    private void getIntellapayInfo(CredentialsGson credentialsGson) {
        if (parkingSpace == null ||
                parkingSpaceController == null ||
                credentialsGson == null ||
                intellapayManager == null) {
            return;
        }
        intPayResultValues = null;
        if (parkingSpaceController.haveSpaces()) {
            int stallNumber = -1;
            try {
                // Examples: "0042" parses to 42; "A12" throws and keeps -1; "-5" parses but fails
                // the test below, so it takes the same fallback.
                stallNumber = Integer.parseInt(parkingSpace.getNumberVar());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // A non-numeric space number leaves stallNumber at -1, and then no stall request is
            // sent: the ticket popup opens as after a lookup that found nothing.
            if (stallNumber >= 0) {
                intellapayManager.getStallInfo(
                        credentialsGson.login,
                        credentialsGson.password,
                        credentialsGson.stallInfoToken,
                        credentialsGson.apiType,
                        stallNumber,
                        stallNumber,
                        "All");
            } else {
                setUnBlockControls();
                showPrintTicketPopup(parkingSpace, parentView, null);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        } else {
            // The plate lookup sends the license number only, not the license state.
            intellapayManager.getPlateInfo(
                    credentialsGson.login,
                    credentialsGson.password,
                    credentialsGson.plateInfoToken,
                    credentialsGson.apiType,
                    parkingSpace.licNumber);
        }
    }



    /**
     * The dialog is built on mainActivity, the same object as context when show()'s cast
     * succeeded.
     */
    private void showClearDialogAccept() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity);
        alertDialogBuilder.setTitle(R.string.confirmation);
        alertDialogBuilder.setMessage(R.string.clear_confirm_txt);
        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (parkingSpace != null) {
                    // An LPR-scanned space is cleared locally: the first controller entry with the
                    // same lprScannedId is removed, with no request.
                    if (parkingSpace.isScanLpr) {
                        List<ParkingSpace> parkingSpaceList = parkingSpaceController.getItems();
                        if (parkingSpaceList != null) {
                            for (ParkingSpace parkingSpaceIt : parkingSpaceList) {
                                if (parkingSpaceIt.lprScannedId == parkingSpace.lprScannedId) {
                                    removeParkingSpace(parkingSpaceIt);
                                    break;
                                }
                            }
                        }
                        // Closes even when no matching entry was found.
                        dismiss();
                    } else {
                        HashMap<String, String> params = new HashMap();
                        // A uid of zero or more is sent alone; otherwise whichever of license
                        // state, number and zone are present are sent, possibly none. Example: uid
                        // -1, state "", number "ABC123", zone 7 sends license_number and zone_id
                        // only.
                        if (parkingSpace.uid >= 0) {
                            params.put("parking_session", Integer.toString(parkingSpace.uid));
                        } else {
                            if (parkingSpace.licSate != null && parkingSpace.licSate.length() > 0) {
                                params.put("license_state", parkingSpace.licSate);
                            }
                            if (parkingSpace.licNumber != null && parkingSpace.licNumber.length() > 0) {
                                params.put("license_number", parkingSpace.licNumber);
                            }
                            if (parkingSpace.parkingZoneId >= 0) {
                                params.put("zone_id", Integer.toString(parkingSpace.parkingZoneId));
                            }
                        }
                        setBlockControls();
                        // The result is handled by the clear delegate in initManagers(), which
                        // removes the space and closes the popup.
                        parkingSpaceClearManager.request(params);
                    }
                }
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.no, null);
        alertDialogBuilder.show();
    }

    /**
     * Uses setClickable, not setEnabled, so setUnBlockControls() does not re-enable a button that
     * initControls() disabled; the acknowledge button is not touched.
     */
    private void setBlockControls() {
        informationBtn.setClickable(false);
        clearBtn.setClickable(false);
        ticketBtn.setClickable(false);
    }

    private void setUnBlockControls() {
        informationBtn.setClickable(true);
        clearBtn.setClickable(true);
        ticketBtn.setClickable(true);
    }

    /**
     * Closes the window, then clears the per-show references and isActive. The managers other than
     * the clear manager, the space, the progress dialog and the lookup result are kept; show()
     * refills the rest, and late callbacks find mainActivity null and skip the list refresh.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        parkingSpaceClearManager = null;
        parentView = null;
        session = null;
        mainActivity = null;
        dateFormatter = null;
        timeParkingInfo = null;
        isActive = false;
    }
}
