/*
 * Lets the user create, edit, upload or delete a report of felt shaking, optionally tied to a
 * quake id passed in the intent extras, and attach up to four photos. onCreate binds the views,
 * counts recent own reports, resolves the quake and looks for an existing own report by quake or
 * by time, sets editState, then calls setupForm to fill and wire the form. editState, changed by
 * markEdited and markSaved and applied by updateViewsForState, decides which panels show and
 * whether the save and submit buttons respond. A save runs validateReport, then updateStatus and
 * saveReportToDb against the own_reports table, then sendReportToServer on a worker thread whose
 * reply onReportLoaded turns into the result panel on the UI thread. Picked images go into
 * imageList with generated views whose ids are kept in two maps; uploadAllImages sends them on its
 * own thread, onDestroy stores edited captions, and the map lets the user drag the report
 * position.
 */
package com.garmetec.garmetec;

import app.activity.BaseSettingsActivity;
import app.activity.LocationHelper2;
import app.data.DbManager;
import app.data.MediaItem;
import app.data.Quake;
import app.data.QuakeCache;
import app.data.QuakeReport;
import app.helpers.DiagnosticReport;
import app.helpers.TimeFormatter;
import app.helpers.TimePickerFragment;
import app.net.HttpClient;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.image.SmartImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ActivityShakingReport extends BaseSettingsActivity implements OnMapReadyCallback, TimePickerDialog.OnTimeSetListener {

    /**
     * Half-width of the match window in seconds (3*60 = 180): loadReportForQuake and
     * loadReportForTime accept a stored report only if its time lies strictly inside target ±180,
     * so a target of 10000 matches times 9821 to 10179.
     */
    public static int TIME_TOLERANCE = 3*60; // tolerance in seconds when looking for matching own reports
    /**
     * Image count at which the photo button is dimmed; addImageView dims it once the list reaches
     * 4, loadOwnImages and setupForm only when it exceeds 4, and pickImage refuses new picks at 4
     * using its own literal.
     */
    public static int MAX_VISIBLE_IMAGES = 4;

    /**
     * States of the form: markEdited picks an EDITED state and markSaved a SAVED or UPDATED state
     * depending on whether ownReport existed, onCreate and loadReportForTime set
     * EXISTING_REPORT_LOADED, and updateViewsForState maps each state to panel visibility and to
     * enabling or disabling the save buttons.
     */
    public enum ReportState {
        NEW_REPORT_START,
        NEW_REPORT_EDITED,
        NEW_REPORT_SAVED,
        EXISTING_REPORT_LOADED,
        EXISTING_REPORT_EDITED,
        EXISTING_REPORT_UPDATED
    }

    /**
     * -1 means no intensity chosen yet, and enableSubmitButtons does nothing while it is negative;
     * 1 is the not-felt choice and 1 to 9 match radio1 to radio9.
     */
    private int intensity = -1;
    /**
     * Times are Unix seconds: nowTime is fixed once in onCreate, quakeTime starts at nowTime - 10
     * and changes through the time radios, the time picker or a loaded report, and reportTime is
     * nowTime or the loaded report's creation time.
     */
    private int quakeTime=0;
    private int nowTime=0;
    private int reportTime=0;
    /**
     * 0 means no quake; onCreate resets it to 0 when the id from the extras finds no stored quake,
     * and a positive value is sent to the server and used to purge duplicate local rows.
     */
    private int quakeId = 0;
    /**
     * Report position in degrees; it stays 0,0 until a location fix, a loaded report or the map
     * supplies one, and validateReport and sendReportToServer treat |lat| and |lon| both below 0.1
     * as no position.
     */
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Written only by validateReport for not-felt reports on a quake; updateStatus skips sending
     * when it exceeds 1500 with intensity below 2, and sendReportToServer skips the request above
     * 2000 for intensity 1.
     */
    private double distanceMeters = 0;
    private String comment = "";
    private String location = "";
    /**
     * Second token of the server's reply line, stored on the report and sent with image uploads as
     * accessReport.
     */
    private String accessCode = "";
    /**
     * Holds the last address the email watcher accepted as valid; isEmailValid and validateReport
     * read the text field directly instead.
     */
    private String email = "";
    /**
     * Duration and motion are kept as raw spinner positions and stored and sent unchanged.
     */
    private int durationIndex = 0;
    private int motionIndex = 0;
    /**
     * License code rather than spinner position: position 0 gives 1, position 1 gives 0, anything
     * else 2, and addExistingImage applies the reverse mapping when restoring the spinner.
     */
    private int licenseIndex = 1;

    /**
     * Row from own_reports being edited; null means a new report. saveReportToDb reloads it from
     * the table after each write, so rowId and the stored fields reflect what was saved.
     */
    private QuakeReport ownReport = null;
    private Quake quake = null;
    private boolean editable = false;
    /**
     * Set together by setupForm and onReportLoaded: a quake not flagged preliminary sets
     * unconfirmedQuake, a preliminary one sets confirmedQuake. unconfirmedQuake turns on the
     * distance checks in validateReport, the quake marker on the map and the full dated time
     * label.
     */
    private boolean unconfirmedQuake = false;
    private boolean confirmedQuake = false;
    /**
     * Controls both whether quakeTime is sent and whether the manual time picker is offered;
     * setupForm clears it for any known quake except a preliminary one with at most 10 reports
     * from the last two hours.
     */
    private boolean useQuakeTime = true;
    boolean useMiles = false;
    private ReportState editState;

    /**
     * Map a MediaItem id to the generated view id of its thumbs-up marker (id + 5000) and of its
     * caption field (id + 10000); they are raw maps, so readers cast the stored value back to int.
     */
    private final HashMap imageViewIds = new HashMap();
    private final HashMap imageTextIds = new HashMap();

    private View formPanel;
    private View resultPanel;
    private View progressPanel;
    private View multiReportPanel;
    private AppMapView mapView;
    private View mapPanel;
    private View distancePanel;
    private View noQuakePanel;

    private Marker userMarker;

    View uploadHintView;
    private View locateButton;
    private View saveButton;
    private View photoAddButton;
    View imageContainer;
    private View submitStepButton;
    private View termsButton;
    private View deleteButtonA;
    private View deleteButtonB;
    private View closeButton;
    private View cancelButton;
    private View submitButton;
    private View firstStepPanel;
    private View secondStepPanel;

    /**
     * Number of own reports created in the last seven days; above 5 or 30 it delays the send, and
     * above 50 onCreate sets tooManyReports, which stops both report and image uploads.
     */
    private int recentReportCount;
    private boolean tooManyReports = false;

    // this is a list of report images attached to one report:
    final ArrayList imageList = new ArrayList();

    /**
     * Set by showMap so the MapView lifecycle calls and getMapAsync run once; map itself is
     * assigned only in onMapReady.
     */
    private boolean mapInitialized = false;
    private GoogleMap map;
    /**
     * Lets the old-quake prompt in validateReport appear once, so a second save attempt skips it.
     */
    private boolean distanceWarningShown = false;

    /**
     * Returns false to stop a save. Checks run in order: a position near 0,0 for an existing
     * report, a far-from-phone warning that never blocks, plausibility of the distance to an
     * unconfirmedQuake, an old-time prompt when there is no quake, and the email format; silent
     * (used by the map's camera idle listener) suppresses most toasts.
     */
    private boolean validateReport(boolean silent) {

        /*** Test suspicious locations and show warning if test fails ***/

        boolean atTestLocation = false;
        if (ownReport != null) {
            // Only applies when ownReport exists, and its toast is shown even in silent mode.
            if (Math.abs(latitude) < 0.1 && Math.abs(longitude) < 0.1) atTestLocation = true;
        }
        if (atTestLocation) {
            String msg = getString(R.string.error_test_location);
            MyApplication.showToastIfDue(msg, 5000, true);
            return false;
        }

        /*** Test location and show warning if far away from quake ***/

        if (LocationHelper2.hasGoogleFix) {
            // Allowed spread grows with time since the felt time: 25 plus 100 per hour, in the
            // units calculateDistance returns. For quakeTime 1800 s before now, timeFactor is 0.5
            // and the limit is 75; a larger distance only shows the warning text and validation
            // carries on.
            double distToLocation = AppUtils.calculateDistance(latitude, longitude, LocationHelper2.getLatitude(), LocationHelper2.getLongitude());
            int secondsAgo = nowTime - quakeTime;
            float timeFactor = ((float) secondsAgo) / 3600f; // in hours
            double allowedDistance = 25 + 100*timeFactor;
            if (distToLocation > allowedDistance) {
                // far away, show warning:
                String dist = AppUtils.formatDistance(distToLocation, useMiles);
                String msg = getString(R.string.report_location_far).replace("###DIST###", dist);
                TextView warningView = (TextView)findViewById(R.id.txtLocationWarning);
                warningView.setText(msg);
                findViewById(R.id.txtLocationWarning).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.txtLocationWarning).setVisibility(View.GONE);
            }
        } else findViewById(R.id.txtLocationWarning).setVisibility(View.GONE);

        /*** Test distance and if too far away, don't allow sending the report ***/

        if (unconfirmedQuake) {
            // Distance from the chosen position to the epicentre, fed with the quake's magnitude
            // and its stored distanceKm into estimateMinMagnitude; the result decides whether the
            // chosen intensity is believable at that range.
            double distToQuake = AppUtils.calculateDistance(latitude, longitude, quake.lat, quake.lon);
            double minMag = AppUtils.estimateMinMagnitude(quake.mag, quake.distanceKm, distToQuake);
            // A felt report (intensity above 1) more than 1000 from the quake with an estimated
            // minimum magnitude below 0.1 is refused.
            if (distToQuake > 1000 && intensity > 1 && minMag < 0.1) {
                // reported a high intensity, but quake far away - don't allow that
                if (!silent) {
                    String msg = getString(R.string.exp_too_far_away);
                    MyApplication.showToastIfDue(msg, 8000, true);
                }
                return false;
            }
            // Not-felt reports stop here with success, so the old-time prompt and email check
            // below are not reached for them.
            if (intensity == 1) {
                // not felt: accept and remember the distance
                distanceMeters = distToQuake;
                return true;
            }
            // && binds tighter than ||, so this reads minMag < 0.1 or (minMag > 1 and minMag <
            // intensity - 3). With intensity 6, minMag 2.5 is below 3 and is refused, while minMag
            // 3.5 passes.
            if (minMag < 0.1 || minMag > 1 && minMag < intensity-3) {
                // Too big distance for min. mag, or min. mag > intensity:
                if (!silent) {
                    String msg = getString(R.string.exp_not_felt);
                    MyApplication.showToastIfDue(msg, 8000, true);
                }
                return false;
            }
        }

        /*** Test time and if too far from now, show warning but allow ***/

        if ((quake == null) && !silent) {

            // Integer division happens before rounding, so whole hours are truncated: 7199 s gives
            // 1 and no prompt, 7300 s gives 2 and the prompt.
            int diff = Math.round((nowTime -quakeTime) / 3600);
            if (diff > 1 && !distanceWarningShown) {
                // quake more than 1 hour old:
                // warn with prompt
                String msg = getString(R.string.report_old_quake_prompt);
                msg = msg.replace("XXX", Integer.toString(diff));
                // On yes the dialog runs the same steps as the save button (updateStatus,
                // sendReport, progress panel) without validating again; this method returns false
                // so the caller does not also send.
                new AlertDialog.Builder(ActivityShakingReport.this)
                    .setTitle(R.string.earthquake_no_quake)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Continue uploading:
                            updateStatus();
                            sendReport();
                            progressPanel.setVisibility(View.VISIBLE);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null).show();
                // Set before returning so the next validation passes this check instead of
                // prompting again.
                distanceWarningShown = true;
                return false;
            }
        }

        /** If email not empty, check if valid: **/

        EditText emailEdit = (EditText)findViewById(R.id.txtEmail);
        // Reads the field rather than the email member; an empty field is allowed.
        String emailString = emailEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(emailString) && !AppUtils.isValidEmail(emailString)) {
            if (!silent) MyApplication.showToast(getString(R.string.error_invalid_email), 8000);
            return false;
        }

        return true;
    }

    /**
     * Only fades the background; the click listener stays attached and pickImage enforces the
     * limit itself.
     */
    private void disablePhotoButton() {
        photoAddButton.getBackground().setAlpha(50);
    }

    /**
     * Also clears editable, so onCloseClicked stops saving; enableSubmitButtons sets both
     * listeners again.
     */
    private void disableSaveButtons() {
        editable = false;
        // Disable save-button:
        saveButton.getBackground().setAlpha(50);
        saveButton.setOnClickListener(null);
        // ... and submit button:
        submitButton.getBackground().setAlpha(50);
        submitButton.setOnClickListener(null);

    }
    /**
     * Package-visible so ImageRemoveListener can hide the step when the last image is removed.
     */
    final void hideSubmitButton() {
        submitStepButton.setVisibility(View.GONE);
    }

    /**
     * Local half of the delete dialog; it runs after sendReportToServer(true) has taken its own
     * reference to the report, because it clears ownReport.
     */
    private void cleanUpOwnReport() {
        if (ownReport!=null) {
            // Delete own report:
            QuakeReport.markDeleted("own_reports", ownReport);
            // Delete media items for own report:
            MediaItem[] items = MediaItem.loadByOwner("own_reports", ownReport.rowId);
            // Items at status 3 or 4 are flagged deleted and saved rather than removed, while
            // other items with a database id are deleted from the media table outright.
            for (int i=0; i<items.length; i++) {
                MediaItem aMediaItem = items[i];
                if (aMediaItem.status == 4 || aMediaItem.status == 3) {
                    // Mark for later deletion on the server...
                    aMediaItem.deleted = true;
                    MediaItem.save(aMediaItem);
                }
                else if (aMediaItem.id > 0) {
                    // Just delete from local device...
                    DbManager.delete("media", "_id=" + aMediaItem.id);
                }
                imageList.clear();
                ((LinearLayout) imageContainer).removeAllViews();
            }
            // Clearing the field makes any later save insert a new row instead of updating.
            ownReport = null;
        }
        // Un-mark Quake as "felt it", or remove a preliminary quake with few reports:
        if (quake != null && quake.isPreliminary && quake.reports < 3) {
            // A preliminary quake with fewer than 3 reports is removed from the earthquakes table;
            // any other quake only loses its felt-it flag.
            DbManager.delete("earthquakes", "uid=" + quake.uid);
        }
        else if (quake != null) {
            Quake.setFeltIt(quake.uid, false);
        }
    }

    /**
     * Same rule as the end of validateReport (empty or valid passes) but always shows the toast;
     * used by close and submit.
     */
    private boolean isEmailValid() {
        EditText txtEmail = (EditText)findViewById(R.id.txtEmail);
        String email = txtEmail.getText().toString().trim();
        if (TextUtils.isEmpty(email) || AppUtils.isValidEmail(email)) return true;
        else {
            MyApplication.showToast(getString(R.string.error_invalid_email), 8000);
            return false;
        }
    }

    //** views/dialogs **

    private String quakeTitle(Quake quake) {
        // Mag 4.2 at loc X gives "M4.2 - X"; a preliminary quake gets a question mark, "M4.2? -
        // X".
        StringBuilder sb = new StringBuilder();
        if (quake.isPreliminary) sb.append("M"+quake.mag+"?");
        else sb.append('M').append(quake.mag);
        sb.append(" - "+quake.loc);
        return sb.toString();
    }

    /**
     * Asks before removal; ImageRemoveListener does the actual work with the three views so it can
     * drop them from the container.
     */
    private void showImageDialog(Uri uri, SmartImageView imgView, ImageView wheelImgView, EditText editCaption, View v) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.label_remove_image))
                .setMessage(getString(R.string.label_remove_prompt))
                .setPositiveButton(getString(R.string.label_remove_button),
                        new ImageRemoveListener(this, uri, imgView, wheelImgView, editCaption))
                .setNegativeButton(getString(R.string.button_cancel), null).show();
    }

    //** clicks **

    private void onCloseClicked(View view) {
        // Close. Save data and close form
        if (editable && ownReport != null) {
            // Status 5 is what updateStatus uses for an existing report; the row is written before
            // the email check, so an invalid address keeps the activity open with the local save
            // already done.
            saveReportToDb(5, ownReport.userId);
        }
        if (!isEmailValid()) return;
        finish();
    }
    private void onQuakeInfoClicked(View view) { openQuakeUrl(quake); }
    private void onBackClicked(View view) { finish(); }
    private void onCancelClicked(View view) { finish(); }
    /**
     * Only moves the camera; the camera idle listener set in onMapReady then copies the new centre
     * into latitude and longitude.
     */
    private void centerOnUser(View view) {
        LatLng pos = new LatLng(LocationHelper2.getLatitude(), LocationHelper2.getLongitude());
        map.moveCamera(CameraUpdateFactory.newLatLng(pos));
    }
    private void openQuakeLink(View v) {
        openQuakeUrl(quake);
    }
    private void onAddPhotoClicked(View view) {
        pickImage();
    }

    /**
     * imageNumber is zero-based: the first of three images fills XXX with 1 and YYY with 3.
     */
    private void showUploadProgress(int imageNumber) {
        // show progress bar:
        findViewById(R.id.imageUploadProgress).setVisibility(View.VISIBLE);
        String s = getString(R.string.label_upload_x_of_y);
        s = s.replace("XXX", Integer.toString(imageNumber + 1));
        s = s.replace("YYY", Integer.toString(imageList.size()));
        TextView lbl = (TextView)findViewById(R.id.txtUploadLabel);
        lbl.setText(s);
        findViewById(R.id.txtUploadLabel).setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the UI thread, posted by uploadAllImages once per image. Success with code 200
     * reveals the image's thumbs-up marker through imageViewIds; any other outcome shows
     * upload_status.
     */
    private void onImageUploaded(int code, boolean success,  MediaItem image) {
        // hide progress (image is ready!)
        findViewById(R.id.txtUploadLabel).setVisibility(View.GONE);
        findViewById(R.id.imageUploadProgress).setVisibility(View.GONE);
        if (code == 200 && success) {
            // Show image thumbs up...
            // the view may no longer be available, ignore exception:
            String msg = getString(R.string.report_image_uploaded);
            // Any exception while touching the views is printed and ignored.
            try {
                if (imageViewIds.containsKey(image.id)) {
                    int imageViewId = (int)imageViewIds.get(image.id);
                    if (findViewById(imageViewId) != null) {
                        findViewById(imageViewId).setBackground(getDrawable(R.drawable.thumb_up));
                        findViewById(imageViewId).setVisibility(View.VISIBLE);
                    }
                }
                MyApplication.showToastIfDue(msg, 4000, true);
            } catch (Exception ex) { ex.printStackTrace(); }
        }
        else {
            findViewById(R.id.upload_status).setVisibility(View.VISIBLE);
        }
    }

    private void hideUploadProgress() {
        findViewById(R.id.imageUploadProgress).setVisibility(View.GONE);
    }

    /**
     * Runs on the worker thread started by onSubmitClicked, uploading images one after another
     * with blocking calls and posting every view change through runOnUiThread.
     */
    private void uploadAllImages() {
        for (int i=0; i<imageList.size(); i++) {
            MediaItem entry = (MediaItem)imageList.get(i);
            // true means the file bytes are sent; items already at status 3 or 4 send only their
            // properties.
            boolean download = !(entry.status == 4 || entry.status == 3);
            boolean success = true;
            final Uri uri = Uri.parse(entry.uri);
            String filePath = uri.getPath();
            // Items whose URI has no path or whose file is gone are skipped with no callback, so
            // their marker and error label stay unchanged.
            if (filePath != null) {
                File uploadFile = new File(filePath);
                if (uploadFile.exists()) {
                    // Effectively final copy of the index for the lambda.
                    final int imageNr = i;
                    runOnUiThread(() -> showUploadProgress(imageNr));
                    // Init POST properties:
                    String caption = entry.caption;
                    if (imageTextIds.containsKey(entry.id)) {
                        // Image has a comment view...
                        EditText txtView = (EditText)findViewById((int)imageTextIds.get(entry.id));
                        caption = txtView.getText().toString().trim();
                    }
                    // Form fields for the upload; optional ones are added only when they have a
                    // value.
                    HashMap params = new HashMap();
                    params.put("user", Long.toString(MyApplication.userAppId));
                    if (ownReport!=null && ownReport.userId > 0) params.put("reportId", Integer.toString(ownReport.userId));
                    if (!TextUtils.isEmpty(accessCode)) params.put("accessReport", accessCode);
                    if (!TextUtils.isEmpty(entry.access)) params.put("access", entry.access);
                    if (!caption.isEmpty()) params.put("caption", caption);
                    if (entry.mediaId > 0) params.put("mediaId", Integer.toString(entry.mediaId));
                    params.put("license", Integer.toString(licenseIndex));
                    if (!TextUtils.isEmpty(email)) params.put("email", email);
                    // Upload:
                    BaseBundle result = null;
                    if (download) {
                        // upload file and properties
                        result = HttpClient.uploadImage(uploadFile, params);
                    }
                    else {
                        // upload PROPERTIES only!:
                        result = HttpClient.uploadImage(null, params);
                    }
                    // Any reply that is not code 200 with three space-separated tokens, or whose
                    // tokens are zero or empty, marks the item failed without saving it.
                    int code = result.getInt("code");
                    String response = result.getString("response"); // mediaId access url
                    if (code == 200 && !TextUtils.isEmpty(response)) {
                        // parse response...
                        String[] parts = response.split(" ");
                        // For a reply "17 abc path", mediaId becomes 17, access "abc" and
                        // remoteUrl "path".
                        if (parts.length == 3) {
                            entry.mediaId = AppUtils.toInt(parts[0]);
                            entry.access = parts[1].trim();
                            entry.remoteUrl = parts[2].trim();
                            // Only a positive media id with non-empty access and URL moves the
                            // item to status 3 and saves caption, license and email with it.
                            if (entry.mediaId > 0 && !entry.access.isEmpty() && !entry.remoteUrl.isEmpty()) {
                                // Image on server:
                                entry.status = 3;
                                // save other fields:
                                entry.license = licenseIndex;
                                entry.email = email;
                                entry.caption = caption;
                                // entry has unique id already, so just update fields:
                                MediaItem.save(entry);
                            }
                            else success = false;
                        }
                        else success = false;
                    }
                    else success = false;
                    // Copies for the UI-thread lambda.
                    final int resultCode = code;
                    boolean resultSuccess = success;
                    runOnUiThread(() -> onImageUploaded(resultCode,resultSuccess, entry));
                }
            }
        }
        // Hidden once after the loop; the per-image label is hidden in onImageUploaded.
        runOnUiThread(() -> hideUploadProgress());
    }

    /**
     * Handler for the image submit step: requires the publication checkbox and a valid email, then
     * hides the step and starts uploading images unless the report is blocked or not yet known to
     * the server.
     */
    private void onSubmitClicked(View view) {

        // Require publication agreement ticked:
        CheckBox chkAgreePublic = (CheckBox)findViewById(R.id.chkAgreePublic);
        // Returns without uploading; ConfirmSubmitListener handles the yes answer.
        if (!chkAgreePublic.isChecked()) {
            String msg = getString(R.string.report_question_agreement);
            new AlertDialog.Builder(this)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.yes, new ConfirmSubmitListener(this))
                    .setNegativeButton(android.R.string.cancel, null).show();

            return;
        }
        // Stops before any image state changes.
        if (!isEmailValid()) return;

        // Show only second step!
        hideSubmitButton();

        // Set status of images to server:
        if (tooManyReports) findViewById(R.id.upload_status).setVisibility(View.VISIBLE);
        else {
            // Status 0 items move to 1 before the form is marked edited.
            for (int i=0; i<imageList.size(); i++) {
                MediaItem entry = (MediaItem)imageList.get(i);
                if (entry.status == 0) entry.status = 1;
            }
            // Mark report as changed:
            markEdited();
            // Validate:
            if (ownReport != null && ownReport.userId != 0 && (ownReport==null || QuakeReport.hasLocation(ownReport))) {
                // Reached only when the report has a non-zero server id and a stored position;
                // otherwise upload_status is shown instead.
                findViewById(R.id.upload_status).setVisibility(View.GONE);
                // The catch covers only a failure to start the thread; upload errors are reported
                // per image by onImageUploaded.
                try {
                    // Start upload of images:
                    new Thread(() -> uploadAllImages()).start();
                }
                catch (Exception ex) {
                    // show upload error to user:
                    findViewById(R.id.upload_status).setVisibility(View.VISIBLE);
                }
            }
            else {
                // report not on server or no location available: don't upload
                findViewById(R.id.upload_status).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called on the UI thread with the server reply, or with (200, "") when nothing is sent. Swaps
     * the form for the result panel, stores the server ids, then decides which quake, time and
     * distance labels to show.
     */
    private void onReportLoaded(int code, String response, boolean formWasEmpty) {
        formPanel.setVisibility(View.GONE);
        resultPanel.setVisibility(View.VISIBLE);

        boolean showQuake = true;
        boolean success;
        if (code == 200 && !TextUtils.isEmpty(response)) {
            // First line: "<reportId> <access> <quakeId>", optional second line with quake data
            String[] lines = response.split("\n");
            if (lines.length != 1 && lines.length != 2) success = false;
            else {
                try {
                    // Any exception while applying the reply marks the result failed.
                    String[] reportData = lines[0].split(" ");
                    if (reportData.length != 3) success = false;
                    else {
                        // For a first line "123 xyz 456", reportId is 123, accessCode "xyz" and
                        // quakeId 456.
                        int reportId = AppUtils.toInt(reportData[0]);
                        accessCode = reportData[1];
                        quakeId = AppUtils.toInt(reportData[2]);
                        quake = Quake.getByUid(quakeId);
                        // Status 3 with the server's report id as uid; every attached image then
                        // gets the same id and is saved.
                        saveReportToDb(3, reportId);
                        for (int i=0; i<imageList.size(); i++) {
                            ((MediaItem) imageList.get(i)).reportUid = reportId;
                            MediaItem.save((MediaItem) imageList.get(i));
                        }
                        if (lines.length >= 2) {
                            // The optional second line is passed to Quake.fetchQuake with the
                            // intensity, then the quake is read back by id to set the two quake
                            // flags.
                            Quake.fetchQuake(lines[1], intensity);
                            Quake matchedQuake = Quake.getByUid(quakeId);
                            quake = matchedQuake;
                            if (matchedQuake != null) {
                                if (matchedQuake.isPreliminary) {
                                    confirmedQuake = true;
                                    unconfirmedQuake = false;
                                }
                                else {
                                    confirmedQuake = false;
                                    unconfirmedQuake = true;
                                }
                            }
                        }
                        success = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    success = false;
                }
            }
        }
        else if (code != 200) success = false;
        else {
            // A 200 reply with an empty body counts as success and saves status 3 with uid 0; the
            // no-position and not-sent paths land here too.
            saveReportToDb(3, 0);
            success = true;
        }
        if (!success) findViewById(R.id.txtReportError).setVisibility(View.VISIBLE);

        TextView txtResultQuake = (TextView) findViewById(R.id.txtResultQuake);
        TextView txtResultLocation = (TextView) findViewById(R.id.txtResultLocation);
        TextView txtFeltTime = (TextView) findViewById(R.id.txtResultFeltTime);
        TextView txtQuakeTime = (TextView) findViewById(R.id.txtResultQuakeTime);
        // A final quake, or a preliminary one with more than 20 reports, shows the quake's time;
        // otherwise the felt time is shown.
        if (quake != null && (!quake.isPreliminary || quake.reports > 20)) {
            txtFeltTime.setVisibility(View.GONE);
            txtQuakeTime.setVisibility(View.VISIBLE);
            // Beyond 7200 s the relative time gets an absolute date appended.
            if (nowTime - quakeTime > 7200) {
                txtQuakeTime.setText(TimeFormatter.formatTimeAgo(this, quake.time) + ", " + AppUtils.formatDate(quake.time, "d MMM HH:mm z"));
            }
            else txtQuakeTime.setText(TimeFormatter.formatTimeAgo(this, quake.time));
        }
        else {
            txtFeltTime.setVisibility(View.VISIBLE);
            txtQuakeTime.setVisibility(View.GONE);
            if (nowTime - quakeTime > 7200) {
                txtFeltTime.setText(TimeFormatter.formatTimeAgo(this, quakeTime) + ", " + AppUtils.formatDate(quakeTime, "d MMM hh.mm aa"));
            }
            else txtFeltTime.setText(TimeFormatter.formatTimeAgo(this, quakeTime));
        }
        TextView txtDistance = (TextView) findViewById(R.id.txtQuakeDistance);
        TextView txtResultDistance = (TextView) findViewById(R.id.txtResultDistance);
        // The confirmed panel needs both a successful reply and a preliminary quake.
        if (success && confirmedQuake) findViewById(R.id.panelConfirmedQuake).setVisibility(View.VISIBLE);
        else findViewById(R.id.panelConfirmedQuake).setVisibility(View.GONE);
        if (quake == null) findViewById(R.id.txtQuakeMatch).setVisibility(View.GONE);
        else {
            // An unconfirmedQuake always shows the match text; a confirmedQuake needs more than 10
            // reports and switches to the preliminary-match text; anything else hides the quake
            // block below.
            if (unconfirmedQuake) findViewById(R.id.txtQuakeMatch).setVisibility(View.VISIBLE);
            else if (confirmedQuake && quake != null && quake.reports > 10) {
                findViewById(R.id.txtQuakeMatch).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.txtQuakeMatch)).setText(getString(R.string.report_quake_preliminary_match));
            }
            else {
                findViewById(R.id.txtQuakeMatch).setVisibility(View.GONE);
                showQuake = false;
            }
            // Report count panel appears only above 5 reports.
            if (quake != null && quake.reports > 5) findViewById(R.id.panelQuakeReports).setVisibility(View.VISIBLE);
            else findViewById(R.id.panelQuakeReports).setVisibility(View.GONE);
        }
        // A preliminary quake with more than 10 reports shows the preliminary label plus "(mag?)",
        // with fewer only the label, and a final quake the magnitude label and value.
        if (showQuake && quake != null) {
            boolean preliminary = quake.isPreliminary;
            txtResultQuake.setText(preliminary && quake.reports > 10 ? getString(R.string.label_preliminary_quake) + " (" + quake.mag + "?)"
                    : preliminary ? getString(R.string.label_preliminary_quake) : getString(R.string.label_quake_magnitude) + " " + quake.mag);
            txtResultLocation.setText(quake.loc);
            updateDistanceLabel();
            txtDistance.setVisibility(View.VISIBLE);
            // Distance from the epicentre is omitted for preliminary quakes; final ones show
            // quake.distanceKm.
            if (quake.isPreliminary) txtResultDistance.setVisibility(View.GONE);
            else {
                txtResultDistance.setText(new StringBuilder().append(getString(R.string.label_quake_distance)).append(": ")
                        .append(AppUtils.formatDistance(quake.distanceKm, useMiles)));
            }
            findViewById(R.id.panelResultQuake).setVisibility(View.VISIBLE);
        }
        else findViewById(R.id.panelResultQuake).setVisibility(View.GONE);
        if (quake != null) {
            findViewById(R.id.resultQuakeLink).setOnClickListener((View v) -> openQuakeLink(v));
        }
        // Edit the report again:
        findViewById(R.id.btnEditReport).setOnClickListener(new View.OnClickListener() {
            // Shows the form again through setupForm.
            public void onClick(View v) {
                setupForm();
            }
        });
        findViewById(R.id.fullScreenCancelStep1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Requires ownReport to be non-null. Each stored item goes through addImageView, which skips
     * URIs already in imageList, so repeated loads add no duplicate views.
     */
    private void loadOwnImages() {
        MediaItem[] items = MediaItem.loadByOwner("own_reports", ownReport.rowId);
        for (int i=0; i<items.length; i++) {
            addExistingImage(items[i]);
        }
        if (imageList.size() > MAX_VISIBLE_IMAGES) disablePhotoButton();
        if (imageList.size() > 0) uploadHintView.setVisibility(View.VISIBLE);
    }

    /**
     * Picks the stored status and saves: 0 marks a report not to send, 5 an existing one and 1 a
     * new one; sendReportToServer later skips reports whose reloaded status is 0.
     */
    private void updateStatus() {
        // acquired a new status for the report - update in db
        int status;
        // With over 50 recent reports every save is stored as 0.
        if (tooManyReports) status = 0; // no upload sent
        else {
            // Example: intensity 1 with distanceMeters 1800 gives status 0, while intensity 3 at
            // the same distance gives 1 or 5.
            if (intensity < 2 && distanceMeters > 1500) {
                // weak or not felt and quite far away -> don't send!
                status = 0;
            } else {
                status = (ownReport!=null) ? 5 : 1;
            }
        }
        if (ownReport!=null) saveReportToDb(status, ownReport.userId);
        else saveReportToDb(status, 0);
    }

    /**
     * Writes the form to own_reports. Against an existing row it collects only changed columns; if
     * none changed it just marks saved, otherwise it updates or inserts, reloads ownReport, marks
     * saved, sets the quake's felt-it flag and deletes other rows for the same server id or quake.
     */
    private void saveReportToDb(int status, int userId) {
        boolean isNewReport = (ownReport == null);
        ContentValues report = new ContentValues();
        // When ownReport is null every column is added, so a new report is always written in full.
        if (ownReport==null || ownReport.status!=status) report.put("status", status);
        if (ownReport==null || ownReport.userId!=userId) report.put("uid", userId);
        if (ownReport==null || ownReport.quakeId!=quakeId) report.put("quakeid", quakeId);
        if (ownReport==null || ownReport.createdDate==0) report.put("crdate", nowTime);
        if (ownReport==null || ownReport.time!=quakeTime) report.put("time", quakeTime);
        // Position changes under 0.001 degrees in either axis do not count as a change.
        if (ownReport==null || Math.abs(ownReport.latitude-latitude)>0.001) report.put("lat", latitude);
        if (ownReport==null || Math.abs(ownReport.longitude-longitude)>0.001) report.put("lon", longitude);
        if (ownReport==null || ownReport.intensity!=intensity) report.put("intensity", intensity);
        if (ownReport==null || ownReport.motion!=motionIndex) report.put("motion", motionIndex);
        if (ownReport==null || ownReport.duration!=durationIndex) report.put("duration", durationIndex);
        if (ownReport==null || !comment.equals(ownReport.description)) report.put("description", comment);
        if (ownReport==null || !location.equals(ownReport.location)) report.put("loc", location);
        if (!TextUtils.isEmpty(accessCode) && !accessCode.equals(ownReport.accessCode)) report.put("accesscode", accessCode);
        // With no difference the table, the felt-it flag and the purge are all left untouched.
        if (report.size()==0) {
            // Nothing changed, but mark as saved:
            markSaved(isNewReport);
            return;
        }
        // Other fields:
        int confirmed = (unconfirmedQuake) ? 1 : 0;
        // These columns are added only after a real change, so an unchanged form does not reset
        // checked or status.
        if (ownReport == null || (ownReport.confirmed ? 1 : 0) != confirmed) report.put("is_confirmed", confirmed);
        report.put("checked", 0);
        report.put("status", status);
        if (ownReport==null || ownReport.deleted) report.put("deleted", 0);
        if (quake!=null && (ownReport==null || ownReport.magnitude != quake.mag)) report.put("mag", quake.mag);
        report.put("deleted", 0);

        // An existing local row is updated by _id and read back; otherwise saveOwnReport inserts a
        // new row.
        if (ownReport != null && ownReport.rowId > 0) {
            // Has local ID: update
            DbManager.update("own_reports", "_id=" + ownReport.rowId, report);
            ownReport = QuakeReport.findByWhere("own_reports", "_id=" + ownReport.rowId, "");
        }
        else {
            // Insert new report into database:
            long rowId = QuakeReport.saveOwnReport(userId, quakeId, quakeTime, nowTime, latitude, longitude, 3.0,
                    intensity, location, comment, true, durationIndex,
                    motionIndex, accessCode, status);
            // If the insert returns no positive id, ownReport stays null, but markSaved still runs
            // as for a new report.
            if (rowId > 0) {
                ownReport = QuakeReport.findByWhere("own_reports", "_id="+rowId, "");
            }
        }

        // state has been saved
        markSaved(isNewReport);

        // Felt quakes are reloaded so the map can show them.
        if (quake != null) {
            // if a quake is loaded, mark as "felt it"
            Quake.setFeltIt(quake.uid, true);
            // for display of felt quakes on map:
            QuakeCache.loadFeltQuakes();
        }
        else {
            DiagnosticReport.log("ERROR: update occurred, but no report record!");
        }

        // Purge other instances of the report:
        // By userId and by quakeId
        if (ownReport != null && userId > 0) {
            // purge by user Id
            DbManager.delete("own_reports", "_id!="+ownReport.rowId+" AND uid="+userId);
        }
        // Together with the uid purge just above, this deletes every other own_reports row sharing
        // the server id or the quake id, leaving one local row per report and per quake.
        if (ownReport != null && quakeId > 0) {
            // purge by quake Id
            DbManager.delete("own_reports", "_id!="+ownReport.rowId+" AND quakeid="+quakeId);
        }
    }

    private void sendReport() { sendReportToServer(false); }

    /**
     * Sends the current report on a worker thread; delete adds the delete flag and suppresses all
     * UI updates. Reports blocked by tooManyReports or stored with status 0 are not sent: the
     * buttons are disabled and the result panel shown with an empty reply.
     */
    private void sendReportToServer(boolean delete) {
        if (!tooManyReports && (ownReport==null || ownReport.status != 0)) {
            // With no usable position the result panel is shown with an empty 200 reply, which
            // saves the row locally with status 3.
            if (Math.abs(latitude) < 0.1 && Math.abs(longitude) < 0.1) {
                // Error: No location set, can't send:
                onReportLoaded(200, "", true);
                return;
            }

            // Send to server in background thread (with the report as it is now: a delete clears it next):
            final QuakeReport ownReport = this.ownReport;
            new Thread(new Runnable() {
                public void run() {
                    // might wait for some seconds if many reports were sent recently
                    try {
                        // Throttling: more than 30 recent reports waits 5 s, more than 5 waits 2.5
                        // s.
                        if (recentReportCount > 30) {
                            Thread.sleep(5*1000);
                        }
                        else if (recentReportCount > 5) {
                            Thread.sleep(2500);
                        }
                    } catch (InterruptedException e) {
                        // This throw happens outside the try below, so an interrupt ends the
                        // thread without sending.
                        throw new RuntimeException(e);
                    }
                    try {
                        HashMap params = new HashMap();
                        params.put("user", Long.toString(MyApplication.userAppId));
                        params.put("appVersion", Integer.toString(456));
                        if (delete) { params.put("delete", "1"); }
                        // If report Id available, provide it to server:
                        if (ownReport !=null && ownReport.userId> 0) params.put("reportId", Integer.toString(ownReport.userId));
                        // If access code available, provide it to server:
                        if (ownReport !=null && !ownReport.accessCode.isEmpty()) params.put("access", ownReport.accessCode);
                        // If quake Id available, use:
                        if (quakeId > 0) params.put("quakeId", Integer.toString(quakeId));
                        // If report date available, use:
                        if (ownReport !=null && ownReport.createdDate > 0) {
                            params.put("crdate", Integer.toString(ownReport.createdDate));
                        }
                        else params.put("crdate", Integer.toString(nowTime));
                        // Avoid sending exact lat,lon: apply small random offset
                        double sendLat = latitude + (0.5 - Math.random()) * 0.0001;
                        // Both coordinates get an independent offset of (0.5 - random) * 0.0001,
                        // at most ±0.00005 degrees, about 5.5 m of latitude.
                        double sendLon = longitude + (0.5 - Math.random()) * 0.0001;
                        params.put("lat", Double.toString(sendLat));
                        params.put("lon", Double.toString(sendLon));
                        // quakeTime is sent only when the user could set the time themselves.
                        if (useQuakeTime) {
                            params.put("quakeTime", Integer.toString(quakeTime));
                        }
                        params.put("experience", Integer.toString(intensity));
                        params.put("duration", Integer.toString(durationIndex));
                        params.put("motion", Integer.toString(motionIndex));
                        params.put("location", location);
                        params.put("comment", comment);
                        int code;
                        String response;
                        // "Not felt" reports from far away are not uploaded to the server:
                        if (intensity == 1 && distanceMeters > 2000) {
                            // Not-felt reports more than 2000 away send no request and proceed as
                            // an empty 200 reply, so onReportLoaded saves them with status 3 and
                            // uid 0.
                            response = "";
                            code = 200;
                        }
                        else {
                            BaseBundle result = HttpClient.postForm("https://reports.quakeportal.example/app/eqReportFromApps.php", params);
                            code = result.getInt("code");
                            response = result.getString("response");
                        }
                        // Run UI code in UI thread:
                        if (!delete) {
                            // Delete requests skip this block because the activity finishes right
                            // after sending them.
                            int finalCode = code;
                            String finalResponse = response;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Refers to the captured local report, not the current field.
                                    if (ownReport != null) {
                                        // update button text
                                        TextView txtView = (TextView)saveButton;
                                        txtView.setText(getString(R.string.save_button_updated));
                                    }
                                    disableSaveButtons();
                                    onReportLoaded(finalCode, finalResponse, false);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        else {
            // Prevent sending:
            disableSaveButtons();
            onReportLoaded(200, "", true);
        }
    }

    /**
     * Checks radioIds[ordinal - 1], unchecks the other eight and copies the checked button's look
     * to the quick-view button; ordinal 1 also hides radio2 to radio9, and an ordinal outside 1 to
     * 9, such as -1, unchecks all.
     */
    private void selectIntensityRadio(int ordinal) {
        int[] radioIds = new int[] { R.id.radio1, R.id.radio2, R.id.radio3, R.id.radio4, R.id.radio5, R.id.radio6, R.id.radio7, R.id.radio8, R.id.radio9 };

        for (int i=1; i<=9; i++) {
            if (i == ordinal) {
                // Check this radio button:
                RadioButton btn = (RadioButton) findViewById(radioIds[i - 1]);
                btn.setChecked(true);
                // Update quick-view, too:
                RadioButton imgRadioSelect = (RadioButton) findViewById(R.id.buttonSelectIntensity);
                imgRadioSelect.setBackground(btn.getBackground());
                imgRadioSelect.setTextColor(btn.getTextColors());
                imgRadioSelect.setText(btn.getText());
            }
            else {
                ((RadioButton) findViewById(radioIds[i - 1])).setChecked(false);
                // Only the not-felt choice hides the other options here; setupForm decides
                // visibility for higher intensities.
                if (ordinal == 1 && i > 1) {
                    // When not felt is selected, hide all other options:
                    findViewById(radioIds[i - 1]).setVisibility(View.GONE);
                }
            }
        }
        showIntensityViews(ordinal);
    }

    /**
     * Called from onCreate and the edit button. In order it shows the form, applies editState,
     * copies an existing report into the fields, sets the quake flags, hides intensity options by
     * intensity and magnitude, shows or hides map and time picker, attaches listeners, loads
     * images and shows the submit step if any image is not uploaded.
     */
    private void setupForm() {

        // Form populating and field descriptions:

        formPanel.setVisibility(View.VISIBLE);
        progressPanel.setVisibility(View.GONE);
        resultPanel.setVisibility(View.GONE);

        updateViewsForState();

        // (pre-)set intensity (e.g. from "did not feel" click)
        TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
        if (ownReport != null) {
            txtTitle.setText(getText(R.string.report_header_own));
            // Use position of own report if given, otherwise phone location
            if (!QuakeReport.hasLocation(ownReport)) {
                // A report without a stored position gets the phone's position in memory only; it
                // reaches the table at the next save.
                ownReport.latitude = LocationHelper2.getLatitude();
                ownReport.longitude = LocationHelper2.getLongitude();
            }
        }
        // Preset from the didNotFeel extra or a loaded report.
        if (intensity == 1) {
            txtTitle.setText(R.string.report_header_feeling_not_felt);
            ((TextView) findViewById(R.id.txtChooseIntensity)).setText(R.string.select_shaking_report_intensity);
            RadioButton optView = (RadioButton)findViewById(R.id.radio1);
            optView.setChecked(true);
        }
        if (ownReport != null) {
            reportTime = ownReport.createdDate;
            txtTitle.setText(R.string.report_header_own);
            // Text on button: "Update"
            TextView txtSaveButton = (TextView)saveButton;
            txtSaveButton.setText(getString(R.string.save_button_updated));
            // Explanation for multiple reports only if felt:
            if (ownReport.intensity > 1) multiReportPanel.setVisibility(View.VISIBLE);
            else {
                txtTitle.setText(R.string.report_header_feeling_not_felt);
                ((TextView)findViewById(R.id.txtChooseIntensity)).setText(R.string.select_shaking_report_intensity);
                multiReportPanel.setVisibility(View.GONE);
            }

            // Use intensity or did-not-feel-it flag from report:
            intensity = ownReport.intensity;
            // Fill other params:
            quakeTime = ownReport.time;
            // The stored report overrides every form field, including the position set just above.
            comment = ownReport.description;
            durationIndex = ownReport.duration;
            motionIndex = ownReport.motion;
            location = ownReport.location;
            latitude = ownReport.latitude;
            longitude = ownReport.longitude;
            accessCode = ownReport.accessCode;
            refreshTimeLabel();
            selectIntensityRadio(intensity); // select intensity
        }
        else {
            // New report
            if (LocationHelper2.hasGoogleFix) {
                // A new report takes the phone position only with a fix; without one it stays at
                // 0,0 until the map is moved.
                latitude = LocationHelper2.getLatitude();
                longitude = LocationHelper2.getLongitude();
            }
        }

        // Decides the quake flags and time-entry mode only when a quake is known; without one the
        // flags keep their previous values.
        if (quake != null) {
            useQuakeTime = false;
            if (!quake.isPreliminary) {
                unconfirmedQuake = true;
                confirmedQuake = false;
                ((TextView) findViewById(R.id.textViewShakingDidNotFitQuake)).setText(getString(R.string.report_feeling_no_match));
            }
            else {
                unconfirmedQuake = false;
                confirmedQuake = true;
                // quake time can be set manually for recent quakes with few reports:
                if (quake.reports <= 10 && quake.time >= (nowTime-2*3600)) {
                    // Recent means at most 10 reports and a quake time no earlier than 7200 s
                    // before nowTime.
                    useQuakeTime = true;
                }
                else useQuakeTime = false;
            }
        }
        // The not-felt option is offered only with a quake, unless not-felt is already the chosen
        // intensity.
        if (quake == null && intensity != 1) findViewById(R.id.radio1).setVisibility(View.GONE);
        else findViewById(R.id.radio1).setVisibility(View.VISIBLE);
        // Not felt: radio2 to radio4 appear only when editing an existing report, and the rest
        // stay hidden.
        if (intensity == 1) {
            boolean hasOwnReport = ownReport != null;
            // show only degree 1-4 options
            findViewById(R.id.radio1).setVisibility(View.VISIBLE);
            findViewById(R.id.radio2).setVisibility(hasOwnReport ? View.VISIBLE : View.GONE);
            findViewById(R.id.radio3).setVisibility(hasOwnReport ? View.VISIBLE : View.GONE);
            findViewById(R.id.radio4).setVisibility(hasOwnReport ? View.VISIBLE : View.GONE);
            findViewById(R.id.radio5).setVisibility(View.GONE);
            findViewById(R.id.radio6).setVisibility(View.GONE);
            findViewById(R.id.radio7).setVisibility(View.GONE);
            findViewById(R.id.radio8).setVisibility(View.GONE);
            findViewById(R.id.radio9).setVisibility(View.GONE);
            findViewById(R.id.txtLinkShowMore).setVisibility(View.GONE);
        }
        else if (intensity > 5 || (quake != null &&  quake.mag >= 5)) {
            // High intensity or a quake of magnitude 5 or more keeps all degrees as they are and
            // drops the more link.
            findViewById(R.id.txtLinkShowMore).setVisibility(View.GONE);
        }
        else {
            // Lower intensity: hide further degrees
            // ... but show option:
            findViewById(R.id.radio6).setVisibility(View.GONE);
            findViewById(R.id.radio7).setVisibility(View.GONE);
            findViewById(R.id.radio8).setVisibility(View.GONE);
            findViewById(R.id.radio9).setVisibility(View.GONE);
            // For an unconfirmedQuake below magnitude 5 the higher degrees stay hidden with no way
            // to reveal them.
            if (unconfirmedQuake && quake != null && quake.mag < 5) {
                findViewById(R.id.txtLinkShowMore).setVisibility(View.GONE);
            }
            else {
                findViewById(R.id.txtLinkShowMore).setVisibility(View.VISIBLE);
                // The link shows radio6 to radio9, regardless of the magnitude limits applied
                // further down.
                findViewById(R.id.txtLinkShowMore).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        findViewById(R.id.radio6).setVisibility(View.VISIBLE);
                        findViewById(R.id.radio7).setVisibility(View.VISIBLE);
                        findViewById(R.id.radio8).setVisibility(View.VISIBLE);
                        findViewById(R.id.radio9).setVisibility(View.VISIBLE);
                        // Hide "more" link:
                        v.setVisibility(View.GONE);
                    }
                });
            }
        }

        // Magnitude caps: mag 4.5 hides radio8 and radio9 but keeps radio5 to radio7; mag 2.5
        // hides radio5 to radio9.
        if (quake != null) {

            // hide options dependent on magnitude:
            if (quake == null || quake.mag < 6) findViewById(R.id.radio9).setVisibility(View.GONE);
            if (quake == null || quake.mag < 5) findViewById(R.id.radio8).setVisibility(View.GONE);
            if (quake == null || quake.mag < 4) {
                findViewById(R.id.radio7).setVisibility(View.GONE);
                findViewById(R.id.radio6).setVisibility(View.GONE);
            }
            if (quake == null || quake.mag < 3) findViewById(R.id.radio5).setVisibility(View.GONE);
            distancePanel.setVisibility(View.GONE);

            // Fill quake layer widgets:
            if (quake != null) ((TextView) findViewById(R.id.textQuakeTitle)).setText(quakeTitle(quake));
            if (quake != null) {
                // Quakes older than 30 minutes get a date after the relative time.
                if (nowTime - quake.time > 30*60) {
                    // Show date:
                    ((TextView) findViewById(R.id.textQuakeTime)).setText(TimeFormatter.formatTimeAgo(this, quake.time)
                            + ", " + AppUtils.formatDate(quake.time, "d MMM HH:mm z"));
                }
                else ((TextView) findViewById(R.id.textQuakeTime)).setText(TimeFormatter.formatTimeAgo(this, quake.time));
                updateDistanceLabel();
                findViewById(R.id.textQuakeDistance).setVisibility(View.VISIBLE);
            }
        }
        else noQuakePanel.setVisibility(View.GONE);

        // Show the map for an existing report, otherwise hide it:
        boolean hasOwnReport = (ownReport != null);
        // The map appears here only for an existing report; the submit button and a manual time
        // more than 20 minutes old also show it later.
        mapView = (AppMapView) findViewById(R.id.mapView);
        if (hasOwnReport) {
            showMap();
        }
        else {
            mapPanel.setVisibility(View.GONE);
        }

        // Time: Click on layer for manual entry...
        View txtTime = findViewById(R.id.txtShowTime);
        // Without manual time the label is hidden and gets no picker.
        if (!useQuakeTime) txtTime.setVisibility(View.GONE);
        else {
            txtTime.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Show TimePicker
                    TimePickerFragment newFragment = new TimePickerFragment();
                    newFragment.setTimeSetListener(ActivityShakingReport.this);
                    // quakeTime is in seconds, the picker wants milliseconds.
                    newFragment.setInitialMillis(quakeTime * 1000L);
                    newFragment.show(getSupportFragmentManager(), "timePicker");
                }
            });
        }

        // populate duration:
        Spinner durationSpinner = (Spinner) findViewById(R.id.spinnerDuration);
        // Each spinner handler marks edited only when the position differs from the stored index,
        // so a selection matching the current value leaves editState unchanged.
        if (ownReport != null) durationSpinner.setSelection(durationIndex);
        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                if (durationIndex != position) {
                    durationIndex = position;
                    markEdited();
                }
            }
            public void onNothingSelected(AdapterView<?> adapter) {}
        });

        // populate motion spinner:
        Spinner motionSpinner = (Spinner) findViewById(R.id.spinnerMotion);
        motionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                if (motionIndex != position) {
                    motionIndex = position;
                    markEdited();
                }
            }
            public void onNothingSelected(AdapterView<?> adapter) {}
        });

        // license choice:
        Spinner licenseSpinnter = (Spinner) findViewById(R.id.spinnerUsage);
        // Maps the spinner position to the license code (0 to 1, 1 to 0, else 2) and marks edited
        // on every selection.
        licenseSpinnter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                if (position == 0) licenseIndex = 1;
                else if (position == 1) licenseIndex = 0;
                else licenseIndex = 2;
                markEdited();
            }
            public void onNothingSelected(AdapterView<?> adapter) {}
        });

        EditText txtComment = (EditText) findViewById(R.id.txtComments);
        // Comment and location watchers keep the trimmed text in the fields and mark the form
        // edited on each change.
        txtComment.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                comment = s.toString().trim();
                markEdited();
            }
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        });
        EditText txtLocation = (EditText) findViewById(R.id.txtLocation);
        txtLocation.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                location = s.toString().trim();
                markEdited();
            }
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        });
        EditText txtEmail = (EditText) findViewById(R.id.txtEmail);
        // Invalid text leaves email at its previous value and does not mark the form edited.
        txtEmail.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String myEmail = s.toString().trim();
                if (AppUtils.isValidEmail(myEmail)) {
                    email = myEmail;
                    markEdited();
                }
            }
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        });

        // Attach listeners to control buttons:
        photoAddButton.setOnClickListener((View view) -> onAddPhotoClicked(view));
        // Opens the image submit step handled by onSubmitClicked.
        submitStepButton.setOnClickListener((View view) -> onSubmitClicked(view));

        // Load images from db and add views:
        if (ownReport != null && ownReport.rowId > 0) loadOwnImages();

        // Check if enough images: Otherwise disable photo button
        if (imageList.size() > MAX_VISIBLE_IMAGES) disablePhotoButton();
        // The first image not at status 3 or 4 shows the submit step and returns, so
        // hideSubmitButton below runs only when all images are uploaded or none exist.
        if (imageList.size() > 0) {
            for (int i=0; i<imageList.size(); i++) {
                int status = ((MediaItem)imageList.get(i)).status;
                if (status != 4 && status != 3) {
                    // not yet uploaded:
                    showSubmitStep();
                    return;
                }
            }
        }
        hideSubmitButton();
    }

    /**
     * Ordinals 3 to 8 each reveal one panel at index ordinal - 3 (5 reveals panelBuildingDamage)
     * and hide the others; 1, 2 and 9 hide all six.
     */
    private void showIntensityViews(int ordinal) {
        int[] intensityViews = new int[]{
                R.id.panelLostObjects, R.id.panelFurniture, R.id.panelBuildingDamage,
                R.id.panelBuildings, R.id.panelBuildingsDamaged, R.id.panelBuildingsDestroyed };
        for (int i=3; i<=8; i++) {
            if (i==ordinal) findViewById(intensityViews[i-3]).setVisibility(View.VISIBLE);
            else findViewById(intensityViews[i-3]).setVisibility(View.GONE);
        }
        // Intensity sheet link follows the same 3 to 8 range.
        if (ordinal >= 3 && ordinal < 9) {
            // Show small note about intensity sheet:
            findViewById(R.id.txtLinkIntensitySheet).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.txtLinkIntensitySheet).setVisibility(View.GONE);
        }
    }

    /**
     * Makes the panel visible on every call, but creates the map only once; onMapReady receives
     * the map.
     */
    private void showMap() {
        mapPanel.setVisibility(View.VISIBLE);
        // Initialize map only once:
        if (mapInitialized) return;

        MapsInitializer.initialize(this);
        // Passes no saved state and resumes the MapView directly, since it is set up long after
        // the activity's own onCreate.
        mapView.onCreate(null);
        mapView.onResume();
        mapView.getMapAsync(this);
        mapInitialized = true;
    }

    /**
     * Does nothing for a null quake; with no app to open the link it shows a toast.
     */
    private void openQuakeUrl(Quake quake) {
        // get URL from quake:
        if (quake != null) {
            String url = Quake.getInfoUrl(quake, false);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                MyApplication.showToast(getString(R.string.earthquake_no_web_browser), 1);
            }
        }
    }


    /**
     * Label with the plain time format, used when the time was not moved to the previous day.
     */
    private void refreshTimeLabel() {
        updateTimeLabel(false);
    }

    // show time label
    private void updateTimeLabel(boolean nextDay) {
        // Unconfirmed quakes show a full UTC date, preliminary ones a shorter UTC date, and no
        // quake a local time that includes the date only for nextDay.
        String msg = "";
        if (quake != null && unconfirmedQuake) {
            StringBuilder timeStr = new StringBuilder(AppUtils.formatDate(quakeTime, "EEE, d MMM yyyy HH:mm:ss z"));
            msg = getString(R.string.time_prefix_utc) + ": " + timeStr;
        }
        else if (quake != null && confirmedQuake) {
            StringBuilder timeStr = new StringBuilder(AppUtils.formatDate(quakeTime, "EEE, d MMM hh.mm aa"));
            msg = getString(R.string.time_prefix_utc) + ": " + timeStr;
        }
        else {
            StringBuilder timeStr = !nextDay ? new StringBuilder(AppUtils.formatDate(quakeTime, "hh.mm aa"))
                    : new StringBuilder(AppUtils.formatDate(quakeTime, "EEE, d MMM hh.mm aa"));
            msg = getString(R.string.time_prefix_local) + ": " + timeStr;
        }

        // The chosen-time label is filled only when there is no quake; the relative-time labels
        // are updated in every case.
        if (quake==null) {
            ((TextView) findViewById(R.id.txtChosenTime)).setText(msg);
            findViewById(R.id.txtChosenTime).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.btnSelectTime).setVisibility(View.GONE);
        findViewById(R.id.quakeClickableLayer).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txtTimeAgo)).setText(TimeFormatter.formatTimeAgo(this, quakeTime));
        if (quake!=null) ((TextView) findViewById(R.id.textQuakeTime)).setText(TimeFormatter.formatTimeAgo(this, quakeTime));
        findViewById(R.id.txtTimeAgo).setVisibility(View.VISIBLE);
    }

    //* images ***

    private void pickImage() {
        // Result arrives in onActivityResult; the picker compresses with 1024 and limits the size
        // to 1080×1080, writing into the cache dir.
        if (imageList.size() < 4) {
            // pick an image, compressed and downsized
            com.github.dhaval2404.imagepicker.ImagePicker.with(this)
                    .compress(1024)
                    .maxResultSize(1080, 1080)
                    .saveDir(new File(getCacheDir(), "ImagePicker"))
                    .start();
        }
        else MyApplication.showToast(getString(R.string.label_max_n_photos), 8000);
    }

    /**
     * Must not run before editState is set, since a switch on a null enum throws; onCreate sets it
     * before setupForm calls here. The cases differ in the two step panels, the close, cancel,
     * submit and delete buttons, and whether save is enabled.
     */
    private void updateViewsForState() {
        switch (editState) {
            case NEW_REPORT_START:
                secondStepPanel.setVisibility(View.VISIBLE);
                firstStepPanel.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                submitButton.setVisibility(View.GONE);
                deleteButtonA.setVisibility(View.GONE);
                deleteButtonB.setVisibility(View.GONE);
                // A fresh report is savable at once only when not-felt was preset.
                if (intensity == 1) enableSubmitButtons(); // allow saving
                else disableSaveButtons();
                break;
            case NEW_REPORT_EDITED:
                secondStepPanel.setVisibility(View.VISIBLE);
                firstStepPanel.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                submitButton.setVisibility(View.GONE);
                deleteButtonA.setVisibility(View.GONE);
                deleteButtonB.setVisibility(View.GONE);
                enableSubmitButtons();
                break;
            // After the first save the form steps are hidden and close, cancel and delete appear.
            case NEW_REPORT_SAVED:
                secondStepPanel.setVisibility(View.GONE);
                firstStepPanel.setVisibility(View.GONE);
                closeButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.GONE);
                deleteButtonA.setVisibility(View.VISIBLE);
                deleteButtonB.setVisibility(View.VISIBLE);
                disableSaveButtons();
                break;
            case EXISTING_REPORT_LOADED:
                secondStepPanel.setVisibility(View.VISIBLE);
                firstStepPanel.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                deleteButtonA.setVisibility(View.VISIBLE);
                deleteButtonB.setVisibility(View.VISIBLE);
                disableSaveButtons();
                submitButton.setVisibility(View.GONE);
                break;
            // Editing an existing report hides the step panels and offers the submit button with
            // live listeners.
            case EXISTING_REPORT_EDITED:
                // Allow saving... with button "Update"
                secondStepPanel.setVisibility(View.GONE);
                firstStepPanel.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                submitButton.setVisibility(View.VISIBLE);
                deleteButtonA.setVisibility(View.VISIBLE);
                deleteButtonB.setVisibility(View.VISIBLE);
                enableSubmitButtons();
                break;
            case EXISTING_REPORT_UPDATED:
                secondStepPanel.setVisibility(View.GONE);
                firstStepPanel.setVisibility(View.GONE);
                closeButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);
                deleteButtonA.setVisibility(View.VISIBLE);
                deleteButtonB.setVisibility(View.VISIBLE);
                disableSaveButtons();
                break;
        }
    }

    /**
     * Fills both distance labels with the distance from the quake to the report position; does
     * nothing without a quake.
     */
    private void updateDistanceLabel() {
        if (quake == null) return;
        double distanceKm = AppUtils.calculateDistance(quake.lat, quake.lon, latitude, longitude);
        String dist = AppUtils.formatDistance(distanceKm, useMiles);
        String msg = getString(R.string.label_distance) + ":" + " " + dist;
        ((TextView)findViewById(R.id.txtQuakeDistance)).setText(msg);
        ((TextView)findViewById(R.id.textQuakeDistance)).setText(msg);
    }

    /**
     * Copies text, spinners and times from ownReport into the widgets and fields; position and
     * intensity are copied later by setupForm.
     */
    private void loadFromReport() {
        if (ownReport == null) return;

        ((EditText)findViewById(R.id.txtLocation)).setText(ownReport.location);
        ((EditText)findViewById(R.id.txtComments)).setText(ownReport.description);
        ((Spinner)findViewById(R.id.spinnerMotion)).setSelection(ownReport.motion);
        ((Spinner)findViewById(R.id.spinnerDuration)).setSelection(ownReport.duration);
        // Fill internal fields, too:
        reportTime = ownReport.createdDate;
        comment = ownReport.description;
        durationIndex = ownReport.duration;
        motionIndex = ownReport.motion;
        location = ownReport.location;
        accessCode = ownReport.accessCode;
    }

    /**
     * Chooses the edited state from whether a stored report exists and refreshes the views.
     */
    private void markEdited() {
        if (ownReport == null) editState = ReportState.NEW_REPORT_EDITED;
        else editState = ReportState.EXISTING_REPORT_EDITED;
        updateViewsForState();
    }
    /**
     * isNewReport is the value saveReportToDb took before it wrote.
     */
    private void markSaved(boolean isNewReport) {
        if (isNewReport) editState = ReportState.NEW_REPORT_SAVED;
        else editState = ReportState.EXISTING_REPORT_UPDATED;
        updateViewsForState();
    }

    /**
     * Package-visible so ImageRemoveListener can restore the button after a removal.
     */
    final void showAddButton() {
        photoAddButton.getBackground().setAlpha(255);
    }

    /**
     * Sets editable and attaches fresh listeners to both buttons on each call; nothing happens
     * while no intensity is chosen.
     */
    private void enableSubmitButtons(){
        // Enabled only if intensity is selected:
        if (intensity < 0) return;
        editable = true;
        // Enable save-button:
        saveButton.getBackground().setAlpha(255);
        // Save: validate, refresh the time label, store locally through updateStatus, then send in
        // the background while the progress panel shows.
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Send report to server:
                if (validateWithMessage()) {
                    refreshTimeLabel();
                    updateStatus();
                    sendReport(); // in background...
                    progressPanel.setVisibility(View.VISIBLE);
                }
            }
        });

        // ... and submit button:
        submitButton.getBackground().setAlpha(255);
        // Same as save, but without refreshing the time label and with the map shown afterwards.
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (validateWithMessage()) {
                    updateStatus();
                    progressPanel.setVisibility(View.VISIBLE);
                    sendReportToServer(false);
                    showMap();
                }
            }
        });
    }

    /**
     * Makes the image submit step visible and resets the upload error label.
     */
    private void showSubmitStep() {
        // show submit button and stage
        submitStepButton.setVisibility(View.VISIBLE);
        uploadHintView.setVisibility(View.VISIBLE);
        findViewById(R.id.upload_status).setVisibility(View.GONE);
    }

    /**
     * Email and license are taken from each stored image in turn, so the last image loaded decides
     * the form's values.
     */
    private void addExistingImage(MediaItem image) {
        addImageView(Uri.parse(image.uri), image.caption, image); // stored image
        // Show email and license:
        if (!TextUtils.isEmpty(image.email)) {
            email = image.email;
            ((EditText)findViewById(R.id.txtEmail)).setText(email);
        }
        // Reverse of the license mapping in setupForm: code 1 to position 0, code 0 to position 1,
        // else position 2.
        AdapterView licenseSpinnter = (Spinner)findViewById(R.id.spinnerUsage);
        if (image.license == 1) licenseSpinnter.setSelection(0);
        else if (image.license == 0) licenseSpinnter.setSelection(1);
        else licenseSpinnter.setSelection(2);
    }

    private void addImage(Uri uri, String caption) {
        addImageView(uri, caption, null); // new image...
    }

    /**
     * Adds one image row: skips a URI already listed, saves a new MediaItem so it gets a database
     * id, builds a 220 dp image, a 20 dp marker and a caption field with ids derived from that id,
     * then updates the submit step and photo button.
     */
    private void addImageView(Uri intUri, String caption, MediaItem image) {

        // Duplicates are found by comparing URI strings.
        for (int i = 0; i< imageList.size(); i++) {
            if (((MediaItem)imageList.get(i)).uri.equals(intUri.toString())) { return; }
        }
        // A null item means a fresh pick; it is linked to the current report when one exists.
        if (image == null) {
            image = new MediaItem();
            image.uri = intUri.toString();
            image.caption = caption;
            image.ownerTable = "own_reports";
            image.position = 0;
            if (ownReport!=null) image.reportRowId = ownReport.rowId;
            if (ownReport!=null) image.reportUid = ownReport.userId;
            // Current time in seconds.
            image.createdTime = (int) Math.round(System.currentTimeMillis() * 0.001);

            // store to db:
            image.id = MediaItem.save(image);
        }

        // add new row in container:
        SmartImageView imgView = new SmartImageView(this);
        ImageView wheelImgView = new ImageView(this);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Size scales with screen density, e.g. density 2.0 gives 440 px.
        params.width = Math.round(220.0f * MyApplication.density);
        params.height = Math.round(220.0f * MyApplication.density);
        params.gravity = Gravity.CENTER;
        params.setMargins(0,0,0,10);
        imgView.setLayoutParams(params);

        LinearLayout.LayoutParams wheelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wheelParams.width = Math.round(20.0f * MyApplication.density);
        wheelParams.height = Math.round(20.0f * MyApplication.density);
        wheelParams.gravity = Gravity.CENTER;
        wheelImgView.setLayoutParams(wheelParams);
        // Image id 7 gives marker id 5007 and caption id 10007, which uploadAllImages,
        // onImageUploaded and onDestroy look up through the two maps.
        int wheelImgViewId = (int)image.id + 5000;
        wheelImgView.setId(wheelImgViewId);
        imageViewIds.put(image.id, wheelImgViewId);

        // The remote copy is used only when the item has a remote URL and the report was created
        // more than 1440 s (60*24) before nowTime; otherwise the local URI is shown.
        try {
            // Load remote image for older reports, otherwise the local one:
            if (!image.remoteUrl.isEmpty() && (ownReport != null && ownReport.createdDate < nowTime-60*24)) imgView.setImageUrl("https://quakeportal.example" + image.remoteUrl);
            else imgView.setImageURI(intUri);

            wheelImgView.setBackground(getDrawable(R.drawable.thumb_up));
            // The thumbs-up marker stays hidden until the item reaches status 3 or 4.
            if (!(image.status == 4 || image.status == 3)) wheelImgView.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        EditText editCaption = new EditText(this);
        LinearLayout.LayoutParams paramsCaption = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsCaption.setMargins(0,0,0,20);
        editCaption.setLayoutParams(paramsCaption);
        editCaption.setHint(getString(R.string.label_image_caption));
        editCaption.setText(caption);
        // Caption ids are offset by 10000 so they differ from marker ids for the same image.
        int editCaptionId = (int)image.id + 10000;
        editCaption.setId(editCaptionId);
        imageTextIds.put(image.id, editCaptionId);
        // Tapping the picture opens the removal dialog for this row.
        imgView.setOnClickListener((View v) -> showImageDialog(intUri, imgView, wheelImgView, editCaption, v));

        ((LinearLayout) imageContainer).addView(imgView);
        ((LinearLayout) imageContainer).addView(wheelImgView);
        ((LinearLayout) imageContainer).addView(editCaption);

        // Set second step active:
        if (!(image.status == 4 || image.status == 3)) showSubmitStep();

        // Reaching 4 images dims the photo button; below that it is faded back in.
        imageList.add(image);
        if (imageList.size() >= MAX_VISIBLE_IMAGES) {
            disablePhotoButton();
        }
        else showAddButton();
    }

    // Load existing report...
    private boolean loadReportForQuake(Quake quake) {
        // Load own report from db, adding views for images
        if (quake != null && !quake.deleted && !(quake.rank > 2000.0)) {
            // Try loading existing report for this quake:
            if (ownReport==null) {
                // Looks for a report for this quake, skipping deleted quakes and those with rank
                // above 2000: first by quake id, then by time within TIME_TOLERANCE of the quake
                // and created after it. A match fills the form fields and images and returns true.
                ownReport = QuakeReport.findOwnByQuakeId(quake.uid);
            }
            if (ownReport==null) {
                // For quake.time 10000 the window is time > 9820 and time < 10180.
                String whereClause = "deleted=0 AND time>" + (quake.time - TIME_TOLERANCE) + " AND time<" + (quake.time + TIME_TOLERANCE);
                ownReport = QuakeReport.findByWhere("own_reports",
                        whereClause+" AND crdate>"+this.quake.time, "");
            }
            if (ownReport != null) {
                // found: allow editing:
                accessCode = ownReport.accessCode;
                loadFromReport();
                loadOwnImages();
                return true;
            }
        }
        return false;
    }

    // Load existing report...
    private boolean loadReportForTime(int time, boolean updateUi) {
        // Looks up a report whose time is within TIME_TOLERANCE of time and whose intensity is
        // above 0, but never replaces an already loaded report.
        if (ownReport != null) return false; // don't overwrite

        // Try loading existing report for this time:
        String whereClause = "deleted=0 AND intensity>0 AND time>" + (time - TIME_TOLERANCE) + " AND time<" + (time + TIME_TOLERANCE);
        ownReport = QuakeReport.findByWhere("own_reports", whereClause, "");
        if (ownReport != null) {
            accessCode = ownReport.accessCode;
            quake = Quake.getByUid(ownReport.quakeId);
            // A match also takes over the quake and switches the form to the loaded state.
            editState = ReportState.EXISTING_REPORT_LOADED;
            updateViewsForState();
            if (updateUi) {
                loadFromReport();
                loadOwnImages();
            }
            return true;
        }
        return false;
    }

    //** service methods **

    private boolean validateWithMessage() {
        return validateReport(false);
    }

    //** handling user input **


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles the image picker result: a readable file path is added directly, otherwise the
        // content is copied into a new file.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            // For result code 64 the picker's error text is shown instead.
            Uri localUri = data.getData();
            if (localUri != null && localUri.getPath() != null) {
                File file = new File(localUri.getPath());
                // Unreadable paths fall through to copying the stream.
                if (file.exists()) {
                    addImage(Uri.fromFile(file), "");
                }
                else {
                    // If the file can't be accessed by the uri path, copy it:
                    try {
                        // Make unique filename:
                        String randomFileName = Calendar.getInstance().getTimeInMillis() + ".jpg";
                        // Name is the current time in milliseconds plus .jpg, inside an
                        // ImagePicker folder under the files dir.
                        File newfile = new File(getFilesDir() + File.separator + "ImagePicker", randomFileName);
                        // The file is created ahead only when its folder had to be made; the
                        // output stream below creates it in any case.
                        if (newfile.getParentFile()!=null && !newfile.getParentFile().exists()) {
                            if (newfile.getParentFile().mkdirs()) {
                                newfile.createNewFile();
                            }
                        }
                        try (InputStream in = getContentResolver().openInputStream(localUri);
                             FileOutputStream out = new FileOutputStream(newfile, false)) {
                            byte[] buf = new byte[8192];
                            int len;
                            // Copies in 8 KB chunks until read returns -1; both streams are closed
                            // by the try block.
                            while ((len = in.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }
                        }
                        addImage(Uri.fromFile(newfile), "");
                        return;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        } else if (resultCode == 64) {
            MyApplication.showToast(com.github.dhaval2404.imagepicker.ImagePicker.getError(data), 2000);
        }
    }

    /**
     * Order matters: nowTime and the views must exist before the report lookup, and editState must
     * be set before setupForm, which calls updateViewsForState.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LocationHelper2.startLocationUpdates();

        useMiles = MyApplication.getBoolPref("unitsMiles");

        // attach views
        setContentView(R.layout.activity_shaking_report);

        // Whole seconds since the epoch, fixed for the life of the activity.
        nowTime = (int)Math.round(System.currentTimeMillis() *0.001);

        // 60*60*24*7 = 604800 s, one week.
        recentReportCount = DbManager.count("own_reports", "crdate>"+(nowTime-60*60*24*7));
        if (recentReportCount > 50) {
            // More than 50 reports within the last week:
            tooManyReports = true;
        }
        // Same default as radioTime5, 10 s before now.
        quakeTime = nowTime - 10;
        formPanel = findViewById(R.id.formPanel);
        resultPanel = findViewById(R.id.resultPanel);
        progressPanel = findViewById(R.id.progressPanel);
        multiReportPanel = findViewById(R.id.panelMultiReport);
        mapPanel = findViewById(R.id.mapPanel);
        distancePanel = findViewById(R.id.quakeDistancePanel);
        noQuakePanel = findViewById(R.id.noQuakePanel);
        uploadHintView = findViewById(R.id.upload_status2);
        locateButton = findViewById(R.id.navigation_center);
        saveButton = findViewById(R.id.btnSaveReport);
        imageContainer = findViewById(R.id.image_container);
        photoAddButton = findViewById(R.id.btnShowGallery);
        submitStepButton = findViewById(R.id.submitStep);
        termsButton = findViewById(R.id.txtTermsUse);
        deleteButtonA = findViewById(R.id.txtLinkDeleteReport);
        deleteButtonB = findViewById(R.id.txtLinkDeleteReport2);
        closeButton = findViewById(R.id.fullScreenCloseStep1);
        cancelButton = findViewById(R.id.fullScreenCancelStep1);
        submitButton = findViewById(R.id.fullScreenSubmitStep1);
        firstStepPanel = findViewById(R.id.first_step_panel);
        secondStepPanel = findViewById(R.id.submit_step_panel);

        // Close and cancel share one handler, which may save before finishing.
        View.OnClickListener listener = (view) -> onCloseClicked(view);
        cancelButton.setOnClickListener(listener);
        closeButton.setOnClickListener(listener);

        findViewById(R.id.quakeInfoLayer).setOnClickListener((view) -> onQuakeInfoClicked(view));
        // Tapping either step panel's background finishes the activity without saving.
        firstStepPanel.setOnClickListener((view) -> onBackClicked(view));
        secondStepPanel.setOnClickListener((view) -> onCancelClicked(view));
        // Delete: after confirmation, sends a delete request when the report has a server id,
        // removes the local report and its images, then finishes.
        View.OnClickListener deleteListener = new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(ActivityShakingReport.this).setTitle(R.string.report_delete_header)
                        .setMessage(R.string.report_delete_prompt)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            // The send thread copies ownReport before cleanUpOwnReport clears it,
                            // so the request still carries the report id.
                            public void onClick(DialogInterface dialog, int id) {
                                // Send delete request before ownReport is cleared:
                                if (ownReport != null && ownReport.userId > 0) sendReportToServer(true); // sends report with delete flag
                                // Delete from device, delete any local or server-based images:
                                cleanUpOwnReport();
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).show();
            }
        };
        deleteButtonA.setOnClickListener(deleteListener);
        deleteButtonB.setOnClickListener(deleteListener);

        // Get params from intent:
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            quakeId = extras.getInt("quakeId");
            if (quakeId > 0) quake = Quake.getByUid(quakeId);
            // An id with no stored quake is reset to 0 so it is neither sent nor used to purge
            // rows.
            if (quake == null) quakeId = 0;
            // check if did-not-feel option:
            if (extras.getBoolean("didNotFeel")) intensity = 1;
        }
        reportTime = nowTime;

        // Identify quake and search for own report for form filling
        if (quake != null) {
            // With a quake the report is searched by quake, otherwise by a time near now.
            loadReportForQuake(quake);
        }
        else {
            loadReportForTime(nowTime, true);
        }

        termsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String url = "https://www.quakesite.example/" + MyApplication.getLanguagePathPrefix() + "app/termsofuse.html";
                Intent intent = new Intent(ActivityShakingReport.this, ActivityWebview.class);
                intent.putExtra("URL", url);
                intent.putExtra("title", getString(R.string.generic_terms_of_use));
                startActivity(intent);
            }
        });

        // Initialize form with existing report data and quake
        if (ownReport != null) editState = ReportState.EXISTING_REPORT_LOADED;
        else editState = ReportState.NEW_REPORT_START;

        // Fills and wires the form for the state chosen above.
        setupForm();
    }

    /**
     * Writes caption, license and email changes of each remaining image back to the media table
     * before tearing down, then schedules a background task.
     */
    @Override
    protected void onDestroy() {

        // Refreshes felt quakes even if nothing was saved.
        QuakeCache.loadFeltQuakes();
        if (ownReport!=null) {
            // save image data:
            for (int i=0; i<imageList.size(); i++) {
                MediaItem entry = (MediaItem) imageList.get(i);
                // Only non-deleted items of a stored report are written.
                if (entry != null && !entry.deleted) {
                    try {
                        // Caption comes from the field found through imageTextIds; a missing
                        // mapping or view throws and is printed.
                        EditText entryEdit = (EditText) findViewById((int) imageTextIds.get(entry.id));
                        String caption = entryEdit.getText().toString().trim();
                        // Unchanged items are left as they are.
                        if (caption.equals(entry.caption) && entry.license==licenseIndex && entry.email.equals(email)) {
                            // no changes: Don't do anything...
                        }
                        else {
                            // update - but leave queued unchanged...
                            if (entry.status == 3) entry.status = 4;
                            // An uploaded item moves from 3 to 4, while over-limit devices force
                            // status 3.
                            if (tooManyReports) entry.status = 3;
                            entry.caption = caption;
                            entry.license = licenseIndex;
                            entry.email = email;
                            entry.reportRowId = ownReport.rowId;
                            if (ownReport!=null) entry.reportUid = ownReport.userId;
                            if (TextUtils.isEmpty(entry.access)) entry.access = accessCode;
                            MediaItem.save(entry);
                        }
                    } catch (Exception ex) { ex.printStackTrace(); }
                }
            }
        }
        super.onDestroy();
        // Runs after the superclass teardown.
        MyApplication.scheduleTaskWithUid(20, 0);
    }

    /**
     * Layout onClick handler for both the intensity and the time radios. Each checked intensity
     * sets intensity, shows its panel and copies its look to the quick-view; each time radio sets
     * quakeTime. Any change marks the form edited, and a time change without quake or report first
     * looks for a stored report at that time.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?

        boolean checked = ((RadioButton) view).isChecked();

        // Previous values let the handler tell whether anything changed.
        int prevIntensity = intensity;
        int prevQuakeTime = quakeTime;

        RadioButton imgRadioSelect = (RadioButton)findViewById(R.id.buttonSelectIntensity);

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.radio1:
                if (checked) {
                    intensity = 1;
                    showIntensityViews(1);
                    imgRadioSelect.setBackground(view.getBackground());
                    ((RadioButton)imgRadioSelect).setTextColor(((RadioButton)view).getTextColors());
                    ((RadioButton)imgRadioSelect).setText(((RadioButton)view).getText());
                }
                break;
            case R.id.radio2:
                if (checked) {
                    intensity = 2;
                    showIntensityViews(2);
                    imgRadioSelect.setBackground(view.getBackground());
                    ((RadioButton)imgRadioSelect).setTextColor(((RadioButton)view).getTextColors());
                    ((RadioButton)imgRadioSelect).setText(((RadioButton)view).getText());
                }
                break;
            case R.id.radio3:
                if (checked) {
                    intensity = 3;
                    showIntensityViews(3);
                    imgRadioSelect.setBackground(view.getBackground());
                    ((RadioButton)imgRadioSelect).setText(((RadioButton)view).getText());
                }
                break;
            case R.id.radio4:
                if (checked) {
                    intensity = 4;
                    showIntensityViews(4);
                    imgRadioSelect.setBackground(view.getBackground());
                    ((RadioButton)imgRadioSelect).setText(((RadioButton)view).getText());
                }
                break;
            case R.id.radio5:
                if (checked) {
                    intensity = 5;
                    showIntensityViews(5);
                    imgRadioSelect.setBackground(view.getBackground());
                    ((RadioButton)imgRadioSelect).setText(((RadioButton)view).getText());
                }
                break;
            case R.id.radio6:
                if (checked) {
                    intensity = 6;
                    showIntensityViews(6);
                    imgRadioSelect.setBackground(view.getBackground());
                    ((RadioButton)imgRadioSelect).setText(((RadioButton)view).getText());
                }
                break;
            case R.id.radio7:
                if (checked) {
                    intensity = 7;
                    showIntensityViews(7);
                    imgRadioSelect.setBackground(view.getBackground());
                    ((RadioButton)imgRadioSelect).setText(((RadioButton)view).getText());
                }
                break;
            case R.id.radio8:
                if (checked) {
                    intensity = 8;
                    showIntensityViews(8);
                    imgRadioSelect.setBackground(view.getBackground());
                    ((RadioButton)imgRadioSelect).setText(((RadioButton)view).getText());
                }
                break;
            case R.id.radio9:
                if (checked) {
                    intensity = 9;
                    showIntensityViews(9);
                    imgRadioSelect.setBackground(view.getBackground());
                    ((RadioButton)imgRadioSelect).setText(((RadioButton)view).getText());
                }
                break;
            // Time radios set quakeTime back from nowTime: radioTime1 600 s, radioTime2 120 s,
            // radioTime3 180 s, radioTime4 200 s, radioTime5 10 s.
            case R.id.radioTime1:
                if (checked) quakeTime = nowTime - 10*60;
                break;
            case R.id.radioTime2:
                if (checked) quakeTime = nowTime - 2*60;
                break;
            case R.id.radioTime3:
                if (checked) quakeTime = nowTime - 3*60;
                break;
            case R.id.radioTime4:
                if (checked) quakeTime = nowTime - 200;
                break;
            case R.id.radioTime5:
                if (checked) quakeTime = nowTime - 10;
                break;
        }
        if (!(intensity == prevIntensity && quakeTime == prevQuakeTime)) {
            // Searching only when neither quake nor report is set keeps a loaded report from being
            // replaced.
            if (quakeTime != prevQuakeTime && quake==null && ownReport==null) {
                // check if own report in db for given time:
                loadReportForTime(quakeTime,true);
            }
            // Any other field changed: mark edited...
            markEdited();
        }
    }

    /**
     * Builds the felt time from today's date with the picked hour and minute, keeps seconds and
     * milliseconds of the current time, moves future times to the day before, refuses a time after
     * reportTime for a final quake, then updates labels and shows the map for times over 20
     * minutes old.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        int prevQuakeTime = quakeTime;

        findViewById(R.id.btnSelectTime).setVisibility(View.GONE);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        // Milliseconds to Unix seconds.
        quakeTime = (int) (c.getTimeInMillis() / 1000L);

        // If time in the future: assume previous day:
        boolean isYesterday = false;
        // Picking 23:50 at 00:10 yields a future time, so 86400 s are subtracted and the date
        // format is used for the label.
        if (quakeTime > nowTime) {
            // subtract day:
            quakeTime -= 24*60*60;
            isYesterday = true;
        }
        // For a final quake the felt time may not lie after reportTime; the previous time is
        // restored and nothing else changes.
        if (quake != null && !quake.isPreliminary && quakeTime >reportTime) {
            MyApplication.showToastIfDue(getString(R.string.mark_before_appearance), 10000, true);
            quakeTime = prevQuakeTime;
            return;
        }

        updateTimeLabel(isYesterday);

        if (prevQuakeTime != quakeTime) {
            markEdited();
        }

        // More than 1200 s in the past shows the map so the position can be checked.
        if (nowTime - quakeTime > 20*60) {
            showMap();
        }
    }

    /**
     * Sets up the map: my-location layer when coarse location is granted, camera on the report or
     * phone position, a quake marker for an unconfirmedQuake, a user marker, the locate button,
     * and camera listeners that move the marker and re-validate.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Set by default own position...
        if (androidx.core.content.ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);

        LatLng markerPos;
        // An existing report's stored position wins over the phone's.
        if (ownReport != null) markerPos = new LatLng(ownReport.latitude, ownReport.longitude);
        else markerPos = new LatLng(LocationHelper2.getLatitude(), LocationHelper2.getLongitude());
        // Zoom 8 when the quake marker is shown, 10 otherwise.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerPos, (unconfirmedQuake) ? 8 : 10));
        map = googleMap;

        // unconfirmedQuake is set only when a quake exists, so quake is non-null here.
        if (unconfirmedQuake) {
            // show quake marker:
            LatLng quakePos = new LatLng(quake.lat, quake.lon);
            googleMap.addMarker(
                    new MarkerOptions()
                            .position(quakePos)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.quake))
                            .title(quakeTitle(quake)));

        }

        // Add marker for user position:
        userMarker = googleMap.addMarker(
                new MarkerOptions()
                        .position(markerPos)
                        .title(getString(R.string.label_own_position)));

        // Without a fix the locate button is hidden.
        if (LocationHelper2.hasGoogleFix == false) {
            // Hide own location-button:
            locateButton.setVisibility(View.GONE);
        } else {
            locateButton.setOnClickListener((view) -> centerOnUser(view));
        }

        // The first idle event, from the initial moveCamera, only installs the real listener, so
        // opening the map does not change the position or run validation.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Later idle events copy the camera centre into the report position, update
                // distance labels and validate silently; a valid report with a chosen intensity
                // gets its save buttons enabled.
                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // Update marker
                        latitude = map.getCameraPosition().target.latitude;
                        longitude = map.getCameraPosition().target.longitude;
                        userMarker.setPosition(new LatLng(latitude, longitude));
                        updateDistanceLabel();

                        // Attempt further validation
                        boolean isValid = validateReport(true);
                        // A failed silent check leaves the buttons as they are.
                        if (!isValid) return;

                        if (intensity > 0) enableSubmitButtons();
                    }
                });
            }
        });

        // Keeps the marker and position on the map centre during drags; validation waits for the
        // idle event.
        map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                // update map position:
                latitude = map.getCameraPosition().target.latitude;
                longitude = map.getCameraPosition().target.longitude;
                userMarker.setPosition(new LatLng(latitude, longitude));
            }
        });
    }

}
