/*
 * Shows three device parameters on one row as "NN-NNNNNN-NN" and lets the user write all three
 * through one dialog. onDataChanged stores each value by matching its write id, and the text is
 * drawn only once all three have arrived. onValueChanged and onIdAvailabilityChanged decide
 * whether the row is enabled from three things: the enable parameter compared with enableMinValue,
 * bit 1 of the communication state, and availability of all three ids. A click opens a dialog with
 * three fields whose TextWatchers share valuesStatus to gate the OK button. Confirming queues one
 * write per field through MenuActivity.addWriteInterrupt.
 */
package com.selverel.pumpcontrolapp.menuelements;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selverel.pumpcontrolapp.CustomDialog;
import com.selverel.pumpcontrolapp.MenuActivity;
import com.selverel.pumpcontrolapp.R;

import de.lantatia.ic_sds.AppStart;
import de.lantatia.ic_sds.BluetoothParameter;

import java.util.Locale;

public class TripleInView extends OutView implements View.OnClickListener {

	/**
	 * Inclusive bounds per field, indexed 0 to 2. With the defaults, only -1 passes the dialog's
	 * range check, so setBounds is needed for real input.
	 */
	private int[] minValues = { -1, -1, -1};
	private int[] maxValues = { -1, -1, -1};
	/**
	 * Validation state per field, shared by the dialog's watchers: 0 valid, 1 empty, 2 unparsable
	 * or out of range. OK is enabled only when all three are 0, and the title and error text are
	 * reset only while none is 2.
	 */
	private int[] valuesStatus = { 1, 1, 1};

	private ColorStateList colorStateList;

	/**
	 * Parameter id and sub-index written for the first field. The id is also what incoming data
	 * and availability updates are matched against, and the sub-index is not.
	 */
	private short writeId1 = 0;
	private byte writeIdSub1 = 0;
	private short writeId2 = 0;
	private byte writeIdSub2 = 0;
	private short writeId3 = 0;
	private byte writeIdSub3 = 0;

	/**
	 * Parameter whose value sets enable in onValueChanged when it reaches enableMinValue.
	 */
	protected short enableId = 0;
	private boolean enable = false;

	private long value1 = 0, value2 = 0, value3 = 0;
	/**
	 * Set by incoming data or by availability changes. The value text is rendered, and the row
	 * enabled, only when all three are true.
	 */
	private boolean available1 = false, available2 = false, available3 = false;

	protected int enableMinValue = 0;

	public TripleInView(Context context) {
		super(context);
	}

	public TripleInView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TripleInView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setWriteId1(short writeId, byte writeIdSub) {
		this.writeId1 = writeId;
		this.writeIdSub1 = writeIdSub;
	}

	public void setWriteId2(short writeId, byte writeIdSub) {
		this.writeId2 = writeId;
		this.writeIdSub2 = writeIdSub;
	}

	public void setWriteId3(short writeId, byte writeIdSub) {
		this.writeId3 = writeId;
		this.writeIdSub3 = writeIdSub;
	}

	public void setEnableId(short enableId) {
		this.enableId = enableId;
	}

	public void setEnableMinValue(int minValue) {
		this.enableMinValue = minValue;
	}

	/**
	 * part must be 0, 1 or 2; any other index throws ArrayIndexOutOfBoundsException.
	 */
	public void setBounds(int part, int minValue, int maxValue) {
		minValues[part] = minValue;
		maxValues[part] = maxValue;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	@Override
	public void setIsVisible(boolean _isVisible) {
		super.setIsVisible(_isVisible);
		// A hidden row shows "---" in the default colors and is disabled.
		if(!_isVisible) {
			setInfoText("---");
			setTextColor(COLOR_DEFAULT);
			setEnabled(false);
		}
	}

	@Override
	public void setTextColor(int color) {
		this.color = color;

		// 0: default, 1: green, 2: red, 3: orange
		switch (color) {
			case COLOR_DEFAULT:
				valueView.setTextColor(getColorStateList());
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
				valueView.setTextColor(getColorStateList());
				break;
		}
	}

	/**
	 * Built lazily and cached. The disabled state uses black_87 and every other state uses the
	 * app's primary color. ColorStateList takes the first matching entry, so the disabled entry
	 * must stay ahead of WILD_CARD.
	 */
	private ColorStateList getColorStateList() {
		if(colorStateList == null) {
			int[][] states = new int[][]{
					new int[]{-android.R.attr.state_enabled},		// disabled
					StateSet.WILD_CARD
			};

			int[] colors = new int[] {
					getResources().getColor(R.color.black_87),
					AppStart.getStaticInstance().getPrimaryColor()
			};

			colorStateList = new ColorStateList(states, colors);
		}

		return colorStateList;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The value text follows the row's enabled state, so the state-list color switches between
		// its disabled and enabled colors.
		if(valueView != null)
			valueView.setEnabled(enabled);
	}

	@Override
	public void onClick(View v) {
		LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_set_triplevalue, null);

		TextView tvNewValueTitle = (TextView) view.findViewById(R.id.tvNewValueTitle);
		TextView tvNewValueError = (TextView) view.findViewById(R.id.tvNewValueError);
		EditText etNewValue1 = (EditText) view.findViewById(R.id.etNewValue1Value);
		EditText etNewValue2 = (EditText) view.findViewById(R.id.etNewValue2Value);
		EditText etNewValue3 = (EditText) view.findViewById(R.id.etNewValue3Value);

		((TextView)view.findViewById(R.id.tvCurrentValueTitle)).setText(AppStart.getStaticInstance().getTitleByName("current_value"));
		((TextView)view.findViewById(R.id.tvCurrentValueValue)).setText(String.format(Locale.getDefault(), "%1$02d-%2$06d-%3$02d", value1, value2, value3));
		tvNewValueTitle.setText(AppStart.getStaticInstance().getTitleByName("new_value"));

		// The field underlines start in the row's color until a watcher recolors them.
		etNewValue1.getBackground().setColorFilter(getColor(), PorterDuff.Mode.SRC_ATOP);
		etNewValue2.getBackground().setColorFilter(getColor(), PorterDuff.Mode.SRC_ATOP);
		etNewValue3.getBackground().setColorFilter(getColor(), PorterDuff.Mode.SRC_ATOP);

		CustomDialog.Builder builder = new CustomDialog.Builder(v.getContext())
				.setTitle(getTitle())
				.setColor(getColor())
				.setView(view);

		// Parse failures are caught and logged, and true is returned in both paths. Fields are
		// parsed in order, so writes queued before a failing field have already been added.
		builder.setPositiveButton(AppStart.getStaticInstance().getTitleByName("ok"), new CustomDialog.ButtonCallback() {
			@Override
			public boolean onButtonClick(CustomDialog dialog) {
				try {
					((MenuActivity) getContext()).addWriteInterrupt(writeId1, writeIdSub1, Integer.parseInt(etNewValue1.getText().toString()));
					((MenuActivity) getContext()).addWriteInterrupt(writeId2, writeIdSub2, Integer.parseInt(etNewValue2.getText().toString()));
					((MenuActivity) getContext()).addWriteInterrupt(writeId3, writeIdSub3, Integer.parseInt(etNewValue3.getText().toString()));
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return true;
				}
			}
		});

		builder.setNegativeButton(AppStart.getStaticInstance().getTitleByName("cancel").toUpperCase(
				Locale.getDefault()), null);

		final CustomDialog customDialog = builder.show();

		// The array is shared across dialogs, so each new dialog resets all three fields to empty.
		// OK stays disabled until all three hold in-range numbers. The watchers are attached only
		// after this point.
		valuesStatus[0] = 1;
		valuesStatus[1] = 1;
		valuesStatus[2] = 1;
		customDialog.getPositiveButton().setEnabled(false);

		etNewValue1.addTextChangedListener(createTextWatcher(tvNewValueTitle, tvNewValueError, etNewValue1, customDialog, 0));
		etNewValue2.addTextChangedListener(createTextWatcher(tvNewValueTitle, tvNewValueError, etNewValue2, customDialog, 1));
		etNewValue3.addTextChangedListener(createTextWatcher(tvNewValueTitle, tvNewValueError, etNewValue3, customDialog, 2));

		// Focus recolors the title only while no field is in error, so a red error title is not
		// overwritten by a focus change.
		View.OnFocusChangeListener flistener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(valuesStatus[0] <= 1 && valuesStatus[1] <= 1 && valuesStatus[2] <= 1) {
					if(hasFocus)
						tvNewValueTitle.setTextColor(createTextColor());
					else
						tvNewValueTitle.setTextColor(getResources().getColor(R.color.black_54));
				}
			}
		};

		etNewValue1.setOnFocusChangeListener(flistener);
		etNewValue2.setOnFocusChangeListener(flistener);
		etNewValue3.setOnFocusChangeListener(flistener);
	}

	/**
	 * Builds the watcher for field index _part. All its work is in onTextChanged, which updates
	 * that field's status and underline and may toggle the shared title, error text and OK button.
	 */
	private TextWatcher createTextWatcher(final TextView tvNewValueTitle, final TextView tvNewValueError, final EditText etNewValue, final CustomDialog dialog, final int _part) {
		return new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int primary = AppStart.getStaticInstance().getPrimaryColor();

				if (s.length() > 0) {
					// Check, if text is in bounds
					int value;
					try {
						// parseInt fails on non-digits and on values outside int range, such as
						// "99999999999".
						value = Integer.parseInt(s.toString());
					} catch (Exception e) {
						valuesStatus[_part] = 2;
						tvNewValueTitle.setTextColor(getResources().getColor(R.color.bit_red));
						etNewValue.getBackground().setColorFilter(getResources().getColor(R.color.bit_red), PorterDuff.Mode.SRC_ATOP);
						tvNewValueError.setText(AppStart.getStaticInstance().getTitleByName("InvalidValue"));
						tvNewValueError.setVisibility(View.VISIBLE);

						dialog.getPositiveButton().setEnabled(false);
						return;
					}
					// For example, with bounds 0..99, typing "42" sets this field to 0. OK is
					// enabled only if the other two fields are also 0.
					if (value >= minValues[_part] && value <= maxValues[_part]) {
						valuesStatus[_part] = 0;
						etNewValue.getBackground().setColorFilter(primary, PorterDuff.Mode.SRC_ATOP);

						// The title and error are cleared only when no other field is still in
						// error, so fixing one field does not hide another field's message.
						if(valuesStatus[0] <= 1 && valuesStatus[1] <= 1 && valuesStatus[2] <= 1) {
							tvNewValueTitle.setTextColor(createTextColor(primary));
							tvNewValueError.setVisibility(View.INVISIBLE);

							if(valuesStatus[0] <= 0 && valuesStatus[1] <= 0 && valuesStatus[2] <= 0)
								dialog.getPositiveButton().setEnabled(true);
						}
					} else {
						valuesStatus[_part] = 2;
						tvNewValueTitle.setTextColor(getResources().getColor(R.color.bit_red));
						etNewValue.getBackground().setColorFilter(getResources().getColor(R.color.bit_red), PorterDuff.Mode.SRC_ATOP);
						tvNewValueError.setText(AppStart.getStaticInstance().getTitleByName("ValueOutOfBounds"));
						tvNewValueError.setVisibility(View.VISIBLE);

						dialog.getPositiveButton().setEnabled(false);
					}
				} else {
					// An empty field is neutral rather than an error, but it still keeps OK
					// disabled.
					valuesStatus[_part] = 1;
					etNewValue.getBackground().setColorFilter(primary, PorterDuff.Mode.SRC_ATOP);

					if(valuesStatus[0] <= 1 && valuesStatus[1] <= 1 && valuesStatus[2] <= 1) {
						tvNewValueTitle.setTextColor(createTextColor(primary));
						tvNewValueError.setVisibility(View.INVISIBLE);

						dialog.getPositiveButton().setEnabled(false);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
	}

	// region Override methods
	@Override
	protected void init(Context context) {
		super.init(context);

		// The whole row is clickable, and the view acts as its own click listener to open the
		// dialog.
		setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_pressed));
		setClickable(true);
		setOnClickListener(this);
	}

	@Override
	protected void updateColors() {
		valueView.setTextColor(getColorStateList());
	}

	@Override
	protected void updateValueView() {
		if (valueView != null) {
			// Any non-empty infoText, such as "---" or "###", wins over the values. For example,
			// values 5, 1234 and 7 display as "05-001234-07".
			if (infoText == null || infoText.length() == 0 || infoText.equalsIgnoreCase(""))
				valueView.setText(String.format(Locale.getDefault(), "%1$02d-%2$06d-%3$02d", value1, value2, value3));
			else
				valueView.setText(infoText);
		}
	}
	// endregion

	// region BluetoothParameter.onBTValueChangedListener
	@Override
	public void onDataChanged(short paramID, byte subID1, byte dataLength,
							  byte[] data, float floatValue, long longValue) {
		// These are separate checks rather than else-if, so an id shared by several fields updates
		// each of them. Matching uses paramID only, and subID1 is ignored.
		if (paramID == writeId1) {
			value1 = longValue;
			available1 = true;
		}
		if (paramID == writeId2) {
			value2 = longValue;
			available2 = true;
		}
		if (paramID == writeId3) {
			value3 = longValue;
			available3 = true;
		}

		if(available1 && available2 && available3) {
			// Clears any placeholder text so that updateValueView shows the numbers.
			resetInfoText();
			updateValueView();
		}
	}

	@Override
	public void onValueChanged(short paramID, byte subID1, float floatValue) {
		super.onValueChanged(paramID, subID1, floatValue);

		if (paramID == enableId) {
			// floatValue is truncated before the comparison. For example, 2.9 against a minimum of
			// 3 becomes 2 and gives false.
			enable = (long) floatValue >= enableMinValue;
		}

		// Re-evaluated on every value update. The row is enabled only if enable is true, comm
		// state bit 1 is set and all three values are present.
		BluetoothParameter commState = AppStart.getStaticInstance().getCommStateBluetoothParameter();
		if(enable && commState != null && commState.isBitSet(1) && available1 && available2 && available3) {
			setEnabled(true);
		} else {
			setEnabled(false);
		}
	}

	@Override
	public void onIdAvailabilityChanged(short paramID, byte subID1, boolean available) {
		if (paramID == writeId1) {
			this.available1 = available;
		}
		if (paramID == writeId2) {
			this.available2 = available;
		}
		if (paramID == writeId3) {
			this.available3 = available;
		}
		// Losing any one id shows "###" and disables the row. Regaining availability does not
		// re-enable it here; that waits for onValueChanged, and the text waits for onDataChanged.
		if(!available1 || !available2 || !available3) {
			setInfoText("###");
			setEnabled(false);
		}
	}
	// endregion
}
