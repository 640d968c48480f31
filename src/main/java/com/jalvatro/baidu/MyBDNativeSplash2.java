/*
 * Shows a two-image native splash ad. Load asks the Baidu native SDK for ads on the UI thread and
 * adds two stacked FrameLayouts that split the area above a bottom margin of `top`. The returned
 * image URLs go to DownImage. When the bitmaps arrive, calcIndex picks two of them and
 * setViewImage records impressions, fills each half and starts a timer. Either the timer or the
 * close button calls destroy, which clears the shared fields, detaches both layouts and reports
 * OnClose. Every failure path clears the same fields, empties the layouts and reports OnFailed.
 * Load reads appID, splashID and top, so SetID and SetTop are called before it.
 */
package com.jalvatro.baidu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.mobad.feeds.BaiduNative;
import com.baidu.mobad.feeds.NativeErrorCode;
import com.baidu.mobad.feeds.NativeResponse;
import com.baidu.mobad.feeds.RequestParameters;
import com.baidu.mobads.AdView;
import com.baidu.mobads.AppActivity;
import com.jalvatro.myadbase.MySplash;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyBDNativeSplash2 extends MySplash {

    /**
     * Native request object; every teardown path destroys it and sets it to null.
     */
    private BaiduNative adView;
    /**
     * Downloader for the ad images; the download callback sets it back to null after either
     * outcome.
     */
    private DownImage urlimage;

    private ImageView image1;
    private ImageView image2;
    private FrameLayout layout1;
    private FrameLayout layout2;
    /**
     * Half of the usable height, set in Load as (sceenHeight - top) / 2.
     */
    private int layoutHeight=0;

    /**
     * Auto-close timer; startTimer replaces it, and onButtonClose or the task itself cancels it.
     */
    private Timer changeTimer;
    /**
     * Indices into bitmaps and nativeResponses for the upper and lower halves; -1 means not chosen
     * yet, and nothing resets them to -1.
     */
    private int currentIndex1=-1;
    private int currentIndex2=-1;
    /**
     * Seconds the ad stays up before closing itself; 4 gives a 4000 ms delay in startTimer.
     */
    private int changeCount=4;

    /**
     * Downloaded images in the same order as the URL array, which follows the response order, so
     * bitmaps[i] belongs to nativeResponses.get(i).
     */
    private Bitmap[] bitmaps;

    private List<NativeResponse> nativeResponses;

    @Override
    public void Load(FrameLayout adlayout) {

        // Views are created and attached here, so the whole setup runs on the UI thread.
        final Activity activity= UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                AdView.setAppSid(activity,appID);
                AppActivity.setActionBarColorTheme(AppActivity.ActionBarColorTheme.ACTION_BAR_BLUE_THEME);

                image1=new ImageView(UnityPlayer.currentActivity);
                image2=new ImageView(UnityPlayer.currentActivity);

                adView= new BaiduNative(activity, splashID, new BaiduNative.BaiduNativeNetworkListener() {
                    @Override
                    public void onNativeFail(NativeErrorCode errorCode) {

                        // Same teardown as destroy, except the layouts stay attached (only their
                        // children are removed) and OnFailed is reported instead of OnClose.
                        if(image1!=null)
                        {
                            image1.setImageBitmap(null);
                        }
                        image1=null;
                        if(image2!=null)
                        {
                            image2.setImageBitmap(null);
                        }
                        image2=null;

                        if(bitmaps!=null)
                        {
                            bitmaps=null;
                        }
                        if(nativeResponses!=null)
                        {
                            nativeResponses.clear();
                        }
                        nativeResponses=null;
                        if(adView!=null)
                        {
                            adView.destroy();
                            adView=null;
                        }

                        if(layout1!=null)
                        {
                            layout1.removeAllViews();
                        }
                        if(layout2!=null)
                        {
                            layout2.removeAllViews();
                        }

                        listener.OnFailed("BDNativeSplash2:OnFailed");
                    }

                    @Override
                    public void onNativeLoad(List<NativeResponse> responses) {

                        // An empty or null response list is treated like a failure in the else
                        // branch.
                        if (responses != null&&responses.size()>0) {
                            String[] array=new String[responses.size()];
                            // Kept so that clickReport and showReport can reach the response
                            // behind each chosen image.
                            nativeResponses=responses;

                            // The loop counts from 1, and i-1 is the array index; three responses
                            // fill array[0] to array[2] in response order.
                            for(int i=1;i<=responses.size();i++)
                            {
                                array[i-1]=responses.get(i-1).getImageUrl();
                            }
                            fetchimage(array);

                        } else {
                            if(image1!=null)
                            {
                                image1.setImageBitmap(null);
                            }
                            image1=null;
                            if(image2!=null)
                            {
                                image2.setImageBitmap(null);
                            }
                            image2=null;

                            if(bitmaps!=null)
                            {
                                bitmaps=null;
                            }
                            if(nativeResponses!=null)
                            {
                                nativeResponses.clear();
                            }
                            nativeResponses=null;
                            if(adView!=null)
                            {
                                adView.destroy();
                                adView=null;
                            }

                            if(layout1!=null)
                            {
                                layout1.removeAllViews();
                            }
                            if(layout2!=null)
                            {
                                layout2.removeAllViews();
                            }

                            listener.OnFailed("BDNativeSplash2:OnFailed");
                        }
                    }
                });

                RequestParameters requestParameters = new RequestParameters.Builder().
                        downloadAppConfirmPolicy(3).build();
                // Results come back through the onNativeLoad or onNativeFail callbacks set up
                // above.
                adView.makeRequest(requestParameters);

                DisplayMetrics metric = new DisplayMetrics();
                UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);

                Rect rectangle= new Rect();
                Window window= UnityPlayer.currentActivity.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

                // Screen height minus the top of the visible window frame; for example, 1920 - 60
                // = 1860.
                int sceenHeight = metric.heightPixels-rectangle.top;
                // With sceenHeight 1860 and top 200 this is (1860 - 200) / 2 = 830.
                layoutHeight=(sceenHeight-top)/2;

                // upper and lower halves of the area above the bottom margin
                layout1 =new FrameLayout(activity);
                FrameLayout.LayoutParams params1=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,Gravity.TOP);
                // With the same numbers the bottom margin is 200 + 830 = 1030, so layout1 covers
                // the first 830 px.
                params1.setMargins(0,0,0,top+(sceenHeight-top)/2);
                activity.addContentView(layout1, params1);

                layout2 =new FrameLayout(activity);
                FrameLayout.LayoutParams params2=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP);
                // The top margin of 830 and bottom margin of 200 make layout2 cover 830 to 1660
                // px, directly below layout1.
                params2.setMargins(0,(sceenHeight-top)/2,0,top);
                activity.addContentView(layout2, params2);

            }
        });
    }

    @Override
    public void SetID(String _appID,String _splashID) {
        appID=_appID;
        splashID=_splashID;
    }

    @Override
    public void SetTop(int _top) {
        top=_top;
    }

    // picks the first two loaded bitmaps for the two halves
    private boolean calcIndex()
    {
        // Takes the first two non-null bitmaps in array order; for [null, b, null, c] it sets
        // indices 1 and 3 and returns true. It returns false when fewer than two are non-null.
        boolean Canshow=false;
        for(int i=0;i<=bitmaps.length-1;i++)
        {
            if(bitmaps[i]!=null)
            {
                if(currentIndex1==-1)
                {
                    currentIndex1=i;
                }
                else if(currentIndex2==-1)
                {
                    currentIndex2=i;
                }

                if(currentIndex1!=-1&&currentIndex2!=-1)
                {
                    Canshow=true;
                    break;
                }
            }
            else
            {
                if(i==bitmaps.length-1)
                {
                    Canshow=false;
                }
            }
        }
        return Canshow;
    }

    private void fetchimage(String[] _urls)
    {
        // The download is started at the end of this method by execute; the callback reports
        // either "fail" or "ready".
        urlimage = new DownImage(3000);
        urlimage.FreedomLoadTask(new DownImage.FreedomCallback() {
            @Override
            public void imageLoaded(Bitmap[] imageDrawable, String tag) {

                // A download failure tears everything down like onNativeFail, but it checks
                // listener for null before reporting.
                if(tag.equals("fail"))
                {

                    if(image1!=null)
                    {
                        image1.setImageBitmap(null);
                    }
                    image1=null;
                    if(image2!=null)
                    {
                        image2.setImageBitmap(null);
                    }
                    image2=null;

                    if(bitmaps!=null)
                    {
                        bitmaps=null;
                    }
                    if(nativeResponses!=null)
                    {
                        nativeResponses.clear();
                    }
                    nativeResponses=null;
                    if(adView!=null)
                    {
                        adView.destroy();
                        adView=null;
                    }

                    if(layout1!=null)
                    {
                        layout1.removeAllViews();
                    }
                    if(layout2!=null)
                    {
                        layout2.removeAllViews();
                    }

                    if(listener!=null)
                        listener.OnFailed("BDNativeSplash2:OnFailed image is null");
                }
                else if(tag.equals("ready"))
                {
                    // A copy of the array, so that this class keeps its own reference to the image
                    // slots.
                    bitmaps=imageDrawable.clone();
                    boolean canshow=calcIndex();
                    // Showing needs two images; with fewer, the same teardown runs as for a failed
                    // download.
                    if(canshow)
                    {
                        setViewImage();
                    }
                    else
                    {
                        if(image1!=null)
                        {
                            image1.setImageBitmap(null);
                        }
                        image1=null;
                        if(image2!=null)
                        {
                            image2.setImageBitmap(null);
                        }
                        image2=null;

                        if(bitmaps!=null)
                        {
                            bitmaps=null;
                        }
                        if(nativeResponses!=null)
                        {
                            nativeResponses.clear();
                        }
                        nativeResponses=null;
                        if(adView!=null)
                        {
                            adView.destroy();
                            adView=null;
                        }

                        if(layout1!=null)
                        {
                            layout1.removeAllViews();
                        }
                        if(layout2!=null)
                        {
                            layout2.removeAllViews();
                        }

                        if(listener!=null)
                            listener.OnFailed("BDNativeSplash2:OnFailed image is null");
                    }
                }

                // Runs after both the "fail" and the "ready" branch.
                urlimage=null;
            }
        });
        urlimage.execute(_urls);
    }

    /**
     * Records impressions for both chosen ads first, then attaches the views on the UI thread,
     * because this runs from the download callback.
     */
    private void setViewImage()
    {
        showReport(currentIndex1,layout1);
        showReport(currentIndex2,layout2);

        final Bitmap bitmap1=bitmaps[currentIndex1];
        final Bitmap bitmap2=bitmaps[currentIndex2];

        // Only the upper image's size is used, to place the close button over it.
        final int imageWidth = bitmap1.getWidth();
        final int imageHeight = bitmap1.getHeight();

        DisplayMetrics metric = new DisplayMetrics();
        UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        final int sceenWidth=metric.widthPixels;

        final Activity activity= UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable(){
            public void run() {

                // FIT_END draws the upper image against the bottom and right of its half, next to
                // the lower image, which uses FIT_START.
                image1.setImageBitmap(bitmap1);
                image1.setScaleType(ImageView.ScaleType.FIT_END);
                image1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Only a click on the upper image also reports OnClick; the lower image's
                        // click only forwards to the SDK.
                        clickReport(currentIndex1,layout1);
                        listener.OnClick("BDNativeSplash2:OnClick");
                    }
                });
                layout1.addView(image1);

                // The blurred copy of the image fills the area the scaled image leaves uncovered,
                // on API 22 and above.
                if (Build.VERSION.SDK_INT >= 22) {
                    layout1.setBackgroundDrawable(BlurImageview.BlurImages(bitmap1, activity));
                }

                // The size of the upper half in pixels, used to find where the drawn image
                // actually starts.
                int layoutW=layout1.getWidth();
                int layoutH=layout1.getHeight();

                float layoutS=(float)layoutW/layoutH;
                float imageS=(float)imageWidth/imageHeight;

                int realImageWidth;
                int realImageHeight;
                // With a layout of 1080x830 (ratio 1.30) and an image of 1080x600 (ratio 1.8), the
                // else branch gives a height of 1080/1080*600 = 600 and a width of 1080.
                if(layoutS>=imageS)
                {
                    realImageWidth=(int)((float)layoutH/imageHeight*imageWidth);
                    realImageHeight=layoutH;
                }
                else
                {
                    realImageHeight=(int)((float)layoutW/imageWidth*imageHeight);
                    realImageWidth=layoutW;
                }
                ImageView closeView = new ImageView(activity);
                closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        onButtonClose();

                    }
                });

                closeView.setClickable(true);
                closeView.bringToFront();

                closeView.setImageBitmap(MResource.getImageFromAssetsFile(activity,"iClose.png"));
                // The close icon is scaled by screen width against 1080; a 720 px wide screen
                // gives about 0.667.
                float scale = sceenWidth/1080.0f;
                closeView.setScaleX(scale);
                closeView.setScaleY(scale);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // Pins the close button 10 scaled pixels inside the right edge of the drawn image,
                // which FIT_END puts on the layout's right edge.
                layoutParams.rightMargin = (int) (10.0f*scale);
                // FIT_END leaves layoutH - realImageHeight empty at the top; in the example that
                // is 830 - 600 = 230, so the button sits 230 + 10*scale down, at the image's top
                // corner.
                layoutParams.topMargin = (int) (10.0f*scale+(layoutH-realImageHeight));

                RelativeLayout rLayout = new RelativeLayout(activity);
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params1.setMargins(0,0,0,0);

                // The RelativeLayout fills layout1 on top of image1, so the close button is drawn
                // over the image.
                layout1.addView(rLayout,params1);
                rLayout.addView(closeView,layoutParams);

                image2.setImageBitmap(bitmap2);
                image2.setScaleType(ImageView.ScaleType.FIT_START);
                image2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickReport(currentIndex2,layout2);
                    }
                });
                layout2.addView(image2);

                if (Build.VERSION.SDK_INT >= 22) {
                    layout2.setBackgroundDrawable(BlurImageview.BlurImages(bitmap2, activity));
                }

                // OnShow is reported only after both halves are filled, and it starts the
                // auto-close countdown.
                listener.OnShow("BDNativeSplash2:OnShow");

                startTimer();
            }
        });
    }

    private void onButtonClose()
    {
        // Cancelling first keeps the pending timed close from running later; destroy's layout1
        // check also makes a second call do nothing.
        if(changeTimer!=null)
        {
            changeTimer.cancel();
            changeTimer=null;
        }
        destroy();
    }

    private void startTimer() {

        // At most one auto-close timer is kept.
        if(changeTimer!=null)
        {
            changeTimer.cancel();
            changeTimer=null;
        }
        changeTimer=new Timer();
        // The task cancels the timer it was scheduled on, even if changeTimer has already been
        // replaced or set to null.
        final Timer timer=changeTimer;
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // The task runs on the Timer thread, which ends with it. destroy() hands the actual
                // teardown to the UI thread.
                timer.cancel();
                changeTimer=null;
                destroy();
            }
        };
        // Fires once after changeCount * 1000 ms, 4000 ms by default.
        changeTimer.schedule(task, changeCount*1000);

    }

    /**
     * Teardown in this order: release bitmaps and the SDK object, then detach both layouts from
     * their parent, then report OnClose. A repeated call finds layout1 gone and does nothing, so
     * OnClose is sent once.
     */
    private void destroy(){

        final Activity activity= UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable(){
            public void run() {

                // layout1 becomes null only at the end of a destroy run, so it marks that the
                // views are already gone.
                if(layout1==null) return;
                if(image1!=null)
                {
                    image1.setImageBitmap(null);
                }
                image1=null;
                if(image2!=null)
                {
                    image2.setImageBitmap(null);
                }
                image2=null;

                if(bitmaps!=null)
                {
                    bitmaps=null;
                }
                if(nativeResponses!=null)
                {
                    nativeResponses.clear();
                }
                nativeResponses=null;
                if(adView!=null)
                {
                    adView.destroy();
                    adView=null;
                }

                if(layout1!=null)
                {
                    layout1.setBackgroundDrawable(null);
                    layout1.removeAllViews();
                    // The parent is the content container that addContentView attached the layout
                    // to in Load.
                    ViewGroup vg = (ViewGroup) layout1.getParent();
                    vg.removeView(layout1);
                }

                layout1=null;
                if(layout2!=null)
                {
                    layout2.setBackgroundDrawable(null);
                    layout2.removeAllViews();
                    ViewGroup vg = (ViewGroup) layout2.getParent();
                    vg.removeView(layout2);
                }

                layout2=null;

                if(listener!=null)
                    listener.OnClose("BDNativeSplash2:OnClose");
            }
        });
    }

    private void clickReport(int index ,FrameLayout layout)
    {
        // Clicks are forwarded only for an index that names an existing response; -1 or an index
        // beyond the list is ignored.
        if(nativeResponses!=null&&nativeResponses.size()>0&&index>=0&&index<=nativeResponses.size()-1)
        {
            NativeResponse nrAd=nativeResponses.get(index);
            nrAd.handleClick(layout);
        }
    }

    private void showReport(int index ,FrameLayout layout)
    {
        // Same bounds check as clickReport; the layout is passed to the SDK as the view that was
        // shown.
        if(nativeResponses!=null&&nativeResponses.size()>0&&index>=0&&index<=nativeResponses.size()-1)
        {
            NativeResponse nrAd=nativeResponses.get(index);
            nrAd.recordImpression(layout);
        }

    }
}
