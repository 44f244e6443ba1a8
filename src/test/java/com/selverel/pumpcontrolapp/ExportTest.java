/*
 * Exercises the report export of the Service pages. The Send and Save buttons of the pump-data and
 * fault-history views write XML and CSV files to a SIHI folder on external storage. Send also
 * shares both files through a chooser with FileProvider URIs, and a missing storage permission
 * holds the export until it is granted. The reports helper walks from the start page to the
 * reports tab, exported and read locate and load the written files, and shared unpacks the share
 * intent.
 */
package com.selverel.pumpcontrolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.selverel.pumpcontrolapp.menuelements.FaultsDataView;
import com.selverel.pumpcontrolapp.menuelements.InfoDataView;
import com.selverel.pumpcontrolapp.menuelements.LinkView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * The authority that both the app's shared URIs and the test's own getUriForFile calls must
     * carry.
     */
    private static final String AUTHORITY = "com.selverel.pumpcontrolapp.xmlfileprovider";
    private PumpSession session;

    @Test
    public void sendingThePumpDataWritesXmlAndCsvOfFreshReadingsAndSharesBoth() throws Exception {
        reports();
        // The value changes after the reports tab has opened, so 240.0 in the CSV shows that
        // sending reads fresh values rather than the ones on screen.
        session.pump.put(1030, 0, 2, 2400);
        click(PumpSession.views(root(), InfoDataView.class).get(0).findViewById(R.id.llServiceSend));
        List<Uri> uris = shared();

        // Pump-data files are named by twelve digits, then the serial with underscores in place of
        // hyphens.
        File csv = exported("\\d{12}_12_345678_90\\.csv");
        // Raw values are written as eight hex digits. 0x00000960 is 2400, scaled to 240.0, and
        // 0x00BC614E is the serial 12345678.
        assertEquals("para_index;subindex;name;raw;value\n1040;0;SerialNumber;0x00BC614E;12345678\n"
                + "1042;0;OperatingHours;0x000005F0;1520\n1000;0;Pressure;0x00000366;870\n"
                + "1010;0;Temperature;0x000000FD;25.3\n1030;0;Voltage;0x00000960;240.0\n", read(csv));
        String xml = read(exported("\\d{12}_12_345678_90\\.xml"));
        assertTrue(xml.contains("<para_index subindex=\"0\" name=\"SerialNumber\" raw=\"0x00BC614E\" value=\"12345678\">1040</para_index>"));
        assertTrue(xml.contains("<para_index subindex=\"0\" name=\"Voltage\" raw=\"0x00000960\" value=\"240.0\">1030</para_index>"));
        // The XML file is shared first and the CSV second, under the same base name.
        assertEquals(csv.getName().replace(".csv", ".xml"), uris.get(0).getLastPathSegment());
        assertEquals(FileProvider.getUriForFile(session.menu.get(), AUTHORITY, csv), uris.get(1));
    }

    @Test
    public void sendingTheFaultHistoryWritesItNewestFirstWithFaultTextsAndSharesBoth() throws Exception {
        reports();
        click(PumpSession.views(root(), FaultsDataView.class).get(0).findViewById(R.id.llServiceSend));
        List<Uri> uris = shared();

        File csv = exported("F_SN12_345678_90_\\d{8}_\\d{4}\\.csv");
        // Nine header lines plus the sixteen failures, newest first, give the 25 lines checked
        // below.
        String[] lines = read(csv).split("\n");
        assertEquals("SerialNumber:12345678", lines[0]);
        assertEquals("OperatingHours;1520", lines[4]);
        assertEquals("FailureCount;20", lines[5]);
        assertEquals("Operation hour;Error Text", lines[8]);
        assertEquals("1700;201: Sensor fault", lines[9]);
        assertEquals("2000;101: Overtemperature", lines[12]);
        assertEquals("500;201: Sensor fault", lines[13]);
        assertEquals(25, lines.length);
        String xml = read(exported("F_SN12_345678_90_\\d{8}_\\d{4}\\.xml"));
        assertTrue(xml.contains("<SerialNumber>SerialNumber:12345678</SerialNumber>"));
        assertTrue(xml.contains("<Element name=\"FailureCount\">20</Element>"));
        // Whitespace is stripped so the check does not depend on the XML indentation.
        assertTrue(xml.replaceAll("\\s", "").contains("<Header2><Elementname=\"Date\">"));
        assertTrue(xml.replaceAll("\\s", "").contains("</Header2><Failure><OperationHour>1700</OperationHour><ErrorText>201:Sensorfault</ErrorText></Failure>"));
        assertEquals(FileProvider.getUriForFile(session.menu.get(), AUTHORITY, csv), uris.get(1));
    }

    @Test
    public void withoutStoragePermissionTheExportWaitsForTheGrantAndSavingSharesNothing() throws Exception {
        reports();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(PumpSession.views(root(), InfoDataView.class).get(0).findViewById(R.id.llServiceSave));
        session.run(3000);
        // listFiles returns null because the SIHI folder does not exist, so nothing was written
        // before the grant.
        assertNull(new File(Environment.getExternalStorageDirectory(), "SIHI").listFiles());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(session.menu.get()).getLastRequestedPermission().requestedPermissions[0]);

        // Draining the started-activity queue here makes the final null check see only activities
        // started after the grant.
        shadowOf(session.menu.get()).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Two corrupt replies during the export's reads must not stop the file from being written.
        session.pump.corruptReplies = 2;
        session.menu.get().onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Waits up to ten seconds for the File created toast that ends a save.
        for (int i = 0; i < 100 && !"File created".equals(ShadowToast.getTextOfLatestToast()); i++) {session.run(100);}
        // 0x00000901 is 2305, shown as 230.5: the pump's initial voltage, read again for the file.
        assertTrue(read(exported("\\d{12}_12_345678_90\\.csv")).contains("1030;0;Voltage;0x00000901;230.5\n"));
        // Save writes the files but starts no share chooser.
        assertNull(shadowOf(session.menu.get()).getNextStartedActivity());
    }

    @Test
    public void aDeniedPumpDataExportGivesWayToALaterFaultHistoryExport() throws Exception {
        reports();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(PumpSession.views(root(), InfoDataView.class).get(0).findViewById(R.id.llServiceSave));
        // Denying the grant drops the pending pump-data export, so a later grant and a
        // fault-history save write only the F_ files.
        session.menu.get().onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(PumpSession.views(root(), FaultsDataView.class).get(0).findViewById(R.id.llServiceSave));
        for (int i = 0; i < 100 && !"File created".equals(ShadowToast.getTextOfLatestToast()); i++) {session.run(100);}
        assertTrue(exported("F_SN12_345678_90_\\d{8}_\\d{4}\\.csv") != null);
        assertNull(exported("\\d{12}_12_345678_90\\.csv"));
    }

    /** Opens the pump menu, follows the Service link of the Control page and shows its reports tab. */
    private void reports() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test gets its own storage folder, but FileProvider keeps the roots of the first one.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so it needs setAccessible and is read with a null
        // instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        session = new PumpSession(PumpStandIn.FULL_ACCESS);
        session.open();
        assertTrue(session.runUntilShown("230.5 V"));
        ((ViewPager) root().findViewById(R.id.vpFragment)).setCurrentItem(1);
        assertTrue(session.runUntilShown("Start pump"));
        View link = PumpSession.find(root(), "Service");
        // The Service text sits in a child view; walking up through its parents reaches the
        // LinkView that takes the click.
        while (!(link instanceof LinkView)) {link = (View) link.getParent();}
        // The link is enabled only after its enable parameter has been read, hence up to five
        // seconds of waiting.
        for (int i = 0; i < 50 && !link.isEnabled(); i++) {session.run(100);}
        click(link);
        List<ViewPager> pagers = PumpSession.views(root(), ViewPager.class);
        // The pager the link opened is taken as the last one views() returns; its tab 1 holds the
        // Send and Save rows.
        pagers.get(pagers.size() - 1).setCurrentItem(1);
        assertTrue(session.runUntilShown("Send"));
    }

    private View root() {return session.menu.get().getWindow().getDecorView();}

    private void click(View view) throws InterruptedException {
        // Asserting first makes a test fail when a control is not yet enabled, instead of clicking
        // it anyway.
        assertTrue(view.isEnabled());
        view.performClick();
        session.run(100);
    }

    /** Waits for the share chooser and returns the content URIs of the ACTION_SEND_MULTIPLE it offers. */
    private List<Uri> shared() throws InterruptedException {
        Intent chooser = null;
        // Polls up to 100 rounds of 100 ms for the next started activity; the loop condition
        // assigns chooser while it checks.
        for (int i = 0; i < 100 && (chooser = shadowOf(session.menu.get()).getNextStartedActivity()) == null; i++) {session.run(100);}
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("PCX SN 12-345678-90", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The platform moves EXTRA_STREAM into ClipData with a read grant for the receiver.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        List<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Exactly two streams, the XML and the CSV file, and each must carry the provider
        // authority.
        assertEquals(2, uris.size());
        for (Uri uri : uris) {assertEquals(AUTHORITY, uri.getAuthority());}
        return uris;
    }

    /** The one exported file whose name matches the pattern. */
    private static File exported(String pattern) {
        File found = null;
        // Expects the SIHI folder to exist. A second file that matches the pattern fails the test,
        // and no match returns null.
        for (File file : new File(Environment.getExternalStorageDirectory(), "SIHI").listFiles()) {
            if (file.getName().matches(pattern)) {
                assertNull(found);
                found = file;
            }
        }
        return found;
    }

    /**
     * Reads the whole file as UTF-8 text.
     */
    private static String read(File file) throws Exception {return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);}
}
