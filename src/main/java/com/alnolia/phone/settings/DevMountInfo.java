/*
 * Finds the paths of a primary and a secondary storage volume. The first source is the dev_mount
 * lines of the system's vold.fstab, and the volume list is read through StorageManager's
 * getVolumePaths by reflection. The fstab route is used only when its first two dev_mount entries
 * both appear in that volume list, and it also requires each entry's path to appear in the output
 * of the mount command. Otherwise the primary falls back to the writable external storage
 * directory, and the secondary to another writable volume path. Every fstab lookup rereads the
 * file into the shared devMountLines list and overwrites the shared mountPoint field, so results
 * depend on the file at call time.
 */
package com.alnolia.phone.settings;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class DevMountInfo {
	public final String devMountPrefix = "dev_mount";
	public final String labelTemplate = "<label>";
	public final String mountPointTemplate = "<mount_point>";
	public final String partTemplate = "<part>";
	public final String sysfsPathTemplate = "<sysfs_path1...>";
	/**
	 * Token positions after splitting a dev_mount line on spaces; token 0 is the dev_mount prefix
	 * itself.
	 */
	private final int labelColumn = 1;
	private final int mountPointColumn = 2;
    private final int partColumn = 3;
    private final int sysfsPathColumn = 4;
    private final int zeroIndex = 0;
    private final int oneIndex = 1;
    
	private ArrayList<String> devMountLines = new ArrayList<String>();

	/**
	 * vold.fstab文件
	 */
	private final File fstabFile;

	/**
	 * 单实例
	 */
	private static DevMountInfo instance = null;

	/**
	 * Lazily creates one shared instance on the first call and returns the same one afterwards.
	 */
	public static DevMountInfo getInstance() {
		if (null == instance) {
			instance = new DevMountInfo();
		}
		return instance;
	}

	private MountPoint mountPoint;

	public DevMountInfo() {
		// Resolves to etc/vold.fstab under the system root directory; the file may be absent,
		// which hasTwoStorageVolumes treats as no fstab volumes.
		fstabFile = new File(Environment.getRootDirectory().getAbsoluteFile()
				+ File.separator + "etc" + File.separator + "vold.fstab");
	}

	/**
	 * 通过dev_mount ( label mount_point part <sysfs_path1 ...> )的行号来加载行信息
	 * <p>
	 * { 0
	 * mountPoint.label=sdcard;mountPoint.part=1;mountPoint.path=/mnt/sdcard;mountPoint.sysfspath=/devices/platform/msm_sdcc.1/mmc_host/mmc0
	 * <p>
	 * 1
	 * mountPoint.label=sdcard2;mountPoint.part=1;mountPoint.path=/mnt/sdcard/external_sd
	 * ;mountPoint.sysfspath=/devices/platform/msm_sdcc.2/mmc_host/mmc1 }
	 * 
	 * @param line
	 * @return
	 */
	private MountPoint loadMountPoint(int line) {
		// The index counts only dev_mount lines, not file lines, so 0 is the first dev_mount
		// entry. A line such as "dev_mount sdcard /mnt/sdcard 1 /devices/x" yields label sdcard,
		// path /mnt/sdcard, part 1 and sysfs path /devices/x.
		mountPoint = new MountPoint();
		readFstab();
		// Out-of-range indexes, including any index when the file is missing or unreadable, give
		// null.
		if (line >= devMountLines.size()) {
			return null;
		} else {
			String lineInfo = null;
			if (null != devMountLines && null != devMountLines.get(line)) {
				lineInfo = devMountLines.get(line);
			} else {
				return null;
			}

			String[] lineS = lineInfo.split(" ");
			// Fewer than five tokens throws an index exception here, which is caught and turned
			// into null.
			try {
				mountPoint.setLabel(lineS[labelColumn]);
				mountPoint.setPart(lineS[partColumn]);
				mountPoint.setPath(lineS[mountPointColumn]);
				mountPoint.setSysfsPath(lineS[sysfsPathColumn]);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return mountPoint;
	}

	/**
	 * 读取vold.fstab文件的信息
	 * 
	 */
	private void readFstab() {
		try {
			// Clearing first keeps repeated calls from piling up duplicate lines, since every
			// loadMountPoint call rereads the file.
			devMountLines.clear();
			BufferedReader reader = new BufferedReader(new FileReader(fstabFile));
			String info = null;
			while ((info = reader.readLine()) != null) {
				if (info.startsWith(devMountPrefix)) {
					devMountLines.add(info);
				}
			}
			reader.close();
			devMountLines.trimToSize();
		} catch (Exception e) {
			Log.e("Dev_MountInfo", "error = " + e.getMessage());
		}
	}

	/**
	 * Under the fstab route, a null result means either no mount output or a path not found in it.
	 * Under the fallback, only the path field of the returned MountPoint is set.
	 */
	public MountPoint getPrimaryStorage(Context context) {
		MountPoint mountPoint = null;
		if (hasTwoStorageVolumes(context)) {
			mountPoint = loadMountPoint(0);
            //查看挂载列表，如果在可以写入的列表中返回该启动return mountPoint，否则return null
            String listMountPaths = readMountOutput();
            if (TextUtils.isEmpty(listMountPaths)) {
                return null;
            }
            // This is a plain substring test against the concatenated mount output built by
            // readMountOutput.
            if (null != mountPoint && listMountPaths.contains(mountPoint.getPath2())) {
                return mountPoint;
            }
		} else {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            File pathFile = new File(path);
            if (pathFile.canWrite()) {
                mountPoint = new MountPoint();
                mountPoint.path = path;
                return mountPoint;
            }
		}
		return null;
	}

	/**
	 * Mirrors getPrimaryStorage but uses the second dev_mount entry, or findWritableVolume when
	 * the fstab route does not apply.
	 */
	public MountPoint getSecondaryStorage(Context context) {
		MountPoint mountPoint = null;
		if (hasTwoStorageVolumes(context)) {
			mountPoint = loadMountPoint(1);
            //查看挂载列表，如果在可以写入的列表中返回该启动return mountPoint，否则return null
            String listMountPaths = readMountOutput();
            if (TextUtils.isEmpty(listMountPaths)) {
                return null;
            }
            if (null != mountPoint && listMountPaths.contains(mountPoint.getPath2())) {
                return mountPoint;
            }
		} else {
            String secondaryPath = findWritableVolume(context);
            if (!TextUtils.isEmpty(secondaryPath)) {
                mountPoint = new MountPoint();
                mountPoint.path = secondaryPath;
                return mountPoint;
            }
		}
		return null;
	}

	/**
	 * 从挂载列表中寻找可写的辅助外部存储设备；
	 * 
	 * @param context
	 * @return
	 */
	private String findWritableVolume(Context context) {
        // Returns the last writable volume path other than the primary external storage path. It
        // returns an empty string if there is none, if the SDK is below Honeycomb, or if the
        // reflective call fails.
        String secondaryPath = "";
		final StorageManager storageManager = (StorageManager) context
				.getSystemService(Context.STORAGE_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Class<?> _StorageManager = storageManager.getClass();
                Method getVolumePaths = _StorageManager.getMethod("getVolumePaths");
                final String[] paths = (String[]) getVolumePaths.invoke(storageManager);
                String primaryStorage = Environment.getExternalStorageDirectory().getPath();
                for (int i = 0; i < paths.length; i++) {
                    String path = paths[i];
                    // 也就是说除了主要外部存储设备路径，其他可写的都认为是次要存储设备；
                    if (!path.equals(primaryStorage) && new File(path).canWrite()) {
                        secondaryPath = path;
                    }
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
		return secondaryPath;
	}

	/**
	 * Despite the flag names, a path counts as usable here when it is non-empty, not when it was
	 * checked for write access.
	 */
	private boolean hasTwoStorageVolumes(Context context) {

		if (null == context) {
			Log.e("Dev_MountInfo", "isUseFile, context is null ,return now");
			return false;
		}

		if (!fstabFile.exists()) {
			return false;
		}

		MountPoint mountPoint1 = loadMountPoint(0);
		MountPoint mountPoint2 = loadMountPoint(1);

		boolean isPath1Writable = false;
		boolean isPath2Writable = false;

		if (null != mountPoint1 && !TextUtils.isEmpty(mountPoint1.path)) {
			isPath1Writable = true;
		}
		if (null != mountPoint2 && !TextUtils.isEmpty(mountPoint2.path)) {
			isPath2Writable = true;
		}
		String path1 = isPath1Writable ? mountPoint1.path : "";
		String path2 = isPath2Writable ? mountPoint2.path : "";
		int writableCount = 0;
		try {
			final StorageManager storageManager = (StorageManager) context
					.getSystemService(Context.STORAGE_SERVICE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Class<?> _StorageManager = storageManager.getClass();
				Method getVolumePaths = _StorageManager
						.getMethod("getVolumePaths");

				final String[] paths = (String[]) getVolumePaths
						.invoke(storageManager);
				int pathsLength = paths.length;
				for (int i = 0; i < pathsLength; i++) {
					String path = paths[i];
					// Volume paths containing "usb" in any case are ignored. The else-if counts
					// each listed entry at most once, so the result is true only when two listed
					// entries match the fstab paths.
					if (null != path && !path.toLowerCase().contains("usb")) {
						if (isPath1Writable && path.equals(path1)) {
							writableCount++;
						} else if (isPath2Writable && path.equals(path2)) {
							writableCount++;
						}
					}
				}
				// 当挂载列表中两个挂载点和vold.fsta配置文件中的挂载点都相同时才返回true
				if (writableCount == 2) {
					return true;
				} else {
					return false;
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;

	}

	/**
	 * Inner holder for one volume. The outer class sets path directly for fallback results, and
	 * getPath2 returns that same path.
	 */
	public class MountPoint {
		private String label;
		private String part;
		private String path;
		private String sysfsPath;

		private void setLabel(String label) {
			this.label = label;
		}

		private void setPart(String part) {
			this.part = part;
		}

		public String getPath2() {
			return path;
		}

		private void setPath(String path) {
			this.path = path;
		}

		private void setSysfsPath(String sysfsPath) {
			this.sysfsPath = sysfsPath;
		}
	}

	private static String readMountOutput() {
		String listMountPaths = "";
		Process process = null;
		try {
			String cmd = "mount";
			Runtime runtime = Runtime.getRuntime();
			process = runtime.exec(cmd);
			InputStream is = process.getInputStream();
			InputStreamReader ir = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(ir);
			String line = "";
			String[] list = null;
			while ((line = br.readLine()) != null) {
				// Lines mentioning secure or asec are skipped before the type checks, so those
				// mount points never reach the result.
				if (line.contains("secure") || line.contains("asec")) {
					continue;
				}
				if (line.contains("fat")) {
					list = line.split(" ");
					if (list != null && list.length > 1) {
						// fat挂载点以*标识
						listMountPaths += "*" + list[1];
					}
				} else if (line.contains("fuse")) {
					list = line.split(" ");
					if (list != null && list.length > 1) {
						listMountPaths += list[1];
					}
				}
			}
		} catch (Exception e) {
			// On failure, whatever was collected so far is returned, which may be the empty string
			// that callers treat as no mounts.
			e.printStackTrace();
		}
		return listMountPaths;
	}
}
