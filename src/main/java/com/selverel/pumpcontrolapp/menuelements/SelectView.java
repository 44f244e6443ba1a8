/*
 * A menu entry that lets the user pick one item from a list; each item carries a value that is
 * read from and written to the device. itemRef supplies the items, and must be set before any
 * click or selection value arrives, or the item lookups throw. Incoming values are matched to an
 * item in onValueChanged, and setSelectedIndex shows that item's title as the subtext. A click
 * opens a list dialog preselected at selectedIndex. Its OK button writes the chosen item's value
 * through dialogConfirmed at once, or, when confirmation texts are set and confirmIndex is picked,
 * first opens a warning dialog whose OK does the write and closes the list.
 */
package com.selverel.pumpcontrolapp.menuelements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;

import com.selverel.pumpcontrolapp.CustomDialog;
import com.selverel.pumpcontrolapp.MenuActivity;
import com.selverel.pumpcontrolapp.R;

import de.lantatia.ic_sds.AppStart;
import de.lantatia.ic_sds.SelectableItem;
import de.lantatia.ic_sds.SelectableItemRef;

import java.util.Locale;

public class SelectView extends LinkView {
    /**
     * Parameter address that dialogConfirmed writes the chosen item's value to.
     */
    private short writeId = 0;
    private byte writeIdSub = 0;
    private SelectableItemRef itemRef;

    /**
     * -1 means no item matches. The value is passed to the list dialog as the preselected index.
     */
    private int selectedIndex = -1;

    /**
     * Picking this index asks for confirmation first, but only when confirmText1 or confirmText2
     * is non-null; it defaults to index 0.
     */
    private int confirmIndex = 0;
    private String confirmTitle = null;
    private String confirmText1 = null;
    private String confirmText2 = null;


    public SelectView(Context context) {
        super(context);
    }
    public SelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }



    // ******************************************************************
    // public getters & setters
    // ******************************************************************
    public void setWriteId(short writeId) { this.writeId = writeId; }
    public void setWriteIdSub(byte writeIdSub) { this.writeIdSub = writeIdSub; }

    public SelectableItemRef getItemRef() { return this.itemRef; }
    public void setItemRef(SelectableItemRef itemRef) { this.itemRef = itemRef; }

    public void setConfirmIndex(int index) { confirmIndex = index; };
    public void setConfirmTitle(String title) { confirmTitle = title; };
    public void setConfirmText1(String text) { confirmText1 = text; };
    public void setConfirmText2(String text) { confirmText2 = text; };

    /**
     * The index is stored even when it is invalid, and only the subtext is cleared: with 3 items,
     * an index of 3 clears the subtext but still leaves selectedIndex at 3 for the next dialog.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        if(itemRef == null || itemRef.getSelectableItems().size() <= 0 || index < 0 || index >= itemRef.getSelectableItems().size()) {
            setSubtext(null);
        } else {
            setSubtext(AppStart.getStaticInstance().getTitleForCurrentLanguage((itemRef.getSelectableItems().get(index).getTitleLanguages())));
        }
    }



    // ******************************************************************
    // private method returns string information of all selectableItems
    // ******************************************************************
    private String[] getStringList() {
        // Titles are built in list order, so a position in the dialog equals the index that
        // dialogConfirmed looks up.
        String[] stringList = new String[itemRef.getSelectableItems().size()];
        for(int i=0; i<stringList.length; i++) {
            SelectableItem si = itemRef.getSelectableItems().get(i);
            stringList[i] = AppStart.getStaticInstance().getTitleForCurrentLanguage((si.getTitleLanguages()));
        }
        return stringList;
    }



    // ******************************************************************
    // shows selection dialog if button is pressed
    // ******************************************************************
    @Override
    public void onClick(View view) {
        // set title
        CustomDialog.Builder builder = new CustomDialog.Builder(view.getContext())
            .setTitle(getTitle())
            .setColor(getColor())
            .setItems(selectedIndex, getStringList());

        builder.setPositiveButton(AppStart.getStaticInstance().getTitleByName("ok").toUpperCase(Locale.getDefault()), new CustomDialog.ButtonCallback() {
            @Override
            public boolean onButtonClick(com.selverel.pumpcontrolapp.CustomDialog customDialog) {
                // With confirmIndex 0 and confirmText1 set, picking item 2 writes at once and
                // returns true, while picking item 0 opens the warning and returns false without
                // writing.
                if((confirmText1 == null && confirmText2 == null) || confirmIndex != customDialog.getSelectedIndex()) {
                    dialogConfirmed(customDialog.getSelectedIndex());
                    return true;
                } else {
                    showWarningDialog(customDialog);
                    return false;
                }
            }
        });
        builder.setNegativeButton(AppStart.getStaticInstance().getTitleByName("cancel").toUpperCase(Locale.getDefault()), null);
        builder.show();
    }



    // ******************************************************************
    // show a warning dialog that must be confirmed before the
    // selected value is written
    // ******************************************************************
    private void showWarningDialog(final CustomDialog customDialog) {
        // The warning icon is tinted with the primary color; it is dropped below if a header image
        // replaces it.
        Drawable icon = getResources().getDrawable(R.drawable.ic_warning);
        icon.setColorFilter(AppStart.getStaticInstance().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
        String title = confirmTitle;
        // If only one text is set, that text is used; if both are set, they are joined by a blank
        // line. This method runs only when at least one of them is non-null.
        String text = confirmText1 == null ? confirmText2 : confirmText2 == null ? confirmText1 : confirmText1 + "\n\n" + confirmText2;
        BitmapDrawable image = null;
        // After the 5-character "#RES#" prefix comes a resource name, whose Base64 content is
        // decoded into a header image that replaces the icon and title. If any step throws, the
        // error is printed and the tinted icon and the unchanged title, prefix included, are
        // shown.
        if(confirmTitle != null && confirmTitle.startsWith("#RES#")) {
            try {
                String resourceData = AppStart.getStaticInstance().getResourceByName(confirmTitle.substring(5)).getContentB64();
                byte[] decodedData = Base64.decode(resourceData, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.length);
                image = new BitmapDrawable(getResources(), bitmap);
                icon = null;
                title = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(getContext())
                .setIcon(icon).setTitle(title).setColor(getColor())
                .setHeaderImage(image)
                .setMessage(text);

        builder.setPositiveButton(AppStart.getStaticInstance().getTitleByName("ok").toUpperCase(Locale.getDefault()),
                new CustomDialog.ButtonCallback() {
                    @Override
                    public boolean onButtonClick(CustomDialog dialog) {
                        // The list dialog is still open because its callback returned false, so
                        // its current selection is written here and then it is dismissed by hand.
                        dialogConfirmed(customDialog.getSelectedIndex());
                        customDialog.dismiss();
                        return true;
                    }
                });
        // Cancel here dismisses nothing from the list dialog, so the user can still choose another
        // item there.
        builder.setNegativeButton(AppStart.getStaticInstance().getTitleByName("cancel").toUpperCase(Locale.getDefault()), null);
        builder.show();

    }



    // ******************************************************************
    // called when user confirms dialog - add the WriteInterrupt
    // ******************************************************************
    private void dialogConfirmed(int selectedIndex) {
        // The index is mapped to the item's value. An index of -1 or one past the end, a null
        // itemRef or a context that is not a MenuActivity throws; the exception is caught and
        // printed, and nothing is queued.
        try {
            ((MenuActivity)getContext()).addWriteInterrupt(writeId, writeIdSub, itemRef.getSelectableItems().get(selectedIndex).getBluetoothValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    // ******************************************************************
    // this method is called, when a bluetooth value with the specified
    // id was read from the device
    // ******************************************************************
    @Override
    public void onValueChanged(short valueId, byte valueIdSub, float value) {
        // enable1Id comes from LinkView; its values are passed to the base class, and every other
        // id, with idSub ignored, is treated as the selection value.
        if (valueId==enable1Id){
            super.onValueChanged(valueId,valueIdSub,value);
        }
        else {
            int count = itemRef.getSelectableItems().size();

            for (int i=0; i<count; i++) {
                // The value is cast to long, so fractions are dropped: 2.7 matches an item value
                // of 2. If several items share a value, the first one wins.
                if (itemRef.getSelectableItems().get(i).getBluetoothValue() == (long) value) {
                    setSelectedIndex(i);
                    return;
                }
            }
            // if we get here then the value was not found in index
            setSelectedIndex(-1);
        }
    }



    /**
     * Raw data updates are not used by this entry.
     */
    @Override
    public void onDataChanged(short id, byte idSub, byte dataLength, byte[] data, float factor, long rawValue) {
        // do nothing
    }

}
