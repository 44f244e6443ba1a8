/*
 * Shows a controller parameter as a tappable row and lets the user write a new value to it through
 * a dialog. The setters inherited from ContentBoxItemView store the raw value, limits, scale,
 * title and state. setWriteId names the attribute to write. Tapping the row runs onClick, which
 * builds the dialog and checks each edit against the raw min/max. OK is enabled only for an
 * in-range number. Pressing OK converts the entry back to a raw integer and passes it to
 * MenuActivity.addWriteInterrupt. Min, max and scale are read only when the dialog opens or the
 * text changes, so they must be set before the user taps.
 */
package com.selverel.pumpcontrolapp.menuelements.contentboxitems;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selverel.pumpcontrolapp.CustomDialog;
import com.selverel.pumpcontrolapp.MenuActivity;
import com.selverel.pumpcontrolapp.R;
import com.selverel.pumpcontrolapp.menuelements.MenuElementView;

import de.lantatia.ic_sds.AppStart;

import java.util.Locale;

/**
 * Implements the click listener itself, because init registers this whole row as the tap target
 * for opening the dialog.
 */
public class ParaValueView extends ContentBoxItemView implements View.OnClickListener {

    // Die View, die die obere Trennlinie anzeigt
    protected View dividerTop;
    // Die View, die den Titel anzeigt
    protected TextView titleView;
    // Die View, die den aktuellen Wert anzeigt
    protected TextView valueView;
    // Der ursprüngliche, unberechnete Wert
    private long rawActualValue = 0;

    // Der ursprüngliche, unberechnete Minimalwert
    private long rawMinValue = 0;
    // Der ursprüngliche, unberechnete Maximalwert
    private long rawMaxValue = 0;

    // Die Anzahl der Nachkommastellen; der Rohwert wird durch 10^scale geteilt, um die Anzeigezahl zu erhalten
    private int scale = 0;

    // Der Titel fuer diesen View
    private String titleString = "";

    // Id und AttributId, mit dessen Hilfe Werte an den Pump-Controller geschrieben werden koennen.
    private short writeId = 0;
    /**
     * Both ids stay 0 until setWriteId is called; they are read only when OK is pressed.
     */
    private byte writeIdSub = 0;

    public ParaValueView(Context context) {
        super(context);
        // The child view fields are null until init has inflated the layout, and every setter that
        // touches a view depends on this.
        init(context);
    }

    public ParaValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ParaValueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    // --------------------------------------------------
    // Initialisierungsmethoden:

    @Override
    protected void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children become children of this row and the
        // findViewById calls below find them.
        inflater.inflate(R.layout.view_contentbox_paravalue, this, true);

        dividerTop = findViewById(R.id.vParaValueDividerTop);
        titleView = findViewById(R.id.tvParaValueTitle);
        valueView = findViewById(R.id.tvParaValueValue);

        // The app-wide primary color is fetched once here for the value text; onClick fetches it
        // again for the dialog.
        int primaryColor = AppStart.getStaticInstance().getPrimaryColor();

        // Setze die Textfarbe fuer den Wert:
        valueView.setTextColor(MenuElementView.createTextColor(primaryColor));
        // Setze den Hintergrund:
        setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_pressed));
        // Together with the pressed-state background, this makes the entire row react to taps
        // rather than only its text.
        setClickable(true);
        setOnClickListener(this);

    }

    // --------------------------------------------------
    // --------------------------------------------------
    // Dialogmethoden

    @Override
    public void onClick(View view) {
        // Den Dialog aufbauen:
        LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the dialog builder receives this view through setView.
        final View dialog = inflater.inflate(R.layout.dialog_set_value, null);

        final TextView tvCurrentValueTitle = dialog.findViewById(R.id.tvCurrentValueTitle);
        final TextView tvCurrentValueValue = dialog.findViewById(R.id.tvCurrentValueValue);
        final TextView tvNewValueUnit = dialog.findViewById(R.id.tvNewValueUnit);
        final TextView tvNewValueTitle = dialog.findViewById(R.id.tvNewValueTitle);
        final TextView tvNewValueError = dialog.findViewById(R.id.tvNewValueError);
        final EditText etNewValue = dialog.findViewById(R.id.etNewValueValue);

        tvCurrentValueTitle.setText(AppStart.getStaticInstance().getTitleByName("ActualValue"));
        // Uses the same scaled formatting as the row, so the dialog and the list show identical
        // text.
        tvCurrentValueValue.setText(getScaledValueString(rawActualValue));
        String minMaxValuesText = AppStart.getStaticInstance().getTitleByName("MinMaxValueInfo");
        if (minMaxValuesText != null && minMaxValuesText.length() > 0) {
            // The localized template receives the limits formatted with the current scale, e.g.
            // raw 0 and 500 at scale 1 become "0.0" and "50.0" with the locale's separator.
            minMaxValuesText = String.format(minMaxValuesText,
                    getScaledValueString(rawMinValue),
                    getScaledValueString(rawMaxValue));
        }
        tvNewValueTitle.setText(AppStart.getStaticInstance().getTitleByName("NewValue") + " (" + minMaxValuesText + ")");
        tvNewValueUnit.setVisibility(GONE);

        int primaryColor = AppStart.getStaticInstance().getPrimaryColor();
        // Tints the input's background with the primary color; the text watcher later switches
        // between this tint and red.
        etNewValue.getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
        etNewValue.setHint(AppStart.getStaticInstance().getTitleByName("NewValue"));

        CustomDialog.Builder builder = new CustomDialog.Builder(view.getContext())
                .setTitle(titleString)
                .setColor(primaryColor)
                .setView(dialog);

        builder.setPositiveButton(
                AppStart.getStaticInstance().getTitleByName("ok"),
                new CustomDialog.ButtonCallback() {
                    @Override
                    public boolean onButtonClick(CustomDialog customDialog) {
                        // Schicke einen Write-Interrupt an den Pump-Controller;
                        try {
                            // Commas are turned into dots so both decimal separators parse. The
                            // value is rounded, so "0.29" at scale 2 gives 29 although the float
                            // holds 0.28999..., and "12.349" gives 1235.
                            float userValue = Float.parseFloat(etNewValue.getText().toString().replace(",", "."));
                            int rawValue = (int) Math.round(userValue * Math.pow(10, scale));
                            ((MenuActivity) getContext()).addWriteInterrupt(writeId, writeIdSub, rawValue);
                        } catch (Exception e) {
                            // An unparsable entry, or a context that is not a MenuActivity (a
                            // ClassCastException), is only logged and no write is queued; the
                            // callback returns true either way.
                            e.printStackTrace();
                        }

                        return true;
                    }
                });
        // A null callback means the cancel button triggers no action from this view.
        builder.setNegativeButton(AppStart.getStaticInstance().getTitleByName("cancel").toUpperCase(Locale.getDefault()), null);

        // show returns the dialog instance, which the listeners below need to enable or disable
        // the OK button; right after showing, OK is disabled until a valid entry arrives.
        final CustomDialog dialogToShow = builder.show();

        // Setze den "OK"-Button standardmaessig auf disabled und aktiviere ihn spaeter, wenn der eingegebene Wert auch passt.
        dialogToShow.getPositiveButton().setEnabled(false);

        // Validation runs on every keystroke and updates the title color, the input tint, the
        // error text and the OK button's enabled state together.
        etNewValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence.length() > 0) {
                    double userValue;
                    double calcScale;
                    try {
                        // Commas are turned into dots, so "12,5" and "12.5" parse the same; the
                        // float result is widened to double.
                        userValue = Float.parseFloat(charSequence.toString().replace(",", "."));
                        calcScale = Math.pow(10, scale);
                    } catch (Exception e) {
                        // Falsches Zahlenformat
                        tvNewValueTitle.setTextColor(getResources().getColor(R.color.bit_red));
                        // Entries that Float.parseFloat rejects, such as "-" or "1.2.3", turn the
                        // field red and show the invalid-value text.
                        etNewValue.getBackground().setColorFilter(getResources().getColor(R.color.bit_red), PorterDuff.Mode.SRC_ATOP);
                        tvNewValueError.setText(AppStart.getStaticInstance().getTitleByName("InvalidValue"));
                        tvNewValueError.setVisibility(VISIBLE);

                        dialogToShow.getPositiveButton().setEnabled(false);
                        return;
                    }
                    // Example at scale 1 with limits 0 and 500: "12,5" gives round(12.5 * 10) =
                    // 125 and is accepted, while "60" gives 600 and is rejected.
                    int userIntValue = (int) Math.round(userValue * calcScale);
                    // The limits are inclusive and are compared in raw units, not in the displayed
                    // scaled units.
                    if (userIntValue < rawMinValue || userIntValue > rawMaxValue) {
                        tvNewValueTitle.setTextColor(getResources().getColor(R.color.bit_red));
                        etNewValue.getBackground().setColorFilter(getResources().getColor(R.color.bit_red), PorterDuff.Mode.SRC_ATOP);
                        tvNewValueError.setText(AppStart.getStaticInstance().getTitleByName("ValueOutOfBounds"));
                        tvNewValueError.setVisibility(VISIBLE);

                        dialogToShow.getPositiveButton().setEnabled(false);
                    } else {
                        tvNewValueTitle.setTextColor(MenuElementView.createTextColor(primaryColor));
                        etNewValue.getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
                        // INVISIBLE rather than GONE keeps the error line's space in the layout.
                        tvNewValueError.setVisibility(INVISIBLE);

                        dialogToShow.getPositiveButton().setEnabled(true);
                    }
                } else {
                    // Kein Text eingegeben:
                    tvNewValueTitle.setTextColor(MenuElementView.createTextColor(primaryColor));
                    etNewValue.getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
                    tvNewValueError.setVisibility(INVISIBLE);

                    // Empty input resets the field to the neutral look but still leaves OK
                    // disabled.
                    dialogToShow.getPositiveButton().setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Focus changes affect only the title color: primary color while editing, grey otherwise.
        etNewValue.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Hat den Focus:
                    tvNewValueTitle.setTextColor(MenuElementView.createTextColor(primaryColor));
                } else {
                    tvNewValueTitle.setTextColor(getResources().getColor(R.color.black_54));
                }
            }
        });
    }


    // --------------------------------------------------
    // Setzen/Getter-Methoden:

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
        // The first row of a group hides its top divider, and every other row shows it.
        dividerTop.setVisibility(isTopElement ? GONE : VISIBLE);
    }

    /**
     * Scales 1 and 2 are formatted with that many decimals in the default locale, e.g. raw 1234 at
     * scale 2 gives "12.34", or "12,34" under a German locale. Any other scale, including 0,
     * returns the raw integer as it is.
     */
    private String getScaledValueString(long rawValue) {
        String actualValueString = String.valueOf(rawValue);
        switch (scale) {
            case 1:
                actualValueString = String.format(Locale.getDefault(), "%.1f", rawValue / 10.0f);
                break;
            case 2:
                actualValueString = String.format(Locale.getDefault(), "%.2f", rawValue / 100.0f);
                break;
        }
        return actualValueString;
    }

    // Setter fuer die Attribute:
    @Override
    public void setActualValue(long actualValue) {
        // The raw value is kept so the dialog and setScale can format it again later.
        rawActualValue = actualValue;
        valueView.setText(getScaledValueString(rawActualValue));
    }

    @Override
    public void setMinValue(long minValue) {
        // Stored unscaled; onTextChanged compares the scaled-back user entry against it.
        this.rawMinValue = minValue;
    }

    @Override
    public void setMaxValue(long maxValue) {
        // Stored unscaled, like the minimum, and used as the inclusive upper bound.
        this.rawMaxValue = maxValue;
    }

    @Override
    public void setText(long textCode) {
        // The text is looked up from the base class's textRefValue and the given code; it is also
        // kept as the dialog title.
        titleString = AppStart.getStaticInstance().getTextByRefAndCode(textRefValue, (int) textCode);
        titleView.setText(titleString);
    }

    @Override
    public void setState(long state) {
        // Only bit 1 (value 2) of the state counts: state 3 enables the row, while state 1 or 4
        // disables it.
        boolean stateBit = (((state >> 1) & 1) == 1);
        setEnabled(stateBit);
        valueView.setEnabled(stateBit);
    }

    @Override
    public void setScale(long scale) {
        // Redisplays the stored raw value, so setActualValue and setScale give the same display
        // whichever is called first.
        this.scale = (int) scale;
        valueView.setText(getScaledValueString(rawActualValue));
    }

    /**
     * This row has no additional menu, so the type is ignored.
     */
    @Override
    public void setAddMenu(long addMenu) {
    }
}
