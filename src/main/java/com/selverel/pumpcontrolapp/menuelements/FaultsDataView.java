/*
 * Offers two buttons that hand stored fault data to the hosting MenuActivity, one to save it and
 * one to send it. The header lists and the history come in through setters and are passed on as
 * they stand at click time, so they must be set before a click to be included. Both buttons call
 * the same activity method and differ only in its last argument: false for save, true for send.
 * The colors follow the element color from the base class.
 */
package com.selverel.pumpcontrolapp.menuelements;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.pumpcontrolapp.MenuActivity;
import com.selverel.pumpcontrolapp.R;

import de.lantatia.ic_sds.Parameter;
import de.lantatia.ic_sds.ParameterCouple;

import java.util.List;

/**
 * This View shows buttons to save or send the faults data.
 */
public class FaultsDataView extends MenuElementView {

    private LinearLayout saveLayout;
    private ImageView saveImage;
    private TextView saveText;

    private LinearLayout sendLayout;
    private ImageView sendImage;
    private TextView sendText;

    /**
     * Passed as the first two arguments of the activity call; the setter stores the references
     * without copying the lists.
     */
    private List<Parameter> header1;
    private List<Parameter> header2;
    /**
     * Passed as the third argument of the activity call.
     */
    private List<ParameterCouple> history;

    /**
     * Constructor for XML inflated view.
     *
     * @param context The context.
     * @param attrs   The attributes.
     */
    public FaultsDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Constructor for XML inflated view.
     *
     * @param context      The context.
     * @param attrs        The attributes.
     * @param defStyleAttr The def style attribute.
     */
    public FaultsDataView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Constructor for dynamic inflated view.
     *
     * @param context The context.
     */
    public FaultsDataView(Context context) {
        super(context);
        init(context);
    }

    /**
     * The lists are only stored here; nothing is built until a button is clicked.
     */
    public void setHeaderLists(List<Parameter> header1, List<Parameter> header2){
        this.header1 = header1;
        this.header2 = header2;
    }

    public void setHistoryList(List<ParameterCouple> history){
        this.history = history;
    }

    /**
     * The first title labels the save button and the second labels the send button.
     */
    public void setTitles(String firstTitle, String secondTitle){
        if(saveText != null){
            saveText.setText(firstTitle);
        }
        if(sendText != null){
            sendText.setText(secondTitle);
        }
    }

    @Override
    protected void init(Context context) {
        setSize(3);
        setHasMargin(false);
        // inflate the XML
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // The layout must provide the save and send ids looked up below, since updateColors and
        // the click listeners use those views without null checks.
        inflater.inflate(R.layout.view_service, this, true);
        saveLayout = (LinearLayout) findViewById(R.id.llServiceSave);
        saveImage = (ImageView) findViewById(R.id.ivServiceSave);
        saveText = (TextView) findViewById(R.id.tvServiceSave);
        sendLayout = (LinearLayout) findViewById(R.id.llServiceSend);
        sendImage = (ImageView) findViewById(R.id.ivServiceSend);
        sendText = (TextView) findViewById(R.id.tvServiceSend);

        // Runs after the lookups because it styles the views found above.
        updateColors();

        saveLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context is cast to MenuActivity. Any exception, including a failed cast when
                // the view sits in another activity, is caught and only printed.
                try{
                    ((MenuActivity)getContext()).startFaultsXMLCreationWithPermissionCheck(header1, header2, history, false);
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
        sendLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same call as the save button, but with true as the last argument instead of
                // false.
                try{
                    ((MenuActivity)getContext()).startFaultsXMLCreationWithPermissionCheck(header1, header2, history, true);
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void updateColors() {
        saveText.setTextColor(createTextColor());
        sendText.setTextColor(createTextColor());
        // SRC_ATOP tints the icon's drawn pixels with the element color and keeps its transparent
        // areas clear.
        saveImage.getDrawable().setColorFilter(getColor(), PorterDuff.Mode.SRC_ATOP);
        sendImage.getDrawable().setColorFilter(getColor(), PorterDuff.Mode.SRC_ATOP);
    }
}
