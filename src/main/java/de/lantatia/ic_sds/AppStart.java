package de.lantatia.ic_sds;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

/**
 * Root of the app-structure document. A completed read makes the new instance the app-wide one; a
 * failed read leaves the previous instance in place. Texts are answered in the current language,
 * faults, text refs and the template in those of the current pump family.
 */
@Root(strict=false)
public class AppStart {
    private static AppStart staticInstance;

    @Element
    private Welcome Welcome;
    @ElementList
    private List<Language> Languages;
    @ElementList
    private List<Title> Titles;
    @ElementList
    private List<Resource> Resources;
    @ElementList
    private List<PumpFamily> PumpFamilies;
    @ElementList
    private List<Template> Templates;
    @ElementList
    private List<BluetoothParameter> BluetoothParameters;
    @ElementList
    private List<PumpFaultsList> PumpFaultsLists;
    @ElementList
    private List<PumpTextRefsList> PumpTextRefsLists;
    @ElementList
    private List<SelectableItemRef> SelectableItemRefs;

    private String currentLanguageUID;
    private String currentPumpFamilyUID;
    private int defaultColor = Color.WHITE;
    Context context;

    public static AppStart getStaticInstance() {return staticInstance;}

    @Commit
    private void commit() {staticInstance = this;}

    /**
     * Takes the language from the languageCode setting, else the device language, else "en",
     * else the first language, as the settings screen shows it.
     */
    public void setContext(Context context) {
        this.context = context;
        String code = PreferenceManager.getDefaultSharedPreferences(context).getString("languageCode", Locale.getDefault().getLanguage());
        Language selected = Languages.get(0);
        for (Language language : Languages) {
            if (language.getCode().equalsIgnoreCase(code)) {
                selected = language;
                break;
            }
            if (language.getCode().equalsIgnoreCase("en")) {selected = language;}
        }
        setCurrentLanguageUID(selected.getUID());
    }

    public void setDefaultColor(int color) {defaultColor = color;}
    public void setCurrentLanguageUID(String uid) {currentLanguageUID = uid;}
    public void setCurrentPumpFamilyUID(String uid) {currentPumpFamilyUID = uid;}

    /**
     * Welcome.getAppColor gives white when the document has no colour; then the default applies.
     */
    public int getPrimaryColor() {
        int appColor = Welcome.getAppColor();
        return appColor != Color.WHITE ? appColor : defaultColor;
    }

    public Welcome getWelcome() {return Welcome;}
    public List<Language> getLanguages() {return Languages;}
    public List<BluetoothParameter> getBluetoothParameters() {return BluetoothParameters;}

    /**
     * The text in the current language, else the first text of the list; null for no list.
     */
    public String getTitleForCurrentLanguage(List<TitleLanguage> titleLanguages) {
        if (titleLanguages == null || titleLanguages.isEmpty()) {return null;}
        for (TitleLanguage titleLanguage : titleLanguages) {
            if (titleLanguage.getLanguageUID() != null && titleLanguage.getLanguageUID().equals(currentLanguageUID)) {
                return titleLanguage.getText();
            }
        }
        return titleLanguages.get(0).getText();
    }

    public String getTitleByUID(String uid) {
        Title title = find(Titles, uid, false);
        return title == null ? null : getTitleForCurrentLanguage(title.getTitleLanguages());
    }

    public String getTitleByName(String name) {
        Title title = find(Titles, name, true);
        return title == null ? null : getTitleForCurrentLanguage(title.getTitleLanguages());
    }

    public Resource getResourceByUID(String uid) {return find(Resources, uid, false);}
    public Resource getResourceByName(String name) {return find(Resources, name, true);}
    public BluetoothParameter getBluetoothParameterByUID(String uid) {return find(BluetoothParameters, uid, false);}
    public SelectableItemRef getSelectableItemRefByUID(String uid) {return find(SelectableItemRefs, uid, false);}

    /**
     * The first entry whose name (byName) or UID equals the key; null for a null or unknown key.
     */
    private static <T extends Base> T find(List<T> list, String key, boolean byName) {
        if (key != null) {
            for (T entry : list) {
                if (key.equals(byName ? entry.getName() : entry.getUID())) {return entry;}
            }
        }
        return null;
    }

    public List<BluetoothParameter> getBluetoothParametersByBluetoothID(short id, byte idSub) {
        List<BluetoothParameter> parameters = new ArrayList<>();
        for (BluetoothParameter parameter : BluetoothParameters) {
            if (parameter.getBluetoothId() == id && parameter.getBluetoothIdSub() == idSub) {parameters.add(parameter);}
        }
        return parameters;
    }

    /**
     * The communication state is the parameter with id 7105, sub 0; null when the document has none.
     */
    public BluetoothParameter getCommStateBluetoothParameter() {
        for (BluetoothParameter parameter : BluetoothParameters) {
            if (parameter.getBluetoothId() == 7105 && parameter.getBluetoothIdSub() == 0) {return parameter;}
        }
        return null;
    }

    public PumpFamily getPumpFamilyByCode(int code) {
        for (PumpFamily pumpFamily : PumpFamilies) {
            if (pumpFamily.getReferenceCode() == code) {return pumpFamily;}
        }
        return null;
    }

    public Template getCurrentTemplate() {
        for (Template template : Templates) {
            if (template.getPumpFamilyUID() != null && template.getPumpFamilyUID().equals(currentPumpFamilyUID)) {return template;}
        }
        return null;
    }

    /**
     * The fault text of the current pump family in the current language; "" for an unknown code.
     */
    public String getFaultByCode(int code) {
        for (PumpFaultsList faultsList : PumpFaultsLists) {
            if (faultsList.getPumpFamilyUID().equals(currentPumpFamilyUID)) {
                for (Fault fault : faultsList.getFaults()) {
                    if (fault.getFaultCode() == code) {return getTitleForCurrentLanguage(fault.getTitleLanguages());}
                }
            }
        }
        return "";
    }

    /**
     * The text for a code of a text reference of the current pump family; null when there is none.
     */
    public String getTextByRefAndCode(int textRefValue, int textCode) {
        for (PumpTextRefsList textRefsList : PumpTextRefsLists) {
            if (textRefsList.getPumpFamilyUID().equals(currentPumpFamilyUID)) {
                for (TextRef textRef : textRefsList.getTextRefs()) {
                    if (textRef.getTextRefValue() != textRefValue) {continue;}
                    for (Text text : textRef.getTexts()) {
                        if (text.getTextCode() == textCode) {return getTitleForCurrentLanguage(text.getTitleLanguages());}
                    }
                }
            }
        }
        return null;
    }
}
