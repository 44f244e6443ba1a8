/*
 * Editable parameter row. It shows a device value the way its parent view does. On tap it opens a
 * dialog where the user types a new integer, which is checked against an allowed list or a min/max
 * range and then queued as a write through MenuActivity.addWriteInterrupt using writeId and
 * writeIdSub. Whether the row can be tapped is recomputed on each value update from two inputs: a
 * separate disabling parameter (disableId compared with disableMinValue) and bit 1 of the
 * Bluetooth communication-state parameter. The dialog and its text watcher read the allowed list,
 * the bounds and the write ids when they run, so the setters take effect on the next tap.
 */
package com.selverel.pumpcontrolapp.menuelements;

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

import de.lantatia.ic_sds.AppStart;
import de.lantatia.ic_sds.BluetoothParameter;

import java.util.List;
import java.util.Locale;

public class InView extends OutView implements View.OnClickListener {

    private List<Integer> allowedValues; // values you can change to
    private int minValue = -1, maxValue = -1; // if only certain interval is allowed to change to

    private short disableId = 0; // id of the parameter whose value disables writing
    private int disableMinValue = 0; // the minimum value which disables the parameter
    private boolean disable = false; // True when disableId variable is at least the min value

    /**
     * Target of the write queued when the dialog's OK button is pressed; writeIdSub is passed
     * alongside it as the sub index.
     */
    private short writeId = 0;
    private byte writeIdSub = 0;

    public InView(Context context) {
        super(context);
    }

    public InView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAllowedValuesList(List<Integer> allowedValues) {
        this.allowedValues = allowedValues;
    }

    /**
     * Choosing a disable id starts the row disabled. It stays disabled until onValueChanged
     * receives a value for that id and compares it with disableMinValue.
     */
    public void setDisableId(short disableId) {
        this.disableId = disableId;
        this.disable = true;
    }

    public void setDisableMinValue(int disableMinValue) {
        this.disableMinValue = disableMinValue;
    }

    public void setWriteId(short writeId) {
        this.writeId = writeId;
    }

    public void setWriteIdSub(byte writeIdSub) {
        this.writeIdSub = writeIdSub;
    }

    /**
     * A bound of -1 means that side is unchecked, both in the dialog title text and in the text
     * watcher's range test.
     */
    public void setBounds(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public void setIsVisible(boolean isVisible) {
        super.setIsVisible(isVisible);
        // A hidden row shows the placeholder "---" in the default color and cannot be tapped.
        if (!isVisible) {
            setInfoText("---");
            setTextColor(COLOR_DEFAULT);
            setEnabled(false);
        }
    }

    @Override
    public void setTextColor(int textColor) {
        // The chosen color is stored in the inherited field before it is applied; any constant not
        // listed falls back to the default text color.
        this.color = textColor;

        switch (textColor) {
            case COLOR_DEFAULT:
                valueView.setTextColor(createTextColor());
                break;
            case COLOR_GREEN:
                valueView.setTextColor(greenColor);
                break;
            case COLOR_RED:
                valueView.setTextColor(redColor);
                break;
            case COLOR_ORANGE:
                valueView.setTextColor(orangeColor);
                break;
            default:
                valueView.setTextColor(createTextColor());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The inner value view is only toggled while the parameter id is available, so a row
        // marked "###" by onIdAvailabilityChanged keeps its disabled look.
        if (valueView != null && idAvailable) {
            valueView.setEnabled(enabled);
        }
    }

    @Override
    public void onClick(final View v) {
        LayoutInflater layoutInflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = layoutInflater.inflate(R.layout.dialog_set_value, null);

        final TextView tvCurrentValueTitle = (TextView) dialogLayout.findViewById(R.id.tvCurrentValueTitle);
        final TextView tvCurrentValueValue = (TextView) dialogLayout.findViewById(R.id.tvCurrentValueValue);
        final TextView tvNewValueUnit = (TextView) dialogLayout.findViewById(R.id.tvNewValueUnit);
        final TextView tvNewValueTitle = (TextView) dialogLayout.findViewById(R.id.tvNewValueTitle);
        final TextView tvNewValueError = (TextView) dialogLayout.findViewById(R.id.tvNewValueError);
        final EditText etNewValue = (EditText) dialogLayout.findViewById(R.id.etNewValueValue);

        tvCurrentValueTitle.setText(AppStart.getStaticInstance().getTitleByName("current_value"));
        tvCurrentValueValue.setText(this.valueString);

        String newValueTitle = AppStart.getStaticInstance().getTitleByName("new_value");

        // The allowed list takes precedence over bounds. For example, list [1, 2, 3] gives the
        // "new_value" title, then " (", the "allowed_values_info" text, " 1, 2, 3)". Bounds only
        // add their hint when no list is set.
        if (allowedValues != null && allowedValues.size() > 0) {
            String allowedValuesInfo = AppStart.getStaticInstance().getTitleByName("allowed_values_info");

            StringBuilder sb = new StringBuilder(newValueTitle + " (" + allowedValuesInfo + " ");
            for (int i : allowedValues) {
                sb.append(i + ", ");
            }
            sb.delete(sb.length() - 2, sb.length()); // delete last space and comma
            sb.append(")");

            newValueTitle = sb.toString();
        } else if (minValue != -1 && maxValue != -1) {
            newValueTitle += " (" + String.format(AppStart.getStaticInstance().getTitleByName("min_and_max_value_info"), minValue, maxValue) + ")";
        } else if (minValue != -1) {
            newValueTitle += " (" + String.format(AppStart.getStaticInstance().getTitleByName("min_value_info"), minValue) + ")";
        } else if (maxValue != -1) {
            newValueTitle += " (" + String.format(AppStart.getStaticInstance().getTitleByName("max_value_info"), maxValue) + ")";
        }

        tvNewValueTitle.setText(newValueTitle);

        tvNewValueUnit.setText(this.unit);
        // Measuring with a zero spec (unspecified size) gives the unit label's natural width,
        // which the next lines use as the edit field's right padding so typed digits do not run
        // under the unit text.
        tvNewValueUnit.measure(0, 0);

        etNewValue.getBackground().setColorFilter(getColor(), PorterDuff.Mode.SRC_ATOP);
        etNewValue.setPadding(etNewValue.getPaddingLeft(), etNewValue.getPaddingTop(), tvNewValueUnit.getMeasuredWidth(), etNewValue.getPaddingBottom());
        etNewValue.setHint(AppStart.getStaticInstance().getTitleByName("new_value"));

        CustomDialog.Builder builder = new CustomDialog.Builder(v.getContext())
                .setTitle(getTitle())
                .setColor(getColor())
                .setView(dialogLayout);

        builder.setPositiveButton(AppStart.getStaticInstance().getTitleByName("ok"),
                new CustomDialog.ButtonCallback() {
                    @Override
                    public boolean onButtonClick(CustomDialog dialog) {
                        // Any parse or cast failure is printed and swallowed, and the callback
                        // still returns true; the OK button is only enabled once the watcher below
                        // has accepted the text.
                        try {
                            ((MenuActivity) getContext()).addWriteInterrupt(writeId, writeIdSub, Integer.parseInt(etNewValue.getText().toString()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
        builder.setNegativeButton(AppStart.getStaticInstance().getTitleByName("cancel").toUpperCase(Locale.getDefault()), null);

        final CustomDialog dialog = builder.show();
        // OK starts disabled because the field starts empty, which the watcher also treats as not
        // submittable.
        dialog.getPositiveButton().setEnabled(false);

        etNewValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that doesn't parse as an int, such as "-", "1.5" or a number beyond int
                // range, stays null and is shown as invalid.
                Integer enteredValue = null;
                try {
                    enteredValue = Integer.parseInt(s.toString());
                } catch (Exception e) {
                    // not a number, stays null
                }

                // Four outcomes are possible: unparseable text, a value outside the list, a value
                // outside the bounds (each shown in red with OK disabled), or an accepted value
                // that restores the normal colors and enables OK.
                if (s.length() > 0) {
                    if (enteredValue == null) {
                        // invalid value
                        tvNewValueTitle.setTextColor(getResources().getColor(R.color.bit_red));
                        etNewValue.getBackground().setColorFilter(getResources().getColor(R.color.bit_red), PorterDuff.Mode.SRC_ATOP);
                        tvNewValueError.setText(AppStart.getStaticInstance().getTitleByName("invalid_value"));
                        tvNewValueError.setVisibility(View.VISIBLE);
                        dialog.getPositiveButton().setEnabled(false);
                    } else {
                        if (allowedValues != null && allowedValues.size() > 0) {
                            if (!allowedValues.contains(enteredValue)) { // compared as Integer values
                                tvNewValueTitle.setTextColor(getResources().getColor(R.color.bit_red));
                                etNewValue.getBackground().setColorFilter(getResources().getColor(R.color.bit_red), PorterDuff.Mode.SRC_ATOP);
                                tvNewValueError.setText(AppStart.getStaticInstance().getTitleByName("value_not_allowed"));
                                tvNewValueError.setVisibility(View.VISIBLE);
                                dialog.getPositiveButton().setEnabled(false);
                            } else {
                                tvNewValueTitle.setTextColor(createTextColor());
                                etNewValue.getBackground().setColorFilter(getColor(), PorterDuff.Mode.SRC_ATOP);
                                tvNewValueError.setVisibility(View.INVISIBLE);
                                dialog.getPositiveButton().setEnabled(true);
                            }
                        } else {
                            // Each bound is skipped when it is -1. With min 0 and max 100, "150"
                            // fails the second test and is reported out of bounds, while "50"
                            // passes both and enables OK.
                            if ((enteredValue < minValue && minValue != -1) || (enteredValue > maxValue && maxValue != -1)) {
                                tvNewValueTitle.setTextColor(getResources().getColor(R.color.bit_red));
                                etNewValue.getBackground().setColorFilter(getResources().getColor(R.color.bit_red), PorterDuff.Mode.SRC_ATOP);
                                tvNewValueError.setText(AppStart.getStaticInstance().getTitleByName("value_out_of_bounds"));
                                tvNewValueError.setVisibility(View.VISIBLE);
                                dialog.getPositiveButton().setEnabled(false);
                            } else {
                                tvNewValueTitle.setTextColor(createTextColor());
                                etNewValue.getBackground().setColorFilter(getColor(), PorterDuff.Mode.SRC_ATOP);
                                tvNewValueError.setVisibility(View.INVISIBLE);
                                dialog.getPositiveButton().setEnabled(true);
                            }
                        }
                    }
                } else { // len = 0, empty
                    tvNewValueTitle.setTextColor(createTextColor());
                    etNewValue.getBackground().setColorFilter(getColor(), PorterDuff.Mode.SRC_ATOP);
                    tvNewValueError.setVisibility(View.INVISIBLE);
                    dialog.getPositiveButton().setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Focus changes reset the title color to normal or grey, which also overrides a red error
        // color set by the watcher until the next edit.
        etNewValue.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    tvNewValueTitle.setTextColor(createTextColor());
                } else {
                    tvNewValueTitle.setTextColor(getResources().getColor(R.color.black_54));
                }
            }
        });
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        // The row acts as its own click listener, so any tap on it runs onClick and opens the
        // dialog.
        setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_pressed));

        setClickable(true);
        setOnClickListener(this);
    }

    @Override
    protected void updateColors() {
        valueView.setTextColor(createTextColor());
    }

    @Override
    public void onDataChanged(short id, byte offset, byte dataLen, byte[] data, float decFactor, long hex) {
        // Data for the disabling parameter only affects enabling, so it must not overwrite the
        // displayed value, unit factor or raw value.
        if (id == disableId) {
            return;
        }
        resetInfoText();
        this.dataLength = dataLen;
        this.unitFactor = decFactor;
        this.rawValue = hex;
        setData(data);
    }

    @Override
    public void onValueChanged(short id, byte idSub, float value) {
        super.onValueChanged(id, idSub, value);
        BluetoothParameter pBT = AppStart.getStaticInstance().getCommStateBluetoothParameter();
        // This first check uses the stored disable flag. If the update is for disableId itself,
        // the block below recomputes the flag and applies the result again.
        if (disable || pBT == null || !pBT.isBitSet(1)) {
            setEnabled(false);
        } else {
            setEnabled(true);
        }

        if (id == disableId) {
            // The float is truncated before comparing. For example, 2.7 becomes 2, and with
            // disableMinValue 3 the row is not disabled by it.
            this.disable = (long) value >= disableMinValue;
            if (disable || pBT == null || !pBT.isBitSet(1)) {
                setEnabled(false);
            } else {
                setEnabled(true);
            }
        }
    }

    @Override
    public void onIdAvailabilityChanged(short id, byte subId, boolean available) {
        // Hint: do not change the available variable at the disable id because disable id does not need to be always available
        if (id != disableId) {
            idAvailable = available;
        }

        // Losing the disabling parameter lifts its block. Losing any other id shows "###" and
        // disables the row.
        if (!available) {
            if (id == disableId) {
                this.disable = false;
            } else {
                setInfoText("###");
                setEnabled(false);
            }
        }
    }
}
