package com.selverel.pumpcontrolapp.menuelements.contentboxitems;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selverel.pumpcontrolapp.CustomDialog;
import com.selverel.pumpcontrolapp.MenuActivity;
import com.selverel.pumpcontrolapp.R;

import de.lantatia.ic_sds.AppStart;

import java.util.Locale;

/**
 * Row with a checkbox bound to one controller attribute. An add-menu type of 1 or 2 requires
 * confirmation before switching on.
 */
public class ToggleView extends ContentBoxItemView {

    // Die View, die die obere Trennlinie anzeigt
    protected View dividerTop;
    // Die View, die den Titel anzeigt
    protected TextView titleView;
    // Die View, die den aktuellen Wert anzeigt (true/false)
    protected CheckBox checkBox;

    // Der Typ fuer das AddMenu
    private int addMenuType = 0;

    // Die Id und Sub-Id fuer den Write-Interrupt:
    private short writeId = 0;
    private byte writeIdSub = 0;

    public ToggleView(Context context) {
        super(context);
        init(context);
    }

    public ToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ToggleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    // --------------------------------------------------
    // Initialisierung der View:

    @Override
    protected void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_contentbox_toggle, this, true);

        dividerTop = findViewById(R.id.vToggleDividerTop);
        titleView = findViewById(R.id.tvToggleTitle);
        checkBox = findViewById(R.id.cbToggleValue);

        // Setze den OnClickListener
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox has already toggled when this runs, so isChecked is the new state.
                // Switching off, or any toggle without an add-menu, writes the new state at once.
                if (addMenuType == 0 || !checkBox.isChecked()) {
                    doWriteInterrupt(checkBox.isChecked() ? 1 : 0);
                } else {
                    // Untersuche den Menu-Typ:
                    if (addMenuType == 1 || addMenuType == 2) {
                        // Der User muss eine Bestaetigung eingeben:
                        checkBox.setChecked(!checkBox.isChecked());

                        String addMenuTitle = AppStart
                                .getStaticInstance()
                                .getTitleByName("AddMenu_type_" + addMenuType + "_Text_1");
                        String addMenuDescription = AppStart
                                .getStaticInstance()
                                .getTitleByName("AddMenu_type_" + addMenuType + "_Text_2");

                        String dialogMessage = addMenuTitle;
                        // The description is appended after a blank line only when it holds more
                        // than whitespace.
                        if (addMenuDescription != null && addMenuDescription.trim().length() > 0) {
                            dialogMessage += "\n\n" + addMenuDescription;
                        }

                        CustomDialog.Builder builder = new CustomDialog.Builder(view.getContext())
                                .setMessage(dialogMessage)
                                .setColor(AppStart.getStaticInstance().getPrimaryColor());
                        builder.setPositiveButton(AppStart.getStaticInstance().getTitleByName("yes").toUpperCase(Locale.getDefault()),
                                new CustomDialog.ButtonCallback() {
                                    @Override
                                    public boolean onButtonClick(CustomDialog customDialog) {
                                        // The box is still unchecked at this point, so this writes
                                        // 1.
                                        doWriteInterrupt(checkBox.isChecked() ? 0 : 1);
                                        return true;
                                    }
                                });
                        builder.setNegativeButton(AppStart.getStaticInstance().getTitleByName("no").toUpperCase(Locale.getDefault()),
                                null);

                        // Setze die Farbe auf "rot" fuer den negativen Button
                        CustomDialog dialog = builder.show();
                        dialog.getNegativeButton().setTextColor(ContextCompat.getColor(
                                view.getContext(),
                                R.color.bit_red
                        ));
                    }

                }
            }
        });
    }

    /**
     * Fuehrt einen Write-Interrupt aus.
     */
    private void doWriteInterrupt(int newIntValue) {
        try {
            ((MenuActivity) getContext()).addWriteInterrupt(writeId, writeIdSub, newIntValue);
        } catch (Exception e) {
            // A context that is not a MenuActivity, or any failure while queuing, is only logged.
            // No write happens, and the checkbox keeps its current state.
            e.printStackTrace();
        }
    }

    /**
     * Setzt die Id und AttributId des Attributs, auf dem dieser View ein Write ausführen muss.
     *
     * @param writeId    Die Id des WriteAttributs
     * @param writeIdSub Die SubId des WriteAttributs
     */
    public void setWriteId(short writeId, byte writeIdSub) {
        this.writeId = writeId;
        this.writeIdSub = writeIdSub;
    }

    /**
     * Setzt den Wert, dass das Element in einer bestimmten Gruppe das erste Element sein soll.
     */
    @Override
    public void setIsTopElement(boolean isTopElement) {
        dividerTop.setVisibility(isTopElement ? GONE : VISIBLE);
    }

    // --------------------------------------------------
    // Getter und Setter der Elemente:

    /**
     * Setzt den Aktuellen Wert fuer die View
     *
     * @param actualValue Der Aktuelle Wert als Long
     */
    @Override
    public void setActualValue(long actualValue) {
        // Any positive value checks the box; zero and negative values uncheck it.
        checkBox.setChecked(actualValue > 0);
    }

    /**
     * Nur Interface-Bedienung
     *
     * @param minValue
     */
    @Override
    public void setMinValue(long minValue) {
        // Nicht gebraucht
    }

    /**
     * Nur Interface-Bedienung
     *
     * @param maxValue
     */
    @Override
    public void setMaxValue(long maxValue) {
        // Nicht gebraucht
    }

    /**
     * Nur Interface-Bedienung.
     *
     * @param scale
     */
    @Override
    public void setScale(long scale) {
        // Nicht gebraucht
    }

    /**
     * Setzt den Text fuer die View.
     *
     * @param textCode Der Code des Textes als Long
     */
    @Override
    public void setText(long textCode) {
        titleView.setText(AppStart.getStaticInstance().getTextByRefAndCode(textRefValue, (int) textCode));
    }

    /**
     * Setzt den Status des Elements
     *
     * @param state Der Status als Long
     */
    @Override
    public void setState(long state) {
        // Bit 1 (value 2) decides whether the checkbox can be toggled. The rest of the row is not
        // affected.
        boolean validToggle = (((state >> 1) & 1) == 1);
        checkBox.setEnabled(validToggle);
    }

    /**
     * Setzt den Typ des Zusatzmenues
     *
     * @param addMenu Der AddMenu-Typ als Long
     */
    @Override
    public void setAddMenu(long addMenu) {
        this.addMenuType = (int) addMenu;
    }
}
