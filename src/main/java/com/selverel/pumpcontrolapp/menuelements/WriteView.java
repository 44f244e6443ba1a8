/*
 * Relays one device parameter to another while an activation condition holds, without ever being
 * shown. onValueChanged sets active when activeId's value equals activeValue and comm state bit 1
 * is set. While the view is active, each data update for readId is written to valueId/valueIdSub
 * through MenuActivity. isListening rejects readId updates while the view is inactive.
 */
package com.selverel.pumpcontrolapp.menuelements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.selverel.pumpcontrolapp.MenuActivity;

import de.lantatia.ic_sds.AppStart;
import de.lantatia.ic_sds.BluetoothParameter;

public class WriteView extends MenuElementView implements BluetoothParameter.OnBTValueChangedListener {

	private int activeValue = -1;

	private boolean active = false;

	private short activeId = 0;
	private short readId = 0;
	private short valueId = 0;
	private byte valueIdSub = 0;

	public WriteView(Context context) {
		super(context);
		init(context);
	}

	public WriteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WriteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setActiveId(short activeId) {
		this.activeId = activeId;
	}

	public void setReadValueId(short readId) {
		this.readId = readId;
	}

	public void setWriteValueId(short valueId) {
		this.valueId = valueId;
	}

	public void setWriteValueIdSub(byte valueIdSub) {
		this.valueIdSub = valueIdSub;
	}

	public void setActiveValue(int activeValue) {
		this.activeValue = activeValue;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	// region Override methods
	@Override
	protected void init(Context context) {
		// Called from every constructor, so the view is GONE from creation.
		this.setVisibility(View.GONE);
	}

	@Override
	protected void updateColors() {

	}
	// endregion

	private void sendValue(int value) {
		// If the context is not a MenuActivity, the ClassCastException is caught and logged, and
		// the value is dropped.
		try {
			((MenuActivity) getContext()).addWriteInterrupt(valueId, valueIdSub, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// region BluetoothParameter.onBTValueChangedListener
	@Override
	public void onDataChanged(short paramID, byte subID1, byte dataLength, byte[] data, float floatValue, long longValue) {
		// longValue is truncated to int before it is written.
		if(paramID == readId && isActive())	// Read
			sendValue((int) longValue);
	}

	@Override
	public void onValueChanged(short paramID, byte subID1, float floatValue) {
		if(paramID == activeId) {
			BluetoothParameter commState = AppStart.getStaticInstance().getCommStateBluetoothParameter();
			// The value is truncated before comparing. With activeValue still at its default of
			// -1, only a value truncating to -1 activates.
			if ((long)floatValue == activeValue && commState != null && commState.isBitSet(1))
				setActive(true);
			else
				setActive(false);
		}
	}

	@Override
	public boolean isListening(short paramID, byte subID1) {
		// Every id other than readId is always accepted; readId is accepted only while active.
		return (paramID != readId || isActive());
	}

	@Override
	public void onIdAvailabilityChanged(short paramID, byte subID1, boolean available) {

	}
	// endregion
}
