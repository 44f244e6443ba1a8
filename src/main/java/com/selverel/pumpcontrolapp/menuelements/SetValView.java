/*
 * Presents one writable device parameter as a numeric field with up and down step buttons, a
 * title, a unit and an error line. Incoming parameter values arrive through onValueChanged. One id
 * supplies the start value, which is shown and written back once. Two ids supply the bounds, and
 * two more feed enable flags that, together with bit 1 of the comm state parameter, decide whether
 * the controls accept input. The user changes the value by typing and pressing Done, or by holding
 * a step button that repeats faster over time; both paths end in setValue and then sendValue,
 * which queues a write through MenuActivity. The text watcher keeps textIsNumber and the error
 * line current, and setEnabled and the step buttons depend on it.
 */
package com.selverel.pumpcontrolapp.menuelements;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.pumpcontrolapp.App;
import com.selverel.pumpcontrolapp.BackEventEditText;
import com.selverel.pumpcontrolapp.MenuActivity;
import com.selverel.pumpcontrolapp.R;

import de.lantatia.ic_sds.AppStart;
import de.lantatia.ic_sds.BluetoothParameter;

public class SetValView extends MenuElementView implements BluetoothParameter.OnBTValueChangedListener {
    /**
     * Stays -1 until a start value arrives; isListening and the enable check both test for that.
     */
    protected int startValue = -1;
    /**
     * Bounds stay -1 until received, and every check that reads minValue or maxValue skips a bound
     * still at -1.
     */
    protected int minValue = -1;
    protected int maxValue = -1;
    /**
     * Amount each step of the up or down button adds or subtracts; at 0 the buttons leave the
     * value unchanged.
     */
    protected int step = 0;
    protected int value = 0;
    protected String unit = "";
    protected RelativeLayout valueLayout;
    protected TextView titleView;
    protected BackEventEditText valueView;
    protected TextView unitView;
    protected ImageView upView;
    protected ImageView downView;
    protected TextView errorView;
    private boolean idAvailable = true;
    // Set by the text watcher: the step buttons parse the text, so they stay off while it is no number.
    private boolean textIsNumber = false;
    /**
     * Bit of the enable1Id value that must be 1; with enable2Value also at -1 the element has no
     * enable conditions, and setIsVisible then leaves its enabled state alone.
     */
    private int enable1Bit = -1;
    private int enable2Value = -1;
    /**
     * Both flags start false, so each enable parameter must report a matching value before
     * setEnabled(true) can run.
     */
    private boolean enable1 = false;
    private boolean enable2 = false;
    /**
     * Ids start at 0, and onValueChanged tests them in the order enable1, enable2, start, min,
     * max, so when two ids are equal only the earlier branch sees the value.
     */
    private short enable1Id = 0;
    private short enable2Id = 0;
    private short startId = 0;
    private short valueId = 0;
    private byte valueIdSub = 0;
    private short minId = 0;
    private short maxId = 0;
    /**
     * Shared by both step buttons' listeners, so a step on either button restarts the same
     * three-second countdown that hides the value popup.
     */
    private CountDownTimer timer;

    public void setEnable1Id(short id) {
        enable1Id = id;
    }

    public void setEnable2Id(short id) {
        enable2Id = id;
    }

    public void setStartValueId(short id) {
        startId = id;
    }

    public void setWriteValueId(short id) {
        valueId = id;
    }

    public void setWriteValueIdSub(byte id) {
        valueIdSub = id;
    }

    public void setMinValueId(short id) {
        minId = id;
    }

    public void setMaxValueId(short id) {
        maxId = id;
    }

    public void setEnable1Bit(int bit) {
        this.enable1Bit = bit;
    }

    public void setEnable2Value(int value) {
        enable2Value = value;
    }

    @Override
    public void setIsVisible(boolean visible) {
        super.setIsVisible(visible);

        // Hiding an element that has an enable bit or enable value disables it; while hidden,
        // isListening returns false.
        if(!visible) {
            if(enable1Bit != -1 || enable2Value != -1) {
                setEnabled(false);
            }
        }
    }

    /**
     * Setting the text fires the text watcher, which refreshes the error line and the step button
     * states.
     */
    public void setValue(int value) {
        this.value = value;

        if(valueView != null) {
            valueView.setText(String.valueOf(value));
        }

    }

    public void setUnit(String unit) {
        this.unit = unit;

        if(unitView != null) {
            unitView.setText(unit);
        }
    }

    /**
     * The shown text is not re-checked here; the out-of-bounds message updates on the next text
     * change.
     */
    public void setBounds(int min, int max) {
        this.minValue = min;
        this.maxValue = max;
    }

    public void setStep(int step) {
        this.step = step;
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);

        if(titleView != null) {
            titleView.setText(getTitle());
        }
    }

    public SetValView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SetValView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SetValView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Unlike the other constructors this one skips init, so the child views stay null; the null
     * checks in setValue, setUnit, setTitle and setEnabled allow for that.
     */
    public SetValView(Context context, MenuElementView[] index) {
        super(context);
    }


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if(idAvailable) {
            if (valueLayout != null)
                valueLayout.setEnabled(enabled);

            if(titleView != null)
                titleView.setEnabled(enabled);
            if(valueView != null)
                valueView.setEnabled(enabled);
            if(unitView != null)
                unitView.setEnabled(enabled);
            // The step buttons also need textIsNumber, because their listener parses the field
            // text on every touch.
            if(upView != null)
                upView.setEnabled(enabled && textIsNumber);
            if(downView != null)
                downView.setEnabled(enabled && textIsNumber);
        }
    }

    @Override
    protected void init(Context context) {
        setSize(2);

        // Inflate the layout
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the view_set_val layout to this view as parent, so the findViewById calls below
        // find its children.
        vi.inflate(R.layout.view_set_val, this, true);

        valueLayout = (RelativeLayout) findViewById(R.id.rlSetValValue);
        titleView = (TextView) findViewById(R.id.tvSetValTitle);
        valueView = (BackEventEditText) findViewById(R.id.etSetVal);
        unitView = (TextView) findViewById(R.id.tvSetValUnit);
        upView = (ImageView) findViewById(R.id.ivSetValUp);
        downView = (ImageView) findViewById(R.id.ivSetValDown);
        errorView = (TextView) findViewById(R.id.tvSetValError);

        // setupEditText also runs updateColors, so both need the child views found above.
        setupEditText();
    }

    @Override
    protected void updateColors() {
        upView.setBackgroundDrawable(createBackground(R.drawable.bg_rounded_button));
        downView.setBackgroundDrawable(createBackground(R.drawable.bg_rounded_button));
        titleView.setTextColor(createTextColor(App.getDarkColor(getColor())));
        unitView.setTextColor(createTextColor(App.getDarkColor(getColor())));
        valueView.setTextColor(createTextColor());

        StateListDrawable stateDrawable = new StateListDrawable();
        // mutate() gives this view its own border drawable, so setting its stroke leaves other
        // users of the resource unchanged; the off copy is cloned from the constant state and
        // mutated again so the two strokes stay independent.
        GradientDrawable stateDrawableOn = (GradientDrawable) getResources().getDrawable(
                R.drawable.bg_rounded_border).mutate();
        GradientDrawable stateDrawableOff = (GradientDrawable) stateDrawableOn.getConstantState()
                .newDrawable().mutate();
        stateDrawableOn.setStroke(convertDpToPx(2), getColor());
        stateDrawableOff
                .setStroke(convertDpToPx(2), App.unsaturatedColor(getColor()));
        // StateListDrawable uses the first state that matches, and the wildcard matches every
        // state, so the disabled entry must come first or the unsaturated border would never show.
        stateDrawable.addState(new int[]{-android.R.attr.state_enabled},
                stateDrawableOff);
        stateDrawable.addState(StateSet.WILD_CARD, stateDrawableOn);
        valueLayout.setBackgroundDrawable(stateDrawable);
    }



    protected void setupEditText() {
        // Add accelerating touch Handlers
        upView.setOnTouchListener(new AcceleratingOnTouchListener(true));
        downView.setOnTouchListener(new AcceleratingOnTouchListener(false));
        // Request focus for view to release focus
        valueLayout.requestFocus();

        // ClearFocus and hide keyboard on "Done"
        valueView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the soft keyboard's Done action, which arrives with no key event, is
                // handled; anything else returns false so the default handling applies.
                if (actionId == EditorInfo.IME_ACTION_DONE && event == null) {
                    // If no error, set value and send it to the BT device
                    if (errorView.getVisibility() != View.VISIBLE) {
                        // Reached only while the error line is hidden, so the text is an in-range
                        // number; for example, with bounds 0..100 a typed 150 shows the
                        // out-of-bounds message and nothing is sent, though the keyboard still
                        // closes below.
                        int typedValue = Integer.parseInt(valueView.getText().toString());
                        setValue(typedValue);
                        sendValue(typedValue);
                    }

                    // Hide keyboard
                    InputMethodManager im = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Clear focus
                    valueView.clearFocus();
                    setShowValuePopup(false);

                    return true;
                }

                return false;
            }
        });

        // ClearFocus and hide keyboard on back press
        valueView.setOnEditTextImeBackListener(new BackEventEditText.OnEditTextImeBackListener() {
            @Override
            public void onImeBack(BackEventEditText ctrl, String text) {
                // Back only closes the editor: the typed text is neither stored nor sent, and it
                // stays in the field.
                valueView.clearFocus();
                setShowValuePopup(false);
            }
        });

        // Set listener for EditText to oversee value changes
        valueView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // parseInt throws on empty text, a lone sign or a number beyond int range, which
                // leaves this at -1.
                int typedValue = -1;

                try {
                    typedValue = Integer.parseInt(charSequence.toString());
                }
                catch(Exception ex) {
                    // Not important
                }

                // If the value is not a number or empty, display error message and disable buttons
                textIsNumber = charSequence.length() > 0 && typedValue != -1;
                if(!textIsNumber) {
                    // A non-number turns both step buttons off directly, whatever the element's
                    // enabled state.
                    errorView.setText(AppStart.getStaticInstance().getTitleByName("invalid_value"));
                    errorView.setVisibility(View.VISIBLE);
                    upView.setEnabled(false);
                    downView.setEnabled(false);
                }
                else {
                    // If the value is out of bounds, display message
                    if((typedValue < minValue && minValue != -1) || (typedValue > maxValue && maxValue != -1)) {
                        errorView.setText(AppStart.getStaticInstance().getTitleByName("value_out_of_bounds"));
                        errorView.setVisibility(View.VISIBLE);
                    }
                    else {
                        // INVISIBLE keeps the error line's space, so the layout does not shift as
                        // the line appears and disappears.
                        errorView.setVisibility(View.INVISIBLE);
                    }

                    // Restore button state
                    upView.setEnabled(isEnabled());
                    downView.setEnabled(isEnabled());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Update the color
        updateColors();
    }

    /**
     * Does nothing in this class; the calls mark when a value popup should show (each step) and
     * hide (on Done, on back, or three seconds after the last step).
     */
    protected void setShowValuePopup(boolean show) {

    }

    private void sendValue(int value) {
        // getContext() must be a MenuActivity; otherwise the cast throws, the trace is printed and
        // the value is not sent.
        try {
            // Send the new value to the BT device
            ((MenuActivity) getContext()).addWriteInterrupt(valueId, valueIdSub, value);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean isListening(short id, byte sub) {
        // Once a start value is held, the start id is reported as not listened to; while the
        // element is hidden every id, the start id included, is not listened to.
        if(id == startId && startValue != -1) {
            return false;
        }
        return isVisible();
    }

    @Override
    public void onValueChanged(short canID, byte canSubID, float value) {
        if(canID == enable1Id) {
            // Takes bit enable1Bit of the truncated value; for example, value 6 (binary 110) gives
            // true for bit 1 and false for bit 0.
            this.enable1 = ((((long)value) >> enable1Bit) & 1) == 1;

            BluetoothParameter bitSet = AppStart.getStaticInstance().getCommStateBluetoothParameter();
            // Enabling also needs bit 1 of the comm state parameter and a received start value;
            // the check runs only when an enable value arrives, so a start value that comes later
            // does not enable the element by itself.
            if(this.enable1 && this.enable2 && bitSet != null && bitSet.isBitSet(1) && startValue != -1) {
                setEnabled(true);
            }
            else {
                setEnabled(false);
            }
        }
        else if(canID == enable2Id) {
            // For example, enable2Value 3 matches a received 3.0 or 3.7, because the cast to long
            // truncates.
            this.enable2 = ((long)value) == this.enable2Value;

            BluetoothParameter bitSet = AppStart.getStaticInstance().getCommStateBluetoothParameter();
            if(this.enable1 && this.enable2 && bitSet != null && bitSet.isBitSet(1) && startValue != -1) {
                setEnabled(true);
            }
            else {
                setEnabled(false);
            }
        }
        else if(canID == startId) {
            // Set start value only once and send it
            if(startValue == -1) {
                // The first start value is also queued for writing to valueId, matching what the
                // field shows.
                startValue = (int) value;
                setValue(startValue);

                sendValue(startValue);
            }
            else if(!isEnabled()) {
                // Set start value so it can be reset
                startValue = (int) value;
                setValue(startValue);
            }
        }
        else if(canID == minId) {
            // Each bound arrives on its own id, and the other bound keeps its current value, which
            // is -1 if not yet received.
            setBounds((int) value, maxValue);
        }
        else if(canID == maxId) {
            setBounds(minValue, (int) value);
        }
    }

    @Override
    public void onIdAvailabilityChanged(short id, byte sub, boolean availability) {
        // If ID is not available, disable element
        if(!availability) {
            // Putting ### in the field makes the text watcher flag it as invalid and turn the step
            // buttons off; an id that becomes available again changes nothing here.
            setEnabled(false);

            if(valueView != null) {
                valueView.setText("###");
            }
        }
    }

    @Override
    public void onDataChanged(short id, byte idSub, byte length, byte[] bytes, float valueFloat, long valueLong) {

    }

    /**
     * One instance per button, each with its own Handler and tick count; the countdown timer is
     * shared through the outer field.
     */
    private class AcceleratingOnTouchListener implements OnTouchListener {

        private Handler mHandler;
        private boolean increase = true;
        private int ticks = 0;

        public AcceleratingOnTouchListener(boolean increase) {
            this.increase = increase;
        }

        Runnable mAction = new Runnable() {
            @Override public void run() {
                if(timer == null) {
                    // The interval equals the total, so onTick does no work and onFinish hides the
                    // popup three seconds after the last step.
                    timer = new CountDownTimer(3000, 3000) {
                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            setShowValuePopup(false);
                        }
                    }.start();
                } else {
                    // cancel followed by start restarts the countdown from the full three seconds.
                    timer.cancel();
                    timer.start();
                }
                // Clear focus and hide keyboard
                valueView.clearFocus();
                InputMethodManager im = (InputMethodManager)valueView.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(valueView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // Get current value from text view
                int tmp = Integer.parseInt(valueView.getText().toString());
                // Like the typed-value check, clamping skips a bound of -1 (not received yet).
                int max = maxValue == -1 ? Integer.MAX_VALUE : maxValue;
                int min = minValue == -1 ? Integer.MIN_VALUE : minValue;
                // Increase or Decrease value depending on button direction
                if(increase) {
                    tmp += step;
                    // Example: bounds 0..100, step 5, text 98 gives 103, and 100 is shown.
                    valueView.setText(String.valueOf(Math.max(Math.min(tmp, max), min)));
                }
                else {
                    // Example: bounds 0..100, step 5, text 3 gives -2, and 0 is shown.
                    tmp -= step;
                    valueView.setText(String.valueOf(Math.min(Math.max(tmp, min), max)));
                }
                // The repeat delay below is 250 ms after the first step and 25 ms shorter after
                // each later one, so it reaches the 50 ms floor after the ninth step; ticks counts
                // steps since the press.
                setShowValuePopup(true);
                // Repeat
                mHandler.postDelayed(this, Math.max(50, 250 - (ticks * 25)));
                // Increase Tick-Count
                ticks++;
            }
        };

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Get current value from text view
            int tmp = Integer.parseInt(valueView.getText().toString());

            // The text is parsed before the switch on every event; the button is disabled while
            // the text is not a number, and Android calls a touch listener only while its view is
            // enabled.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Created on the first press, on the thread that delivers touch events, so the
                    // steps run on the UI thread.
                    if (mHandler == null) mHandler = new Handler();
                    // A delay of 0 runs the first step at once; mAction then reschedules itself
                    // until release.
                    mHandler.postDelayed(mAction, 0);
                    break;
                case MotionEvent.ACTION_UP:
                    // A release with no earlier press has nothing to stop.
                    if (mHandler == null) return true;
                    mHandler.removeCallbacks(mAction);
                    ticks = 0;
                    // On release tmp holds the text after the last step, so the final clamped
                    // value is the one stored and sent; nothing is sent while the step repeats.
                    setValue(tmp);
                    sendValue(tmp);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (mHandler == null) return true;
                    // A cancelled gesture stores and sends the value the same way a release does.
                    mHandler.removeCallbacks(mAction);
                    ticks = 0;
                    setValue(tmp);
                    sendValue(tmp);
                    break;
            }

            return false;
        }
    }
}
