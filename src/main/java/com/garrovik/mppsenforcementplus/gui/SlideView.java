/*
 * Drives one slide of the enforcement screen. It binds views under a given root, shows the zone
 * address and the occupied, expiring, violation and total counts, and lists parking spaces either
 * in one two-way grid or split across three grids by status. The constructor binds the controls,
 * registers an observer when the zone has no spaces, and then builds the adapters for the current
 * mode. setItems, search and notifyDataSetChanged ask the controller to refreshStatus and then
 * redraw the counts and lists. Observer scan events rebuild a horizontal bar of read plates and
 * scroll it to its right end, and status events recolour the radar icon. destroy unregisters the
 * observer, stops the LPR listener and releases the adapters and views.
 */
package com.garrovik.mppsenforcementplus.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jess.ui.TwoWayGridView;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.ParkingSpace;
import com.garrovik.mppsenforcementplus.data.ParkingSpaceController;
import com.garrovik.mppsenforcementplus.data.ParkingZone;
import com.garrovik.mppsenforcementplus.utils.DateFormatter;
import com.garrovik.mppsenforcementplus.utils.ObserverHandler;
import com.garrovik.mppsenforcementplus.utils.Preferences;
import com.garrovik.mppsenforcementplus.utils.RightAlignedHorizontalScrollView;
import com.garrovik.mppsenforcementplus.webservice.TroubleshootingLogsUpdater;
import com.garrovik.mppsenforcementplus.webservice.ViolatedLPRListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class SlideView {

    private MainActivity activity;
    private LayoutInflater inflater;
    private View slideView;
    private TextView occuipedTxtv, expiringTxtv, violationTxtv, totalTxtv, addressTxtv;
    private TwoWayGridView parkingPlaceGrdv;
    private LinearLayout parkingPlaceLyt;
    private GridView validSpacesGrdv, expiringSpacesGrdv, violationsSpacesGrdv;
    private Button reportIssueBtn;
    /**
     * True while a delayed scroll-to-end is queued, so a burst of scan events posts only one
     * scroll runnable; the runnable resets it.
     */
    private AtomicBoolean scrollStart = new AtomicBoolean(false);

    private ParkingSpaceAdapter parkingSpaceAdapter;
    private ParkingSpaceController parkingSpaceController;
    /**
     * Snapshot of the controller's items taken at construction; it is cleared and dropped in
     * destroy.
     */
    private List<ParkingSpace> items;
    private Preferences preferences;
    private ToggleButton toggleModeTgl;
    /**
     * True shows the single TwoWayGridView of all spaces, false shows the three status grids; it
     * follows the toggle's checked state.
     */
    private boolean isGridListMode;
    private PSpaceAdapterList occupiedAdapter, violationAdapter, expiringAdapter;
    private LinearLayout liveReadLyt, liveReadBarLyt;
    private ObserverHandler observerHandler;
    private ObserverHandler.Observer observer;
    private Typeface lcdTypeface;
    private Handler scrollHndler;
    private Runnable scrollStartRun;
    private RightAlignedHorizontalScrollView liveReadBarScrl;
    private ImageView statusLprImgv;
    private ViolatedLPRListener violatedLPRListener;
    private TextView lprTxtv;
    private TextView totalLabTxtv;
    private TextView subzoneEmptyTxtv;

    /**
     * The root must already contain the slide layout. sp may be null, in which case every
     * controller-dependent step is skipped.
     */
    public SlideView(MainActivity act, View root, ParkingSpaceController sp) {
        activity = act;
        inflater = act.getLayoutInflater();
        slideView = root;
        preferences = new Preferences(activity);
        if (sp != null) {
            parkingSpaceController = sp;
            items = sp.getCloneItems();
        }
        // Must run before refreshModeView, because it binds the grids and reads the toggle into
        // isGridListMode.
        initControls();
        // The scan/status observer is only needed for zones without defined spaces, where plates
        // arrive as live reads.
        if (parkingSpaceController != null && !parkingSpaceController.haveSpaces())
            initObserver();
        refreshModeView();
    }

    /**
     * Starts the listener with host and port from preferences only when the LPR preference is on
     * and the zone has no spaces; in every other case it stops it. Nothing happens until a
     * listener has been injected.
     */
    private void refreshViolatedLPRListener() {
        boolean state = getLprSettings();

        if (violatedLPRListener != null) {
            if (state && !parkingSpaceController.haveSpaces() && preferences != null)
                violatedLPRListener.start(preferences.getLprHost(), preferences.getLprPort());
            else
                violatedLPRListener.stop();
        }
    }

    private void setStatusLpr(int drawableId) {
        if (statusLprImgv != null)
            statusLprImgv.setImageResource(drawableId);
    }

    /**
     * Reads LPR_LISTENER_STATUS with a default of false, and also returns false once destroy has
     * released preferences.
     */
    private boolean getLprSettings() {
        return preferences != null && preferences.getBoolean("LPR_LISTENER_STATUS", false);
    }

    /**
     * Recomputes the controller's status lists and then loads them into whichever layout the
     * current mode shows.
     */
    private void refreshModeView() {
        if (parkingSpaceController != null) {
            // Counts are logged before and after refreshStatus so that troubleshooting logs show
            // how the refresh changed them.
            if (TroubleshootingLogsUpdater.shouldSedLogs()) {
                TroubleshootingLogsUpdater.log(getClass().getSimpleName(),
                        String.format(Locale.US, "refreshModeView parkingSpaceController count: %d %d %d %d",
                                parkingSpaceController.totalCount,
                                parkingSpaceController.occupiedCount,
                                parkingSpaceController.expiringCount,
                                parkingSpaceController.violatedCount));
            }
            parkingSpaceController.refreshStatus();
            if (TroubleshootingLogsUpdater.shouldSedLogs()) {
                TroubleshootingLogsUpdater.log(getClass().getSimpleName(),
                        String.format(Locale.US, "refreshModeView parkingSpaceController after refreshStatus() count: %d %d %d %d",
                                parkingSpaceController.totalCount,
                                parkingSpaceController.occupiedCount,
                                parkingSpaceController.expiringCount,
                                parkingSpaceController.violatedCount));

                TroubleshootingLogsUpdater.log(getClass().getSimpleName(), String.format("List of spaces: BEGIN"));
                // Dumps every space as [id, number, uid, plate, state, status code, time],
                // followed by a screenshot of the activity.
                for (final ParkingSpace ps : parkingSpaceController.getCloneItems()) {
                    TroubleshootingLogsUpdater.log(getClass().getSimpleName(), String.format(Locale.US,
                            "List of spaces: [%d, %s, %d, %s, %s, %d, %d]",
                            ps.id, ps.number, ps.uid, ps.licNumber, ps.licSate, ps.status.getCode(), ps.time));
                }
                TroubleshootingLogsUpdater.log(getClass().getSimpleName(), String.format("List of spaces: END"));

                TroubleshootingLogsUpdater.screenShot(activity);
            }

            if (isGridListMode) {
                // The grid adapter is created once and bound with notifyOnChange on. Later calls
                // go through its setItems, which only notifies the grid of a change.
                if (parkingSpaceAdapter == null) {
                    parkingSpaceAdapter = new ParkingSpaceAdapter(activity, R.layout.parking_space_layout, parkingSpaceController.getCloneItems());
                    parkingPlaceGrdv.setAdapter(parkingSpaceAdapter);
                    parkingSpaceAdapter.setNotifyOnChange(true);
                } else
                    parkingSpaceAdapter.setItems(parkingSpaceController.getCloneItems());
            } else {
                // Each status adapter is created and bound once, then refilled on every call from
                // the controller's occupied, violation and expiring lists.
                if (occupiedAdapter == null) {
                    occupiedAdapter = new PSpaceAdapterList(activity, R.layout.parking_space_list_item);
                    validSpacesGrdv.setAdapter(occupiedAdapter);
                }
                occupiedAdapter.setItems(parkingSpaceController.getOccupiedItems());

                // In zones without spaces the occupied list is ordered by plate; compareTo is
                // called on licNumber, so every entry here needs a non-null plate.
                if (!parkingSpaceController.haveSpaces()) {
                    occupiedAdapter.sort(new Comparator<ParkingSpace>() {
                        @Override
                        public int compare(ParkingSpace item1, ParkingSpace item2) {
                            return item1.licNumber.compareTo(item2.licNumber);
                        }
                    });
                }

                if (violationAdapter == null) {
                    violationAdapter = new PSpaceAdapterList(activity, R.layout.parking_space_list_item);
                    violationsSpacesGrdv.setAdapter(violationAdapter);
                }
                violationAdapter.setItems(parkingSpaceController.getViolationItems());

                if (expiringAdapter == null) {
                    expiringAdapter = new PSpaceAdapterList(activity, R.layout.parking_space_list_item);
                    expiringSpacesGrdv.setAdapter(expiringAdapter);
                }
                expiringAdapter.setItems(parkingSpaceController.getExpiringItems());
            }
            // Exactly one of the two layouts is visible, chosen by the mode.
            parkingPlaceGrdv.setVisibility(isGridListMode ? View.VISIBLE : View.GONE);
            parkingPlaceLyt.setVisibility(isGridListMode ? View.GONE : View.VISIBLE);

        } else {
            // Without a controller nothing is drawn; the call is only logged.
            if (TroubleshootingLogsUpdater.shouldSedLogs()) {
                TroubleshootingLogsUpdater.log(getClass().getSimpleName(), "refreshModeView parkingSpaceController: NULL");
            }
        }
    }

    private void showLiveRead(boolean enabled) {
        if (liveReadLyt != null) {
            liveReadLyt.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks up every view by id under the slide root, so the root's layout must contain all of
     * these ids.
     */
    private void initControls() {
        occuipedTxtv = (TextView) slideView.findViewById(R.id.occuiped_txtv);
        expiringTxtv = (TextView) slideView.findViewById(R.id.expiring_txtv);
        violationTxtv = (TextView) slideView.findViewById(R.id.violation_txtv);
        totalTxtv = (TextView) slideView.findViewById(R.id.total_txtv);
        totalLabTxtv = (TextView) slideView.findViewById(R.id.total_lab_txtv);
        addressTxtv = (TextView) slideView.findViewById(R.id.address_txtv);
        subzoneEmptyTxtv = (TextView) slideView.findViewById(R.id.subzone_is_empty_txtv);
        parkingPlaceGrdv = (TwoWayGridView) slideView.findViewById(R.id.parking_place_grdv);
        parkingPlaceLyt = (LinearLayout) slideView.findViewById(R.id.parking_place_lyt);
        validSpacesGrdv = (GridView) slideView.findViewById(R.id.valid_spaces_grdv);
        expiringSpacesGrdv = (GridView) slideView.findViewById(R.id.expiring_spaces_grdv);
        violationsSpacesGrdv = (GridView) slideView.findViewById(R.id.violations_spaces_grdv);
        reportIssueBtn = (Button) slideView.findViewById(R.id.report_issue_btn);
        liveReadLyt = (LinearLayout) slideView.findViewById(R.id.live_read_lyt);
        toggleModeTgl = (ToggleButton) slideView.findViewById(R.id.toggle_mode_tgl);
        liveReadBarLyt = (LinearLayout) slideView.findViewById(R.id.live_read_bar_lyt);
        liveReadBarScrl = (RightAlignedHorizontalScrollView) slideView.findViewById(R.id.live_read_bar_scrl);
        statusLprImgv = (ImageView) slideView.findViewById(R.id.status_lpr_imgv);

        // Switching the toggle changes the mode, rebuilds the lists for it and enables the
        // activity's filter button only in grid mode.
        toggleModeTgl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isGridListMode = isChecked;
                refreshModeView();
                if (activity != null) {
                    activity.setEnableFilterBtn(isGridListMode);
                }
            }
        });

        if (parkingSpaceController != null) {
            ParkingZone pz = parkingSpaceController.getCurrentParkingZone();
            addressTxtv.setText(getAddress(pz));
            // Zones without defined spaces have no meaningful total, so the total and its label
            // are hidden.
            if (!parkingSpaceController.haveSpaces()) {
                totalTxtv.setVisibility(View.GONE);
                totalLabTxtv.setVisibility(View.GONE);
            }

            // live read and the mode toggle are shown only when the zone has no spaces
            showLiveRead(!parkingSpaceController.haveSpaces());
            // The mode toggle only appears for zones without spaces. Otherwise it stays hidden and
            // the mode comes from its checked state in the layout.
            toggleModeTgl.setVisibility(!parkingSpaceController.haveSpaces() ? View.VISIBLE : View.GONE);
            isGridListMode = toggleModeTgl.isChecked();
        }


        reportIssueBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (parkingSpaceController != null) {
                    IssueReportPopup issueReportPopup = new IssueReportPopup(activity);
                    issueReportPopup.show(reportIssueBtn, parkingSpaceController.getCurrentParkingZone());
                }
            }
        });

        // Keeps the filter button in step with the starting mode, before the toggle is ever
        // touched.
        if (activity != null) {
            activity.setEnableFilterBtn(isGridListMode);
        }

        // The font must be loaded before addScanLpr applies it to live-read items.
        initLiveReadTxtV();
        // Sets the first radar icon; at this point no listener is attached yet, so the icon is red
        // or gray depending on the preference.
        refreshRadarStstus();
    }

    /**
     * Injecting the listener immediately starts or stops it according to the current preference
     * and zone type.
     */
    public void setViolatedLPRListener(ViolatedLPRListener violatedLPRListener) {
        this.violatedLPRListener = violatedLPRListener;
        refreshViolatedLPRListener();
    }

    private void initLiveReadTxtV() {
        lcdTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/LCDPHONE.TTF");
    }

    /**
     * Inflates one plate item without a parent, appends it to the bar and colours it by the
     * space's status. The text is the device name plus plate, passed through getLicPlateCorrectUI.
     */
    private void addScanLpr(ParkingSpace ps) {
        if (inflater != null && ps != null && liveReadBarLyt != null) {
            TextView liveReadTxtV = (TextView) inflater.inflate(R.layout.live_read_item, null);
            liveReadBarLyt.addView(liveReadTxtV);
            liveReadTxtV.setTypeface(lcdTypeface);
            liveReadTxtV.setTextColor(ps.getTextColorByStatus());
            String txt = ParkingSpace.getLicPlateCorrectUI(ps.getDevNameAndPlate());
            liveReadTxtV.setText(txt);
        }
    }

    /**
     * The runnable and handler are created lazily and reused. new Handler() binds to the looper of
     * the calling thread.
     */
    private void liveReadBarScrollStart() {
        if (scrollStartRun == null) {
            scrollStartRun = new Runnable() {

                @Override
                public void run() {
                    // Scrolling to the bar's right edge reveals the newest plate. The 300 ms delay
                    // gives the freshly added views a layout pass before getRight is read.
                    liveReadBarScrl.scrollTo(liveReadBarLyt.getRight(), 0);
                    scrollStart.set(false);
                }
            };
        }
        if (scrollHndler == null) {
            scrollHndler = new Handler();
        }

        // Only one scroll is pending at a time; further calls within the delay are dropped until
        // the runnable clears the flag.
        if (!scrollStart.get()) {
            scrollStart.set(true);
            scrollHndler.postDelayed(scrollStartRun, 300);
        }
    }

    /**
     * Rebuilds the bar from scratch, removing every item and re-adding one per scanned space. It
     * iterates over a copy of the controller's scan list rather than the list itself.
     */
    private synchronized void refreshLiveRead() {
        if (liveReadBarLyt != null) {
            liveReadBarLyt.removeAllViews();
        }
        if (parkingSpaceController != null) {
            final List<ParkingSpace> lst = new ArrayList<>(parkingSpaceController.getScanLpritems());
            if (lst.size() > 0) {
                for (ParkingSpace ps : lst) {
                    addScanLpr(ps);
                }
            }
        }
    }

    /**
     * Registers a single observer with the shared handler; repeated calls do nothing once
     * observerHandler is set.
     */
    private void initObserver() {
        if (observerHandler == null) {
            observer = new ObserverHandler.Observer() {

                @Override
                public void update(String resason) {
                    if (resason != null) {
                        // Reasons are matched ignoring case. A scan event redraws everything
                        // through setItems and scrolls the bar, a status event only updates the
                        // radar icon, and any other reason is ignored.
                        if (resason.compareToIgnoreCase("SCAN_LPR_EVENT") == 0) {
                            if (parkingSpaceController != null) {
                                setItems(parkingSpaceController.getCloneItems());
                                liveReadBarScrollStart();
                            }
                        } else if (resason.compareToIgnoreCase("STATUS_LPR_EVENT") == 0) {
                            refreshRadarStstus();
                        }
                    }
                }
            };
            observerHandler = ObserverHandler.getInstance();
            observerHandler.addObserver(observer);
        }
    }

    /**
     * The radar is gray when the LPR preference is off and red when it is on. It turns green
     * whenever the listener reports a connection, whatever the preference says.
     */
    private void refreshRadarStstus() {
        boolean settingResult = getLprSettings();
        int drawableId = settingResult ? R.drawable.radar_red : R.drawable.radar_gray;

        if (violatedLPRListener != null && violatedLPRListener.isConnected())
            drawableId = R.drawable.radar_green;

        setStatusLpr(drawableId);
    }

    /**
     * Joins the non-empty parts with ", " between address, city and state and a space before the
     * zip. For example, address A, city B, state C and zip D give "A, B, C D"; without the city
     * this becomes "A, C D", and a zip alone gives "D". A null zone gives an empty string.
     */
    private String getAddress(ParkingZone pz) {
        StringBuilder res = new StringBuilder();
        if (pz != null) {
            boolean isPrdAddr = false;
            boolean isPrdCity = false;
            boolean isPrdState = false;

            if (pz.address != null && !pz.address.isEmpty()) {
                res.append(pz.address);
                isPrdAddr = true;
            }
            if (pz.city != null && !pz.city.isEmpty()) {
                if (isPrdAddr) {
                    res.append(", ");
                }
                res.append(pz.city);
                isPrdCity = true;
            }
            if (pz.state != null && !pz.state.isEmpty()) {
                if (isPrdAddr || isPrdCity) {
                    res.append(", ");
                }
                res.append(pz.state);
                isPrdState = true;
            }
            if (pz.zipcode != null && !pz.zipcode.isEmpty()) {
                if (isPrdAddr || isPrdCity || isPrdState) {
                    res.append(" ");
                }
                res.append(pz.zipcode);
            }
        }
        return res.toString();
    }

    /**
     * Clears the controller's scan reads before dropping the controller. It removes the observer
     * so that later events no longer reach this slide.
     */
    public void destroy() {
        activity = null;
        inflater = null;
        slideView = null;
        if (parkingSpaceController != null)
            parkingSpaceController.clearAllScanLpr();
        if (parkingSpaceAdapter != null)
            parkingSpaceAdapter.destroy();
        parkingSpaceAdapter = null;
        parkingSpaceController = null;

        if (items != null)
            items.clear();
        items = null;

        // The observer is removed before the references are cleared, because removeObserver needs
        // the same instance that was added.
        if (observerHandler != null && observer != null)
            observerHandler.removeObserver(observer);
        observerHandler = null;
        observer = null;

        if (violatedLPRListener != null)
            violatedLPRListener.stop();
        violatedLPRListener = null;

        parkingPlaceLyt = null;

        validSpacesGrdv = null;
        expiringSpacesGrdv = null;
        violationsSpacesGrdv = null;

        parkingPlaceGrdv = null;

        if (occupiedAdapter != null)
            occupiedAdapter.destroy();
        occupiedAdapter = null;

        if (violationAdapter != null)
            violationAdapter.destroy();
        violationAdapter = null;

        if (expiringAdapter != null)
            expiringAdapter.destroy();
        expiringAdapter = null;

        inflater = null;

        if (liveReadBarLyt != null)
            liveReadBarLyt.removeAllViews();
        liveReadBarLyt = null;
        preferences = null;

        // Removes a pending scroll so that it cannot run against the now-null bar layout.
        if (scrollHndler != null)
            scrollHndler.removeCallbacks(scrollStartRun);
    }

    /**
     * Cell adapter for grid mode. Each cell is tagged with its position so that the shared click
     * listener can look the space up again.
     */
    private class ParkingSpaceAdapter extends ArrayAdapter<ParkingSpace> {

        private LinearLayout itemLayout;
        private int resource;
        private DateFormatter dateFormatter;
        private String naStr;
        private View.OnClickListener onClickListener;

        public ParkingSpaceAdapter(Context context, int resource, List<ParkingSpace> objects) {
            super(context, resource, objects);
            this.resource = resource;
            dateFormatter = new DateFormatter(context);
            naStr = context.getString(R.string.n_a);

            // One listener serves every cell. A click opens a ParkingSpacePopup for the tagged
            // space only when no popup is already active.
            if (onClickListener == null) {
                onClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!ParkingSpacePopup.isActive()) {
                            int campareTag = (int) v.getTag();
                            ParkingSpace targetPSpace = getItem(campareTag);
                            if (targetPSpace != null) {
                                ParkingSpacePopup pspacePopup = new ParkingSpacePopup(activity);
                                pspacePopup.show(targetPSpace, v);
                            }
                        }
                    }
                };
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ParkingSpace parkingSpace = getItem(position);

            // Recycled cells are reused; only a missing convertView triggers an inflate, attached
            // to the parent's layout params.
            if (convertView == null) {
                itemLayout = (LinearLayout) inflater.inflate(resource, parent, false);
            } else {
                itemLayout = (LinearLayout) convertView;
            }
            itemLayout.setTag(position);

            itemLayout.setOnClickListener(onClickListener);

            if (parkingSpace != null) {
                itemLayout.setBackgroundResource(parkingSpace.getBackground());

                TextView numberTxtView = (TextView) itemLayout.findViewById(R.id.number_space);
                TextView parkingTimeTxtView = (TextView) itemLayout.findViewById(R.id.time_space);
                ImageView ticketImgv = (ImageView) itemLayout.findViewById(R.id.ticket_imgv);
                ImageView acknowLicImg = (ImageView) itemLayout.findViewById(R.id.acknow_lic_img);
                // A null device name becomes empty, so the label is just the number variant before
                // getLicPlateCorrectUI runs.
                String devName = parkingSpace.devName != null ? parkingSpace.devName : "";
                String txt = devName + parkingSpace.getNumberVar();
                txt = ParkingSpace.getLicPlateCorrectUI(txt);
                numberTxtView.setText(txt);

                // Black text only for a free space with no ticket; every other status, or a
                // ticketed space, gets white text against the status background.
                if (parkingSpace.status.compareTo(ParkingSpace.EStatus.FREE) == 0 && !parkingSpace.isTicketed) {
                    numberTxtView.setTextColor(Color.BLACK);
                } else {
                    numberTxtView.setTextColor(Color.WHITE);
                }
                ticketImgv.setVisibility(parkingSpace.isTicketed ? View.VISIBLE : View.GONE);

                // Time label priority: a live LPR read shows "LPR", an acknowledged space shows
                // the N/A string, and all others show the duration formatted from time.
                String formattedTime = parkingSpace.isScanLpr ? "LPR" : parkingSpace.isAcknowledged ? naStr : dateFormatter.getFormattedTimeDurection(parkingSpace.time);
                parkingTimeTxtView.setText(formattedTime);
                acknowLicImg.setVisibility(parkingSpace.isAcknowledged ? View.VISIBLE : View.GONE);
            }
            return itemLayout;
        }

        /**
         * The argument is not read; the call only tells the grid to redraw from the list it
         * already holds.
         */
        public void setItems(List<ParkingSpace> items) {
            notifyDataSetChanged();
        }

        /**
         * Empties the adapter and drops the click listener.
         */
        public void destroy() {
            clear();
            onClickListener = null;
        }
    }

    /**
     * Must only be called after construction, since it uses the view bound in initControls.
     */
    public void showSubzoneEmpty(boolean visible) {
        subzoneEmptyTxtv.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The list passed in is only used for the logged count, with -1 for null; the data shown
     * always comes from the controller. Counts, live-read bar and lists are refreshed in that
     * order after refreshStatus.
     */
    public void setItems(List<ParkingSpace> items) {
        if (TroubleshootingLogsUpdater.shouldSedLogs()) {
            TroubleshootingLogsUpdater.log(getClass().getSimpleName(),
                    String.format(Locale.US, "setItems count proposed: %d",
                            items == null ? -1 : items.size()));
        }

        if (parkingSpaceController != null) {

            if (TroubleshootingLogsUpdater.shouldSedLogs()) {
                TroubleshootingLogsUpdater.log(getClass().getSimpleName(),
                        String.format(Locale.US, "setItems parkingSpaceController count: %d %d %d %d",
                                parkingSpaceController.totalCount,
                                parkingSpaceController.occupiedCount,
                                parkingSpaceController.expiringCount,
                                parkingSpaceController.violatedCount));
            }

            parkingSpaceController.refreshStatus();
        } else {
            if (TroubleshootingLogsUpdater.shouldSedLogs()) {
                TroubleshootingLogsUpdater.log(getClass().getSimpleName(), "setItems parkingSpaceController is NULL");
            }
        }
        refreshCount();
        refreshLiveRead();
        refreshModeView();
    }

    /**
     * Shows the counters the controller holds; callers run refreshStatus first so the numbers
     * match the lists.
     */
    private void refreshCount() {
        if (parkingSpaceController != null) {
            occuipedTxtv.setText(Integer.toString(parkingSpaceController.occupiedCount));
            expiringTxtv.setText(Integer.toString(parkingSpaceController.expiringCount));
            violationTxtv.setText(Integer.toString(parkingSpaceController.violatedCount));
            totalTxtv.setText(Integer.toString(parkingSpaceController.totalCount));
        }
    }

    /**
     * Refreshes the controller's status, then redraws the grid adapter and refills whichever
     * status adapters exist, then the counters.
     */
    public void notifyDataSetChanged() {
        if (parkingSpaceController != null) parkingSpaceController.refreshStatus();
        if (parkingSpaceAdapter != null) parkingSpaceAdapter.notifyDataSetChanged();
        if (occupiedAdapter != null) occupiedAdapter.setItems(parkingSpaceController.getOccupiedItems());
        if (violationAdapter != null) violationAdapter.setItems(parkingSpaceController.getViolationItems());
        if (expiringAdapter != null) expiringAdapter.setItems(parkingSpaceController.getExpiringItems());
        refreshCount();
    }

    /**
     * Stores the keyword as the controller's number filter and redraws. Because setItems and
     * notifyDataSetChanged each call refreshStatus, it runs more than once per search.
     */
    public void search(String keyword) {
        if (parkingSpaceController != null) {
            parkingSpaceController.setFilterByNumber(keyword);
            setItems(parkingSpaceController.getCloneItems());
        }
        notifyDataSetChanged();
    }

    /**
     * Adapter for each of the three status grids. It starts empty and is filled only through
     * setItems.
     */
    private class PSpaceAdapterList extends ArrayAdapter<ParkingSpace> {

        private LinearLayout itemLayout;
        private ParkingSpace item;
        private int resource;
        private View.OnClickListener onClickListener;

        public PSpaceAdapterList(Context context, int resource) {
            super(context, resource);
            this.resource = resource;
            if (onClickListener == null) {
                onClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!ParkingSpacePopup.isActive()) {
                            int campareTag = (int) v.getTag();
                            ParkingSpace targetPSpace = getItem(campareTag);
                            if (targetPSpace != null) {
                                ParkingSpacePopup pspacePopup = new ParkingSpacePopup(activity);
                                pspacePopup.show(targetPSpace, v);
                            }
                        }
                    }
                };
            }
        }

        /**
         * List cells show only the number variant, without the device name, and the ticket and
         * acknowledged icons.
         */
        private void fillItem(ParkingSpace item, LinearLayout itemsLayout) {
            ImageView ticketImgv = (ImageView) itemsLayout.findViewById(R.id.ticket_imgv);
            TextView numberTxtv = (TextView) itemsLayout.findViewById(R.id.number_txtv);
            ImageView acknowLicImg = (ImageView) itemsLayout.findViewById(R.id.acknow_lic_img);

            numberTxtv.setText(item.getNumberVar());
            ticketImgv.setVisibility(item.isTicketed ? View.VISIBLE : View.GONE);
            acknowLicImg.setVisibility(item.isAcknowledged ? View.VISIBLE : View.GONE);
        }

        /**
         * Inflates with a null parent on first use. The tag and click listener are set only when
         * the position holds an item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            item = getItem(position);
            if (convertView == null) {
                itemLayout = (LinearLayout) inflater.inflate(resource, null);
            } else {
                itemLayout = (LinearLayout) convertView;
            }
            if (item != null) {
                fillItem(item, itemLayout);
                itemLayout.setTag(position);
                itemLayout.setOnClickListener(onClickListener);
            }
            return itemLayout;
        }

        /**
         * Clears and re-adds one item at a time, so a null or empty list leaves the grid empty.
         * Each add notifies the grid under ArrayAdapter's default notifyOnChange.
         */
        public void setItems(List<ParkingSpace> items) {
            clear();
            if (items != null && !items.isEmpty()) {
                for (ParkingSpace item : items) {
                    add(item);
                }
            }
        }

        /**
         * Same release as the grid adapter: empties the list and drops the shared click listener.
         */
        public void destroy() {
            clear();
            onClickListener = null;
        }
    }
}
