package com.selverel.pumpcontrolapp.menuelements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.selverel.pumpcontrolapp.R;
import com.selverel.pumpcontrolapp.menuelements.contentboxitems.ContentBoxItemView;
import com.selverel.pumpcontrolapp.menuelements.contentboxitems.ParaValueView;
import com.selverel.pumpcontrolapp.menuelements.contentboxitems.ToggleView;

import de.lantatia.ic_sds.BluetoothParameter;

/**
 * A vertical list of item views, one slot per value index. The state id decides whether each slot
 * holds a value, toggle or flags item.
 */
public class ContentBoxView extends MenuElementView implements BluetoothParameter.OnBTValueChangedListener{

    private ContentBoxItemView[] itemViews;

    protected LinearLayout llContentBox;

    private short actualValueId = 0x0000;
    private short minValueId = 0x0000;
    private short maxValueId = 0x0000;

    private short textId = 0x0000;
    private short stateId = 0x0000;
    private short scaleId = 0x0000;
    private short addmenuId = 0x0000;
    private int textRefValue = 0;

    public ContentBoxView(Context context) {
        super(context);
        init(context);
    }

    public ContentBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContentBoxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Drops all existing items. Slots are recreated only when state values arrive, so call this
     * before any data comes in.
     */
    public void setNumberOfItems(int numberOfItems){
        itemViews = new ContentBoxItemView[numberOfItems];
        llContentBox.removeAllViews();
    }

    /**
     * Sets the ID for the actual value of the items.
     *
     * @param valueId the ID of the specified value
     */
    public void setActualValueId(short valueId) {
        actualValueId = valueId;
    }

    /**
     * Sets the ID for the minimum value of the items.
     *
     * @param valueId the ID of the specified value
     */
    public void setMinValueId(short valueId) {
        minValueId = valueId;
    }

    /**
     * Sets the ID for the maximum value of the items.
     *
     * @param valueId the ID of the specified value
     */
    public void setMaxValueId(short valueId) {
        maxValueId = valueId;
    }

    public void setTextId(short textId) {
        this.textId = textId;
    }

    public void setStateId(short stateId) {
        this.stateId = stateId;
    }

    public void setScaleId(short scaleId) {
        this.scaleId = scaleId;
    }

    public void setAddMenuId(short addmenuId){
        this.addmenuId = addmenuId;
    }

    public void setTextRefValue(int textRefValue){
        this.textRefValue = textRefValue;
    }

    @Override
    protected void init(Context context) {
        setSize(LayoutParams.WRAP_CONTENT);
        setHasMargin(false);

        // inflate subview to this layout
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context. LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_contentbox, this, true);

        // get references for inflated elements
        llContentBox = (LinearLayout) findViewById(R.id.llContentBox);

        // adjust views
        updateColors();
    }

    @Override
    protected void updateColors() {
    }

    /**
     * The id checks form an else-if chain, so an id equal to two fields is only handled by the
     * first.
     */
    @Override
    /**
     * Saves the newly received value into the proper item view.
     *
     * @param valueId the id of the changed parameter
     * @param valueIndex the index of the changed parameter
     * @param dataLength the length of the received data
     * @param data the received raw data
     * @param factor the unit factor of the received data
     * @param exactValue the received value
     */
    public void onDataChanged(short valueId, byte valueIndex, byte dataLength, byte[] data,
                              float factor, long exactValue) {

        // find out which value changed and adjust it
        if(valueId == actualValueId){
            // Values for an index with no item yet are dropped, not buffered.
            if(itemViews[valueIndex] != null)
                itemViews[valueIndex].setActualValue(exactValue);
        } else if(valueId == minValueId){
            if(itemViews[valueIndex] != null)
                itemViews[valueIndex].setMinValue(exactValue);
        } else if(valueId == maxValueId){
            if(itemViews[valueIndex] != null)
                itemViews[valueIndex].setMaxValue(exactValue);
        } else if(valueId == textId){
            if(itemViews[valueIndex] != null)
                itemViews[valueIndex].setText(exactValue);
        } else if(valueId == stateId){
            // Bit 0 enables the slot. For example, 0x0201 gives an enabled toggle. In 0x0301 both
            // the value and toggle bits are set, and value wins because it is checked first.
            boolean enabled = ((exactValue & 0x01) == 0x01);
            boolean isValue = false;
            boolean isToggle = false;
            boolean isFlag = false;
            if(enabled) {
                // bit 8: value, bit 9: toggle, bit 10: flags
                isValue = ((exactValue >> 8) & 0x01) == 0x01;
                isToggle = ((exactValue >> 9) & 0x01) == 0x01;
                isFlag = ((exactValue >> 10) & 0x01) == 0x01;
                if(isValue){
                    // if there is no valid content (or a wrong one)
                    if(itemViews[valueIndex] == null || !(itemViews[valueIndex] instanceof ParaValueView)) {
                        // remove old content and create a new one
                        if(itemViews[valueIndex] != null)
                            llContentBox.removeView(itemViews[valueIndex]);
                        // Counts visible items before valueIndex. With items 0 and 2 visible,
                        // index 3 gives 2.
                        final int actPosition = positionToActivePosition(valueIndex);
                        itemViews[valueIndex] = new ParaValueView(getContext());
                        itemViews[valueIndex].setTextRefValue(textRefValue);
                        ((ParaValueView) itemViews[valueIndex]).setWriteId(actualValueId, valueIndex);
                        // Only the item with no visible items before it is marked as the top
                        // element.
                        if(actPosition == 0)
                            itemViews[valueIndex].setIsTopElement(true);
                        llContentBox.addView(itemViews[valueIndex], actPosition);
                    }
                    // set new content
                    itemViews[valueIndex].setState(exactValue);
                } else if(isToggle){
                    // if there is no valid content (or a wrong one)
                    if(itemViews[valueIndex] == null || !(itemViews[valueIndex] instanceof ToggleView)) {
                        // remove old content and create a new one
                        if(itemViews[valueIndex] != null)
                            llContentBox.removeView(itemViews[valueIndex]);
                        final int actPosition = positionToActivePosition(valueIndex);
                        itemViews[valueIndex] = new ToggleView(getContext());
                        itemViews[valueIndex].setTextRefValue(textRefValue);
                        ((ToggleView)itemViews[valueIndex]).setWriteId(actualValueId, valueIndex);
                        if(actPosition == 0)
                            itemViews[valueIndex].setIsTopElement(true);
                        llContentBox.addView(itemViews[valueIndex], actPosition);
                    }
                    // set new content
                    itemViews[valueIndex].setState(exactValue);
                } else if(isFlag){
                    // if there is no valid content (or a wrong one)
                    if(itemViews[valueIndex] == null || !(itemViews[valueIndex] instanceof com.selverel.pumpcontrolapp.menuelements.contentboxitems.BitFieldView)) {
                        // remove old content and create a new one
                        if(itemViews[valueIndex] != null)
                            llContentBox.removeView(itemViews[valueIndex]);
                        final int actPosition = positionToActivePosition(valueIndex);
                        itemViews[valueIndex] = new com.selverel.pumpcontrolapp.menuelements.contentboxitems.BitFieldView(getContext());
                        itemViews[valueIndex].setTextRefValue(textRefValue);
                        if(actPosition == 0)
                            itemViews[valueIndex].setIsTopElement(true);
                        llContentBox.addView(itemViews[valueIndex], actPosition);
                    }
                    // set new content
                    itemViews[valueIndex].setState(exactValue);
                }

            } else {
                // A cleared bit 0 removes the item and empties the slot, so a later state value
                // recreates it from scratch.
                if(itemViews[valueIndex] != null){
                    llContentBox.removeView(itemViews[valueIndex]);
                    itemViews[valueIndex] = null;
                    for(int i = 0 ; i < itemViews.length ; i++){
                        if(itemViews[i] != null && itemViews[i].getVisibility() != View.GONE) {
                            itemViews[i].setIsTopElement(true);
                            break;
                        }
                    }
                }
            }
        } else if(valueId == scaleId){
            // Like the other ids, scale values only reach existing items.
            if(itemViews[valueIndex] != null)
                itemViews[valueIndex].setScale(exactValue);
        } else if(valueId == addmenuId){
            if(itemViews[valueIndex] != null)
                itemViews[valueIndex].setAddMenu(exactValue);
        }
    }

    /**
     * Maps our position to a position that counts only the visible elements
     * @param position the given position
     */
    private int positionToActivePosition(int position){
        // Returns the number of non-null, non-GONE items before position. A position at or past
        // the end returns 0. For example, with slots [visible, null, gone, visible], position 3
        // gives 1.
        int result = 0;
        for(int i = 0 ; i < itemViews.length; i++){
            // Position found, return it
            if(i == position)
                return result;
            // Otherwise count the element, if it is visible
            if(itemViews[i] != null && itemViews[i].getVisibility() != View.GONE){
                result++;
            }
        }
        return 0;
    }
    @Override
    public boolean isListening(short valueId, byte valueIndex) {
        // only listen to value ids if they are visible
        if (stateId != valueId && (itemViews[valueIndex] == null || itemViews[valueIndex].getVisibility() == View.GONE))
            return false;
        return isVisible();
    }

    @Override
    public void onValueChanged(short valueId, byte valueIndex, float floatValue) {
        // do nothing
    }

    @Override
    public void onIdAvailabilityChanged(short valueId, byte valueIndex,
                                        boolean idAvailable) {
        // do nothing
    }
}
