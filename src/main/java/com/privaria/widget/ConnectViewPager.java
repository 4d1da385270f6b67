/*
 * Shows a swipeable pager with a USB connection page and, only when AppConfig.isDebug is set, a
 * second Wi-Fi page; both pages are inflated once in initView and handed to an inner adapter that
 * adds and removes those same View objects. The USB tip text comes from OTGSupportPhoneManager:
 * its current values are shown at once, then shown again when its check reports back, with the
 * update posted onto this view. Callers switch the Wi-Fi page between its idle and searching
 * layouts, and its two buttons forward their ids to one registered listener. The page shown first
 * is read from default SharedPreferences and written by saveFirstPage.
 */
package com.privaria.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qantik.astro.R;
import com.privaria.AppConfig;
import com.privaria.util.OTGSupportPhoneManager;

public class ConnectViewPager extends ViewPager implements View.OnClickListener {

    private static final String TAG = "ConnectViewPager";

    /**
     * Page positions in the adapter's array, USB at 0 and Wi-Fi at 1; USB is also the default
     * starting page in getFirstPage.
     */
    public static final int USB = 0;
    public static final int WIFI = 1;

    /**
     * Key in the default SharedPreferences under which the starting page index is stored.
     */
    private static final String FIRST_PAGE = "first_page";

    private ImageView mImgConnectWifi;
    private Button mBtnConnectWifi;
    private Button mBtnCancelWifi;
    private View connectUsbView;
    private View connectWifiView;
    private View mUsblayout;

    private TextView mTxtConnectUsbTips1;
    private TextView mTxtConnectUsbTips2;
    private TextView mTxtConnectWifiTips1;
    private TextView mTxtConnectWifiTips2;

    /**
     * Single receiver for Wi-Fi button clicks; while it is null, onClick drops the clicks.
     */
    private OnClickWifiButtonListener listener;


    public ConnectViewPager(Context context) {
        super(context);
        initView(context);
    }

    public ConnectViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Pages are inflated with no parent and stay detached until the adapter adds them to the
        // pager.
        connectUsbView = inflater.inflate(R.layout.connect_viewpager_usb, null);
        connectWifiView = inflater.inflate(R.layout.connect_viewpager_wifi, null);

        mUsblayout = connectUsbView.findViewById(R.id.connect_usb_layout);
        mImgConnectWifi = (ImageView) connectWifiView.findViewById(R.id.img_connecting_wifi);

        mTxtConnectUsbTips1 = (TextView) connectUsbView.findViewById(R.id.connect_usb_status_1);
        // Each tip TextView gets a one-shot global layout listener, which runs once the view has
        // been laid out and has a real width.
        mTxtConnectUsbTips1.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnTvGlobalLayoutListener(mTxtConnectUsbTips1));
        mTxtConnectUsbTips2 = (TextView) connectUsbView.findViewById(R.id.connect_usb_status_2);
        mTxtConnectUsbTips2.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnTvGlobalLayoutListener(mTxtConnectUsbTips2));

        mTxtConnectWifiTips1 = (TextView) connectWifiView.findViewById(R.id.connect_wifi_status_1);
        mTxtConnectWifiTips1.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnTvGlobalLayoutListener(mTxtConnectWifiTips1));
        mTxtConnectWifiTips2 = (TextView) connectWifiView.findViewById(R.id.connect_wifi_status_2);
        mTxtConnectWifiTips2.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnTvGlobalLayoutListener(mTxtConnectWifiTips2));

        TextView txtWifiTips = (TextView) connectWifiView.findViewById(R.id.wifi_tip);
        txtWifiTips.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnTvGlobalLayoutListener(txtWifiTips));

        mBtnConnectWifi = (Button) connectWifiView.findViewById(R.id.btn_connect_wifi);
        mBtnCancelWifi = (Button) connectWifiView.findViewById(R.id.btn_cancel_wifi);

        mBtnConnectWifi.setOnClickListener(this);
        mBtnCancelWifi.setOnClickListener(this);

        // Fills the USB tips before the adapter is set, so the first page already shows the
        // current support state.
        getUsbTips();

        // In non-debug builds only the USB page exists, so the pager holds one page and cannot be
        // swiped to Wi-Fi.
        setAdapter(new ConnectPagerAdapter(AppConfig.isDebug
                ? new View[]{connectUsbView, connectWifiView}
                : new View[]{connectUsbView}));
        // ViewPager clamps an index past the last page to the last page, so a saved WIFI value
        // with only the USB page present shows USB.
        setCurrentItem(getFirstPage());
    }

    /**
     * Obtains the manager singleton, creating it first if none exists, shows its current values,
     * then registers the callback before starting the check. Registering first means a result
     * delivered from inside checkSupportPhone still reaches the listener.
     */
    private void getUsbTips() {
        OTGSupportPhoneManager otgSupportPhoneManager = OTGSupportPhoneManager.instance();
        if (otgSupportPhoneManager == null) {
            OTGSupportPhoneManager.create(getContext());
            otgSupportPhoneManager = OTGSupportPhoneManager.instance();
        }

         showUsbTips(otgSupportPhoneManager.getSupportOTG(), otgSupportPhoneManager.getHowSetting());
        otgSupportPhoneManager.setCheckSupportPhoneListener(new OTGSupportPhoneManager.CheckSupportPhoneListener() {
            @Override
            public void resultResponse(final int support, final String howSetting) {
                // post runs showUsbTips on the thread that handles this view's messages, so the
                // TextViews are updated there whichever thread delivers the result.
                ConnectViewPager.this.post(new Runnable() {
                    @Override
                    public void run() {
                        showUsbTips(support, howSetting);
                    }
                });

            }
        });
        otgSupportPhoneManager.checkSupportPhone();
    }

    /**
     * Support code 2 shows the unsupported string; 3 shows the supported string plus howSetting as
     * a second line; 1 and any other value show the supported string alone. For example, support 3
     * with a non-empty howSetting makes both lines visible, and a later call with 1 hides the
     * second line again.
     */
    private void showUsbTips(int support, String howSetting) {
        if (support == 1) {
            mTxtConnectUsbTips1.setText(R.string.connect_usb_support);
            mTxtConnectUsbTips2.setVisibility(View.GONE);
        } else if (support == 2) {
            mTxtConnectUsbTips1.setText(R.string.connect_usb_unsupport);
            mTxtConnectUsbTips2.setVisibility(View.GONE);
        } else if (support == 3){
            mTxtConnectUsbTips1.setText(R.string.connect_usb_support);
            mTxtConnectUsbTips2.setText(howSetting);
            mTxtConnectUsbTips2.setVisibility(View.VISIBLE);
        }else {
            mTxtConnectUsbTips1.setText(R.string.connect_usb_support);
            mTxtConnectUsbTips2.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops click forwarding.
     */
    public void setOnClickWifiButtonListener(OnClickWifiButtonListener l) {
        this.listener = l;
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }

    /**
     * Idle Wi-Fi layout: connect button shown, progress image and cancel button hidden.
     */
    public void showUnConnectedWifiContent() {
        mTxtConnectWifiTips1.setText(R.string.connect_wifi_tips_1);
        mTxtConnectWifiTips2.setText(R.string.connect_wifi_tips_2);

        mImgConnectWifi.setVisibility(View.GONE);
        mBtnConnectWifi.setVisibility(View.VISIBLE);
        mBtnCancelWifi.setVisibility(View.GONE);
    }

    /**
     * Searching layout, with the current Wi-Fi SSID filled into the second tip string.
     */
    public void showConnecttingWifiContent() {
        mTxtConnectWifiTips1.setText(R.string.searching_device_tips_1);
        mTxtConnectWifiTips2.setText(getContext().getString(
                R.string.searching_device_tips_2, getConnectedWifiSsid()));

        mImgConnectWifi.setVisibility(View.VISIBLE);
        mBtnConnectWifi.setVisibility(View.GONE);
        mBtnCancelWifi.setVisibility(View.VISIBLE);

    }

    /**
     * Only isWifi true with isAvaliable false gives the searching layout; every other combination,
     * such as (false, false), gives the idle one.
     */
    public void showConnectContent(boolean isWifi, boolean isAvaliable) {
        if (isWifi && !isAvaliable) {
            mTxtConnectWifiTips1.setText(R.string.searching_device_tips_1);
            mTxtConnectWifiTips2.setText(getContext().getString(
                    R.string.searching_device_tips_2, getConnectedWifiSsid()));

            mImgConnectWifi.setVisibility(View.VISIBLE);
            mBtnConnectWifi.setVisibility(View.GONE);
            mBtnCancelWifi.setVisibility(View.VISIBLE);
        } else {
            mTxtConnectWifiTips1.setText(R.string.connect_wifi_tips_1);
            mTxtConnectWifiTips2.setText(R.string.connect_wifi_tips_2);

            mImgConnectWifi.setVisibility(View.GONE);
            mBtnConnectWifi.setVisibility(View.VISIBLE);
            mBtnCancelWifi.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the SSID of the network the device is joined to from the application-level
     * WifiManager.
     */
    private String getConnectedWifiSsid() {
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }


    /**
     * commit writes synchronously, so the value is stored before this returns and the next
     * getFirstPage sees it.
     */
    public void saveFirstPage(int item) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(FIRST_PAGE, item);
        editor.commit();
    }

    public int getFirstPage() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Returns USB when nothing was ever saved.
        return sharedPref.getInt(FIRST_PAGE, USB);
    }


    /**
     * Serves a fixed array of prebuilt pages; each position always maps to the same View object,
     * so destroyItem and instantiateItem can remove and re-add it.
     */
    class ConnectPagerAdapter extends PagerAdapter{

        private View[] list;

        public ConnectPagerAdapter(View[] list) {
            this.list = list;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            // With a null array getCount is 0, so this branch is not reached through normal
            // paging.
            if (list != null) {
                container.addView(list[position], null);
                view = list[position];
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.length;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // The item object returned by instantiateItem is the page view itself, so identity
            // comparison matches them.
            return arg0 == arg1;
        }

    }

    private class OnTvGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private TextView mText;

        public OnTvGlobalLayoutListener(TextView textView) {
            mText = textView;
        }
        @Override
        public void onGlobalLayout() {
            // Removing the listener before setText keeps the layout pass that setText triggers
            // from running it again.
            mText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            String text = autoSplitText(mText);
            // An empty result leaves the current text unchanged.
            if (!TextUtils.isEmpty(text)) {
                mText.setText(text);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onClick(v.getId());
        }
    }

    private String autoSplitText(final TextView tv) {
        final String rawText = tv.getText().toString(); // 原始文本
        final Paint tvPaint = tv.getPaint(); // paint，包含字体等信息
        final int tvWidth = tv.getWidth() - tv.getPaddingLeft() - tv.getPaddingRight(); // 控件可用宽度

        return rawText;
    }

    public interface OnClickWifiButtonListener {
        /**
         * These equal the button view ids that onClick passes on.
         */
        int WIFI_CONNECT = R.id.btn_connect_wifi;
        int WIFI_CANCEL = R.id.btn_cancel_wifi;
        void onClick(int id);
    }
}
