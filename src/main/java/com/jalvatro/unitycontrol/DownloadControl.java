/*
 * Fetches APK files with the system DownloadManager. For a file that is already fully downloaded,
 * it chooses between opening the package installer and launching the installed app. One shared
 * instance holds the activity and DownloadManager that init captures, and init also starts
 * DownloadService, so init must run before addUrl. Saved files carry Tag before ".apk" and live in
 * the app's external mydl folder. For a finished file, addUrl compares the archive's versionName
 * with the installed one, and on equal versions compares the MD5 hashes of the two APK files.
 */
package com.jalvatro.unitycontrol;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.List;

public class DownloadControl
{
	/**
	 * Inserted before ".apk" in the saved file name, so ".../game.apk" is stored as
	 * "game_cgzs.apk". Changing it means addUrl no longer finds earlier downloads.
	 */
	public static String Tag = "cgzs";
	private static final DownloadControl single = new DownloadControl();
	/**
	 * Both fields stay null until init runs, and every other method depends on them.
	 */
	private DownloadManager dm;
	private Activity currentActivity;

	private DownloadControl()
	{
	}

	public static DownloadControl getInstance()
	{
		return single;
	}

	public void init()
	{
		currentActivity = UnityPlayer.currentActivity;
		dm = (DownloadManager) currentActivity.getSystemService(Context.DOWNLOAD_SERVICE);

		Intent intent = new Intent(currentActivity.getApplicationContext(), DownloadService.class);
		currentActivity.startService(intent);
	}

	/**
	 * fileLength is the expected APK size in bytes. An existing saved file of exactly that size
	 * counts as finished; a file of any other size counts as still downloading, so only a toast is
	 * shown and no second request is queued.
	 */
	public void addUrl(String url, long fileLength)
	{
		String taggedUrl = url.replace(".apk", "_" + Tag + ".apk");
		String taggedFileName = getFileName(taggedUrl);
		String fileName = getFileName(url);
		String filePath = getFilePath();
		if (new File(filePath + "/" + taggedFileName).exists())
		{
			long existFileSize = new File(filePath + "/" + taggedFileName).length();
			if (fileLength == existFileSize)
			{
				// If the archive cannot be parsed the package name is null; getInstalledApkVersion
				// then returns null and the file is handed to the installer.
				String pkgNameNew = getDownloadApkPackageName(filePath + "/" + taggedFileName);
				String pkgVersionOld = getInstalledApkVersion(pkgNameNew);
				if (pkgVersionOld == null)
				{
					//手机没有安装
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.fromFile(new File(filePath + "/" + taggedFileName))
							, "application/vnd.android.package-archive");
					currentActivity.startActivity(intent);
				} else
				{
					//apk 已经下载
					String pkgVersionNew = getDownloadApkVersion(filePath + "/" + taggedFileName);
					// compareVersion gives -1 when the installed version is newer, 1 when the
					// download is newer, 0 when they are equal and 2 when the archive version is
					// unreadable. A result of 2 matches no branch, so nothing is started.
					int rs = compareVersion(pkgVersionNew, pkgVersionOld);
					if (rs == -1)
					{
						//老包比新包新，启动老包
						PackageManager pm = currentActivity.getPackageManager();
						Intent intent = pm.getLaunchIntentForPackage(pkgNameNew);

						currentActivity.startActivity(intent);
					} else if (rs == 1)
					{
						//老包比新包老，直接安装新包
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setDataAndType(Uri.fromFile(new File(filePath + "/" + taggedFileName))
								, "application/vnd.android.package-archive");
						currentActivity.startActivity(intent);
					} else if (rs == 0)
					{
						//两个版本一致，比较MD5
						PackageManager pm = currentActivity.getPackageManager();
						try
						{
							ApplicationInfo ai = pm.getApplicationInfo(pkgNameNew, 0);

							//原始包md5
							String oldPath = ai.sourceDir;
							// sourceDir is the installed APK file, so equal MD5 strings mean the
							// download is the same package already installed. If the installed
							// file cannot be hashed its MD5 is null, and the comparison falls
							// through to installing.
							String oldMD5 = getFileMD5(new File(oldPath));

							//下载包md5
							String newPath = filePath + "/" + taggedFileName;
							String newMD5 = getFileMD5(new File(newPath));
							if (newMD5.equals(oldMD5))
							{
								//原始包和下载包一致，启动第三方游戏
								Intent intent = pm.getLaunchIntentForPackage(pkgNameNew);
								currentActivity.startActivity(intent);
							} else
							{
								//原始包和下载包不一致，直接安装新包
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setDataAndType(Uri.fromFile(new File(filePath + "/" + taggedFileName))
										, "application/vnd.android.package-archive");
								currentActivity.startActivity(intent);
							}
						} catch (PackageManager.NameNotFoundException e)
						{
							// If the package is no longer found, the download is offered for
							// install instead.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setDataAndType(Uri.fromFile(new File(filePath + "/" + taggedFileName))
									, "application/vnd.android.package-archive");
							currentActivity.startActivity(intent);
							e.printStackTrace();
						}
					}
				}
			} else
			{
				Toast.makeText(currentActivity.getApplicationContext(), "正在下载" + fileName, Toast.LENGTH_SHORT).show();

			}
		} else
		{
			Toast.makeText(currentActivity.getApplicationContext(), "开始下载" + fileName, Toast.LENGTH_SHORT).show();
			startDownload(url, taggedUrl);
		}
	}


	/**
	 * Downloads the original url but saves it under the tagged name in the app's external mydl
	 * folder, the same path that addUrl checks through getFilePath.
	 */
	private void startDownload(String url, String taggedUrl)
	{
		DownloadManager.Request down = new DownloadManager.Request(Uri.parse(url));

		//设置apk类型和保存路径
		down.setMimeType("application/vnd.android.package-archive");
		String fileName = getFileName(taggedUrl);
		down.setDestinationInExternalFilesDir(currentActivity, "/mydl", fileName);
		//下载APK
		dm.enqueue(down);
	}

	/**
	 * Returns the text after the last '/', or the whole string when there is none, since
	 * lastIndexOf gives -1 and substring(0) keeps everything.
	 */
	private String getFileName(String url)
	{
		int position = url.lastIndexOf("/");
		String fileName = url.substring(position + 1);
		return fileName;
	}

	/**
	 * mkdir makes sure the folder exists before addUrl tests for files in it; it does nothing when
	 * the folder is already there.
	 */
	private String getFilePath()
	{
		String filePath = currentActivity.getExternalFilesDir("mydl").getAbsolutePath();
		File file = new File(filePath);
		file.mkdir();
		return filePath;
	}

	/**
	 * Reads the package name from an APK on disk without installing it; returns null when the file
	 * is not a readable package.
	 */
	private String getDownloadApkPackageName(String apkPath)
	{
		String rs = null;
		PackageManager pm = currentActivity.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apkPath,
				PackageManager.GET_ACTIVITIES);
		if (info != null)
		{
			rs = info.applicationInfo.packageName;
		}
		return rs;
	}

	private String getDownloadApkVersion(String apkPath)
	{
		String rs = null;
		PackageManager pm = currentActivity.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apkPath,
				PackageManager.GET_ACTIVITIES);
		if (info != null)
		{
			rs = info.versionName;
		}
		return rs;
	}

	/**
	 * Scans every installed package for pkgName and returns its versionName, or null when pkgName
	 * is null or not installed.
	 */
	private String getInstalledApkVersion(String pkgName)
	{
		String rs = null;

		if (pkgName != null)
		{
			PackageManager pm = currentActivity.getPackageManager();
			List<PackageInfo> pkgInfoList = pm.getInstalledPackages(0);
			for (PackageInfo pi : pkgInfoList)
			{
				if (pkgName.equals(pi.applicationInfo.packageName))
				{
					rs = pi.versionName;
					break;
				}
			}
		}
		return rs;
	}

	/**
	 * Returns 1 when v1 is newer, -1 when older, 0 when equal and 2 when either is null, comparing
	 * dot-separated parts by their leading digits. For "1.2.10" against "1.2.9", parts 1 and 2
	 * tie, then 10 - 9 = 1 gives 1.
	 */
	private int compareVersion(String v1, String v2)
	{
		int rs = 1;
		if (v1 == null || v2 == null)
		{
			rs = 2;
		} else if (v1.equals(v2))
		{
			rs = 0;
		} else
		{
			String[] v1Array = v1.split("\\.");
			String[] v2Array = v2.split("\\.");

			int min = Math.min(v1Array.length, v2Array.length);
			int diff = 0;
			int index = 0;
			for (; index < min; ++index)
			{
				diff = versionPart(v1Array[index]) - versionPart(v2Array[index]);
				if (diff != 0)
				{
					break;
				}
			}

			if (diff == 0)
			{
				for (index = index; index < v1Array.length; index++)
				{
					if (versionPart(v1Array[index]) > 0)
					{
						return 1;
					}
				}

				for (index = index; index < v2Array.length; index++)
				{
					if (versionPart(v2Array[index]) > 0)
					{
						return -1;
					}
				}
				return 0;
			} else
			{
				rs = diff > 0 ? 1 : -1;
			}
		}

		return rs;
	}

	//版本号的一段只比较开头的数字, 如 "1-beta" 为 1, 没有数字为 0 (DownloadService 也用)
	static int versionPart(String part)
	{
		String digits = part.replaceAll("\\D.*", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	/**
	 * Hashes the file in 1024-byte chunks. Returns null when the path is not a regular file or
	 * when any read or digest error occurs.
	 */
	private String getFileMD5(File file)
	{
		if (!file.isFile())
		{
			return null;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try
		{
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, 1024)) != -1)
			{
				digest.update(buffer, 0, len);
			}
			in.close();
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		String hexString = bytesToHexString(digest.digest());

		return hexString;
	}

	/**
	 * Masking with 0xFF turns a negative byte into 0-255, so -1 becomes 255 and "ff". Values under
	 * 16 get a leading 0, so 10 becomes "0a", and a 16-byte MD5 yields 32 hex characters. A null
	 * or empty array gives null.
	 */
	private String bytesToHexString(byte[] src)
	{
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0)
		{
			return null;
		}
		for (int i = 0; i < src.length; i++)
		{
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2)
			{
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}
}
