/*
 * Provides one shared instance through getInstance. Control forwards init, showBanner,
 * setBannerBottom and destroyBannerBottom calls to it for a bottom banner, and bannerState starts
 * as NONE.
 */
package com.jalvatro.unitycontrol;

public class ADExtraControl
{

	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static final ADExtraControl single = new ADExtraControl();


	public ADControl.ADSTATE bannerState = ADControl.ADSTATE.NONE;

	private ADExtraControl()
	{
	}

	public static ADExtraControl getInstance()
	{
		return single;
	}

	//初始化
	public void init(String unityADobject){
	}

	//获取数据
	public void getUMOnlineData()
	{
		
	}


	//设置导量banner
	public void setBannerWeight(final String mainBannerName)
	{
		
	}

	//显示banner
	public void showBanner(){}

	//设置banner状态
	public void setBannerState(ADControl.ADSTATE state, int bannerHeight){
	}

	//设置底部的banner
	public void setBannerBottom(final int bottom){
	}

	//销毁底部的banner
	public void destroyBannerBottom(){
	}


}
