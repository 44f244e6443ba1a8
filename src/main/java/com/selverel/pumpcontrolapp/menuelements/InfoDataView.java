/*
 * Service block with two tappable rows, save and send. Both hand the stored parameter list to
 * MenuActivity.startInfoXMLCreationWithPermissionCheck: save passes false and send passes true.
 * Each constructor runs init after the superclass constructor; init inflates the layout, looks up
 * the child views, tints them and attaches the two click handlers. setParameterList must be called
 * before a tap, because the list is read when the row is clicked.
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

import java.util.List;

public class InfoDataView extends MenuElementView {

    private List<Parameter> parameters;

    private LinearLayout saveLayout;
    private ImageView saveImage;
    private TextView saveText;

    private LinearLayout sendLayout;
    private ImageView sendImage;
    private TextView sendText;

    public InfoDataView(Context context) {
        super(context);
        init(context);
    }

    public InfoDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InfoDataView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setParameterList(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    /**
     * Null checks let this run even if the inflated layout lacks either label.
     */
    public void setTitles(String saveTitle, String sendTitle) {
        if (saveText != null) {
            saveText.setText(saveTitle);
        }
        if (sendText != null) {
            sendText.setText(sendTitle);
        }
    }

    @Override
    protected void init(Context context) {
        setSize(3);
        setHasMargin(false);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_service, this, true);

        saveLayout = (LinearLayout) findViewById(R.id.llServiceSave);
        saveImage = (ImageView) findViewById(R.id.ivServiceSave);
        saveText = (TextView) findViewById(R.id.tvServiceSave);

        sendLayout = (LinearLayout) findViewById(R.id.llServiceSend);
        sendImage = (ImageView) findViewById(R.id.ivServiceSend);
        sendText = (TextView) findViewById(R.id.tvServiceSend);

        updateColors();

        // A failed cast of the context to MenuActivity, or an exception from the call, is printed
        // and the tap is otherwise ignored.
        saveLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((MenuActivity) getContext()).startInfoXMLCreationWithPermissionCheck(parameters, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        sendLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((MenuActivity) getContext()).startInfoXMLCreationWithPermissionCheck(parameters, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }

    @Override
    protected void updateColors() {
        saveText.setTextColor(createTextColor());
        sendText.setTextColor(createTextColor());

        // SRC_ATOP tints only the drawable's visible pixels with the element color, keeping the
        // icon shape.
        saveImage.getDrawable().setColorFilter(getColor(), PorterDuff.Mode.SRC_ATOP);
        sendImage.getDrawable().setColorFilter(getColor(), PorterDuff.Mode.SRC_ATOP);
    }
}
