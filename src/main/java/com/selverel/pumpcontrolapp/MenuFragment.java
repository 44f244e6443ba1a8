/*
 * Builds the on-screen menu for one page of the template held by MenuActivity, choosing the page
 * by the container UID and position passed in the fragment arguments. Each menu element of the
 * page is turned, in page order, into a matching MenuElementView. That view is configured from the
 * element data and registered as change listener on the element's BluetoothParameter objects, so
 * those parameters drive it. The views are stacked in one LinearLayout or, when the twoColumns
 * resource is set, in a left column until a column-end element and then in a right column. The
 * fragment also forwards its visibility and destruction to every created view, keeps the up arrow
 * in step with the back stack and asks the activity to start its Bluetooth cycle each time its
 * view is created.
 */
package com.selverel.pumpcontrolapp;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.selverel.pumpcontrolapp.menuelements.BitFieldView;
import com.selverel.pumpcontrolapp.menuelements.BitSetFieldView;
import com.selverel.pumpcontrolapp.menuelements.BitSetView;
import com.selverel.pumpcontrolapp.menuelements.BitView;
import com.selverel.pumpcontrolapp.menuelements.ContentBoxView;
import com.selverel.pumpcontrolapp.menuelements.FailureListView;
import com.selverel.pumpcontrolapp.menuelements.FaultsDataView;
import com.selverel.pumpcontrolapp.menuelements.GraphView;
import com.selverel.pumpcontrolapp.menuelements.InView;
import com.selverel.pumpcontrolapp.menuelements.InfoDataView;
import com.selverel.pumpcontrolapp.menuelements.LinkView;
import com.selverel.pumpcontrolapp.menuelements.MenuElementView;
import com.selverel.pumpcontrolapp.menuelements.OutBitFieldView;
import com.selverel.pumpcontrolapp.menuelements.OutView;
import com.selverel.pumpcontrolapp.menuelements.PasswordView;
import com.selverel.pumpcontrolapp.menuelements.SelectView;
import com.selverel.pumpcontrolapp.menuelements.SetValView;
import com.selverel.pumpcontrolapp.menuelements.SimpleTextView;
import com.selverel.pumpcontrolapp.menuelements.StateView;
import com.selverel.pumpcontrolapp.menuelements.TripleInView;
import com.selverel.pumpcontrolapp.menuelements.WriteView;

import de.lantatia.ic_sds.BluetoothParameter;
import de.lantatia.ic_sds.ContentBoxItem;
import de.lantatia.ic_sds.ElementBIT;
import de.lantatia.ic_sds.ElementBITFIELD;
import de.lantatia.ic_sds.ElementBITSET;
import de.lantatia.ic_sds.ElementBITSETFIELD;
import de.lantatia.ic_sds.ElementCOLUMNEND;
import de.lantatia.ic_sds.ElementCONTENTBOX;
import de.lantatia.ic_sds.ElementFAILURELIST;
import de.lantatia.ic_sds.ElementFAULTSDATA;
import de.lantatia.ic_sds.ElementGRAPH;
import de.lantatia.ic_sds.ElementIN;
import de.lantatia.ic_sds.ElementINFODATA;
import de.lantatia.ic_sds.ElementLINK;
import de.lantatia.ic_sds.ElementOUT;
import de.lantatia.ic_sds.ElementOUTBITFIELD;
import de.lantatia.ic_sds.ElementPASSWORD;
import de.lantatia.ic_sds.ElementSELECT;
import de.lantatia.ic_sds.ElementSETVAL;
import de.lantatia.ic_sds.ElementSTATE;
import de.lantatia.ic_sds.ElementTEXT;
import de.lantatia.ic_sds.ElementTRIPLEIN;
import de.lantatia.ic_sds.ElementWRITE;
import de.lantatia.ic_sds.Failure;
import de.lantatia.ic_sds.Menuelement;
import de.lantatia.ic_sds.Page;
import de.lantatia.ic_sds.Template;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * An instance keeps its inflated view between onCreateView calls, so its element views and their
 * listener registrations are created only once per instance.
 */
public class MenuFragment extends Fragment {

    // Fields
    private View view;
    /**
     * Saved on the first build; only used here to inflate the root layout.
     */
    private LayoutInflater lInflater;
    /**
     * In single-column mode only layout is set; in two-column mode only layoutLeft and layoutRight
     * are set, and getCurrentLayout picks among them.
     */
    private LinearLayout layout, layoutLeft, layoutRight;
    private Page page;
    /**
     * Every view built by setMenuelementProperties or addWriteView, in creation order; used to
     * push visibility and destroyed state to the views.
     */
    private List<MenuElementView> menuElements= new ArrayList<>();
    /**
     * two_columns mirrors the twoColumns resource; column_ended moves output to the right column
     * once a column-end element is seen; the two lastElementAddedWas flags hold the kind of the
     * previous row for the spacing rules in setMenuelementProperties.
     */
    private boolean isFragmentVisible=false, two_columns=false, column_ended=false, lastElementAddedWasOutView=false, lastElementAddedWasLinkView=false;
    /**
     * Taken from MenuActivity on every onCreateView call.
     */
    private Template template;

    // Builds the menu views for the page given in the fragment arguments
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Any failure in this block, such as missing arguments, a position outside the container's
        // page list or a host that is not a MenuActivity, is caught, leaving page at its previous
        // value, which is null on the first creation.
        try {
            // Retrieves template
            template = ((MenuActivity) getActivity()).getTemplate();
            // Gets page unique identifier
            String pageContainerUID = getArguments().getString("uid");
            // Gets page position number
            int pagePosition = getArguments().getInt("position");
            // Finds relevant page within template according to unique identifier and position
            page = template.getPageContainerByUID(pageContainerUID).getPages().get(pagePosition);
        } catch (Exception e){
            // Only logged; the null check below decides whether the fragment can go on.
            e.printStackTrace();
        }
        // If page could not be found
        if(page==null){
            // Closes the activity
            getActivity().finish();
            // End method
            return null;
        }

        // Elements are built only on the first call; later calls reuse the same view and element
        // views, so page elements are not added twice and no listener is registered a second time.
        if (view == null) {
            // Read only on the first build, so a reused view keeps the column layout it was first
            // built with.
            two_columns = getResources().getBoolean(R.bool.twoColumns);
            // Links to inflater provided in method
            lInflater = inflater;
            // Dependant on the twoColumns resource setting
            if(two_columns) {
                // Inflates the two column layout
                view = lInflater.inflate(R.layout.fragment_menu_two_columns, container, false);
                // Organises elements into left hand side column
                layoutLeft = (LinearLayout) view.findViewById(R.id.llMenuLeft);
                // Organises elements into right hand side column
                layoutRight = (LinearLayout) view.findViewById(R.id.llMenuRight);
            } else {
                // Inflate the layout for this fragment
                view = lInflater.inflate(R.layout.fragment_menu, container, false);

                // Single-column mode: every element goes into this layout, and column-end elements
                // only set column_ended.
                layout = (LinearLayout) view.findViewById(R.id.llMenu);
            }
            // Registers fragment to receive calls to onCreateOptionsMenu()
            setHasOptionsMenu(true);

            // Order matters: getCurrentLayout depends on whether a column-end element has already
            // been passed, and the margin rules compare each element with the one added just
            // before it.
            for (Menuelement menuelement : page.getMenuelements()) {
                addMenuelement(menuelement);
            }
        } else {
            // If the page is already inflated then it is removed from its old parent
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        // Updates tool bar graphics
        updateToolbar();

        // Runs on every onCreateView, including when the cached view is reused; a failure is only
        // logged so the view is still returned.
        try {
            ((MenuActivity) getActivity()).startBluetoothCycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On later calls this is the same cached view, now detached from its old parent.
        return view;
    }

    // Passes the visibility of this fragment on to its menu elements
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The flag is stored as well as passed on because setMenuelementProperties gives views
        // created later this stored value; if this runs before onCreateView the list is empty and
        // only the field changes.
        super.setUserVisibleHint(isVisibleToUser);
        isFragmentVisible = isVisibleToUser;
        for (MenuElementView menuElementView : menuElements) {
            menuElementView.setIsVisible(isFragmentVisible);

        }
    }

    /**
     * Only the exit animation of this fragment while its parent fragment is being removed is
     * replaced; every other case keeps the default behaviour.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Fragment parent = getParentFragment();

        // Apply a transparent animation when a child fragment is leaving, enabling a "layered animation effect".
        // Without this special handling, the child fragment would abruptly be removed, revealing the parent fragment behind it.
        if (!enter && parent != null && parent.isRemoving()) {
            // Going from alpha 1 to alpha 1 keeps the fragment fully opaque for the whole run, so
            // it only delays its own disappearance.
            Animation animation = new AlphaAnimation(1, 1);
            // The delay matches the parent's next animation, or 300 ms when that duration cannot
            // be read, so this fragment vanishes when the parent's animation ends.
            animation.setDuration(getNextAnimationDuration(parent, 300));
            return animation;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Reads the mNextAnim field of the support Fragment class by reflection, loads that animation
     * resource and returns its duration. It returns defValue when the field does not exist, cannot
     * be read, names a resource that is not found, or when loading gives null.
     */
    private static long getNextAnimationDuration(Fragment fragment, long defValue){
        try {
            // Reads the resource ID of the fragment's next animation via reflection
            Field nextAnimField = Fragment.class.getDeclaredField("mNextAnim");
            // Without this, reading a field that is not accessible from this class throws
            // IllegalAccessException, which would only ever yield defValue.
            nextAnimField.setAccessible(true);
            int nextAnimResource = nextAnimField.getInt(fragment);

            // Loads the animation and retrieves its duration
            Animation nextAnim = AnimationUtils.loadAnimation(fragment.getActivity(), nextAnimResource);

            // A loaded animation with no duration set reports its own value here rather than
            // defValue.
            return (nextAnim == null) ? defValue : nextAnim.getDuration();

        } catch (NoSuchFieldException | Resources.NotFoundException | IllegalAccessException ex){
            return defValue;
        }
    }

    /**
     * Two-column mode returns layoutLeft until a column-end element has been processed and
     * layoutRight afterwards, also after further column-end elements; single-column mode always
     * returns layout, whatever column_ended holds.
     */
    private LinearLayout getCurrentLayout() {
        if (two_columns) {
            if (column_ended) return layoutRight;
            else return layoutLeft;
        } else {
            return layout;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button pops the top back-stack entry and reports the event handled; other items
        // go to the superclass.
        switch (item.getItemId()) {
            // If the user selected the up button
            case android.R.id.home:
                // Remove the fragment from the stack
                getActivity().getSupportFragmentManager().popBackStack();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The element views are marked destroyed here, so the template's Bluetooth parameters
        // drop them as change listeners.
        for (MenuElementView menuElementView : menuElements) {
            menuElementView.setIsDestroyed(true);
        }

        // Refreshes the up arrow again as this fragment goes away, using the back-stack count at
        // that moment.
        updateToolbar();
    }

    private void updateToolbar(){
        // If there are no "fragments in the back stack", hide the back arrow
        if(((AppCompatActivity)getActivity()).getSupportFragmentManager().getBackStackEntryCount() == 0) {
            getActionBar().setDisplayHomeAsUpEnabled(false);
        // Otherwise, the back arrow should be enabled
        } else {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Action bar of the hosting AppCompatActivity, used by updateToolbar to switch the up arrow.
     */
    private ActionBar getActionBar(){
        return ((AppCompatActivity)getActivity()).getSupportActionBar();
    }

    /**
     * Dispatches on the runtime class of the element object; each branch builds the matching view
     * and appends it to the column getCurrentLayout returns at that moment. An element object of
     * any other type, or null, matches no branch and produces no view.
     */
    private void addMenuelement(Menuelement menuelement) {
        // Element data of this menu entry
        Object elementObject = menuelement.getElementObject();

        if (elementObject instanceof ElementBIT) {
            getCurrentLayout().addView(addBitView(menuelement));
        } else if (elementObject instanceof ElementBITFIELD) {
            getCurrentLayout().addView(addBitFieldView(menuelement));
        } else if (elementObject instanceof ElementBITSET) {
            getCurrentLayout().addView(addBitSetView(menuelement));
        } else if (elementObject instanceof ElementBITSETFIELD) {
            getCurrentLayout().addView(addBitSetFieldView(menuelement));
        } else if (elementObject instanceof ElementCOLUMNEND) {
            // Adds no view; in two-column mode later elements go to the right column, in
            // single-column mode the flag changes nothing about placement.
            column_ended = true;
            // Clearing the flags makes the first right-column element take no top margin or
            // top-element status from the last left-column row; in single-column mode the spacing
            // rules carry on across the column end.
            if(two_columns) {
                lastElementAddedWasOutView = false;
                lastElementAddedWasLinkView = false;
            }
        } else if (elementObject instanceof ElementCONTENTBOX) {
            getCurrentLayout().addView(addContentBoxView(menuelement));
        } else if (elementObject instanceof ElementFAULTSDATA) {
            getCurrentLayout().addView(addFaultsDataView(menuelement));
        } else if (elementObject instanceof ElementFAILURELIST) {
            getCurrentLayout().addView(addFailureListView(menuelement));
        } else if (elementObject instanceof ElementGRAPH) {
            getCurrentLayout().addView(addGraphView(menuelement));
        } else if (elementObject instanceof ElementIN) {
            getCurrentLayout().addView(addInView(menuelement));
        } else if (elementObject instanceof ElementINFODATA) {
            getCurrentLayout().addView(addInfoDataView(menuelement));
        } else if (elementObject instanceof ElementLINK) {
            getCurrentLayout().addView(addLinkView(menuelement));
        } else if (elementObject instanceof ElementOUT) {
            getCurrentLayout().addView(addOutView(menuelement));
        } else if (elementObject instanceof ElementOUTBITFIELD) {
            getCurrentLayout().addView(addOutBitFieldView(menuelement));
        } else if (elementObject instanceof ElementPASSWORD) {
            getCurrentLayout().addView(addPasswordView(menuelement));
        } else if (elementObject instanceof ElementSELECT) {
            getCurrentLayout().addView(addSelectView(menuelement));
        } else if (elementObject instanceof ElementSETVAL) {
            getCurrentLayout().addView(addSetValView(menuelement));
        } else if (elementObject instanceof ElementSTATE) {
            getCurrentLayout().addView(addStateView(menuelement));
        } else if (elementObject instanceof ElementTEXT) {
            getCurrentLayout().addView(addSimpleTextView(menuelement));
        } else if (elementObject instanceof ElementTRIPLEIN) {
            getCurrentLayout().addView(addTripleInView(menuelement));
        } else if (elementObject instanceof ElementWRITE) {
            getCurrentLayout().addView(addWriteView(menuelement));
        }
    }

    /**
     * Bit row: common properties plus the on and off colours from the element; no Bluetooth
     * listener is registered for it.
     */
    private BitView addBitView(Menuelement menuelement) {
        ElementBIT elementBIT =  (ElementBIT) menuelement.getElementObject();

        BitView bitView = new BitView(view.getContext());

        setMenuelementProperties(bitView, menuelement, false, false);

        bitView.setOnColor(elementBIT.getBitColorOn());
        bitView.setOffColor(elementBIT.getBitColorOff());

        return bitView;
    }

    /**
     * Bit-field row gets only the common properties from setMenuelementProperties.
     */
    private BitFieldView addBitFieldView(Menuelement menuelement) {
        ElementBITFIELD elementBITFIELD =  (ElementBITFIELD) menuelement.getElementObject();

        BitFieldView bitFieldView = new BitFieldView(view.getContext());

        setMenuelementProperties(bitFieldView, menuelement, false, false);

        return bitFieldView;
    }

    /**
     * Counts as a link-type row for spacing. Each of its four Bluetooth parameters is optional;
     * for each one present the view receives the parameter's id, and sub id where read, and is
     * registered as its listener.
     */
    private BitSetView addBitSetView(Menuelement menuelement) {
        ElementBITSET elementBITSET =  (ElementBITSET) menuelement.getElementObject();

        BitSetView bitSetView = new BitSetView(view.getContext());

        setMenuelementProperties(bitSetView, menuelement, false, true);

        bitSetView.setIcon(elementBITSET.getLogo());

        bitSetView.setWriteValues(elementBITSET.getWriteValue1(), elementBITSET.getWriteValue2());
        bitSetView.setTitles(elementBITSET.getTitle1(), elementBITSET.getTitle2());
        bitSetView.setWarningTexts(elementBITSET.getWarningText1(), elementBITSET.getWarningText2());

        BluetoothParameter parameterEnable1 = elementBITSET.getEnable1BP();
        if (parameterEnable1 != null) {
            // With either enable parameter the row starts disabled until the view handles a change
            // of that parameter; having both only disables it once.
            bitSetView.setEnabled(false);
            bitSetView.setEnable1Bit(elementBITSET.getEnable1Bit());
            bitSetView.setEnable1Id(parameterEnable1.getBluetoothId());
            parameterEnable1.addOnChangeListener(bitSetView);
        }

        BluetoothParameter parameterEnable2 = elementBITSET.getEnable2BP();
        if (parameterEnable2 != null) {
            bitSetView.setEnabled(false);
            bitSetView.setEnable2Value(elementBITSET.getEnable2Value());
            bitSetView.setEnable2Id(parameterEnable2.getBluetoothId());
            parameterEnable2.addOnChangeListener(bitSetView);
        }

        BluetoothParameter parameterTextChange = elementBITSET.getTextChangeBP();
        if (parameterTextChange != null) {
            // A text-change parameter starts the row hidden with GONE, so it takes no space until
            // the view reacts to that parameter.
            bitSetView.setVisibility(View.GONE);
            bitSetView.setTextChangeId(parameterTextChange.getBluetoothId());
            bitSetView.setTextChangeIdSub(parameterTextChange.getBluetoothIdSub());
            parameterTextChange.addOnChangeListener(bitSetView);
        }

        BluetoothParameter parameterWriteValue = elementBITSET.getWriteValueBP();
        if (parameterWriteValue != null) {
            bitSetView.setWriteValueId(parameterWriteValue.getBluetoothId());
            bitSetView.setWriteValueIdSub(parameterWriteValue.getBluetoothIdSub());
            parameterWriteValue.addOnChangeListener(bitSetView);
        }

        return bitSetView;
    }

    /**
     * Bit-set-field row gets only the common properties.
     */
    private BitSetFieldView addBitSetFieldView(Menuelement menuelement) {
        ElementBITSETFIELD elementBITSETFIELD =  (ElementBITSETFIELD) menuelement.getElementObject();

        BitSetFieldView bitSetFieldView = new BitSetFieldView(view.getContext());

        setMenuelementProperties(bitSetFieldView, menuelement, false, false);

        return bitSetFieldView;
    }

    /**
     * The view gets all its ids from the first content-box item and only the count of the rest, so
     * the item list needs at least one entry and the first item needs all seven parameters;
     * otherwise get(0) or getBluetoothId throws while the page is built.
     */
    private ContentBoxView addContentBoxView(Menuelement menuelement) {
        ElementCONTENTBOX elementCONTENTBOX =  (ElementCONTENTBOX) menuelement.getElementObject();

        ContentBoxView contentBoxView = new ContentBoxView(view.getContext());

        setMenuelementProperties(contentBoxView, menuelement,false, false);

        contentBoxView.setTextRefValue(elementCONTENTBOX.getTextRefValue());

        contentBoxView.setActualValueId(elementCONTENTBOX.getContentBoxItems().get(0).getActualValueBP().getBluetoothId());
        contentBoxView.setMinValueId(elementCONTENTBOX.getContentBoxItems().get(0).getMinValueBP().getBluetoothId());
        contentBoxView.setMaxValueId(elementCONTENTBOX.getContentBoxItems().get(0).getMaxValueBP().getBluetoothId());
        contentBoxView.setTextId(elementCONTENTBOX.getContentBoxItems().get(0).getTextBP().getBluetoothId());
        contentBoxView.setStateId(elementCONTENTBOX.getContentBoxItems().get(0).getStateBP().getBluetoothId());
        contentBoxView.setScaleId(elementCONTENTBOX.getContentBoxItems().get(0).getScaleBP().getBluetoothId());
        contentBoxView.setAddMenuId(elementCONTENTBOX.getContentBoxItems().get(0).getAddMenuBP().getBluetoothId());
        contentBoxView.setNumberOfItems(elementCONTENTBOX.getContentBoxItems().size());

        // Every item, the first included, registers the view on all seven of its parameters, so
        // each parameter of every item must be non-null; with 3 items that makes 21
        // addOnChangeListener calls on one view.
        for (ContentBoxItem contentBoxItem: elementCONTENTBOX.getContentBoxItems()) {
            BluetoothParameter actualValueBT = contentBoxItem.getActualValueBP();
            BluetoothParameter minValueBT = contentBoxItem.getMinValueBP();
            BluetoothParameter maxValueBT = contentBoxItem.getMaxValueBP();
            BluetoothParameter textBT = contentBoxItem.getTextBP();
            BluetoothParameter stateBT = contentBoxItem.getStateBP();
            BluetoothParameter scaleBT = contentBoxItem.getScaleBP();
            BluetoothParameter addMenuBT = contentBoxItem.getAddMenuBP();

            stateBT.addOnChangeListener(contentBoxView);
            minValueBT.addOnChangeListener(contentBoxView);
            maxValueBT.addOnChangeListener(contentBoxView);
            textBT.addOnChangeListener(contentBoxView);
            scaleBT.addOnChangeListener(contentBoxView);
            actualValueBT.addOnChangeListener(contentBoxView);
            addMenuBT.addOnChangeListener(contentBoxView);
        }

        return contentBoxView;
    }

    /**
     * Faults-data row: save and send titles, the two header lists and the history list come from
     * the element; no listener is registered.
     */
    private FaultsDataView addFaultsDataView(Menuelement menuelement) {
        ElementFAULTSDATA elementFAULTSDATA =  (ElementFAULTSDATA) menuelement.getElementObject();

        FaultsDataView faultsDataView = new FaultsDataView(view.getContext());

        setMenuelementProperties(faultsDataView, menuelement, false, false);

        faultsDataView.setTitles(elementFAULTSDATA.getSaveTitle(), elementFAULTSDATA.getSendTitle());
        faultsDataView.setHeaderLists(elementFAULTSDATA.getHeader1(), elementFAULTSDATA.getHeader2());
        faultsDataView.setHistoryList(elementFAULTSDATA.getHistory());

        return faultsDataView;
    }

    /**
     * The failure-count parameter is required; code and hour ids come from the first failure only,
     * together with the number of failures, so the list needs at least one entry.
     */
    private FailureListView addFailureListView(Menuelement menuelement) {
        ElementFAILURELIST elementFAILURELIST =  (ElementFAILURELIST) menuelement.getElementObject();

        FailureListView failureListView = new FailureListView(view.getContext());

        setMenuelementProperties(failureListView, menuelement, false, false);

        BluetoothParameter parameterFailureCount = elementFAILURELIST.getFailureCountBP();
        parameterFailureCount.addOnChangeListener(failureListView);
        failureListView.setFailureCountId(parameterFailureCount.getBluetoothId());
        failureListView.setFailureCodeId(elementFAILURELIST.getFailures().get(0).getFailureCodeBP().getBluetoothId());
        failureListView.setFailureHourId(elementFAILURELIST.getFailures().get(0).getFailureHourBP().getBluetoothId());
        failureListView.setNumberOfFailures(elementFAILURELIST.getFailures().size());

        // Each failure registers the view on its code and hour parameters, so with 5 failures the
        // view gets 11 listener registrations counting the failure-count one.
        for (Failure failure: elementFAILURELIST.getFailures()) {
            BluetoothParameter failureCodeBT = failure.getFailureCodeBP();
            BluetoothParameter failureHourBT = failure.getFailureHourBP();

            failureCodeBT.addOnChangeListener(failureListView);
            failureHourBT.addOnChangeListener(failureListView);
        }

        return failureListView;
    }

    /**
     * Min and max parameters are optional; the value parameter is required, since its unit is read
     * unconditionally, and only its listener registration, not its id, is passed on.
     */
    private GraphView addGraphView(Menuelement menuelement) {
        ElementGRAPH elementGRAPH =  (ElementGRAPH) menuelement.getElementObject();

        GraphView graphView = new GraphView(view.getContext());

        setMenuelementProperties(graphView, menuelement, false, false);

        graphView.setDataShow(elementGRAPH.getDataShow());

        graphView.setThresholds(elementGRAPH.getThresholds());

        BluetoothParameter parameterMin = elementGRAPH.getMinBP();
        if (parameterMin != null) {
            graphView.setMinValueId(parameterMin.getBluetoothId());
            parameterMin.addOnChangeListener(graphView);
        }

        BluetoothParameter parameterMax = elementGRAPH.getMaxBP();
        if (parameterMax != null) {
            graphView.setMaxValueId(parameterMax.getBluetoothId());
            parameterMax.addOnChangeListener(graphView);
        }

        BluetoothParameter parameterValue = elementGRAPH.getValueBP();
        graphView.setUnit(parameterValue.getUnitName());
        parameterValue.addOnChangeListener(graphView);

        return graphView;
    }

    /**
     * Out-type row for spacing; it starts disabled whether or not a disable parameter exists. The
     * disable parameter, with its minimum value, is optional; the value parameter is required and
     * supplies write id, sub id and unit.
     */
    private InView addInView(Menuelement menuelement) {
        ElementIN elementIN =  (ElementIN) menuelement.getElementObject();

        InView inView = new InView(view.getContext());

        setMenuelementProperties(inView, menuelement, true, false);

        inView.setDataShow(elementIN.getDataShow());
        inView.setBounds(elementIN.getMinValue(), elementIN.getMaxValue());
        inView.setAllowedValuesList(elementIN.getInValues());
        inView.setEnabled(false);

        BluetoothParameter parameterDisable = elementIN.getDisableBP();
        if (parameterDisable != null) {
            inView.setDisableId(parameterDisable.getBluetoothId());
            inView.setDisableMinValue(elementIN.getDisableMinValue());
            parameterDisable.addOnChangeListener(inView);
        }

        BluetoothParameter parameterValue = elementIN.getValueBP();
        inView.setWriteId(parameterValue.getBluetoothId());
        inView.setWriteIdSub(parameterValue.getBluetoothIdSub());
        inView.setUnit(parameterValue.getUnitName());
        parameterValue.addOnChangeListener(inView);

        return inView;
    }

    /**
     * Info-data row: save and send titles and the parameter list come from the element; no
     * listener is registered.
     */
    private InfoDataView addInfoDataView(Menuelement menuelement) {
        ElementINFODATA elementINFODATA =  (ElementINFODATA) menuelement.getElementObject();

        InfoDataView infoDataView = new InfoDataView(view.getContext());

        setMenuelementProperties(infoDataView, menuelement, false, false);

        infoDataView.setTitles(elementINFODATA.getSaveTitle(), elementINFODATA.getSendTitle());
        infoDataView.setParameterList(elementINFODATA.getParameters());

        return infoDataView;
    }

    /**
     * Link-type row carrying the element's link UID and icon. Enable1 works with a bit, enable2
     * and show with a minimum value; each is optional, an enable parameter starts the row disabled
     * and a show parameter starts it hidden with GONE.
     */
    private LinkView addLinkView(Menuelement menuelement) {
        ElementLINK elementLINK =  (ElementLINK) menuelement.getElementObject();

        LinkView linkView = new LinkView(view.getContext());

        setMenuelementProperties(linkView, menuelement, false, true);

        linkView.setLinkUID(elementLINK.getLinkUID());
        linkView.setIcon(elementLINK.getLogo());

        BluetoothParameter parameterEnable1 = elementLINK.getEnable1BP();
        if (parameterEnable1 != null) {
            linkView.setEnabled(false);
            linkView.setEnable1Id(parameterEnable1.getBluetoothId());
            linkView.setEnable1Bit(elementLINK.getEnable1Bit());
            parameterEnable1.addOnChangeListener(linkView);
        }

        BluetoothParameter parameterEnable2 = elementLINK.getEnable2BP();
        if (parameterEnable2 != null) {
            linkView.setEnabled(false);
            linkView.setEnable2Id(parameterEnable2.getBluetoothId());
            linkView.setEnable2MinValue(elementLINK.getEnable2MinValue());
            parameterEnable2.addOnChangeListener(linkView);
        }

        BluetoothParameter parameterShow = elementLINK.getShowBP();
        if (parameterShow != null) {
            linkView.setVisibility(View.GONE);
            linkView.setShowId(parameterShow.getBluetoothId());
            linkView.setShowMinValue(elementLINK.getShowMinValue());
            parameterShow.addOnChangeListener(linkView);
        }

        return linkView;
    }

    /**
     * Out-type row whose three parameters are all optional; with none present it keeps only title,
     * colour and the data-show setting and registers no listener.
     */
    private OutView addOutView(Menuelement menuelement) {
        ElementOUT elementOUT =  (ElementOUT) menuelement.getElementObject();

        OutView outView = new OutView(view.getContext());

        setMenuelementProperties(outView, menuelement, true, false);


        outView.setDataShow(elementOUT.getDataShow());

        BluetoothParameter parameterVisuState = elementOUT.getVisualStateBP();
        if (parameterVisuState != null) {
            outView.setVisuStateId(parameterVisuState.getBluetoothId());
            parameterVisuState.addOnChangeListener(outView);
        }

        BluetoothParameter parameterText = elementOUT.getTextBP();
        if (parameterText != null) {
            outView.setTextId(parameterText.getBluetoothId());
            outView.setTextRefValue(elementOUT.getTextRefValue());
            parameterText.addOnChangeListener(outView);
        }

        BluetoothParameter parameterValue = elementOUT.getValueBP();
        if (parameterValue != null) {
            outView.setValueId(parameterValue.getBluetoothId());
            outView.setUnit(parameterValue.getUnitName());
            parameterValue.addOnChangeListener(outView);
        }

        return outView;
    }

    /**
     * Out-type row; the value parameter is required and gives the unit.
     */
    private OutBitFieldView addOutBitFieldView(Menuelement menuelement) {
        ElementOUTBITFIELD elementOUTBITFIELD =  (ElementOUTBITFIELD) menuelement.getElementObject();

        OutBitFieldView outBitFieldView = new OutBitFieldView(view.getContext());

        setMenuelementProperties(outBitFieldView, menuelement, true, false);

        outBitFieldView.setTextRefValue(elementOUTBITFIELD.getTextRefValue());
        outBitFieldView.setDataShow(elementOUTBITFIELD.getDataShow());

        BluetoothParameter parameterValue = elementOUTBITFIELD.getValueBP();
        outBitFieldView.setUnit(parameterValue.getUnitName());
        parameterValue.addOnChangeListener(outBitFieldView);

        return outBitFieldView;
    }

    /**
     * Link-type row; both the password parameter, passed with id and sub id, and the level
     * parameter are required.
     */
    private PasswordView addPasswordView(Menuelement menuelement) {
        ElementPASSWORD elementPASSWORD =  (ElementPASSWORD) menuelement.getElementObject();

        PasswordView passwordView = new PasswordView(view.getContext());

        setMenuelementProperties(passwordView, menuelement, false, true);

        passwordView.setTextRefValue(elementPASSWORD.getTextRefValue());
        passwordView.setWarningText1(elementPASSWORD.getWarningText1());
        passwordView.setWarningText2(elementPASSWORD.getWarningText2());
        passwordView.setResetPasswordText(elementPASSWORD.getResetPasswordLevelText());
        passwordView.setEnterPasswordText(elementPASSWORD.getEnterPasswordText());

        BluetoothParameter parameterPassword = elementPASSWORD.getPasswordBP();
        passwordView.setPasswordId(parameterPassword.getBluetoothId(), parameterPassword.getBluetoothIdSub());
        parameterPassword.addOnChangeListener(passwordView);

        BluetoothParameter parameterLevel = elementPASSWORD.getPasswordLevelBP();
        passwordView.setPasswordLevelId(parameterLevel.getBluetoothId());
        parameterLevel.addOnChangeListener(passwordView);

        return passwordView;
    }

    /**
     * Link-type row; the enable parameter is optional and starts the row disabled, the value
     * parameter is required and gives write id and sub id.
     */
    private SelectView addSelectView(Menuelement menuelement) {
        ElementSELECT elementSELECT =  (ElementSELECT) menuelement.getElementObject();

        SelectView selectView = new SelectView(view.getContext());

        setMenuelementProperties(selectView, menuelement, false, true);

        selectView.setIcon(elementSELECT.getLogo());
        selectView.setItemRef(elementSELECT.getSelectableItemRef());
        selectView.setConfirmIndex(elementSELECT.getConfirmIndex());
        selectView.setConfirmTitle(elementSELECT.getConfirmTitle());
        selectView.setConfirmText1(elementSELECT.getConfirmSubtitle1());
        selectView.setConfirmText2(elementSELECT.getConfirmSubtitle2());

        BluetoothParameter parameterEnable = elementSELECT.getEnableBP();
        if (parameterEnable != null) {
            selectView.setEnabled(false);
            selectView.setEnable1Bit(elementSELECT.getEnableBit());
            selectView.setEnable1Id(parameterEnable.getBluetoothId());
            parameterEnable.addOnChangeListener(selectView);
        }

        BluetoothParameter parameterValue = elementSELECT.getValueBP();
        selectView.setWriteId(parameterValue.getBluetoothId());
        selectView.setWriteIdSub(parameterValue.getBluetoothIdSub());
        parameterValue.addOnChangeListener(selectView);

        return selectView;
    }

    /**
     * Neither out- nor link-type for spacing, and every parameter is optional. The unit comes only
     * from the start-value parameter, so without it no unit is set.
     */
    private SetValView addSetValView(Menuelement menuelement) {
        ElementSETVAL elementSETVAL =  (ElementSETVAL) menuelement.getElementObject();

        SetValView setValView = new SetValView(view.getContext());

        setMenuelementProperties(setValView, menuelement, false, false);

        setValView.setStep(elementSETVAL.getStep());

        BluetoothParameter parameterEnable1 = elementSETVAL.getEnable1BP();
        if (parameterEnable1 != null) {
            setValView.setEnabled(false);
            setValView.setEnable1Bit(elementSETVAL.getEnable1Bit());
            setValView.setEnable1Id(parameterEnable1.getBluetoothId());
            parameterEnable1.addOnChangeListener(setValView);
        }

        BluetoothParameter parameterEnable2 = elementSETVAL.getEnable2BP();
        if (parameterEnable2 != null) {
            setValView.setEnabled(false);
            setValView.setEnable2Value(elementSETVAL.getEnable2Value());
            setValView.setEnable2Id(parameterEnable2.getBluetoothId());
            parameterEnable2.addOnChangeListener(setValView);
        }

        BluetoothParameter parameterMin = elementSETVAL.getMinValueBP();
        if (parameterMin != null) {
            setValView.setMinValueId(parameterMin.getBluetoothId());
            parameterMin.addOnChangeListener(setValView);
        }

        BluetoothParameter parameterMax = elementSETVAL.getMaxValueBP();
        if (parameterMax != null) {
            setValView.setMaxValueId(parameterMax.getBluetoothId());
            parameterMax.addOnChangeListener(setValView);
        }

        BluetoothParameter parameterStartValue = elementSETVAL.getStartValueBP();
        if (parameterStartValue != null) {
            setValView.setUnit(parameterStartValue.getUnitName());
            setValView.setStartValueId(parameterStartValue.getBluetoothId());
            parameterStartValue.addOnChangeListener(setValView);
        }

        BluetoothParameter parameterWriteValue = elementSETVAL.getWriteValueBP();
        if (parameterWriteValue != null) {
            setValView.setWriteValueId(parameterWriteValue.getBluetoothId());
            setValView.setWriteValueIdSub(parameterWriteValue.getBluetoothIdSub());
            parameterWriteValue.addOnChangeListener(setValView);
        }

        return setValView;
    }

    /**
     * Out-type row; the error and state parameters are both optional.
     */
    private StateView addStateView(Menuelement menuelement) {
        ElementSTATE elementSTATE =  (ElementSTATE) menuelement.getElementObject();

        StateView stateView = new StateView(view.getContext());

        setMenuelementProperties(stateView, menuelement, true, false);

        stateView.setErrorText(elementSTATE.getErrorText());
        stateView.setTextRefValue(elementSTATE.getTextRefValue());

        BluetoothParameter parameterError = elementSTATE.getErrorBP();
        if (parameterError != null) {
            stateView.setErrorId(parameterError.getBluetoothId());
            parameterError.addOnChangeListener(stateView);
        }
        BluetoothParameter parameterState = elementSTATE.getStateBP();
        if (parameterState != null) {
            stateView.setStateId(parameterState.getBluetoothId());
            parameterState.addOnChangeListener(stateView);
        }

        return stateView;
    }

    /**
     * Plain text row with only title and colour from setMenuelementProperties.
     */
    private SimpleTextView addSimpleTextView(Menuelement menuelement) {
        ElementTEXT elementTEXT =  (ElementTEXT) menuelement.getElementObject();

        SimpleTextView simpleTextView = new SimpleTextView(view.getContext());

        setMenuelementProperties(simpleTextView, menuelement, false, false);


        return simpleTextView;
    }

    /**
     * Out-type row with three inputs indexed 0 to 2, each with its own bounds; all three value
     * parameters are required and pass both id and sub id.
     */
    private TripleInView addTripleInView(Menuelement menuelement) {
        ElementTRIPLEIN elementTRIPLEIN =  (ElementTRIPLEIN) menuelement.getElementObject();

        TripleInView tripleInView = new TripleInView(view.getContext());

        setMenuelementProperties(tripleInView, menuelement, true, false);

        tripleInView.setBounds(0, elementTRIPLEIN.getMinValue1(), elementTRIPLEIN.getMaxValue1());
        tripleInView.setBounds(1, elementTRIPLEIN.getMinValue2(), elementTRIPLEIN.getMaxValue2());
        tripleInView.setBounds(2, elementTRIPLEIN.getMinValue3(), elementTRIPLEIN.getMaxValue3());

        // setEnable takes the element's own flag; the separate setEnabled(false) below applies
        // only when an enable parameter exists.
        tripleInView.setEnable(elementTRIPLEIN.isEnable());

        BluetoothParameter parameterEnable = elementTRIPLEIN.getEnableBP();
        if (parameterEnable != null) {
            tripleInView.setEnabled(false);
            tripleInView.setEnableId(parameterEnable.getBluetoothId());
            tripleInView.setEnableMinValue(elementTRIPLEIN.getEnableMinValue());
            parameterEnable.addOnChangeListener(tripleInView);
        }

        BluetoothParameter parameterValue1 = elementTRIPLEIN.getValue1BP();
        tripleInView.setWriteId1(parameterValue1.getBluetoothId(), parameterValue1.getBluetoothIdSub());
        parameterValue1.addOnChangeListener(tripleInView);
        BluetoothParameter parameterValue2 = elementTRIPLEIN.getValue2BP();
        tripleInView.setWriteId2(parameterValue2.getBluetoothId(), parameterValue2.getBluetoothIdSub());
        parameterValue2.addOnChangeListener(tripleInView);
        BluetoothParameter parameterValue3 = elementTRIPLEIN.getValue3BP();
        tripleInView.setWriteId3(parameterValue3.getBluetoothId(), parameterValue3.getBluetoothIdSub());
        parameterValue3.addOnChangeListener(tripleInView);

        return tripleInView;
    }

    /**
     * Not passed through setMenuelementProperties: the view is added to menuElements directly,
     * gets no title, colour or margin handling, is always marked visible whatever the fragment
     * visibility, and leaves the lastElementAddedWas flags unchanged, so the next row is spaced as
     * if it followed the row before this one.
     */
    private WriteView addWriteView(Menuelement menuelement) {
        ElementWRITE elementWRITE =  (ElementWRITE) menuelement.getElementObject();

        WriteView writeView = new WriteView(view.getContext());

        menuElements.add(writeView);
        writeView.setIsVisible(true);

        BluetoothParameter parameterActive = elementWRITE.getActiveBP();
        if (parameterActive != null) {
            // With an active parameter the view starts inactive until it reacts to that parameter;
            // the read and write parameters are optional.
            writeView.setActive(false);
            writeView.setActiveValue(elementWRITE.getActiveValue());
            writeView.setActiveId(parameterActive.getBluetoothId());
            parameterActive.addOnChangeListener(writeView);
        }

        BluetoothParameter parameterRead = elementWRITE.getReadValueBP();
        if (parameterRead != null) {
            writeView.setReadValueId(parameterRead.getBluetoothId());
            parameterRead.addOnChangeListener(writeView);
        }

        BluetoothParameter parameterWrite = elementWRITE.getWriteValueBP();
        if (parameterWrite != null) {
            writeView.setWriteValueId(parameterWrite.getBluetoothId());
            writeView.setWriteValueIdSub(parameterWrite.getBluetoothIdSub());
            parameterWrite.addOnChangeListener(writeView);
        }

        return writeView;
    }

    /**
     * The two boolean parameters describe the element being added, not the one before it. True for
     * out-type rows (In, Out, OutBitField, State, TripleIn) or link-type rows (BitSet, Link,
     * Password, Select). The lastElementAddedWas* fields hold the values from the previous call. So
     * this must run exactly once per element, in page order. It also records the view in
     * menuElements and applies the current fragment visibility.
     */
    private void setMenuelementProperties(MenuElementView menuElementView, Menuelement menuelement, boolean isOutView,  boolean isLinkView) {
        // Added before any other setup, so later visibility hints and the destroyed flag reach
        // this view.
        menuElements.add(menuElementView);
        // Takes the stored visibility, so views built after setUserVisibleHint match the
        // fragment's current state.
        menuElementView.setIsVisible(isFragmentVisible);
        menuElementView.setTitle(menuelement.getTitle());
        menuElementView.setColor(menuelement.getColor());


        if (this.lastElementAddedWasOutView) {
            // After an out-type row, another out-type row is marked as not the top element and any
            // other row gets a small top margin; the cast means a view passed with isOutView true
            // has to be an OutView.
            if (isOutView) {
                ((OutView)menuElementView).setIsTopElement(false);
            } else {
                menuElementView.setHasSmallTopMargin(true);
            }
        }

        // After a link-type row only another link-type row gets a small top margin; an out-type
        // row following a link-type row gets neither adjustment.
        if (this.lastElementAddedWasLinkView) {
            if (isLinkView) {
                menuElementView.setHasSmallTopMargin(true);
            }
        }

        // Example for Link, Link, Out, Out, Text: the second Link gets a small margin, the first
        // Out nothing, the second Out is marked not top, the Text gets a small margin, and both
        // flags end false.
        this.lastElementAddedWasOutView = isOutView;
        this.lastElementAddedWasLinkView = isLinkView;
    }
}
