/*
 * Shows a centred popup form where an officer describes a parking issue, optionally takes up to
 * two camera photos, and sends everything as an email through the system share chooser. show
 * stores the session and zone, creates the zone tables, sizes and centres the window, then calls
 * initControls to bind views, spinner cursors and listeners before displaying. Photos arrive
 * through a MainActivity result listener tied to request code 101 and are kept in a two-slot list;
 * send writes them as JPEG files into a DCIM subfolder and attaches them. dismiss unregisters the
 * listener, drops the photos and closes both cursors, so each show rebuilds this state.
 */
package com.garrovik.mppsenforcementplus.gui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.synerex.libs.ctrl.utils.gui.PopupWindows;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.ParkingZone;
import com.garrovik.mppsenforcementplus.data.ParkingZonesTable;
import com.garrovik.mppsenforcementplus.data.SubZone;
import com.garrovik.mppsenforcementplus.data.SubZonesTable;
import com.garrovik.mppsenforcementplus.utils.BitmapTools;
import com.garrovik.mppsenforcementplus.utils.DateFormatter;
import com.garrovik.mppsenforcementplus.utils.SpinnerUtils;
import com.garrovik.mppsenforcementplus.utils.Utils;
import com.garrovik.mppsenforcementplus.webservice.Session;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class IssueReportPopup extends PopupWindows
{
	/**
	 * Dimension resource ids, not pixel sizes; show converts them to pixels with getDimension
	 * before positioning the window.
	 */
	public static final int HEIDHT = R.dimen.dp_580;
	public static final int WIDTH = R.dimen.dp_920;

	private static final String E_MAIL = "support@helpdesk.example";
	private static final String SUBJECT_MAIL = "garroVik Enforcement App support request";
	/**
	 * Subfolder of the public DCIM directory where send writes the photo files it attaches and
	 * where show clears leftovers.
	 */
	private static final String TEMP_IMAGE_FOLDER = "tempImage";

	private DatePickerDialog datePickerDialog;
	private TimePickerDialog timePickerDialog;
	private DateSetListener onDateSetListener;
	private TimeSetListener onTimeSetListener;
	private View.OnClickListener addPhotoOnClickListener;
	private SimpleCursorAdapter zoneSpinAdapter;
	private SimpleCursorAdapter subZonesSpinAdapter;
	/**
	 * Created lazily on the first add-photo tap and registered with MainActivity; dismiss removes
	 * it and resets it to null.
	 */
	private MainActivity.OnActivityResultListener onActivityResultListener;

	/**
	 * The button whose tap started the current camera request; the result listener uses its id to
	 * choose the photo slot and shows the photo as its background.
	 */
	private View currentAddPhotoBtn;
	private ParkingZone parkingZone;
	private ParkingZonesTable parkingZonesTable;
	private Cursor parkingZonesCursor;

	private SubZonesTable subZonesTable;
	private Cursor subZonesCursor;
	private Session session;

	/**
	 * Holds two slots, index 0 for the first add-photo button and index 1 for the second; a slot
	 * stays null until that button gets a photo.
	 */
	private List<Bitmap> photos;

	private TextView cityTxtv;
	private TextView officerTxtv;
	private TextView issuedDateTxtv;
	private TextView issuedTimeTxtv;
	private TextView purchaseDateTxtv;
	private TextView purchaseTimeTxtv;
	private TextView expirationDateTxtv;
	private TextView expirationTimeTxtv;
	private EditText commentsTxtv;
	private EditText licensePlateEdtx;
	private EditText spaceNumberEdtx;
	private EditText motoristFirstEdtx;
	private EditText motoristLastEdtx;
	private Spinner zoneSpin;
	private Spinner subZoneSpin;
	private Button closeBtn;
	private Button sendBtn;
	private Button addPhotoBtn1;
	private Button addPhotoBtn2;
	private Button cancelBtn;
	private MainActivity mainActivity;

	/**
	 * Stores the screen centre in xPos and yPos; show shifts these by half the popup size before
	 * displaying and restores them afterwards.
	 */
	public IssueReportPopup(Context context)
	{
		super(context);

		setContentView(R.layout.issue_report_popup);

		Display display = windowManager.getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		xPos = screenWidth / 2;
		yPos = screenHeight / 2;
	}

	/**
	 * Must run only after show has set session, parkingZone and both tables, since it queries them
	 * right away to fill the spinners.
	 */
	private void initControls()
	{
		// If the context is not a MainActivity, mainActivity stays null, so photo capture, sending
		// and temp-folder handling all return early.
		try
		{
			mainActivity = (MainActivity) context;
		} catch (ClassCastException e)
		{
			e.printStackTrace();
			Log.e("MPay2ParkEnforcement", e.toString());
		}

		closeBtn = (Button) rootView.findViewById(R.id.close_btn);
		zoneSpin = (Spinner) rootView.findViewById(R.id.zone_spin);
		subZoneSpin = (Spinner) rootView.findViewById(R.id.sub_zone_spin);
		cityTxtv = (TextView) rootView.findViewById(R.id.city_txtv);
		officerTxtv = (TextView) rootView.findViewById(R.id.offcer_txtv);
		issuedDateTxtv = (TextView) rootView.findViewById(R.id.issued_date_txtv);
		issuedTimeTxtv = (TextView) rootView.findViewById(R.id.issued_time_txtv);
		purchaseDateTxtv = (TextView) rootView.findViewById(R.id.purchase_date_txtv);
		purchaseTimeTxtv = (TextView) rootView.findViewById(R.id.purchase_time_txtv);
		expirationDateTxtv = (TextView) rootView.findViewById(R.id.expiration_date_txtv);
		expirationTimeTxtv = (TextView) rootView.findViewById(R.id.expiration_time_txtv);
		motoristFirstEdtx = (EditText) rootView.findViewById(R.id.motorist_first_edtx);
		motoristLastEdtx = (EditText) rootView.findViewById(R.id.motorist_last_edtx);
		spaceNumberEdtx = (EditText) rootView.findViewById(R.id.space_number_edtx);
		licensePlateEdtx = (EditText) rootView.findViewById(R.id.license_plate_edtx);
		commentsTxtv = (EditText) rootView.findViewById(R.id.comments_txtv);
		addPhotoBtn1 = (Button) rootView.findViewById(R.id.add_photo1_btn);
		addPhotoBtn2 = (Button) rootView.findViewById(R.id.add_photo2_btn);
		cancelBtn = (Button) rootView.findViewById(R.id.cancel_btn);
		sendBtn = (Button) rootView.findViewById(R.id.send_btn);

		parkingZonesCursor = parkingZonesTable.getAllItemsCursor(session.organizationId);
		// The subzone list starts from the zone passed to show; later zone selections replace this
		// cursor.
		subZonesCursor = subZonesTable.getItemsCursorByParentId(parkingZone.id);

		zoneSpinAdapter = new SimpleCursorAdapter(context, android.R.layout.simple_spinner_item,
				parkingZonesCursor, new String[] { "name" }, new int[] {
						android.R.id.text1 }, CursorAdapter.FLAG_AUTO_REQUERY);
		subZonesSpinAdapter = new SimpleCursorAdapter(context, android.R.layout.simple_spinner_item,
				subZonesCursor, new String[] { "name" }, new int[] {
						android.R.id.text1 }, CursorAdapter.FLAG_AUTO_REQUERY);
		zoneSpin.setAdapter(zoneSpinAdapter);
		subZoneSpin.setAdapter(subZonesSpinAdapter);

		cityTxtv.setText(parkingZone.city);

		// One calendar, read when the form is built, fills all six fields and is also the start
		// value of every picker, so pickers open at that moment rather than at the value currently
		// shown.
		final Calendar calendar = Calendar.getInstance();

		setDateTimeView(calendar, issuedDateTxtv, "MM/dd/yyyy");
		// The "hh:mma" pattern gives a 12-hour time followed by the AM/PM marker, matching the
		// pickers, which are created with 24-hour mode off.
		setDateTimeView(calendar, issuedTimeTxtv, "hh:mma");
		setDateTimeView(calendar, purchaseDateTxtv, "MM/dd/yyyy");
		setDateTimeView(calendar, purchaseTimeTxtv, "hh:mma");
		setDateTimeView(calendar, expirationDateTxtv, "MM/dd/yyyy");
		setDateTimeView(calendar, expirationTimeTxtv, "hh:mma");
		officerTxtv.setText(session.lastnameUser + " " + session.firstnameUser);

		issuedDateTxtv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onDateSetListener = new DateSetListener(issuedDateTxtv, "MM/dd/yyyy");
				datePickerDialog = new DatePickerDialog(context, onDateSetListener,
						calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));

				datePickerDialog.show();
			}
		});

		issuedTimeTxtv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onTimeSetListener = new TimeSetListener(issuedTimeTxtv, "hh:mma");
				timePickerDialog = new TimePickerDialog(context, onTimeSetListener,
						calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);

				timePickerDialog.show();
			}
		});

		purchaseDateTxtv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onDateSetListener = new DateSetListener(purchaseDateTxtv, "MM/dd/yyyy");
				datePickerDialog = new DatePickerDialog(context, onDateSetListener,
						calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));

				datePickerDialog.show();
			}
		});

		purchaseTimeTxtv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onTimeSetListener = new TimeSetListener(purchaseTimeTxtv, "hh:mma");
				timePickerDialog = new TimePickerDialog(context, onTimeSetListener,
						calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);

				timePickerDialog.show();
			}
		});

		expirationDateTxtv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onDateSetListener = new DateSetListener(expirationDateTxtv, "MM/dd/yyyy");
				datePickerDialog = new DatePickerDialog(context, onDateSetListener,
						calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));

				datePickerDialog.show();
			}
		});

		expirationTimeTxtv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onTimeSetListener = new TimeSetListener(expirationTimeTxtv, "hh:mma");
				timePickerDialog = new TimePickerDialog(context, onTimeSetListener,
						calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);

				timePickerDialog.show();
			}
		});

		// Preselects the zone passed to show; a negative position means it is not among this
		// organization's zones and the spinner keeps its default.
		int position = SpinnerUtils.getPositionById(zoneSpin, parkingZone.id);
		if (position >= 0)
		{
			zoneSpin.setSelection(position);
		}

		closeBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		zoneSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The old subzone cursor is closed before a new one is opened for the selected
				// zone's row id, so only one subzone cursor is ever open.
				if (subZonesCursor != null)
				{
					subZonesCursor.close();
				}

				subZonesCursor = subZonesTable.getItemsCursorByParentId((int) id);
				subZonesSpinAdapter.swapCursor(subZonesCursor);
				// Re-evaluated after each swap so the subzone spinner is disabled whenever the
				// chosen zone has no subzones.
				initSubZoneSpin();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		// One listener serves both photo buttons; the tapped view is passed on so the result can
		// be matched to its slot.
		addPhotoOnClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				initOnActivityResultListener();
				cameraCapturephoto(v);
			}
		};

		sendBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				send();
			}
		});

		addPhotoBtn1.setOnClickListener(addPhotoOnClickListener);
		addPhotoBtn2.setOnClickListener(addPhotoOnClickListener);

		initSubZoneSpin();
	}

	/**
	 * Joins the two field texts with a space and parses them with the combined pattern, which is
	 * the date pattern and the time pattern used by the fields joined the same way.
	 */
	private Date getDateTimeFromView(TextView dateTxtv, TextView timeTxtv)
	{
		String dateStr = dateTxtv.getText().toString();
		String timeStr = timeTxtv.getText().toString();
		String dateTimeStr = dateStr + " " + timeStr;

		return DateFormatter.getTime(
				dateTimeStr, "MM/dd/yyyy hh:mma");
	}

	/**
	 * Writes a picked date back into one field; each tap builds a new instance bound to the tapped
	 * field.
	 */
	private class DateSetListener implements DatePickerDialog.OnDateSetListener
	{
		private TextView dateView;
		private String format;

		public DateSetListener(TextView dateView, String format)
		{
			this.dateView = dateView;
			this.format = format;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			if ((dateView == null) || (format == null) || (format.length() <= 0))
			{
				return;
			}

			Calendar calendar = Calendar.getInstance();
			// Time is set to midnight; only the date parts matter for the "MM/dd/yyyy" pattern.
			calendar.set(year, monthOfYear, dayOfMonth, 0, 0);
			setDateTimeView(calendar, dateView, format);
		}

	}

	/**
	 * Writes a picked time back into one field; each tap builds a new instance bound to the tapped
	 * field.
	 */
	private class TimeSetListener implements TimePickerDialog.OnTimeSetListener
	{
		private TextView timeView;
		private String format;

		public TimeSetListener(TextView timeView, String format)
		{
			this.timeView = timeView;
			this.format = format;
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			if ((timeView == null) || (format == null) || (format.length() <= 0))
			{
				return;
			}

			Calendar calendar = Calendar.getInstance();
			// Year, month and day are placeholders; only hour and minute reach the output. For
			// example hourOfDay 14 and minute 5 format under "hh:mma" as 02:05 followed by the PM
			// marker.
			calendar.set(0, 0, 0, hourOfDay, minute);
			setDateTimeView(calendar, timeView, format);
		}

	}

	/**
	 * Starts the camera only when some activity can handle the capture intent; the button is
	 * recorded only then, so a failed launch leaves the earlier target unchanged.
	 */
	private void cameraCapturephoto(View btn)
	{
		if ((onActivityResultListener == null) || (mainActivity == null))
		{
			return;
		}

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		if (intent.resolveActivity(context.getPackageManager()) != null)
		{
			// Request code 101 must match the check in the result listener, otherwise the returned
			// photo is ignored.
			mainActivity.startActivityForResult(intent, 101);
			currentAddPhotoBtn = btn;
		}
	}

	/**
	 * Returns an empty string when mainActivity is null or the DCIM directory is missing;
	 * otherwise it creates the subfolder if needed and returns its absolute path.
	 */
	private String getTempFileDir()
	{
		File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		String tempImageFolder = "";

		if ((mainActivity != null) && (file != null) && (file.exists()))
		{
			tempImageFolder = file.getAbsolutePath() + File.separator + TEMP_IMAGE_FOLDER;
			File tempImageFile = new File(tempImageFolder);
			if (!tempImageFile.exists())
			{
				tempImageFile.mkdir();
			}
		}

		return tempImageFolder;
	}

	private void send()
	{
		// Sending needs a logged-in session with a non-empty token and a MainActivity to launch
		// the chooser.
		if ((mainActivity == null) || (session == null) || (session.token == null) || (session.token.isEmpty()))
		{
			return;
		}

		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { E_MAIL });
		intent.putExtra(Intent.EXTRA_SUBJECT, SUBJECT_MAIL);
		intent.putExtra(Intent.EXTRA_TEXT, getMailContent());

		if ((photos != null) && (!photos.isEmpty()))
		{
			ArrayList<Uri> uris = new ArrayList<Uri>();
			String tempImageFolder = getTempFileDir();
			// Files are named by slot index, so if only the second button took a photo the single
			// attachment is photo_1.jpg; null slots are skipped.
			for (int i = 0; i < photos.size(); i++)
			{
				Bitmap bitmap = photos.get(i);
				if (bitmap != null)
				{
					String photoPath = tempImageFolder + File.separator + "photo_" + Integer
							.toString(i) + ".jpg";
					try
					{
						// Saved at full JPEG quality; a file is attached only if it exists after
						// saving, and a failed save just drops that photo.
						BitmapTools.saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, 100, photoPath);
						File file = new File(photoPath);
						if (file.exists())
						{
							Uri uri = Uri.fromFile(file);
							uris.add(uri);
						}

					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}

			if (!uris.isEmpty())
			{
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			}
		}

		mainActivity.startActivity(Intent.createChooser(intent, ""));

		// Dismissing right after launching the chooser clears photos and closes cursors, so the
		// form does not keep its state for another send.
		dismiss();
	}


	/**
	 * Registers at most one listener per show, because it is created only while the field is null
	 * and dismiss resets it.
	 */
	private void initOnActivityResultListener()
	{
		if ((onActivityResultListener == null) && (mainActivity != null))
		{
			onActivityResultListener = new MainActivity.OnActivityResultListener()
			{
				@Override
				public void onActivityResult(int requestCode, int resultCode, Intent data)
				{
					// Ignores results for other request codes, cancelled captures, or a result
					// arriving with no recorded button.
					if ((currentAddPhotoBtn == null) || (requestCode != 101) || (resultCode != Activity.RESULT_OK))
					{
						return;
					}
					Bitmap bitmap = (Bitmap) data.getExtras().get("data");
					if (bitmap == null)
					{
						return;
					}
					// One slot per add-photo button
					if (photos == null)
					{
						// The list is padded with two nulls because set on an empty list would
						// throw; the slot is chosen below by button id.
						photos = new ArrayList<Bitmap>(2);
						photos.add(null);
						photos.add(null);
					}
					int id = currentAddPhotoBtn.getId();
					if (id == R.id.add_photo1_btn)
					{
						photos.set(0, bitmap);
					} else if (id == R.id.add_photo2_btn)
					{
						photos.set(1, bitmap);
					}
					// The captured picture replaces the tapped button's background as a preview.
					BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
					currentAddPhotoBtn.setBackgroundDrawable(bitmapDrawable);
				}
			};
			mainActivity.addOnActivityResultListener(onActivityResultListener);
		}
	}

	public void show(View anchor, ParkingZone parkingZone)
	{
		this.session = Session.getInstance();

		// Nothing is shown without an anchor, a session with a token, and a zone, since
		// initControls relies on all of them.
		if ((anchor == null) || (session == null) || (session.token == null) || (parkingZone == null))
		{
			return;
		}
		this.parkingZone = parkingZone;
		parkingZonesTable = new ParkingZonesTable(context);
		subZonesTable = new SubZonesTable(context);

		Resources resources = context.getResources();
		// Adding 0.5 before the cast rounds to the nearest pixel; for example 920dp at density 2.0
		// gives 1840.0, plus 0.5, cast to 1840.
		width = (int) (resources.getDimension(WIDTH) + 0.5f);
		height = (int) (resources.getDimension(HEIDHT) + 0.5f);

		// Moves the top-left corner up and left by half the size so the popup's centre lands on
		// the screen centre.
		setXPos(xPos - (width / 2));
		setYPos(yPos - (height / 2));

		initControls();
		// Runs after initControls because getTempFileDir needs mainActivity, which initControls
		// sets; this removes photo files left by an earlier report.
		clearTempFileDir();

		super.show(anchor);
		// Back to the screen centre, so a later show centres the popup again.
		setXPos(xPos + (width / 2));
		setYPos(yPos + (height / 2));
	}

	/**
	 * Does nothing if any argument is null; the text is the calendar's instant formatted with the
	 * given pattern.
	 */
	private void setDateTimeView(Calendar calendar, TextView view, String format)
	{
		if ((calendar != null) && (view != null) && (format != null))
		{
			String dateString = DateFormatter.getTime(calendar.getTimeInMillis(), format);
			view.setText(dateString);
		}
	}

	/**
	 * Builds the plain-text body from the form fields and session details; the town comes from the
	 * zone passed to show, while the zone/subzone line uses the current spinner selections.
	 */
	private String getMailContent()
	{
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("Comment:\n");
		stringBuffer.append(commentsTxtv.getText().toString() + "\n\n");
		stringBuffer.append("Details:\n");
		stringBuffer.append("Android version: " + Build.VERSION.RELEASE + "\n");
		stringBuffer.append("App version: " + mainActivity.getString(R.string.app_version_radical) + "\n\n");
		stringBuffer.append("Town: " + parkingZone.city + "\n");
		stringBuffer.append("Login: " + session.login + "\n");
		stringBuffer.append("Officer: " + session.lastnameUser + " " + session.firstnameUser + "\n");
		stringBuffer.append("Phone: " + session.phoneNumber + "\n\n");
		stringBuffer.append("Date Time issued: " + issuedDateTxtv.getText() + " " + issuedTimeTxtv.getText() + "\n");
		stringBuffer.append("Reported Purchase: " + purchaseDateTxtv.getText() + " " + purchaseTimeTxtv.getText() + "\n");
		stringBuffer.append("Reported Expiration: " + expirationDateTxtv.getText() + " " + expirationTimeTxtv.getText() + "\n\n");
		stringBuffer.append("Motorist: " + motoristFirstEdtx.getText() + " " + motoristLastEdtx.getText() + "\n");
		stringBuffer.append("Licence Plate: " + Utils.toUpCase(licensePlateEdtx.getText().toString()) + "\n\n");

		// The local parkingZone hides the field; it is looked up again from the spinner's selected
		// row id, and a missing row gives an empty name.
		long id = zoneSpin.getSelectedItemId();
		ParkingZone parkingZone = parkingZonesTable.getById(id);

		id = subZoneSpin.getSelectedItemId();
		SubZone subZone = subZonesTable.getById(id);

		stringBuffer.append("Zone/Subzone: " + (parkingZone != null ? parkingZone.name : "") + "/" + (subZone != null ? subZone.name : "") + "\n");
		stringBuffer.append("Space Number: "
				+ spaceNumberEdtx.getText().toString() + "\n");

		return stringBuffer.toString();
	}

	/**
	 * Enables the subzone spinner only when its adapter has at least one row; with no adapter the
	 * enabled state is left unchanged.
	 */
	private void initSubZoneSpin()
	{
		if (subZoneSpin == null)
		{
			return;
		}
		SpinnerAdapter adapter = subZoneSpin.getAdapter();
		if (adapter != null)
		{
			int count = adapter.getCount();
			subZoneSpin.setEnabled((count > 0));
		}
	}

	/**
	 * When getTempFileDir returns an empty string, the File built from it does not exist, so
	 * nothing is cleaned; cleaning errors are only printed.
	 */
	private void clearTempFileDir()
	{
		String tempImageFolder = getTempFileDir();
		File tempFileDir = new File(tempImageFolder);
		if (tempFileDir.exists())
		{
			try
			{
				FileUtils.cleanDirectory(tempFileDir);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void dismiss()
	{
		// After the window closes, the photos, result listener and activity reference are released
		// so a later show starts fresh and MainActivity no longer forwards results here.
		super.dismiss();

		if (photos != null)
		{
			photos.clear();
		}
		photos = null;

		if (mainActivity != null)
		{
			if (onActivityResultListener != null)
			{
				mainActivity.removeOnActivityResultListener(onActivityResultListener);
			}
		}
		onActivityResultListener = null;
		mainActivity = null;
		// The spinners' cursors are opened again by the next show.
		if (parkingZonesCursor != null) parkingZonesCursor.close();
		if (subZonesCursor != null) subZonesCursor.close();
	}
}
