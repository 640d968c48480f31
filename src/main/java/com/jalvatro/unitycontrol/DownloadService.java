/*
 * Runs as a sticky background service that watches DownloadManager completions and decides what to
 * do with each finished APK whose local path contains an underscore followed by the tag. For such
 * a download it opens the system installer or launches the already-installed app. The receiver
 * reads the file path from the download record and gets the archive's package name and version
 * through PackageManager. It then compares that version with the one of the installed package, and
 * equal versions fall back to an MD5 comparison of the installed APK file and the download. The
 * receiver is registered on the first start command and unregistered in onDestroy.
 */
package com.jalvatro.unitycontrol;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;

public class DownloadService extends Service {
	private BroadcastReceiver receiverDownload;
	/**
	 * Marker that must appear after an underscore in a download's local URI for the receiver to
	 * act on it; other completed downloads are ignored.
	 */
	public static String Tag = "cgzs";
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 广播接收器  start
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The null check keeps repeated start commands from registering a second receiver, so each
		// completion broadcast is handled once.
		if(receiverDownload == null){
			receiverDownload = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
					// The query matches only the download named in the broadcast, and only if it
					// finished successfully, so a failed download yields no row.
					DownloadManager.Query query = new DownloadManager.Query();
					//过滤下载完成状态
					query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
					//广播所指的下载
					query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
					Cursor c = manager.query(query);
					// Stays empty when no row matches, which then fails the tag check below so
					// nothing happens.
					String uriString = "";
					if(c.moveToFirst()){
						//uri
						uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					}
					c.close();
					if(uriString.contains("_" + Tag)){
						String apkpacketname = getDownloadApkPackageName(uriString.replace("file://", ""));
						String installapkversion = getInstalledApkVersion(apkpacketname);
						// A null version means the package is not installed, or the archive could
						// not be parsed so its package name was null; both cases open the
						// installer.
						if(installapkversion == null){
							//启动安装界面
							File apkFile = new File(uriString.replace("file://",""));
							Intent intent1 = new Intent(Intent.ACTION_VIEW);
							intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent1.setDataAndType(
									Uri.fromFile(apkFile),
									"application/vnd.android.package-archive");
							startActivity(intent1);
						}
						else{
							//判断已安装apk和下载的哪个新
							String DownApkVersion = getDownloadApkVersion(uriString.replace("file://", ""));
							// compareVersion returns 2 if either version is null, which matches
							// none of the branches below, so no activity is started.
							int rs = compareVersion(DownApkVersion, installapkversion);
							//已安装版本新，直接启动app
							if(rs == -1){
								Intent intent1 = getPackageManager().getLaunchIntentForPackage(apkpacketname);
								startActivity(intent1);
							}
							//下载版本新，直接启动安装
							else if(rs == 1){
								File apkFile = new File(uriString.replace("file://",""));
								Intent intent1 = new Intent(Intent.ACTION_VIEW);
								intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent1.setDataAndType(
										Uri.fromFile(apkFile),
										"application/vnd.android.package-archive");
								startActivity(intent1);
							}
							//版本相等判断，安装版和下载版 md5 值
							else if(rs == 0){
								// With the same version name, an identical MD5 of the installed
								// APK file (sourceDir) and the download counts as the same build
								// and launches the app; different bytes send the user to the
								// installer.
								try {
									ApplicationInfo appinfo = getPackageManager().getApplicationInfo(apkpacketname, 0);
									String installmd5 = getFileMD5(new File(appinfo.sourceDir));
									String DownApkmd5 = getFileMD5(new File(uriString.replace("file://", "")));
									if(DownApkmd5.equals(installmd5)){
										Intent intent1 = getPackageManager().getLaunchIntentForPackage(apkpacketname);
										startActivity(intent1);
									}
									else{
										File apkFile = new File(uriString.replace("file://",""));
										Intent intent1 = new Intent(Intent.ACTION_VIEW);
										intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent1.setDataAndType(
												Uri.fromFile(apkFile),
												"application/vnd.android.package-archive");
										startActivity(intent1);
									}
								} catch (PackageManager.NameNotFoundException e) {
									// The package was not found by name at this point, so
									// installation is offered.
									File apkFile = new File(uriString.replace("file://",""));
									Intent intent1 = new Intent(Intent.ACTION_VIEW);
									intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent1.setDataAndType(
											Uri.fromFile(apkFile),
											"application/vnd.android.package-archive");
									startActivity(intent1);
									e.printStackTrace();
								}
							}
						}
					}
				}
			};
			registerReceiver(receiverDownload,
					new IntentFilter(
							DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
		// START_STICKY asks the system to recreate the service after it is killed, and the new
		// start command registers the receiver again.
		return START_STICKY;

	}

	//获取下载apk的包名
	private String getDownloadApkPackageName(String apkPath) {
		//通过PackageManager获取程序安装包的信息
		PackageManager pm = getPackageManager();
		// Reads the manifest from the archive file without installing it; returns null when the
		// file is not a parsable APK.
		PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		if (info != null) {
			return info.applicationInfo.packageName;
		}
		return null;
	}

	//获取下载apk的版本
	private String getDownloadApkVersion(String apkPath) {
		String version = null;
		//通过PackageManager获取程序安装包的信息
		PackageManager pm = getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		if (info != null) {
			version = info.versionName;
		}
		return version;
	}

	//获取手机已安装apk的版本号
	private String getInstalledApkVersion(String packageName) {
		String version = null;
		// Scans every installed package instead of querying one by name, so an absent package
		// leaves the result null rather than throwing.
		if(packageName != null){
			PackageManager pm = getPackageManager();
			//获取手机里安装的所有APK信息
			List<PackageInfo> packlist = pm.getInstalledPackages(0);
			//遍历每一个应用包的信息
			for(PackageInfo p : packlist){
				String pn = p.applicationInfo.packageName;
				if(packageName.equals(pn))
				{
					//返回当前程序版本名
					version = p.versionName;
					break;
				}
			}
		}
		return version;
	}

	/**   
	 * 比较版本号的大小
	 * @param version1 版本1
	 * @param version2 版本2
	 * @return version1新返回1，version2新返回-1，相等返回0
	 */
	private int compareVersion(String version1, String version2) {
		// The extra result 2 signals an unknown version; callers must treat it as no decision.
		if (version1 == null || version2 == null) {
			return 2;
		}
		if (version1.equals(version2)) {
			return 0;
		} else {
			String[] version1Array = version1.split("\\.");
			String[] version2Array = version2.split("\\.");

			int index = 0;
			int minLen = Math.min(version1Array.length, version2Array.length);
			int diff = 0;
			// Walks the dot-separated parts in step, comparing DownloadControl.versionPart values,
			// and stops at the first differing part; e.g. "1.4" vs "1.10" is decided at index 1 by
			// those two part values, not by string order.
			while (index < minLen
					&& (diff = DownloadControl.versionPart(version1Array[index])
					- DownloadControl.versionPart(version2Array[index])) == 0) {
				index++;
			}
			// All shared parts matched, so trailing parts decide: "2.1" against "2.1.0" stays 0
			// unless versionPart gives the extra part a positive value.
			if (diff == 0) {
				for (int i = index; i < version1Array.length; i++) {
					if (DownloadControl.versionPart(version1Array[i]) > 0) {
						return 1;
					}
				}

				for (int i = index; i < version2Array.length; i++) {
					if (DownloadControl.versionPart(version2Array[i]) > 0) {
						return -1;
					}
				}
				return 0;
			} else {
				return diff > 0 ? 1 : -1;
			}
		}
	}

	/**
	 * 获取文件md5值
	 */
	private String getFileMD5(File file) {  
		String value = null;  
		FileInputStream in = null;  
		// Returns null for a missing path or a directory, and also when reading fails, since the
		// exception is only printed.
		if(file.isFile()){  
			byte[] buffer = new byte[1024];  
			int len;  
			MessageDigest digest;  
			try {  
				digest = MessageDigest.getInstance("MD5");  
				in = new FileInputStream(file);  
				while ((len = in.read(buffer, 0, 1024)) != -1) {  
					digest.update(buffer, 0, len);  
				}  
				in.close(); 
				value = bytesToHexString(digest.digest());  
			} catch (Exception e) {  
				e.printStackTrace();  
			}  
		}  
		return value;  
	} 

	//将MD5里的字节流转换成字符串
	private String bytesToHexString(byte[] src){   
		StringBuilder stringBuilder = new StringBuilder("");  
		if (src == null || src.length <= 0){  
			return null;  
		}  
		for (int i = 0; i < src.length; i++){  
			// Masking with 0xFF maps a negative byte into 0..255, e.g. -1 becomes 255 and prints
			// "ff"; a value below 16 such as 10 prints "a" and gets a leading 0 to become "0a", so
			// each byte yields two hex digits.
			int v = src[i] & 0xFF;  
			String hv = Integer.toHexString(v);  
			if (hv.length() < 2){  
				stringBuilder.append(0);  
			}  
			stringBuilder.append(hv);  
		}  
		return stringBuilder.toString();  
	} 

	@Override
	public void onDestroy() {
		// Releases the receiver registered in onStartCommand.
		unregisterReceiver(receiverDownload);
		super.onDestroy();
	}
	/**
	 * 广播接收器  end
	 */
}
