/*
 * Robolectric tests of the document model that DataTypeOperations.parseXML builds and
 * AppStart.getStaticInstance returns. Before each test DOCUMENT is parsed anew, replacing the
 * shared static instance. Tests check title lookup by language setting and explicit switch,
 * faults, text refs and templates that depend on the current pump family, and parameter lookup by
 * UID and by Bluetooth id and sub id. They also check decoding through updateData and the listener
 * rules that decide who counts and who is notified. Listener supplies defaults that each test
 * overrides as needed.
 */
package de.lantatia.ic_sds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.simpleframework.xml.core.Persister;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Builds an English and a German text linked by LanguageUID to the L_EN and L_DE entries of
     * Languages.
     */
    private static String titles(String en, String de) {
        return "<TitleLanguages><TitleLanguage><LanguageUID>L_EN</LanguageUID><Text>" + en + "</Text></TitleLanguage>"
                + "<TitleLanguage><LanguageUID>L_DE</LanguageUID><Text>" + de + "</Text></TitleLanguage></TitleLanguages>";
    }

    /**
     * Families PF3 and PF10 share fault code 101 with different texts; only PF3 has text ref 4 and
     * only PF10 a template. This lets each lookup show that it follows the current family. P has
     * id 1000, sub id 2, signed 16-bit data and one decimal.
     */
    static final String DOCUMENT = "<AppStart><Welcome><TitleUID>T1</TitleUID></Welcome>"
            + "<Languages><Language><UID>L_EN</UID><Code>en</Code></Language><Language><UID>L_DE</UID><Code>de</Code></Language></Languages>"
            + "<Titles><Title><UID>T1</UID><Name>ok</Name>" + titles("OK", "Gut") + "</Title></Titles>"
            + "<Resources/><PumpFamilies><PumpFamily><UID>PF3</UID><ReferenceCode>3</ReferenceCode></PumpFamily>"
            + "<PumpFamily><UID>PF10</UID><ReferenceCode>10</ReferenceCode></PumpFamily></PumpFamilies>"
            + "<Templates><Template><PumpFamilyUID>PF10</PumpFamilyUID><PageContainers/></Template></Templates>"
            + "<BluetoothParameters>"
            + "<BluetoothParameter><UID>COMM</UID><BluetoothId>7105</BluetoothId><DataType>UNS16</DataType></BluetoothParameter>"
            + "<BluetoothParameter><UID>P</UID><BluetoothId>1000</BluetoothId><BluetoothIdSub>2</BluetoothIdSub><DataType>SGN16</DataType><UnitType>PRESSURE</UnitType><Decimals>1</Decimals></BluetoothParameter>"
            + "</BluetoothParameters>"
            + "<PumpFaultsLists><PumpFaultsList><PumpFamilyUID>PF3</PumpFamilyUID><Faults><Fault><FaultCode>101</FaultCode>" + titles("Dry run", "Trockenlauf") + "</Fault></Faults></PumpFaultsList>"
            + "<PumpFaultsList><PumpFamilyUID>PF10</PumpFamilyUID><Faults><Fault><FaultCode>101</FaultCode>" + titles("Overheat", "Heiss") + "</Fault></Faults></PumpFaultsList></PumpFaultsLists>"
            + "<PumpTextRefsLists><PumpTextRefsList><PumpFamilyUID>PF3</PumpFamilyUID><TextRefs><TextRef><TextRefValue>4</TextRefValue>"
            + "<Texts><Text><TextCode>1</TextCode>" + titles("Running", "Laeuft") + "</Text></Texts></TextRef></TextRefs></PumpTextRefsList></PumpTextRefsLists>"
            + "<SelectableItemRefs/></AppStart>";

    private AppStart appStart;

    @Before
    public void parse() {
        // parseXML reports success as true; the static instance is read only after that.
        assertTrue(DataTypeOperations.parseXML(new ByteArrayInputStream(DOCUMENT.getBytes(StandardCharsets.UTF_8))));
        appStart = AppStart.getStaticInstance();
    }

    @Test
    public void titlesFollowTheLanguageSettingAndASwitch() {
        // commit writes at once, so setContext already sees German.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("languageCode", "de").commit();
        appStart.setContext(RuntimeEnvironment.getApplication());
        assertEquals("Gut", appStart.getTitleByName("ok"));
        // An explicit language switch overrides the stored setting.
        appStart.setCurrentLanguageUID("L_EN");
        assertEquals("OK", appStart.getTitleByUID("T1"));
        // A null UID and an unknown name both give null rather than throwing.
        assertNull(appStart.getTitleByUID(null));
        assertNull(appStart.getTitleByName("missing"));
    }

    @Test
    public void withoutSettingAnUnknownDeviceLanguageFallsBackToEnglish() {
        // With no languageCode stored, the Japanese default locale matches no Code in the
        // document, so English is picked.
        java.util.Locale.setDefault(java.util.Locale.JAPANESE);
        appStart.setContext(RuntimeEnvironment.getApplication());
        assertEquals("OK", appStart.getTitleByName("ok"));
    }

    @Test
    public void faultsTextRefsAndTemplateBelongToTheCurrentPumpFamily() {
        appStart.setCurrentLanguageUID("L_EN");
        // The family UID is found through its ReferenceCode 3.
        appStart.setCurrentPumpFamilyUID(appStart.getPumpFamilyByCode(3).getUID());
        assertEquals("Dry run", appStart.getFaultByCode(101));
        assertEquals("Running", appStart.getTextByRefAndCode(4, 1));
        // Text code 2 is not defined under ref 4, so the lookup gives null.
        assertNull(appStart.getTextByRefAndCode(4, 2));
        assertNull(appStart.getCurrentTemplate());
        appStart.setCurrentPumpFamilyUID(appStart.getPumpFamilyByCode(10).getUID());
        assertEquals("Overheat", appStart.getFaultByCode(101));
        // An unknown fault code gives an empty string, unlike text refs, which give null.
        assertEquals("", appStart.getFaultByCode(999));
        assertNull(appStart.getTextByRefAndCode(4, 1));
        assertEquals("PF10", appStart.getCurrentTemplate().getPumpFamilyUID());
    }

    @Test
    public void parametersByUidAndBluetoothId() {
        BluetoothParameter pressure = appStart.getBluetoothParameterByUID("P");
        assertSame(pressure, appStart.getBluetoothParametersByBluetoothID((short) 1000, (byte) 2).get(0));
        // The sub id is part of the key: id 1000 with sub id 0 matches nothing.
        assertTrue(appStart.getBluetoothParametersByBluetoothID((short) 1000, (byte) 0).isEmpty());
        assertSame(appStart.getBluetoothParameterByUID("COMM"), appStart.getCommStateBluetoothParameter());
        assertNull(appStart.getBluetoothParameterByUID(null));
    }

    @Test
    public void aFailedReadKeepsThePreviousDocument() {
        // A document lacking the required sections fails, and the instance parsed before stays in
        // place.
        assertFalse(DataTypeOperations.parseXML(new ByteArrayInputStream("<AppStart><Welcome/></AppStart>".getBytes(StandardCharsets.UTF_8))));
        assertSame(appStart, AppStart.getStaticInstance());
    }

    @Test
    public void updateDataNotifiesTheDecodedValueInTheChosenUnit() {
        appStart.setContext(RuntimeEnvironment.getApplication());
        // The unit is set after setContext, and the test expects it to apply to the later update.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("unitPressure", "BAR").commit();
        BluetoothParameter pressure = appStart.getBluetoothParameterByUID("P");
        final List<Float> shown = new ArrayList<>();
        final List<Float> values = new ArrayList<>();
        pressure.addOnChangeListener(new Listener() {
            @Override public void onValueChanged(short id, byte idSub, float value) {values.add(value);}
            @Override public void onDataChanged(short id, byte idSub, byte dataLength, byte[] data, float factor, long rawValue) {shown.add(rawValue * factor);}
        });
        // A length of 4 does not fit the 16-bit type, and the test expects no value to be kept.
        pressure.updateData((byte) 4, new byte[]{0, 0, 0, 1});
        assertFalse(pressure.hasValue());
        // Length 2 uses the last two bytes, 0xFF9C, which as signed 16-bit is -100; onValueChanged
        // gets -100, and rawValue times factor gives -0.01, a factor of 1e-4.
        pressure.updateData((byte) 2, new byte[]{0, 0, (byte) 0xFF, (byte) 0x9C});
        assertEquals(-100f, values.get(0), 0f);
        assertEquals(-0.01f, shown.get(0), 1e-6f);
        assertEquals("bar", pressure.getUnitName());
    }

    @Test
    public void onlyLiveListeningListenersCountAndHearUpdates() {
        BluetoothParameter comm = appStart.getCommStateBluetoothParameter();
        // state[0] is what isListening returns and state[1] what isDestroyed returns.
        final boolean[] state = {false, false};
        final int[] heard = {0};
        comm.addOnChangeListener(new Listener() {
            @Override public boolean isListening(short id, byte idSub) {return state[0];}
            @Override public boolean isDestroyed() {return state[1];}
            @Override public void onValueChanged(short id, byte idSub, float value) {heard[0]++;}
        });
        // A listener that is not listening does not count.
        assertFalse(comm.hasListeners());
        // The data 0x0403, that is 1027, is stored although nobody hears it; it sets bits 0, 1 and
        // 10 and leaves bit 3 clear.
        comm.updateData((byte) 2, new byte[]{0, 0, 4, 3});
        assertEquals(0, heard[0]);
        assertTrue(comm.isBitSet(10) && comm.isBitSet(1) && !comm.isBitSet(3));
        state[0] = true;
        assertTrue(comm.hasListeners());
        // Once listening, renotifying delivers the stored value exactly once.
        comm.renotifyListeners();
        assertEquals(1, heard[0]);
        state[1] = true;
        // A destroyed listener stops counting even while it still reports listening.
        assertFalse(comm.hasListeners());
    }

    @Test
    public void aParameterWithoutDataShowShowsItsRawData() throws Exception {
        // Read straight with the Simple XML Persister, with no display formatting given.
        Parameter parameter = new Persister().read(Parameter.class, "<Parameter><Id>1040</Id><IdSub>0</IdSub><DataType>UNS16</DataType></Parameter>");
        parameter.updateData((byte) 2, new byte[]{0, 0, 0, 5});
        // Without formatting, the formatted string falls back to the raw data string.
        assertEquals(parameter.getRawDataString(), parameter.getFormattedDataString());
    }

    /** A listener that listens and ignores everything. */
    static class Listener implements BluetoothParameter.OnBTValueChangedListener {
        @Override public boolean isListening(short id, byte idSub) {return true;}
        @Override public void onIdAvailabilityChanged(short id, byte idSub, boolean available) {}
        @Override public boolean isDestroyed() {return false;}
        @Override public void onValueChanged(short id, byte idSub, float value) {}
        @Override public void onDataChanged(short id, byte idSub, byte dataLength, byte[] data, float factor, long rawValue) {}
    }
}
