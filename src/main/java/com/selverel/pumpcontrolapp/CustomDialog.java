/*
 * Builds and shows a themed AlertDialog from the dialog_custom layout. Builder gathers optional
 * parts (color, icon, title, header image, message, custom view, single-choice items and up to
 * three buttons), and show() passes it to the constructor, which hides each section whose value is
 * null or empty, fills the rest and sets paddings by which neighbours are present. The dialog
 * keeps the Builder: its selectedIndex is the shared selection that list clicks change, the
 * adapter draws and getSelectedIndex reads. Button clicks go to the matching ButtonCallback, whose
 * return value decides whether the dialog closes.
 */
package com.selverel.pumpcontrolapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selverel.pumpcontrolapp.menuelements.MenuElementView;

import de.lantatia.ic_sds.AppStart;

import java.util.Locale;

/**
 * This dialog class can display different kinds of Dialogs.
 */
public class CustomDialog extends AlertDialog implements View.OnClickListener {


    /**
     * Kept after construction because the selection and the button callbacks are read from it for
     * the dialog's whole life.
     */
    protected final Builder mBuilder;

    protected final View view;

    protected FrameLayout customViewFrame;

    protected ImageView icon;
    protected TextView title;

    protected ImageView headerImage;

    protected TextView message;

    protected ListView listView;

    protected TextView positiveButton;
    protected TextView neutralButton;
    protected TextView negativeButton;


    protected CustomDialog(final Builder builder) {
        super(builder.context);
        mBuilder = builder;

        LayoutInflater layoutInflater = LayoutInflater.from(mBuilder.context);
        // Inflated with no parent and handed to AlertDialog by setView as the constructor's last
        // step.
        view = layoutInflater.inflate(R.layout.dialog_custom, null);

        if (mBuilder.customView == null) {     //kein Inhalt gesetzt
            customViewFrame = (FrameLayout)view.findViewById(R.id.flDialogCustomView);
            customViewFrame.setVisibility(View.GONE);
        }
        else{
            customViewFrame = (FrameLayout)view.findViewById(R.id.flDialogCustomView);
            customViewFrame.addView(builder.customView);

            if(builder.title == null){
                // With no title above it, the custom view gets a 24dp top padding; at density 2.0
                // applyDimension gives 48.0, cast to 48 px.
                int paddingTop = (int) TypedValue.applyDimension ( TypedValue.COMPLEX_UNIT_DIP , 24 , builder.context.getResources ().getDisplayMetrics ());
                customViewFrame.setPadding(customViewFrame.getPaddingLeft(), paddingTop, customViewFrame.getPaddingRight(), customViewFrame.getPaddingBottom());
            }
            customViewFrame.setVisibility(View.VISIBLE);
        }

        // A null or empty items array hides the list; the same test decides the title's bottom
        // padding further down.
        if(builder.items == null || builder.items.length <= 0) {//kein items gesetzt
            listView = (ListView)view.findViewById(R.id.lvDialogList);
            listView.setVisibility(View.GONE);
        }
        else{
            listView = (ListView)view.findViewById(R.id.lvDialogList);
            // Each row uses item_selectdialog with its text in tvSelectItem; the adapter also sets
            // the row's radio button from mBuilder.selectedIndex.
            listView.setAdapter(new DialogListAdapter(builder, R.layout.item_selectdialog, R.id.tvSelectItem));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only a changed position triggers a redraw; notifyDataSetChanged rebinds the
                    // visible rows so the old radio unchecks and the new one checks. Tapping a row
                    // does not close the dialog; the choice is read later through
                    // getSelectedIndex.
                    if (mBuilder.selectedIndex != position) {
                        mBuilder.selectedIndex = position;
                        ((DialogListAdapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                }
            });
            listView.setVisibility(View.VISIBLE);
        }

        icon = (ImageView)view.findViewById(R.id.ivDialogIcon);
        if(builder.icon == null){
            icon.setVisibility(View.GONE);
        }
        else{
            icon.setImageDrawable(builder.icon);
            icon.setVisibility(View.VISIBLE);
        }

        title = (TextView)view.findViewById(R.id.tvDialogTitle);
        if(builder.title == null){
            title.setVisibility(View.GONE);
        }
        else{
            title.setText(builder.title);
            if(builder.items != null && builder.items.length > 0){
                // With a list below, the title's bottom padding is set to 4dp, 8 px at density
                // 2.0.
                int paddingBottom = (int) TypedValue.applyDimension ( TypedValue.COMPLEX_UNIT_DIP , 4 , builder.context.getResources ().getDisplayMetrics ());
                title.setPadding(title.getPaddingLeft(), title.getPaddingTop(), title.getPaddingRight(), paddingBottom);
            }
            title.setVisibility(View.VISIBLE);
        }

        // The title row is hidden as a whole only when icon and title are both missing.
        if(builder.icon == null && builder.title == null){
            LinearLayout layout = (LinearLayout)view.findViewById(R.id.llDialogTitle);
            layout.setVisibility(View.GONE);
        }

        headerImage = (ImageView)view.findViewById(R.id.ivDialogHeaderImage);
        if(builder.headerImage == null){
            headerImage.setVisibility(View.GONE);
        }
        else{
            headerImage.setImageDrawable(builder.headerImage);
            headerImage.setVisibility(View.VISIBLE);
        }

        message = (TextView)view.findViewById(R.id.tvDialogMessage);
        if(builder.message == null){
            message.setVisibility(View.GONE);
        }
        else{
            // LinkMovementMethod makes link spans in the message clickable.
            message.setMovementMethod(new LinkMovementMethod());
            message.setText(builder.message);

            // The 24dp top padding applies only when neither a title nor a header image sits above
            // the message.
            if(builder.title == null && builder.headerImage == null){
                int paddingTop = (int) TypedValue.applyDimension ( TypedValue.COMPLEX_UNIT_DIP , 24 , builder.context.getResources ().getDisplayMetrics ());
                message.setPadding(message.getPaddingLeft(), paddingTop, message.getPaddingRight(), message.getPaddingBottom());
            }
            message.setVisibility(View.VISIBLE);
        }

        positiveButton = (TextView)view.findViewById(R.id.tvDialogPositive);
        // When positiveText is null this looked-up label stays on the hidden view, which
        // getPositiveButton still returns; otherwise it is replaced below.
        positiveButton.setText(AppStart.getStaticInstance().getTitleByName("ok").toUpperCase(Locale.getDefault()));   //vor prüfung, falls sonst nicht gesetzt wurde
        if(builder.positiveText == null){
            positiveButton.setVisibility(View.GONE);
        }
        else{
            // All three button texts take their colors from the builder color through
            // MenuElementView.createTextColor.
            positiveButton.setTextColor(MenuElementView.createTextColor(builder.color));
            positiveButton.setText(builder.positiveText);
            // Only buttons that have text get this dialog as click listener; onClick tells them
            // apart by identity.
            positiveButton.setOnClickListener(this);
            positiveButton.setVisibility(View.VISIBLE);
        }

        neutralButton = (TextView)view.findViewById(R.id.tvDialogNeutral);
        if(builder.neutralText == null){
            neutralButton.setVisibility(View.GONE);
        }
        else{
            neutralButton.setTextColor(MenuElementView.createTextColor(builder.color));
            neutralButton.setText(builder.neutralText);
            neutralButton.setOnClickListener(this);
            neutralButton.setVisibility(View.VISIBLE);
        }

        negativeButton = (TextView)view.findViewById(R.id.tvDialogNegative);
        // The neutral button gets no such default label.
        negativeButton.setText(AppStart.getStaticInstance().getTitleByName("cancel").toUpperCase(Locale.getDefault()));
        if(builder.negativeText == null){
            negativeButton.setVisibility(View.GONE);
        }
        else{
            negativeButton.setTextColor(MenuElementView.createTextColor(builder.color));
            negativeButton.setText(builder.negativeText);
            negativeButton.setOnClickListener(this);
            negativeButton.setVisibility(View.VISIBLE);
        }

        setView(view);
    }


    /**
     * A null callback closes the dialog; a callback returning false keeps it open.
     */
    @Override
    public void onClick(View v) {
        if(v == positiveButton) {
            if (mBuilder.positiveCallback != null){
                if(mBuilder.positiveCallback.onButtonClick(this))
                    dismiss(); //if the callback returns "true" the dialog is closed
            }
            else
                dismiss();
        }
        else if(v == neutralButton){
            if (mBuilder.neutralCallback != null){
                if(mBuilder.neutralCallback.onButtonClick(this))
                    dismiss(); //if the callback returns "true" the dialog is closed
            }
            else
                dismiss();
        }
        else if(v == negativeButton){
            if (mBuilder.negativeCallback != null){
                if(mBuilder.negativeCallback.onButtonClick(this))
                    dismiss(); //if the callback returns "true" the dialog is closed
            }
            else
                dismiss();
        }
    }

    /**
     * -1, the Builder default, when nothing was chosen; otherwise the last tapped row or the index
     * given to setItems.
     */
    public int getSelectedIndex() {
        return mBuilder.selectedIndex;
    }

    public TextView getPositiveButton(){
        return positiveButton;
    }

    public TextView getNeutralButton(){
        return neutralButton;
    }

    public TextView getNegativeButton(){
        return negativeButton;
    }


    /**
     * Returns true to close the dialog after the click, false to keep it open.
     */
    public interface ButtonCallback{
        boolean onButtonClick(CustomDialog dialog);
    }



    /* list adapter for items in a dialog */
    private class DialogListAdapter extends ArrayAdapter<CharSequence> {

        /**
         * The same object as mBuilder, since the constructor passes its own builder.
         */
        CustomDialog.Builder builder;

        public DialogListAdapter(CustomDialog.Builder builder, int layout, int textViewId) {
            super(builder.context, layout, textViewId, builder.items);
            this.builder = builder;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // super.getView reuses convertView or inflates item_selectdialog.
            View v = super.getView(position, convertView, parent);

            TextView textView = (TextView) v.findViewById(R.id.tvSelectItem);
            RadioButton radioButton = (RadioButton) v.findViewById(R.id.rbSelectItem);

            textView.setText(this.getItem(position));

            // setButtonTintList needs API 21; older devices keep the default radio colors.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                // ColorStateList picks the first matching state set and WILD_CARD matches every
                // state, so the checked entry must come first or the builder color would never
                // show.
                int[][] states = new int[][] {
                        new int[] { android.R.attr.state_checked},
                        StateSet.WILD_CARD
                };
                int[] colors = new int[] {
                        builder.color,
                        builder.context.getResources().getColor(R.color.black_54)
                };

                ColorStateList radioButtonColor = new ColorStateList(states, colors);
                radioButton.setButtonTintList(radioButtonColor);
            }


            // Set on every bind because rows are recycled; a reused row would otherwise keep the
            // previous row's check.
            radioButton.setChecked(position == mBuilder.selectedIndex);

            return v;
        }
    }


    /* builder to create the dialog */
    public static class Builder{
        protected final Context context;

        /**
         * Read from AppStart when the Builder is created; setColor overrides it for the radios and
         * button texts.
         */
        protected int color = AppStart.getStaticInstance().getPrimaryColor();
        protected Drawable icon;
        protected CharSequence title;
        protected Drawable headerImage;
        protected CharSequence message;

        protected View customView;
        protected CharSequence[] items;
        /**
         * -1 checks no row; the dialog writes the tapped row back here, so a Builder reused for a
         * second show() starts from the last choice.
         */
        protected int selectedIndex = -1;

        protected CharSequence positiveText;
        protected ButtonCallback positiveCallback;
        protected CharSequence neutralText;
        protected ButtonCallback neutralCallback;
        protected CharSequence negativeText;
        protected ButtonCallback negativeCallback;


        public Builder(Context ctx){
            context = ctx;
        }


        public CustomDialog.Builder setColor(int color){
            this.color = color;
            return this;
        }

        public CustomDialog.Builder setIcon(Drawable icon){
            this.icon = icon;
            return this;
        }

        public CustomDialog.Builder setTitle(CharSequence text){
            this.title = text;
            return this;
        }

        public CustomDialog.Builder setHeaderImage(Drawable image){
            this.headerImage = image;
            return this;
        }

        public CustomDialog.Builder setMessage(CharSequence text){
            this.message = text;
            return this;
        }

        public CustomDialog.Builder setView(View view){
            this.customView = view;
            return this;
        }


        /**
         * The index is stored without a range check; a value outside the list leaves every radio
         * unchecked.
         */
        public CustomDialog.Builder setItems(int selectedIndex, CharSequence[] items){
            this.selectedIndex = selectedIndex;
            this.items = items;
            return this;
        }

        /**
         * Labels are each constant's toString() in array order, so the selected index maps back
         * into the same array.
         */
        public CustomDialog.Builder setItems(int selectedIndex, Enum[] enums){
            this.selectedIndex = selectedIndex;

            items = new CharSequence[enums.length];
            for(int i = 0; i < enums.length; i++){
                items[i] = enums[i].toString();
            }
            return this;
        }

        /**
         * A null callback means the button only closes the dialog; null text hides the button.
         */
        public CustomDialog.Builder setPositiveButton(CharSequence buttonText, ButtonCallback clickListener){
            this.positiveText = buttonText;
            this.positiveCallback = clickListener;
            return this;
        }

        public CustomDialog.Builder setNeutralButton(CharSequence buttonText, ButtonCallback clickListener){
            this.neutralText = buttonText;
            this.neutralCallback = clickListener;
            return this;
        }

        public CustomDialog.Builder setNegativeButton(CharSequence buttonText, ButtonCallback clickListener){
            this.negativeText = buttonText;
            this.negativeCallback = clickListener;
            return this;
        }



        /**
         * Each call builds a new dialog from the Builder's current state and shows it at once.
         */
        public CustomDialog show() {

            CustomDialog dialog = new CustomDialog(this);
            dialog.show();
            return dialog;
        }
    }

}
