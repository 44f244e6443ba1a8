/*
 * Runs one Bluetooth session with a pump. It connects through the shared BluetoothService and
 * polls parameter 7105 until its bits allow the start page. After that it sends requests one at a
 * time, issuing the next only when the previous response has been handled or judged failed.
 * Incoming bytes arrive on mHandler, are joined into 24-byte frames by assembleMessage, checked by
 * checkMessage and routed by processData, which updates parameters and leads back to
 * sendNextBTRequest. That method picks between an active export, queued interrupts and the cyclic
 * parameter list, sharing position, attempt and timeout counters with handleCorruptResponse. An
 * export reads its own parameter list through the same cycle, then writes an XML and a CSV file
 * into the SIHI folder on external storage.
 */
package com.selverel.pumpcontrolapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Xml;
import android.view.WindowManager;
import android.widget.Toast;

import de.lantatia.ic_sds.AppStart;
import de.lantatia.ic_sds.BluetoothParameter;
import de.lantatia.ic_sds.DataTypeOperations;
import de.lantatia.ic_sds.Parameter;
import de.lantatia.ic_sds.ParameterCouple;
import de.lantatia.ic_sds.PumpFamily;
import de.lantatia.ic_sds.Template;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import org.xmlpull.v1.XmlSerializer;

@SuppressLint("NewApi")
public class MenuActivity extends AppCompatActivity
{
    /**
     * Used in two ways, both in milliseconds: as the delay before timeoutCallback fires after a
     * reported write, and as the pause before a new polling round when a whole round had nothing
     * to read.
     */
    private final static long BLUETOOTH_TIMEOUT = 1000;
    /**
     * Serves as two limits. Each item gets this many failed attempts before it is skipped, and
     * after this many skipped items in a row without a good response the connection is reported as
     * lost.
     */
    private final static int MAX_ATTEMPTS = 3;

    /**
     * Read from the intent extras in onCreate. Its MAC address is used to connect, and the tail of
     * its decimal name becomes the serial number in export file names.
     */
    private Pump pump;
    private Template template;
    private Toolbar mToolbar;
    /**
     * Set only when the activity is first created. After a recreation it stays null, so
     * sendMessageToLoadingFragment and showRegisterInfoInLoadingFragment just return false.
     */
    private LoadingFragment fragmentLoading;
    private ProgressDialog dialogProgress;
    /**
     * Counts comm-state polls; checkCommState stops at 20. Starting at 2 allows 18 reads before
     * giving up. processData resets it to 0 while the pump awaits registration, which gives 20
     * more reads.
     */
    private byte communicationTryCounter = 2;
    /**
     * True from checkCommState until showStartFragment. While it is set, processData handles only
     * parameter 7105 and handleCorruptResponse does nothing, so the comm check relies only on its
     * own timed repeats.
     */
    private boolean checkingCommState = false;

    /**
     * Index into the cyclic list returned by getBluetoothParameters. sendNextBTRequest sets it
     * back to 0 once it reaches the list size.
     */
    private int nextParameterPosition = 0;
    /**
     * Parameters that sendNextBTRequest skipped in a row. After a whole round without a read, the
     * next round starts BLUETOOTH_TIMEOUT later.
     */
    private int skippedParameters = 0;
    /**
     * Failed attempts for the item currently being read. Any good response sets it to 0.
     */
    private int currentAttempts = 0;
    /**
     * Number of items skipped in a row after MAX_ATTEMPTS failures each. Any good response sets it
     * back to 0.
     */
    private int timeoutCounter = 0;

    /**
     * Reads and writes queued by addReadInterrupt and addWriteInterrupt. They take priority over
     * the cyclic list, and each call to sendNextBTRequest sends at most one of them.
     */
    private Queue<InterruptMessage> interruptQueue = new LinkedList();
    /**
     * While true, sendNextBTRequest, checkMessage, processData and handleCorruptResponse all serve
     * infoXmlParameters instead of the cyclic list.
     */
    private boolean creatingInfoXml = false;
    /**
     * Index of the next entry in infoXmlParameters to read. Moving it past the end makes
     * sendNextInfoXmlRequest finish the export.
     */
    private int nextInfoXmlParameterPosition = 0;
    /**
     * While true, the request and response paths walk header 1, then header 2, then the history
     * pairs.
     */
    private boolean creatingFaultsXml = false;
    /**
     * These three positions advance in section order through increaseFaultsXMLPosition. A later
     * section's position moves only after every earlier section has reached its end.
     */
    private int nextFaultsXmlHeader1Position = 0;
    private int nextFaultsXmlHeader2Position = 0;
    private int nextFaultsXmlHistoryPosition = 0;

    /**
     * The export whose list is set here takes priority over the fault lists in startXMLCreation
     * and finishXMLCreation. It is set to null after the files are written.
     */
    private List<Parameter> infoXmlParameters;
    private List<Parameter> faultsXmlHeader1;
    private List<Parameter> faultsXmlHeader2;
    /**
     * Each pair is read as two requests, failure code then operation hour. Because of this, the
     * history section's end is twice the list size.
     */
    private List<ParameterCouple> faultsXmlHistory;
    /**
     * Stored together with the lists so that a permission grant, which arrives later in
     * onRequestPermissionsResult, still knows whether to open the share chooser.
     */
    private boolean sendXml = false;

    /**
     * Matched in onRequestPermissionsResult to tell a storage grant apart from other permission
     * results.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menu);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The screen-on flag applies only to this window and holds until the activity ends.
        if(prefs.getBoolean("keep_screen_on", false) == true)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Any stored value other than landscape, including a missing one, locks the activity to
        // portrait.
        if(prefs.getInt("orientationMode",SettingsFragment.ORIENTATION_PORTRAIT) == SettingsFragment.ORIENTATION_LANDSCAPE)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mToolbar = (Toolbar) findViewById(R.id.app_toolbar);
        setSupportActionBar(mToolbar);
        // The toolbar uses the configured primary colour. On Lollipop and later, the status bar
        // below uses a darker shade from App.getDarkColor.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(AppStart.getStaticInstance().getPrimaryColor()));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().setStatusBarColor(App.getDarkColor(AppStart.getStaticInstance().getPrimaryColor()));
        }

        Bundle b = getIntent().getExtras();
        // Without extras the activity stays on its bare layout. No pump is loaded, nothing
        // connects and no loading fragment is shown.
        if(b == null)
        {
            return;
        }
        pump = (Pump) b.getSerializable("pump");

        // The family is looked up by the pump's type code, and its UID becomes the current family
        // before the current template is fetched.
        PumpFamily pumpFamily = AppStart.getStaticInstance().getPumpFamilyByCode(pump.getType());
        AppStart.getStaticInstance().setCurrentPumpFamilyUID(pumpFamily.getUID());
        getSupportActionBar().setTitle(pump.getAlias());

        template = AppStart.getStaticInstance().getCurrentTemplate();
        // With no content container or no template, nothing is shown and no Bluetooth connection
        // is opened.
        if(findViewById(R.id.flContent) == null || template == null)
        {
            return;
        }

        // On recreation the fragment manager restores the shown fragments. Returning here avoids a
        // second loading fragment and a second connect.
        if(savedInstanceState != null)
        {
           return;
        }

        fragmentLoading = new LoadingFragment();
        // The loading fragment is shown without animation while the connection is set up.
        // showStartFragment later replaces it with a fade.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.nothing, R.anim.nothing).replace(R.id.flContent, fragmentLoading).commit();

        // The service is shared through App. Only a newly built service is given mHandler, so an
        // existing service keeps whatever handler it was built with.
        if(App.getBTService() == null)
        {
            App.setBTService(new BluetoothService(mHandler));
        }

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.pump.getMac());
        // The outcome of the connect is not returned here. It arrives later as a MESSAGE_CONNECTED
        // or MESSAGE_CONNECTION_FAILED message on mHandler.
        App.getBTService().connect(device);

        // For a pump not yet paired, the pairing hint appears in the loading fragment after 4000
        // ms. The posted task is not cancelled when the connection succeeds first.
        if(!pump.isPaired())
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    sendMessageToLoadingFragment(AppStart.getStaticInstance().getTitleByName("pairing"));
                }
            }, 4000);
        }
    }

    @Override
    public void finish()
    {
        // Cleanup runs after super.finish. It cancels both pending timer tasks so no retry or new
        // round runs after the session ends.
        super.finish();

        timeoutHandler.removeCallbacks(timeoutCallback);
        timeoutHandler.removeCallbacks(nextRoundCallback);
        // Clears the listeners of every cyclic parameter. Afterwards, sendNextBTRequest would
        // treat all non-static entries as skippable.
        for(BluetoothParameter bluetoothParameter : AppStart.getStaticInstance().getBluetoothParameters())
        {
            bluetoothParameter.clearListeners();
        }
        if(App.getBTService() != null)
        {
            App.getBTService().stop();
            // Setting the shared service to null is what mHandler and the comm-check task test, so
            // late connect, read and write reports are ignored.
            App.setBTService(null);
        }
    }

    public Template getTemplate()
    {
        return template;
    }

    private boolean sendMessageToLoadingFragment(String message)
    {
        if(fragmentLoading != null)
        {
            // Returns whatever the fragment reports. It is false when no loading fragment exists,
            // for example after a recreation.
            return fragmentLoading.setMessage(message);
        }
        return false;
    }

    private boolean showRegisterInfoInLoadingFragment()
    {
        if(fragmentLoading != null)
        {
            return fragmentLoading.showRegisterInfo();
        }
        return false;
    }

    public void showStartFragment()
    {
        // Clearing the flag first hands response handling back to the export and cyclic branches.
        // This method does not start polling; startBluetoothCycle does that.
        checkingCommState = false;

        BluetoothParameter parCommState = AppStart.getStaticInstance().getCommStateBluetoothParameter();
        // Bit 1 of the comm-state value decides the read-only toast. If the comm-state parameter
        // is missing, no toast is shown.
        if(parCommState != null && !parCommState.isBitSet(1))
        {
            Toast.makeText(getApplicationContext(), AppStart.getStaticInstance().getTitleByName("read_only_access"), Toast.LENGTH_LONG).show();
        }

        if(template != null)
        {
            MenuParentFragment start = new MenuParentFragment();
            Bundle bundle = new Bundle();
            // The new page receives the template's start container UID under the key "uid".
            bundle.putString("uid", template.getStartPageContainerUID());
            start.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).replace(R.id.flContent, start).commit();
        }
    }

    public void startBluetoothCycle()
    {
        // A non-null expected index means a request is still waiting for its reply. Sending now
        // would put a second request on the link, so the call does nothing and the pending reply
        // continues the cycle.
        if(App.getBTService().getExpectedIndex() == null)
        {
            sendNextBTRequest();
        }
    }

    @SuppressLint("NewApi")
    public void startInfoXMLCreationWithPermissionCheck(List<Parameter> parameters, boolean share)
    {
        // The list and share flag are stored before the permission check because a grant is
        // handled later in onRequestPermissionsResult. If the permission is denied they stay
        // stored, and no export runs.
        infoXmlParameters = parameters;
        sendXml = share;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
        else
        {
            startXMLCreation();
        }
    }

    @SuppressLint("NewApi")
    public void startFaultsXMLCreationWithPermissionCheck(List<Parameter> header1, List<Parameter> header2, List<ParameterCouple> couples, boolean share)
    {
        // A pump-data export whose permission was denied must not take precedence over this one.
        infoXmlParameters = null;
        // All three lists must be non-null, or startXMLCreation starts no faults export.
        faultsXmlHeader1 = header1;
        faultsXmlHeader2 = header2;
        faultsXmlHistory = couples;
        sendXml = share;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
        else
        {
            startXMLCreation();
        }
    }

    private void startXMLCreation()
    {
        // Starts the export with fresh retry counters, so failures carried over from the cyclic
        // list do not count against the first export item.
        currentAttempts = 0;
        timeoutCounter = 0;
        String startMessage = AppStart.getStaticInstance().getTitleByName("creating_xml");
        // The indeterminate dialog cannot be dismissed by the user. finishXMLCreation cancels it
        // after the files are written.
        dialogProgress = ProgressDialog.show(this, null, startMessage, true);
        dialogProgress.setCancelable(false);
        dialogProgress.setCanceledOnTouchOutside(false);

        // No request is sent here. The next call of sendNextBTRequest, after the reply in flight
        // or its timeout, sees the flag and diverts to the export. A cyclic reply still in flight
        // is then compared against the export item, fails to match and counts as one failed
        // attempt.
        if(infoXmlParameters != null)
        {
            for(Parameter p : infoXmlParameters)
            {
                // Old values are cleared so that a parameter skipped after repeated failures is
                // written without a value left over from an earlier export.
                p.clearData();
            }
            nextInfoXmlParameterPosition = 0;
            creatingInfoXml = true;
        }
        else if(faultsXmlHeader1 != null && faultsXmlHeader2 != null && faultsXmlHistory != null)
        {
            for(Parameter p : faultsXmlHeader1)
            {
                p.clearData();
            }
            for(Parameter p : faultsXmlHeader2)
            {
                p.clearData();
            }
            for(ParameterCouple pc : faultsXmlHistory)
            {
                pc.getFailureCode().clearData();
                pc.getFailureOperationHour().clearData();
            }
            nextFaultsXmlHeader1Position = 0;
            nextFaultsXmlHeader2Position = 0;
            nextFaultsXmlHistoryPosition = 0;
            creatingFaultsXml = true;
        }
    }

    private void finishXMLCreation()
    {
        // The flags are cleared before sendNextBTRequest runs at the end. Otherwise that call
        // would divert straight back into the finished export.
        creatingInfoXml = false;
        nextInfoXmlParameterPosition = 0;
        creatingFaultsXml = false;
        nextFaultsXmlHeader1Position = 0;
        nextFaultsXmlHeader2Position = 0;
        nextFaultsXmlHistoryPosition = 0;
        currentAttempts = 0;
        timeoutCounter = 0;

        // The files are written while the lists are still set, because both the create and share
        // steps read them. The lists are set to null afterwards.
        if(infoXmlParameters != null)
        {
            createInfoXML(sendXml);
        }
        else if(faultsXmlHeader1 != null && faultsXmlHeader2 != null && faultsXmlHistory != null)
        {
            createFaultsXML(sendXml);
        }
        infoXmlParameters = null;
        faultsXmlHeader1 = null;
        faultsXmlHeader2 = null;
        faultsXmlHistory = null;

        // Sends the next cyclic request right away, so polling resumes from nextParameterPosition
        // where it was interrupted.
        sendNextBTRequest();
        if(dialogProgress != null)
        {
            dialogProgress.cancel();
        }
    }

    public void createFaultsXML(boolean share)
    {
        try
        {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                // Both export files go into a SIHI folder under external storage. mkdirs has no
                // effect when the folder already exists.
                File dir = new File(Environment.getExternalStorageDirectory().toString() + "/SIHI");
                dir.mkdirs();
                // The same Date is passed to createFaultsCSV, so both files get the same timestamp
                // and the share step can rebuild the XML file name.
                Date d = new Date();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);
                final String date = simpleDateFormat.format(d);
                // The serial is the last 12 characters of the decimal name, with '-' replaced by
                // '_'. For example, "0012-3456-7890" gives "12_3456_7890". A name shorter than 12
                // characters throws, and the catch block shows the failure toast.
                final String serial = pump.getNameDec().substring(pump.getNameDec().length()-12).replace("-","_");
                File file = new File(dir.toString(), "F_SN" + serial + "_" + date + ".xml");
                FileOutputStream stream = new FileOutputStream(file);

                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(stream, "UTF-8");
                serializer.startDocument(null, Boolean.valueOf(true));
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",
                        true);
                serializer.startTag(null, "FaultHistory");
                serializer.startTag(null, "Header1");
                // Entries with the same name are merged into one element whose tag is the name
                // without '#'. For names A, A, B with values 1, 2, 3 the output is <A>A:1-2</A>
                // and <B>B:3</B>. Each match also moves i forward, so merged entries are not
                // written again.
                for (int i=0; i<faultsXmlHeader1.size(); i++)
                {
                    Parameter parameter = faultsXmlHeader1.get(i);
                    String name = parameter.getName();
                    serializer.startTag(null, name.replace("#", ""));
                    StringBuilder value = new StringBuilder(name);
                    value.append(":");
                    value.append(parameter.getFormattedDataString());
                    for (int j = i+1; j < faultsXmlHeader1.size(); j++)
                    {
                        Parameter param2 = faultsXmlHeader1.get(j);
                        if (param2.getName().equals(name))
                        {
                            value.append("-");
                            value.append(param2.getFormattedDataString());
                            i++;
                        }
                    }
                    serializer.text(value.toString());
                    serializer.endTag(null, name.replace("#", ""));
                }
                serializer.endTag(null, "Header1");

                serializer.startTag(null, "Header2");
                // Export date, time and UTC offset come first in Header2, all formatted from the
                // same Date. The header 2 parameters follow, one Element each, named by the
                // parameter.
                serializer.startTag(null, "Element");
                serializer.attribute(null, "name", "Date");
                simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
                final String datePlain = simpleDateFormat.format(d);
                serializer.text(datePlain);
                serializer.endTag(null, "Element");
                serializer.startTag(null, "Element");
                serializer.attribute(null, "name", "Time");
                simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
                final String timePlain = simpleDateFormat.format(d);
                serializer.text(timePlain);
                serializer.endTag(null, "Element");
                serializer.startTag(null, "Element");
                serializer.attribute(null, "name", "Timezone");
                simpleDateFormat = new SimpleDateFormat("Z", Locale.US);
                final String timeZone = simpleDateFormat.format(d);
                serializer.text("UTC" + timeZone);
                serializer.endTag(null, "Element");
                for (Parameter param : faultsXmlHeader2)
                {
                    serializer.startTag(null, "Element");
                    serializer.attribute(null, "name", param.getName());
                    serializer.text(param.getFormattedDataString());
                    serializer.endTag(null, "Element");

                }
                serializer.endTag(null, "Header2");
                for (int i=0; i<faultsXmlHistory.size(); i++)
                {
                    // History is read as a 16-slot ring, newest first, starting one slot before
                    // the last header 2 value mod 16. For a value of 21: 21 % 16 = 5, so i = 0
                    // reads slot 4, i = 4 reads slot 0, and i = 5 gives -1, which wraps to 15. If
                    // that value is not numeric, the parse throws and the catch shows the failure
                    // toast.
                    int historyIndex = (int)(Long.parseLong(faultsXmlHeader2.get(faultsXmlHeader2.size()-1).getFormattedDataString())%16)-1-i;
                    if(historyIndex < 0)
                    {
                        historyIndex += 16;
                    }
                    ParameterCouple couple = faultsXmlHistory.get(historyIndex);
                    serializer.startTag(null, "Failure");
                    serializer.startTag(null, "OperationHour");
                    serializer.text(couple.getFailureOperationHour().getFormattedDataString());
                    serializer.endTag(null, "OperationHour");
                    serializer.startTag(null, "ErrorText");
                    StringBuilder faultText = new StringBuilder(couple.getFailureCode().getFormattedDataString());
                    faultText.append(": ");
                    // The fault text is the numeric code followed by its description from
                    // getFaultByCode. The code's formatted string must parse as an int.
                    faultText.append(AppStart.getStaticInstance().getFaultByCode(Integer.parseInt(couple.getFailureCode().getFormattedDataString())));
                    serializer.text(faultText.toString());
                    serializer.endTag(null, "ErrorText");
                    serializer.endTag(null, "Failure");
                }
                serializer.endDocument();

                serializer.flush();

                stream.close();
                // The CSV is written only after the XML stream has closed. Its success toast and
                // share step also cover this XML file.
                createFaultsCSV(share, d);
            }
        }
        catch (Exception e)
        {
            // Any failure, including storage, name-length or number-parse errors, ends with the
            // failure toast and no CSV.
            e.printStackTrace();
            Toast.makeText(this, AppStart.getStaticInstance().getTitleByName("parameter_xml_not_created"), Toast.LENGTH_SHORT).show();
        }
    }

    public void createFaultsCSV(boolean share, Date d)
    {
        try
        {
            // Media must be mounted here too. Otherwise the method does nothing, and no toast is
            // shown.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                File dir = new File(Environment.getExternalStorageDirectory().toString() + "/SIHI");
                dir.mkdirs();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);
                final String date = simpleDateFormat.format(d);
                final String serial = pump.getNameDec().substring(pump.getNameDec().length()-12).replace("-","_");
                File file = new File(dir.toString(), "F_SN" + serial + "_" + date + ".csv");
                FileOutputStream stream = new FileOutputStream(file);
                OutputStreamWriter writer = new OutputStreamWriter(stream);
                StringBuilder sb = new StringBuilder();
                String currentName = null;
                // Unlike the XML loop, this merges only neighbouring entries with the same name.
                // A, A, B with values 1, 2, 3 gives "A:1-2;B:3".
                for (int i=0; i<faultsXmlHeader1.size(); i++)
                {
                    Parameter parameter = faultsXmlHeader1.get(i);
                    if(parameter.getName().equals(currentName))
                    {
                        sb.append("-");
                        sb.append(parameter.getFormattedDataString());
                    }
                    else
                    {
                        if(currentName != null)
                        {
                            sb.append(";");
                        }
                        sb.append(parameter.getName());
                        sb.append(":");
                        sb.append(parameter.getFormattedDataString());
                        currentName = parameter.getName();
                    }
                }
                sb.append("\n");
                sb.append("Date;");
                simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
                sb.append(simpleDateFormat.format(d));
                sb.append("\n");
                sb.append("Time;");
                simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
                sb.append(simpleDateFormat.format(d));
                sb.append("\n");
                sb.append("Timezone;UTC");
                simpleDateFormat = new SimpleDateFormat("Z", Locale.US);
                sb.append(simpleDateFormat.format(d));
                sb.append("\n");
                for (Parameter param : faultsXmlHeader2)
                {
                    sb.append(param.getName());
                    sb.append(";");
                    sb.append(param.getFormattedDataString());
                    sb.append("\n");
                }
                // History rows use the same newest-first ring order as the XML, one "hour;code:
                // text" line per pair.
                sb.append("\n\nOperation hour;Error Text\n");
                for (int i=0; i<faultsXmlHistory.size(); i++)
                {
                    int historyIndex = (int)(Long.parseLong(faultsXmlHeader2.get(faultsXmlHeader2.size()-1).getFormattedDataString())%16)-1-i;
                    if(historyIndex < 0)
                    {
                        historyIndex += 16;
                    }
                    ParameterCouple couple = faultsXmlHistory.get(historyIndex);
                    sb.append(couple.getFailureOperationHour().getFormattedDataString());
                    sb.append(";");
                    sb.append(couple.getFailureCode().getFormattedDataString());
                    sb.append(": ");
                    sb.append(AppStart.getStaticInstance().getFaultByCode(Integer.parseInt(couple.getFailureCode().getFormattedDataString())));
                    sb.append("\n");
                }
                // The writer uses the platform default charset, while the XML declares UTF-8.
                writer.write(sb.toString());

                writer.flush();
                writer.close();

                stream.close();
                Toast.makeText(this, AppStart.getStaticInstance().getTitleByName("parameter_xml_created"), Toast.LENGTH_SHORT).show();

                if(share)
                {
                    // Both files are sent together as plain text, with the pump's decimal name as
                    // the subject.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.setType("text/plain");
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    // The share bundles the XML and CSV files, which are named with the XML's
                    // timestamp.
                    Uri uri1 = FileProvider.getUriForFile(this, "com.selverel.pumpcontrolapp.xmlfileprovider", new File(dir.toString(), "F_SN" + serial + "_" + date + ".xml"));
                    Uri uri2 = FileProvider.getUriForFile(this, "com.selverel.pumpcontrolapp.xmlfileprovider", file);
                    uris.add(uri1);
                    uris.add(uri2);
                    shareIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, pump.getNameDec());
                    startActivity(Intent.createChooser(shareIntent, null));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this, AppStart.getStaticInstance().getTitleByName("parameter_xml_not_created"), Toast.LENGTH_SHORT).show();
        }
    }

    public void createInfoXML(boolean share)
    {
        try
        {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                File dir = new File(Environment.getExternalStorageDirectory().toString() + "/SIHI");
                dir.mkdirs();

                // Info exports use a second-precision timestamp as the file name prefix. It is
                // passed on so the CSV name and the rebuilt XML name in createInfoCSV match.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
                String date = simpleDateFormat.format(new Date());
                final String serial = pump.getNameDec().substring(pump.getNameDec().length()-12).replace("-","_");
                File file = new File(dir.toString(), date + "_" + serial + ".xml");
                FileOutputStream stream = new FileOutputStream(file);

                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(stream, "UTF-8");
                serializer.startDocument(null, Boolean.valueOf(true));
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",
                        true);
                // Each parameter becomes one para_index element. Its id is the element text, and
                // subindex, name, raw data and formatted value are attributes.
                serializer.startTag(null, "pump");
                for (Parameter param : infoXmlParameters)
                {
                    serializer.startTag(null, "para_index");
                    serializer.attribute(null, "subindex", String.valueOf(param.getIdSub()));
                    serializer.attribute(null, "name", param.getName());
                    serializer.attribute(null, "raw", param.getRawDataString());
                    serializer.attribute(null, "value", param.getFormattedDataString());
                    serializer.text(String.valueOf(param.getId()));
                    serializer.endTag(null, "para_index");
                }
                serializer.endDocument();

                serializer.flush();

                stream.close();
                createInfoCSV(share, date);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this, AppStart.getStaticInstance().getTitleByName("parameter_xml_not_created"), Toast.LENGTH_SHORT).show();
        }
    }

    public void createInfoCSV(boolean share, String date)
    {
        try
        {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                File dir = new File(Environment.getExternalStorageDirectory().toString() + "/SIHI");
                dir.mkdirs();

                final String serial = pump.getNameDec().substring(pump.getNameDec().length()-12).replace("-","_");
                // The file name matches the XML file except for its .csv extension.
                File file = new File(dir.toString(), date + "_" + serial + ".csv");
                FileOutputStream stream = new FileOutputStream(file);
                OutputStreamWriter writer = new OutputStreamWriter(stream);

                // The columns match the attributes of the XML element. Values are joined with ';'
                // and are not quoted.
                StringBuilder sb = new StringBuilder("para_index;subindex;name;raw;value\n");
                for (Parameter param : infoXmlParameters)
                {
                    sb.append(String.valueOf(param.getId())+";"+String.valueOf(param.getIdSub())+";"+param.getName()+";"+
                            param.getRawDataString()+";"+param.getFormattedDataString()+"\n");
                }

                writer.write(sb.toString());

                writer.flush();
                writer.close();

                stream.close();
                Toast.makeText(this, AppStart.getStaticInstance().getTitleByName("parameter_xml_created"), Toast.LENGTH_SHORT).show();

                if(share)
                {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.setType("text/plain");
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    Uri uri1 = FileProvider.getUriForFile(this, "com.selverel.pumpcontrolapp.xmlfileprovider", new File(dir.toString(), date + "_" + serial + ".xml"));
                    Uri uri2 = FileProvider.getUriForFile(this, "com.selverel.pumpcontrolapp.xmlfileprovider", file);
                    uris.add(uri1);
                    uris.add(uri2);
                    shareIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, pump.getNameDec());
                    // The grant flag lets the app chosen in the chooser read the two content URIs
                    // from the file provider.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(shareIntent, null));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this, AppStart.getStaticInstance().getTitleByName("parameter_xml_not_created"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
            {
                // An empty result, such as an interrupted request, counts as a denial. Nothing
                // runs then, and the stored lists wait for the next export call.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startXMLCreation();
                }
                break;
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case BluetoothService.MESSAGE_CONNECTED:
                    // A connect reported just before finish cleared the service opens no session.
                    if (App.getBTService() == null)
                    {
                        break;
                    }
                    // Pairing is marked on this activity's Pump object once the link is up, before
                    // the session is started with connected().
                    pump.setPaired(true);
                    sendMessageToLoadingFragment(AppStart.getStaticInstance().getTitleByName("checking_comm_status"));
                    App.getBTService().connected();

                    // Polling of the comm state starts after every connect, and the cyclic list is
                    // not used until showStartFragment ends that phase.
                    checkCommState();
                    break;
                case BluetoothService.MESSAGE_CONNECTION_FAILED:
                    Toast.makeText(getApplicationContext(), AppStart.getStaticInstance().getTitleByName("connection_failed"), Toast.LENGTH_LONG).show();
                    // finish stops the shared service. Messages that arrive after that are dropped
                    // by the null checks in the other cases.
                    finish();
                    break;
                case BluetoothService.MESSAGE_CONNECTION_LOST:
                    Toast.makeText(getApplicationContext(), AppStart.getStaticInstance().getTitleByName("connection_lost"), Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case BluetoothService.MESSAGE_READ:
                    if (App.getBTService() != null)
                    {
                        // Each message carries one chunk of received bytes. A chunk may hold part
                        // of a frame or a whole one.
                        assembleMessage((byte[]) msg.obj);
                    }
                    break;
                case BluetoothService.MESSAGE_WRITTEN:
                    // A write reported after finish would otherwise restart the timeout.
                    if (App.getBTService() != null)
                    {
                        resetTimeoutTimer();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler timeoutHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        }
    };
    private Runnable timeoutCallback = new Runnable()
    {
        public void run()
        {
            // Runs BLUETOOTH_TIMEOUT after the last reported write. This treats the request as
            // failed, unless comm-state checking is active.
            handleCorruptResponse();
        }
    };
    private Runnable nextRoundCallback = new Runnable()
    {
        public void run()
        {
            // Posted by sendNextBTRequest after a round with nothing to read. It goes through
            // startBluetoothCycle, so it does nothing if a request is already pending.
            startBluetoothCycle();
        }
    };
    /**
     * Called for every MESSAGE_WRITTEN message. If no further write is reported within
     * BLUETOOTH_TIMEOUT (1000 ms), the pending request is handled as a corrupt response and counts
     * toward the retry limit.
     */
    public void resetTimeoutTimer()
    {
        timeoutHandler.removeCallbacks(timeoutCallback);
        timeoutHandler.postDelayed(timeoutCallback, BLUETOOTH_TIMEOUT);
    }

    /**
     * Holds a partial frame of fewer than 24 bytes between chunks. handleCorruptResponse discards
     * it, except during the comm-state check.
     */
    private byte[] currentBytes;

    private void assembleMessage(byte[] buffer)
    {
        // Frames are exactly 24 bytes. A first chunk of 24 is checked at once, a longer one is
        // dropped, and a shorter one is kept to be completed.
        if (currentBytes == null)
        {
            currentBytes = buffer;
            if (currentBytes.length == 24)
            {
                checkMessage(currentBytes);
                currentBytes = null;
            }
            else if (currentBytes.length > 24)
            {
                currentBytes = null;
            }
        }
        else
        {
            // A chunk that would push the buffer past 24 bytes is dropped, and the buffer is left
            // as it was. For example, 20 buffered bytes plus an 8-byte chunk leaves the same 20
            // bytes. 10 plus 14 completes a frame.
            if (currentBytes.length + buffer.length <= 24)
            {
                byte[] result = new byte[currentBytes.length + buffer.length];
                System.arraycopy(currentBytes, 0, result, 0, currentBytes.length);
                System.arraycopy(buffer, 0, result, currentBytes.length, buffer.length);
                currentBytes = result;
                if (currentBytes.length == 24)
                {
                    checkMessage(currentBytes);
                    currentBytes = null;
                }
            }
        }
    }

    private void checkMessage(byte[] message)
    {
        // Frame layout: bytes 0 to 4 are start markers and byte 5 is the type. Byte 6 carries the
        // flags, and byte 7 is not checked. The index and data bytes sit between dividers at 8,
        // 11, 14 and 17, and bytes 20 to 23 are end markers. A frame without the five start
        // markers counts as corrupt.
        if (message[0] == BluetoothService.SD && message[1] == BluetoothService.SD && message[2] == BluetoothService.SD && message[3] == BluetoothService.SD && message[4] == BluetoothService.SD)
        {
            if (message[5] != BluetoothService.TYPE || message[8] != BluetoothService.DIVIDER || message[11] != BluetoothService.DIVIDER || message[14] != BluetoothService.DIVIDER || message[17] != BluetoothService.DIVIDER)
            {
                handleCorruptResponse();
                return;
            }
            if (message[20] != BluetoothService.ED || message[21] != BluetoothService.ED || message[22] != BluetoothService.ED || message[23] != BluetoothService.ED)
            {
                handleCorruptResponse();
                return;
            }

            // The index is taken from bytes 9, 10, 12 and 13, and the data from bytes 15, 16, 18
            // and 19, leaving out the dividers.
            byte[] index = {message[9], message[10], message[12], message[13]};
            byte[] data = {message[15], message[16], message[18], message[19]};
            // Bit 7 of byte 6 selects the flagged branch below. The low three bits become the
            // status: 0 gives 1, 1 gives 2, 3 gives 4, and any other value gives 0. For example,
            // 0x81 is flagged with status 2.
            boolean isReadMessage = (((message[6] >> 7) & 1) == 1);
            int status = 0;
            if ((message[6] & 7) == 0)
            {
                status = 1;
            }
            else if ((message[6] & 7) == 1)
            {
                status = 2;
            }
            else if ((message[6] & 7) == 3)
            {
                status = 4;
            }

            // A flagged reply is matched on the first index byte only. Its data bytes 2 and 3 must
            // equal 16 and 48 or 49, or it counts as corrupt.
            if (isReadMessage && App.getBTService().getExpectedIndex()[0] == index[0])
            {
                App.getBTService().resetExpectedIndex();

                if(data[2] != 16 || (data[3] != 48 && data[3] != 49))
                {
                    handleCorruptResponse();
                    return;
                }

                // On such a reply, the current item is marked as having no available id and is
                // passed over without retries. The counters reset as for a good reply.
                if(creatingInfoXml == true)
                {
                    Parameter parameter = infoXmlParameters.get(nextInfoXmlParameterPosition);
                    if (parameter != null)
                    {
                        parameter.setIdAvailable(false);
                    }

                    currentAttempts = 0;
                    timeoutCounter = 0;
                    nextInfoXmlParameterPosition++;
                    sendNextInfoXmlRequest();
                    return;
                }
                else if(creatingFaultsXml == true)
                {
                    Parameter parameter = getNextFaultsXmlParameter();
                    if (parameter != null)
                    {
                        parameter.setIdAvailable(false);
                    }

                    currentAttempts = 0;
                    timeoutCounter = 0;
                    increaseFaultsXMLPosition();
                    sendNextFaultsXmlRequest();
                    return;
                }
                else
                {
                    // Here the marked item is the cyclic entry at nextParameterPosition. A null
                    // entry falls through to the corrupt path below.
                    BluetoothParameter parameter = AppStart.getStaticInstance().getBluetoothParameters().get(nextParameterPosition);
                    if (parameter != null)
                    {
                        parameter.setIdAvailable(false);

                        currentAttempts = 0;
                        timeoutCounter = 0;
                        nextParameterPosition++;
                        sendNextBTRequest();
                        return;
                    }
                }
            }
            else if(isReadMessage == false && Arrays.equals(App.getBTService().getExpectedIndex(), index) &&
                    (App.getBTService().getExpectedData() == null || Arrays.equals(App.getBTService().getExpectedData(), data)))
            {
                // A normal reply must match all four expected index bytes. For writes, which have
                // expected data, the data must match too. The sub-index comes from index byte 1,
                // and the id from bytes 2 and 3.
                App.getBTService().resetExpectedIndex();
                byte subIndex = index[1];
                short id = DataTypeOperations.byteArrayToShort(new byte[]{index[2], index[3]});
                processData(id, subIndex, (byte) status, data);
                return;
            }

            // Flagged replies whose first index byte differs, and normal replies that do not
            // match, are both treated as failed requests.
            handleCorruptResponse();
        }
        else
        {
            handleCorruptResponse();
        }
    }

    public void processData(short parID, byte subIndex, byte status, byte[] data)
    {
        if(checkingCommState)
        {
            // During the comm check, replies for other ids are ignored, with no retry or failure
            // count. Polling continues on its one-second timer.
            if(parID == 7105)
            {
                BluetoothParameter parCommState = AppStart.getStaticInstance().getCommStateBluetoothParameter();
                if (parCommState != null)
                {
                    parCommState.updateData(status, data);

                    // Bit 10 must be set before anything changes. If bits 0 and 1 are set, the
                    // start page opens. Bit 0 alone opens it too. Bits 0 and 3 without bit 1
                    // restart the try counter and show registration info. Any other combination
                    // keeps polling.
                    if (parCommState.isBitSet(10) == true)
                    {
                        if (parCommState.isBitSet(0) == true && parCommState.isBitSet(3) == false && parCommState.isBitSet(1) == false)
                        {
                            showStartFragment();
                        }
                        else if (parCommState.isBitSet(0) == true && parCommState.isBitSet(3) == true && parCommState.isBitSet(1) == false)
                        {
                            communicationTryCounter = 0;
                            sendMessageToLoadingFragment(AppStart.getStaticInstance().getTitleByName("awaiting_registration"));
                            showRegisterInfoInLoadingFragment();
                        }
                        else if (parCommState.isBitSet(0) == true && parCommState.isBitSet(1) == true)
                        {
                            showStartFragment();
                        }
                    }
                }
            }
        }
        else if(creatingInfoXml == true)
        {
            Parameter parameter = infoXmlParameters.get(nextInfoXmlParameterPosition);
            // The reply must name the exact id and sub-index of the current export item. Any other
            // reply counts as a failed attempt for that item.
            if (parameter != null && parameter.getIdAsShort() == parID && parameter.getIdSubAsByte() == subIndex)
            {
                parameter.updateData(status, data);

                currentAttempts = 0;
                timeoutCounter = 0;
                nextInfoXmlParameterPosition++;
                sendNextInfoXmlRequest();
            }
            else
            {
                handleCorruptResponse();
            }
        }
        else if(this.creatingFaultsXml == true)
        {
            Parameter parameter = getNextFaultsXmlParameter();
            if (parameter != null && parameter.getIdAsShort() == parID && parameter.getIdSubAsByte() == subIndex)
            {
                parameter.updateData(status, data);

                currentAttempts = 0;
                timeoutCounter = 0;
                increaseFaultsXMLPosition();
                sendNextFaultsXmlRequest();
            }
            else
            {
                handleCorruptResponse();
            }
        }
        else
        {
            // Several cyclic entries can share one Bluetooth id and sub-index, and all of them are
            // updated from the same reply. A reply matching none counts as failed.
            List<BluetoothParameter> parameters = AppStart.getStaticInstance().getBluetoothParametersByBluetoothID(parID, subIndex);
            if (parameters.size() > 0)
            {
                for (int i = 0; i < parameters.size(); i++)
                {
                    parameters.get(i).updateData(status, data);
                }

                currentAttempts = 0;
                timeoutCounter = 0;
                // The cyclic position advances on any matched reply, including one for a queued
                // interrupt.
                nextParameterPosition++;
                // A page that a listener just made visible may already have sent the next request.
                startBluetoothCycle();
            }
            else
            {
                handleCorruptResponse();
            }
        }
    }

    private void handleCorruptResponse()
    {
        // During the comm check, failures are ignored because checkCommState already repeats its
        // read every second.
        if(!checkingCommState)
        {
            if (App.getBTService() != null)
            {
                // Clearing the expected index and the partial frame lets the retry start clean.
                // Without this, startBluetoothCycle would still see a pending request.
                App.getBTService().resetExpectedIndex();
            }
            currentBytes = null;
            if (creatingInfoXml == true)
            {
                // Example with MAX_ATTEMPTS at 3: failures 1 and 2 resend the same item. Failure 3
                // skips it and raises timeoutCounter. After the third item skipped in a row, a
                // connection-lost message is queued.
                currentAttempts++;
                if (currentAttempts >= MAX_ATTEMPTS)
                {
                    currentAttempts = 0;
                    nextInfoXmlParameterPosition++;
                    timeoutCounter++;
                    if (timeoutCounter >= MAX_ATTEMPTS)
                    {
                        timeoutCounter = 0;
                        // reported as connection lost
                        mHandler.obtainMessage(BluetoothService.MESSAGE_CONNECTION_LOST).sendToTarget();
                    }
                }
                // The next request is sent even after connection loss is reported. The queued
                // message then closes the activity once this call returns. Skipping the last item
                // makes this call finish the export.
                sendNextInfoXmlRequest();
            }
            else if(creatingFaultsXml == true)
            {
                currentAttempts++;
                if (currentAttempts >= MAX_ATTEMPTS)
                {
                    currentAttempts = 0;
                    increaseFaultsXMLPosition();
                    timeoutCounter++;
                    if (timeoutCounter >= MAX_ATTEMPTS)
                    {
                        timeoutCounter = 0;
                        // A connection-lost message posted here reaches mHandler like one from the
                        // service, so it shows the same toast and calls finish.
                        mHandler.obtainMessage(BluetoothService.MESSAGE_CONNECTION_LOST).sendToTarget();
                    }
                }
                sendNextFaultsXmlRequest();
            }
            else
            {
                currentAttempts++;
                if (currentAttempts >= MAX_ATTEMPTS)
                {
                    currentAttempts = 0;
                    nextParameterPosition++;
                    timeoutCounter++;
                    if (timeoutCounter >= MAX_ATTEMPTS)
                    {
                        timeoutCounter = 0;
                        mHandler.obtainMessage(BluetoothService.MESSAGE_CONNECTION_LOST).sendToTarget();
                    }
                }
                // Moves on to the next cyclic item or interrupt, or retries the current one if it
                // has attempts left.
                sendNextBTRequest();
            }
        }
    }

    private void checkCommState()
    {
        // The flag is set before the first read so that replies are routed to the comm-state
        // branch of processData.
        checkingCommState = true;
        final Handler h = new Handler();
        h.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The chain stops once the service is gone or showStartFragment has cleared the
                // flag.
                if(App.getBTService() == null || checkingCommState == false)
                {
                    return;
                }
                // One read is sent per tick, whether or not the previous one was answered. The
                // first tick runs after 2000 ms and the rest every 1000 ms.
                App.getBTService().readData((short) 7105);
                communicationTryCounter++;
                // When the counter reaches 20, the read just sent is not waited for: the failure
                // toast shows and the activity finishes.
                if(communicationTryCounter < 20)
                {
                    h.postDelayed(this, 1000);
                }
                else
                {
                    Toast.makeText(getApplicationContext(), AppStart.getStaticInstance().getTitleByName("connection_failed"), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }, 2000);
    }

    public void addReadInterrupt(short index, byte subindex)
    {
        // Only queued here. The read goes out the next time sendNextBTRequest runs, after the
        // reply in flight or its timeout.
        interruptQueue.offer(new InterruptMessage(index, subindex, 0, false));
    }

    public void addWriteInterrupt(short index, byte subindex, int data)
    {
        // Queued like a read. For writes the service is given the data, and checkMessage checks
        // the reply against the expected data as well.
        interruptQueue.offer(new InterruptMessage(index, subindex, data, true));
    }

    /**
     * Picks the single next request. XML readers take priority while they are active, then queued
     * interrupts, then the cyclic parameter list. The cyclic list wraps at its end so polling
     * never stops. Skipped items advance and recurse, so one call sends at most one request; a
     * whole round with nothing to read ends the recursion and starts the next round later.
     */
    private void sendNextBTRequest()
    {
        if(creatingInfoXml == true)
        {
            sendNextInfoXmlRequest();
            return;
        }
        else if (creatingFaultsXml == true)
        {
            sendNextFaultsXmlRequest();
            return;
        }

        // The position wraps before it is used. With an empty list, both the position and the skip
        // count are 0, so the method just schedules the next round every BLUETOOTH_TIMEOUT.
        if(nextParameterPosition >= AppStart.getStaticInstance().getBluetoothParameters().size())
        {
            nextParameterPosition = 0;
        }

        if(interruptQueue.isEmpty())
        {
            if(skippedParameters >= AppStart.getStaticInstance().getBluetoothParameters().size())
            {
                skippedParameters = 0;
                timeoutHandler.postDelayed(nextRoundCallback, BLUETOOTH_TIMEOUT);
                return;
            }
            BluetoothParameter parameter = AppStart.getStaticInstance().getBluetoothParameters().get(nextParameterPosition);
            // Non-static entries are read only while something listens to them. Static entries are
            // read only until they hold a value, and after that their listeners are renotified
            // from the stored value with no link traffic. Non-static entries with no listeners are
            // skipped.
            if((parameter.isStatic() == false && parameter.hasListeners()) || (parameter.isStatic() && parameter.hasValue() == false))
            {
                // A send resets the skip count. For example, in a five-item list where only item 3
                // needs reading, starting at 0 skips three items and reads item 3, and the count
                // goes back to 0.
                skippedParameters = 0;
                if(App.getBTService() != null)
                {
                    App.getBTService().readData(parameter.getBluetoothId(), parameter.getBluetoothIdSub());
                }
            }
            else if(parameter.isStatic())
            {
                parameter.renotifyListeners();

                skippedParameters++;
                nextParameterPosition++;
                sendNextBTRequest();
            }
            else
            {
                skippedParameters++;
                nextParameterPosition++;
                sendNextBTRequest();
            }
        }
        else
        {
            // An interrupt leaves both the cyclic position and the skip count alone, so the cycle
            // resumes where it stopped.
            InterruptMessage message = interruptQueue.poll();
            if(App.getBTService() != null && message != null)
            {
                if(message.write)
                {
                    App.getBTService().writeData(message.index, message.subindex, message.data);
                }
                else
                {
                    App.getBTService().readData(message.index, message.subindex);
                }
            }
        }
    }

    private void sendNextInfoXmlRequest()
    {
        // An empty list finishes at once, and files with only their headers are written.
        if(this.nextInfoXmlParameterPosition >= this.infoXmlParameters.size())
        {
            finishXMLCreation();
        }
        else
        {
            // The position moves only on a matched reply or after MAX_ATTEMPTS failures, so a
            // retry reads the same parameter again.
            Parameter parameter = infoXmlParameters.get(nextInfoXmlParameterPosition);
            if(App.getBTService() != null)
            {
                App.getBTService().readData(parameter.getIdAsShort(), parameter.getIdSubAsByte());
            }
        }
    }

    private void sendNextFaultsXmlRequest()
    {
        if(areFaultsXmlRequestsFinished())
        {
            finishXMLCreation();
        }
        else
        {
            Parameter nextParameter = getNextFaultsXmlParameter();
            // A null parameter occurs only when every section is done, and that case finishes
            // before this point.
            if(App.getBTService() != null && nextParameter != null)
            {
                App.getBTService().readData(nextParameter.getIdAsShort(), nextParameter.getIdSubAsByte());
            }
        }
    }

    private void increaseFaultsXMLPosition()
    {
        // Moves only the first section not yet done. For sections of 2, 3 and 4 pairs, that is 2 +
        // 3 + 8 = 13 steps before the export ends. Once all are done, calls have no effect.
        if(nextFaultsXmlHeader1Position < faultsXmlHeader1.size())
        {
            nextFaultsXmlHeader1Position++;
        }
        else if(nextFaultsXmlHeader2Position < faultsXmlHeader2.size())
        {
            nextFaultsXmlHeader2Position++;
        }
        else if(nextFaultsXmlHistoryPosition < faultsXmlHistory.size()*2)
        {
            nextFaultsXmlHistoryPosition++;
        }
    }

    private boolean areFaultsXmlRequestsFinished()
    {
        // True only when all three sections have reached their ends. History needs two reads per
        // pair.
        return nextFaultsXmlHeader1Position >= faultsXmlHeader1.size()
                && nextFaultsXmlHeader2Position >= faultsXmlHeader2.size()
                && nextFaultsXmlHistoryPosition >= faultsXmlHistory.size()*2;
    }

    private Parameter getNextFaultsXmlParameter()
    {
        // Uses the same section order as increaseFaultsXMLPosition, so the item returned is the
        // one the next step will pass. It is null once everything is read.
        if(nextFaultsXmlHeader1Position < faultsXmlHeader1.size())
        {
            return faultsXmlHeader1.get(nextFaultsXmlHeader1Position);
        }
        else if(nextFaultsXmlHeader2Position < faultsXmlHeader2.size())
        {
            return faultsXmlHeader2.get(nextFaultsXmlHeader2Position);
        }
        else if(nextFaultsXmlHistoryPosition < faultsXmlHistory.size()*2)
        {
            // each history entry is read as two parameters: failure code, then operation hour
            ParameterCouple couple = faultsXmlHistory.get(nextFaultsXmlHistoryPosition/2);
            // For example, history position 5 selects pair 2 and, because 5 is odd, its operation
            // hour.
            if(nextFaultsXmlHistoryPosition%2 == 0)
            {
                return couple.getFailureCode();
            }
            else
            {
                return couple.getFailureOperationHour();
            }
        }
        return null;
    }

    /**
     * A queued request that cannot change after creation. For reads, data is 0 and is not used. It
     * is an inner class, so each instance keeps a reference to its activity.
     */
    public class InterruptMessage
    {
        public final short index;
        public final byte subindex;
        public final int data;
        public final boolean write;

        public InterruptMessage(short index, byte subindex, int data, boolean write)
        {
            this.index = index;
            this.subindex = subindex;
            this.data = data;
            this.write = write;
        }
    }
}
