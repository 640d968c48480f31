/*
 * Keeps one shared Baidu LocationClient that looks up the device's city and sends it to a Unity
 * object. Call setUnityName first, then init, which builds the client, registers the listener and
 * applies the options, and only then onGetLocation. The listener stops the client on its first
 * callback and sends either the city or "fail" to the Unity method onLocation.
 */
package com.jalvatro.location;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.unity3d.player.UnityPlayer;

public class MyLocation {
	
	/**
	 * Created eagerly when the class loads; the private constructor leaves getInstance as the only
	 * way to reach it.
	 */
	private static final MyLocation single = new MyLocation();
    public LocationClient mLocationClient = null;
    private String unityADobject = ""; 
	//创建一个监听回调(异步结果在这里反馈)
	private BDAbstractLocationListener mListener = new BDAbstractLocationListener() {  
		@Override  
		public void onReceiveLocation(BDLocation location) {  
			String city = "";
			// Stays false when the location is null or its type matches none of the branches
			// below, which yields "fail".
			boolean isSuccess = false;
			if (location != null) {  
				// 获取反地理编码结果  
			    city = location.getCity();
			    //失败正确
			    
			    if(location.getLocType() == BDLocation.TypeGpsLocation) {
			    	isSuccess = true;
			    } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
			    	isSuccess = true;
			    } else if (location.getLocType() == 66) {
			    	// Numeric code 66 is accepted like the GPS and network types. Codes 167 and 63
			    	// below are listed as failures, which is also what any unlisted code gives.
			    	isSuccess = true;
			    } else if (location.getLocType() == 167){
			    	isSuccess = false;
			    } else if(location.getLocType() == 63) {
			    	isSuccess = false;
			    } else if(location.getLocType() == BDLocation.TypeCriteriaException) {
			    	isSuccess = false;
			    }
			} 
			
			//停止获取位置
			mLocationClient.stop();
			
			// The client was already stopped above, so even with a 1000 ms scan span each
			// onGetLocation produces at most one onLocation message.
			if(isSuccess) {
				UnityPlayer.UnitySendMessage(unityADobject, "onLocation", city); 
			} else {
				UnityPlayer.UnitySendMessage(unityADobject, "onLocation", "fail");
			}
			
		}  
	};  


    private MyLocation(){
	}
    
    public static MyLocation getInstance()
	{  
        return single;  
	}
    
    public void setUnityName(String unityName)
    {
    	unityADobject = unityName;
    }

    public void init(Context c)
    {
		//声明LocationClient类
		mLocationClient = new LocationClient(c);
		//注册监听函数
	      mLocationClient.registerLocationListener( mListener );

	  		LocationClientOption option = new LocationClientOption();
			//可选，设置定位模式，默认高精度
			//LocationMode.Hight_Accuracy：高精度；
			//LocationMode. Battery_Saving：低功耗；
			//LocationMode. Device_Sensors：仅使用设备；
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
			
			//可选，设置返回经纬度坐标类型，默认gcj02
			//gcj02：国测局坐标；
			//bd09ll：百度经纬度坐标；
			//bd09：百度墨卡托坐标；
			//海外地区定位，无需设置坐标类型，统一返回wgs84类型坐标
			option.setCoorType("bd09ll");
			
			//可选，设置发起定位请求的间隔，int类型，单位ms
			//如果设置为0，则代表单次定位，即仅定位一次，默认为0
			//如果设置非0，需设置1000ms以上才有效
			//尽量大一些，主要是为了省电
			option.setScanSpan(1000);
			
			//可选，设置是否需要地址信息
			option.setIsNeedAddress(true);
			
			//可选，设置是否使用gps，默认false
			//使用高精度和仅用设备两种定位模式的，参数必须设置为true
			option.setOpenGps(true);
			
			//可选，设置是否当GPS有效时按照1S/1次频率输出GPS结果，默认false
			option.setLocationNotify(true);
			
			//可选，设置是否需要位置语义化结果
			option.setIsNeedLocationDescribe(true);
			
			//可选，设置是否需要周边POI信息
			option.setIsNeedLocationPoiList(true);
			
			//可选，定位SDK内部是一个service，并放到了独立进程。
			//设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(true)
			option.setIgnoreKillProcess(false);
			
			//可选，设置是否允许模拟定位
			option.setEnableSimulateGps(false); 
				
			// Options must be set before start. A repeated init replaces the client with a new one
			// configured the same way.
			mLocationClient.setLocOption(option);
    }
    
    public void onGetLocation()
    {
    	
    	// Stopping first makes every call begin a fresh lookup, even if the previous one has not
    	// reported yet.
    	mLocationClient.stop();
    	
     	mLocationClient.start();
     	
    }
    
}
