/*
 * Shows a Baidu native ad as a full-screen splash image over the Unity activity. Load requests
 * native ads on the UI thread, and their image URLs go to DownImage; on a "ready" result the first
 * non-null bitmap is shown with a close button and a timer that closes the splash after
 * changeCount seconds. Each failure path and destroy release the same shared fields (image,
 * bitmaps, nativeResponses, adView, layout) and report to listener. SetID and SetTop must run
 * before Load, because Load reads appID, splashID and top. Impressions and clicks go to the
 * response at currentIndex.
 */
package com.jalvatro.baidu;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

public class MyBDNativeSplash1 extends MySplash{

    private ImageView       image;
    private BaiduNative     adView;
    private List<NativeResponse> nativeResponses;

    /**
     * Download task in flight; the callback clears it after handling either tag.
     */
    private DownImage      urlimage;
    /**
     * Shallow copy of the downloaded array. URLs are passed in response-list order, so
     * currentIndex is used to index both this array and nativeResponses.
     */
    private Bitmap[]        bitmaps;
    /**
     * Index of the bitmap on screen, set by calcIndex and reused by showReport and clickReport.
     */
    private int             currentIndex = 0;
    /**
     * Container added to the activity's content. destroy nulls it, so null here means the splash
     * is already torn down.
     */
    private FrameLayout     layout;

    private Timer           changeTimer;
    /**
     * Seconds before the splash closes itself; 5 gives a 5000 ms delay in startTimer.
     */
    private int             changeCount = 5;

    @Override
    public void Load(FrameLayout adlayout) {

        // All view creation and the ad request happen inside runOnUiThread.
        final Activity activity= UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {

                AdView.setAppSid(activity, appID);
                AppActivity.setActionBarColorTheme(AppActivity.ActionBarColorTheme.ACTION_BAR_BLUE_THEME);
                image = new ImageView(UnityPlayer.currentActivity);

                adView = new BaiduNative(activity, splashID, new BaiduNative.BaiduNativeNetworkListener() {
                    @Override
                    public void onNativeFail(NativeErrorCode nativeErrorCode) {
                        // Failure cleanup mirrors destroy but leaves layout attached, only
                        // emptying it.
                        if(image!=null) image.setImageBitmap(null);
                        image =null;

                        if(bitmaps!=null)    bitmaps = null;

                        if(nativeResponses!=null) nativeResponses.clear();
                        nativeResponses = null;

                        if(adView!=null)  adView.destroy();
                        adView = null;

                        if(layout!=null) layout.removeAllViews();
                        listener.OnFailed("BDNativeSplash1:OnFailed");
                    }

                    @Override
                    public void onNativeLoad(List<NativeResponse> list) {

                        // An empty or null list counts as failure. With three responses the loop
                        // fills url[0], url[1] and url[2].
                        if(list!=null && list.size()>0){
                            String[] url = new String[list.size()];
                            nativeResponses = list;
                            for(int i=1;i<=list.size();i++)
                                url[i-1] = list.get(i-1).getImageUrl();
                            fetchimage(url);
                        }else{
                            if(image!=null) image.setImageBitmap(null);
                            image =null;

                            if(bitmaps!=null)    bitmaps = null;

                            if(nativeResponses!=null) nativeResponses.clear();
                            nativeResponses = null;

                            if(adView!=null)  adView.destroy();
                            adView = null;

                            if(layout!=null) layout.removeAllViews();
                            listener.OnFailed("BDNativeSplash1:OnFailed");
                        }
                    }
                });

                RequestParameters requestParameters = new RequestParameters.Builder()
                        .downloadAppConfirmPolicy(3)
                        .build();
                adView.makeRequest(requestParameters);
                // The request is sent before layout exists, so the callbacks null-check layout.
                layout = new FrameLayout(activity);
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT,Gravity.TOP);
                // setMargins takes (left, top, right, bottom), so the top value leaves a strip of
                // that many pixels uncovered at the bottom.
                flp.setMargins(0, 0, 0, top);
                activity.addContentView(layout, flp);
            }
        });
    }

    @Override
    public void SetID(String appID,String adID) {
        this.appID = appID;
        this.splashID = adID;
    }

    @Override
    public void SetTop(int top) {this.top = top;}

    /**
     * Sets currentIndex to the first non-null bitmap and returns true, e.g. {null, b1, b2} gives
     * index 1. An all-null or empty array returns false and leaves currentIndex unchanged.
     */
    private boolean calcIndex(){
        boolean res = false;
        for(int i=0;i<=bitmaps.length-1;i++){
            if(bitmaps[i]!=null){
                currentIndex = i;
                res = true;
                break;
            }else{
                if(i==(bitmaps.length-1)){
                    res=false;
                }
            }
        }
        return res;
    }

    private void fetchimage(String[] url){

        urlimage = new DownImage(3000);

        urlimage.FreedomLoadTask(new DownImage.FreedomCallback() {
            @Override
            public void imageLoaded(Bitmap[] imageDrawable, String tag) {

                // DownImage reports through the tag: "fail" releases everything, "ready" tries to
                // show an image.
                if(tag.equals("fail")){
                  if(image!=null) image.setImageBitmap(null);
                    image =null;

                    if(bitmaps!=null) bitmaps = null;

                    if(nativeResponses!=null) nativeResponses.clear();
                    nativeResponses = null;

                    if(adView!=null)  adView.destroy();
                    adView = null;

                    if(layout!=null) layout.removeAllViews();

                    if(listener!=null)  listener.OnFailed("BDNativeSplash1:OnFailed image is null");
                }else if(tag.equals("ready")){

                    // clone copies only the array; the Bitmap objects are shared with the caller.
                    bitmaps = imageDrawable.clone();
                    boolean res = calcIndex();
                    // Even when every download failed, the ready tag reaches here and calcIndex's
                    // false result triggers the same cleanup as "fail".
                    if(res){
                      setViewImage();
                    }else{
                        if(image!=null) image.setImageBitmap(null);
                        image =null;

                        if(bitmaps!=null) bitmaps = null;

                        if(nativeResponses!=null) nativeResponses.clear();
                        nativeResponses = null;

                        if(adView!=null)  adView.destroy();
                        adView = null;

                        if(layout!=null) layout.removeAllViews();

                        if(listener!=null)  listener.OnFailed("BDNativeSplash1:OnFailed image is null");
                    }
                }
                urlimage = null;
            }
        });
        urlimage.execute(url);
    }

    private void setViewImage(){

        // The impression is recorded before the UI work is posted, on whatever thread delivered
        // the download callback.
        showReport(currentIndex);
        final Bitmap bitmap = bitmaps[currentIndex];
        final int imageWidth = bitmap.getWidth();
        final int imageHeight = bitmap.getHeight();

        DisplayMetrics metric = new DisplayMetrics();
        // Screen width in pixels scales the close icon against a 1080-pixel design width.
        UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        final int sceenWidth = metric.widthPixels;
        final Activity activity= UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            public void run() {

                image.setImageBitmap(bitmap);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);

                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap first forwards the click to the ad response, then notifies the
                        // listener.
                        clickReport(currentIndex);
                        listener.OnClick("BDNativeSplash1:OnClick");
                    }
                });

                FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT,Gravity.CENTER);
                layout.addView(image,fl);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Only API 21 and later get the blurred copy of the ad as the layout
                    // background.
                    layout.setBackgroundDrawable(BlurImageview.BlurImages(bitmap,activity));
                }

                // size of the image as actually shown by FIT_CENTER inside the layout
                int layoutW = layout.getWidth();
                int layoutH = layout.getHeight();
                int realImageWidth,realImageHeight;
                {
                    // Compares aspect ratios to find the displayed image size. Layout 1080x1920
                    // and image 1000x500 give sN 0.5625 and sI 2.0, so the image fills the width:
                    // 1080 by 1080/1000*500 = 540 pixels high.
                    float sN = (float)layoutW/layoutH;
                    float sI = (float)imageWidth/imageHeight;
                    if(sN>=sI){
                        realImageWidth = (int)((float)layoutH/imageHeight*imageWidth);
                        realImageHeight = layoutH;
                    }else {
                        realImageWidth=layoutW;
                        realImageHeight=(int)((float)layoutW/imageWidth*imageHeight);
                    }
                }

                ImageView iClose = new ImageView(activity);
                iClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        onButtonClose();
                    }
                });

                // The icon is made clickable and has its own listener, so a tap on it closes
                // instead of counting as an ad click.
                iClose.setClickable(true);
                iClose.bringToFront();
                iClose.setImageBitmap(MResource.getImageFromAssetsFile(activity,"iClose.png"));

                // A 720-pixel-wide screen gives ss of about 0.667, shrinking the 1080-based icon
                // proportionally.
                float ss = sceenWidth / 1080.0f;
                iClose.setScaleX(ss);
                iClose.setScaleY(ss);

                RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT ,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // The margins add half the letterbox gap to a scaled 10-pixel inset, placing the
                // icon in the image's top-right corner. In the 1080x1920 example the right margin
                // is 10*ss and the top margin is 690 plus 10*ss.
                lp1.rightMargin = (int)((10.0f*ss)+((layoutW-realImageWidth)/2));
                lp1.topMargin = (int)((10.0f*ss)+((layoutH-realImageHeight)/2));

                // The RelativeLayout is added after the image, so it draws above it and can hold
                // alignment rules that FrameLayout lacks.
                RelativeLayout rLayout = new RelativeLayout(activity);
                RelativeLayout.LayoutParams flp = new RelativeLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT);
                flp.setMargins(0, 0, 0, 0);
                layout.addView(rLayout, flp);
                rLayout.addView(iClose, lp1);

                listener.OnShow("BDNativeSplash1:OnShow");
                // The auto-close countdown starts only once the ad is on screen.
                startTimer();
            }
        });
    }

    private void onButtonClose() {

        // Cancelling first stops the pending task from calling destroy a second time.
        if(changeTimer!=null){
            changeTimer.cancel();
            changeTimer = null;
        }
        destroy();
    }

    private void startTimer(){

        // Replacing any earlier timer keeps at most one countdown running.
        if(changeTimer!=null){
            changeTimer.cancel();
            changeTimer = null;
        }

        changeTimer = new Timer();
        // The task cancels the timer it was created with, even if changeTimer has since been
        // reassigned.
        final Timer timer = changeTimer;
        TimerTask task = new TimerTask() {
            public void run() {
                // Runs on the timer thread, which ends with this run; destroy() posts the cleanup
                // back to the UI thread.
                timer.cancel();
                changeTimer = null;
                destroy();
            }
        };

        // schedule takes milliseconds, hence the multiplication by 1000.
        changeTimer.schedule(task, changeCount*1000);
    }

    /**
     * Releases the bitmap, ad responses and native ad, then detaches the layout from the activity
     * and reports OnClose; a second call finds the layout gone and does nothing.
     */
    private void destroy(){
        Activity activity= UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {

                if(layout==null) return;
                if(image!=null) image.setImageBitmap(null);
                image =null;

                if(bitmaps!=null) bitmaps = null;

                if(nativeResponses!=null) nativeResponses.clear();
                nativeResponses = null;

                if(adView!=null)  adView.destroy();
                adView = null;

                if(layout!=null){
                    layout.setBackgroundDrawable(null);
                    layout.removeAllViews();
                    // The parent is the content container that addContentView attached the layout
                    // to in Load.
                    ViewGroup vg = (ViewGroup) layout.getParent();
                    vg.removeView(layout);
                }
                layout = null;


                // OnClose is reported only by a call that finds layout present, so the listener
                // hears it at most once per shown splash.
                if(listener!=null) listener.OnClose("BDNativeSplash1:OnClose");
            }
        });
    }

    private void clickReport(int index){

        // Out-of-range or missing responses are ignored. The layout is passed as the ad's view for
        // click handling.
        if(nativeResponses!=null && nativeResponses.size()>0 && index>=0 && index<=(nativeResponses.size()-1)){
            nativeResponses.get(index).handleClick(layout);
        }
    }

    private void showReport(int index){

        // Uses the same bounds check as clickReport, recording the impression against the layout.
        if(nativeResponses!=null && nativeResponses.size()>0 && index>=0 && index<=(nativeResponses.size()-1)){
            nativeResponses.get(index).recordImpression(layout);
        }
    }
}
